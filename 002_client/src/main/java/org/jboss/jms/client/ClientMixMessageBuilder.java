package org.jboss.jms.client;

import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Builds a mix of message kinds, chosen in turn by the counter: counter % 3 == 0 gives a
 * TextMessage, 1 a BytesMessage and 2 a MapMessage. The body is sizeNormal KB for an even
 * counter and sizeLarge KB for an odd one. Each message carries the int property "count" set to
 * the counter and, while addDuplicatedHeader is on (the default), a unique _HQ_DUPL_ID.
 */
public class ClientMixMessageBuilder {

    private final int sizeNormal;
    private final int sizeLarge;
    private boolean addDuplicatedHeader = true;
    private int counter = 0;

    public ClientMixMessageBuilder(int sizeNormal, int sizeLarge) {
        this.sizeNormal = sizeNormal;
        this.sizeLarge = sizeLarge;
    }

    public Message createMessage(Session session) throws JMSException {
        int size = (counter % 2 == 0 ? sizeNormal : sizeLarge) * 1024;
        byte[] body = new byte[size];
        Message message;
        if (counter % 3 == 0) {
            message = session.createTextMessage("x".repeat(size));
        } else if (counter % 3 == 1) {
            BytesMessage bytesMessage = session.createBytesMessage();
            bytesMessage.writeBytes(body);
            message = bytesMessage;
        } else {
            MapMessage mapMessage = session.createMapMessage();
            mapMessage.setBytes("body", body);
            message = mapMessage;
        }
        message.setIntProperty("count", counter);
        if (addDuplicatedHeader) {
            message.setStringProperty("_HQ_DUPL_ID", UUID.randomUUID().toString());
        }
        return message;
    }

    public boolean isAddDuplicatedHeader() {
        return addDuplicatedHeader;
    }

    public void setAddDuplicatedHeader(boolean addDuplicatedHeader) {
        this.addDuplicatedHeader = addDuplicatedHeader;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
