/*
 * Runs as a thread that connects to JBoss remote naming on port 4447 of the configured host, looks
 * up jms/RemoteConnectionFactory, opens a JMS connection, sleeps for a random time, then closes it
 * and opens a second connection with a transacted session and a consumer on jms/queue/testQueue0.
 * The setters must be called before start(), because run reads hostname and threadName only when
 * it executes. Each step prints start and success lines tagged with the thread name. Any failure
 * is printed and control falls through to the finally block, which closes the context, waits 60
 * seconds and closes the connection.
 */
package org.jboss.jms.client;

import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

class DoLookUp extends Thread {
    private String hostname = "localhost";
    /**
     * Tag printed in every log line; empty until setThreadName is called.
     */
    private String threadName = "";

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public void run() {
        Context context = null;
        Connection c = null;
        Queue queue = null;
        Session session = null;
        try {
            System.out.println("remote://" + hostname + ":4447");
            Properties env = new Properties();
            // Selects the JBoss remote naming client as the JNDI provider; the InitialContext
            // constructor fails if that class cannot be loaded.
            env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.remote.client.InitialContextFactory");
            env.put(Context.PROVIDER_URL, "remote://" + hostname + ":4447");
            System.out.println("Thread: " + threadName + " Create jndi context - start");
            context = new InitialContext(env);
            System.out.println("Thread: " + threadName + " Created jndi context - success");
            System.out.println("Thread: " + threadName + " Do jndi lookup - start");
            ConnectionFactory cf = (ConnectionFactory) context.lookup("jms/RemoteConnectionFactory");
            System.out.println("Thread: " + threadName + " Do jndi lookup - success");
            System.out.println("Thread: " + threadName + " Try to create connection from connection factory");
            c = cf.createConnection();
            System.out.println("Thread: " + threadName + " Create connection - success");
            Random r = new Random();
            long timeout = -1;
            // pick a random positive sleep time under 10 seconds
            while ((timeout = r.nextLong() % 10000) <= 0) ;
            // Thread.sleep throws IllegalArgumentException on a negative value, which is why the
            // loop above discards draws of zero or below.
            Thread.sleep(timeout);
            System.out.println("Thread: " + threadName + " Create sessuib from connection");
            c.close();
            c = cf.createConnection();
            // Transacted session: JMS ignores the acknowledge mode when the first argument is true.
            session = c.createSession(true, Session.SESSION_TRANSACTED);
            queue = (Queue) context.lookup("jms/queue/testQueue0");
            // The returned consumer is not kept or read from.
            session.createConsumer(queue);
            System.out.println("Thread: " + threadName + " create session");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The JNDI context is closed before the 60-second wait, so only the JMS connection
            // stays open during it.
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ex) {
                    // Do nothing.
                }
            }
            try {
                System.out.println("Thread: " + threadName + " Sleep for 60 s before closing connection");
                Thread.sleep(60000);
                System.out.println("Thread: " + threadName + " Sleep 60s - finished");
            } catch (InterruptedException ex) {
                // An interrupt cuts the wait short; it is logged and the connection is still
                // closed below.
                Logger.getLogger(DoLookUp.class.getName()).log(Level.SEVERE, null, ex);
            }
            // c is null when createConnection never succeeded, for example when the context
            // creation or lookup threw.
            if (c != null) {
                try {
                    System.out.println("Thread: " + threadName + " Try to close connection.");
                    c.close();
                    System.out.println("Thread: " + threadName + " Close connection - success");
                } catch (JMSException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void setThreadName(String name) {
        this.threadName = name;
    }

    /**
     * Starts the look-up threads: the host comes from the first argument (default localhost) and
     * the number of threads from the second (default 10).
     */
    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "localhost";
        int threads = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        for (int i = 0; i < threads; i++) {
            DoLookUp lookUp = new DoLookUp();
            lookUp.setHostname(host);
            lookUp.setThreadName(String.valueOf(i));
            lookUp.start();
        }
    }

}
