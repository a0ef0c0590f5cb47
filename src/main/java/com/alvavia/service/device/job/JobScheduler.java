/*
 * Runs device tasks under string keys, so at most one task per key is registered in jobs at a
 * time. Each task runs inside a transaction on an executor chosen from its concurrency mode. A
 * submission that finds a live task for its key is either queued until that task ends or, when the
 * caller passes an executor, retried every 10 seconds for up to a minute. JobWrapper fetches the
 * task by key when it runs and counts it as running. Afterwards it removes the task and resubmits
 * the next queued task for that key on a new thread.
 */
package com.alvavia.service.device.job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.config.java.internal.factory.TypeSafeBeanFactoryUtils;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import unnamed.Messages;

public class JobScheduler implements BeanFactoryAware{
	public class DuplicateJobInstanceException extends TaskRejectedException {
		public DuplicateJobInstanceException(String msg) {
			super(msg);
		}
		private static final long serialVersionUID = 1L;
		
	}
	
	public static final String EMPTY_PREFIX = "";
	private static final long MAX_WAIT_PENDING_TASK = 60000;
	private static final int SCHEDULER_SLEEP_MS = 10000;
	private static final Logger logger = Logger.getLogger(JobScheduler.class);
	/**
	 * Maps each key to its registered task. A COMPLETED or FAILED task can stay here until
	 * JobWrapper removes it or a new submission replaces it.
	 */
	private ConcurrentHashMap<String,DeviceTask> jobs = new ConcurrentHashMap<String,DeviceTask>();
	private BeanFactory beanFactory;
	private TaskExecutor executor;
	private final TaskExecutor unboundedExecutor = new SimpleAsyncTaskExecutor(EMPTY_PREFIX);
	private final TransactionTemplate transactionTemplate;
	private AtomicInteger runningCount = new AtomicInteger(0);
	
	/**
	 * Holds the tasks waiting for each key, oldest first. Compound updates lock the map itself.
	 */
	private Map<String,List<DeviceTask>> waitingJobs = Collections.synchronizedMap(new HashMap<String,List<DeviceTask>>());
	
	public <T> List<T> getJobsOfType(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for(DeviceTask task : jobs.values()) {
			// Subclasses match too, and the unchecked cast holds because isAssignableFrom passed.
			if(type.isAssignableFrom(task.getClass())) {
				result.add((T) task);
			}
		}
		return result;
	}
	public int getRunningCount() {
		return runningCount.get();
	}
	public Runnable getJob(String key) {
		return jobs.get(key);
	}
	
	public void setExecutor(TaskExecutor executor) {
		this.executor = executor;
	}
	
	public void submit(String key, DeviceTask job, TaskExecutor openJobExecutor) {
		DeviceTask currentJob = null;

		// putIfAbsent returns the existing task, so a null result means this job took the key
		// outright.
		if((currentJob = jobs.putIfAbsent(key, job)) != null) { 
			boolean taskReplaced = false;
			// A finished task that still holds the key is swapped out atomically. replace fails if
			// another thread changed the entry first.
			if(currentJob.getStatus() == DeviceTask.TaskStatus.COMPLETED || currentJob.getStatus() == DeviceTask.TaskStatus.FAILED) {
				taskReplaced = jobs.replace(key, currentJob, job);
			}
			if(!taskReplaced) {
				// With no executor given, the job is queued instead of blocking the caller. submit
				// returns at once unless the key freed up in the meantime.
				if(openJobExecutor == null) {
					synchronized(waitingJobs) {
						List<DeviceTask> queuedJobs = waitingJobs.get(key);
						// the running job may have finished since putIfAbsent: then start this one now
						if(jobs.putIfAbsent(key, job) == null) {
							taskReplaced = true;
						}
						else if(queuedJobs == null) {
							queuedJobs = new ArrayList<DeviceTask>();
							queuedJobs.add(job);
							waitingJobs.put(key, queuedJobs);
						}
						else {
							queuedJobs.add(job);
						}
						
					}
					if(!taskReplaced) return;
				}
				// Otherwise the caller blocks and tries to take the key every 10 seconds. After 60
				// seconds it throws DuplicateJobInstanceException with the key and the blocking
				// task.
				long maxWait = System.currentTimeMillis() + MAX_WAIT_PENDING_TASK;
				
				// jekuja
				while(!taskReplaced && jobs.putIfAbsent(key, job) != null) {

					// zpozdit job
					if(System.currentTimeMillis() > maxWait) {
						throw new DuplicateJobInstanceException(String.format(Messages.get(""), key, currentJob));
					}
					
					logger.warn(Messages.get("") + key + Messages.get("") + job.toString());
					// pozastavit triggering
					try {
						Thread.sleep(SCHEDULER_SLEEP_MS);
					} catch (InterruptedException e) {
						// An interrupt ends the wait with an unchecked exception.
						throw new RuntimeException(Messages.get(""));
					}
				}
			}
		}
		if(openJobExecutor == null) {
			
			// UNBOUNDED tasks go to a SimpleAsyncTaskExecutor, which starts a thread per task. All
			// others go to the configured executor.
			openJobExecutor = DeviceTask.ConcurrencyMode.UNBOUNDED.equals(job.getConcurrencyMode()) ? unboundedExecutor : executor;
		}
		
		// Only the key is handed over, and the wrapper fetches the task from jobs when it starts.
		openJobExecutor.execute(new JobWrapper(key));
	}
	
