// Stand-in for the modified Smack 3.x XMPP client library that the app was built against (not
// served by any registry): a small XMPP client with only the members the app calls.
// It connects to the service name on port 5222, upgrades with STARTTLS (certificate chain and, when
// asked, host name checked), authenticates with SASL PLAIN, binds the resource, opens a session and
// then reads stanzas on its own thread, handing each to the listeners.
package com.lanvadex.v2.xmpp.smack;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.lanvadex.v2.xmpp.smack.packet.IQ;
import com.lanvadex.v2.xmpp.smack.packet.Message;
import com.lanvadex.v2.xmpp.smack.packet.Packet;
import com.lanvadex.v2.xmpp.smack.packet.PacketExtension;
import com.lanvadex.v2.xmpp.smack.provider.PacketExtensionProvider;
import com.lanvadex.v2.xmpp.smack.provider.ProviderManager;
import com.lanvadex.v2.xmpp.smack.util.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParser;

public class XMPPConnection {
    private static final String TAG = "XMPPConnection";
    private static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

    private final ConnectionConfiguration config;
    private final Map<PacketListener, Object> listeners = new ConcurrentHashMap<PacketListener, Object>();
    private Socket socket;
    private Writer writer;
    private XmlPullParser parser;
    private Thread readerThread;
    private volatile boolean connected;
    private volatile boolean authenticated;
    private final List<String> mechanisms = new ArrayList<String>();

    public XMPPConnection(ConnectionConfiguration config) {
        this.config = config;
    }

