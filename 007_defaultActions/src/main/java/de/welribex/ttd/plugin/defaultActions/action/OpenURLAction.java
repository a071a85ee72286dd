/*
 * Opens a configured URL after text variable replacement. On macOS, network share URLs are mounted
 * through Finder when the OS version is new enough; every other URL goes to the default browser
 * via Desktop.browse. A missing or blank URL skips opening entirely, and the value is returned
 * either way.
 */
package de.welribex.ttd.plugin.defaultActions.action;

import de.welribex.ttd.plugin.action.annotation.ActionMetadata;
import de.welribex.ttd.plugin.action.context.ActionContext;
import de.welribex.ttd.plugin.action.exception.ActionExecutionException;
import de.welribex.ttd.plugin.system.Platform;
import de.welribex.util.AppleScriptUtil;
import de.welribex.util.SystemUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Open URLs in browser or mount network drives.
 */
@ActionMetadata(
		copyright = "(c) 2017, 2018, 2019, 2019 Example Author",
		version = 1.1f,
		configurator = "de.welribex.ttd.plugin.defaultActions.ui.configurator.OpenURLActionConfigurator",
		properties = "de.welribex.ttd.plugin.defaultActions.resources.localized.actions.OpenURLAction",
		icon = "/de/welribex/ttd/plugin/defaultActions/resources/images/actions/action_networking.png",
		categories = {
				"system",
				"network"})
public class OpenURLAction extends AbstractLocalizedSingleInputAction<Void, String> {

	public static final String URL = "url";

	@Override
	public ActionResult<String> run(ActionContext context, Map<String, Object> configuration, Void input) throws InterruptedException, ActionExecutionException {
		String url = context.getActionToolbox().replaceTextVariables((String) configuration.get(URL));

		// Blank means whitespace-only; the trimmed form is what gets opened and returned.
		if(url != null && url.trim().equals("") == false) {
			url = url.trim();

			try {
				if(context.getPlatform() == Platform.MACOS) {
					boolean isNetworkShareURL = url.toLowerCase().startsWith("smb://") ||
							url.toLowerCase().startsWith("afp://") ||
							url.toLowerCase().startsWith("ftp://") ||
							url.toLowerCase().startsWith("ftps://") ||
							url.toLowerCase().startsWith("nfs://") ||
							url.toLowerCase().startsWith("cifs://");

					// Network shares are mounted via Finder on 10.13.6 and 10.14.2 or newer
					int[] versionInfo = SystemUtil.getMajorMinor();
					int majorVersion = versionInfo[0];
					int minorVersion = versionInfo[1];
					int fixVersion = versionInfo[2];

					// Example: 10.13.6 and 10.14.2 qualify, while 10.13.5 and 10.14.1 fall through
					// to the browser; any major version above 10 qualifies whatever its minor and
					// fix numbers.
					if(isNetworkShareURL == true && (majorVersion > 10 || (majorVersion == 10 && (minorVersion > 14 || (minorVersion == 14 && fixVersion >= 2) || (minorVersion == 13 && fixVersion >= 6))))) {
						// The script reads the URL from its argument list rather than having it
						// spliced into the script text.
						AppleScriptUtil.executeAppleScript("tell application \"Finder\" to mount volume (item 1 of argv)", new String[] {url});
					} else {
						Desktop.getDesktop().browse(new URI(url));
					}
				} else {
					Desktop.getDesktop().browse(new URI(url));
				}
			} catch(IOException exception) {
				// Both failure messages name the URL; the underlying exception text is not passed
				// on.
				throw new ActionExecutionException(getLocalizedString("action.OpenURLAction.message.failedToOpenURL", url));
			} catch(URISyntaxException exception) {
				throw new ActionExecutionException(getLocalizedString("action.OpenURLAction.message.invalidURL", url));
			}
		}

		// When nothing was opened, this returns the unopened value, which may be null or blank.
		return new ActionResult<String>(url);
	}
}
