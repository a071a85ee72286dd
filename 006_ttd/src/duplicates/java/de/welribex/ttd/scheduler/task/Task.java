/*
 * Holds one task definition as a value object made through TaskBuilder: name, description,
 * timestamps, an execution limit, its schedules and its actions grouped under string keys. Each
 * collection is kept twice, as a plain List or Map in a non-transient field and as an immutable
 * form in a transient field. The private constructor fills both from the builder's immutable
 * inputs. The synchronized getters rebuild the immutable form from the plain one when it is
 * missing, as happens when the transient fields were skipped. TaskBuilder(Task) reads through
 * those getters, so copying a task and changing one field behaves the same either way.
 */
package de.welribex.ttd.scheduler.task;

import de.welribex.ttd.collect.ImmutableArrayList;
import de.welribex.ttd.collect.ImmutableHashMap;
import de.welribex.ttd.scheduler.task.action.Action;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Task {
	/**
	 * Transient, so unlike name and the other fields it is left out when the object is serialized;
	 * it is set only from the builder.
	 */
	private transient String id;
	private String name;
	private String description;
	private Date created;
	private Date changed;
	private int maximumExecutionCount;
	private boolean deleteAfterMaximumExecutionsReached;
	
	private transient ImmutableArrayList<AbstractSchedule> immutableSchedules;
	private transient ImmutableHashMap<String, ImmutableArrayList<Action>> immutableActions;
	
	private List<AbstractSchedule> schedules;
	private Map<String, List<Action>> actions;
	
	private Task(String id,
				 String name,
				 String description,
				 Date created,
				 Date changed,
				 int maximumExecutionCount,
				 boolean deleteAfterMaximumExecutionsReached,
				 ImmutableArrayList<AbstractSchedule> schedules,
				 ImmutableHashMap<String, ImmutableArrayList<Action>> actions) {
		this.id = id;
		this.name = name;
		this.description = description;
		// Dates are copied so that later changes to the caller's Date objects do not alter this
		// task; a null date stays null.
		if(created != null) {
			this.created = new Date(created.getTime());
		}
		if(changed != null) {
			this.changed = new Date(changed.getTime());
		}
		this.maximumExecutionCount = maximumExecutionCount;
		this.deleteAfterMaximumExecutionsReached = deleteAfterMaximumExecutionsReached;
		
		// A null schedule list leaves both schedule fields null, so getSchedules also returns
		// null.
		if(schedules != null) {
			this.schedules = schedules.asList();
		}
		this.immutableSchedules = schedules;
		
		// Each key's immutable list is turned into a plain list; a key mapped to null makes asList
		// throw a NullPointerException.
		if(actions != null) {
			this.actions = new HashMap<>();
			for(String key : actions.keySet()) {
				this.actions.put(key, actions.get(key).asList());
			}
		}
		this.immutableActions = actions;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public Date getCreated() {
		return this.created;
	}
	
	public Date getChanged() {
		return this.changed;
	}
	
	public int getMaximumExecutionCount() {
		return this.maximumExecutionCount;
	}
	
	public boolean isDeleteAfterMaximumExecutionsReached() {
		return this.deleteAfterMaximumExecutionsReached;
	}
	
	public synchronized ImmutableArrayList<AbstractSchedule> getSchedules() {
		// Builds the immutable list only when the transient copy is missing but the plain list
		// exists. It is synchronized so two threads cannot both build it and assign it.
		if(immutableSchedules == null && schedules != null) {
			this.immutableSchedules = new ImmutableArrayList<>(this.schedules);
		}
		
		return this.immutableSchedules;
	}
	
	public synchronized ImmutableHashMap<String, ImmutableArrayList<Action>> getActions() {
		if(immutableActions == null && actions != null) {
			Map<String, ImmutableArrayList<Action>> map = new HashMap<>();
			for(String key : actions.keySet()) {
				map.put(key, new ImmutableArrayList<>(actions.get(key)));
			}
			
			immutableActions = new ImmutableHashMap<>(map);
		}
		
		return this.immutableActions;
	}
	
	public static class TaskBuilder {
		private String id;
		private String name = "";
		private String description = "";
		private Date created;
		private Date changed;
		private int maximumExecutionCount;
		private boolean deleteAfterMaximumExecutionsReached;
		
		/**
		 * Defaults to empty collections, so a task built without withSchedules or withActions gets
		 * empty schedules and actions rather than null.
		 */
		private ImmutableArrayList<AbstractSchedule> schedules = new ImmutableArrayList<>();
		private ImmutableHashMap<String, ImmutableArrayList<Action>> actions = new ImmutableHashMap<>();
		
		public TaskBuilder() {}
		
		public TaskBuilder(Task task) {
			this.id = task.id;
			this.name = task.name;
			this.description = task.description;
			this.created = task.created;
			this.changed = task.changed;
			this.maximumExecutionCount = task.maximumExecutionCount;
			this.deleteAfterMaximumExecutionsReached = task.deleteAfterMaximumExecutionsReached;
			// Uses the getters rather than the fields so a task whose immutable forms were never
			// set still hands over filled collections; the dates are shared here but are copied
			// again by build.
			this.schedules = task.getSchedules();
			this.actions = task.getActions();
		}
		
		public TaskBuilder withId(String id) {
			this.id = id;
			return this;
		}
		
		public TaskBuilder withName(String name) {
			this.name = name;
			return this;
		}
		
		public TaskBuilder withDescription(String description) {
			this.description = description;
			return this;
		}
		
		public TaskBuilder withCreated(Date created) {
			this.created = created;
			return this;
		}
		
		public TaskBuilder withChanged(Date changed) {
			this.changed = changed;
			return this;
		}
		
		public TaskBuilder withMaximumExecutionCount(int maxExecs) {
			this.maximumExecutionCount = maxExecs;
			return this;
		}
		
		public TaskBuilder withDeleteAfterMaximumExecutionsReached(boolean deleteafterexecs) {
			this.deleteAfterMaximumExecutionsReached = deleteafterexecs;
			return this;
		}
		
		public TaskBuilder withSchedules(ImmutableArrayList<AbstractSchedule> schedules) {
			this.schedules = schedules;
			return this;
		}
		
		public TaskBuilder withActions(ImmutableHashMap<String, ImmutableArrayList<Action>> actions) {
			this.actions = actions;
			return this;
		}
		
		public Task build() {
			return new Task(this.id, this.name, this.description, this.created, this.changed,
						    this.maximumExecutionCount, this.deleteAfterMaximumExecutionsReached, this.schedules, this.actions);
		}
	}
}
