package com.wellerix.impala.hivecommon.utils;

import com.wellerix.impala.hivecommon.HiveJDBCSettings;
import com.wellerix.impala.support.ILogger;
import com.wellerix.impala.support.IWarningListener;
import com.wellerix.impala.support.LogUtilities;
import com.wellerix.impala.support.exceptions.ErrorException;

import java.util.regex.Pattern;

/**
 * Query text changes made before a query is sent.
 */
public class HiveCommonQueryTranslationUtils
{
    /**
     * Removes the current catalog's qualifier from catalog.schema.table names; the server names
     * tables by schema and table only.
     */
    public static String stripCatalogName(
        String query,
        ILogger logger,
        HiveJDBCSettings settings,
        IWarningListener warningListener) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, query);
        // With no current catalog there is nothing to strip, and the query is returned as given.
        if (null == settings.m_catalog || settings.m_catalog.isEmpty())
        {
            return query;
        }
        // Quoting makes regex characters in the catalog name match literally.
        String catalog = Pattern.quote(settings.m_catalog);
        // The match ignores case. The name must not follow a word character, dot or backtick, and
        // two more name parts must follow. With catalog "hive", "FROM hive.db.t" becomes "FROM
        // db.t", while "hive.t" and "x.hive.db.t" are left alone.
        return query.replaceAll(
            "(?i)(?<![\\w.`])(" + catalog + "|`" + catalog + "`)\\.(?=`?\\w+`?\\.)", "");
    }
}
