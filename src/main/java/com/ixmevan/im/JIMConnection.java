/*
 * Base class for a client connection to an IM server. It holds the shared state that subclasses
 * fill in through connectInternal, loginAuthentication, sendPacketInternal and shutdown. A caller
 * runs connect, which reinitialises the authentication state and then connects; login then checks
 * the connection and login state and authenticates. Incoming stream features go through
 * parseFeatures into a feature map and report success on the two Syncing objects, which
 * bindResourceAndEstablishSession checks before sending Bind and Session requests. Received
 * packets pass through processPacket, which hands messages to the Messenger, module IQs to the
 * module registered for their namespace, and everything else to a single-thread executor that
 * feeds the packet collectors.
 */
package com.ixmevan.im;

import com.ixmevan.im.JIMException.AlreadyLoggedInException;
import com.ixmevan.im.JIMException.NotConnectedException;
import com.ixmevan.im.JIMException.SecurityRequiredException;
import com.ixmevan.im.filter.PacketFilter;
import com.ixmevan.im.filter.PacketIDFilter;
import com.ixmevan.im.module.Module;
import com.ixmevan.im.packet.Bind;
import com.ixmevan.im.packet.IQ;
import com.ixmevan.im.packet.Mechanisms;
import com.ixmevan.im.packet.Message;
import com.ixmevan.im.packet.Packet;
import com.ixmevan.im.packet.PacketExtension;
import com.ixmevan.im.packet.PlainStreamElement;
import com.ixmevan.im.packet.Session;
import com.ixmevan.im.util.HostAddress;
import com.ixmevan.im.util.PacketParserUtils;
import com.ixmevan.im.xml.XmlUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 即时通讯
 */
public abstract class JIMConnection implements Connection {
    
    static {
        JIMConfiguration.getVersion();
    }
    
    /**
     * Shared across all connections. Each instance takes the next value, starting at 0, into
     * connectionCounterValue, which is used only to name its executor threads.
     */
    private static final AtomicInteger connectionCounter = new AtomicInteger(0);
    
    /**
     * The host of the IM server
     */
    protected String host;
    
    /**
     * Filled by populateHostAddresses with a single entry built from the configuration, not from
     * the host and port fields of this class.
     */
    protected List<HostAddress> hostAddresses;
    
    /**
     * The port of the IM server
     */
    protected int port;
    
    protected Reader reader;

    protected Writer writer;
    
    protected boolean connected = false;
    
    protected final Lock connectionLock = new ReentrantLock();
    
    /**
     * Starts from the global default. NoResponseException reads it back through
     * getPacketReplyTimeout to build its message.
     */
    private long packetReplyTimeout = JIMConfiguration.getDefaultPacketReplyTimeout();

    /**
     * The connection configure
     */
    protected final ConnectionConfig config;
    
    /**
     * Set to true in afterSuccessfulLogin before any listener is told, so listeners already see
     * isAuthenticated as true; login refuses to run while it is true.
     */
    protected boolean authenticated = false;
    
    /**
     * parseFeatures reports success here once a features stanza offers bind, and
     * bindResourceAndEstablishSession checks it before reading the feature map; initAuth
     * reinitialises it on every connect and login.
     */
    protected final Syncing<JIMException> lastFeaturesReceived = new Syncing<JIMException>(this);
    
    /**
     * parseFeatures reports success here when the mechanisms feature is present; initAuth
     * reinitialises it together with the other Syncing.
     */
    protected final Syncing<JIMException> saslFeatureReceived = new Syncing<JIMException>(this);
    
    /**
     * Declared before executorService so the value already exists when field initialisation builds
     * the thread factory that uses it.
     */
    protected final int connectionCounterValue = connectionCounter.getAndIncrement();
    
