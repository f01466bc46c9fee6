/*
 * Tests three remote clients against servers started inside the test: JMSClient against an
 * embedded ActiveMQ broker, SSH against a local test SSH server, and RemoteShellClient against a
 * socket thread that speaks 4-byte length-prefixed frames. Each test restores the system
 * properties it changes in finally and stops its server there, so a failed assertion leaves no
 * broker, server or property behind. frame and readFrame encode and decode the shell protocol on
 * the test side.
 */
package com.dorsatec.utils.remote;

import static org.junit.Assert.*;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.RemoteShellClient;
import com.dorsatec.utils.SSH;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.jms.JMSClient;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.test.SshServers;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.apache.sshd.server.SshServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteAccessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jmsMessagesAreSentAndPickedBySelector() throws Exception {
        BrokerService broker = new BrokerService();
        // A non-persistent broker without JMX, listening on port 0, keeps the test self-contained
        // and lets the OS pick a free port.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        // Set so that a receive finding no match returns null instead of waiting on; it is cleared
        // in finally.
        System.setProperty("jms.timeout", "1000");
        try {
            JMSClient client = new JMSClient("org.apache.activemq.command.ActiveMQQueue", "org.apache.activemq.ActiveMQConnectionFactory",
                    Utils.toMap("brokerURL", broker.getTransportConnectors().get(0).getPublishableConnectString()));
            client.send("orders", "replies", "first", "id-1");
            client.send("orders", "replies", "second", "id-2");
            // The selector picks messages by correlation id, so the second message can be taken
            // before the first.
            assertEquals("second", client.receive("orders", "JMSCorrelationID = 'id-2'"));
            assertEquals("first", client.receive("orders", "JMSCorrelationID = 'id-1'"));
            // Both messages have been consumed, so repeating the first selector gets null.
            assertNull(client.receive("orders", "JMSCorrelationID = 'id-1'"));
            // a responder answers on the reply-to queue with the request's correlation id
            javax.jms.Connection responder = new org.apache.activemq.ActiveMQConnectionFactory(
                    broker.getTransportConnectors().get(0).getPublishableConnectString()).createConnection();
            javax.jms.Session session = responder.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            session.createConsumer(session.createQueue("orders")).setMessageListener(m -> {
                try {
                    javax.jms.TextMessage reply = session.createTextMessage("re: " + ((javax.jms.TextMessage) m).getText());
                    reply.setJMSCorrelationID(m.getJMSCorrelationID());
                    session.createProducer(m.getJMSReplyTo()).send(reply);
                } catch (javax.jms.JMSException e) {
                    throw new RuntimeException(e);
                }
            });
            responder.start();
            // Without a correlation id argument, send waits for the answer on the replies queue
            // and returns its text.
            assertEquals("re: round trip", client.send("orders", "replies", "round trip"));
            responder.close();
        } finally {
            System.clearProperty("jms.timeout");
            broker.stop();
        }
    }

    @Test
    public void sshRunsCommandsAndCopiesFiles() throws Exception {
        File home = tmp.newFolder("home");
        File root = tmp.newFolder("root");
        new File(root, "upload").mkdirs();
        SshServer server = SshServers.start(22, root.toPath(), new File(home, ".ssh"), "known_hosts");
        String userHome = System.getProperty("user.home");
        // user.home is pointed at the temporary home whose .ssh folder was handed to the server
        // setup, and restored in finally.
        System.setProperty("user.home", home.getPath());
        try {
            SSH ssh = new SSH("tester", "secret", "127.0.0.1");
            // exec returns the command's output including its trailing newline.
            assertEquals("hello ssh\n", ssh.exec("echo hello ssh"));
            // The remote path /upload resolves under the server's root folder, so the file lands
            // in root/upload/file.txt.
            ssh.copy(IO.toStream("copied"), "file.txt", "/upload");
            assertEquals("copied", FileUtils.readFileToString(new File(root, "upload/file.txt"), "UTF-8"));
            File marker = new File(tmp.getRoot(), "async");
            // the command runs to its end after execAsync returns (the test server runs no shell of its own)
            ssh.execAsync("sh -c \"sleep 0.5; printf done > " + marker.getPath() + "\"");
            // Polls up to 50 × 100 ms = 5 s for the marker file to get content.
            for (int i = 0; i < 50 && marker.length() == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals("done", FileUtils.readFileToString(marker, "UTF-8"));
            ssh.close();
            // Closing must end the server-side session; this polls with the same 5 s bound.
            for (int i = 0; i < 50 && !server.getActiveSessions().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(server.getActiveSessions().isEmpty());
        } finally {
            System.setProperty("user.home", userHome);
            server.stop();
        }
        try {
            // With the server stopped, the constructor itself must throw, so SSH connects on
            // construction.
            new SSH("tester", "secret", "127.0.0.1");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    private static byte[] frame(String text) {
        byte[] data = text.getBytes();
        // The frame is a four-byte little-endian length followed by the platform-charset bytes, so
        // dir becomes 03 00 00 00 followed by d, i, r.
        return ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).put(data).array();
    }

    private static String readFrame(DataInputStream in) throws Exception {
        byte[] size = new byte[4];
        in.readFully(size);
        // Decodes the same prefix, so a length of 300 arrives as 2C 01 00 00.
        byte[] data = new byte[ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(data);
        return new String(data);
    }

    @Test
    public void remoteShellSpeaksLengthPrefixedFrames() throws Exception {
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final List<String> seen = new ArrayList<>();
        final StringBuilder longLine = new StringBuilder();
        // The line is 300 characters cycling a to z (i = 27 gives b), so its length needs more
        // than the low byte of the prefix.
        for (int i = 0; i < 300; i++) {
            longLine.append((char) ('a' + i % 26));
        }
        Thread shell = new Thread(() -> {
            // With a backlog of 1 and a single accept, the fake shell serves exactly one
            // connection.
            try (Socket socket = listener.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                seen.add(readFrame(in));
                seen.add(readFrame(in));
                // The reply is sent as the echo, the long line, then an empty frame that ends the
                // reply.
                out.write(frame("ran " + seen.get(0) + ";"));
                out.write(frame(longLine.toString()));
                out.write(frame(""));
                out.flush();
                // The client must send one more frame after reading the reply, and the test
                // expects that frame to be empty.
                seen.add("end:" + readFrame(in));
            } catch (Exception e) {
                seen.add(e.toString());
            }
        });
        shell.start();
        String reply = new RemoteShellClient("127.0.0.1", listener.getLocalPort()).execute("dir", "exit");
        // The join gives the assertions below a consistent view of seen, which the shell thread
        // filled.
        shell.join(5000);
        listener.close();
        // Reply frames before the empty one are concatenated without separators.
        assertEquals("ran dir;" + longLine, reply);
        assertEquals(java.util.Arrays.asList("dir", "exit", "end:"), seen);
        // a refused connection is an error, not a reply
        try {
            new RemoteShellClient("127.0.0.1", listener.getLocalPort()).execute("dir");
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
