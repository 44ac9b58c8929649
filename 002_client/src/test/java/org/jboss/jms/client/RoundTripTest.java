/*
 * Checks that TestProducer and TestConsumerSimple, run one after the other, hand 50 messages
 * across an embedded broker, judged from the text each prints. A second test drives
 * ClientMixMessageBuilder directly over a plain ActiveMQ connection to check its kinds, sizes and
 * headers. Both tests share one broker, started before and stopped after all tests.
 */
package org.jboss.jms.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TestProducer and TestConsumerSimple through their own mains against the stand-in server. */
class RoundTripTest {

    private static BrokerService server;

    @BeforeAll
    static void startServer() throws Exception {
        server = standin.JmsServer.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
        server.waitUntilStopped();
    }

    private static long count(List<String> lines, String text) {
        return lines.stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void producerSendsFiftyAndConsumerReceivesThem() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        List<String> sent;
        List<String> received;
        try {
            // The producer runs to completion before the consumer starts, so the queue already
            // holds every message when it is read.
            TestProducer.main(new String[0]);
            sent = out.toString().lines().toList();
            // Resetting the buffer splits the output into the producer's lines and the consumer's
            // lines.
            out.reset();
            TestConsumerSimple.main(new String[0]);
            received = out.toString().lines().toList();
        } finally {
            System.setOut(original);
        }
        assertTrue(sent.contains("Builder has set dup_id to true. Disabling it."));
        List<String> sentLines = sent.stream().filter(l -> l.startsWith("Sent message with property count: ")).toList();
        assertEquals(50, sentLines.size());
        for (int i = 0; i < 50; i++) {
            // Counts in the sent lines run from 1 to 50 in order, and the color alternates
            // starting with RED.
            assertTrue(sentLines.get(i).startsWith("Sent message with property count: " + (i + 1) + ","));
            assertTrue(sentLines.get(i).endsWith(i % 2 == 0 ? ", color: RED" : ", color: BLUE"));
        }
        // 17, 17 and 16 are how counter % 3 splits the counters 0 to 49: residues 0 and 1 each
        // occur 17 times (0 to 48 and 1 to 49), and residue 2 occurs 16 times (2 to 47).
        assertEquals(17, count(received, "Content of text message: "));
        assertEquals(17, count(received, "Content of byte message: "));
        assertEquals(16, count(received, "Content: "));
        assertEquals(0, count(received, "HQ_DUP_ID: null"));
        assertEquals(2, count(received, "Commit session."));
        assertTrue(received.contains("Receiver ended - number of messages 50"));
    }

    @Test
    void builderSizesKindsAndHeaders() throws Exception {
        // Connects straight to the broker's port 4447 with ActiveMQ's own factory, without naming
        // lookup.
        Connection connection = new ActiveMQConnectionFactory("tcp://localhost:4447").createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            ClientMixMessageBuilder builder = new ClientMixMessageBuilder(1, 2);
            // Counter 3 is odd, so the size is the large 2 KB, or 2048; since 3 % 3 == 0, a
            // TextMessage of 2048 characters is built.
            builder.setCounter(3);
            TextMessage text = assertInstanceOf(TextMessage.class, builder.createMessage(session));
            assertEquals(2048, text.getText().length());
            assertEquals(3, text.getIntProperty("count"));
            assertNotNull(text.getStringProperty("_HQ_DUPL_ID"));

            builder.setAddDuplicatedHeader(false);
            // Counter 4 is even, so the size is 1 KB; since 4 % 3 == 1, a BytesMessage is built.
            builder.setCounter(4);
            BytesMessage bytes = assertInstanceOf(BytesMessage.class, builder.createMessage(session));
            // A freshly written BytesMessage is write-only under JMS; reset makes it readable so
            // getBodyLength can be called.
            bytes.reset();
            assertEquals(1024, bytes.getBodyLength());
            assertNull(bytes.getStringProperty("_HQ_DUPL_ID"));

            // Counter 5 gives 2 KB and 5 % 3 == 2, so a MapMessage is built. The duplicate header
            // is still off from the earlier setter call.
            builder.setCounter(5);
            Message map = builder.createMessage(session);
            assertEquals(2048, assertInstanceOf(MapMessage.class, map).getBytes("body").length);
            assertFalse(map.propertyExists("_HQ_DUPL_ID"));
        } finally {
            connection.close();
        }
    }
}
