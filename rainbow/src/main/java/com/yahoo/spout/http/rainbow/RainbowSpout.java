package com.yahoo.spout.http.rainbow;

import com.yahoo.spout.http.HttpSpout;

import java.net.URI;

/**
 * An HttpSpout that takes posted event batches and emits one tuple per record.
 */
public class RainbowSpout extends HttpSpout {
    private static final long serialVersionUID = 1L;

    /**
     * @param byteBlobs whether the batches hold byte blob records rather than Avro records
     */
    public RainbowSpout(URI serviceUri, boolean byteBlobs, String allowedAppIds) {
        super(serviceUri, new RainbowEnqueuer(byteBlobs), allowedAppIds);
    }
}
