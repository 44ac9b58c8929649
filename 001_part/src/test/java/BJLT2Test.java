/*
 * Drives BJLT2.main three times in a fixed order against an embedded ActiveMQ broker, setting it
 * up through system properties and judging each run by the log records caught from the "BJLT2"
 * logger and, once, by a file it writes. The broker and the record-catching handler are set up
 * once for the class. The properties set in the first test are never cleared, so the later runs
 * inherit them; only numMessages is cleared again, after the third test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs BJLT2.main against the stand-in server. BJLT2 keeps its state in static fields, so the run
 * without an argument goes first and publishCount adds up over the runs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BJLT2Test {

    /**
     * Logger.getLogger returns one shared instance per name, so the handler added here sees
     * whatever is logged under "BJLT2".
     */
    private static final Logger log = Logger.getLogger("BJLT2");
    /**
     * Vector synchronizes each add and clear, since the handler runs on whichever thread does the
     * logging.
     */
    private static final List<LogRecord> records = new Vector<LogRecord>();
    private static BrokerService server;

    @BeforeAll
    static void startServer() throws Exception {
        server = standin.JmsServer.start();
        log.addHandler(new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() {}
            public void close() {}
        });
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
        server.waitUntilStopped();
    }

    private static void run(String... args) throws Throwable {
        records.clear();
        // An empty input stream makes any read from System.in meet end of stream at once, so a
        // wait for Enter cannot block the test.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        BJLT2.main(args);
    }

    private static boolean logged(String text) {
        // Matches the unformatted message exactly, not by substring.
        return records.stream().anyMatch(r -> r.getMessage().equals(text));
    }

    @Test
    @Order(1)
    void runWithoutArgumentPublishesAndReceivesEveryMessage() throws Throwable {
        System.setProperty("numMessages", "5");
        System.setProperty("numSubscribers", "2");
        System.setProperty("publishSleep", "0");
        System.setProperty("onMessageSleep", "0");
        System.setProperty("waitSleep", "200");
        run();
        // Five messages reaching each of two subscribers gives the expected Rec of 5 × 2 = 10.
        assertTrue(logged("Publish: 5 Rec: 10 Retries: 0"));
        assertTrue(!logged("Exception received.  Press Enter to quit."));
    }

    @Test
    @Order(2)
    void everySubscriberGetsEveryMessage() throws Throwable {
        run("7");
        // numMessages is still 5 from the first test, so the Publish total is 5 + 5 = 10. The Rec
        // of 10 again equals five messages times two subscribers.
        assertTrue(logged("Publish: 10 Rec: 10 Retries: 0"));
        assertTrue(!logged("Exception received.  Press Enter to quit."));
        // The file name carries the argument "7" and is read relative to the working directory.
        List<String> lines = Files.readAllLines(Path.of("subscriber_7.txt"));
        assertEquals(10, lines.size());
        for (String subscriber : new String[] {"Subscriber [0] - ", "Subscriber [1] - "}) {
            // Each of the two subscribers must have written five of the ten lines, each tagged
            // with filter 7.
            assertEquals(5, lines.stream().filter(l -> l.startsWith(subscriber) && l.contains(" Filter [7] ")).count());
        }
    }

    @Test
    @Order(3)
    void nonNumericSettingEndsInMainsReport() throws Throwable {
        System.setProperty("numMessages", "x");
        try {
            run("8");
        } finally {
            // Clearing in finally keeps the bad value from outliving this test even if the run
            // throws.
            System.clearProperty("numMessages");
        }
        // orElseThrow fails the test when no SEVERE record was logged.
        LogRecord severe = records.stream().filter(r -> r.getLevel() == Level.SEVERE).findFirst().orElseThrow();
        assertEquals("Exception", severe.getMessage());
        assertInstanceOf(NumberFormatException.class, severe.getThrown());
        assertTrue(logged("Exception received.  Press Enter to quit."));
    }
}
