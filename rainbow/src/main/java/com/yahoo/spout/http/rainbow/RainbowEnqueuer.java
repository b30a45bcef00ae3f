package com.yahoo.spout.http.rainbow;

import backtype.storm.task.TopologyContext;

import com.yahoo.dhrainbow.batchutil.EventBatchReader;
import com.yahoo.dhrainbow.dhapi.AvroEventRecord;
import com.yahoo.dhrainbow.dhapi.ByteBlobEventRecord;
import com.yahoo.dhrainbow.dhapi.EventRecord;
import com.yahoo.spout.http.Enqueuer;
import com.yahoo.spout.http.EventQueue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a posted event batch into its records and queues them together, one event each:
 * 200 when they fit, 429 with X-Yahoo-Send-Delay when they don't, 400 when the body is
 * not a batch of the expected kind of record.
 */
public class RainbowEnqueuer implements Enqueuer {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(RainbowEnqueuer.class);
    public static final String SEND_DELAY_HEADER = "X-Yahoo-Send-Delay";
    /** The longest send delay asked of a client, in milliseconds */
    static final long MAX_SEND_DELAY_MS = 60000;

    private final boolean byteBlobs;

    public RainbowEnqueuer(boolean byteBlobs) {
        this.byteBlobs = byteBlobs;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void init(Map conf, TopologyContext context) {
    }

    @Override
    public void enqueue(ByteBuffer buffer, EventQueue queue, HttpServletRequest request, HttpServletResponse resp) {
        if (buffer == null) {
            resp.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        List<EventRecord> records;
        try {
            records = EventBatchReader.read(buffer);
        } catch (IOException e) {
            LOG.warn("Rejecting a body that is not an event batch: " + e.getMessage());
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        Class<?> expected = byteBlobs ? ByteBlobEventRecord.class : AvroEventRecord.class;
        for (EventRecord record : records) {
            if (!expected.isInstance(record)) {
                LOG.warn("Rejecting a batch holding a " + record.getClass().getSimpleName());
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
        }
        if (queue.offer(records)) {
            resp.setStatus(HttpServletResponse.SC_OK);
        } else {
            long delay = queue.calcDequeueDelayMS(records.size(), MAX_SEND_DELAY_MS);
            resp.setHeader(SEND_DELAY_HEADER, Long.toString(delay));
            resp.setStatus(429); //Too Many Requests: the queue is full
        }
    }
}
