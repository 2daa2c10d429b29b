/*
 * Runs an IM session over a plain TCP socket: it connects to the first reachable host address,
 * wraps the socket streams in UTF-8 reader and writer objects, then starts a writer thread and a
 * reader thread. The writer thread opens the stream by queueing a `StreamOpen`, creating the pull
 * parser and releasing the `initOpenStreamSend` gate; it then writes queued elements in order. The
 * reader thread waits on that gate before pulling XML events and dispatching stanzas, features,
 * SASL replies and stream errors. Shutdown flags the reader done, closes the writer queue, closes
 * the socket, clears the reader, writer and auth state, and resets the gate for the next
 * connection.
 */
package com.ixmevan.im.tcp;

import com.ixmevan.im.JIMConnection;
import com.ixmevan.im.JIMException;
import com.ixmevan.im.PacketException;
import com.ixmevan.im.Syncing;
import com.ixmevan.im.packet.Element;
import com.ixmevan.im.packet.Packet;
import com.ixmevan.im.packet.PlainStreamElement;
import com.ixmevan.im.packet.StreamOpen;
import com.ixmevan.im.sasl.SASLStreamElements;
import com.ixmevan.im.util.AccessBlockingQueue;
import com.ixmevan.im.util.HostAddress;
import com.ixmevan.im.util.PacketParserUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 基于TCP套接字的IM连接
 * */
public class TCPConnection extends JIMConnection {

    private static final int QUEUE_SIZE = 500;
    /**
     * Holds the `id` attribute of the opening stream element that the reader thread receives in
     * the `tenschat:client` namespace.
     */
    private String connectionID = null;
    private boolean disconnectedButResumeable = false;
    /**
     * Volatile because the connecting or shutting-down thread writes it while both worker threads
     * read it to decide whether an I/O error should be reported or ignored.
     */
    private volatile boolean socketClosed = false;
    private Socket socket;
    private PacketWriter packetWriter;
    private PacketReader packetReader;
    private BlockingQueue<Packet> unacknowledgedStanzas;
    /**
     * Gate between the two threads: the writer reports success once the stream-open element is
     * queued and `packetReader.parser` exists. `parsePackets` waits on it so it never reads a null
     * parser, and `shutdown` re-inits it so a restarted reader waits again.
     */
    private final Syncing<Exception> initOpenStreamSend = new Syncing<>(this);
    private final Syncing<PacketException> streamResumedSyncing = new Syncing<>(this);
    private final Syncing<PacketException> streamEnabledSyncing = new Syncing<>(this);

    protected final TCPConnectionConfig config;

    public TCPConnection(TCPConnectionConfig config) {
        super(config);
        this.config = config;
    }

    /**
     * 连接Socket是否关闭
     *
     * @return 是否关闭
     */
    public boolean isSocketClosed() {
        return socketClosed;
    }

    /**
     * Connect internal.
     */
    @Override
    protected void connectInternal() throws JIMException, IOException {
        // `connectUsingConfig` opens the socket and starts both threads. The method then blocks
        // until the reader thread has processed the server features, or throws. `connected` is set
        // and listeners are notified only after that.
        connectUsingConfig();

        saslFeatureReceived.checkIfSuccessOrWaitOrThrow();

        connected = true;
        callConnectionConnectedListener();
    }

    /**
     * Shutdown.
     */
    @Override
    protected void shutdown() {
        shutdown(false);
    }

    /**
     * Login authentication.
     *
     * @throws PacketException          the packet exception
     * @throws JIMException             the connection exception
     * @throws IOException              the io exception
     */
    @Override
    protected synchronized void loginAuthentication() throws PacketException, JIMException, IOException {
        // Authenticate via SASL
        if (SASLAuthenticator.hasAuthMechanisms()) {
            // Authentication needs at least one mechanism that `SASLAuthenticator` can use;
            // otherwise login fails before any resource binding.
            SASLAuthenticator.authenticate(config.getUsername(), config.getPassword(),
                    config.isSecret(), config.getDomain(), config.getResource());
        } else {
            throw new JIMException("Not found SASL authentication mechanism available");
        }

        // Resource binding must follow successful authentication, and `afterSuccessfulLogin` runs
        // only after both have succeeded.
        bindResourceAndEstablishSession();
        afterSuccessfulLogin(false);
    }

