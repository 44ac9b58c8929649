/*
 * Stand-in for the remote naming client that the 002_client programs name, which cannot be had
 * here. It hands on to ActiveMQ's own naming factory: the provider URL remote://host:port or
 * http-remoting://host:port becomes tcp://host:port, jms/RemoteConnectionFactory is the connection
 * factory, and jms/queue/<name> is the queue <name> for any name, as ActiveMQ's dynamicQueues/<name>.
 */
package org.jboss.naming.remote.client;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.activemq.jndi.ReadOnlyContext;

public class InitialContextFactory extends ActiveMQInitialContextFactory {

    @Override
    public Context getInitialContext(Hashtable environment) throws NamingException {
        Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
        String url = (String) env.get(Context.PROVIDER_URL);
        env.put(Context.PROVIDER_URL, url.replaceFirst("^(remote|http-remoting)://", "tcp://"));
        env.put("connectionFactoryNames", "jms/RemoteConnectionFactory");
        return super.getInitialContext(env);
    }

    @Override
    protected ReadOnlyContext createContext(Hashtable environment, Map<String, Object> data) {
        data.put("jms/queue", data.get("dynamicQueues"));
        return super.createContext(environment, data);
    }
}
