/*
 * Stand-in for the metrics service's client library, which no registry serves:
 * a gauge value, reported as it is rather than summed.
 */
package com.yahoo.storm.metrics.yamas;

import java.io.Serializable;

public class AbsoluteNumber implements Serializable {
  private static final long serialVersionUID = 1L;
  private final long value;

  public AbsoluteNumber(long value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return Long.toString(value);
  }
}