    @Override
    protected void afterSuccessfulLogin(boolean resumed) throws JIMException.NotConnectedException {
        // Clears the resumable-disconnect flag on every successful login, resumed or not.
        disconnectedButResumeable = false;

        super.afterSuccessfulLogin(resumed);
    }

    private void connectUsingConfig() throws JIMException, IOException {
        try {
            // Any failure while resolving addresses is wrapped, so callers only see `JIMException`
            // or `IOException`.
            populateHostAddresses();
        } catch (Exception e1) {
            throw new JIMException(e1);
        }

        Iterator<HostAddress> iter = hostAddresses.iterator();
        List<HostAddress> failedAddresses = new LinkedList<>();
        // Tries the addresses in order with a 10-second connect timeout each, and stops at the
        // first success. For example, with addresses A and B: if A fails, its exception is stored
        // on A, A goes to `failedAddresses` and the loop continues; if B then connects,
        // `host`/`port` become B's and the loop breaks. If B also failed, a `ConnectionException`
        // listing A and B is thrown.
        while (iter.hasNext()) {
            Exception exception = null;
            HostAddress hostAddress = iter.next();
            String host = hostAddress.getHost();
            int port = hostAddress.getPort();

            try {
                // A fresh `Socket` is made for each attempt, so the field always ends up holding
                // the last one tried.
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 10000);
            } catch (Exception e) {
                exception = e;
            }

            if (exception != null) {
                hostAddress.setException(exception);

                failedAddresses.add(hostAddress);

                if (iter.hasNext()) {
                    // There are still other addresses to try
                    continue;
                }
                throw JIMException.ConnectionException.from(failedAddresses);
            }

            this.host = host;
            this.port = port;
            break;
        }

