/*
 * Runs SELECT statements against small tables filled once in data(), and compares result columns
 * with values worked out by hand from those rows. qshop holds eleven rows over cities A and B, two
 * years and several months, while qshop2 holds only its first three rows. qsales stores product,
 * price and qty as child rows under city and month, and qnote and qorder probe how column names
 * are parsed. Every test shares one static client, and the user function Udf is compiled before
 * any query runs so the server can load it. The last test checks that rejected queries arrive as
 * NorreNiaException carrying the server's message.
 */
package org.norrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.norrenia.calculate.set.ResultSet;
import org.norrenia.common.config.NorreNiaConfig;
import org.norrenia.common.util.JarTool;
import org.norrenia.datasource.model.ParameterData;
import org.norrenia.date.DateSearcher;
import org.norrenia.date.DefaultDateBuilder;
import org.norrenia.exception.NorreNiaException;
import org.norrenia.netty.client.PreparedStatement;
import org.norrenia.netty.client.UpdateTypeForChild;

public class QueryTest {

    /**
     * Set once in data() and shared by every test. The test that turns off row data builds its own
     * client instead.
     */
    private static PreparedStatement statement;

    @BeforeClass
    public static void data() throws Exception {
        // a user function, compiled into <root>/class before the first query loads that folder
        File classDir = new File(new File(JarTool.getJarDir()).getParent(), "class");
        // The folder sits beside the jar directory, under its parent, and is created if it is
        // absent.
        classDir.mkdirs();
        File source = new File(Files.createTempDirectory("udf").toFile(), "Udf.java");
        Files.write(source.toPath(), "public class Udf { public static double twice(Object v) { return 2 * Double.parseDouble(String.valueOf(v)); } }".getBytes());
        // Compiled with the running JDK's compiler into classDir. The class has no package, so
        // queries call it as Udf.twice.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classDir.getPath(), source.getPath());

        statement = TestServer.client();
        // Columns follow the insert below: city, year, month, timeId, amount, qty, content. The
        // content texts decide which rows the fulltext test matches.
        Object[][] rows = {
                {"A", "2014", "01", "2014011510", 10.0, 1, "mobile phone"},
                {"A", "2014", "02", "2014021510", 20.0, 2, "mobile computer"},
                {"A", "2014", "03", "2014031510", 30.0, 3, "desktop computer"},
                {"A", "2014", "04", "2014041510", 60.0, 6, "mobile phone"},
                {"A", "2015", "01", "2015011510", 40.0, 4, "mobile phone case"},
                {"A", "2015", "02", "2015021510", 50.0, 5, "phone mobile"},
                {"B", "2014", "01", "2014011510", 15.0, 1, "tablet"},
                {"B", "2014", "02", "2014021510", 25.0, 2, "mobile tablet"},
                {"B", "2014", "03", "2014031510", 35.0, 3, "laptop"},
                {"B", "2015", "01", "2015011510", 45.0, 4, "desktop"},
                {"B", "2015", "03", "2015031510", 55.0, 5, "mobile"},
        };
        String insert = "insert into %s (city,year,month,timeId,amount,qty,content) values (?,?,?,?,?,?,?)";
        for (String table : new String[]{"qshop", "qshop2"}) {
            statement.executeDDL("create table " + table + " (city string, year string, month string, timeId string,"
                    + " amount double, qty integer, content string index 'analyzed')");
        }
        statement.executeBatch(String.format(insert, "qshop"), Arrays.asList(rows));
        // qshop2 gets only the first three rows, city A amounts 10, 20 and 30, so a union over
        // both tables adds 60 to A's total.
        statement.executeBatch(String.format(insert, "qshop2"), new ArrayList<Object[]>(Arrays.asList(rows).subList(0, 3)));
        statement.executeDDL("create table qsales (city string, month string, product string, price double, qty integer)"
                + " set child_fields=[product,price,qty]");
        // Each ParameterData pairs the parent values (city, month) with the child rows (product,
        // price, qty) stored beneath them. A/01 has two children, A/02 has one and B/01 has two.
        statement.executeBatchForChild("insert into qsales (city,month,product,price,qty) values (?,?,?,?,?)", Arrays.asList(
                new ParameterData(new Object[]{"A", "01"}, Arrays.asList(new Object[]{"p", 1.0, 1}, new Object[]{"q", 2.0, 2})),
                new ParameterData(new Object[]{"A", "02"}, Arrays.<Object[]>asList(new Object[]{"q", 3.0, 3})),
                new ParameterData(new Object[]{"B", "01"}, Arrays.asList(new Object[]{"p", 4.0, 4}, new Object[]{"r", 5.0, 5}))),
                UpdateTypeForChild.NotUpdate);
        // upper-case columns whose names begin with NOT, one of them a child field
        statement.executeDDL("create table qnote (id long, NOTE string, NOTEQTY integer) set uniqueKey=id set child_fields=[NOTEQTY]");
        statement.executeBatchForChild("insert into qnote (id,NOTE,NOTEQTY) values (?,?,?)", Arrays.asList(
                new ParameterData(new Object[]{1, "x"}, Arrays.<Object[]>asList(new Object[]{5})),
                new ParameterData(new Object[]{2, "y"}, Arrays.<Object[]>asList(new Object[]{6}))),
                UpdateTypeForChild.NotUpdate);
        // n is part of nn, and value is part of the script text put in for another field
        statement.executeDDL("create table qorder (id long, n long, nn double, value double) set uniqueKey=id");
        // The sums n+nn+value are 7 for id 1, 4 for id 2 and 6 for id 3.
        statement.executeBatch("insert into qorder (id,n,nn,value) values (?,?,?,?)", Arrays.asList(
                new Object[]{1, 1, 5.0, 1.0}, new Object[]{2, 2, 1.0, 1.0}, new Object[]{3, 3, 3.0, 0.0}));
    }

