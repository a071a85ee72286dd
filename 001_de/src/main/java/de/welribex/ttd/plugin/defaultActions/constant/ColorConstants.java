package de.welribex.ttd.plugin.defaultActions.constant;

import java.awt.Color;

/**
 * Definitions of colors to support hardcoded icons with colors.
 *
 */
public class ColorConstants {

    /**
     * The "bright and shiny" white color.
     */
    public static final Color BRIGHT_AND_SHINY = new Color(245, 245, 245);
}
