/*
 * Keeps Quartz jobs in step with persisted ScheduledTaskInfo rows and runs them when they fire. At
 * startup afterPropertiesSet registers a job for each stored task that is not immediate and not
 * expired, plus an hourly purge of old immediate tasks; createTask serializes a task to JSON,
 * stores it and registers its job. When a trigger fires, QuartzJobProxy reads the service and task
 * from the job data, reloads the row, rebuilds the task component from its JSON and hands it to
 * runTask. runTask records the status or deletes the row. runningWorks is shared with batch
 * completion callbacks and stops a batch-backed task from starting twice.
 */
package com.alvavia.service.task;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.ScheduledTaskInfo;
import com.alvavia.mc.ScheduledTaskInfo.IntervalType;
import com.alvavia.mc.ScheduledTaskInfo.Status;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.job.BatchRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.seam.Component;
import org.jboss.seam.Seam;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.core.Manager;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.StatefulJob;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.transaction.annotation.Transactional;

import unnamed.Messages;

public class ScheduledTaskService implements InitializingBean, EntityService {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTaskService.class);

	private final ScheduledTaskDao taskDao;

	private final Scheduler scheduler;

	/**
	 * Map of in-progress works which must not be scheduled again
	 */
	private final Map<Long, EntityService.SchedulerWork> runningWorks =
	        new ConcurrentHashMap<Long, EntityService.SchedulerWork>();

	public ScheduledTaskService(Scheduler scheduler, ScheduledTaskDao taskDao) {
	    this.scheduler = scheduler;
	    this.taskDao = taskDao;
    }

	@Override
	public void afterPropertiesSet() throws Exception {
		// Without a scheduler nothing is registered, not even the purge job; runNow and deleteTask
		// likewise skip the scheduler when it is null.
		if (scheduler == null)
			return;
		log.info(Messages.get(""));
		List<? extends ScheduledTaskInfo> results = taskDao.search(new ScheduledTaskInfoSearchCriteria());
		Date now = new Date();
		for (ScheduledTaskInfo task : results) {
			try {
				// Immediate tasks are not fired again at startup, and a task whose end date has
				// passed would never fire again. A failure to schedule one task is logged and the
				// remaining tasks are still scheduled.
				if (task.isImmediate()) {
					continue;
				}
				if (task.getEndDate() != null && task.getEndDate().before(now)) {
					continue;
				}
				scheduleJob(task);

			} catch (SchedulerException ex) {
				log.error(Messages.get("") + task);
			}
		}
		Runnable purge = new Runnable() {
			@Override
			public void run() {
				purgeImmediateTasks();
			}
		};
		// The purge runs as a transient task with no id. It starts one minute after startup and
		// repeats every 60 minutes (interval 1 in hours). It must be set non-immediate, or
		// scheduleJob would fire it only once.
		ScheduledTaskInfo purgeTask = new TransientScheduledTaskInfo(purge);
		purgeTask.setImmediate(false);
		purgeTask.setStartDate(new Date(System.currentTimeMillis() + 60000L));
		purgeTask.setIntervalType(IntervalType.HOUR);
		purgeTask.setInterval(1);
		scheduleJob(purgeTask);
	}

	@Override
	public List<ScheduledTaskInfo> findScheduledTasks(ScheduledTaskInfoSearchCriteria criteria) {
		return taskDao.search(criteria);
	}

	@Override
	public ScheduledTask loadTask(long taskId) {
		ScheduledTaskInfo taskInfo = taskDao.findById(taskId);
		// The row's component name selects the Seam component, and fromJSON restores its settings;
		// this needs an active Seam context.
		ScheduledTask result = (ScheduledTask) Component.getInstance(taskInfo.getComponentName());
		try {
			result.fromJSON(new JSONObject(taskInfo.getJsonString()), taskInfo);
		} catch (JSONException ex) {
			throw new IllegalStateException(Messages.get("") + taskInfo.getName(), ex);
		}
		return result;
	}

	private void runTask(final ScheduledTaskInfo taskInfo, ScheduledTask task, final boolean reschedule) {
		// Batch-backed tasks are tracked in runningWorks by id; a second firing while one is in
		// progress returns without doing anything and without touching the row.
		if (task instanceof ScheduledTaskExt) {
			if (runningWorks.containsKey(taskInfo.getId())) {
				// already in progress, avoid job duplication
				return;
			}
			final String name = taskInfo.getName();
			final EntityService.SchedulerWork work = ((ScheduledTaskExt) task).getSchedulerWork();
			if (work != null) {
				BatchRunner<EntityService.SchedulerWork.ScheduledWorkItem> batch =
				        new BatchRunner<EntityService.SchedulerWork.ScheduledWorkItem>(work.getRunnables()) {

					@Override
					protected void onBatchCompletion(int failureCount) {
						EventLog.EventType eventType = EventLog.EventType.SYSTEM_UPDATE;
						String message = String.format(Messages.get(""), name, work.getRunnables().size(), failureCount);
						ServiceLocator.getEventLogService().recordEvent(eventType, message, null);
						// remove from in-progress
						runningWorks.remove(taskInfo.getId());
						// Any failed item marks the whole task FAILED. Then, as in the direct path
						// below, the row is updated unless this was a successful final automatic
						// run, in which case it is deleted; persistence errors are only logged.
						if (failureCount > 0) {
							taskInfo.setStatus(Status.FAILED);
						} else {
							taskInfo.setStatus(Status.SUCCESS);
						}
						try {
							if (!reschedule || taskInfo.getStatus() == Status.FAILED) {
								taskInfo.setModifiedDate(new Date());
								taskDao.update(taskInfo);
							} else {
								taskDao.delete(taskInfo);
							}
						} catch (Exception ex) {
							log.error(Messages.get("") + name);
						}
					}

					@Override
					protected void executeItem(EntityService.SchedulerWork.ScheduledWorkItem item) throws Exception {
						item.execute();
					}
				};
				// Parallel works get a SimpleAsyncTaskExecutor, which starts a new thread for each
				// item, named from the task name; otherwise items run one after another on the
				// calling thread.
				TaskExecutor executor = (work.isParallelExecution() ?
						new SimpleAsyncTaskExecutor(Messages.get("") + name) :
						new SyncTaskExecutor());
				// Registered before the batch starts. If the batch completes within executeBatch,
				// its completion callback removes the entry; registering afterwards would then
				// leave a stale entry that blocks every later run.
				runningWorks.put(taskInfo.getId(), work);
				batch.executeBatch(executor);
				return;
			}
		}
		try {
			if (task.executeTask()) {
				taskInfo.setStatus(Status.SUCCESS);
			} else {
				taskInfo.setStatus(Status.FAILED);
			}
		} catch (RuntimeException ex) {
			taskInfo.setStatus(Status.FAILED);
			throw ex;
		} finally {
			// reschedule is true only for the last firing of an automatic trigger, so a successful
			// final run removes the row. Failures, manual runs and runs with more firings ahead
			// keep the row, updated with status and modified date. This sits in finally so that a
			// thrown RuntimeException is still recorded as FAILED.
			if (!reschedule || taskInfo.getStatus() == Status.FAILED) {
				taskInfo.setModifiedDate(new Date());
				taskDao.update(taskInfo);
			} else {
				taskDao.delete(taskInfo);
			}
		}
	}

	private String jobKey(ScheduledTaskInfo task) {
		// Persisted tasks get a key built from their id, so the same row always maps to the same
		// job; transient tasks fall back to toString, which returns the runnable's.
		return task.getId() != null ? Messages.get("task") + task.getId() : task.toString();
	}

	private ScheduledTaskInfo prepareTaskInfo(ScheduledTask task) throws JSONException {
		ScheduledTaskInfo result = task.getScheduledTaskInfo();
		Long taskId = result.getId();
		// An existing id must still have a row, and that task keeps its created date, status and
		// count. A new task starts PENDING with count 0 and equal created and modified dates.
		if (taskId != null) {
			if (taskDao.findById(taskId) == null) {
				throw new IllegalArgumentException(Messages.get("") + 
						result.getName() +
						Messages.get(""));
			}
			result.setModifiedDate(new Date());
		} else {
			result.setCreatedDate(new Date());
			result.setModifiedDate(result.getCreatedDate());
			result.setStatus(Status.PENDING);
			result.setProcessCount(0);
		}
		result.setJsonString(task.toJSON().toString());
		// The Seam component name is required because loadTask and QuartzJobProxy rebuild the task
		// by that name; a class that is not a Seam component is rejected.
		result.setComponentName(Seam.getComponentName(task.getClass()));
		if (result.getComponentName() == null) {
			throw new IllegalArgumentException(
					String.format(Messages.get(""), task.getClass()));
		}
		return result;
	}

	@Override
	public Map<Long, SchedulerWork> getRunningWorks() {
		return runningWorks;
	}

	@Override
	@Transactional
	public void schedule(Runnable runnable) throws SchedulerException {
		// Transient tasks are immediate, so the runnable fires once, right away, and no row is
		// written.
		ScheduledTaskInfo task = new TransientScheduledTaskInfo(runnable);
		scheduleJob(task);
	}

	private void validate(ScheduledTaskInfo task) throws JSONException, SchedulerException {
		Date startDate = task.getStartDate();
		Date endDate = task.getEndDate();
		// An end date before the start date is rejected; if either date is missing, the check is
		// skipped. An empty JSON object is also rejected.
		if (startDate != null && endDate != null && endDate.before(startDate)) {
			throw new SchedulerException(Messages.get("") +
					FacesUtils.getLocalizedDateFormat().format(endDate) + 
					Messages.get("") +
					FacesUtils.getLocalizedDateFormat().format(startDate) +
					Messages.get(""));
		}
		JSONObject json = new JSONObject(task.getJsonString());
		if (json.length() == 0) {
			throw new SchedulerException(Messages.get(""));
		}
	}

	@Override
	@Transactional
	public long createTask(String name, ScheduledTask task) throws JSONException, SchedulerException {
		// Order matters: insert assigns the id, so scheduleJob builds the id-based key that runNow
		// and deleteTask later look up.
		ScheduledTaskInfo taskInfo = prepareTaskInfo(task);
		validate(taskInfo);
		taskDao.insert(taskInfo);
		scheduleJob(taskInfo);
		return taskInfo.getId();
	}

	@Override
	@Transactional
	public void runNow(long taskId) {
		ScheduledTaskInfo task = taskDao.findById(taskId);
		if (task == null) {
			return;
		}
		if (scheduler != null) {
			try {
				// triggerJob fires the existing job once more without changing its schedule.
				scheduler.triggerJob(jobKey(task), Messages.get("scheduledTasks"));
			} catch (SchedulerException ex) {
				throw new IllegalStateException(Messages.get(""));
			}
		}
	}

	@Override
	@Transactional
	public void deleteTask(long taskId) {
		ScheduledTaskInfo task = taskDao.findById(taskId);
		if (task == null) {
			return;
		}
		if (scheduler != null) {
			try {
				// Removes the Quartz job before the row so its trigger cannot fire for a deleted
				// task, then drops any running-works entry.
				scheduler.deleteJob(jobKey(task), Messages.get("scheduledTasks"));
			} catch (SchedulerException ex) {
				throw new IllegalStateException(Messages.get(""));
			}
		}
		taskDao.delete(task);
		runningWorks.remove(task.getId());
	}

	private void scheduleJob(ScheduledTaskInfo task) throws SchedulerException {
		// The task object and this service travel in the job data map, which is how the static
		// proxy reaches them. Volatile jobs are not kept by persistent Quartz job stores, so
		// afterPropertiesSet rebuilds them at each start. Any existing job with the same key is
		// deleted first, so rescheduling replaces it.
		JobDetail job = new JobDetail(jobKey(task), Messages.get("scheduledTasks"), QuartzJobProxy.class);
		job.getJobDataMap().put(ScheduledTaskInfo.class.getName(), task);
		job.getJobDataMap().put(ScheduledTaskService.class.getName(), this);
		job.setVolatility(true);
		scheduler.deleteJob(job.getName(), job.getGroup());
		if (task.isImmediate()) {
			scheduler.scheduleJob(job, TriggerUtils.makeImmediateTrigger(job.getName(), 0, 0L));
			return;
		}
		// The interval is counted in minutes: HOUR multiplies by 60 and DAY by 1440, so 2 days
		// gives 2880. A null or zero interval yields repeat count 0, which means a single firing.
		int interval = (task.getInterval() != null ? task.getInterval() : 0);
		if (IntervalType.HOUR == task.getIntervalType()) {
			interval = interval * 60;
		} else if (IntervalType.DAY == task.getIntervalType()) {
			interval = interval * 24 * 60;
		}
		// run forever or run only once
		int repeatCount = (interval > 0 ? SimpleTrigger.REPEAT_INDEFINITELY : 0);
		Trigger trigger = TriggerUtils.makeMinutelyTrigger(job.getName(), interval, repeatCount);
		// Without a start date the trigger keeps the start time TriggerUtils gave it; an end date,
		// if set, stops later firings.
		if (task.getStartDate() != null) {
			trigger.setStartTime(task.getStartDate());
		}
		if (task.getEndDate() != null) {
			trigger.setEndTime(task.getEndDate());
		}
		scheduler.scheduleJob(job, trigger);
	}

	/**
	 * Quartz job that runs a scheduled task through the owning service
	 */
	public static class QuartzJobProxy implements StatefulJob {

		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			ScheduledTaskService service =
			        (ScheduledTaskService) context.getJobDetail().getJobDataMap().get(ScheduledTaskService.class.getName());
			ScheduledTaskInfo task = (ScheduledTaskInfo) context.getJobDetail().getJobDataMap().get(ScheduledTaskInfo.class.getName());
			try {
				// Opens a Seam call context on the Quartz thread with an empty conversation stack,
				// so Component.getInstance works here; endCall in finally closes it on every path.
				Lifecycle.beginCall();
				Manager.instance().setCurrentConversationIdStack(new ArrayList<String>());
				Manager.instance().setCurrentConversationId(Messages.get(""));
				if (task.getId() != null) {
					// database task
					// reload the task from the database
					task = service.taskDao.findById(task.getId());
					Integer processCount = task.getProcessCount();
					if (processCount == null) {
						processCount = 0;
					}
					task.setProcessCount(++processCount);
					ScheduledTask scheduledTask = (ScheduledTask) Component.getInstance(task.getComponentName());
					scheduledTask.fromJSON(new JSONObject(task.getJsonString()), task);
					// True only when the trigger is not in the manual-trigger group and Quartz
					// reports no further fire time, that is, on the last automatic firing.
					boolean reschedule = !Messages.get("MANUAL_TRIGGER").equals(context.getTrigger().getGroup()) &&
							context.getNextFireTime() == null;
					service.runTask(task, scheduledTask, reschedule);
				} else {
					// system task
					TransientScheduledTaskInfo transientTask = (TransientScheduledTaskInfo) task;
					// System tasks have no row, so their runnable simply runs and no status is
					// stored.
					transientTask.runnable.run();
				}
			} catch (Exception ex) {
				log.error(Messages.get(""), ex);
				// The status is changed only on the in-memory object; the error is then rethrown,
				// wrapped, to Quartz.
				task.setStatus(Status.FAILED);
				throw new RuntimeException(Messages.get(""), ex);
			} finally {
				Lifecycle.endCall();
			}
		}
	}

	private void purgeImmediateTasks() {
		ScheduledTaskInfoSearchCriteria criteria = new ScheduledTaskInfoSearchCriteria();
		Calendar calendar = Calendar.getInstance();
		// The cutoff is now minus one day. search matches rows whose start date, or created date
		// when there is none, is at or before the cutoff, and only the immediate ones among them
		// are deleted.
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		log.info(Messages.get("") + calendar.getTime());
		criteria.endDate = calendar.getTime();
		List<? extends ScheduledTaskInfo> toPurge = taskDao.search(criteria);
		for (ScheduledTaskInfo task : toPurge) {
			if (task.isImmediate()) {
				taskDao.delete(task);
			}
		}

	}

	/**
	 * Marks a task that has no database row. It is immediate by default, which the purge task
	 * overrides; its missing id is how jobKey and QuartzJobProxy tell it apart.
	 */
	class TransientScheduledTaskInfo extends ScheduledTaskInfo {

		final Runnable runnable;

		TransientScheduledTaskInfo(Runnable runnable) {
			super.setImmediate(true);
			this.runnable = runnable;
		}

		public String toString() {
			return runnable.toString();
		};
	}

}
