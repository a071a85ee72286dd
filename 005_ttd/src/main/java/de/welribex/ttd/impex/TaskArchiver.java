package de.welribex.ttd.impex;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.welribex.ttd.gson.ScheduleDeserializer;
import de.welribex.ttd.gson.UTCDateAdapter;
import de.welribex.ttd.impex.exception.UnsupportedArchiveVersionException;
import de.welribex.ttd.scheduler.task.schedule.AbstractSchedule;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * (Archives) TaskArchive.
 * 
 * Provides static methods used to load, save, import tasks and metadata as archives.
 * 
 *
 */
public class TaskArchiver {
	
	/**
	 * Saves given archive to given file.
	 * 
	 * The flag field of schedule metadata is not saved.
	 * 
	 * @param archive
	 * @param file
	 * 
	 * @throws IOException occurs while writing ttf
	 */
	public static void archive(TaskArchive archive, File file) throws IOException {
		
		GsonBuilder builder = new GsonBuilder();
		// The same date adapter is registered in unarchive, so saved dates read back unchanged.
		builder.registerTypeAdapter(Date.class, new UTCDateAdapter());
		// The strategy applies to writing only here and to reading only in unarchive. The flag is
		// never written, and it is ignored if a file contains it.
		builder.addSerializationExclusionStrategy(new ArchiveExclusionStrategy());

		Gson gson = builder.create();
		
		// FileWriter and FileReader use the platform default charset. A file may read differently
		// on a platform with another default.
		try(FileWriter w = new FileWriter(file);){
			
			w.write(gson.toJson(archive));
			
		}
	}
	
	/**
	 * Loads tasks from given file.
	 * 
	 * @param file
	 * 
	 * @return	task archive
	 * 
	 * @throws IOException occurs while loading ttf
	 * @throws UnsupportedArchiveVersionException if format version of archive file is higher than known archive
	 */
	public static TaskArchive unarchive(File file) throws IOException, UnsupportedArchiveVersionException {

		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Date.class, new UTCDateAdapter());
		// Schedule fields declared as AbstractSchedule are resolved to their concrete class
		// through the type field.
		builder.registerTypeAdapter(AbstractSchedule.class, new ScheduleDeserializer());
		builder.addDeserializationExclusionStrategy(new ArchiveExclusionStrategy());

		Gson gson = builder.create();
		
		try(FileReader r = new FileReader(file);){
			
			TaskArchive archive = gson.fromJson(r, TaskArchive.class);

			// check archive version
			if(archive.getArchiveVersion() > 1) {
				// throw exception if archive format is too new
				throw new UnsupportedArchiveVersionException();
			}

			return archive;
		} 
	}
	
	
	/**
	 * Used to exclude some field from being saved to archive.<br>
	 * Currently only ScheduleMetadata.flag is excluded.
	 * 
	 */
	private static class ArchiveExclusionStrategy implements ExclusionStrategy {

		@Override
		public boolean shouldSkipClass(Class<?> cls) {
			return false;
		}

		@Override
		public boolean shouldSkipField(FieldAttributes field) {
			
			// exclude schedule metadata flag
			return field.getDeclaringClass() == ScheduleMetadata.class && field.getName().equals("flag");
		}
		
	}
}
