/*
 * Frames each event record for Kryo as a 4-byte length followed by the bytes the event library's
 * serializer produces, and reads a frame back in the same order. Checked IOExceptions from that
 * serializer are rethrown as KryoException.
 */
package com.yahoo.spout.http.rainbow;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.yahoo.dhrainbow.dhapi.EventRecord;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Kryo serializer for AvroEventRecord and ByteBlobEventRecord, through the batch library's serializer.
 */
public class KryoEventRecord extends Serializer<EventRecord> {
    private final com.yahoo.dhrainbow.dhapi.Serializer serializer = new com.yahoo.dhrainbow.dhapi.Serializer();

    @Override
    public void write(Kryo kryo, Output output, EventRecord record) {
        try {
            byte[] bytes = serializer.serialize(record);
            // The length prefix lets read take exactly one record's bytes: a 12-byte record is
            // written as the int 12 and then its 12 bytes.
            output.writeInt(bytes.length);
            output.writeBytes(bytes);
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }

    @Override
    public EventRecord read(Kryo kryo, Input input, Class<EventRecord> type) {
        try {
            // readInt must run before readBytes, since its value is the number of bytes to take.
            return serializer.deserializeRecord(ByteBuffer.wrap(input.readBytes(input.readInt())));
        } catch (IOException e) {
            throw new KryoException(e);
        }
    }
}