        // Cleared before the threads start so that their errors on the new socket are reported
        // rather than ignored as shutdown noise.
        socketClosed = false;
        initConnection();
    }

    private void initConnection() throws JIMException, IOException {
        // Computed before anything is created. On a reconnection the existing
        // `PacketWriter`/`PacketReader` objects are reused and only their threads are restarted
        // over the new reader and writer.
        final boolean initialConnection = packetReader == null || packetWriter == null;
        initReaderAndWriter();

        try {
            if (initialConnection) {
                packetWriter = new PacketWriter();
                packetReader = new PacketReader();
            }

            // Start the packet writer. This will open an XMPP stream to the server
            packetWriter.init();
            // Start the packet reader
            packetReader.init();
        } catch (JIMException e) {
            // On a start-up failure the half-built connection is torn down and close listeners are
            // told before the exception propagates.
            notifyDisconnect();

            throw e;
        }
    }

    /**
     * Disconnects from the server.
     */
    public synchronized void instantShutdown() {
        // An instant shutdown makes the writer thread drop any queued elements instead of flushing
        // them and sending the closing stream tag.
        shutdown(true);
    }

    /**
     * Stops the reader and writer, closes the socket and resets the connection state.
     */
    private void shutdown(boolean instant) {
        // Close down the readers and writers.
        if (packetReader != null) {
            // This only sets the reader's `done` flag; the reader thread exits when it next checks
            // the flag, or when the socket closes under it.
            packetReader.shutdown();
        }
        if (packetWriter != null) {
            // Waits for the writer thread to finish, unless the caller is that thread itself.
            packetWriter.shutdown(instant);
        }

        // Set before the socket is closed, so the exceptions the worker threads hit from the
        // closed socket are recognised and not reported as connection errors.
        this.socketClosed = true;

        try {
            socket.close();
        } catch (Exception e) {
            // ignore
        }

        // Reset the state flags.
        this.authenticated = false;
        this.connected = false;

        this.reader = null;
        this.writer = null;

        // Resets the gate so a reader started on the next connection waits for a new stream open.
        initOpenStreamSend.init();
    }

    private void initReaderAndWriter() throws JIMException, IOException {
        try {
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();

            // Initialize the reader and writer with the new plain socket streams
            writer = new OutputStreamWriter(os, "UTF-8");
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        } catch (IOException e) {
            // `IOException` passes through unchanged; any other failure is wrapped in
            // `JIMException`.
            throw e;
        } catch (Exception e) {
            throw new JIMException(e);
        }
    }

    /**
     * 发送一个建立IM网络流包头到服务器中，让服务器开始解析轻量级的xml格式协议
     *
     * @throws JIMException 连接异常（套接字未初始化）
     */
    private void openStream() throws JIMException {
        // `send` only queues the element. When this runs on the writer thread, the writer's own
        // loop writes the `StreamOpen` right after this method returns.
        send(new StreamOpen());

        try {
            // Replaces the reader's parser with a new one over the same `reader`. `parsePackets`
            // reads the `parser` field on every step, so after a SASL success it continues on the
            // fresh parser.
            packetReader.parser = PacketParserUtils.newXmppParser(reader);
        } catch (XmlPullParserException e) {
            throw new JIMException(e);
        }
    }

    @Override
    public void send(PlainStreamElement element) throws JIMException.NotConnectedException {
        // Plain stream elements and stanzas share one writer queue, so they go out in the order
        // they were sent.
        packetWriter.sendStreamElement(element);
    }

    @Override
    protected void sendPacketInternal(Packet packet) throws JIMException.NotConnectedException {
        packetWriter.sendStreamElement(packet);
    }

    /**
     * Notify disconnect.
     */
    private synchronized void notifyDisconnect() {
        // Make sure that disconnected will work even if this was never connected.
        instantShutdown();
        // Notify connection close
        callConnectionClose();
    }

    /**
     * Notify connection error.
     *
     * @param exception the exception
     */
    private synchronized void notifyConnectionError(Exception exception) {
        // Nothing to do if both the reader and the writer are already done.
        // Otherwise make sure that the socket is closed because the remote host may
        // already be unreachable.
        if ((packetReader == null || packetReader.done)
                && (packetWriter == null || packetWriter.done())) {
            return;
        }
        // Tears down before the error listener runs, so listeners see a closed connection.
        instantShutdown();
        callConnectionClosedOnErrorListener(exception);
    }

    /**
     * Nothing needs to happen here after features arrive on a plain TCP connection.
     */
    @Override
    protected void afterFeaturesReceived() throws JIMException.SecurityRequiredException, JIMException.NotConnectedException {
    }


    /**
     * 发送出站流元素
     * 该类是异步处理，它将所述数据封装到一个阻塞队列，它是由一个守护线程消费处理，以避免阻塞通话应用程序线程，且保留请求的顺序，而不必等待数据被发送线程就返回。
     */
    class PacketWriter {
        /**
         * The constant QUEUE_SIZE.
         */
        private static final int QUEUE_SIZE = 500;

        /**
         * 该队列用于发送到服务器的元素。
         */
        private final AccessBlockingQueue<Element> queue = new AccessBlockingQueue<>(QUEUE_SIZE, true);

        /**
         * 队列实际数据处理的线程。
         */
        private Thread writerThread;


        /**
         * 该标志指示是否立即关闭，不再发送队列中剩余的元素。
         */
        private volatile boolean instantShutdown;

        /**
         * Reported by the writer thread in its `finally`, so `shutdown(boolean)` can wait for the
         * thread to finish on every exit path.
         */
        private Syncing<JIMException.NoResponseException> shutdownDone = new Syncing<>(TCPConnection.this);

        /**
         * Non-null means the writer is done. It is volatile because callers, the writer thread and
         * `shutdown` read or write it from different threads.
         */
        private volatile Long shutdownTimestamp = null;

        void init() {
            // Resets the done state from any previous run before the new thread starts.
            shutdownDone.init();
            shutdownTimestamp = null;
            // Called on every init, pairing with the `queue.shutdown()` in `shutdown(boolean)`.
            queue.start();

            writerThread = new Thread() {
                public void run() {
                    writePackets();
                }
            };

            writerThread.setName("AIM Packet Writer (" + getConnectionCounter() + ")");
            // Daemon thread, so a stuck writer does not keep the process alive.
            writerThread.setDaemon(true);
            writerThread.start();
        }

        /**
         * 确定队列写入线程是否已完成。
         *
         * @return true, 如果写入线程已完成
         */
        private boolean done() {
            return shutdownTimestamp != null;
        }

        private void throwNotConnectedExceptionIfDoneAndResumptionNotPossible()
                throws JIMException.NotConnectedException {
            if (done()) {
                throw new JIMException.NotConnectedException();
            }
        }

        /**
         * 发送出站流元素。
         * 将要发送的元素放入阻塞队列中，被中断时重试。
         *
         * @param element
         * @throws JIMException.NotConnectedException 如果写入线程已关闭。
         */
        private void sendStreamElement(Element element) throws JIMException.NotConnectedException {
            // Refuses new elements once shutdown has begun. An interrupt during a blocking `put`
            // retries the put unless the writer is done by then.
            throwNotConnectedExceptionIfDoneAndResumptionNotPossible();
            boolean enqueued = false;
            while (!enqueued) {
                try {
                    queue.put(element);
                    enqueued = true;
                } catch (InterruptedException e) {
                    throwNotConnectedExceptionIfDoneAndResumptionNotPossible();
                }
            }
        }

        /**
         * 关闭写线程的队列，并等待写线程结束；写线程自己关闭时不等待。
         *
         * @param instant shutdown instantly
         */
        void shutdown(boolean instant) {
            // The flags are set before `queue.shutdown()`, so a writer thread woken from `take`
            // already sees `done()` as true and leaves its loop.
            instantShutdown = instant;
            shutdownTimestamp = System.currentTimeMillis();
            queue.shutdown();
            // When the writer thread itself triggers shutdown (through `notifyConnectionError`),
            // waiting on `shutdownDone` would wait on itself, so it returns at once.
            if (Thread.currentThread() == writerThread) {
                return;
            }
            try {
                // A `NoResponseException` from the wait is swallowed, so shutdown carries on even
                // if it is thrown.
                shutdownDone.checkIfSuccessOrWait();
            } catch (JIMException.NoResponseException e) {
            }
        }

        /**
         * 下一个流元素
         *
         * @return the element
         */
        private Element nextStreamElement() {
            Element element = null;
            try {
                // Blocks until an element arrives. An interrupt from shutting down the queue makes
                // this return null, and the caller loops to check `done()` again.
                element = queue.take();
            } catch (InterruptedException ie) {
                // The shutdown() method was called on queue, ignore
                queue.isShutdown();
            }
            return element;
        }

        /**
         * 维护传出流元素队列，直到队列写入线程完成。
         */
        private void writePackets() {
            try {
                try {
                    // The stream opening is the first element queued, so it is written before
                    // anything callers send.
                    openStream();
                    // From here the reader thread may start parsing.
                    initOpenStreamSend.reportSuccess();

                    while (!done()) {
                        Element element = nextStreamElement();
                        if (element == null) {
                            continue;
                        }
                        writer.write(element.toXML().toString());
                        // Flushes only when the queue has run empty, so back-to-back elements are
                        // batched into fewer socket writes.
                        if (queue.isEmpty())
                            writer.flush();
                    }
                    // On a graceful shutdown, whatever is still queued is written and the stream
                    // closing tag is sent. On an instant shutdown both steps are skipped.
                    if (!instantShutdown) {
                        // Send anything left in the queue
                        try {
                            while (!queue.isEmpty()) {
                                Element element = queue.remove();
                                writer.write(element.toXML().toString());
                            }
                            writer.flush();
                        } catch (Exception e) {
                            // 在关闭期间发生异常时，我们只是不在乎。
                        }

                        try {
                            writer.write("</stream:stream>");
                            writer.flush();
                        } catch (Exception e) {
                            // ignore
                        }

                        queue.clear();
                    }
                } catch (Exception e) {
                    // Errors after shutdown or on a closed socket are ignored
                    if (!done() && !isSocketClosed()) {
                        notifyConnectionError(e);
                    }
                    return;
                }
                try {
                    // Reached only on a normal exit; the error path returns earlier without
                    // closing the writer here.
                    writer.close();
                } catch (Exception e) {
                    // ignore
                }
            } finally {
                // Always signalled, so a thread blocked in `shutdown(boolean)` is released on both
                // the normal and the error path.
                shutdownDone.reportSuccess();
            }
        }

        /**
         * 将队列写入程序中的元素推送到未确认的消息队列
         */
        private void drainWriterQueueToUnacknowledgedStanzas() {
            List<Element> elements = new ArrayList<>(queue.size());
            queue.drainTo(elements);
            for (Element element : elements) {
                if (element instanceof Packet) {
                    unacknowledgedStanzas.add((Packet) element);
                }
            }
        }
    }

    /**
     * 从套接字读取XML流以返回格式良好的XML 或错误的元素。
     */
    class PacketReader {

        /**
         * The Parser.
         */
        private XmlPullParser parser;

        private Thread readerThread;
        /**
         * Volatile so the reader thread sees a `shutdown()` call made on another thread.
         */
        private volatile boolean done;

        /**
         * Starts the reader thread, which waits until the opening stream was sent and then parses incoming packets.
         *
         * @throws JIMException the connection exception
         */
        void init() throws JIMException {
            // Cleared before the thread starts so a reused reader does not exit at once.
            done = false;

            readerThread = new Thread() {
                public void run() {
                    parsePackets();
                }
            };
            readerThread.setName("AIM Packet Reader (" + getConnectionCounter() + ")");
            readerThread.setDaemon(true);
            readerThread.start();
        }

        /**
         * 用于关闭读取器以确保任何已接收的流数据已经正确处理。
         */
        void shutdown() {
            // Only sets the flag; the thread stops at its next loop check, and the socket closing
            // also unblocks a pending read.
            done = true;
        }


        /**
         * 解析服务器与客户端之间会话所需的所有网络流。
         */
        private void parsePackets() {
            Exception thrownException = null;
            try {
                // The parser does not exist until the writer has opened the stream.
                initOpenStreamSend.checkIfSuccessOrWait();
                int eventType = parser.getEventType();
                while (true) {
                    // Checked before each event, so a shutdown stops dispatch even while data is
                    // still arriving.
                    if (done) {
                        return;
                    }
                    // The server ended the document, so the connection is torn down and close
                    // listeners are told.
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        notifyDisconnect();
                        return;
                    }
                    if (eventType == XmlPullParser.START_TAG) {
                        switch (parser.getName()) {
                            case "message":
                            case "iq":
                                Packet packet;
                                try {
                                    // If a stanza fails to parse, the parser moves on by one event
                                    // and the loop goes on. `reportStanzaReceived` runs on the
                                    // success, exception and error paths alike.
                                    packet = PacketParserUtils.parseStanza(parser, TCPConnection.this);
                                } catch (Exception e) {
                                    // A stanza that can't be parsed is skipped
                                    try {
                                        eventType = parser.next();
                                    } finally {
                                        reportStanzaReceived();
                                    }
                                    continue;
                                } catch (Throwable t) {
                                    reportStanzaReceived();
                                    throw t;
                                }
                                reportStanzaReceived();
                                processPacket(packet);
                                break;
                            case "features":
                                parseFeatures(parser);
                                break;
                            // Parse the error packet in order stop the reception of packets and close the connection
                            case "error":
                                // A stream error ends the session: the outer catch passes it to
                                // `notifyConnectionError`.
                                throw new PacketException.StreamErrorException(PacketParserUtils.parseStreamError(parser));
                            case "success":
                                // The success text is read from the current parser before
                                // `openStream` replaces that parser.
                                SASLStreamElements.Success response = new SASLStreamElements.Success(parser.nextText());
                                // Open a new stream
                                openStream();

                                getSASLAuthentication().authenticated(response);
                                break;
                            case "failure":
                                // SASL authentication has failed.
                                String namespace = parser.getNamespace(null);
                                switch (namespace) {
                                    case "tsc:ietf:params:xml:ns:xmpp-sasl":
                                        SASLStreamElements.SASLFailure failure = PacketParserUtils.parseSASLFailure(parser);
                                        getSASLAuthentication().authenticationFailed(failure);
                                        break;
                                }
                                break;
                            case "stream":
                                // 记录服务器分配的连接ID
                                if("tenschat:client".equals(parser.getNamespace(null))) {
                                    connectionID = parser.getAttributeValue("", "id");
                                }
                                break;
                            case "challenge":
                                // The server is challenging (SASL) us for stronger authentication.
                                String storedKey = parser.getAttributeValue("", "storedKey");
                                getSASLAuthentication().challengeReceived(parser.nextText(), storedKey);
                                break;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // The server closed its stream element, so this side disconnects too.
                        if (parser.getName().equals("stream")) {
                            // Disconnect the connection
                            disconnect();
                        }
                    }
                    // Reached after every handled event, except a skipped unparsable stanza, which
                    // has already advanced.
                    eventType = parser.next();
                }
            } catch (Exception e) {
                // The exception can be ignored if the the connection is 'done'
                // or if the it was caused because the socket got closed
                if (!(done || isSocketClosed())) {
                    thrownException = e;
                }
            } finally {
                if (thrownException != null) {
                    notifyConnectionError(thrownException);
                }
            }
        }
    }

}
