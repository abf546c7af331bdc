/*
 * Checks the table definition statements from end to end. Each test sends create, alter or drop
 * text through a client from TestServer, then reads the result back with a TABLE_INFO select or
 * straight from the Elasticsearch index settings. Partitioned tables come from one template whose
 * set clauses give the unique key, the partition column and its values, shards, replicas, child
 * fields and the refresh interval. Each test uses its own table names, so the tests can share the
 * one server in any order.
 */
package org.norrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.client.Client;
import org.junit.Test;
import org.norrenia.common.ESHelper;
import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.ddl.model.Column;
import org.norrenia.ddl.model.Table;
import org.norrenia.ddl.model.TableInfoResultSet;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.netty.client.PreparedStatement;

public class DdlTest {

    /**
     * The %s takes the table name. With partition=city and partitions=[bj,sh], a name such as
     * ddlcreate becomes the two indices ddlcreate_bj and ddlcreate_sh, and refresh_interval=5 is
     * read back from the index as "5s".
     */
    private static final String ORDERS = "create table %s (oid string, city string, amount double, item string, qty integer,"
            + " note string index 'analyzed' analyzer 'standard') set uniqueKey=oid set partition=city set partitions=[bj,sh]"
            + " set shard=3 set replication=0 set child_fields=[item,qty] set refresh_interval=5";

    /**
     * The cast holds only for a TABLE_INFO select, the one kind of statement these tests pass in.
     */
    private static List<Table> tableInfo(String sql) throws Exception {
        return ((TableInfoResultSet) TestServer.client().execute(sql, null)).toList();
    }

