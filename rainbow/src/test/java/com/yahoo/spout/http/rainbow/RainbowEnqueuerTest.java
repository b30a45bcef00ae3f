/*
 * Feeds encoded event batches to RainbowEnqueuer.enqueue with a proxy response that records the
 * status and headers it sets, and checks the status, the send delay and what reaches the event
 * queue. The cases cover a batch that fits, a batch refused whole with a delay, records of the
 * wrong kind, and bodies that fail to parse.
 */
package com.yahoo.spout.http.rainbow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.dhrainbow.batchutil.EventBatchBuilder;
import com.yahoo.dhrainbow.dhapi.AvroEventRecord;
import com.yahoo.dhrainbow.dhapi.ByteBlobEventRecord;
import com.yahoo.spout.http.EventQueue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class RainbowEnqueuerTest {
    /** Status and headers set on a response, under "status" and their names */
    private final Map<String, String> response = new HashMap<String, String>();

    /**
     * The map is cleared first so the status read back is this call's; a missing status makes
     * parseInt throw.
     */
    private int enqueue(RainbowEnqueuer enqueuer, EventQueue queue, ByteBuffer body) {
        response.clear();
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    // setStatus is stored under "status" and a header under its name; in both
                    // cases the value is the last argument.
                    response.put(method.getName().equals("setStatus") ? "status" : (String) args[0], String.valueOf(args[args.length - 1]));
                    return null;
                });
        // A null request is passed, since enqueue reads only the body and the queue.
        enqueuer.enqueue(body, queue, null, resp);
        return Integer.parseInt(response.get("status"));
    }

    private static ByteBuffer bytes(EventBatchBuilder builder) {
        // writeTo fills the 1 MiB buffer, and flip then sets the limit to the written end and the
        // position to 0, because the reader parses from position to limit and refuses trailing
        // bytes.
        ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
        builder.writeTo(buf);
        buf.flip();
        return buf;
    }

    @Test
    public void queuesWholeBatchesOrAsksForADelay() throws Exception {
        EventQueue queue = new EventQueue(5, null);
        RainbowEnqueuer avro = new RainbowEnqueuer(false);
        ByteBuffer batch = bytes(DHSimulator.buildAvroEventBatch("e-", 3));

        assertEquals(200, enqueue(avro, queue, batch));
        assertEquals(3, queue.size());
        // The same buffer reads again because EventBatchReader works on a duplicate; the three
        // records don't fit beside the queued three, so none are added and the response carries a
        // positive delay.
        assertEquals(429, enqueue(avro, queue, batch));
        assertTrue(Long.parseLong(response.get(RainbowEnqueuer.SEND_DELAY_HEADER)) > 0);
        assertEquals(3, queue.size());
        AvroEventRecord first = (AvroEventRecord) queue.poll();
        // The first record queued comes out first, with its name intact.
        assertEquals("e-0", first.getRecord().get("name").toString());
    }

    @Test
    public void readsByteBlobsWhenAskedTo() throws Exception {
        EventQueue queue = new EventQueue(5, null);
        ByteBuffer blobs = bytes(DHSimulator.buildEventBatch("b-", 2));

        // Byte blob records are refused by an Avro enqueuer before anything is offered, so the
        // same batch then queues in full with a blob enqueuer.
        assertEquals(400, enqueue(new RainbowEnqueuer(false), queue, blobs));
        assertEquals(200, enqueue(new RainbowEnqueuer(true), queue, blobs));
        ByteBuffer data = ((ByteBlobEventRecord) queue.poll()).getData();
        // The blob wraps its own body array, so position and remaining give the exact bytes.
        assertEquals("b-0", new String(data.array(), data.position(), data.remaining()));
    }

    @Test
    public void rejectsBodiesThatAreNotBatches() throws Exception {
        EventQueue queue = new EventQueue(5, null);
        ByteBuffer batch = bytes(DHSimulator.buildEventBatch("b-", 2));
        // Dropping the final byte makes the last record's stated length run past the data.
        batch.limit(batch.limit() - 1);

        // Five bytes are fewer than the nine-byte batch header, so the body is refused as not a
        // batch.
        assertEquals(400, enqueue(new RainbowEnqueuer(true), queue, ByteBuffer.wrap("hello".getBytes())));
        assertEquals(400, enqueue(new RainbowEnqueuer(true), queue, batch));
        // Neither refused body put anything in the queue.
        assertEquals(0, queue.size());
    }
}
