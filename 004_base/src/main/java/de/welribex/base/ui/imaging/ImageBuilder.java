package de.welribex.base.ui.imaging;

import de.welribex.base.Starter;
import de.welribex.system.Platform;

import javax.swing.ImageIcon;

public class ImageBuilder {
	public static ImageIcon buildFor(String resourcePath) {
		return buildFor(ImageBuilder.class, resourcePath);
	}
	
	public static ImageIcon buildFor(Class<?> currentClass, String resourcePath) {
		boolean retina;
		
		// Check for retina display...
		retina=Starter.getApplication().getUIManager().getDPIMultiplier()==2.0f;
		
		// Check for the platform-specific image.
		if (resourcePath.indexOf('.')!=-1) {
			// Paths without a dot get no platform or @2x variant and load unchanged.
			String platformAddition="win";
			if (Starter.getApplication().getPlatform()==Platform.MACOS) platformAddition="mac";
			
			// Builds the platform variant by inserting before the last dot, e.g. "icons/open.png"
			// becomes "icons/open_win.png" on Windows or "icons/open_mac.png" on macOS.
			String platformSpecificResourcePath=resourcePath.substring(0, resourcePath.lastIndexOf('.'))+"_"+platformAddition+resourcePath.substring(resourcePath.lastIndexOf('.'));
			
			if (currentClass.getResource(platformSpecificResourcePath)!=null) {
				// The platform specific resource exists.
				resourcePath=platformSpecificResourcePath;
			}

			if (retina) {
				// This IS very likely a retina display. Check if a @2x file was provided.
				String retinaResourcePath=resourcePath.substring(0, resourcePath.lastIndexOf('.'))+"@2x"+resourcePath.substring(resourcePath.lastIndexOf('.'));
				
				if (currentClass.getResource(retinaResourcePath)!=null) {
					// The @2x resource exists.
					resourcePath=retinaResourcePath;
				}
			}
		}
		
		return new ImageIcon(currentClass.getResource(resourcePath));
	}
}
