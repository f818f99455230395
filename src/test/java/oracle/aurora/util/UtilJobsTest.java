/*
 * Runs the util package's self-checking programs through their main methods and looks for marker
 * text in what they print. run swaps in a buffer for System.out and System.err and replaces
 * System.in while one main runs. Because these streams are JVM-wide, output from any other thread
 * in that window also lands in the buffer. AlarmManager is driven directly on a daemon thread, and
 * the test waits on the shared list that its handler fills.
 */
package oracle.aurora.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The util package's own test drivers and programs, run through their main. */
class UtilJobsTest {

    interface Main { void run() throws Exception; }

    /** Runs a main with the given standard input; returns standard output and error. */
    static String run(String stdin, Main main) throws Exception {
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true);
        System.setOut(ps);
        System.setErr(ps);
        System.setIn(new ByteArrayInputStream(stdin.getBytes()));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        return buf.toString();
    }

    @Test
    void bTreeTestInsertsAndRemovesWithItsChecks() throws Exception {
        String out = run("", () -> BTreeTest.main(new String[0]));
        assertTrue(out.contains("Element["), out);
    }

    @Test
    void dynaHashTestSplitsMergesAndEmptiesTable(@TempDir Path dir) throws Exception {
        StringBuilder text = new StringBuilder();
        // Builds 3000 words from "word" plus two letters: i = 0 gives wordaa, and i = 27 gives
        // wordbb. Every third word ends a line. The letter pairs repeat after 676 values, so the
        // file holds many duplicates.
        for (int i = 0; i < 3000; i++)
            text.append("word").append((char) ('a' + i % 26)).append((char) ('a' + i / 26 % 26)).append(i % 3 == 0 ? "\n" : " ");
        Path f = Files.writeString(dir.resolve("words.txt"), text);
        // bPower 4: 16-slot buckets, so the table splits and merges many times
        String out = run("", () -> DynaHashTest.main(new String[] { f.toString(), "4" }));
        assertTrue(out.contains("Deleting..."), out);
    }

    @Test
    void dynaHashTest2InsertsEveryValue() throws Exception {
        String out = run("", () -> DynaHashTest2.main(new String[] { "100", "3000", "1" }));
        // The (?s) flag lets .* cross line breaks, so this matches a line that ends in totalSize:,
        // whitespace and 3000 anywhere in the output.
        assertTrue(out.matches("(?s).*totalSize:\\s+3000\n.*"), out);
        assertFalse(out.contains("erroneous"), out);
    }

    @Test
    void orderedCollectionSelfTest() throws Exception {
        assertTrue(run("", () -> OrderedCollection.main(new String[0])).contains("Test passed"));
    }

    @Test
    void topSortPrintsComponentsInOrder() throws Exception {
        // The edges b to c and c to b form a cycle, so b and c must come out together on one line,
        // after a and before d. Each line is trimmed, so padding does not matter.
        String out = run("a b\nb c\nc b\nc d\n", () -> TopSort.main(new String[0]));
        List<String> lines = new ArrayList<>();
        for (String l : out.split("\n")) lines.add(l.trim());
        assertEquals(List.of("a", "b c", "d"), lines);
    }

    @Test
    void monospacedFormaterPadsIntegerPart() throws Exception {
        Locale l = Locale.getDefault();
        // The default locale is JVM-wide. It is set to US so that grouping uses a comma and
        // decimals a point: 1234 prints as 1,234, and 3.14159 prints as 3.14 with two decimals.
        // The finally block restores the original locale.
        Locale.setDefault(Locale.US);
        try {
            String out = run("", () -> MonospacedFormater.main(new String[] { "8", "2", "1234", "3.14159" }));
            assertTrue(out.contains("int:    1,234") && out.contains("double:        3.14"), out);
        } finally {
            Locale.setDefault(l);
        }
    }

    @Test
    void alarmManagerFiresInTimeOrderAndCancels() throws Exception {
        AlarmManager am = new AlarmManager();
        List<Object> fired = new ArrayList<>();
        // The handler records each alarm's param under the list's lock and wakes the waiting test
        // thread.
        AlarmHandler h = a -> { synchronized (fired) { fired.add(a.param); fired.notify(); } };
        Thread t = new Thread(am);
        t.setDaemon(true);
        t.start();
        // Alarms are scheduled out of time order (300 ms, 100 ms, 50 ms). The 100 ms one is
        // cancelled before it is due, so only early and then late may fire.
        am.schedule(300, h, "late");
        Alarm gone = new Alarm(System.currentTimeMillis() + 100, h, "cancelled");
        am.schedule(gone);
        am.schedule(50, h, "early");
        am.cancel(gone);
        synchronized (fired) {
            // Waits at most five seconds for two firings, waking every 100 ms to recheck the count
            // and the deadline.
            long end = System.currentTimeMillis() + 5000;
            while (fired.size() < 2 && System.currentTimeMillis() < end) fired.wait(100);
        }
        // This extra pause gives any further firing time to reach the list before the comparison,
        // so a third entry fails the test.
        Thread.sleep(100);
        assertEquals(List.of("early", "late"), fired);
    }

    @Test
    void maxSpecTestChoosesMostSpecificMethods() throws Exception {
        String out = run("", () -> MaxSpecTest.main(new String[0]));
        assertTrue(out.contains("Found: public static long oracle.aurora.util.Test.two(long)"), out);
        assertTrue(out.contains("NoSuchMethodException"), out);
        assertTrue(out.contains("test(oracle.aurora.util.ColoredPoint,oracle.aurora.util.Point)"), out);
        assertTrue(out.contains("NoUnambiguousMethodException"), out);
        assertTrue(out.contains("PrimTest.test(int)"), out);
        assertTrue(out.contains("ITest.test(oracle.aurora.util.ITest,oracle.aurora.util.ITest)"), out);
    }

    @Test
    void classDescriptionDescribesHashtable() throws Exception {
        String out = run("", () -> ClassDescription.main(new String[0]));
        assertTrue(out.contains("Class: java.util.Hashtable, instSize: ") && out.contains(" table"), out);
    }
}
