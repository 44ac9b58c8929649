/*
 * Receives messages from a JMS queue on a JBoss server reached through remote naming on port 4447,
 * and prints each one with a running count and its _HQ_DUPL_ID property. main ignores its
 * command-line arguments and replaces them with a fixed host and queue name. Receiving uses a
 * transacted session that is committed every 20 messages and once more after the loop. The loop
 * ends when no message arrives within 60 seconds, and the throughput of the run is then printed.
 * The finally block closes the session, connection and context in that order.
 */
package org.jboss.jms.client;

import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class TestConsumerSimple {

    public static void main(String[] args) throws Exception {

        // The incoming arguments are discarded: index 0 becomes the JNDI host and index 1 the
        // queue's JNDI name.
        args = new String[2];
        args[0] = "127.0.0.1"; //hostname
        args[1] = "jms/queue/InQueue";

        Context context = null;
        Connection con = null;
        Session session = null;

        try {
            Properties env = new Properties();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.remote.client.InitialContextFactory");
            env.put(Context.PROVIDER_URL,"remote://" + args[0] + ":4447");
            System.out.println("try to create initail context");
            context = new InitialContext(env);
            System.out.println("initial context created");
            //Connection
            System.out.println("try to lookup cf");
            ConnectionFactory cf = (ConnectionFactory) context.lookup("jms/RemoteConnectionFactory");
            System.out.println("cf was lookuped");

            System.out.println("try to create connection");
            con = cf.createConnection();
            System.out.println("connection created");

            // start() is needed before the consumer gets any messages; without it each receive
            // would wait the full timeout and return null.
            con.start();

            // Transacted session: received messages count as consumed only when commit is called,
            // so the acknowledge mode is ignored.
            session = con.createSession(true, Session.AUTO_ACKNOWLEDGE);
            Queue queue = (Queue) context.lookup(args[1]);
            MessageConsumer consumer = session.createConsumer(queue);
            int counter = 0;
            Message message = null;
            long startTime = System.currentTimeMillis();

            // receive returns null after 60000 ms with no message, which ends the loop, so the run
            // lasts at least 60 seconds past the last message.
            while ((message = consumer.receive(60000)) != null) {
                if (message instanceof TextMessage) {
                    System.out.print("Content of text message: " + ((TextMessage) message).getText());
                }  else if (message instanceof BytesMessage) {
                    // A BytesMessage is printed through its toString, not its body.
                    System.out.print("Content of byte message: " + message);
                } else {
                    System.out.print("Content: " + message);
                }
                
                counter++;
                
                System.out.println("Print info about message:" + message + " - counter: " + counter + ", HQ_DUP_ID: " + message.getStringProperty("_HQ_DUPL_ID"));

                // Commits every 20th message; for example, with 45 messages, commits follow
                // messages 20 and 40, and the commit after the loop covers the last 5.
                if (counter % 20 == 0) {
                    System.out.println("Commit session.");
                    session.commit();
                }
            }
            session.commit();
            long endTime = System.currentTimeMillis();
            // Elapsed milliseconds are converted to seconds and include the final 60-second idle
            // wait; for example, 100 messages over 80000 ms give 1.25 msg/s.
            double throughput = Double.valueOf(counter) / ((Double.valueOf(endTime) - Double.valueOf(startTime))/1000);
            System.out.println("Throughput is: " + throughput + " msg/s.");
            System.out.println("Receiver ended - number of messages " + counter);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (JMSException e) {
                    e.printStackTrace();
                }
            }
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
