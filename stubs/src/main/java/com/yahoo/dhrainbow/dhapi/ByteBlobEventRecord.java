/*
 * Small working replacement for the event batch library, which no registry serves:
 * an event that is an opaque run of bytes.
 */
package com.yahoo.dhrainbow.dhapi;

import java.nio.ByteBuffer;

public class ByteBlobEventRecord implements EventRecord {
  private final ByteBuffer data;

  public ByteBlobEventRecord(ByteBuffer data) {
    this.data = data;
  }

  public ByteBuffer getData() {
    return data.duplicate();
  }
}
