package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** DatabaseMetaData, answered from the server's metadata calls or fixed. */
class DatabaseMetaDataTest extends StandInTestBase
{
    @Test
    void listsCatalogsSchemasTablesAndColumns() throws Exception
    {
        Connection c = connect("");
        try (Statement s = c.createStatement())
        {
            s.execute("create schema sales");
            s.execute("create schema sandbox");
            s.execute("create schema other");
            s.execute("create table sales.orders (id int, amount decimal(10,2), note string)");
            // The view filters on amount, so it exists next to the table and the TABLE and VIEW
            // type filters below have one distinct object each to find.
            s.execute("create view sales.big as select id from sales.orders where amount > 100");
        }
        DatabaseMetaData md = c.getMetaData();
        try (ResultSet rs = md.getCatalogs())
        {
            // Only the column label is fixed here. The catalog values are read but never compared,
            // so any catalog name passes.
            assertEquals("TABLE_CAT", rs.getMetaData().getColumnName(1));
            while (rs.next())
            {
                rs.getString(1);
            }
        }
        // "sa%" matches sales and sandbox but not other, and the expected list also fixes their
        // order.
        assertEquals(Arrays.asList("sales", "sandbox"), column(md.getSchemas(null, "sa%"), "TABLE_SCHEM"));
        // Both objects are compared as sorted sets, because no order between the table and the
        // view is asserted.
        assertEquals(set("orders", "big"), new TreeSet<String>(column(md.getTables(null, "sales", "%", null), "TABLE_NAME")));
        // The TABLE type filter drops the view, so only orders is left.
        assertEquals(Arrays.asList("orders"), column(md.getTables(null, "sales", "%", new String[] {"TABLE"}), "TABLE_NAME"));
        // In "sal_s" the _ matches the single e of sales, and "b%" with the VIEW filter leaves
        // only big.
        assertEquals(Arrays.asList("big"), column(md.getTables(null, "sal_s", "b%", new String[] {"VIEW"}), "TABLE_NAME"));
        assertTrue(column(md.getTableTypes(), "TABLE_TYPE").containsAll(Arrays.asList("TABLE", "VIEW")));

        try (ResultSet rs = md.getColumns(null, "sales", "orders", "%"))
        {
            // The JDBC getColumns result has 24 columns, and IS_GENERATEDCOLUMN is the last of
            // them.
            assertEquals("IS_GENERATEDCOLUMN", rs.getMetaData().getColumnName(24));
            String[] names = {"id", "amount", "note"};
            int[] types = {Types.INTEGER, Types.DECIMAL, Types.VARCHAR};
            // The server's STRING type is reported with the JDBC code VARCHAR but keeps its own
            // name in TYPE_NAME.
            String[] typeNames = {"INT", "DECIMAL", "STRING"};
            for (int i = 0; i < names.length; i++)
            {
                assertTrue(rs.next());
                assertEquals(names[i], rs.getString("COLUMN_NAME"));
                assertEquals(types[i], rs.getInt("DATA_TYPE"));
                assertEquals(typeNames[i], rs.getString("TYPE_NAME"));
                assertEquals(i + 1, rs.getInt("ORDINAL_POSITION"));
                assertEquals(DatabaseMetaData.columnNullable, rs.getInt("NULLABLE"));
                // Index 1 is amount, a decimal(10,2): precision 10 must come back as COLUMN_SIZE
                // and scale 2 as DECIMAL_DIGITS.
                if (1 == i)
                {
                    assertEquals(10, rs.getInt("COLUMN_SIZE"));
                    assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
                }
            }
            // There must be exactly three column rows, in declaration order.
            assertFalse(rs.next());
        }
    }

