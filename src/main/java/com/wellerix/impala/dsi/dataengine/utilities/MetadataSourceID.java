package com.wellerix.impala.dsi.dataengine.utilities;

/**
 * The catalog metadata a DatabaseMetaData method asks for.
 */
public enum MetadataSourceID
{
    CATALOGS, SCHEMAS, TABLES, TABLE_TYPES, COLUMNS, FUNCTIONS, FUNCTION_COLUMNS, TYPE_INFO,
    PROCEDURES, PROCEDURE_COLUMNS, PRIMARY_KEYS, IMPORTED_KEYS, EXPORTED_KEYS, CROSS_REFERENCE
}
