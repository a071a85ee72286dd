/*
 * Captures one or more screens to PNG files in a configured folder and returns the list of files
 * written. The CAPTURE value picks the devices: the default screen, all screens, the screen under
 * the mouse pointer, or the screen whose ID string equals DEVICE_ID. Each device is captured with
 * a Robot over its default configuration's bounds. Every file is named from one shared timestamp
 * plus a running number. If CAPTURE is absent, nothing is captured and an empty list is returned.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.Action;
import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;

import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Take screenshots of the screen.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019 Jane Doe",
		version = 1.2f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.TakeScreenshotActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.TakeScreenshotAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_screenshot.png",
		categories = {
				"images",
				"system"
		}
)
public class TakeScreenshotAction
	extends AbstractLocalizedSingleInputAction<Void, List<File>>
{

	// Configuration key for the target folder path. The path goes through text variable
	// replacement, and mkdirs creates it along with any missing parents.
	public static final String		TARGET_FOLDER	= "targetFolder";

	// Key selecting the capture mode; its value must equal one of the four mode constants below.
	public static final String		CAPTURE	= "capture";
	public static final String		ALL_SCREENS	= "allScreens";
	public static final String		ACTIVE_SCREEN	= "activeScreen";
	public static final String		DEFAULT_SCREEN	= "defaultScreen";
	public static final String		SPECIFIC_DEVICE	= "specificDevice";
	public static final String		DEVICE_ID	= "deviceId";

	public TakeScreenshotAction() {
	}

	@Override
	public Action.ActionResult<List<File>> run(
			ActionContext pContext,
			Map<String, Object> pConfiguration,
			Void pInput1)
		throws InterruptedException, ActionExecutionException
	{
		List<File> capturedScreenshots = new ArrayList<File>();

		String capture = (String) pConfiguration.get(CAPTURE);

		if (capture != null)
		{
			String targetFolderPath = (String) pConfiguration.get(TARGET_FOLDER);

			File target = new File(pContext.getActionToolbox().replaceTextVariables(targetFolderPath));
			target.mkdirs();

			GraphicsDevice[] devices = null;

			switch (capture)
			{

				case DEFAULT_SCREEN:
				{
					GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					devices = new GraphicsDevice[] {
							ge.getDefaultScreenDevice()
					};
					break;
				}
				case ALL_SCREENS:
				{
					GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					devices = ge.getScreenDevices();
					break;
				}
				case ACTIVE_SCREEN:
				{
					PointerInfo pointerInfo = MouseInfo.getPointerInfo();
					devices = new GraphicsDevice[] {
							pointerInfo.getDevice()
					};
					break;
				}
				case SPECIFIC_DEVICE:
				{
					// If no screen matches DEVICE_ID, devices stays null and the check below
					// reports it.
					String deviceId = (String) pConfiguration.get(DEVICE_ID);
					GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					GraphicsDevice[] availableDevices = ge.getScreenDevices();
					for (GraphicsDevice availableDevice : availableDevices)
					{
						if (availableDevice.getIDstring().equals(deviceId))
						{
							devices = new GraphicsDevice[] {
									availableDevice
							};
							break;
						}
					}
					break;
				}
			}

			// Also reached when CAPTURE holds a value that matches none of the cases, because then
			// no case assigns devices.
			if (devices == null)
			{
				throw new ActionExecutionException(
						getLocalizedString(
								"action.TakeScreenshotAction.message.specifiedScreenDoesNotExist")); //$NON-NLS-1$
			}

			// Take screenshot
			String timestamp = new SimpleDateFormat("yyyy-MM-dd HHmmss") //$NON-NLS-1$
					.format(new Date());
			// The counter is shared across all devices. With two screens and an empty folder, the
			// first file is "Screenshot <timestamp>.png" and the second is "Screenshot <timestamp>
			// 2.png"; numbers already taken on disk are skipped.
			int screenshotNumber = 1;
			for (GraphicsDevice device : devices)
			{
				Graphics2D imageGraphics = null;

				try
				{

					Robot robot = new Robot();
					BufferedImage exportImage = robot.createScreenCapture(device.getDefaultConfiguration().getBounds());
					imageGraphics = (Graphics2D) exportImage.getGraphics();

					// Path of target file
					File targetFile = null;
					// Starting from null forces at least one pass. Each pass builds a name from
					// the current number, leaving the number out when it is 1, then increments it,
					// and repeats while that name already exists.
					while (targetFile == null || targetFile.exists())
					{
						targetFile = new File(
								target.getPath() + File.separator + "Screenshot " + timestamp //$NON-NLS-1$
										+ (screenshotNumber > 1 ? " " + screenshotNumber : "") + ".png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						screenshotNumber++;
					}

					// Store the captured image as PNG file
					ImageIO.write(exportImage, "png", targetFile); //$NON-NLS-1$

					// Add image to capturedScreenshots list
					capturedScreenshots.add(targetFile);

				}
				catch (Exception e)
				{
					// Any failure, such as creating the Robot or writing the PNG, aborts the whole
					// action. Files already written for earlier devices stay on disk but are not
					// returned.
					throw new ActionExecutionException(
							getLocalizedString("action.TakeScreenshotAction.message.failedToTakeScreenshot")); //$NON-NLS-1$
				}
				finally
				{
					// The Graphics2D is disposed whether the capture succeeded or not.
					if (imageGraphics != null)
					{
						imageGraphics.dispose();
					}
				}
			}

		}

		return new Action.ActionResult<List<File>>(capturedScreenshots);
	}

}
