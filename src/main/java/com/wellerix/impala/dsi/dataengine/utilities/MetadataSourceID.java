package com.wellerix.impala.dsi.dataengine.utilities;

/**
 * The catalog metadata a DatabaseMetaData method asks for.
 */
public enum MetadataSourceID
{
    /**
     * One value per DatabaseMetaData method handled here.
     */
    CATALOGS, SCHEMAS, TABLES, TABLE_TYPES, COLUMNS, FUNCTIONS, TYPE_INFO
}
