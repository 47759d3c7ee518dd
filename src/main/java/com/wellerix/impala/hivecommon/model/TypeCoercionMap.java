package com.wellerix.impala.hivecommon.model;

/**
 * One entry of the driver's custom type coercion mapping; the Impala driver sets none.
 */
public class TypeCoercionMap
{
}
