/*
 * Sends one create table through the client and reads it back from TABLE_INFO with its name,
 * unique key and both columns. This shows a request travelling from client to server to
 * Elasticsearch and back.
 */
package org.norrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.norrenia.ddl.model.Table;
import org.norrenia.netty.client.PreparedStatement;

public class StartTest {

    @Test
    public void clientCallReachesElasticsearchAndComesBack() throws Exception {
        PreparedStatement statement = TestServer.client();
        assertTrue(statement.executeDDL("create table starttable (id long, name string) set uniqueKey=id"));
        List<Table> tables = statement.executeQueryTableInfo("select starttable from TABLE_INFO").toList();
        assertEquals(1, tables.size());
        assertEquals("starttable", tables.get(0).getTable_name());
        assertEquals("id", tables.get(0).getUniqueKey());
        assertEquals(2, tables.get(0).getColumnList().size());
    }
}
