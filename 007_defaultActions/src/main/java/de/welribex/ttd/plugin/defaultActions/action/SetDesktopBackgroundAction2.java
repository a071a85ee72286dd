/*
 * Sets a desktop background image from a configured file path, choosing a platform branch at run
 * time. On Windows it makes one user32 SystemParametersInfo call through JNA. On macOS it either
 * asks System Events through osascript to change the current desktop, or edits the Dock's
 * desktoppicture.db for all spaces or one named space and then restarts the Dock. Space uuids come
 * from the user's spaces preference plist, read with the plist library. Every database step goes
 * through executeListResultQuery, which starts one sqlite3 process per statement and splits its
 * standard output into lines.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APITypeMapper;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.defaultActions.io.StreamConsumer;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

@ActionMetadata(copyright = "(c) 2017, 2018, 2019 Jon Sample", version = 1.1f, configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.SetDesktopBackgroundActionConfigurator2", properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.SetDesktopBackgroundAction2", icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_set_desktop_background_image2.png", categories = { "system", "images" })
public class SetDesktopBackgroundAction2 extends AbstractLocalizedSingleInputAction<Void, File> {

	// JNA binding to user32 with Unicode type and function mapping, so the String wallpaper path
	// goes to the wide-character form of SystemParametersInfo.
	public interface SPI extends StdCallLibrary {
		long SPI_SETDESKWALLPAPER = 0x14;
		long SPIF_UPDATEINIFILE = 0x01;
		long SPIF_SENDWININICHANGE = 0x02;

		/**
		 * The library is loaded when the interface is first initialized, which run only triggers
		 * on the Windows branch.
		 */
		SPI INSTANCE = (SPI) Native.loadLibrary("user32", SPI.class, new HashMap<String, Object>() {
			{
				put(Library.OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE);
				put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE);
			}
		});

		public boolean SystemParametersInfo(WinDef.UINT_PTR uiAction, WinDef.UINT_PTR uiParam, String fnm,
				WinDef.UINT_PTR fWinIni);
	}

	// Keys read from actionSettings. TARGET_SPACE holds one of ALL_SPACES, ACTIVE_SPACE or
	// SPECIFIED_SPACE, and SPACE_ID holds the space uuid used with SPECIFIED_SPACE.
	public static final String FILE = "file";
	public static final String TARGET_SPACE = "targetSpace";
	public static final String ALL_SPACES = "allSpaces";
	public static final String ACTIVE_SPACE = "activeSpace";
	public static final String SPECIFIED_SPACE = "specifiedSpace";
	public static final String SPACE_ID = "spaceId";

	// Static, so it is shared by all instances and at most one Dock restart runs at a time; a run
	// that finds it held skips its own restart.
	private static final Lock REFRESH_LOCK = new ReentrantLock();

	private boolean spacesSupported = false;

	@SuppressWarnings("unused")
	public SetDesktopBackgroundAction2() {
		// Space targeting is enabled when the major part is above 10 or the minor part is above 8:
		// 10.9 gives true, 10.8 gives false and 11.0 gives true.
		int[] version = SystemUtil.getMajorMinor();
		int major = version[0];
		int minor = version[1];
		spacesSupported = major > 10 || minor > 8;
	}

	// Returns null when no file setting is present. Otherwise it returns the resolved File, even
	// on a platform that matches neither branch, where nothing is changed.
	@Override
	public Action.ActionResult<File> run(ActionContext actionContext, Map<String, Object> actionSettings, Void input)
			throws InterruptedException, ActionExecutionException {
		if (actionSettings.get(FILE) != null) {
			// Text variables in the configured path are expanded first, so the existence and
			// folder checks run on the final path.
			File backgroundFile = new File(actionContext.getActionToolbox()
					.replaceTextVariables(actionSettings.get(FILE).toString()));
			if (!backgroundFile.exists()) {
				throw new ActionExecutionException(getLocalizedString("action.common.message.fileOrFolderDoesNotExist",
						backgroundFile.getPath()));
			} else if (backgroundFile.isDirectory()) {
				throw new ActionExecutionException(getLocalizedString("action.common.message.specifiedFileIsFolder",
						backgroundFile.getPath()));
			} else {
				try {
					if (actionContext.getPlatform() == Platform.MACOS) {
						setMacOSBackgroundImage(backgroundFile, (String) actionSettings.get(TARGET_SPACE),
								(String) actionSettings.get(SPACE_ID));
					} else if (actionContext.getPlatform() == Platform.WINDOWS) {
						setWindowsBackgroundImage(backgroundFile, (String) actionSettings.get(TARGET_SPACE),
								(String) actionSettings.get(SPACE_ID));
					}
				} catch (IOException error) {
					// Only IOException is mapped to the localized message; InterruptedException
					// from the macOS steps passes through to the caller.
					throw new ActionExecutionException(getLocalizedString("action.common.message.failedToProcess",
							backgroundFile.getPath()));
				}

				// Build result object
				return new Action.ActionResult<File>(backgroundFile);
			}
		}
		return null;
	}

	private void setMacOSBackgroundImage(File backgroundFile, String targetSpace, String spaceId)
			throws InterruptedException, IOException {
		// A missing target means the active space. ALL_SPACES and SPECIFIED_SPACE do nothing,
		// without error, when spacesSupported is false, and any other value also does nothing.
		if (targetSpace == null || ACTIVE_SPACE.equals(targetSpace)) {
			setActiveSpaceBackgroundImage(backgroundFile);
		} else if (ALL_SPACES.equals(targetSpace) && spacesSupported) {
			setBackgroundImageForAllSpaces(backgroundFile);
			// The restart comes after the database writes, so the Dock is restarted only once all
			// of them are in place.
			forceMacOSDesktopBackgroundUpdate();
		} else if (SPECIFIED_SPACE.equals(targetSpace) && spacesSupported) {
			setBackgroundImageForSpace(backgroundFile, spaceId);
			forceMacOSDesktopBackgroundUpdate();
		}
	}

	private void setWindowsBackgroundImage(File backgroundFile, String targetSpace, String spaceId) {
		// Here only a null or ALL_SPACES target applies the image. The SPIF flags write the
		// setting to the user profile and broadcast the change.
		if (targetSpace == null || ALL_SPACES.equals(targetSpace)) {
			SPI.INSTANCE.SystemParametersInfo(new WinDef.UINT_PTR(SPI.SPI_SETDESKWALLPAPER), new WinDef.UINT_PTR(0),
					backgroundFile.getPath(), new WinDef.UINT_PTR(SPI.SPIF_UPDATEINIFILE | SPI.SPIF_SENDWININICHANGE));
		}
	}

	@SuppressWarnings("unchecked")
	private void setBackgroundImageForAllSpaces(File backgroundFile) throws IOException, InterruptedException {
		List<String> availableSpaces = getAvailableSpaces();
		for (String availableSpace : availableSpaces) {
			// The interrupt flag is checked between spaces. Spaces already written keep the new
			// image, and the exception skips the Dock restart in the caller.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			setBackgroundImageForSpace(backgroundFile, availableSpace);
		}
	}

	// Returns space uuids in plist order from SpacesDisplayConfiguration, Space Properties, name.
	// The list is empty when the file is missing, unreadable or shaped differently. Entries whose
	// type, looked up in Management Data, is 2 or 4 are left out; an entry with no type found is
	// kept.
	public static List<String> getAvailableSpaces() {
		List<String> result = new ArrayList<String>();

		File spacesPreferencesFile = new File(System.getProperty("user.home")
				+ "/Library/Preferences/com.apple.spaces.plist");
		if (spacesPreferencesFile.exists()) {
			try {
				NSDictionary file = (NSDictionary) PropertyListParser.parse(spacesPreferencesFile);
				if (file.containsKey("SpacesDisplayConfiguration")) {
					NSObject spacesDisplayConfiguration = file.get("SpacesDisplayConfiguration");
					if (spacesDisplayConfiguration instanceof NSDictionary) {
						if (((NSDictionary) spacesDisplayConfiguration).containsKey("Space Properties")) {
							NSObject spaceProperties = ((NSDictionary) spacesDisplayConfiguration)
									.get("Space Properties");
							if (spaceProperties instanceof NSArray) {
								for (NSObject spaceProperty : ((NSArray) spaceProperties).getArray()) {
									if (spaceProperty instanceof NSDictionary) {
										if (((NSDictionary) spaceProperty).containsKey("name")) {
											String uuid = ((NSString) ((NSDictionary) spaceProperty).get("name"))
													.toString();
											// getSpaceType parses the plist again for every entry,
											// so a file with n spaces is parsed n + 1 times.
											Optional<Integer> type = getSpaceType(uuid);
											if (type.isPresent() && (type.get() == 2 || type.get() == 4)) {
												// skip
											} else {
												result.add(uuid);
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (SAXException | IOException | PropertyListFormatException | ParseException
					| ParserConfigurationException error) {
				// Ignore
			}
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	private static Optional<Integer> getSpaceType(String uuid) {
		File spacesPreferencesFile = new File(System.getProperty("user.home")
				+ "/Library/Preferences/com.apple.spaces.plist");
		if (spacesPreferencesFile.exists()) {
			try {
				NSDictionary file = (NSDictionary) PropertyListParser.parse(spacesPreferencesFile);
				if (file.containsKey("SpacesDisplayConfiguration")) {
					NSObject spacesDisplayConfiguration = file.get("SpacesDisplayConfiguration");
					if (spacesDisplayConfiguration instanceof NSDictionary) {
						if (((NSDictionary) spacesDisplayConfiguration).containsKey("Management Data")) {
							NSObject managementData = ((NSDictionary) spacesDisplayConfiguration)
									.get("Management Data");
							if (managementData instanceof NSDictionary) {
								if (((NSDictionary) managementData).containsKey("Monitors")) {
									NSObject monitors = ((NSDictionary) managementData).get("Monitors");
									if (monitors instanceof NSArray) {
										for (NSObject monitor : ((NSArray) monitors).getArray()) {
											if (monitor instanceof NSDictionary) {
												if (((NSDictionary) monitor).containsKey("Spaces")) {
													NSObject spaces = ((NSDictionary) monitor).get("Spaces");
													if (spaces instanceof NSArray) {
														for (NSObject space : ((NSArray) spaces).getArray()) {
															if (space instanceof NSDictionary
																	&& ((NSDictionary) space).containsKey("uuid")
																	&& ((NSDictionary) space).containsKey("type")) {
																if (uuid.equals(((NSString) ((NSDictionary) space)
																		.get("uuid")).toString())) {
																	NSNumber type = (NSNumber) ((NSDictionary) space)
																			.get("type");
																	return Optional.of(type.intValue());
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (SAXException | IOException | PropertyListFormatException | ParseException
					| ParserConfigurationException error) {
				// Ignore
			}
		}

		return Optional.empty();
	}

	private void setBackgroundImageForSpace(File backgroundFile, String spaceId) throws IOException, InterruptedException {
		// Only spaces that already have a row in the spaces table are changed; an unknown uuid is
		// skipped silently. The old picture rows are removed before the new ones are inserted, so
		// repeated runs do not add up rows.
		String existingSpaceId = executeSingleResultQuery(
				"SELECT ROWID FROM spaces WHERE space_uuid = '" + getSanitizedString(spaceId) + "';");
		if (existingSpaceId != null) {
			deleteDataForSpaceRowId(existingSpaceId);
			insertDataForSpaceUuid(backgroundFile, spaceId);
		}
	}

	private void insertDataForSpaceUuid(File backgroundFile, String spaceId)
			throws IOException, InterruptedException {
		// Looks the row up again and recreates it if it is gone. When called from
		// setBackgroundImageForSpace the row already exists, so the lookup returns it.
		String spaceRowId = executeSingleResultQuery(
				"SELECT ROWID FROM spaces WHERE space_uuid = '" + getSanitizedString(spaceId) + "';");
		if (spaceRowId == null) {
			spaceRowId = executeSingleResultQuery(
					"INSERT INTO spaces ('space_uuid') VALUES ('" + getSanitizedString(spaceId) + "'); SELECT MAX(ROWID) FROM spaces;");
			if (spaceRowId == null) {
				throw new IOException("Failed to recreate space with uuid \"" + spaceId + "\"!");
			}
		}

		String dataRowId = executeSingleResultQuery(
				"INSERT INTO data ('value') VALUES ('" + getSanitizedString(backgroundFile.getPath())
						+ "'); SELECT MAX(ROWID) FROM data;");
		// Without a data row id nothing more is written, and the space is left with no pictures
		// rows.
		if (dataRowId == null) {
			return;
		}

		// For each display, one pictures row links this space to that display. A preferences row
		// with key 1 then points it at the new data row; key 1 is also the key
		// deleteDataForSpaceRowId filters on.
		List<String> displayRowIds = executeListResultQuery("SELECT ROWID FROM displays;");
		for (String displayRowId : displayRowIds) {
			String pictureRowId = executeSingleResultQuery(
					"INSERT INTO pictures ('space_id', 'display_id') VALUES (" + spaceRowId + ", " + displayRowId
							+ "); SELECT MAX(ROWID) FROM pictures;");
			if (pictureRowId == null) {
				continue;
			}

			executeSingleResultQuery("INSERT INTO preferences ('key', 'data_id', 'picture_id') VALUES (1, " + dataRowId
					+ ", " + pictureRowId + ");");
		}
	}

	private void deleteDataForSpaceRowId(String spaceRowId) throws IOException, InterruptedException {
		// Both id lists are collected before the pictures are deleted: data used by this space's
		// pictures, and data also used by pictures of other spaces.
		List<String> dataRowIdWithSpaceRowId = executeListResultQuery("SELECT ROWID FROM data WHERE ROWID IN (SELECT data_id FROM preferences WHERE key = 1 AND picture_id IN (SELECT ROWID FROM pictures WHERE space_id = "
				+ spaceRowId + "));");
		List<String> dataRowIdWithoutSpaceRowId = executeListResultQuery("SELECT ROWID FROM data WHERE ROWID IN (SELECT data_id FROM preferences WHERE key= 1 AND picture_id IN (SELECT ROWID FROM pictures WHERE NOT space_id = "
				+ spaceRowId + "));");
		executeListResultQuery("DELETE FROM pictures WHERE space_id = " + spaceRowId + ";");
		// A data row is deleted only if no other space's picture uses it. For example, data 7
		// shared with another space is kept, while data 8 used only by this space is removed.
		for (String orphanedDataRowId : dataRowIdWithSpaceRowId) {
			if (!dataRowIdWithoutSpaceRowId.contains(orphanedDataRowId)) {
				executeListResultQuery("DELETE FROM data WHERE ROWID = " + orphanedDataRowId + ";");
			}
		}
	}

	private void forceMacOSDesktopBackgroundUpdate() throws IOException, InterruptedException {
		// tryLock rather than lock: when another run already holds the lock, this call returns at
		// once instead of restarting the Dock again.
		if (REFRESH_LOCK.tryLock()) {
			try {
				// Wait briefly, then restart the Dock so the new background is shown.
				Thread.sleep(1500);
				Process refreshDockerCommand = Runtime.getRuntime().exec(new String[] { "killall", "Dock" });
				// Blocks until killall exits, so the lock is held through the whole restart.
				refreshDockerCommand.waitFor();
			} finally {
				REFRESH_LOCK.unlock();
			}
		}
	}

	// Yields null for zero lines or for more than one, so callers treat both as no result.
	private String executeSingleResultQuery(String sql) throws IOException, InterruptedException {
		List<String> result = executeListResultQuery(sql);
		if (result.size() == 1) {
			return result.get(0);
		}
		return null;
	}

	private List<String> executeListResultQuery(String sql) throws IOException, InterruptedException {
		// A missing Dock database raises FileNotFoundException, an IOException, which run reports
		// as a failed-to-process message.
		File desktopPictureDbFile = new File(
				System.getProperty("user.home") + "/Library/Application Support/Dock/desktoppicture.db");
		if (desktopPictureDbFile.exists()) {
			// The SQL is passed to sqlite3 as a single argument, so no shell takes part in
			// quoting.
			Process process = Runtime.getRuntime()
					.exec(new String[] { "/usr/bin/sqlite3", desktopPictureDbFile.getPath(), sql });

			StringBuffer stdOut = new StringBuffer();
			// Standard output is collected into stdOut by a StreamConsumer thread. The join waits
			// for that thread, so the buffer is complete before it is split.
			StreamConsumer stdOutConsumer = new StreamConsumer(process.getInputStream(), "OUTPUT", stdOut);
			stdOutConsumer.start();

			int result = process.waitFor();
			stdOutConsumer.join();

			if (result != 0) {
				throw new IOException("Failed to query database! Resultcode was " + result);
			} else {
				List<String> resultList = new ArrayList<String>();
				// Empty output gives an empty list; otherwise each line is one result row, so
				// output of 3 and 5 on two lines yields the list 3, 5.
				if (stdOut.length() > 0) {
					resultList.addAll(Arrays.asList(stdOut.toString().split("\n")));
				}
				return resultList;
			}
		} else {
			throw new FileNotFoundException("Database file does not exist!");
		}
	}

	private void setActiveSpaceBackgroundImage(File backgroundFile) throws InterruptedException, IOException {
		// The path is passed as a script argument (argv) rather than spliced into the AppleScript
		// text, so quotes in the path need no escaping.
		Process refreshDesktopCommand = Runtime.getRuntime().exec(new String[] { "env", "LANG=UTF-8", "osascript",
				"-e",
				"on run(argv)"
						+ "\n  tell application \"System Events\""
						+ "\n    tell current desktop"
						+ "\n      set picture to (item 1 of argv)"
						+ "\n    end tell"
						+ "\n  end tell"
						+ "\nend",
				backgroundFile.getPath() });
		// Blocks until osascript ends, so run returns only after the change was requested.
		refreshDesktopCommand.waitFor();
	}

	private String getSanitizedString(String string) {
		// Doubles each single quote, the SQL literal escape: it's becomes it''s.
		return string.replaceAll("'", "''");
	}

}
