/*
 * Turns a JSON schedule object into the concrete AbstractSchedule subclass named by its "type"
 * string. A class that is not a schedule, or any exception during lookup or parsing, makes the
 * same JSON be parsed as UnknownSchedule.
 */
package de.welribex.ttd.gson;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.UnknownSchedule;

import java.lang.reflect.Type;

public class ScheduleDeserializer implements JsonDeserializer<AbstractSchedule> {

	/**
	 * Plain Gson with no custom adapters, so Date fields inside schedules are parsed with Gson's
	 * defaults rather than the UTC adapter the caller registered.
	 */
	Gson gson = new Gson();
	
	@Override
	public AbstractSchedule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			String scheduleType = json.getAsJsonObject().get("type").getAsString();
			// Passing false loads the named class without running its static initializers, since
			// it is only needed for the type check and for Gson.
			Class<?> scheduleClass = Class.forName(scheduleType, false, ScheduleDeserializer.class.getClassLoader());
			if (!AbstractSchedule.class.isAssignableFrom(scheduleClass)) {
				return gson.fromJson(json, UnknownSchedule.class);
			}
			return gson.fromJson(json, scheduleClass.asSubclass(AbstractSchedule.class));
		} catch (Exception e) {
			e.printStackTrace();
			
			return gson.fromJson(json, UnknownSchedule.class);
		}
	}

}
