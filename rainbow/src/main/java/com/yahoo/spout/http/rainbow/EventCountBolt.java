/*
 * Acks each incoming tuple after raising a counter and logging its new value, and declares no
 * output fields, so the bolt ends whatever stream feeds it.
 */
package com.yahoo.spout.http.rainbow;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Tuple;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the events it receives and logs the running total.
 */
public class EventCountBolt extends BaseRichBolt {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(EventCountBolt.class);

    private OutputCollector _collector;
    /**
     * Held by each bolt instance, so every executor logs its own total, not the topology's.
     */
    private long _count = 0;

    @SuppressWarnings("rawtypes")
    @Override
    public void prepare(Map conf, TopologyContext context, OutputCollector collector) {
        _collector = collector;
    }

    @Override
    public void execute(Tuple tuple) {
        _count++;
        LOG.info("Events counted: " + _count);
        // Acking every tuple keeps none of them pending with the spout.
        _collector.ack(tuple);
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
    }
}
