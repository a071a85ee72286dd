/*
 * Builds Swing toolbars for application windows and sets the look of their buttons. addToolBar and
 * addTabToolBar each create a non-floatable toolbar, style it per platform, add the passed
 * components in order, hand the toolbar to the window's enableMouseDragging and attach it to the
 * window. addTabToolBar also links its buttons so that clicking one resets the others.
 * createMiniToolbar builds a toolbar that is not attached to any window, and
 * makeComponentTransparent works down a component tree. Button styling goes through private
 * helpers that take their sizes from the UI manager's getPixelsForDots.
 */
package de.welribex.base.util;

import de.welribex.base.Starter;
import de.welribex.base.application.AbstractApplication;
import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.button.JTabButton;
import de.welribex.base.ui.frame.AbstractApplicationWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class UIUtil
{
	/**
	 * Creates a toolbar and adds all given components to the toolbar.
	 * 
	 * @param applicationWindow
	 *            The parent window to attach the toolbar to.
	 * @param components
	 *            The components to add to the toolbar.
	 */
	public static JToolBar addToolBar(AbstractApplicationWindow applicationWindow, Component... components)
	{
		// The root pane client property is set on every call, whatever the platform.
		applicationWindow.getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		// Both branches draw the same one-pixel light-gray line along the bottom edge; only the
		// non-macOS branch also sets a white background.
		if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS)
		{
			toolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
		}
		else
		{
			toolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
			toolBar.setBackground(Color.WHITE);
		}

		// A null entry becomes a separator. For example, (open, save, null, help) puts a separator
		// between save and help. JButtons get the toolbar button styling first; any other
		// component is added unchanged.
		for (Component component : components)
		{
			if (component == null)
				toolBar.addSeparator();
			else if (component instanceof JButton)
			{
				JButton button = (JButton) component;
				setToolBarButtonProperties(button);
				toolBar.add(button);
			}
			else
				toolBar.add(component);
		}

		applicationWindow.enableMouseDragging(toolBar);
		// With a BorderLayout the toolbar takes the NORTH region; with any other layout it is
		// added with no constraint, so its position is left to that layout.
		if (applicationWindow.getLayout() instanceof BorderLayout)
			applicationWindow.add(toolBar, BorderLayout.NORTH);
		else
			applicationWindow.add(toolBar);

		return toolBar;
	}

	/**
	 * Creates a toolbar for a tabbed view based on JTabButton and adds all given JTabButtons to the toolbar
	 * 
	 * @param applicationWindow
	 *            The parent window to attach the toolbar to.
	 * @param components
	 *            The components to add to the toolbar.
	 */
	public static JToolBar addTabToolBar(AbstractApplicationWindow applicationWindow, JTabButton... components)
	{
		applicationWindow.getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS)
		{
			toolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
		}
		else
		{
			// On platforms other than macOS the tab bar has no bottom line. It gets a tab-bar
			// background color and 10 pixels of padding on the top, left and right, with none at
			// the bottom.
			toolBar.setBackground(AppConstants.TABBAR_BACKGROUND_COLOR);
			toolBar.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		}

		for (JTabButton component : components)
		{
			if (component == null)
				toolBar.addSeparator();
			else
			{
				setTabToolBarButtonProperties(component);
				toolBar.add(component);

				// The listener keeps a reference to the whole varargs array. A click calls
				// setInactive on each non-null tab, including the clicked one, and then calls
				// setActive on the clicked tab. Because setActive comes last, the clicked tab ends
				// up active.
				component.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						for (JTabButton item : components)
						{
							if (item != null)
							{
								item.setInactive();
							}
						}
						component.setActive();
					}
				});
			}
		}

		applicationWindow.enableMouseDragging(toolBar);
		if (applicationWindow.getLayout() instanceof BorderLayout)
			applicationWindow.add(toolBar, BorderLayout.NORTH);
		else
			applicationWindow.add(toolBar);

		return toolBar;

	}

	/**
	 * Creates a non-floatable toolbar.
	 * 
	 * @param components
	 *            The components to add to the toolbar.
	 */
	public static JToolBar createMiniToolbar(Component... components)
	{
		// Unlike addToolBar, this toolbar has no bottom border and is not added to a window; the
		// caller must place it.
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setBackground(Color.WHITE);

		for (Component component : components)
		{
			if (component == null)
				toolBar.addSeparator();
			else if (component instanceof JButton)
			{
				JButton button = (JButton) component;
				setMiniToolBarButtonProperties(button);
				toolBar.add(button);
			}
			else
				toolBar.add(component);
		}

		return toolBar;
	}

	/**
	 * Makes a component and all of its child components non-opaque.
	 * 
	 * @param component
	 * The component to make transparent.
	 */
	public static void makeComponentTransparent(Component component)
	{
		// Children are visited before the component itself, and the recursion goes as deep as the
		// containers are nested. A Container that is not a JComponent still has its children
		// visited but is not itself made non-opaque.
		if (component instanceof Container)
		{
			Component[] components = ((Container) component).getComponents();
			for (Component element : components)
			{
				makeComponentTransparent(element);
			}
		}
		if (component instanceof JComponent)
			((JComponent) component).setOpaque(false);
	}

	/**
	 * Sets the properties for a toolbar button.
	 * 
	 * @param button
	 *            The button to set the properties for.
	 */
	private static void setToolBarButtonProperties(JButton button)
	{
		// The text is centered below the icon, with a fixed 5-pixel gap between them.
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setIconTextGap(5);

		button.setOpaque(false);
		button.setFocusPainted(false);
		button.setFocusable(false);
		// The margin and the empty border use the same value, 5 dots converted by
		// getPixelsForDots, on all four sides.
		button.setMargin(new Insets(Starter
				.getApplication()
				.getUIManager()
				.getPixelsForDots(5), Starter.getApplication().getUIManager().getPixelsForDots(5), Starter
				.getApplication().getUIManager().getPixelsForDots(5), Starter.getApplication().getUIManager()
				.getPixelsForDots(5)));
		button.setBorder(BorderFactory.createEmptyBorder(Starter
				.getApplication()
				.getUIManager()
				.getPixelsForDots(5), Starter.getApplication().getUIManager().getPixelsForDots(5), Starter
				.getApplication().getUIManager().getPixelsForDots(5), Starter.getApplication().getUIManager()
				.getPixelsForDots(5)));
	}
	
	private static void setMiniToolBarButtonProperties(JButton button)
	{
		button.setOpaque(false);
		button.setFocusPainted(false);
		button.setFocusable(false);
		// Turning off content-area filling means only the icon and text are painted, with no
		// button background.
		button.setContentAreaFilled(false);
		button.setBorder(BorderFactory.createEmptyBorder(Starter
				.getApplication()
				.getUIManager()
				.getPixelsForDots(5), Starter.getApplication().getUIManager().getPixelsForDots(5), Starter
				.getApplication().getUIManager().getPixelsForDots(5), Starter.getApplication().getUIManager()
				.getPixelsForDots(5)));
	}
	
	private static void setTabToolBarButtonProperties(JButton component)
	{
		component.setHorizontalTextPosition(SwingConstants.CENTER);
		component.setVerticalTextPosition(SwingConstants.BOTTOM);
		component.setIconTextGap(Starter.getApplication().getUIManager().getPixelsForDots(-20));
		component.setOpaque(false);
		component.setFocusPainted(false);
		component.setFocusable(false);
		component.setContentAreaFilled(false);
		component.setForeground(Color.BLACK);

		if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.MACOS)
		{
			// On macOS the border is a fixed 5 pixels at the top and left and is not scaled by
			// getPixelsForDots. On other platforms the border is removed and border painting is
			// turned off.
			component.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		}
		else
		{
			component.setBorder(null);
			component.setBorderPainted(false);
		}
	}

}
