/*
 * Stacks a container's visible children from top to bottom, starting at the top-left inset with
 * vgap pixels between them. A child is stretched to the inner width when spanWidth is set, when it
 * is a JSeparator, or when it was passed to addLayoutComponent; other children keep their
 * preferred width unless it is wider than the inner width. The minimum and preferred sizes are the
 * widest child plus the summed child heights, insets and one vgap per child.
 */
package de.welribex.base.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSeparator;

public class VerticalFlowLayout implements LayoutManager {
	private int vgap;
	private boolean spanWidth;
	/**
	 * Holds the components passed to addLayoutComponent, which Container calls for adds with a
	 * string constraint; layoutContainer always stretches these to full width.
	 */
	private List<Component> layoutComponents=new ArrayList<Component>();
	
	public VerticalFlowLayout() {
		this(0, true);
	}
	
	public VerticalFlowLayout(int vgap) {
		this(vgap, true);
	}
	
	public VerticalFlowLayout(boolean spanWidth) {
		this(0, spanWidth);
	}
	
	public VerticalFlowLayout(int vgap, boolean spanWidth) {
		// A negative gap is clamped to 0.
		if (vgap<0) {
			this.vgap=0;
		} else {
			this.vgap=vgap;
		}
		this.spanWidth=spanWidth;
	}
	
	public void addLayoutComponent(String name, Component component) {
		layoutComponents.add(component);
	}
	
	public void layoutContainer(Container container) {
		Insets insets=container.getInsets();
		Dimension size=container.getSize();
		int width=size.width-insets.left-insets.right;
		int y=insets.top;
		int x=insets.left;
		Dimension dim;
		int numChildren=container.getComponentCount();
		Component component;
		
		// With no children there is nothing to place.
		if (numChildren==0) return;

		for (int i=0;i<numChildren;i++) {
			component=container.getComponent(i);
			if (component.isVisible()) {
				dim=component.getPreferredSize();
				if (spanWidth || component instanceof JSeparator || layoutComponents.contains(component)) {
					component.setBounds(x, y, width, dim.height);
				} else {
					// A child wider than the available width is narrowed, and its height grows by
					// the number of rows its preferred width would wrap into, each row adding
					// vgap. Example: preferred 250x20, width 100, vgap 5 gives (250+99)/100 = 3
					// rows, so the size is 100x75. The width>0 check prevents a division by zero
					// while the container is still unsized.
					if (dim.getWidth()>width && width>0) {
						component.setSize(width, (dim.height+vgap)*((dim.width+width-1)/width));
					} else {
						component.setSize(dim.width, dim.height);
					}
					component.setLocation(x, y);
				}
				// Advances by the height actually set, so a wrapped child pushes the next one
				// further down.
				y+=(component.getHeight()+vgap);

			}
		}
	}
	
	public Dimension minimumLayoutSize(Container container) {
		Insets insets=container.getInsets();
		int w=0;
		int h=0;
		int numChildren=container.getComponentCount();
		Dimension componentPrefSize;
		Component component;
		
		for (int i=0; i<numChildren; i++) {
			component=container.getComponent(i);
			if (component.isVisible()) {
				componentPrefSize=component.getMinimumSize();
				w=Math.max(w, componentPrefSize.width);
				h+=componentPrefSize.height;
			}
		}
		w+=insets.left+insets.right;
		// The gap is counted once for every child, invisible ones included, and once after the
		// last child.
		h+=insets.top+insets.bottom+(vgap*numChildren);
		return new Dimension(w, h);
	}
	
	public Dimension preferredLayoutSize(Container container) {
		Insets insets=container.getInsets();
		int w=0;
		int h=0;
		int numChildren=container.getComponentCount();
		Dimension componentPrefSize;
		Component component;
		
		for (int i=0; i<numChildren; i++) {
			component=container.getComponent(i);
			if (component.isVisible()) {
				componentPrefSize=component.getPreferredSize();
				w=Math.max(w, componentPrefSize.width);
				h+=componentPrefSize.height;
			}
		}
		w+=insets.left+insets.right;
		h+=insets.top+insets.bottom+(vgap*numChildren);
		return new Dimension(w, h);
	}
	
	public void removeLayoutComponent(Component component) {
		layoutComponents.remove(component);
	}
}
