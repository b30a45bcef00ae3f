/*
 * Small working replacement for the event batch library, which no registry serves:
 * the kinds of event batch.
 */
package com.yahoo.dhrainbow.batchutil;

public enum EventBatchType {
  PRISM_UFF
}