    /** One column of every row, in row order. */
    private static List<Object> column(ResultSet resultSet, String name) {
        List<Object> values = new ArrayList<Object>();
        // Moves the cursor with hasRow and next, so the values keep the order in which the server
        // sent the rows.
        while (resultSet.hasRow()) {
            resultSet.next();
            values.add(resultSet.getValue(name));
        }
        return values;
    }

    private static List<Object> column(String sql, String name) {
        return column(statement.executeQuery(sql), name);
    }

    private static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    public void plainSelectFiltersOrdersAndPages() {
        // A's rows above 20 are 30, 60, 40 and 50, which read 60, 50, 40, 30 in descending order.
        assertEquals(list(60.0, 50.0, 40.0, 30.0), column("select city, amount, qty from qshop where city='A' and amount > 20 order by amount desc", "amount"));
        // B's amounts 15 to 55 with inclusive bounds 25 and 45 leave 25, 35 and 45.
        assertEquals(list(25.0, 35.0, 45.0), column("select city, amount from qshop where city != 'A' and amount >= 25 and amount <= 45 order by amount", "amount"));
        // The months outside 01 and 02 hold A's 30 and 60 and B's 35 and 55.
        assertEquals(list(30.0, 35.0, 55.0, 60.0), column("select city, amount from qshop where city in ('A','B') and month not in ('01','02') order by amount", "amount"));
        // The between branch yields 20, 25, 30, 35 and 40. The bracketed branch adds A's 10, the
        // only amount below 15 outside city B.
        assertEquals(list(10.0, 20.0, 25.0, 30.0, 35.0, 40.0), column("select city, amount from qshop where amount between 20 and 40 or (not city='B' and amount < 15) order by amount", "amount"));
        // Rownum 3 to 5 over the sorted amounts 10, 15, 20, 25, 30 and so on gives 20, 25 and 30.
        // getTotalCount still reports all 11 matching rows, not the size of the page.
        ResultSet page = statement.executeQuery("select city, amount from qshop where rownum between 3 and 5 order by amount");
        assertEquals(11, page.getTotalCount());
        assertEquals(list(20.0, 25.0, 30.0), column(page, "amount"));
    }

    @Test
    public void calculatedColumns() {
        // The three largest amounts, 60, 55 and 50, doubled.
        assertEquals(list(120.0, 110.0, 100.0), column("select city, amount*2 as a2 from qshop order by a2 desc", "a2").subList(0, 3));
        // Only 10 (A, 01) and 15 (B, 01) are under 20. Their order is not asserted.
        List<Object> cm = column("select city || month as cm from qshop where amount < 20", "cm");
        assertTrue(cm.containsAll(list("A01", "B01")) && cm.size() == 2);
        // The sums are 1+5+1=7 for id 1, 3+3+0=6 for id 3 and 2+1+1=4 for id 2, so the n column
        // reads 1, 3, 2 in descending order of s.
        assertEquals(list(1L, 3L, 2L), column("select n, nn, value, n+nn+value as s from qorder order by s desc", "n"));
    }

