/*
 * Plain stand-in for the metrics service, which cannot be had here:
 * it logs each data point under the app name given at registration.
 */
package com.yahoo.storm.metrics.yamas;

import backtype.storm.metric.api.IMetricsConsumer;
import backtype.storm.task.IErrorReporter;
import backtype.storm.task.TopologyContext;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YamasMetricsConsumer implements IMetricsConsumer {
  private static final Logger LOG = LoggerFactory.getLogger(YamasMetricsConsumer.class);
  private String appName;

  @SuppressWarnings("rawtypes")
  @Override
  public void prepare(Map stormConf, Object registrationArgument, TopologyContext context, IErrorReporter errorReporter) {
    appName = String.valueOf(registrationArgument);
  }

  @Override
  public void handleDataPoints(TaskInfo taskInfo, Collection<DataPoint> dataPoints) {
    for (DataPoint p : dataPoints) {
      LOG.info("yamas app={} host={} component={} task={} {}={}", appName, taskInfo.srcWorkerHost,
          taskInfo.srcComponentId, taskInfo.srcTaskId, p.name, p.value);
    }
  }

  @Override
  public void cleanup() {
  }
}