    @Test
    void appliesTheCatalogSchemaAndPatternRules() throws Exception
    {
        Connection c = connect("");
        try (Statement s = c.createStatement())
        {
            s.execute("create schema a_b");
            s.execute("create schema axb");
            s.execute("create table a_b.t (x int)");
        }
        DatabaseMetaData md = c.getMetaData();
        // The first catalog reported is passed back explicitly, to show that a real catalog name
        // filters the same way as null does.
        String catalog = column(md.getCatalogs(), "TABLE_CAT").get(0);
        // Unescaped, the pattern "a_b" also matches axb, because _ stands for any one character.
        assertEquals(Arrays.asList("a_b", "axb"), column(md.getSchemas(catalog, "a_b"), "TABLE_SCHEM"));
        // Putting the driver's escape before _ makes it a literal underscore, so only a_b matches.
        assertEquals(Arrays.asList("a_b"), column(md.getSchemas(null, "a" + md.getSearchStringEscape() + "_b"), "TABLE_SCHEM"));
        // A null schema pattern covers every schema, and t is the only table created.
        assertEquals(Arrays.asList("t"), column(md.getTables(catalog, null, "%", null), "TABLE_NAME"));
        // "" selects what has no catalog or schema: nothing here.
        assertEquals(Arrays.asList(), column(md.getSchemas("", null), "TABLE_SCHEM"));
        assertEquals(Arrays.asList(), column(md.getTables(null, "", "%", null), "TABLE_NAME"));
        // A null table name is not a pattern for getPrimaryKeys: the call must fail with SQLSTATE
        // HY024.
        assertEquals("HY024", assertThrows(SQLException.class, () -> md.getPrimaryKeys(null, "a_b", null)).getSQLState());
    }

    @Test
    void listsFunctionsAndTypes() throws Exception
    {
        DatabaseMetaData md = connect("").getMetaData();
        // Names are lowercased before comparing, so the server's casing of function names does not
        // matter.
        assertEquals(Arrays.asList("upper"), lower(column(md.getFunctions(null, null, "UPP%"), "FUNCTION_NAME")));
        // A null pattern matches every function, and the connection stays usable.
        assertTrue(lower(column(md.getFunctions(null, null, null), "FUNCTION_NAME")).contains("upper"));

        // If a type name appears more than once, the last DATA_TYPE read for it overwrites the
        // earlier ones.
        Map<String, Integer> types = new HashMap<String, Integer>();
        try (ResultSet rs = md.getTypeInfo())
        {
            while (rs.next())
            {
                types.put(rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"));
            }
        }
        assertEquals(Types.INTEGER, types.get("INT"));
        assertEquals(Types.VARCHAR, types.get("STRING"));
        assertEquals(Types.DECIMAL, types.get("DECIMAL"));
        assertEquals(Types.TIMESTAMP, types.get("TIMESTAMP"));
    }

    @Test
    void givesDriverAndServerNamesAndVersions() throws Exception
    {
        Connection c = connect("");
        DatabaseMetaData md = c.getMetaData();
        // The metadata's driver versions must agree with the Driver that DriverManager picks for
        // the URL.
        java.sql.Driver driver = DriverManager.getDriver(url(""));
        assertFalse(md.getDriverName().isEmpty());
        assertEquals(driver.getMajorVersion(), md.getDriverMajorVersion());
        assertEquals(driver.getMinorVersion(), md.getDriverMinorVersion());
        // The version string must begin with "major.minor"; for example, major 2 and minor 6
        // require the prefix "2.6". The message shows the actual string.
        assertTrue(md.getDriverVersion().startsWith(driver.getMajorVersion() + "." + driver.getMinorVersion()),
            md.getDriverVersion());
        assertEquals("Impala", md.getDatabaseProductName());
        // Only the first character is checked, so any version that starts with a digit passes.
        assertTrue(Character.isDigit(md.getDatabaseProductVersion().charAt(0)), md.getDatabaseProductVersion());
    }

    private static TreeSet<String> set(String... in_values)
    {
        // A TreeSet sorts the names, so it compares equal to the sorted set built from the
        // listing.
        return new TreeSet<String>(Arrays.asList(in_values));
    }

    private static List<String> lower(List<String> in_values)
    {
        // The list is changed in place and returned, so it must support element replacement.
        in_values.replaceAll(String::toLowerCase);
        return in_values;
    }
}
