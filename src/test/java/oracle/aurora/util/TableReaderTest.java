package oracle.aurora.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.stream.Collectors;

import oracle.jdbc.driver.OracleDriver;
import org.junit.jupiter.api.Test;
import standin.db.TestDb;

/** TableReader reads back the lines of a TableWriter-style table, by id, then line. */
class TableReaderTest
{
    @Test
    void readsLinesInOrder() throws Exception
    {
        try (TestDb db = new TestDb("scott/tiger");
             Connection c = new OracleDriver().connect(db.url(), new java.util.Properties() {{
                 put("user", "scott");
                 put("password", "tiger");
             }}))
        {
            Statement s = c.createStatement();
            s.execute("create table out ( id number, line number, text varchar2(4000) )");
            // The rows go in out of order. The (2, 2) row has null text and must add no line. The
            // last row has a non-ASCII character that must come back unchanged.
            s.execute("insert into out values (2, 1, 'third\n'), (1, 2, 'second\n'), (1, 1, 'first\n'), (2, 2, null), (3, 1, 'l\u00e4st\n')");
            BufferedReader r = new BufferedReader(new TableReader(c, "out"));
            assertEquals("first second third l\u00e4st", r.lines().collect(Collectors.joining(" ")));
        }
    }
}
