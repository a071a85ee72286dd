/*
 * The size of the row is the sum of the visible components' preferred widths plus the gaps between
 * them, and its height is the tallest preferred height. layoutContainer places each visible
 * component from a start x chosen by the alignment. No per-component state is kept, so adding or
 * removing a component needs no bookkeeping, and the minimum size equals the preferred size.
 */
package de.welribex.base.ui.layout;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the visible components of a container in one row, in their preferred sizes, vertically
 * centered, like a {@link FlowLayout} that never wraps. The alignment takes the constants of
 * {@link FlowLayout}; the horizontal gap stands between components, the vertical gap above and below the row.
 */
public class LinearLayout implements LayoutManager {
	private int align;
	private int hgap;
	private int vgap;

	public LinearLayout(int align) {
		this(align, 0, 0);
	}

	public LinearLayout(int align, int hgap, int vgap) {
		this.align = align;
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component component) {
	}

	public void removeLayoutComponent(Component component) {
	}

	public void layoutContainer(Container container) {
		Insets insets = container.getInsets();
		// free is the container width left over after the row. With a width of 300 and a preferred
		// width of 200, CENTER starts at insets.left + 50 and RIGHT at insets.left + 100. LEFT and
		// unknown alignments start at insets.left. A container narrower than the row gives a
		// negative free value, which moves CENTER and RIGHT rows to the left of the inset.
		Dimension preferred = preferredLayoutSize(container);
		int free = container.getWidth() - preferred.width;
		int rowHeight = container.getHeight() - insets.top - insets.bottom - 2 * vgap;
		boolean leftToRight = container.getComponentOrientation().isLeftToRight();

		int x = insets.left;
		switch (align) {
			case FlowLayout.CENTER:
				x += free / 2;
				break;
			case FlowLayout.RIGHT:
				x += free;
				break;
			case FlowLayout.LEADING:
				x += leftToRight ? 0 : free;
				break;
			case FlowLayout.TRAILING:
				x += leftToRight ? free : 0;
				break;
			default:
				break;
		}

		for (int i = 0; i < container.getComponentCount(); i++) {
			// In right-to-left orientation the components are taken in reverse order, so the first
			// component ends up rightmost.
			Component component = container.getComponent(leftToRight ? i : container.getComponentCount() - 1 - i);
			if (component.isVisible()) {
				Dimension dim = component.getPreferredSize();
				// Each component is centered in the height between the insets and the gaps; a
				// component taller than that height gets a negative offset and reaches above that
				// space.
				component.setBounds(x, insets.top + vgap + (rowHeight - dim.height) / 2, dim.width, dim.height);
				x += dim.width + hgap;
			}
		}
	}

	public Dimension minimumLayoutSize(Container container) {
		return preferredLayoutSize(container);
	}

	public Dimension preferredLayoutSize(Container container) {
		Insets insets = container.getInsets();
		int w = 0;
		int h = 0;
		int visible = 0;

		for (Component component : container.getComponents()) {
			if (component.isVisible()) {
				Dimension dim = component.getPreferredSize();
				w += dim.width;
				h = Math.max(h, dim.height);
				visible++;
			}
		}

		if (visible > 1) {
			w += hgap * (visible - 1);
		}

		return new Dimension(w + insets.left + insets.right, h + 2 * vgap + insets.top + insets.bottom);
	}
}
