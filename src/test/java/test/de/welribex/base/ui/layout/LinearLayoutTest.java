/*
 * Checks how LinearLayout places components in a JPanel. Labels with fixed preferred sizes are
 * added, and the panel's preferred size is compared with the widths plus gaps. After doLayout,
 * each child's bounds are compared with its expected place in the row.
 */
package test.de.welribex.base.ui.layout;

import de.welribex.base.ui.layout.LinearLayout;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class LinearLayoutTest {
	/**
	 * Returns a JLabel with the given preferred size, so the layout's results depend only on these
	 * numbers.
	 */
	private static JComponent component(int width, int height) {
		JLabel label = new JLabel();
		label.setPreferredSize(new Dimension(width, height));
		return label;
	}

	@Test
	public void testLeadingRowKeepsPreferredSizesAndCentersVertically() {
		JPanel panel = new JPanel(new LinearLayout(FlowLayout.LEADING, 5, 2));
		JComponent first = component(30, 10);
		JComponent hidden = component(100, 100);
		JComponent second = component(40, 20);
		hidden.setVisible(false);
		panel.add(first);
		panel.add(hidden);
		panel.add(second);

		// The hidden 100 by 100 component adds no width, height or gap. The width is 30 + 5 + 40 =
		// 75, and the height is the tallest visible component, 20, plus the gap of 2 above and
		// below, giving 24.
		assertEquals(new Dimension(30 + 5 + 40, 20 + 2 * 2), panel.getPreferredSize());

		panel.setSize(200, 30);
		panel.doLayout();
		// the row is 30 - 2 * 2 = 26 high; each component is centered in it
		assertEquals(new Rectangle(0, 2 + 8, 30, 10), first.getBounds());
		// The second component starts at 30 + 5 = 35, and (26 - 20) / 2 = 3 below the top gap.
		assertEquals(new Rectangle(35, 2 + 3, 40, 20), second.getBounds());
	}

	@Test
	public void testRightAlignmentMovesTheRowToTheRightEdge() {
		JPanel panel = new JPanel(new LinearLayout(FlowLayout.RIGHT));
		JComponent only = component(30, 10);
		panel.add(only);

		panel.setSize(100, 10);
		panel.doLayout();
		// The constructor that takes only an alignment leaves no gap here, as x = 100 - 30 = 70
		// and y = 0 show.
		assertEquals(new Rectangle(70, 0, 30, 10), only.getBounds());
	}
}
