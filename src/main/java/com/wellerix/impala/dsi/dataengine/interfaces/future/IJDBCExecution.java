package com.wellerix.impala.dsi.dataengine.interfaces.future;

import com.wellerix.impala.dsi.dataengine.utilities.SqlTypeWrapper;

/**
 * Execution-side types of the callable statement API.
 */
public interface IJDBCExecution
{
    /**
     * The type registered for an output parameter.
     */
    class OutputParameterRegistration
    {
        public OutputParameterRegistration(SqlTypeWrapper type)
        {
        }

        public OutputParameterRegistration(SqlTypeWrapper type, int scale)
        {
        }

        public OutputParameterRegistration(SqlTypeWrapper type, String typeName)
        {
        }
    }
}
