package de.welribex.ttd.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Writes and reads dates as UTC ISO-8601 text, e.g. <code>2024-03-01T08:30:00.250Z</code>, which the
 * plain {@link com.google.gson.Gson} of {@link ScheduleDeserializer} reads back as the same date.
 */
public class UTCDateAdapter extends TypeAdapter<Date> {

	@Override
	public void write(JsonWriter out, Date date) throws IOException {
		if (date == null) {
			out.nullValue();
		} else {
			out.value(DateTimeFormatter.ISO_INSTANT.format(date.toInstant()));
		}
	}

	@Override
	public Date read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return Date.from(Instant.parse(in.nextString()));
	}
}