    /**
     * Returns null when no column has the name, so a getter called on the result then fails with a
     * NullPointerException rather than an assertion message.
     */
    private static Column column(Table table, String name) {
        for (Column column : table.getColumnList()) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Opens a fresh Elasticsearch client for each lookup and closes it in finally, so no client
     * outlives the call.
     */
    private static String indexSetting(String index, String key) throws Exception {
        Client client = ESHelper.getClient(NorreNiaConfig.ipList);
        try {
            return client.admin().indices().prepareGetSettings(index).get().getSetting(index, key);
        } finally {
            client.close();
        }
    }

    @Test
    public void createMakesOneIndexPerPartitionWithTheChildFieldsNested() throws Exception {
        PreparedStatement statement = TestServer.client();
        // For DDL, execute hands back the Boolean true that the assertion compares against.
        assertEquals(true, statement.execute(String.format(ORDERS, "ddlcreate"), null));
        // Naming both partitions gives two tables, listed in the order named, so index 0 is the bj
        // partition.
        List<Table> tables = tableInfo("select ddlcreate_bj, ddlcreate_sh from TABLE_INFO");
        assertEquals(2, tables.size());
        Table table = tables.get(0);
        assertEquals("ddlcreate_bj", table.getTable_name());
        assertEquals("oid", table.getUniqueKey());
        assertEquals("city", table.getPartition());
        assertEquals(3, table.getShard());
        assertEquals(Arrays.asList("item", "qty"), table.getChildFieldList());
        // The refresh interval is read from the sh partition, showing that the setting reached
        // both partition indices and not only the first.
        assertEquals("5s", indexSetting("ddlcreate_sh", "index.refresh_interval"));
    }

    @Test
    public void alterChangesColumnsPartitionsStateAndSettings() throws Exception {
        PreparedStatement statement = TestServer.client();
        // Creates the partitioned ddlalter and the plain ddlalteru. Their results are not
        // asserted, because every later step fails if either table is missing.
        statement.executeDDL(String.format(ORDERS, "ddlalter"));
        statement.executeDDL("create table ddlalteru (id long, age integer default '0') set uniqueKey=id");
        assertTrue(statement.executeDDL("alter table ddlalteru add column email string"));
        assertEquals("string", column(tableInfo("select ddlalteru from TABLE_INFO").get(0), "email").getType());
        // The new child field is appended, so the list becomes item, qty, sku, as the check on gz
        // shows.
        assertTrue(statement.executeDDL("alter table ddlalter add child_field sku string"));
        assertTrue(statement.executeDDL("alter table ddlalter refresh_interval 10"));
        // a new partition takes the table's settings, the refresh interval among them
        assertTrue(statement.executeDDL("alter table ddlalter add partition gz"));
        Table gz = tableInfo("select ddlalter_gz from TABLE_INFO").get(0);
        assertEquals(Arrays.asList("item", "qty", "sku"), gz.getChildFieldList());
        assertEquals("10s", indexSetting("ddlalter_gz", "index.refresh_interval"));
        assertTrue(statement.executeDDL("alter table ddlalter drop partition gz"));
        // A dropped partition yields an empty TABLE_INFO list rather than an error.
        assertTrue(tableInfo("select ddlalter_gz from TABLE_INFO").isEmpty());
        // Offline and online show up as the index states close and open. The state is lowercased
        // before comparing, so its case does not matter.
        assertTrue(statement.executeDDL("alter table ddlalteru offline"));
        assertEquals("close", tableInfo("select ddlalteru from TABLE_INFO").get(0).getState().toLowerCase());
        assertTrue(statement.executeDDL("alter table ddlalteru online"));
        assertEquals("open", tableInfo("select ddlalteru from TABLE_INFO").get(0).getState().toLowerCase());
        assertTrue(statement.executeDDL("alter table ddlalteru replication 0"));
    }

    @Test
    public void dropRemovesOnePartitionOrTheWholeTable() throws Exception {
        PreparedStatement statement = TestServer.client();
        statement.executeDDL(String.format(ORDERS, "ddldrop"));
        // Dropping by the full partition name removes only that one index.
        assertTrue(statement.executeDDL("drop table ddldrop_bj"));
        List<String> names = new ArrayList<String>();
        // A select * lists every table on the shared server, including other tests' tables, so
        // only presence and absence are checked.
        for (Table table : tableInfo("select * from TABLE_INFO")) {
            names.add(table.getTable_name());
        }
        assertTrue(names.contains("ddldrop_sh"));
        assertTrue(!names.contains("ddldrop_bj"));
        // Dropping the base name removes the partition that is still left.
        assertTrue(statement.executeDDL("drop table ddldrop"));
        assertTrue(tableInfo("select ddldrop_sh from TABLE_INFO").isEmpty());
    }

    @Test
    public void tableInfoListsColumnsWithTheirAttributes() throws Exception {
        PreparedStatement statement = TestServer.client();
        statement.executeDDL("create table ddlinfo (id long, name string, age integer default '0', score double,"
                + " active boolean, birthday date, note string index 'analyzed' analyzer 'standard') set uniqueKey=id");
        Table table = statement.executeQueryTableInfo("select ddlinfo from TABLE_INFO").toList().get(0);
        assertEquals("ddlinfo", table.getTable_name());
        // All seven declared columns come back, in a list searched by name below.
        assertEquals(7, table.getColumnList().size());
        // The default clause is reported as the column's null_value, kept as the string "0".
        assertEquals("0", column(table, "age").getNull_value());
        // A string column with no index clause reports not_analyzed.
        assertEquals("not_analyzed", column(table, "name").getIndex());
        assertEquals("standard", column(table, "note").getAnalyzer());
        assertEquals("yes", column(table, "score").getStore());
        assertEquals("boolean", column(table, "active").getType());
        // A column with no analyzer clause reports null, not an empty string.
        assertNull(column(table, "id").getAnalyzer());
        // brackets inside the column list do not hide its closing parenthesis
        assertTrue(statement.executeDDL("create table ddlbrackets (id long, tag string default '[none]')"));
        assertEquals("[none]", column(tableInfo("select ddlbrackets from TABLE_INFO").get(0), "tag").getNull_value());
    }

    @Test
    public void rejectedStatementsReachTheClientWithTheirMessages() throws Exception {
        PreparedStatement statement = TestServer.client();
        // Created first, so the last case below repeats a name that already exists.
        statement.executeDDL("create table ddltwice (a string)");
        String[][] cases = {
                {"create table ddl_info (a string)", "cannot create partition table"},
                {"create table ddlt3 (a string, b string) set partition=b", "partitions must have values"},
                {"create table ddlt6 (a string analyzer 'standard')", "index must be analyzed where analyzer is identified"},
                {"create table ddltwice (a string)", "the table is already exist"},
        };
        // fail throws an AssertionError, which the catch for NorreNiaException does not take. A
        // statement that is wrongly accepted therefore fails the test, with its own text as the
        // message.
        for (String[] c : cases) {
            try {
                statement.executeDDL(c[0]);
                fail(c[0]);
            } catch (NorreNiaException e) {
                assertTrue(c[0] + " -> " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