    @Test
    public void columnsNamedLikeNotAreNotNegated() {
        // NOTE and NOTEQTY begin with NOT. Plain equality must select id 1, while the real not in
        // the next query selects id 2. NOTEQTY is also a child field.
        assertEquals(list(1L), column("select id from qnote where NOTE = 'x'", "id"));
        assertEquals(list(2L), column("select id from qnote where not NOTE = 'x'", "id"));
        assertEquals(list(1L), column("select id from qnote where NOTEQTY = 5", "id"));
    }

    @Test
    public void aggregation() {
        // For A, 10+20+30+60+40+50=210 over 6 rows gives an average of 35, and months 01 to 04
        // give a distinct count of 4. For B, 15+25+35+45+55=175 over 5 rows gives 35, and months
        // 01 to 03 give 3. Every aggregate, the counts included, comes back as a double.
        List<LinkedHashMap<String, Object>> rows = statement.executeQuery("select city, sum(amount) as total, count(qty) as cnt, avg(amount) as av,"
                + " min(amount) as mi, max(amount) as ma, countdistinct(month) as cm from qshop group by city").toList();
        assertEquals("{city=A, total=210.0, cnt=6.0, av=35.0, mi=10.0, ma=60.0, cm=4.0}", rows.get(0).toString());
        assertEquals("{city=B, total=175.0, cnt=5.0, av=35.0, mi=15.0, ma=55.0, cm=3.0}", rows.get(1).toString());
    }

    @Test
    public void havingOrderAndPagingOfGroups() {
        // The sums per city and month are A 50, 70, 30, 60 and B 60, 25, 90. The strict > 50 drops
        // A/01's 50, leaving 90, 70, 60, 60.
        assertEquals(list(90.0, 70.0, 60.0, 60.0), column("select city, month, sum(amount) as total from qshop group by city, month having total > 50 order by total desc", "total"));
        // Rownum in a having clause pages over the groups, and the first group is A.
        assertEquals(list("A"), column("select city, sum(amount) as total from qshop group by city having rownum between 1 and 1", "city"));
        // The totals are 210 and 175, and only 210 lies outside 100 to 200. not between is
        // accepted here in having, while the checked-mistakes test shows it rejected in where.
        assertEquals(list("A"), column("select city, sum(amount) as total from qshop group by city having total not between 100 and 200", "city"));
        // a quote or backslash stays inside the compared text
        assertEquals(list("A", "B"), column("select city, sum(amount) as total from qshop group by city having city != 'x\\' and total != null", "city"));
    }

    @Test
    public void expressionsOverAggregatesAndUserFunctions() {
        // 210/6 and 175/5 both come to 35.
        assertEquals(list(35.0, 35.0), column("select city, sum(amount)/count(qty) as avgp from qshop group by city", "avgp"));
        // The aggregate is passed to the compiled Udf.twice, giving 2×210 and 2×175.
        assertEquals(list(420.0, 350.0), column("select city, Udf.twice(sum(amount)) as t from qshop group by city", "t"));
    }

    @Test
    public void rangeBuckets() {
        // both bounds of a bucket are inclusive
        List<LinkedHashMap<String, Object>> rows = statement.executeQuery(
                "select city, range(amount,'0_30_low,30_100_mid,100_*_high', sum(amount)) as r from qshop group by city").toList();
        // The inclusive bounds put A's 30 in both low (10+20+30=60) and mid (30+60+40+50=180). B
        // has 15+25=40 and 35+45+55=135. Empty buckets still appear with 0.0. Each bucket is its
        // own row, with the label under r and the sum under r_RANGE.
        assertEquals("[{city=A, r=low, r_RANGE=60.0}, {city=A, r=mid, r_RANGE=180.0}, {city=A, r=high, r_RANGE=0.0},"
                + " {city=B, r=low, r_RANGE=40.0}, {city=B, r=mid, r_RANGE=135.0}, {city=B, r=high, r_RANGE=0.0}]", rows.toString());
    }

