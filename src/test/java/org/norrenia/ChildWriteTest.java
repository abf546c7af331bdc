/*
 * Integration tests for writes to a table with child fields, run through TestServer's client. Each
 * write goes through executeForChild or executeBatchForChild with a ParameterData of parent values
 * and child rows, and the outcome is checked by reading the stored document back. The statement
 * and the cperson table are created once in @BeforeClass. Each test writes its own ids, so no test
 * depends on another's data or order.
 */
package org.norrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.norrenia.datasource.model.ParameterData;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.netty.client.PreparedStatement;
import org.norrenia.netty.client.UpdateTypeForChild;

public class ChildWriteTest {

    /**
     * The first three placeholders fill the parent columns; the last two, cname and cage, are
     * filled from each child row.
     */
    private static final String INSERT = "insert into cperson (id,name,age,cname,cage) values (?,?,?,?,?)";

    private static PreparedStatement statement;

    @BeforeClass
    public static void table() throws Exception {
        statement = TestServer.client();
        // child_fields=[cname,cage] makes those two columns a list of child objects in the
        // document, stored under "child_fields" as children() reads them.
        statement.executeDDL("create table cperson (id long, name string, age integer default '0', cname string, cage integer)"
                + " set uniqueKey=id set child_fields=[cname,cage]");
    }

    private static List<Object[]> rows(Object[]... rows) {
        return Arrays.asList(rows);
    }

    /** The stored child rows of one person, as "name:age" strings. */
    @SuppressWarnings("unchecked")
    private static List<String> children(int id) {
        List<String> children = new ArrayList<String>();
        // Each child map yields "cname:cage", so the child kid1 aged 5 becomes "kid1:5", in stored
        // order.
        for (Map<String, Object> child : (List<Map<String, Object>>) TestServer.document("cperson", "cperson", "" + id).get("child_fields")) {
            children.add(child.get("cname") + ":" + child.get("cage"));
        }
        return children;
    }

    private static void insert(int id) {
        // One parent document is written, so the count is 1 even though it carries two child rows.
        assertEquals(1, statement.executeForChild(INSERT, new ParameterData(new Object[]{id, "Dan", 35},
                rows(new Object[]{"kid1", 5}, new Object[]{"kid2", 7})), UpdateTypeForChild.NotUpdate));
    }

    @Test
    public void insertWithChildRows() throws Exception {
        insert(10);
        assertEquals(Arrays.asList("kid1:5", "kid2:7"), children(10));
        assertEquals("Dan", TestServer.document("cperson", "cperson", "10").get("name"));
    }

    @Test
    public void appendAddsChildRows() throws Exception {
        insert(11);
        assertEquals(1, statement.executeForChild("update cperson set cname=?,cage=? where id=?",
                new ParameterData(new Object[]{11}, rows(new Object[]{"kid3", 9})), UpdateTypeForChild.Append));
        assertEquals(Arrays.asList("kid1:5", "kid2:7", "kid3:9"), children(11));
    }

    @Test
    public void updateChildChangesTheMatchingChildOnly() throws Exception {
        insert(12);
        // The parent array follows placeholder order (new cage, id, cname), and cname in the WHERE
        // picks which child changes; no child rows are passed.
        assertEquals(1, statement.executeForChild("update cperson set cage=? where id=? and cname=?",
                new ParameterData(new Object[]{6, 12, "kid1"}, null), UpdateTypeForChild.UpdateChild));
        assertEquals(Arrays.asList("kid1:6", "kid2:7"), children(12));
    }

