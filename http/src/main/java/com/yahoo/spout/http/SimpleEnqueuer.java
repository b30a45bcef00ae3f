/*
 * Offers each request body's bytes to the event queue and sets the response status: 200 when there
 * is no body or the bytes are queued, and 429 when the queue refuses them.
 */
package com.yahoo.spout.http;

import backtype.storm.task.TopologyContext;

import java.nio.ByteBuffer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleEnqueuer implements Enqueuer {
	private static final Logger LOG = LoggerFactory.getLogger(SimpleEnqueuer.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void init(Map conf, TopologyContext context) {
	}

	@Override
	public void enqueue(ByteBuffer buffer, EventQueue queue, HttpServletRequest req, HttpServletResponse response) {
		if( buffer == null ) {
			response.setStatus(HttpServletResponse.SC_OK);
		} else if (!queue.offer(buffer.array())) {
			response.setStatus(429); //Too Many Requests: the queue is full
		} else {
			response.setStatus(HttpServletResponse.SC_OK);
		}
	}

}
