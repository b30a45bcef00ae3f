/*
 * Small working replacement for the event batch library, which no registry serves:
 * an event that is an Avro record of a named, versioned schema.
 */
package com.yahoo.dhrainbow.dhapi;

import org.apache.avro.generic.GenericRecord;

public class AvroEventRecord implements EventRecord {
  private final Schema schema;
  private final GenericRecord record;

  public AvroEventRecord(Schema schema, GenericRecord record) {
    this.schema = schema;
    this.record = record;
  }

  public Schema getSchema() {
    return schema;
  }

  public GenericRecord getRecord() {
    return record;
  }
}