    public String getServiceName() {
        return config.getServiceName();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /** Listeners are keyed by themselves: adding one again replaces it. */
    public void addPacketListener(PacketListener listener, Object filter) {
        // The filter is stored but deliver never consults it, so in this stub each listener
        // receives every message and IQ packet, unlike Smack, which hands a listener only the
        // packets its PacketFilter accepts.
        listeners.put(listener, filter == null ? listener : filter);
    }

    public synchronized void connect() throws XMPPException {
        if (connected) return;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(config.getServiceName(), config.getPort()), 10000);
            openStream();
            boolean tls = readFeatures();
            if (tls && config.getSecurityMode() != ConnectionConfiguration.SecurityMode.disabled) {
                write("<starttls xmlns='" + NS_TLS + "'/>");
                if (!"proceed".equals(nextElement())) throw new XMPPException("STARTTLS refused");
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, config.getServiceName(), config.getPort(), true);
                if (config.isNotMatchingDomainCheckEnabled()) {
                    SSLParameters parameters = ssl.getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    ssl.setSSLParameters(parameters);
                }
                ssl.startHandshake();
                socket = ssl;
                openStream();
                readFeatures();
            } else if (config.getSecurityMode() == ConnectionConfiguration.SecurityMode.required) {
                throw new XMPPException("TLS required but not offered by the server");
            }
            connected = true;
        } catch (XMPPException e) {
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw new XMPPException("Connection to " + config.getServiceName() + " failed", e);
        }
    }

    public synchronized void login(String user, String password, String resource) throws XMPPException {
        if (!connected) throw new XMPPException("Not connected");
        // This stub authenticates only with SASL PLAIN and throws when SASL is disabled or PLAIN
        // is not offered, unlike Smack, which tries its other SASL mechanisms and can fall back to
        // non-SASL login.
        if (!config.isSASLAuthenticationEnabled() || !SASLAuthentication.isSupported("PLAIN") || !mechanisms.contains("PLAIN")) {
            throw new XMPPException("No usable SASL mechanism");
        }
        try {
            byte[] credentials = ("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8);
            write("<auth xmlns='" + NS_SASL + "' mechanism='PLAIN'>" + Base64.encodeToString(credentials, Base64.NO_WRAP) + "</auth>");
            if (!"success".equals(nextElement())) throw new XMPPException("SASL authentication failed");
            openStream();
            readFeatures();
            write("<iq type='set' id='bind_1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"
                    + StringUtils.escapeForXML(resource) + "</resource></bind></iq>");
            expectResult();
            write("<iq type='set' id='sess_1'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
            expectResult();
            write("<presence/>");
            authenticated = true;
            startReader();
        } catch (XMPPException e) {
            throw e;
        } catch (Exception e) {
            throw new XMPPException("Login failed", e);
        }
    }

    /**
     * When not connected or when the write fails, this stub logs and closes the connection without
     * throwing, unlike Smack 3.x, which throws IllegalStateException when sendPacket is called
     * while not connected.
     */
    public void sendPacket(Packet packet) {
        try {
            write(packet.toXML());
        } catch (IOException e) {
            Log.i(TAG, "send failed", e);
            close();
        }
    }

    public void disconnect() {
        try {
            // Only the stream end tag is sent here, whereas Smack's disconnect first sends an
            // unavailable presence before closing the stream.
            if (writer != null) write("</stream:stream>");
        } catch (IOException ignored) {
            // the stream is closed below either way
        }
        close();
    }

    private synchronized void close() {
        connected = false;
        authenticated = false;
        if (readerThread != null) readerThread.interrupt();
        readerThread = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
        socket = null;
        writer = null;
    }

    private void write(String xml) throws IOException {
        Writer w = writer;
        if (w == null) throw new IOException("Not connected");
        synchronized (w) {
            w.write(xml);
            w.flush();
        }
    }

    private void openStream() throws Exception {
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        write("<?xml version='1.0'?><stream:stream to='" + config.getServiceName()
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        while (parser.next() != XmlPullParser.START_TAG || !"stream".equals(parser.getName())) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new IOException("Stream closed");
        }
    }

    /** Reads the stream features; returns whether STARTTLS is offered. */
    private boolean readFeatures() throws Exception {
        if (!"features".equals(nextElement())) throw new XMPPException("No stream features");
        boolean tls = false;
        mechanisms.clear();
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if ("starttls".equals(parser.getName())) tls = true;
                if ("mechanism".equals(parser.getName())) mechanisms.add(parser.nextText());
            }
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new IOException("Stream closed");
        }
        return tls;
    }

    /** Moves to the next top-level element of the stream and returns its name. */
    private String nextElement() throws Exception {
        while (parser.next() != XmlPullParser.START_TAG) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT
                    || (parser.getEventType() == XmlPullParser.END_TAG && "stream".equals(parser.getName()))) {
                throw new IOException("Stream closed");
            }
        }
        return parser.getName();
    }

    private void expectResult() throws Exception {
        if (!"iq".equals(nextElement()) || !"result".equals(parser.getAttributeValue(null, "type"))) {
            throw new XMPPException("Request refused");
        }
        skip();
    }

    private void skip() throws Exception {
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new IOException("Stream closed");
        }
    }

    private void startReader() {
        final XmlPullParser in = parser;
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        String name = nextElement();
                        Packet packet = null;
                        if ("message".equals(name)) {
                            packet = parseMessage(in);
                        } else if ("iq".equals(name)) {
                            packet = parseIQ(in);
                        } else {
                            // Presence and all other stanzas are skipped here, so listeners never
                            // see presence packets in this stub, unlike Smack, which parses and
                            // delivers them.
                            skip();
                        }
                        if (packet != null) deliver(packet);
                    }
                } catch (Exception e) {
                    if (Thread.currentThread() == readerThread) {
                        Log.i(TAG, "connection closed: " + e);
                        close();
                    }
                }
            }
        }, "XMPP reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private void deliver(Packet packet) {
        for (PacketListener listener : listeners.keySet()) {
            try {
                listener.processPacket(packet);
            } catch (Exception e) {
                Log.w(TAG, "listener failed", e);
            }
        }
    }

    private static void readCommon(XmlPullParser in, Packet packet) {
        packet.setPacketID(in.getAttributeValue(null, "id"));
        packet.setTo(in.getAttributeValue(null, "to"));
        packet.setFrom(in.getAttributeValue(null, "from"));
    }

    private Message parseMessage(XmlPullParser in) throws Exception {
        Message message = new Message();
        readCommon(in, message);
        message.setTypeString(in.getAttributeValue(null, "type"));
        message.setCid(in.getAttributeValue(null, "cid"));
        message.setSid(in.getAttributeValue(null, "sid"));
        message.setChannel(in.getAttributeValue(null, "channel"));
        message.setNumItems(in.getAttributeValue(null, "num_items"));
        int depth = in.getDepth();
        while (!(in.next() == XmlPullParser.END_TAG && in.getDepth() == depth)) {
            if (in.getEventType() == XmlPullParser.END_DOCUMENT) throw new IOException("Stream closed");
            if (in.getEventType() != XmlPullParser.START_TAG || in.getDepth() != depth + 1) continue;
            Object provider = ProviderManager.getInstance().getExtensionProvider(in.getName(), in.getNamespace());
            if (provider instanceof PacketExtensionProvider) {
                PacketExtension extension = ((PacketExtensionProvider) provider).parseExtension(in);
                message.addExtension(extension);
            } else {
                skip();
            }
        }
        return message;
    }

    private IQ parseIQ(XmlPullParser in) throws Exception {
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return null;
            }
        };
        readCommon(in, iq);
        iq.setType(IQ.Type.fromString(in.getAttributeValue(null, "type")));
        skip();
        return iq;
    }
}
