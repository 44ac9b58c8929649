/*
 * Runs a load test of a JMS topic. Settings come from system properties and the naming context
 * from client-jndi.properties. main starts numSubscribers listeners, each on its own connection
 * and each filtered on this process's clientId, and then a background thread publishes numMessages
 * tagged text messages. main polls the listener counters until every expected copy has arrived,
 * publishing fails, or ten polls pass with no change. It then compares the "random" keys that were
 * published with those each subscriber received. The publisher thread, the listener threads and
 * main share the static counters, hashtables and exception fields.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.InitialContext;

public class BJLT2{
   /**
    * When exactly one argument is given, main attaches a file handler writing to bs<clientId>.log,
    * so records also land there.
    */
   private static Logger log = Logger.getLogger(BJLT2.class.getName());
   /**
    * Both writers are opened in main only when one argument is given; while open, the publisher
    * thread writes a line per send to the producer file, each listener writes a line per receipt
    * to the subscriber file, and main closes both at the end.
    */
   private static BufferedWriter outProducer = null;
   private static BufferedWriter outSubscriber =null;
   /*
    * Parameters 
    */
   private static int numSubscribers;
   /**
    * All subscribers use the same selector and should each see every message, so the expected
    * total received is numMessages times numSubscribers: 50000 with the defaults.
    */
   private static int numMessages;
   private static int messageSize;
   private static int publishSleep;
   private static int onMessageSleep;
   private static int waitSleep;
   private static String topicName;
   private static String namingHost;
   private static int namingPort;
   /**
    * When true, every received message leaves a further 512000-byte array (1024 * 500) held in
    * memoryUsingVector.
    */
   private static boolean runOutOfMemory = false;

   /*
    * JNDI objects
    */
   private static InitialContext initialContext;
   private static ConnectionFactory connectionFactory;
   /**
    * Index i in connections, sessions, subscribers, listeners and htReceivedMessages refers to the
    * same subscriber.
    */
   private static Connection[] connections;
   private static Session[] sessions;
   private static MessageConsumer[] subscribers;

   //used when the receive is asynchrounous
   private static CountingMessageListener[] listeners;

   /**
    * Without exactly one argument the run keeps this default, so the selector and the published
    * messages still agree.
    */
   private static String clientId = "default";

   //message holders
   private static Vector memoryUsingVector = new Vector();
   /**
    * Only the publisher thread writes these; publishCount counts completed sends, publishRetries
    * counts failed attempts across the whole run.
    */
   private static volatile int publishCount;
   private static volatile int publishRetries;
   /**
    * Holds the total seen at the previous poll; starting at -1 means the first poll can never
    * count as idle, even when nothing has arrived yet.
    */
   private static int receiveCount = -1;
   private static volatile Throwable publishException;
   private static volatile Throwable otherException;
   private static String txtMessage;
   private static Random generator = new Random();
   /**
    * HashTable per subscriber that stores all the incoming messages,
    * keyed by their "random" property.
    */
   private static Hashtable[] htReceivedMessages = null;
   /**
    * HashTable that stores all the outgoing messages,
    * keyed by their "random" property.
    */
   private static Hashtable htPublishedMessages = new Hashtable();
   
   /**
    * Starts the test
    */
   public static void main(String args[]) throws Throwable{
      try{
         if(args.length == 1){
            clientId = args[0];
            FileHandler fh = new FileHandler("bs" + clientId + ".log");
            //produces the Producer file
            outProducer = new BufferedWriter(new FileWriter("producer_"+clientId  +".txt"));
            //produces the Subscriber file
            outSubscriber = new BufferedWriter(new FileWriter("subscriber_"+clientId  +".txt"));
            log.addHandler(fh);
            fh.setFormatter(new SimpleFormatter());
         }

         log.info("Started with clientId: " + clientId);
         
         /*
          * initialize parameters from the system properties
          */
         initializeParameters();

         // Order matters: createSubscribers sizes its arrays from numSubscribers and uses
         // initialContext and connectionFactory, so parameters and connection come first.
         // Subscribers are started before publishing so these non-durable consumers are listening
         // when the first message goes out.
         initializeConnection();

         log.info("Creating subscribers");
         createSubscribers();

         log.info("Starting publish");
         publishMessagesInThread();
         // Taken after the publisher thread is launched, so the logged time covers waiting for
         // delivery, not setup.
         long start = System.currentTimeMillis();
         log.info("Waiting for finish...");
         waitForFinish();

         // Retries alone mark the run as failed; for example two failed attempts become "There
         // were 2 publish retries."
         if(publishRetries > 0 && publishException == null){
            publishException = new Exception("There were " + publishRetries + " publish retries.");
         }

         if(otherException != null){
            log.info("Received exception: " + otherException);
         }
         if(publishException != null){
            log.info("Received publish exception: " + publishException);
         }

         log.info("Finished in " + (System.currentTimeMillis() - start) + " ms... Closing connections...");

         closeResources();
         
         log.info("Connections closed.");
         log.info("Publish: " + publishCount + " Rec: " + receiveCount + " Retries: " + publishRetries);
      }catch(Throwable t){
         log.log(Level.SEVERE,"Exception", t);
         otherException = t;
      }
      
      if(otherException != null || publishException != null){
         log.info("Exception received.  Press Enter to quit.");
      }
      if(outProducer != null){
         outProducer.close();
         outSubscriber.close();
      }
      try{
         // Blocks until a line of input or end of stream, whether or not an exception was
         // reported.
         System.in.read();
      }catch(Exception e){
         e.printStackTrace();
      }
   }

   /**
    * Initializes the subscribers to wait for message.
    * 
    * @throws Exception 
    */
   private static void createSubscribers() throws Exception{
      connections = new Connection[numSubscribers];
      sessions =  new Session[numSubscribers];
      subscribers =  new MessageConsumer[numSubscribers];
      listeners =  new CountingMessageListener[numSubscribers];
      htReceivedMessages = new Hashtable[numSubscribers];
      Topic topic = (Topic)initialContext.lookup("topic/" + topicName);
      for (int i = 0;i < numSubscribers;i++){
         connections[i] = connectionFactory.createConnection();
         connections[i].setExceptionListener(new LocalExceptionListener(i));
         sessions[i] = connections[i].createSession(false, Session.AUTO_ACKNOWLEDGE);
         htReceivedMessages[i] = new Hashtable();
         //using the clientId as a filter
         log.log(Level.INFO,"********* Creating subscriber with clientId filter: " + clientId);
         // The selector passes only messages whose clientId property equals this process's
         // clientId; argument 7 gives clientId='7'. The last argument is noLocal set to false.
         subscribers[i] = sessions[i].createConsumer(topic,"clientId='" + clientId + "'", false);
         listeners[i] = new CountingMessageListener(i);
         subscribers[i].setMessageListener(listeners[i]);
         // Delivery to the listener begins only once its connection is started.
         connections[i].start();
      }
   }


   /**
    * 
    * @return a String of length dataSize
    */
   private static String createDataString(int dataSize){
      // Appends dataSize dots, so 3 yields "...".
      StringBuilder buffer = new StringBuilder(messageSize);
      for(int i = 0;i < dataSize;i++){
         buffer.append(".");
      }
      return  buffer.toString();
   }


   private static void publishMessagesInThread(){
      System.out.println("**** Creating new thread to publish to topic: " + topicName);
      new Thread(new Runnable(){
            public void run(){
         Connection publishConnection = null;
         try{
            Topic topic = (Topic)initialContext.lookup("/topic/" + topicName);
            
            publishConnection = connectionFactory.createConnection();
           Session publishSession = publishConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            MessageProducer publishProducer = publishSession.createProducer(topic);
            System.out.println("*** Thread started - Beginning message publish " + numMessages);
            //publish a  message
            int retryCount;
            for (int i = 0;i < numMessages;i++){
               boolean success = false;
               retryCount = 0;
               // Up to three attempts per message; after three failures the loop moves on, so that
               // message is never sent and publishCount does not grow.
               while(success == false && retryCount < 3){
                  try{
                     // The random int, as text, is the key that matches sent to received messages;
                     // a repeated value overwrites the earlier entry in htPublishedMessages.
                     String str = generator.nextInt() + "";
                     TextMessage textMessage = publishSession.createTextMessage(txtMessage);
                     textMessage.setStringProperty("clientId", clientId);
                     textMessage.setStringProperty("random", str);
                     publishProducer.send(textMessage);
                     publishCount++;
                     htPublishedMessages.put(str,textMessage);
                     if(outProducer != null){
                        outProducer.write(publishCount + " Filter [" + clientId + "] Publishing message [" + str + "]\n");
                        outProducer.newLine();
                     }
                     // Pause after each successful send; with the defaults, 5000 messages at 10 ms
                     // take at least 50 seconds.
                     sleep(publishSleep);
                     success = true;
                  }catch(Throwable t){
                     log.log(Level.SEVERE,"Received publish exception - will retry",t);
                     retryCount++;
                     publishRetries++;
                     // More than 25 failed attempts over the whole run rethrows to the outer
                     // catch, which records publishException and ends publishing.
                     if(publishRetries > 25){
                        throw t;
                     }
                  }
               }
            }
            log.log(Level.INFO,"*********** Finished sending all the messages - closing connections");
            publishProducer.close();
            publishSession.close();
            publishConnection.close();
         }catch(Throwable t){
            log.log(Level.SEVERE,"Error during publish",t);
            publishException = t;
            // Closing the connection also closes its session and producer.
            if(publishConnection != null){
               try{
                  publishConnection.close();
               }catch(JMSException e){}
            }
         }
      }}).start();
   }

   /**
    * Sums every listener's counter each poll and sleeps waitSleep between polls. It stops when all
    * copies arrived, the publisher failed, or the total stayed unchanged for ten consecutive
    * polls, which with the default 5000 ms is about 50 seconds of silence.
    */
   private static void waitForFinish(){
      int receivedCount = 0;
      int numIdle = 0;
      do{
         receivedCount = 0;
         for (int i = 0;i < numSubscribers;i++){
            receivedCount += listeners[i].messagesReceived;
         }
         log.info("Total expected: " + (numMessages * numSubscribers) + " Published: " + publishCount + " Received: " + receivedCount);

         if(receivedCount == receiveCount){
            numIdle++;
         }else{
            numIdle = 0;
         }

         sleep(waitSleep);

         // Ten unchanged polls are recorded as a timeout, and the loop condition ends the wait.
         if(numIdle == 10){
            otherException = new Exception("No messages received in timeout.");
         }

         receiveCount = receivedCount;

      }while(receivedCount < (numMessages * numSubscribers) && publishException == null && numIdle < 10);
      
      // A total above the expected count means some subscriber got a message more than once or got
      // extra messages.
      if(receivedCount > (numMessages * numSubscribers)){
         otherException = new Exception("Received more messages than expected (" + receivedCount + ")");
      }
      
      displayMsgDiscrepancy();
   }
   
   
   /**
    * For each published key, logs one warning per subscriber whose table lacks it, so a message
    * missed by all 10 default subscribers gives 10 warnings.
    */
   private static void displayMsgDiscrepancy(){
      log.log(Level.INFO,"--- number of published messages: " + htPublishedMessages.size());
      
      // The cast is needed because the Hashtable is raw.
      for(String key : (Set<String>)htPublishedMessages.keySet()){
         for (int i = 0;i < numSubscribers;i++){
            if (htReceivedMessages[i].containsKey(key) == false){
               //this is a lost message
               String randomValue = null;
               Message lost = (Message)htPublishedMessages.get(key);
               try{
                  randomValue = lost.getStringProperty("random");
               }catch(Exception e){
               }
               log.log(Level.WARNING,">>> Subscriber [" + i +"] did not received expected message [" + randomValue + "]");
            }
         }
      }
   }
   
   /**
    * Non-positive values skip sleeping; an interruption just ends the pause early.
    */
   private static void sleep(int sleep){
      if(sleep > 0){
         try{
            Thread.sleep(sleep);
         }catch(Exception e){}
      }
   }

   /**
    * Reads client-jndi.properties from the working directory. A failure while loading it or
    * creating the context goes up to main, which logs it, before the ConnectionFactory lookup.
    */
   private static void initializeConnection() throws Exception{
      File jndiProperties = new File("client-jndi.properties");
      log.log(Level.INFO,"using " + jndiProperties + " for jndi");
      final Properties env = new Properties();
      FileInputStream fin = null;
      try{
         fin = new FileInputStream(jndiProperties);
         env.load(fin);
      }
      finally{
         if(fin !=null) fin.close();
      }
      initialContext = new InitialContext(env);
      log.info("Initial context created, looking up ConnectionFactory");
      connectionFactory = (ConnectionFactory)initialContext.lookup("/ConnectionFactory");
      log.info("ConnectionFactory looked up.");
   }

   /**
    * Each subscriber is closed in the order consumer, session, connection.
    */
   private static void closeResources() throws Exception{
      for (int i = 0;i < numSubscribers;i++){
         subscribers[i].close();
         sessions[i].close();
         connections[i].close();
      }
   }


   /**
    * Runs on the provider's delivery thread for one subscriber; main reads messagesReceived while
    * polling.
    */
   public static class CountingMessageListener implements MessageListener{

      public int index = 0;
      public volatile int messagesReceived = 0;

      public CountingMessageListener(int index){
         this.index = index;
      }

      public void onMessage(Message message){
         try{
            message.acknowledge();
            messagesReceived++;
            // The received message is stored under its "random" property so displayMsgDiscrepancy
            // can find gaps; duplicates overwrite the entry but still raise messagesReceived.
            htReceivedMessages[index].put(message.getStringProperty("random"), message);
            if(outSubscriber != null){
               outSubscriber.write("Subscriber [" + index + "] - " +
                 messagesReceived + " Filter [" +
                 clientId + "] Received message [" +
                 message.getStringProperty("random") + "]");
               outSubscriber.newLine();
            }
            
            // A message whose clientId does not match the selector's value is logged as severe,
            // showing that filtering let it through.
            if(!message.getStringProperty("clientId").equals(clientId)){
               log.log(Level.SEVERE,"****** [" + index + "] clientId " + clientId + " received message meant for filter [" + message.getStringProperty("clientId") + "] [" + 
                                    message.getStringProperty("random") + "]");
            }
            if(runOutOfMemory){
               memoryUsingVector.add(new byte[1024 * 500]);
            }
            // onMessageSleep slows each delivery, 10 ms by default, to simulate slow consumers.
            sleep(onMessageSleep);
         }catch(Throwable t){
            log.log(Level.WARNING,"Exception in onMessage",t);
         }
      }
   }


   /**
    * Each setting has a default, such as 5000 messages to 10 subscribers on topic jmsLoadTest. A
    * non-numeric value makes parseInt throw, which reaches main's catch.
    */
   private static void initializeParameters(){
      messageSize = Integer.parseInt(System.getProperty("messageSize","4096"));
      txtMessage = createDataString(messageSize);
      publishSleep = Integer.parseInt(System.getProperty("publishSleep","10"));
      waitSleep = Integer.parseInt(System.getProperty("waitSleep","5000"));
      onMessageSleep = Integer.parseInt(System.getProperty("onMessageSleep","10"));
      numMessages = Integer.parseInt(System.getProperty("numMessages","5000"));
      numSubscribers = Integer.parseInt(System.getProperty("numSubscribers", "10"));
      topicName = System.getProperty("topicName","jmsLoadTest");
      namingHost = System.getProperty("namingHost","localhost");
      namingPort = Integer.parseInt(System.getProperty("namingPort","1099"));
      runOutOfMemory = Boolean.parseBoolean(System.getProperty("runOutOfMemory","false"));
   }

/**
 * Callback from the connection that stores the latest exception into this class
 *
 */
private static class LocalExceptionListener implements ExceptionListener
{
   private int subscriberIndex;

public LocalExceptionListener(int subcriberIndexParam)
   {
      subscriberIndex=subcriberIndexParam;
   }

   /**
    * Called by the provider for a failed subscriber connection; it records the exception as
    * otherException so main reports the run as failed.
    */
   public void onException(JMSException e)
   {
      otherException = e;
      log.severe("Subscriber "+subscriberIndex+" received asynchronous exception " + e);
   }

}

}
