/*
 * Keeps a task's run-time state apart from its definition: whether it is enabled, whether
 * notifications are off, and how many executions ran in total and how many of them succeeded.
 * Instances cannot be changed after construction and are made or altered only through
 * TaskMetadataBuilder, which can start empty or from an existing instance.
 */
package de.welribex.ttd.scheduler.task.metadata;

import java.math.BigInteger;

public class TaskMetadata {
	/**
	 * Transient, so the task id is not written with the other fields when the object is
	 * serialized.
	 */
	private transient String taskId;
	private boolean taskEnabled;
	/**
	 * BigInteger counters cannot overflow however many runs accumulate, unlike an int, which wraps
	 * past 2,147,483,647.
	 */
	private BigInteger successfulExecutionCount;
	private BigInteger totalExecutionCount;
	private boolean notificationsDisabled;
	
	private TaskMetadata(String taskId,
						 boolean taskEnabled,
					     BigInteger suc,
					     BigInteger total,
					     boolean notificationsDisabled) {
		this.taskId = taskId;
		this.taskEnabled = taskEnabled;
		this.successfulExecutionCount = suc;
		this.totalExecutionCount = total;
		this.notificationsDisabled = notificationsDisabled;
	}
	
	public BigInteger getSuccessfulExecutionCount() {
		return this.successfulExecutionCount;
	}
	
	public BigInteger getTotalExecutionCount() {
		return this.totalExecutionCount;
	}
	
	public String getTaskId() {
		return this.taskId;
	}
	
	public boolean isTaskEnabled() {
		return this.taskEnabled;
	}
	
	public boolean isNotificationsDisabled() {
		return this.notificationsDisabled;
	}
	
	public static class TaskMetadataBuilder {
		private String taskId;
		private boolean taskEnabled;
		/**
		 * Counts start at zero and both flags at false, so an empty builder yields a disabled task
		 * with no recorded executions. Passing null to a count setter stores null.
		 */
		private BigInteger successfulExecutionCount = BigInteger.ZERO;
		private BigInteger totalExecutionCount = BigInteger.ZERO;
		private boolean notificationsDisabled;
		
		public TaskMetadataBuilder() {
		}
		
		public TaskMetadataBuilder(TaskMetadata metadata) {
			this.taskId = metadata.taskId;
			this.taskEnabled = metadata.taskEnabled;
			this.successfulExecutionCount = metadata.successfulExecutionCount;
			this.totalExecutionCount = metadata.totalExecutionCount;
			this.notificationsDisabled = metadata.notificationsDisabled;
		}
		
		public TaskMetadataBuilder withTaskId(String taskId) {
			this.taskId = taskId;
			return this;
		}
		
		public TaskMetadataBuilder withTaskEnabled(boolean taskEnabled) {
			this.taskEnabled = taskEnabled;
			return this;
		}
		
		public TaskMetadataBuilder withSuccessfulExecutionCount(BigInteger suc) {
			this.successfulExecutionCount = suc;
			return this;
		}
		
		public TaskMetadataBuilder withTotalExecutionCount(BigInteger total) {
			this.totalExecutionCount = total;
			return this;
		}
		
		public TaskMetadataBuilder withNotificationsDisabled(boolean notificationsDisabled) {
			this.notificationsDisabled = notificationsDisabled;
			return this;
		}
		
		public TaskMetadata build() {
			return new TaskMetadata(taskId, taskEnabled, successfulExecutionCount, totalExecutionCount, notificationsDisabled);
		}
	}
}
