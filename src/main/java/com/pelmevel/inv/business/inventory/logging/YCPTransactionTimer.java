/*
 * Times nested sections of work within one transaction and writes begin and end lines to a log
 * category, each tagged with the name:value facts gathered by addFact. getInstance returns one
 * instance per transaction cache. begin pushes a start time and end pops it, so calls must pair up
 * last-in, first-out.
 */
package com.pelmevel.inv.business.inventory.logging;

import com.pelmevel.shared.inv.INVFactory;
import com.pelmevel.shared.inv.INVTransactionCache;
import com.pelmevel.shared.inv.INVTransactionSingleton;
import com.pelmevel.shared.ycp.YFSContext;
import com.pelmevel.yfc.log.YFCLogCategory;

import java.util.Stack;

public class YCPTransactionTimer implements INVTransactionSingleton {
	
	public static YCPTransactionTimer getInstance(YFSContext ctx) {
		INVTransactionCache cache = INVFactory.getCache(ctx);
		YCPTransactionTimer instance = (YCPTransactionTimer) cache.getTransactionSingleton(YCPTransactionTimer.class);
		if (instance == null) {
			instance = new YCPTransactionTimer();
			cache.registerTransactionSingleton(YCPTransactionTimer.class, instance);
			// The system property is read only when the instance is created, so a later change
			// does not affect an instance already in the cache.
			instance.isDisabled = "Y".equalsIgnoreCase(System.getProperty("disable.timer.instrumenation"));
		}
		return instance;
	}

	private YCPTransactionTimer() {
	}

	private Stack<Long> timerStack = new Stack<Long>();
	private StringBuilder formatedString = new StringBuilder();
	private boolean isDisabled = false;
	
	/**
	 * Add a Name-Value pair.
	 * e.g Store:0000
	 * 
	 */
	public YCPTransactionTimer addFact(String name, String value) {
		// Facts accumulate for the life of the instance, and every later begin and end line
		// repeats them: addFact("Store","0000") then addFact("Node","N1") gives Store:0000,
		// Node:N1.
		if (formatedString.length() > 0) {
			formatedString.append(", ");
		}
		formatedString.append(name).append(":").append(value);
		
		return this;
	}
	
	public YCPTransactionTimer begin(YFCLogCategory cat,  String identifier) {
		if (!isDisabled) {
			timerStack.push(System.currentTimeMillis());
			
			cat.timer(identifier+"->"+"[" + formatedString.toString() + "]"+ "- TimerBegin");
		}
		return this;
	}
	public YCPTransactionTimer end(YFCLogCategory cat,  String identifier){
		if (!isDisabled) {
			long currentTime = System.currentTimeMillis();
			// When no begin is waiting on the stack, the start time defaults to now, so the logged
			// duration is 0 rather than an exception.
			long startTime = currentTime;
			if (!timerStack.isEmpty())
			{
				startTime = timerStack.pop();
			}
			
			cat.timer(identifier+"->"+"[" + formatedString.toString() + "]"
					+ "- TimerEnd[" + (currentTime - startTime) + "]");
		}
		return this;
		
	}
}
