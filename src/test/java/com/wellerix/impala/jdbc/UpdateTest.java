package com.wellerix.impala.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** DDL and DML with row counts, USE, batches. */
class UpdateTest extends StandInTestBase
{
    @Test
    void runsDdlAndDmlWithRowCounts() throws Exception
    {
        try (Statement s = connect("").createStatement())
        {
            assertFalse(s.execute("create table t (id int, name string)"));
            assertEquals(3, s.executeUpdate("insert into t values (1, 'a'), (2, 'b'), (3, 'c')"));
            // Rows 2 and 3 match id > 1, so the count is 2, returned as a long.
            assertEquals(2L, s.executeLargeUpdate("update t set name = 'x' where id > 1"));
            assertEquals(0, s.executeUpdate("update t set name = 'y' where id > 9"));
            // A delete run through execute returns false, and its count of 1 is then read from
            // getUpdateCount.
            assertFalse(s.execute("delete from t where id = 1"));
            assertEquals(1, s.getUpdateCount());
            // For a query execute returns true. getUpdateCount is then -1 and the rows come from
            // getResultSet.
            assertTrue(s.execute("select count(*) from t where name = 'x'"));
            assertEquals(-1, s.getUpdateCount());
            assertEquals(2, single(s.getResultSet()));
        }
    }

    @Test
    void useSwitchesTheDatabaseAndTheUrlChoosesTheFirst() throws Exception
    {
        Connection c = connect("");
        try (Statement s = c.createStatement())
        {
            s.execute("create schema s1");
            s.execute("create table s1.t (x int)");
            s.executeUpdate("insert into s1.t values (7)");
            s.execute("use s1");
            assertEquals(7, single(s.executeQuery("select x from t")));
            // After use s1 the unqualified t resolves in s1, and the connection reports s1 as its
            // schema.
            assertEquals("s1", c.getSchema());
        }
        // A tail starting with / names the database, so this new connection starts in s1.
        try (Statement s = connect("/s1").createStatement())
        {
            assertEquals(7, single(s.executeQuery("select x from t")));
        }
    }

    @Test
    void runsBatches() throws Exception
    {
        try (Statement s = connect("").createStatement())
        {
            s.execute("create table t (id int)");
            s.addBatch("insert into t values (1)");
            s.addBatch("insert into t values (2), (3)");
            s.addBatch("update t set id = id + 10 where id > 1");
            // Counts are 1 and 2 for the inserts and 2 for the update of ids 2 and 3. The second
            // executeBatch expects an empty array, since the batch was emptied.
            assertArrayEquals(new int[] {1, 2, 2}, s.executeBatch());
            assertArrayEquals(new int[0], s.executeBatch());

            s.addBatch("insert into t values (4)");
            s.addBatch("insert into missing values (5)");
            // The second statement fails on an unknown table. The exception carries count 1 for
            // the insert before it, and that insert stays, so t holds the earlier three rows plus
            // 4.
            BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
            assertEquals(1, e.getUpdateCounts()[0]);
            assertEquals(4, single(s.executeQuery("select count(*) from t")));
        }
    }
}
