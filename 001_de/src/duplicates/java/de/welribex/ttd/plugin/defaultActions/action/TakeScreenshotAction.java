package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@ActionMetadata(
		version = 1.0f,
		copyright = "(c) 2017 Example Author",
		categories = {
				"images",
				"system"
		},
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.TakeScreenshotAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_screenshot.png",
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.TakeScreenshotActionConfigurator"
		)
public class TakeScreenshotAction extends AbstractLocalizedAction<Void, List<File>> {
	public static final String TARGET_FOLDER = "targetFolder";
	public static final String CAPTURE = "capture";
	public static final String ALL_SCREENS = "allScreens";
	public static final String ACTIVE_SCREEN = "activeScreen";
	public static final String DEFAULT_SCREEN = "defaultScreen";
	public static final String SPECIFIC_DEVICE = "specificDevice";
	public static final String DEVICE_ID = "deviceId";

	@Override
	public ActionResult<List<File>> run(final ActionContext context, final Map<String, Object> configuration, final Void input1) throws InterruptedException, ActionExecutionException {
		final List<File> screenshotFiles = new ArrayList<>();
		
		// Get the captured screen specifications.
		final String target = (String)configuration.get(CAPTURE);

		// A missing capture setting returns an empty list without touching the disk.
		if(target != null) {
			// Create the target screenshot folder.
			final File targetFolder = new File(context.getActionToolbox().replaceTextVariables((String)configuration.get(TARGET_FOLDER)));
			
			// The result is ignored. A folder that cannot be created surfaces later as a write
			// failure.
			targetFolder.mkdirs();

			GraphicsDevice[] devices = null;

			// An unknown capture value leaves devices null and ends in the exception below.
			switch (target) {
			case ALL_SCREENS:
				// Get all available devices.
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				devices = ge.getScreenDevices();
				break;
			case DEFAULT_SCREEN:
				// Get the default device.
				ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				devices = new GraphicsDevice[] { ge.getDefaultScreenDevice() };
				break;
			case ACTIVE_SCREEN:
				// Determine the active screen via the position of the mouse pointer.
				devices = new GraphicsDevice[] { MouseInfo.getPointerInfo().getDevice() };
				break;
			// No device with a matching id leaves devices null, which reports that the screen does
			// not exist.
			case SPECIFIC_DEVICE:
				// Get the specified device from where to capture the screenshot.
				final String deviceId = (String)configuration.get(DEVICE_ID);

				ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				final GraphicsDevice[] availableDevices = ge.getScreenDevices();
				boolean found = false;
				for(final GraphicsDevice availableDevice : availableDevices) {
					if(availableDevice.getIDstring().equals(deviceId)) {
						devices = new GraphicsDevice[] { availableDevice };
						found = true;
						break;
					}
				}
				break;
			}

			if(devices != null) {
				// Generate the file name date format.
				final String dateFormat = "yyyy-MM-dd HHmmss";
				final DateFormat fileNameDateFormat = new SimpleDateFormat(dateFormat);
				final String formattedDate = fileNameDateFormat.format(new Date());

				// Shared by all devices. With two screens and no existing files this gives
				// "Screenshot <stamp>.png", then "Screenshot <stamp> 2.png". The counter only
				// rises, so it never reuses a lower suffix.
				int number = 1;

				// Capture images of the selected devices.
				for(GraphicsDevice device : devices) {
					Graphics2D g = null;
					try {
						// Create the robot that will capture the screenshot.
						Robot robot = new Robot();
						// Capture the area covered by the device's bounds.
						BufferedImage exportImage = robot.createScreenCapture(device.getDefaultConfiguration().getBounds());
						g = (Graphics2D) exportImage.getGraphics();

						// Find a free file name.
						File targetFile = null;
						// Skips names already on disk. If "Screenshot <stamp>.png" exists, the
						// next try is "Screenshot <stamp> 2.png".
						while(targetFile == null || targetFile.exists()) {
							targetFile = new File(targetFolder.getPath() + File.separator + "Screenshot " + formattedDate + (number>1 ? " "+number : "") + ".png");
							number++;
						}

						// Write the screenshot to disk.
						ImageIO.write(exportImage, "png", targetFile);

						// Add it to the list of captured screenshots.
						screenshotFiles.add(targetFile);
					} catch(final Exception e) {
						// Something went wrong while capturing the image.
						throw new ActionExecutionException(getLocalizedString("action.TakeScreenshotAction.message.failedToTakeScreenshot"));
					} finally {
						// Release the graphics context.
						if(g != null) {
							g.dispose();
						}
					}
				}
			} else {
				// The specified screen does not exist.
				throw new ActionExecutionException(getLocalizedString("action.TakeScreenshotAction.message.specifiedScreenDoesNotExist"));
			}
		}
		
		// Return the list of captured screenshot files.
		return new ActionResult<List<File>>(screenshotFiles);
	}
}
