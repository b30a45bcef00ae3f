package com.yahoo.spout.http.rainbow;

import com.yahoo.spout.http.HttpSpoutCompat;

import java.net.URI;

/**
 * An HttpSpoutCompat that takes posted event batches and emits one tuple per record.
 */
public class RainbowSpoutCompat extends HttpSpoutCompat {
    private static final long serialVersionUID = 1L;

    /**
     * @param byteBlobs whether the batches hold byte blob records rather than Avro records
     */
    public RainbowSpoutCompat(URI serviceUri, boolean byteBlobs, String allowedAppIds) {
        super(serviceUri, new RainbowEnqueuer(byteBlobs), allowedAppIds);
    }
}
