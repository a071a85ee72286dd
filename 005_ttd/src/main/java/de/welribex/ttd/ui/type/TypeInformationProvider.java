/*
 * Maps a reflected type to a localized display name and a Swing icon.
 */
package de.welribex.ttd.ui.type;

import java.lang.reflect.Type;

import javax.swing.ImageIcon;

public interface TypeInformationProvider {
    String getLocalizedTypeName(Type type);
    ImageIcon getIconForType(Type type);
}
