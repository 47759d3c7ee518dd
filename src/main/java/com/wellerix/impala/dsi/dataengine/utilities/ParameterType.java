/*
 * Direction of a parameter: input, output or both.
 */
package com.wellerix.impala.dsi.dataengine.utilities;

public enum ParameterType
{
    INPUT, INPUT_OUTPUT, OUTPUT
}
