package de.welribex.base.ui.splitpane;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A {@link JSplitPane} whose divider is painted in a plain color.
 */
public class JExtendedSplitPane extends JSplitPane {

	private Color dividerColor;

	public JExtendedSplitPane() {
		super();
	}

	/**
	 * Paints the divider in the given color.
	 *
	 * @param dividerColor the color of the divider
	 */
	public void setDividerColor(Color dividerColor) {
		this.dividerColor = dividerColor;

		setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				return new BasicSplitPaneDivider(this) {
					@Override
					public void paint(Graphics g) {
						g.setColor(JExtendedSplitPane.this.dividerColor);
						g.fillRect(0, 0, getWidth(), getHeight());
					}
				};
			}
		});
	}
}
