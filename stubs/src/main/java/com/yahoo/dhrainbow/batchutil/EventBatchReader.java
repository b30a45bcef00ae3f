/*
 * Small working replacement for the event batch library, which no registry serves:
 * the read side of EventBatchBuilder.
 */
package com.yahoo.dhrainbow.batchutil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.yahoo.dhrainbow.dhapi.EventRecord;
import com.yahoo.dhrainbow.dhapi.Serializer;

public class EventBatchReader {
  /** The records of the batch between the buffer's position and its limit. */
  public static List<EventRecord> read(ByteBuffer batch) throws IOException {
    ByteBuffer in = batch.duplicate();
    if (in.remaining() < 9 || in.getInt() != EventBatchBuilder.MAGIC
        || in.get() >= EventBatchType.values().length) {
      throw new IOException("Not an event batch");
    }
    int count = in.getInt();
    if (count < 0) {
      throw new IOException("Bad record count " + count);
    }
    Serializer serializer = new Serializer();
    List<EventRecord> records = new ArrayList<EventRecord>();
    for (int i = 0; i < count; i++) {
      records.add(serializer.deserializeRecord(in));
    }
    if (in.hasRemaining()) {
      throw new IOException(in.remaining() + " bytes after the last record");
    }
    return records;
  }
}
