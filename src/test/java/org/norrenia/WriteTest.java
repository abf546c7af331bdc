/*
 * Sends insert, update and delete statements through a shared client, then checks the outcome by
 * reading documents straight from Elasticsearch with TestServer.document. There the type is the
 * table name, and the index is the table name or, for a partitioned table, the name plus
 * _partition. Three tables are created once: wperson with child fields, worders partitioned by
 * region with default bj, and wcode keyed by a string. The last test checks that rejected writes
 * reach the client as NorreNiaException with the server's message.
 */
package org.norrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Arrays;

import org.elasticsearch.client.Client;
import org.junit.BeforeClass;
import org.junit.Test;
import org.norrenia.common.ESHelper;
import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.netty.client.PreparedStatement;

public class WriteTest {

    private static PreparedStatement statement;

    @BeforeClass
    public static void tables() throws Exception {
        statement = TestServer.client();
        statement.executeDDL("create table wperson (id long, name string, age integer default '0', cname string, cage integer)"
                + " set uniqueKey=id set child_fields=[cname,cage]");
        statement.executeDDL("create table worders (id long, name string, region string default 'bj')"
                + " set uniqueKey=id set partition=region set partitions=[bj,sh]");
        statement.executeDDL("create table wcode (code string, name string) set uniqueKey=code");
    }

    @Test
    public void insertUpdateDeleteOneRow() throws Exception {
        // executeNonQuery returns the number of rows affected. The document id is the unique key's
        // value as text.
        assertEquals(1, statement.executeNonQuery("insert into wperson (id,name,age) values (?,?,?)", new Object[]{1, "Ann", 30}));
        assertEquals("Ann", TestServer.document("wperson", "wperson", "1").get("name"));
        assertEquals(1, statement.executeNonQuery("update wperson set age=? where id=?", new Object[]{31, 1}));
        // age comes back from the stored source as an Integer, hence the comparison with the int
        // 31.
        assertEquals(31, TestServer.document("wperson", "wperson", "1").get("age"));
        assertEquals(1, statement.executeNonQuery("delete from wperson where id=?", new Object[]{1}));
        // Once the row is deleted, the stored source is null.
        assertNull(TestServer.document("wperson", "wperson", "1"));
    }

    @Test
    public void insertUpdateDeleteABatch() throws Exception {
        String insert = "insert into wperson (id,name,age) values (?,?,?)";
        // A batch returns its row count, 2 here.
        assertEquals(2, statement.executeBatch(insert, Arrays.asList(new Object[]{2, "Bob", 40}, new Object[]{3, "Cy", 50})));
        assertEquals("Cy", TestServer.document("wperson", "wperson", "3").get("name"));
        assertEquals(2, statement.executeBatch("update wperson set age=? where id=?", Arrays.asList(new Object[]{41, 2}, new Object[]{51, 3})));
        assertEquals(41, TestServer.document("wperson", "wperson", "2").get("age"));
        assertEquals(51, TestServer.document("wperson", "wperson", "3").get("age"));
        assertEquals(2, statement.executeBatch("delete from wperson where id=?", Arrays.asList(new Object[]{2}, new Object[]{3})));
        assertNull(TestServer.document("wperson", "wperson", "2"));
        assertNull(TestServer.document("wperson", "wperson", "3"));
    }

    @Test
    public void partitionedRowsLandInTheirPartitionIndex() throws Exception {
        // Region sh routes the row to the worders_sh index, while the document type stays worders.
        assertEquals(1, statement.execute("insert into worders (id,name,region) values (?,?,?)", new Object[]{1, "o1", "sh"}));
        assertEquals("o1", TestServer.document("worders_sh", "worders", "1").get("name"));
        String insert = "insert into worders (id,name,region) values (?,?,?)";
        assertEquals(2, statement.executeBatch(insert, Arrays.asList(new Object[]{2, "o2", "bj"}, new Object[]{3, "o3", "sh"})));
        assertEquals("o2", TestServer.document("worders_bj", "worders", "2").get("name"));
        assertEquals("o3", TestServer.document("worders_sh", "worders", "3").get("name"));
        // left out, the partition column takes its default, written once
        assertEquals(2, statement.executeBatch("insert into worders (id,name) values (?,?)", Arrays.asList(new Object[]{4, "o4"}, new Object[]{5, "o5"})));
        // Row 5 has no region given, yet lands in worders_bj holding the default value.
        assertEquals("bj", TestServer.document("worders_bj", "worders", "5").get("region"));
        Client client = ESHelper.getClient(NorreNiaConfig.ipList);
        try {
            String source = client.prepareGet("worders_bj", "worders", "5").get().getSourceAsString();
            // indexOf equals lastIndexOf only when "region" occurs once in the source. The source
            // itself serves as the failure message.
            assertEquals(source, source.indexOf("\"region\""), source.lastIndexOf("\"region\""));
        } finally {
            client.close();
        }
    }

    @Test
    public void aBatchRowWithoutItsKeyDoesNotTakeThePreviousRowsKey() throws Exception {
        try {
            // The second row has a null key.
            statement.executeBatch("insert into wcode (code,name) values (?,?)", Arrays.asList(new Object[]{"a", "x"}, new Object[]{null, "y"}));
            fail();
        } catch (NorreNiaException e) {
            assertTrue(e.getMessage().contains("has no value"));
        }
        // The first row, valid on its own, is not stored either, so the whole batch is rejected.
        assertNull(TestServer.document("wcode", "wcode", "a"));
    }

    @Test
    public void checkedMistakesReachTheClient() throws Exception {
        // Each case holds the statement, its parameters and a part of the expected message. The
        // first case has three placeholders for two values.
        Object[][] cases = {
                {"insert into wperson (id,name) values (?,?,?)", new Object[]{1, "x"}, "sql param is not equal!"},
                {"insert into wperson (id,foo) values (?,?)", new Object[]{1, "x"}, "the column:foo is not available!"},
                {"insert into nobody (id) values (?)", new Object[]{1}, "the table does not exit"},
                {"insert into worders_bj (id,name) values (?,?)", new Object[]{9, "x"}, "cannot add partition data directly"},
                {"update wperson set age=? where foo=?", new Object[]{1, 1}, "the column does not exist,the column is : foo"},
                {"update wperson set name=? where age='old'", new Object[]{"x"}, "value must be number type,the column is : age"},
                // the server reads no parameter of a class outside the message's own
                {"insert into wperson (id,name) values (?,?)", new Object[]{1, URI.create("x:y")}, "closed without a response"},
        };
        for (Object[] c : cases) {
            try {
                // As in the other tests, fail throws outside the NorreNiaException catch, so an
                // accepted statement stops the test.
                statement.executeNonQuery((String) c[0], (Object[]) c[1]);
                fail((String) c[0]);
            } catch (NorreNiaException e) {
                assertTrue(c[0] + " -> " + e.getMessage(), e.getMessage().contains((String) c[2]));
            }
        }
    }
}
