package de.welribex.ttd.gson;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.UnknownSchedule;

import java.lang.reflect.Type;

/**
 * Deserializer for schedules.
 * 
 * The type of the schedule is taken from the type field within json.<br>
 * This type field should hold the fully qualified class name of
 * the schedule to load.<br>
 *   
 * 
 *
 */
public class ScheduleDeserializer implements JsonDeserializer<AbstractSchedule>{

	/**
	 * This Gson has neither this deserializer nor the UTC date adapter, so Date fields inside
	 * schedules use Gson's default format.
	 */
	private Gson gson;
	
	public ScheduleDeserializer() {
		this.gson = new Gson();
	}
	

	@Override
	public AbstractSchedule deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {

		String scheduleClassName;
		
		try {
			scheduleClassName = json.getAsJsonObject().get("type").getAsString();
			// only load (without initializing) and instantiate schedule classes
			Class<?> scheduleClass = Class.forName(scheduleClassName, false, ScheduleDeserializer.class.getClassLoader());
			// Only AbstractSchedule subtypes are instantiated from the type field.
			if(AbstractSchedule.class.isAssignableFrom(scheduleClass)) {
				return (AbstractSchedule) this.gson.fromJson(json, scheduleClass);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// A missing type field, an unknown class, a non-schedule type or any parse error all end
		// here as UnknownSchedule.
		return this.gson.fromJson(json, UnknownSchedule.class);
	}

}