    @Test
    public void fullText() {
        // mob* matches several rows, and month 04 narrows them to A's 60.
        assertEquals(list(60.0), column("select city, amount from qshop where fulltext('content:mob*') = true and month='04'", "amount"));
        // The phrase needs the two words in order, so 'phone mobile' (50) is left out while
        // 'mobile phone case' (40) stays.
        assertEquals(list(10.0, 40.0, 60.0), column("select amount, content from qshop where fulltext('content:\"mobile phone\"') = true order by amount", "amount"));
        // 'mobile computer' (20), 'mobile tablet' (25) and 'mobile' (55) have no phone.
        assertEquals(list(20.0, 25.0, 55.0), column("select amount from qshop where fulltext('content:mobile AND NOT content:phone') = true order by amount", "amount"));
        // 'desktop computer' (30), 'laptop' (35) and 'desktop' (45).
        assertEquals(list(30.0, 35.0, 45.0), column("select amount from qshop where fulltext('content:(desktop OR laptop)') = true order by amount", "amount"));
        // The open range on content matches every row, all 11.
        assertEquals(11, column("select amount from qshop where fulltext('content:[* TO *]') = true", "amount").size());
    }

    @Test
    public void timeLevels() {
        // year>>month groups by month within year. Rows come out ordered by city, year and month,
        // as the year column shows.
        String from = " from qshop group by city, year>>month";
        assertEquals(list("2014", "2014", "2014", "2014", "2015", "2015", "2014", "2014", "2014", "2015", "2015"),
                column("select city, year, month, sum(amount) as total" + from, "year"));
        // Each month is compared with the previous month of the same year, so A's second month
        // gives 20-10=10 and its fourth 60-30=30. A month whose previous month is absent keeps its
        // own total, such as A's first month of the second year (40) or B's 55 after a missing 02.
        assertEquals(list(10.0, 10.0, 10.0, 30.0, 40.0, 10.0, 15.0, 10.0, 10.0, 45.0, 55.0),
                column("select city, sum(amount) as total, sameLevel(sum(amount), currentPeriod-lastPeriod, month) as diff" + from, "diff"));
        // The ratio is (current-last)/last: (20-10)/10=1.0, (30-20)/20=0.5, (60-30)/30=1.0 and
        // (50-40)/40=0.25. With no previous month it is null.
        assertEquals(list(null, 1.0, 0.5, 1.0, null, 0.25),
                column("select city, sum(amount) as total, sameLevelRatio(sum(amount), month) as r" + from, "r").subList(0, 6));
        // At year level each month is compared with the same month a year earlier. The first year
        // has none, so its months keep 10, 20, 30 and 60, while the second year gives 40-10=30 and
        // 50-20=30.
        assertEquals(list(10.0, 20.0, 30.0, 60.0, 30.0, 30.0),
                column("select city, sum(amount) as total, sameLevel(sum(amount), currentPeriod-lastPeriod, year) as dy" + from, "dy").subList(0, 6));
        // the share of each month in the total of the level above year: the city
        assertEquals(10.0 / 210, column("select city, sum(amount) as total, differentLevelRatio(sum(amount), year) as share" + from, "share").get(0));
        // Only the month 03 rows remain: A's 30 and B's 35 and 55.
        assertEquals(list(30.0, 35.0, 55.0), column("select city, sum(amount) as total from qshop where month='03' group by city, year>>month", "total"));
        // 2014-01 is fetched for the last-period value of 2014-02 but not shown
        assertEquals(list(10.0, 10.0, 30.0, 40.0, 10.0, 10.0, 10.0, 45.0, 55.0), column("select city, sum(amount) as total,"
                + " sameLevel(sum(amount), currentPeriod-lastPeriod, month) as diff from qshop where year>>month >= '2014>>02'"
                + " group by city, year>>month", "diff"));
        // a negated condition that the time filter does not translate leaves that filter alone
        assertEquals(list(10.0, 20.0, 30.0, 60.0, 40.0, 50.0), column("select month, sum(amount) as t, sameLevel(sum(amount),"
                + " currentPeriod-lastPeriod, month) as d, differentLevelRatio(sum(amount), year) as share from qshop"
                + " where not city = 'B' group by year>>month", "t"));
    }

    @Test
    public void childFields() {
        // product='q' matches the children of A/01 and A/02.
        ResultSet drill = statement.executeQuery("select city, product, price from qsales where product='q'");
        // Parent columns and child columns are reported in separate lists.
        assertEquals(list("city"), drill.getFieldList());
        assertEquals(list("product", "price"), drill.getChildFieldList());
        assertEquals(2, drill.getTotalCount());
        List<String> children = new ArrayList<String>();
        for (LinkedHashMap<String, Object> row : drill.toList()) {
            // Each row carries its children under child_fields, limited to the selected child
            // columns. The contains check shows that A/02 holds only its q child.
            children.add(row.get("child_fields").toString());
        }
        assertTrue(children.toString(), children.contains("[{product=q, price=3.0}]"));
        // Grouping by the child field gives one row per child, with prices 1 to 5 each on their
        // own.
        assertEquals(list(1.0, 2.0, 3.0, 4.0, 5.0), column("select city, month, product, sum(price) as sp from qsales group by city, month, product", "sp"));
    }

