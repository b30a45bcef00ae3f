/*
 * Small working replacement for the event batch library, which no registry serves:
 * an Avro schema under its name and version.
 */
package com.yahoo.dhrainbow.dhapi;

public class Schema {
  private final String name;
  private final String version;
  private final org.apache.avro.Schema avroSchema;

  public Schema(String name, String version, org.apache.avro.Schema avroSchema) {
    this.name = name;
    this.version = version;
    this.avroSchema = avroSchema;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public org.apache.avro.Schema getAvroSchema() {
    return avroSchema;
  }
}
