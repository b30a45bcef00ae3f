package com.yahoo.spout.http;

import backtype.storm.metric.api.IMetric;
import backtype.storm.task.TopologyContext;

import com.yahoo.storm.metrics.yamas.AbsoluteNumber;

import java.util.ArrayDeque;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventQueue {
  private static final Logger LOG = LoggerFactory.getLogger(EventQueue.class);
  private int maxSize;
  private class FreeCapacityMetric implements IMetric {
    @Override
    public Object getValueAndReset() {
      return new AbsoluteNumber(available());
    }
  }
  
  private class UsedCapacityMetric implements IMetric {
    @Override
    public Object getValueAndReset() {
      return new AbsoluteNumber(size());
    }
  }
  
  private int used = 0;
  private ArrayDeque queue;
  private WindowRate dequeueRate = new WindowRate(1000l);

  
  public EventQueue(int size, TopologyContext context) {
    if (size < 1) {
      throw new IllegalArgumentException("Size must be a posative number");
    }
    maxSize = size;
    queue = new ArrayDeque<Object>(size);
    if(context != null) {
      context.registerMetric("http_spout_queue_free", new FreeCapacityMetric(), 30);
      context.registerMetric("http_spout_queue_used", new UsedCapacityMetric(), 30);
    }
  }
  
  public int maxSize() {
    return maxSize;
  }
  
  public synchronized boolean offer(Object ... values) {
    if ( ((used + values.length) > maxSize)  ) {
      return false;
    }
    for (Object o: values) {
      if (o != null) {
        queue.add(o);
        used++;
      }
    }
    return true;
  }
  
  public synchronized boolean offer(Collection<? extends Object> values) {
    if ( ((used + values.size()) > maxSize) ) {
      return false;
    }
    for (Object o: values) {
      if (o != null) {
        queue.add(o);
        used++;
      }
    }
    return true;
  }
  
  /**
   * Calculates how long one would need to wait to have enough
   * room in the queue to service a event of amount length, if
   * we assume that the dequeue rate will remain constant.
   * @param amount the size of the event we will need to queue up
   * @param max the max amount of time to wait for
   * @return number of milliseconds to wait
   */
  public long calcDequeueDelayMS(long amount, long max) {
    long needed = amount - available();
    if(needed <= 0) {
      return 0;
    }
    return Math.min(max,dequeueRate.calcDelayMS(needed));
  }
  
  public synchronized int available() {
    return maxSize - used;
  }
  
  public synchronized int size() {
    return used;
  }
  
  public synchronized boolean wouldFit(int length) {
    return (used + length) <= maxSize;
  }
  
  public synchronized Object poll() {
    Object o = queue.poll();
    if(o != null) {
      used--;
      dequeueRate.inc(1l);
    }
    return o;
  }
}