    @Test
    public void unionOfTablesWithTheSameStructure() {
        // A gets 210 from qshop plus 60 from qshop2, giving 270. B appears only in qshop, so it
        // keeps 175.
        assertEquals(list(270.0, 175.0), column("select city, sum(amount) as t from qshop, qshop2 group by city", "t"));
    }

    @Test
    public void withoutRowDataTheFieldsAndCountComeBack() throws Exception {
        PreparedStatement noRows = TestServer.client();
        // A separate client, so the shared one keeps returning rows.
        noRows.setReturnRowData(false);
        ResultSet resultSet = noRows.executeQuery("select city, sum(amount) as total from qshop group by city");
        assertEquals(list("city", "total"), resultSet.getFieldList());
        // The two city groups are still counted, while toList is empty.
        assertEquals(2, resultSet.getTotalCount());
        assertTrue(resultSet.toList().isEmpty());
    }

    @Test
    public void rebuiltDateIndexServesLevelQueries() {
        try {
            // Rebuilds the date dimension for just the two data years. The finally restores the
            // configured range, so later tests see the usual index.
            DateSearcher.createDateDim(new DefaultDateBuilder(2014, 2015));
            assertEquals("2014010100", DateSearcher.getInstance().search("year:2014", false).get("timeId"));
            // For A from month 04: 60-30=30, with 03 fetched but not shown, then 40, then
            // 50-40=10.
            assertEquals(list(30.0, 40.0, 10.0), column("select city, sum(amount) as total, sameLevel(sum(amount), currentPeriod-lastPeriod, month) as diff"
                    + " from qshop where year>>month >= '2014>>04' and city='A' group by city, year>>month", "diff"));
        } finally {
            DateSearcher.createDateDim(new DefaultDateBuilder(NorreNiaConfig.fromYear, NorreNiaConfig.toYear));
        }
    }

    @Test
    public void theDateIndexHoldsEveryHourInADaylightSavingZone() {
        // the build runs the tests in Europe/Berlin, where 2014-03-30 02:00 is skipped
        assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
        // Rebuilt with the configured years, so the check covers the index the other tests use.
        DateSearcher.createDateDim(new DefaultDateBuilder(NorreNiaConfig.fromYear, NorreNiaConfig.toYear));
        // The search for the hour the zone skips must find a document. A null result fails the
        // test.
        assertNotNull(DateSearcher.getInstance().search("timeId:2014033002", false));
    }

    @Test
    public void checkedMistakesReachTheClient() {
        // One case per check on the server. Each statement must fail with a message containing the
        // expected text.
        String[][] cases = {
                {"select * from qshop", "not support 'select * ' clause"},
                {"select distinct city from qshop", "not support 'select distinct .. ' clause"},
                {"select city, sum(amount) as total from qshop group by city having sum(amount) > 5", "you can use select measure's alias name"},
                {"select city from qshop where amount not between 1 and 2", "not support not between and clause"},
                {"select city from nothere", "table not exists"},
                {"select nocol from qshop", "column not exists"},
                {"select city, amount*2 from qshop", "calculate column must have an alias name"},
                {"select city from qshop where fulltext('nocolon') = true", "fulltext  param must string lucene grammar"},
                {"select city from qshop where fulltext('content:mobile~') = true", "full text grammar parse error"},
                {"select city, sum(amount) as t from qshop, qsales group by city", "table's structure is not same"},
                {"select city, range(nocol,'0_30_low',sum(amount)) as r from qshop group by city", "column not exists"},
                {"select city, sum(amount) as total from qshop group by city having city like 'A%'", "having clause not support"},
                {"select city, count(*) as c from qshop group by city", "function param count error"},
                {"select city from qshop where fulltext('content:mobile AND *:*') = true", "full text grammar parse error"},
                {"select city, month, sum(amount) as t, sameLevel(sum(amount), currentPeriod-lastPeriod, year) as d from qshop"
                        + " where year = '2013' group by city, year>>month", "not found timeId"},
        };
        // The AssertionError from fail is not a NorreNiaException, so it escapes the catch and
        // names the statement that was accepted.
        for (String[] c : cases) {
            try {
                statement.executeQuery(c[0]);
                fail(c[0]);
            } catch (NorreNiaException e) {
                assertTrue(c[0] + " -> " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
