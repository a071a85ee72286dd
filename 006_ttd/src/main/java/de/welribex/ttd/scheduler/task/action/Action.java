/*
 * Describes one step of a task: a type string, an id, a label, up to two convertible inputs, an
 * output variable and a key-value configuration. As in Task, the configuration is held both as a
 * plain Map in a non-transient field and as a transient immutable map, and getConfiguration
 * rebuilds the immutable map on demand. ActionBuilder fills an Action field by field or copies an
 * existing one. ConvertibleVariable adds a converter name and its configuration text to a named,
 * typed variable.
 */
package de.welribex.ttd.scheduler.task.action;

import de.welribex.ttd.collect.ImmutableHashMap;

import java.util.Map;

public class Action {
	private String type;
	private String id;
	private String label;
	private ConvertibleVariable input1;
	private ConvertibleVariable input2;
	private ActionVariable output;
	private Map<String, Object> configuration;
	
	private transient ImmutableHashMap<String, Object> immutableConfiguration;
	
	public Action(String type,
				  String id,
				  String label,
				  ConvertibleVariable input1,
				  ConvertibleVariable input2,
				  ActionVariable output,
				  ImmutableHashMap<String, Object> immutableConfiguration) {
		this.type = type;
		this.id = id;
		this.label = label;
		this.input1 = input1;
		this.input2 = input2;
		this.output = output;
		// A null configuration leaves both fields null, and getConfiguration then returns null;
		// ActionBuilder passes null unless withConfiguration was called.
		if(immutableConfiguration != null) {
			this.configuration = immutableConfiguration.asMap();
		}
		this.immutableConfiguration = immutableConfiguration;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public ActionVariable getOutput() {
		return this.output;
	}
	
	public ConvertibleVariable getInput1() {
		return this.input1;
	}
	
	public ConvertibleVariable getInput2() {
		return this.input2;
	}
	
	public synchronized ImmutableHashMap<String, Object> getConfiguration() {
		// Rebuilds the immutable map from the plain one when only the plain one is set, such as
		// after the transient field was skipped. It is synchronized so the build and assignment
		// happen once.
		if(this.immutableConfiguration == null && this.configuration != null) {
			this.immutableConfiguration = new ImmutableHashMap<>(this.configuration);
		}
		
		return this.immutableConfiguration;
	}
	
	public static class ActionVariable {
		private String name;
		private String type;
		
		public ActionVariable(String name, String type) {
			this.name = name;
			this.type = type;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getType() {
			return this.type;
		}
	}
	
	public static class ConvertibleVariable extends ActionVariable {
		private String converter;
		private String configuration;
		
		public ConvertibleVariable(String name, String type, String converter, String configuration) {
			super(name, type);
			this.converter = converter;
			this.configuration = configuration;
		}
		
		/**
		 * The shorter constructors chain to the four-argument one and pass null for the converter
		 * and configuration they leave out.
		 */
		public ConvertibleVariable(String name, String type, String converter) {
			this(name, type, converter, null);
		}
		
		public ConvertibleVariable(String name, String type) {
			this(name, type, null, null);
		}
		
		public String getConverter() {
			return this.converter;
		}
		
		public String getConfiguration() {
			return this.configuration;
		}
	}
	
	public static class ActionBuilder {
		private String type;
		private String id;
		private String label;
		private ConvertibleVariable input1;
		private ConvertibleVariable input2;
		private ActionVariable output;
		private ImmutableHashMap<String, Object> configuration;
		
		public ActionBuilder() {}
		
		public ActionBuilder(Action action) {
			this.type = action.type;
			this.id = action.id;
			this.label = action.label;
			this.input1 = action.input1;
			this.input2 = action.input2;
			this.output = action.output;
			// Reads through the getter so the copy carries a configuration even when the source
			// held only the plain map.
			this.configuration = action.getConfiguration();
		}
		
		public ActionBuilder withType(String type) {
			this.type = type;
			return this;
		}
		
		public ActionBuilder withId(String id) {
			this.id = id;
			return this;
		}
		
		public ActionBuilder withLabel(String label) {
			this.label = label;
			return this;
		}
		
		public ActionBuilder withInput1(ConvertibleVariable input1) {
			this.input1 = input1;
			return this;
		}
		
		public ActionBuilder withInput2(ConvertibleVariable input2) {
			this.input2 = input2;
			return this;
		}
		
		public ActionBuilder withOutput(ActionVariable output) {
			this.output = output;
			return this;
		}
		
		/**
		 * Accepts a map of any value type. The unchecked cast is needed because, for example, an
		 * ImmutableHashMap<String, Integer> is not an ImmutableHashMap<String, Object> under Java
		 * generics.
		 */
		@SuppressWarnings("unchecked")
		public ActionBuilder withConfiguration(ImmutableHashMap<String, ?> configuration) {
			this.configuration = (ImmutableHashMap<String, Object>) configuration;
			return this;
		}
		
		public Action build() {
			return new Action(this.type, this.id, this.label,
							  this.input1, this.input2,
							  this.output, this.configuration);
		}
	}
}