    /**
     * One worker thread with a bounded queue of 100, so queued notifications run one at a time in
     * submission order. Under ThreadPoolExecutor's default policy, a submit that finds the queue
     * full throws RejectedExecutionException in the caller of processPacket.
     */
    private final ThreadPoolExecutor executorService = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(100), new ExecutorThreadFactory(connectionCounterValue));
    
    protected SASLAuthentication SASLAuthenticator = new SASLAuthentication(this);
    
    /**
     * Keyed by XmlUtils.generateKey of element name and namespace; getFeature and addStreamFeature
     * must build the key the same way for lookups to match.
     */
    protected final Map<String, PacketExtension> streamFeatures = new HashMap<String, PacketExtension>();
    
    /**
     * A concurrent queue, because collectors are added and removed from caller threads while the
     * executor thread iterates over it; that iteration does not fail on concurrent change.
     */
    private final Collection<PacketCollector> collectors = new ConcurrentLinkedQueue<PacketCollector>();
    
    /**
     * Holds one module per namespace; processModulePacket routes IQ packets here by their child
     * element namespace.
     */
    private final Map<String, Module<IQ>> moduleMultiDelegate = new ConcurrentHashMap<String, Module<IQ>>();
    
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified. Adding the
     * same listener twice keeps a single entry.
     */
    protected final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<ConnectionListener>();
    
    private Messenger messenger = Messenger.getInstance();

    protected JIMConnection(ConnectionConfig config) {
        this.config = config;
    }
    
    public void setSysid(String sysid) {
        this.config.setSysId(sysid);
    }
    
    @Override
    public ConnectionConfig getConfig() {
        return config;
    }
    
    /**
     * Builds the host address list from the configured host and port.
     *
     * @throws Exception if no host is configured.
     */
    protected void populateHostAddresses() throws Exception {
        // Reads host and port from the configuration; without a host this fails before any list is
        // built.
        if (config.host == null) 
            throw new Exception("Not found host");
        
        hostAddresses = new ArrayList<HostAddress>(1);
        hostAddresses.add(new HostAddress(config.host, config.port));
    }
    
    protected Lock getConnectionLock() {
        return connectionLock;
    }
    
    protected SASLAuthentication getSASLAuthentication() {
        return SASLAuthenticator;
    }
    
    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public int getPort() {
        return this.port;
    }
    
    @Override
    public final boolean isConnected() {
        return connected;
    }
    
    @Override
    public final boolean isAuthenticated() {
        return this.authenticated;
    }
    
    @Override
    public long getPacketReplyTimeout() {
        return packetReplyTimeout;
    }
    
    @Override
    public void setPacketReplyTimeout(long timeout) {
        this.packetReplyTimeout = timeout;
    }
    
    @Override
    public PacketCollector createPacketCollector(PacketFilter packetFilter) {
        PacketCollector collector = new PacketCollector(this, packetFilter);
        
        // Add the collector to the list of active PacketCollectors.
        collectors.add(collector);
        return collector;
    }

    @Override
    public PacketCollector createPacketCollectorAndSend(PacketFilter packetFilter, Packet packet)
                    throws NotConnectedException {  
        // The collector is registered before the packet goes out, so a reply that arrives at once
        // is still caught. If sending throws, the collector is cancelled and the same exception is
        // rethrown, so the caller never holds a collector for a packet that was not sent.
        PacketCollector collector = createPacketCollector(packetFilter);
        try {
            sendPacket(packet);
            return collector;
        } catch (NotConnectedException | RuntimeException e) {
            collector.cancel();
            throw e;
        }
    }
    
    @Override
    public void removePacketCollector(PacketCollector collector) {
        collectors.remove(collector);
    }
    
    @Override
    public void addModule(Module<IQ> module) {
        // A null module is ignored. The module is activated with this connection before it is
        // registered, and a second module with the same namespace replaces the first in the map.
        if (module != null) {
            module.activate(this);
            moduleMultiDelegate.put(module.moduleNamespace(), module);
        }
    }
    
    @Override
    public Module<IQ> getModule(String namespace) {
        return moduleMultiDelegate.get(namespace);
    }
    
    @SuppressWarnings("unchecked")
    private void processModulePacket(IQ packet) {
        if (packet == null) 
            return;
        
        String namespace = packet.getChildElementNamespace();
        if (namespace == null) 
            return;
        
        // Packets without a child namespace are dropped silently. A namespace with no registered
        // module is only printed to standard output, and the packet goes no further.
        Module<IQ> module = moduleMultiDelegate.get(namespace);
        if (module != null) {
            module.connectionDidReceived(this, packet); //接收到包
        } else {
            System.out.println(".........Not find module name -> " + namespace);
        }
    }
    
    @Override
    public void sendPacket(Packet packet) throws NotConnectedException {
        // Null is rejected with IllegalArgumentException before the connection check, so a null
        // packet fails even when disconnected.
        if (packet == null) {
            throw new IllegalArgumentException("Packet must not be null");
        }
        throwNotConnectedExceptionIfAppropriate();
        sendPacketInternal(packet);
    }
    
    public void addConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener == null) {
            return;
        }
        // Add the listener to the connection listeners list
        connectionListeners.add(connectionListener);
    }
    
    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }
    
    /**
     * Returns all ConnectionListeners of this Connection.
     * 
     * @return all ConnectionListeners of this Connection.
     */
    protected Collection<ConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }
    
    /**
     * 连接成功
     */
    protected void callConnectionConnectedListener() {
        for (ConnectionListener listener : getConnectionListeners()) {
            listener.connected(this);
        }
    }
    
    /**
     * 关闭连接
     */
    protected void callConnectionClose() {
        // Unlike callConnectionClosedListener, this does not catch exceptions, so one failing
        // listener stops the loop and the exception reaches the caller.
        for (ConnectionListener listener : getConnectionListeners()) {
            listener.disconnect();
        }
    }
    
    /**
     * 认证成功
     */
    @SuppressWarnings("unchecked")
    protected void callConnectionAuthenticatedListener() {
        // Notification order is connection listeners first, then every registered module, then the
        // Messenger if one exists.
        for (ConnectionListener listener : getConnectionListeners()) {
            listener.authenticated(this);
        }
        //Modules
        for (Module<IQ> module : moduleMultiDelegate.values()) {
            module.connectionDidAuthenticate(this);
        }
        //Message
        if (messenger != null) 
            messenger.connectionDidAuthenticate(this);
    }
    
    /**
     * 连接关闭
     */
    void callConnectionClosedListener() {
        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.disconnect();
            } catch (Exception e) {
                // Catch any exceptions so other listeners can be notified
                // of connection closing
            }
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public final <F extends PacketExtension> F getFeature(String element, String namespace) {
        // Looks up by the same generated key that addStreamFeature stores under. The cast is
        // unchecked, so asking for the wrong extension type fails with ClassCastException at the
        // caller's assignment.
        return (F) streamFeatures.get(XmlUtils.generateKey(element, namespace));
    }
    
    @Override
    public final boolean hasFeature(String element, String namespace) {
        return getFeature(element, namespace) != null;
    }
    
    private void addStreamFeature(PacketExtension feature) {
        String key = XmlUtils.generateKey(feature.getElementName(), feature.getNamespace());
        streamFeatures.put(key, feature);
    }
    
    protected void bindResourceAndEstablishSession() throws PacketException, IOException, JIMException {
        // Checks the features signal that parseFeatures reports once bind is offered, because the
        // feature checks below read the map that parseFeatures fills.
        lastFeaturesReceived.checkIfSuccessOrWait();

        if (!hasFeature("bind", "tsc:ietf:params:xml:ns:xmpp-bind")) {
            throw new JIMException.ResourceBindingNotOfferedException();
        }

        // Each request goes out with a collector filtered on its packet ID, and nextResultOrThrow
        // waits for the matching reply. The session request is sent only if the server advertised
        // it, whereas a missing bind feature has already failed above.
        Bind bind = Bind.newSet(config);
        createPacketCollectorAndSend(new PacketIDFilter(bind), bind).nextResultOrThrow();
        if (hasFeature("session", "tsc:ietf:params:xml:ns:xmpp-session")) {
            Session session = new Session();
            createPacketCollectorAndSend(new PacketIDFilter(session), session).nextResultOrThrow();
        }
    }
    
    /**
     * Marks the connection as authenticated and notifies listeners.
     *
     * @throws NotConnectedException
     */
    protected void afterSuccessfulLogin(final boolean resumed) throws NotConnectedException {
        this.authenticated = true;
        callConnectionAuthenticatedListener();
    }
    
    protected void callConnectionClosedOnErrorListener(Exception e) {
        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.connectionClosedOnError(e);
            } catch (Exception e2) {
                // Ignore any exception so the remaining listeners
                // are still notified
            }
        }
    }
    
    protected void throwNotConnectedExceptionIfAppropriate() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
    }

    protected void throwAlreadyLoggedInExceptionIfAppropriate() throws AlreadyLoggedInException {
        if (isAuthenticated()) {
            throw new AlreadyLoggedInException();
        }
    }
    
    /**
     * Connect
     * @throws JIMException
     * @throws IOException
     * @throws PacketException 
     */
    public void connect() throws IOException, JIMException, PacketException {
        // initAuth runs before connectInternal so the SASL state and both feature signals start
        // fresh for this connection attempt.
        initAuth(); //初始化登录信息
        connectInternal(); //IM Connect
    }
    
    private void initAuth() {
        SASLAuthenticator.init();
        saslFeatureReceived.init();
        lastFeaturesReceived.init();
    }
    
    public synchronized void disconnect() throws NotConnectedException {
        // Synchronized, so concurrent disconnect calls run shutdown one after the other. Calling
        // it while not connected throws instead of doing nothing.
        if (!isConnected())
            throw new NotConnectedException();
        
        shutdown();
    }
    
    public void login() throws PacketException, JIMException, IOException {
        // Both checks run before initAuth, so a refused login leaves the existing authentication
        // state untouched.
        throwNotConnectedExceptionIfAppropriate(); // 是否连接
        throwAlreadyLoggedInExceptionIfAppropriate(); // 是否已经登录
        initAuth();
        loginAuthentication(); // IM 登录
    }

    /**
     * Parses the features (available stream elements) from the XML parser.
     *
     * @param parser the XML parser, positioned at the start of the message bundle.
     * @throws XmlPullParserException if an exception occurs while parsing the message bundle.
     * @throws IOException
     * @throws JIMException
     */
    protected final void parseFeatures(XmlPullParser parser) throws XmlPullParserException, IOException, JIMException {
        // This is the depth of the features element. Its direct children sit one level deeper, and
        // its own end tag returns to this depth, which ends the loop.
        final int initialDepth = parser.getDepth();
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == initialDepth + 1) {
                final String name = parser.getName();
                PacketExtension streamFeature = null;
                // Only session, bind and mechanisms are recorded; any other direct child, and
                // anything nested deeper, is read past without effect.
                switch (name) {
                case "session":
                    streamFeature = Session.Feature.INSTANCE;
                    break;
                case "bind":
                    streamFeature = Bind.Feature.INSTANCE;
                    break;
                case "mechanisms":
                    streamFeature = new Mechanisms(PacketParserUtils.parseMechanisms(parser));
                    break;
                }
                if (streamFeature != null) {
                    this.addStreamFeature(streamFeature);
                }
            } 
            else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                // Both signals are checked only after the whole features element is read, so a
                // single stanza can report SASL, bind or both. afterFeaturesReceived then gives
                // subclasses a hook before the method returns.
                if (hasFeature("mechanisms", "urn:ietf:params:xml:ns:xmpp-sasl")) {
                    saslFeatureReceived.reportSuccess();
                }
                if (hasFeature("bind", "tsc:ietf:params:xml:ns:xmpp-bind")) {
                    // Report success for last features stanza
                    lastFeaturesReceived.reportSuccess();
                }
                afterFeaturesReceived();
                break;
            }
        }
    }
    
    protected void invokePacketCollectorsAndNotifyRecvListeners(final Packet packet) {
        for (PacketCollector collector : collectors) {
            collector.processPacket(packet);
        }
    }

    protected void processPacket(Packet packet) {
        if (packet == null) {
            return;
        }
        // Messages and module IQs are handled on the calling thread and never reach the collectors
        // through this path. All other packets, including module-flagged packets that are not IQs,
        // go to the executor for the collectors.
        if (packet instanceof Message) {
            if (messenger != null) 
                messenger.filterReceivedMessage((Message)packet);
        } else if (packet.isModule() && packet instanceof IQ) {
            processModulePacket((IQ)packet); 
        } else {
            executorService.submit(new ListenerNotification(packet)); 
        }
    }

    /**
     * Milliseconds since the epoch of the last reportStanzaReceived call; it stays 0 until the
     * first call.
     */
    private long lastStanzaReceived;
    
    public long getLastStanzaReceived() {
        return lastStanzaReceived;
    }
    
    protected void reportStanzaReceived() {
        lastStanzaReceived = System.currentTimeMillis();
    }
    
    /**
     * Called after the stream features have been parsed.
     *
     * @throws SecurityRequiredException
     * @throws NotConnectedException
     */
    protected void afterFeaturesReceived() throws SecurityRequiredException, NotConnectedException {
        // Default implementation does nothing
    }
    
    /**
     * Returns the connection counter; this implementation always returns 0.
     *
     * @return 0
     */
    @Override
    public int getConnectionCounter() {
        return 0;
    }
    
    protected abstract void connectInternal() throws IOException, JIMException, PacketException;
    
    protected abstract void loginAuthentication() throws PacketException, JIMException, IOException;
    
    protected abstract void sendPacketInternal(Packet packet) throws NotConnectedException;
    
    protected abstract void shutdown();
    
    /**
     * Sends the specified element to the server.
     *
     * @param element the element to send.
     * @throws NotConnectedException
     */
    @Override
    public abstract void send(PlainStreamElement element) throws NotConnectedException;
    
    /**
     * A ThreadFactory that creates the daemon threads delivering received packets to the collectors.
     */
    private static final class ExecutorThreadFactory implements ThreadFactory {
        private int count = 0;
        private final int connectionCounterValue;

        private ExecutorThreadFactory(int connectionCounterValue) {
            this.connectionCounterValue = connectionCounterValue;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // For example, the first thread of the connection with counter value 3 is named "IM
            // Executor Service 0 (3)". Daemon status means a pending notification does not keep
            // the JVM running.
            Thread thread = new Thread(runnable, "IM Executor Service " + count++ + " (" + connectionCounterValue + ")");
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Delivers a received packet to all active packet collectors.
     */
    private class ListenerNotification implements Runnable {
        private final Packet packet;

        public ListenerNotification(Packet packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            invokePacketCollectorsAndNotifyRecvListeners(packet);
        }
    }
}
