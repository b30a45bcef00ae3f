/*
 * Stand-in for the metrics service's client library, which no registry serves:
 * a counter that hands on to Storm's own CountMetric.
 */
package com.yahoo.storm.metrics.yamas;

public class CountMetric extends backtype.storm.metric.api.CountMetric {
}
