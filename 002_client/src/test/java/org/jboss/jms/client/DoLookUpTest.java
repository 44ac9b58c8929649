/*
 * Starts DoLookUp through its main with "localhost" and "1" against an embedded broker and
 * captures everything printed to System.out. The test finds the running DoLookUp thread, waits
 * until it reports creating a session, then interrupts it. It passes only if the thread ends and
 * the printed text shows the connection closed.
 */
package org.jboss.jms.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

/** DoLookUp started as its main starts it, against the stand-in server. */
class DoLookUpTest {

    @Test
    void threadReachesConsumerAndInterruptClosesConnection() throws Exception {
        BrokerService server = standin.JmsServer.start();
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            DoLookUp.main(new String[] {"localhost", "1"});
            // DoLookUp is itself a Thread, so it is found among all live threads once main has
            // returned.
            Thread lookUp = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t instanceof DoLookUp).findFirst().orElseThrow();
            long end = System.currentTimeMillis() + 15000;
            // Polls every 100 ms for up to 15 s; the assertion after the finally block reports a
            // timeout.
            while (!out.toString().contains("Thread: 0 create session") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // The interrupt is what ends the thread; join waits at most 10 s before the liveness
            // check.
            lookUp.interrupt();
            lookUp.join(10000);
            assertFalse(lookUp.isAlive());
        } finally {
            // System.out is restored before the broker stops, so later output is not captured.
            System.setOut(original);
            server.stop();
            server.waitUntilStopped();
        }
        String printed = out.toString();
        assertTrue(printed.contains("Thread: 0 create session"), printed);
        assertTrue(printed.contains("Thread: 0 Close connection - success"), printed);
    }
}