    @Test
    public void deleteRemovesOneChildOrAllOfThem() throws Exception {
        insert(13);
        // With cname in the WHERE, only that child row is removed.
        assertEquals(1, statement.executeForChild("delete from cperson where id=? and cname=?",
                new ParameterData(new Object[]{13, "kid2"}, null), UpdateTypeForChild.NotUpdate));
        assertEquals(Arrays.asList("kid1:5"), children(13));
        // Without cname every child row goes, but the parent document itself stays, as the name
        // check below shows.
        assertEquals(1, statement.executeForChild("delete from cperson where id=?",
                new ParameterData(new Object[]{13}, null), UpdateTypeForChild.NotUpdate));
        assertEquals(Arrays.asList(), children(13));
        assertEquals("Dan", TestServer.document("cperson", "cperson", "13").get("name"));
    }

    @Test
    public void batchesInsertAppendAndDelete() throws Exception {
        // The count is one per ParameterData, 2 here, although the second carries two child rows.
        assertEquals(2, statement.executeBatchForChild(INSERT, Arrays.asList(
                new ParameterData(new Object[]{20, "E", 1}, rows(new Object[]{"a", 1})),
                new ParameterData(new Object[]{21, "F", 2}, rows(new Object[]{"b", 2}, new Object[]{"c", 3}))), UpdateTypeForChild.NotUpdate));
        assertEquals(2, statement.executeBatchForChild("update cperson set cname=?,cage=? where id=?", Arrays.asList(
                new ParameterData(new Object[]{20}, rows(new Object[]{"a2", 11})),
                new ParameterData(new Object[]{21}, rows(new Object[]{"c2", 12}))), UpdateTypeForChild.Append));
        assertEquals(2, statement.executeBatchForChild("delete from cperson where id=? and cname=?", Arrays.asList(
                new ParameterData(new Object[]{20, "a"}, null),
                new ParameterData(new Object[]{21, "b"}, null)), UpdateTypeForChild.NotUpdate));
        // Id 20: child a inserted, a2 appended, a deleted, leaving a2:11.
        assertEquals(Arrays.asList("a2:11"), children(20));
        // Id 21: b and c inserted, c2 appended, b deleted; the remaining rows keep their order:
        // c:3 then c2:12.
        assertEquals(Arrays.asList("c:3", "c2:12"), children(21));
    }

    @Test
    public void checkedMistakesReachTheClient() throws Exception {
        // Each row holds the SQL, its parameters, the update type and a fragment of the expected
        // error: child rows for a statement with no child columns, a short child row, missing
        // child rows, Append on an insert, a select, and a null update type.
        Object[][] cases = {
                {"insert into cperson (id,name,age) values (?,?,?)", new ParameterData(new Object[]{30, "x", 1}, rows(new Object[]{"a", 1})),
                        UpdateTypeForChild.NotUpdate, "cannot have child parameter list"},
                {INSERT, new ParameterData(new Object[]{30, "x", 1}, rows(new Object[]{"a", 1}, new Object[]{"b"})),
                        UpdateTypeForChild.NotUpdate, "length not equal with others"},
                {INSERT, new ParameterData(new Object[]{30, "x", 1}, null), UpdateTypeForChild.NotUpdate, "child parameters must have values"},
                {INSERT, new ParameterData(new Object[]{30, "x", 1}, rows(new Object[]{"a", 1})), UpdateTypeForChild.Append,
                        "must be NotUpdate"},
                {"select id from cperson", new ParameterData(new Object[]{}, null), UpdateTypeForChild.NotUpdate, "cannot call this method"},
                {INSERT, new ParameterData(new Object[]{30, "x", 1}, rows(new Object[]{"a", 1})), null, "UpdateTypeForChild cannot be [null]!"},
        };
        for (Object[] c : cases) {
            try {
                statement.executeForChild((String) c[0], (ParameterData) c[1], (UpdateTypeForChild) c[2]);
                // Reaching this line means no error was raised; the SQL names the failing case.
                fail((String) c[0]);
            } catch (NorreNiaException e) {
                // The check uses contains, so the message may carry text around the fragment.
                assertTrue(c[0] + " -> " + e.getMessage(), e.getMessage().contains((String) c[3]));
            }
        }
    }
}
