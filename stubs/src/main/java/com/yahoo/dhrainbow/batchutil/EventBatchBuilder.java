/*
 * Small working replacement for the event batch library, which no registry serves.
 * A batch is: MAGIC (4 bytes), type (1 byte), record count (4 bytes), then the serialized
 * records one after another, each carrying its own kind and length (see dhapi.Serializer).
 */
package com.yahoo.dhrainbow.batchutil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.yahoo.dhrainbow.dhapi.Serializer;

public class EventBatchBuilder {
  public static final int MAGIC = 0x45564254;
  private final EventBatchType type;
  private final List<byte[]> records = new ArrayList<byte[]>();

  public EventBatchBuilder(EventBatchType type) {
    this.type = type;
  }

  /** Adds the serialized record that starts at offset in buf. */
  public void add(ByteBuffer buf, int offset) {
    int length = Serializer.HEADER_SIZE + buf.getInt(offset + 1);
    byte[] record = new byte[length];
    ByteBuffer src = buf.duplicate();
    src.position(offset);
    src.get(record);
    records.add(record);
  }

  public void writeTo(ByteBuffer out) {
    out.putInt(MAGIC).put((byte) type.ordinal()).putInt(records.size());
    for (byte[] record : records) {
      out.put(record);
    }
  }
}
