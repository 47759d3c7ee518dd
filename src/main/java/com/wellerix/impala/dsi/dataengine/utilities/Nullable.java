/*
 * Whether a column or parameter may hold null, or unknown.
 */
package com.wellerix.impala.dsi.dataengine.utilities;

public enum Nullable
{
    NO_NULLS, NULLABLE, UNKNOWN
}
