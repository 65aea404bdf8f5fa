// Stand-in for the host platform: statistics recorded by a thread or a named unit (agents, user exits).
package com.pelmevel.yfc.statistics;

import java.util.LinkedHashMap;
import java.util.Map;

public class YFCStatisticsContext {
    private final String name;
    private String type;
    private final Map<String, Double> statistics = new LinkedHashMap<String, Double>();

    public YFCStatisticsContext() {
        this(null);
    }

    public YFCStatisticsContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public synchronized void addToStatistic(String statName, double value) {
        statistics.merge(statName, value, Double::sum);
    }

    public synchronized void setStatistic(String statName, double value) {
        statistics.put(statName, value);
    }

    public synchronized double getStatistic(String statName) {
        Double d = statistics.get(statName);
        return d == null ? 0.0 : d;
    }

    public synchronized Map<String, Double> getStatistics() {
        return new LinkedHashMap<String, Double>(statistics);
    }

    public synchronized void clear() {
        statistics.clear();
    }

    /** Hands the finished entry to the collector (which keeps and logs it). */
    public void notifyCollector() {
        YFCStatisticsContextFactory.collect(this);
    }

    @Override
    public synchronized String toString() {
        return "Statistics[" + (type == null ? "" : type + ":") + (name == null ? "" : name) + "]" + statistics;
    }
}
