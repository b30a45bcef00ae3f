/*
 * Small working replacement for the event batch library, which no registry serves:
 * an event, either an Avro record or a byte blob.
 */
package com.yahoo.dhrainbow.dhapi;

public interface EventRecord {
}
