/*
 * Stand-in for the JMS server that the clients talk to, which cannot be had here: an embedded
 * ActiveMQ broker, not persistent and without JMX, listening on the ports that the clients name:
 * 1099 (BJLT2's namingPort default), 4447 (remote://) and 8080 (http-remoting://). main runs it
 * until the process is stopped; tests call start and stop it themselves.
 */
package standin;

import org.apache.activemq.broker.BrokerService;

public class JmsServer {

    public static BrokerService start() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        for (int port : new int[] {1099, 4447, 8080}) {
            broker.addConnector("tcp://localhost:" + port);
        }
        broker.start();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        BrokerService broker = start();
        System.out.println("Stand-in JMS server listening on localhost ports 1099, 4447 and 8080");
        broker.waitUntilStopped();
    }
}
