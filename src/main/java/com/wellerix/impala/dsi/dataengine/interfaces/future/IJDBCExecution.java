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
        private final SqlTypeWrapper m_type;

        private final int m_scale;

        private final String m_typeName;

        public OutputParameterRegistration(SqlTypeWrapper type)
        {
            this(type, 0, null);
        }

        public OutputParameterRegistration(SqlTypeWrapper type, int scale)
        {
            this(type, scale, null);
        }

        public OutputParameterRegistration(SqlTypeWrapper type, String typeName)
        {
            this(type, 0, typeName);
        }

        private OutputParameterRegistration(SqlTypeWrapper type, int scale, String typeName)
        {
            m_type = type;
            m_scale = scale;
            m_typeName = typeName;
        }

        public SqlTypeWrapper getType()
        {
            return m_type;
        }

        public int getScale()
        {
            return m_scale;
        }

        public String getTypeName()
        {
            return m_typeName;
        }
    }
}
