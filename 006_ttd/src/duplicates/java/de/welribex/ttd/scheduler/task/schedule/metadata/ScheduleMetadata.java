/*
 * Describes the outcome of one schedule run: its timestamps, a result type and reason, a
 * description and a cause. Objects are created only through the nested builder because the
 * constructor is private. The builder collects values, and build() passes them to the constructor,
 * which stores its own copy of every non-null Date. The builder can also be seeded from an
 * existing instance, which gives a copy-and-modify path for producing an updated record.
 */
package de.welribex.ttd.scheduler.task.schedule.metadata;

import java.util.Date;

public class ScheduleMetadata {
	
	public enum ResultType {
		INFO,
		WARNING,
		ERROR
	}
	
	public enum ResultReason {
		SUCCESS,
		SCHEDULE_MISSED,
		EXECUTION_CANCELED,
		JUMP_LABEL_MISSING,
		INTERNAL_ERROR,
		OTHER
	}
	
	/**
	 * Marked transient, so Java serialization and other serializers that honor the modifier skip
	 * the id; after deserialization it is null.
	 */
	private transient String scheduleId;
	private Date start;
	private Date intermediateStart;
	private Date end;
	private Date successfulStart;
	private Date nextFireTime;
	private Date resultTime;
	private ResultType resultType;
	private ResultReason resultReason;
	private String resultDescription;
	private String cause;
	
	/**
	 * Each Date is copied through getTime(), so later changes to the builder's Date objects cannot
	 * reach this instance. A null Date stays null. Enums and strings are stored as given, and no
	 * field is validated.
	 */
	private ScheduleMetadata(String scheduleId, Date start, Date intermediateStart, Date end, Date successfulStart, Date nextFireTime, Date resultTime, ResultType resultType, ResultReason resultReason, String resultDescription, String cause) {
		this.scheduleId = scheduleId;
		if(start != null) {
			this.start = new Date(start.getTime());
		}
		if(intermediateStart != null) {
			this.intermediateStart = new Date(intermediateStart.getTime());
		}
		if(end != null) {
			this.end = new Date(end.getTime());
		}
		if(successfulStart != null) {
			this.successfulStart = new Date(successfulStart.getTime());
		}
		if(nextFireTime != null) {
			this.nextFireTime = new Date(nextFireTime.getTime());
		}
		if(resultTime != null) {
			this.resultTime = new Date(resultTime.getTime());
		}
		this.resultType = resultType;
		this.resultReason = resultReason;
		this.resultDescription = resultDescription;
		this.cause = cause;
	}
	
	public String getScheduleId() {
		return scheduleId;
	}
	
	/**
	 * Like the other Date getters, this returns the instance held by this object, not a fresh
	 * copy.
	 */
	public Date getStart() {
		return start;
	}
	
	public Date getIntermediateStart() {
		return intermediateStart;
	}
	
	public Date getEnd() {
		return end;
	}
	
	public Date getSuccessfulStart() {
		return successfulStart;
	}
	
	public Date getNextFireTime() {
		return nextFireTime;
	}
	
	public Date getResultTime() {
		return resultTime;
	}
	
	public ResultType getResultType() {
		return resultType;
	}
	
	public ResultReason getResultReason() {
		return resultReason;
	}
	
	public String getResultDescription() {
		return resultDescription;
	}
	
	public String getCause() {
		return cause;
	}
	
	/**
	 * Mutable, chainable builder. Each with-method overwrites one field and returns the same
	 * builder, so calls can be chained in any order.
	 */
	public static class ScheduleMetadataBuilder {
		
		private String scheduleId;
		private Date start;
		private Date intermediateStart;
		private Date end;
		private Date successfulStart;
		private Date nextFireTime;
		private Date resultTime;
		
		/**
		 * Defaults used when the caller never sets them: a builder that only gets a schedule id
		 * builds a result of INFO / OTHER.
		 */
		private ResultType resultType = ResultType.INFO;
		private ResultReason resultReason = ResultReason.OTHER;
		private String resultDescription;
		private String cause;
		
		public ScheduleMetadataBuilder() {
		}
		
		/**
		 * Reads the private fields directly, including the transient id, and shares the same Date
		 * references. Those references are copied again by build(). Passing null throws
		 * NullPointerException.
		 */
		public ScheduleMetadataBuilder(ScheduleMetadata scheduleMetadata) {
			this.scheduleId = scheduleMetadata.scheduleId;
			this.start = scheduleMetadata.start;
			this.intermediateStart = scheduleMetadata.intermediateStart;
			this.end = scheduleMetadata.end;
			this.successfulStart = scheduleMetadata.successfulStart;
			this.nextFireTime = scheduleMetadata.nextFireTime;
			this.resultTime = scheduleMetadata.resultTime;
			this.resultType = scheduleMetadata.resultType;
			this.resultReason = scheduleMetadata.resultReason;
			this.resultDescription = scheduleMetadata.resultDescription;
			this.cause = scheduleMetadata.cause;
		}
		
		public ScheduleMetadataBuilder withScheduleId(String scheduleId) {
			this.scheduleId = scheduleId;
			return this;
		}
		
		public ScheduleMetadataBuilder withStart(Date start) {
			this.start = start;
			return this;
		}
		
		public ScheduleMetadataBuilder withIntermediateStart(Date intermediateStart) {
			this.intermediateStart = intermediateStart;
			return this;
		}
		
		public ScheduleMetadataBuilder withEnd(Date end) {
			this.end = end;
			return this;
		}
		
		public ScheduleMetadataBuilder withSuccessfulStart(Date successfulStart) {
			this.successfulStart = successfulStart;
			return this;
		}
		
		public ScheduleMetadataBuilder withNextFireTime(Date nextFireTime) {
			this.nextFireTime = nextFireTime;
			return this;
		}
		
		public ScheduleMetadataBuilder withResultTime(Date resultTime) {
			this.resultTime = resultTime;
			return this;
		}
		
		public ScheduleMetadataBuilder withResultType(ResultType resultType) {
			this.resultType = resultType;
			return this;
		}
		
		public ScheduleMetadataBuilder withResultReason(ResultReason resultReason) {
			this.resultReason = resultReason;
			return this;
		}
		
		public ScheduleMetadataBuilder withResultDescription(String resultDescription) {
			this.resultDescription = resultDescription;
			return this;
		}
		
		public ScheduleMetadataBuilder withCause(String cause) {
			this.cause = cause;
			return this;
		}
		
		/**
		 * May be called repeatedly. Each call yields a new instance with freshly copied dates, and
		 * unset fields stay null.
		 */
		public ScheduleMetadata build() {
			return new ScheduleMetadata(scheduleId, start, intermediateStart, end, successfulStart, nextFireTime, resultTime, resultType, resultReason, resultDescription, cause);
		}
		
	}
	
}
