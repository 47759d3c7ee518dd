package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;

/** Queries, every column type, result metadata, results over several fetches. */
class QueryTest extends StandInTestBase
{
    @Test
    void readsEveryColumnType() throws Exception
    {
        try (Statement s = connect("").createStatement())
        {
            // One column per type. The types array below gives the expected JDBC type of each, in
            // the same order.
            s.execute("create table t (b boolean, ti tinyint, si smallint, i int, bi bigint, f float, d double,"
                + " dc decimal(10,2), s string, vc varchar(20), ch char(5), ts timestamp, dt date, bn binary(3))");
            // The first row holds a value in every column: a non-ASCII character, a leap day with
            // milliseconds and three bytes. The second row is null in every column.
            s.execute("insert into t values (true, -8, 300, 70000, 5000000000, 1.5, -2.25, 12.34, 'h\u00e9llo',"
                + " 'vc', 'ch', '2024-02-29 13:14:15.123', '2024-02-29', X'00ff7f'),"
                + " (null, null, null, null, null, null, null, null, null, null, null, null, null, null)");
            // Nulls last puts the row with i = 70000 first and the all-null row second, which the
            // reads below rely on.
            ResultSet rs = s.executeQuery("select * from t order by i nulls last");

            ResultSetMetaData md = rs.getMetaData();
            // float is expected as REAL, string and varchar(20) both as VARCHAR, and char(5) as
            // CHAR.
            int[] types = {Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL,
                Types.DOUBLE, Types.DECIMAL, Types.VARCHAR, Types.VARCHAR, Types.CHAR, Types.TIMESTAMP, Types.DATE,
                Types.BINARY};
            assertEquals(types.length, md.getColumnCount());
            for (int i = 1; i <= types.length; i++)
            {
                // The column name is the failure message, so a mismatch shows which column it is.
                assertEquals(types[i - 1], md.getColumnType(i), md.getColumnName(i));
            }
            assertEquals("dc", md.getColumnName(8));
            // decimal(10,2) reports precision 10 and scale 2. varchar(20) and char(5) report their
            // lengths as precision.
            assertEquals(10, md.getPrecision(8));
            assertEquals(2, md.getScale(8));
            assertEquals(20, md.getPrecision(10));
            assertEquals(5, md.getPrecision(11));

            assertTrue(rs.next());
            assertTrue(rs.getBoolean(1));
            assertEquals(-8, rs.getByte(2));
            assertEquals(300, rs.getShort(3));
            assertEquals(70000, rs.getInt(4));
            // Reads by the upper-case label BI while the column is named bi, so labels must match
            // regardless of case.
            assertEquals(5000000000L, rs.getLong("BI"));
            assertEquals(1.5f, rs.getFloat(6));
            assertEquals(-2.25, rs.getDouble(7));
            // getObject is expected to give BigDecimal for decimal, Timestamp for timestamp and
            // Date for date.
            assertEquals(new BigDecimal("12.34"), rs.getObject(8));
            assertEquals("h\u00e9llo", rs.getString(9));
            assertEquals("vc", rs.getString(10));
            // char(5) may come back padded to five characters, so the value is trimmed before
            // comparing.
            assertEquals("ch", rs.getString(11).trim());
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123"), rs.getObject(12));
            assertEquals(Date.valueOf("2024-02-29"), rs.getObject(13));
            // As LocalDateTime the 123 ms become 123000000 ns. The expected LocalTime is 13:14:15
            // with no fraction.
            assertEquals(LocalDateTime.of(2024, 2, 29, 13, 14, 15, 123000000), rs.getObject(12, LocalDateTime.class));
            assertEquals(LocalTime.of(13, 14, 15), rs.getObject(12, LocalTime.class));
            assertEquals(LocalDate.of(2024, 2, 29), rs.getObject(13, LocalDate.class));
            // X'00ff7f' reads as 0, -1 and 127, since 0xff is -1 as a signed byte.
            assertArrayEquals(new byte[] {0, -1, 127}, rs.getBytes(14));
            // getString on the int column gives its decimal text.
            assertEquals("70000", rs.getString(4));

            assertTrue(rs.next());
            for (int i = 1; i <= types.length; i++)
            {
                // Every column of the second row is null, and wasNull must report it after each
                // read.
                assertNull(rs.getObject(i), md.getColumnName(i));
                assertTrue(rs.wasNull());
            }
            assertNull(rs.getObject(13, LocalDate.class));
            // getInt on a null gives 0, so only wasNull tells it apart from a stored zero.
            assertEquals(0, rs.getInt(4));
            assertTrue(rs.wasNull());
            assertFalse(rs.next());
        }
    }

    @Test
    void readsResultsOverSeveralFetches() throws Exception
    {
        // With RowsFetchedPerBlock=4 the 25 rows of system_range(1, 25) cannot come back in one
        // fetch.
        try (Statement s = connect(";RowsFetchedPerBlock=4").createStatement())
        {
            String query = "select x from system_range(1, 25)";
            assertRows(25, s.executeQuery(query));
            // A fetch size of 3 must not change which rows come back or their order.
            s.setFetchSize(3);
            assertRows(25, s.executeQuery(query));
            // setMaxRows(10) caps the result, so next() must be false after row 10.
            s.setMaxRows(10);
            assertRows(10, s.executeQuery(query));
        }
    }

    /**
     * Reads exactly in_count rows and checks that they are 1, 2, 3 and so on in order. It then
     * checks that no row follows and closes the result.
     */
    private static void assertRows(int in_count, ResultSet in_rs) throws SQLException
    {
        try (ResultSet rs = in_rs)
        {
            for (int i = 1; i <= in_count; i++)
            {
                assertTrue(rs.next(), "row " + i);
                assertEquals(i, rs.getLong(1));
            }
            assertFalse(rs.next());
        }
    }

    @Test
    void readingWrongColumnsAndBadSqlFail() throws Exception
    {
        try (Statement s = connect("").createStatement())
        {
            // The error for an unknown table must name that table.
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("select * from missing"));
            assertTrue(e.getMessage().contains("missing"), e.getMessage());

            ResultSet rs = s.executeQuery("select 1 as n, 'x' as s");
            assertTrue(rs.next());
            // Index 3 is past the two columns, "nope" is no label, and column s holds 'x', which
            // getInt cannot convert. Each of these must throw SQLException.
            assertThrows(SQLException.class, () -> rs.getInt(3));
            assertThrows(SQLException.class, () -> rs.getInt("nope"));
            assertThrows(SQLException.class, () -> rs.getInt("s"));
            rs.close();
            // After close, next must throw rather than return false.
            assertThrows(SQLException.class, rs::next);
        }
    }
}
