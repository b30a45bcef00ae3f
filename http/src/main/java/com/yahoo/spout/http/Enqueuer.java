/*
 * Turns request bodies into queue entries: the spout calls init once on open, then enqueue per
 * request, with a null buffer for a GET lacking data.
 */
package com.yahoo.spout.http;

import backtype.storm.task.TopologyContext;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Enqueuer extends Serializable {
  void init(Map conf, TopologyContext context) throws Exception;
  void enqueue(ByteBuffer buffer, EventQueue queue, HttpServletRequest request, HttpServletResponse resp);
}
