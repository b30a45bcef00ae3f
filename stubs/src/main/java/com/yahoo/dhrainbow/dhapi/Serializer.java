/*
 * Small working replacement for the event batch library, which no registry serves.
 * A serialized record is: kind (1 byte), body length (4 bytes), body. A byte blob's body is
 * its bytes; an Avro record's body is its schema name and version (modified UTF-8) and then
 * the record in Avro's binary encoding.
 */
package com.yahoo.dhrainbow.dhapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;

public class Serializer {
  public static final byte BYTE_BLOB = 1;
  public static final byte AVRO = 2;
  public static final int HEADER_SIZE = 5;

  /** Writes the record at the buffer's position and moves the position past it. */
  public void serializeRecord(EventRecord record, ByteBuffer buf) throws IOException {
    buf.put(serialize(record));
  }

  public byte[] serialize(EventRecord record) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    byte kind;
    if (record instanceof ByteBlobEventRecord) {
      kind = BYTE_BLOB;
      ByteBuffer data = ((ByteBlobEventRecord) record).getData();
      out.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
    } else {
      kind = AVRO;
      AvroEventRecord avro = (AvroEventRecord) record;
      out.writeUTF(avro.getSchema().getName());
      out.writeUTF(avro.getSchema().getVersion());
      BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(out, null);
      new GenericDatumWriter<GenericRecord>(avro.getSchema().getAvroSchema()).write(avro.getRecord(), encoder);
      encoder.flush();
    }
    out.flush();
    return ByteBuffer.allocate(HEADER_SIZE + body.size()).put(kind).putInt(body.size()).put(body.toByteArray()).array();
  }

  /** Reads the record at the buffer's position and moves the position past it. */
  public EventRecord deserializeRecord(ByteBuffer buf) throws IOException {
    if (buf.remaining() < HEADER_SIZE) {
      throw new IOException("Truncated record header");
    }
    byte kind = buf.get();
    int length = buf.getInt();
    if (length < 0 || length > buf.remaining()) {
      throw new IOException("Record length " + length + " past the end of the data");
    }
    byte[] body = new byte[length];
    buf.get(body);
    if (kind == BYTE_BLOB) {
      return new ByteBlobEventRecord(ByteBuffer.wrap(body));
    }
    if (kind != AVRO) {
      throw new IOException("Unknown record kind " + kind);
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
    Schema schema = SchemaCache.getInstance().lookup(in.readUTF(), in.readUTF());
    GenericRecord record = new GenericDatumReader<GenericRecord>(schema.getAvroSchema())
        .read(null, DecoderFactory.get().directBinaryDecoder(in, null));
    return new AvroEventRecord(schema, record);
  }
}
