package com.ixmevan.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixmevan.im.filter.PacketIDFilter;
import com.ixmevan.im.module.ModulePing;
import com.ixmevan.im.packet.IQ;
import com.ixmevan.im.packet.Packet;
import com.ixmevan.im.tcp.TCPConnection;
import com.ixmevan.im.tcp.TCPConnectionConfig;
import com.ixmevan.im.util.AccessBlockingQueue;
import com.ixmevan.im.util.PacketParserUtils;

import java.io.StringReader;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * The rules the login and messaging jobs rest on: waits end at the reply timeout, a reply with an
 * error fails the request, only IQs of a registered module go to modules, and shutting the write
 * queue down wakes the writer.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

    private final TCPConnection connection = new TCPConnection(new TCPConnectionConfig("127.0.0.1", 1, "ixmevan", "r"));

    private Packet parse(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.newXmppParser(new StringReader(xml));
        parser.next();
        return PacketParserUtils.parseStanza(parser, connection);
    }

    @Test
    public void repliesAreWaitedForUntilTheTimeoutAndErrorsFailTheRequest() throws Exception {
        connection.setPacketReplyTimeout(100);
        Syncing<JIMException> features = new Syncing<>(connection);
        long start = System.currentTimeMillis();
        try {
            features.checkIfSuccessOrWaitOrThrow();
            fail();
        } catch (JIMException.NoResponseException expected) {
            assertTrue(System.currentTimeMillis() - start >= 90);
        }
        features.reportSuccess();
        features.checkIfSuccessOrWait();

        IQ request = new IQ("query", "tsc:test");
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request));
        collector.processPacket(parse("<iq type='result' id='other'/>"));
        collector.processPacket(parse("<iq type='error' id='" + request.getPacketID()
                + "'><error type='cancel'><item-not-found/><text>gone</text></error></iq>"));
        try {
            collector.nextResultOrThrow();
            fail();
        } catch (PacketException.ErrorException expected) {
            assertEquals("Error cancel: item-not-found - gone", expected.getMessage());
        }
        try {
            connection.createPacketCollector(new PacketIDFilter(request)).nextResultOrThrow();
            fail();
        } catch (JIMException.NoResponseException expected) {
            // nothing came
        }
    }

    @Test
    public void onlyIQsOfARegisteredModuleAreModulePackets() throws Exception {
        connection.addModule(ModulePing.getInstance());
        assertTrue(parse("<iq type='get' id='p'><ping xmlns='tsc:ping'/></iq>").isModule());
        assertFalse(parse("<iq type='get' id='q'><query xmlns='tsc:other'/></iq>").isModule());
        assertFalse(parse("<message type='chat' id='m'><body>x</body></message>").isModule());
    }

    @Test
    public void shutdownWakesABlockedTake() throws Exception {
        AccessBlockingQueue<String> queue = new AccessBlockingQueue<>(2, true);
        AtomicReference<Exception> woken = new AtomicReference<>();
        Thread taker = new Thread(() -> {
            try {
                queue.take();
            } catch (InterruptedException e) {
                woken.set(e);
            }
        });
        taker.start();
        Thread.sleep(100);
        queue.shutdown();
        taker.join(1000);
        assertTrue(woken.get() instanceof InterruptedException);
        queue.start();
        queue.put("next");
        assertEquals("next", queue.take());
    }
}
