/*
 * Runs an XMPP endpoint bound to the loopback address on a free port, where a daemon acceptor
 * thread starts one daemon thread per connection and each session reads the client's stream with
 * StAX. A stream start gets a header with empty features. A jabber:iq:auth get gets the field
 * list, and a set whose password text equals the constructor's key maps the username to that
 * session's writer. Every other IQ gets an empty result, and its namespace is appended to
 * answeredIqs. push sends a message stanza through the mapped writer, and send locks the writer so
 * pushes and replies don't interleave; the mapping is dropped when the session ends.
 */
package pushserver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Stand-in for the push server, which can't be had here: a plain-TCP XMPP endpoint on 127.0.0.1.
 * It opens the stream with empty features, logs users in by jabber:iq:auth when the password is
 * the key it was given, answers every other IQ with a result, ignores presence, and pushes
 * messages to a logged-in user.
 */
public class PushServer implements Closeable {

    private final String apiKey;
    private final ServerSocket serverSocket;
    private final Map<String, Writer> users = new ConcurrentHashMap<>();
    private final AtomicInteger streamIds = new AtomicInteger();
    /** The namespaces of the IQs other than auth that were answered, in order. */
    public final List<String> answeredIqs = Collections.synchronizedList(new ArrayList<>());

    public PushServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    Thread session = new Thread(() -> serve(socket));
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Pushes a message to a logged-in user; false when that user is not logged in. */
    public boolean push(String user, String title, String message, String uri) throws IOException {
        Writer out = users.get(user);
        if (out == null) {
            return false;
        }
        send(out, "<message><subject>" + escape(title) + "</subject><body>" + escape(message) + "</body>"
                + "<properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'><property>"
                + "<name>uri</name><value type='string'>" + escape(uri) + "</value></property></properties></message>");
        return true;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        String user = null;
        Writer out = null;
        try (Socket s = socket) {
            XMLStreamReader in = XMLInputFactory.newInstance().createXMLStreamReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            while (in.hasNext()) {
                int event = in.next();
                if (event == XMLStreamConstants.END_ELEMENT && "stream".equals(in.getLocalName())) {
                    break;
                } else if (event != XMLStreamConstants.START_ELEMENT) {
                    continue;
                } else if ("stream".equals(in.getLocalName())) {
                    send(out, "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                            + " id='" + streamIds.incrementAndGet() + "' from='localhost' version='1.0'><stream:features/>");
                } else if ("iq".equals(in.getLocalName())) {
                    String type = in.getAttributeValue(null, "type");
                    String id = in.getAttributeValue(null, "id");
                    String namespace = null;
                    String element = null;
                    Map<String, String> texts = new HashMap<>();
                    for (int depth = 1; depth > 0; ) {
                        int e = in.next();
                        if (e == XMLStreamConstants.START_ELEMENT) {
                            depth++;
                            element = in.getLocalName();
                            if (namespace == null) {
                                namespace = in.getNamespaceURI();
                            }
                        } else if (e == XMLStreamConstants.CHARACTERS) {
                            texts.merge(String.valueOf(element), in.getText(), String::concat);
                        } else if (e == XMLStreamConstants.END_ELEMENT) {
                            depth--;
                        }
                    }
                    if (!"jabber:iq:auth".equals(namespace)) {
                        answeredIqs.add(namespace);
                        send(out, "<iq type='result' id='" + id + "'/>");
                    } else if ("get".equals(type)) {
                        send(out, "<iq type='result' id='" + id + "'><query xmlns='jabber:iq:auth'>"
                                + "<username/><password/><resource/></query></iq>");
                    } else if (apiKey.equals(texts.get("password"))) {
                        user = texts.get("username");
                        users.put(user, out);
                        send(out, "<iq type='result' id='" + id + "'/>");
                    } else {
                        send(out, "<iq type='error' id='" + id + "'><error code='401' type='auth'>"
                                + "<not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
                    }
                }
            }
        } catch (Exception dropped) {
        } finally {
            if (user != null) {
                users.remove(user, out);
            }
        }
    }

    private static void send(Writer out, String xml) throws IOException {
        synchronized (out) {
            out.write(xml);
            out.flush();
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }
}
