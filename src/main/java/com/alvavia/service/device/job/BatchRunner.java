/*
 * Runs each item of a list as its own task on a supplied executor. A shared counter starts at the
 * list size and drops once per finished item, whether it succeeded or failed. onBatchCompletion
 * runs once, with the number of failed items, when the last item finishes.
 */
package com.alvavia.service.device.job;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.core.task.TaskExecutor;

public abstract class BatchRunner<T> {
	
	protected abstract void executeItem(T item) throws Exception;

	/**
	 * All items are submitted at once. Any Throwable from executeItem sends the item to
	 * onBatchItemFailure instead of onBatchItemComplete.
	 */
	public void executeBatch(TaskExecutor executor) {
		for(final T workItem : workItems) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						executeItem(workItem);
						onBatchItemComplete(workItem);
					}
					catch(Throwable ex) {
						onBatchItemFailure(workItem);
					}
			    }
				});
		}
	}
	

	protected final List<T> workItems;
	
	public BatchRunner(List<T> workItems) {
		this.pendingCount = new AtomicInteger(workItems.size());
		this.workItems = workItems;
	}

    private final AtomicInteger pendingCount;
    private final AtomicInteger failureCount = new AtomicInteger();

	protected void onBatchItemComplete(T workItem) {
	    // Only the thread whose decrement reaches zero reports completion. With three items, the
	    // third finish triggers it. An empty list starts at zero and makes no calls, so it never
	    // reports.
	    if(pendingCount.decrementAndGet() == 0) {
	        onBatchCompletion(failureCount.get());
	    }
	}
	
	protected void onBatchCompletion(int failureCount) {
	    // NOOP
	    
	}
	
	protected void onBatchItemFailure(T workItem) {
	    failureCount.incrementAndGet();
	    onBatchItemComplete(workItem);
	}
	
}
