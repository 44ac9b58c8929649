package org.jboss.jms.client;

import java.util.Properties;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class TestProducer {
        private int numberOfRetries = 0;
	/**
	 * Attempt limit for the loop in sendMessage.
	 */
	private static int maxRetries = 50;
	/**
	 * Number of messages sent so far; startClient reads it for the loop bound, color choice,
	 * commit interval and log line.
	 */
	int counter = 0;

	private Message createMessage(Session session, int counter) throws Exception {		
                // builder is a local set to null here, so a new ClientMixMessageBuilder(1,1) is
                // made on every call.
                ClientMixMessageBuilder builder = null;
                if (builder ==  null) {
                    builder = new ClientMixMessageBuilder(1,1);
                    
                    // The builder's own duplicate-header option is turned off; startClient sets
                    // _HQ_DUPL_ID on each message itself.
                    if (builder.isAddDuplicatedHeader()) {
                        System.out.println("Builder has set dup_id to true. Disabling it.");
                        builder.setAddDuplicatedHeader(false);
                    }
                }
                builder.setCounter(counter);
                return builder.createMessage(session);
	}
	
	
        public static void main(String[] args) {
            TestProducer testProducer = new TestProducer();
            args = new String[3];
            // startClient never reads args[0]; it uses a fixed provider URL and takes the queue
            // name from args[1] and the count from args[2].
            args[0] = "jnp://127.0.0.1:5599";
            args[1] = "jms/queue/InQueue";
            args[2] = "50";
            testProducer.startClient(args);
        }
        
	public void startClient(String[] args) {
                
                // Parsed before the try block, so a non-numeric count throws NumberFormatException
                // out of startClient before anything is opened.
                int MESSAGES_COUNT = Integer.valueOf(args[2]);
		Context context = null;
		Connection con = null;
		Session session = null;
		MessageProducer producer = null;
                
		try {
                        Properties env = new Properties();
                        env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.remote.client.InitialContextFactory");
                        env.put(Context.PROVIDER_URL,"http-remoting://127.0.0.1:8080");
			context = new InitialContext(env);
                       
			ConnectionFactory cf = (ConnectionFactory) context.lookup("jms/RemoteConnectionFactory");
			Destination queue = (Destination) context.lookup(args[1]);
			
			con = cf.createConnection();
			
                        // JMS allows the client ID to be set only before the connection is first
                        // used, so this must come before createSession.
                        con.setClientID("publisher");
			
			// Transacted session: sent messages reach the queue only on commit, and the
			// acknowledge mode is ignored.
			session = con.createSession(true, Session.SESSION_TRANSACTED);
			
			producer = session.createProducer(queue);
                        
                        Message msg = null;
			
			while (counter < MESSAGES_COUNT) {
				msg = createMessage(session, counter);
                                // A random UUID followed by the current time in milliseconds gives
                                // each message a distinct duplicate-detection ID.
                                msg.setStringProperty("_HQ_DUPL_ID", UUID.randomUUID().toString() + System.currentTimeMillis());

                                // Counter 0 gives RED, 1 BLUE, 2 RED, and so on.
                                if (counter % 2 == 0) {
                                    msg.setStringProperty("color", "RED");
                                } else {
                                    msg.setStringProperty("color", "BLUE");
                                }
                                
                                producer.send(msg);
                                counter++;
				// With the default count of 50 this never fires, so the commit after the loop
				// delivers all 50 messages.
				if (counter % 1000 == 0) {
					session.commit();
				}
				System.out.println("Sent message with property count: " + counter + ", messageId:" + msg.getJMSMessageID() + ", color: " + msg.getStringProperty("color"));
			}
			session.commit();
			producer.close();
		} catch (Exception e) {
			e.printStackTrace();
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
        
	/**
	 * Sends msg, and on success increments the shared counter and returns. On a JMSException it
	 * prints the stack trace and the message's ID and duplicate ID, then System.exit(1) ends the
	 * process.
	 */
	private void sendMessage(MessageProducer producer, Message msg) throws Exception {
		int numberOfRetries = 0;
		while (numberOfRetries < maxRetries) {
			try {
				producer.send(msg);
                                
				counter++;
				return;
                        } catch (JMSException ex) {
				ex.printStackTrace();
				try {
					System.out.println("SEND RETRY - Sent message with property count: " + counter + ", messageId:" + msg.getJMSMessageID() + (msg.getStringProperty("_HQ_DUPL_ID") != null ? ", _HQ_DUPL_ID=" + msg.getStringProperty("_HQ_DUPL_ID") : ""));
				} catch (JMSException e) {
					/* just for print */
				}
                                
				System.exit(1);
				numberOfRetries++;
			}
		}
		
		
		throw new Exception("FAILURE - MaxRetry reached for producer during sent message with property count: " + counter + ", messageId:" + msg.getJMSMessageID());
		
	}
}
