package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/** Prepared and callable statements, whose parameters the driver fills into the SQL. */
class PreparedStatementTest extends StandInTestBase
{
    /**
     * Shorthand for connectWithTable with an empty URL tail, so the connection uses the default
     * database.
     */
    private Connection connectWithTable(String in_columns) throws Exception
    {
        return connectWithTable(in_columns, "");
    }

    /**
     * Opens a connection whose URL ends with in_tail and creates table p from the given column
     * list. The statement used for the DDL is closed before returning, but the connection stays
     * open until the base closes it after the test.
     */
    private Connection connectWithTable(String in_columns, String in_tail) throws Exception
    {
        Connection c = connect(in_tail);
        try (Statement s = c.createStatement())
        {
            s.execute("create table p (" + in_columns + ")");
        }
        return c;
    }

    @Test
    void fillsParametersOfSeveralTypes() throws Exception
    {
        Connection c = connectWithTable(
            "i int, bi bigint, d double, dc decimal(10,2), s string, b boolean, dt date, ts timestamp, n int");
        // The driver fills parameters into the SQL text, so this value checks that a quote, a
        // backslash, a quoted ? and -- survive being filled in. The row must also be found again
        // by equality on this value.
        String text = "it's a \\ '?' -- not a comment";
        try (PreparedStatement ps = c.prepareStatement("insert into p values (?, ?, ?, ?, ?, ?, ?, ?, ?)"))
        {
            ps.setInt(1, 7);
            // 5000000000 is beyond the int range, so the bigint must round-trip as a long.
            ps.setLong(2, 5000000000L);
            ps.setDouble(3, -2.5);
            ps.setBigDecimal(4, new BigDecimal("12.34"));
            ps.setString(5, text);
            ps.setBoolean(6, true);
            // A leap day, and a timestamp with half a second, check that neither the date nor the
            // fraction shifts on the way through.
            ps.setDate(7, Date.valueOf("2024-02-29"));
            ps.setTimestamp(8, Timestamp.valueOf("2024-02-29 13:14:15.5"));
            // Column n is filled with NULL, which getObject(9) must read back as null.
            ps.setNull(9, Types.INTEGER);
            assertEquals(1, ps.executeUpdate());
        }
        try (PreparedStatement ps = c.prepareStatement("select * from p where s = ? and i = ?"))
        {
            ps.setString(1, text);
            // setObject with an Integer must bind like setInt. Otherwise the where clause matches
            // no row and rs.next() fails.
            ps.setObject(2, 7);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(5000000000L, rs.getLong(2));
            assertEquals(-2.5, rs.getDouble(3));
            assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(4));
            assertEquals(text, rs.getString(5));
            assertTrue(rs.getBoolean(6));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate(7));
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.5"), rs.getTimestamp(8));
            assertNull(rs.getObject(9));
            // Only one row was inserted, so a second next() must be false.
            assertFalse(rs.next());
        }
    }

    @Test
    void runsBatches() throws Exception
    {
        Connection c = connectWithTable("id int, v string");
        try (PreparedStatement ps = c.prepareStatement("insert into p values (?, ?)"))
        {
            // Queues three rows, ids 1 to 3 with values v1 to v3, each with the parameters current
            // at addBatch.
            for (int i = 1; i <= 3; i++)
            {
                ps.setInt(1, i);
                ps.setString(2, "v" + i);
                ps.addBatch();
            }
            for (int n : ps.executeBatch())
            {
                // Each entry is either the row count 1 or SUCCESS_NO_INFO. The failure message
                // shows the actual value.
                assertTrue(1 == n || Statement.SUCCESS_NO_INFO == n, String.valueOf(n));
            }
        }
        // First entry sets v = 'x' where id <= 1 (one row). The second sets v = 'y' where id <= 2
        // (ids 1 and 2), overwriting the 'x'.
        try (PreparedStatement ps = c.prepareStatement("update p set v = ? where id <= ?"))
        {
            ps.setString(1, "x");
            ps.setInt(2, 1);
            ps.addBatch();
            ps.setString(1, "y");
            ps.setInt(2, 2);
            ps.addBatch();
            int[] counts = ps.executeBatch();
            assertEquals(2, counts.length);
            for (int n : counts)
            {
                // With the data above, the first update affects one row and the second two. Either
                // count may instead be SUCCESS_NO_INFO.
                assertTrue(0 < n || Statement.SUCCESS_NO_INFO == n, String.valueOf(n));
            }
        }
        try (Statement s = c.createStatement())
        {
            // AND binds tighter than OR, so this reads v = 'y' or (id = 3 and v = 'v3'). Ids 1 and
            // 2 hold 'y' and id 3 still holds 'v3', giving 1 + 2 + 3 = 6.
            assertEquals(6, single(s.executeQuery("select sum(id) from p where v = 'y' or id = 3 and v = 'v3'")));
        }
    }

    @Test
    void describesParametersAndResults() throws Exception
    {
        // Result columns are known at prepare only for a query with no parameters; the
        // code's own setting makes that a LIMIT 0 query.
        Connection c = connectWithTable("id int, v string", ";PreparedStmtGetMetadataLimitZero=1");
        // The value 'a?' puts a question mark inside a literal, which the later query must not
        // count as a parameter.
        c.createStatement().executeUpdate("insert into p values (1, 'a?')");
        try (PreparedStatement ps = c.prepareStatement("select id, v from p"))
        {
            // getMetaData before execution must give the two selected columns, with v reported as
            // VARCHAR.
            ResultSetMetaData md = ps.getMetaData();
            assertEquals(2, md.getColumnCount());
            assertEquals("v", md.getColumnName(2));
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            assertEquals(1, single(ps.executeQuery()));
        }
        // Of the four question marks only two are parameters. One sits in the string literal, and
        // one in the -- comment that ends at the newline, so the count must be 2.
        String sql = "select id, v from p where v = 'a?' and id = ? -- ?\n and v <> ?";
        try (PreparedStatement ps = c.prepareStatement(sql))
        {
            ParameterMetaData pmd = ps.getParameterMetaData();
            assertEquals(2, pmd.getParameterCount());
            assertEquals(ParameterMetaData.parameterModeIn, pmd.getParameterMode(1));

            ps.setInt(1, 1);
            ps.setString(2, "b");
            // id = 1 and v <> 'b' both hold for the only row, whose v is 'a?', so single reads id
            // 1.
            assertEquals(1, single(ps.executeQuery()));
        }
    }

    @Test
    void missingOrMisplacedParametersFail() throws Exception
    {
        Connection c = connectWithTable("id int");
        try (PreparedStatement ps = c.prepareStatement("select id from p where id = ? or id = ?"))
        {
            // Index 3 is past the two parameters, so setting it fails at once.
            assertThrows(SQLException.class, () -> ps.setInt(3, 1));
            ps.setInt(1, 1);
            // Parameter 2 was never set, so executing must fail rather than run with a gap.
            assertThrows(SQLException.class, ps::executeQuery);
        }
    }

    @Test
    void runsCallableStatements() throws Exception
    {
        // prepareCall gets a plain select with two parameters. The test expects 21 * 2 = 42 and
        // upper('ab') = 'AB', read like any query result.
        try (CallableStatement cs = connect("").prepareCall("select ? * 2, upper(?)"))
        {
            cs.setInt(1, 21);
            cs.setString(2, "ab");
            ResultSet rs = cs.executeQuery();
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
            assertEquals("AB", rs.getString(2));
        }
    }
}
