/*
 * Sends and receives JMS text messages, creating the queue and connection factory by reflection
 * from configured classes. Each send or receive opens its own connection and session through
 * connect(), which builds the factory and sets its fields from the properties map, and releases
 * them in a finally block through closeQuietly. The four-argument send attaches a reply-to queue
 * and correlation id, and the three-argument send pairs it with a receive filtered on a generated
 * id, giving a request and reply round trip. The jms.timeout value is used both as the receive
 * wait and as the message expiration.
 */
package com.dorsatec.utils.jms;

import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.reflection.ClassWrapper;
import com.dorsatec.utils.reflection.FieldWrapper;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSClient {
    private static final Logger log = LoggerFactory.getLogger("com.dorsatec.utils.jms");
    /**
     * Read through Utils.prop for jms.timeout, with 10000 as the default; receive uses it as a
     * wait in milliseconds.
     */
    private int messageExpiryMillis = Utils.prop(10000, "jms.timeout");

    private Class<Queue> queueClass;
    private Class<ConnectionFactory> connectionFactoryClass;
    private Map<String, String> properties;

    public JMSClient(Class<Queue> queue, Class<ConnectionFactory> connectionFactoryClass, Map<String, String> properties) {
        this.queueClass = queue;
        this.connectionFactoryClass = connectionFactoryClass;
        this.properties = properties;

    }

    /**
     * Resolves both classes by name, and a null from Reflection.safeForName fails construction
     * with ValidationException before any connection is attempted.
     */
    public JMSClient(String queueClassName, String connectionFactoryClassName, Map properties) {
        this.queueClass = Reflection.safeForName(queueClassName);
        if (queueClass == null) {
            throw new ValidationException("Invalid queue class name: " + queueClassName);
        }
        this.connectionFactoryClass = Reflection.safeForName(connectionFactoryClassName);
        if (connectionFactoryClass == null) {
            throw new ValidationException("Invalid connection factory class name: " + connectionFactoryClassName);
        }
        this.properties = properties;
    }

    /**
     * Closes in reverse order of creation, and each step catches its own exception so that one
     * failure does not skip the rest; null arguments are skipped, and the connection is stopped
     * before it is closed.
     */
    public static void closeQuietly(Connection connection, Session session, MessageConsumer consumer, MessageProducer producer) {
        if (producer != null) {
            try {
                producer.close();
            } catch (Exception e) {
            }
        }
        if (consumer != null) {
            try {
                consumer.close();
            } catch (Exception e) {
            }
        }
        if (session != null) {
            try {
                session.close();
            } catch (Exception e) {
            }
        }
        if (connection != null) {
            try {
                connection.stop();
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any construction failure is rethrown as ValidationException carrying the queue name and the
     * cause's message.
     */
    private Queue createQueue(String name) {
        try {
            // the varargs overload, which calls the queue class's constructor with the name
            return Reflection.create(this.queueClass, new Object[]{name});
        } catch (Exception e) {
            throw new ValidationException("Failed to create queue: " + name + "," + e.getMessage());
        }
    }

    private Connection connect() {
        ConnectionFactory connectionFactory = Reflection.create(this.connectionFactoryClass);
        ClassWrapper clz = com.dorsatec.utils.reflection.Reflection.getClazz(connectionFactory);
        // Each property key is matched to a field of the factory class and set to the string
        // value, while unknown keys are only logged and leave that setting untouched.
        properties.forEach((key, value) ->
        {
            FieldWrapper fld = clz.getField(key);
            if (fld == null) {
                log.warn("Unknown property {} for {}", key, connectionFactory.getClass().getName());
            } else {
                fld.set(connectionFactory, value);
            }
        });
        try {
            return connectionFactory.createConnection();
        } catch (JMSException e) {
            throw Utils.wrapIfNecessary(e);
        }
    }

    public String receive(String queue, String filter) {
        Connection connection = null;
        Session session = null;
        MessageConsumer consumer = null;
        try {
            connection = connect();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            consumer = session.createConsumer(createQueue(queue), filter);
            // Messages reach the consumer only after the connection is started; send never starts
            // it, because producing does not need it.
            connection.start();
            // Waits up to messageExpiryMillis, and null means nothing matched the filter in that
            // time.
            Message receivedMessage = consumer.receive(messageExpiryMillis);
            if (receivedMessage == null) {
                return null;
            }
            // A message that is not a TextMessage fails this cast and is rethrown through
            // wrapIfNecessary.
            return ((TextMessage) receivedMessage).getText();
        } catch (Exception e) {
            throw Utils.wrapIfNecessary(e);
        } finally {
            closeQuietly(connection, session, consumer, null);
        }
    }

    /**
     * Sends, then waits on the replyTo queue for the reply carrying the generated correlation id.
     */
    public String send(String queue, String replyTo, String payload) {
        String id = Utils.uuid();
        send(queue, replyTo, payload, id);
        // The selector quotes the trimmed id, which matches what the four-argument send stores
        // with setJMSCorrelationID.
        return receive(replyTo, "JMSCorrelationID = '" + id.trim() + "'");
    }

    public void send(String queue, String replyTo, String payload, String id) {
        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;
        try {
            connection = connect();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            TextMessage message = session.createTextMessage();
            message.setText(payload);
            message.setJMSReplyTo(createQueue(replyTo));
            message.setJMSCorrelationID(id.trim());
            message.setJMSExpiration(messageExpiryMillis);
            // The producer targets the destination queue, while the reply-to queue travels only as
            // a header for the responder.
            producer = session.createProducer(createQueue(queue));
            producer.send(message);
        } catch (Exception e) {
            throw Utils.wrapIfNecessary(e);
        } finally {
            closeQuietly(connection, session, null, producer);
        }
    }
}
