/*
 * Writes a TaskArchive to a file as JSON and reads one back, building a fresh Gson for each call.
 * Both directions register the UTC Date adapter. Reading also registers ScheduleDeserializer, so
 * abstract schedule fields inside tasks come back as their concrete subclasses.
 */
package de.welribex.ttd.impex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.welribex.ttd.gson.ScheduleDeserializer;
import de.welribex.ttd.gson.UTCDateAdapter;
import de.welribex.ttd.impex.exception.UnsupportedArchiveVersionException;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class TaskArchiver {

	public static void archive(TaskArchive archive, File file) throws IOException {
		GsonBuilder builder = new GsonBuilder();
		
		builder.registerTypeAdapter(Date.class, new UTCDateAdapter());
		
		Gson gson = builder.create();
		
		// FileWriter replaces any existing content of the file instead of appending.
		try (FileWriter f = new FileWriter(file)) {
			f.write(gson.toJson(archive));
		}
	}
	
	public static TaskArchive unarchive(File file) throws FileNotFoundException, IOException, UnsupportedArchiveVersionException {
		GsonBuilder builder = new GsonBuilder();
		
		builder.registerTypeAdapter(Date.class, new UTCDateAdapter());
		builder.registerTypeAdapter(AbstractSchedule.class, new ScheduleDeserializer());
		
		Gson gson = builder.create();
		
			try (FileReader f = new FileReader(file)) {
				TaskArchive archive = gson.fromJson(f, TaskArchive.class);
				
				// Archives written by a newer format are refused as a whole rather than partly
				// read; numbers of 1 or lower are accepted.
				if (archive.getArchiveVersion() > 1) {
					throw new UnsupportedArchiveVersionException();
				} else {
					return archive;
				}
			}
	}
	
}
