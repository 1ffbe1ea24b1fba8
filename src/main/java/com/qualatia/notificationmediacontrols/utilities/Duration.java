/*
 * Millisecond stopwatch built on System.currentTimeMillis. start() records the start time and
 * stop() the end time. The two nullable Long fields encode the state: not started, running or
 * complete. Calls that need a start throw RuntimeException before start(). start and stop return
 * this so they chain, as in d.stop().getTotalTime().
 */
package com.qualatia.notificationmediacontrols.utilities;

import java.io.Serializable;

public class Duration implements Serializable {
	private static final long serialVersionUID = -2293919163903341686L;
	
	/**
	 * start stays null until start() is called; end stays null while the stopwatch is running.
	 */
	private Long start = null;
    private Long end = null;
    
    public Duration() {
        super();
    }

    public boolean isRunning() {
    	if (start != null && end == null) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public boolean isComplete() {
    	if (start != null && end != null) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Starting a completed Duration again is allowed and clears end; only a running one throws.
     */
    public Duration start() {
    	if (isRunning()) {
    		throw new RuntimeException("Duration already started");
    	} else {
    		start = System.currentTimeMillis();
    		end = null;
    	}
    	return this;
    }
    
    /**
     * Stops first if the stopwatch is running, so that start() does not throw.
     */
    public Duration restart() {
    	if (isRunning()) {
    		stop();
    	}
    	start();
    	return this;
    }
    
    /**
     * A second stop() keeps the first end time, so the measured span does not grow.
     */
    public Duration stop() {
    	if (start == null) {
    		throw new RuntimeException("Duration not started");
    	}
    	if (end == null) {
    		end = System.currentTimeMillis();
    	}
    	return this;
    }
    
    /**
     * Returns end minus start once stopped, otherwise now minus start. Started at 1000 and stopped
     * at 1250, for example, it gives 250.
     */
    public long getCurrentTime() {
    	if (start == null) {
    		throw new RuntimeException("Duration not started");
    	}
    	if (end != null) {
    		return end - start;
    	} else {
    		return System.currentTimeMillis() - start;
    	}
    }

    /**
     * Unlike getCurrentTime, this throws unless the Duration has been stopped.
     */
    public long getTotalTime() {
    	if (start == null) {
    		throw new RuntimeException("Duration not started");
    	}
    	if (end == null) {
    		throw new RuntimeException("Duration not stopped");
    	}
    	return getCurrentTime();
    }

}