	public JobScheduler(TaskExecutor executor, TransactionTemplate transactionTemplate) {
		super();
		this.executor = executor;
		this.transactionTemplate = transactionTemplate;
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;		
	}
	
	public <T> T getBean(Class<T> clazz) {
		if(this.beanFactory == null) {
			throw new IllegalStateException(Messages.get(""));
		}
		
		return TypeSafeBeanFactoryUtils.getBean((ListableBeanFactory)beanFactory, clazz);
	}

	public List<String> listJobs() {
		Collection<DeviceTask> coll = jobs.values();
		
		List<String> result = new ArrayList<String>(coll.size());
		for(DeviceTask task : coll) {
			result.add(task.toString());
		}
		
		return result;
	}

	private class JobWrapper implements Runnable, TransactionCallback {
		final String jobKey;
		
		DeviceTask job = null;
		@Override
		public void run() {
			
			job = jobs.get(jobKey);
			if(job == null) {
				throw new IllegalStateException(String.format(Messages.get(""), jobKey));
			}
			try {
				runningCount.incrementAndGet();
				// The task runs in doInTransaction. A Throwable from it or the transaction is
				// logged and not rethrown.
				transactionTemplate.execute(this);
			}
			catch(Throwable ex) {
				logger.error(Messages.get("") + job, ex);
			}
			finally {
				runningCount.decrementAndGet();
				// The two-argument remove drops the entry only if it still maps to this task, so a
				// task that already replaced it keeps the key.
				jobs.remove(jobKey, job);
				// run the first job waiting for the same key
				if(waitingJobs.containsKey(jobKey)) {
					DeviceTask next = null;
					synchronized(waitingJobs) {
						List<DeviceTask> nextJobQueue = waitingJobs.get(jobKey);
						if(nextJobQueue != null) {
							// Takes the oldest waiting task and deletes the list once it is empty,
							// so containsKey above stays accurate.
							if(!nextJobQueue.isEmpty()) next = nextJobQueue.remove(0);
							if(nextJobQueue.isEmpty()) {
								waitingJobs.remove(jobKey);
							}
						}
					}
					
					if(next != null) {
						final DeviceTask nextJob = next;
						// spustit dalsi
						new Thread(new Runnable() {
							@Override
							public void run() {
								logger.info(Messages.get("") + nextJob);
								// Resubmits with no executor. If another task took the key
								// meanwhile, this one is queued again instead of waited on.
								JobScheduler.this.submit(jobKey, nextJob, null);
							}
						}).start();
					}
				}
			}
		}
		
		public JobWrapper(String jobKey) {
			this.jobKey = jobKey;
		}

		public Object doInTransaction(TransactionStatus status) {
			job.run();
			return null;
		}
		
	}

	
}
