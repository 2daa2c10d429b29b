package com.ixmevan.im;

import com.ixmevan.im.filter.PacketFilter;
import com.ixmevan.im.packet.Packet;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 数据包收集器: keeps the received packets that its filter accepts until they are taken. When
 * full, the oldest packet is dropped.
 */
public class PacketCollector {

    private final Connection connection;
    private final PacketFilter packetFilter;
    private final ArrayBlockingQueue<Packet> resultQueue =
            new ArrayBlockingQueue<>(JIMConfiguration.getPacketCollectorSize());
    private boolean cancelled;

    protected PacketCollector(Connection connection, PacketFilter packetFilter) {
        this.connection = connection;
        this.packetFilter = packetFilter;
    }

    /**
     * Stops collecting and removes this collector from its connection.
     */
    public synchronized void cancel() {
        if (!cancelled) {
            cancelled = true;
            connection.removePacketCollector(this);
        }
    }

    protected void processPacket(Packet packet) {
        if (packet != null && packetFilter.accept(packet)) {
            while (!resultQueue.offer(packet)) {
                resultQueue.poll();
            }
        }
    }

    /**
     * Waits up to the packet reply timeout for the next packet, then cancels this collector.
     *
     * @throws JIMException.NoResponseException if no packet came.
     * @throws PacketException.ErrorException if the packet carries an error.
     */
    @SuppressWarnings("unchecked")
    public <P extends Packet> P nextResultOrThrow() throws JIMException.NoResponseException, PacketException.ErrorException {
        Packet result = null;
        try {
            result = resultQueue.poll(connection.getPacketReplyTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // no result
        } finally {
            cancel();
        }
        if (result == null) {
            throw new JIMException.NoResponseException(connection);
        }
        PacketException.ErrorException.ifHasErrorThenThrow(result);
        return (P) result;
    }
}
