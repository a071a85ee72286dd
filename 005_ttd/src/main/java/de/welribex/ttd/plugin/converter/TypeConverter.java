package de.welribex.ttd.plugin.converter;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A type converter is able to convert a specific {@link Object} into a distinct type.
 */
public interface TypeConverter {

	/**
	 * See {@link Option}s for further information on possible configurations.
	 *
	 * @param source             The object to convert into the target type.
	 * @param selectedOptionName The key of the configuration to be used.
	 * @return Returns the result of the conversion.
	 */
	Object convert(Object source, String selectedOptionName);

	/**
	 * Tests, if the specified types match this converters capabilities.
	 *
	 * @param source The type of the {@link Object} that is to be converted.
	 * @param target The type of the target result.
	 * @return Returns <code>true</code>, if this converter is able to convert a source object of the given type
	 * to the desired target type. Otherwise, returns <code>false</code>.
	 */
	boolean supports(Type source, Type target);

	/**
	 * Gets a list of configurations that are accessible for the specified types.
	 *
	 * @param source The type of the {@link Object} that is to be converted.
	 * @param target The type of the target result.
	 * @return Returns a list of {@link Option}s for the specified types.
	 */
	List<Option> getOptions(Type source, Type target);

	/**
	 * Represents an optional configuration, a {@link TypeConverter} can use.
	 */
	public static class Option {
		/**
		 * Set only in the constructor and without setters, so an Option does not change once
		 * created.
		 */
		private String localizedDescription;
		private String localizedExample;
		private String configuration;

		/**
		 * Creates an instance of {@link Option}.
		 *
		 * @param localizedDescription A short, localized description of the options meaning.
		 * @param localizedExample An optional example describing what to expect from the converter when
		 * using this option.
		 * @param configuration A string descriptor of the option.
		 */
		public Option(String localizedDescription, String localizedExample, String configuration) {
			// Arguments are stored as given with no checks; any of them may be null.
			this.localizedDescription = localizedDescription;
			this.localizedExample = localizedExample;
			this.configuration = configuration;
		}

		/**
		 * Creates an instance of {@link Option} without an example.
		 *
		 * @param localizedDescription See {@link #Option(String, String, String)}.
		 * @param configuration        See {@link #Option(String, String, String)}.
		 */
		public Option(String localizedDescription, String configuration) {
			// The example is null for options created this way.
			this(localizedDescription, null, configuration);
		}

		/**
		 * @see #Option(String, String, String)
		 */
		public String getLocalizedDescription() {
			return localizedDescription;
		}

		/**
		 * @see #Option(String, String, String)
		 */
		public String getLocalizedExample() {
			// Returns null when the option was created with the two-argument constructor.
			return localizedExample;
		}

		/**
		 * @see #Option(String, String, String)
		 */
		public String getConfiguration() {
			return configuration;
		}
	}
}
