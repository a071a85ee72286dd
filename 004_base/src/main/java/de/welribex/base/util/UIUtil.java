/*
 * Builds and styles Swing toolbars: a general toolbar and a tab toolbar, both attached to an
 * application window, plus a detached mini toolbar. Each builder walks its varargs, turns null
 * entries into separators, and styles each button through a private property helper before adding
 * it. The two window variants then call enableMouseDragging on the bar and put it at NORTH when
 * the window uses BorderLayout. Padding comes from the application's UI manager via
 * getPixelsForDots, so it scales with that conversion. makeComponentTransparent clears opacity
 * across a whole component tree.
 */
package de.welribex.base.util;

import de.welribex.base.Starter;
import de.welribex.base.constant.AppConstants;
import de.welribex.base.ui.frame.AbstractApplicationWindow;
import de.welribex.base.ui.imaging.ImageBuilder;
import de.welribex.base.ui.panel.JImagePanel;
import de.welribex.system.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class UIUtil
{
    /**
     * The four tab icons load once, when the class initializes, and every tab bar shares them:
     * tab_left and tab_right frame a selected tab, tab_background fills it, and empty replaces the
     * fill on unselected tabs.
     */
    private static final ImageIcon tab_left = ImageBuilder.buildFor("/resources/images/tabs/tab_left.png");
    private static final ImageIcon tab_background = ImageBuilder.buildFor("/resources/images/tabs/tab_background.png");
    private static final ImageIcon tab_right = ImageBuilder.buildFor("/resources/images/tabs/tab_right.png");
    private static final ImageIcon empty = ImageBuilder.buildFor("/resources/images/tabs/empty.png");
    
    public static JToolBar addToolBar(final AbstractApplicationWindow<?> window, final Component... componentsArray)
    {
        // This root pane client property is set on every platform; only the border and background
        // below depend on the platform.
        window.getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
        
        final JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        
        // Both branches draw the same one-pixel light gray bottom line; only non-macOS platforms
        // also paint a white background.
        if (Starter.getApplication().getPlatform() == Platform.MACOS) {
            toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        }
        else {
            toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
            toolbar.setBackground(Color.WHITE);
        }
        
        // A null entry becomes a separator, so addToolBar(w, a, b, null, c) puts a separator
        // between b and c. Buttons are restyled, and other components are added unchanged.
        for (final Component component : componentsArray) {
            if (component == null) {
                toolbar.addSeparator();
                continue;
            }
            if (component instanceof JButton) {
                final JButton button = (JButton)component;
                setToolBarButtonProperties(button);
                toolbar.add(button);
            }
            else {
                toolbar.add(component);
            }
        }
        
        window.enableMouseDragging(toolbar);
        
        // With BorderLayout the bar is pinned to the top edge; any other layout gets a plain add
        // and decides the position itself.
        if (window.getLayout() instanceof BorderLayout) {
            window.add(toolbar, BorderLayout.NORTH);
        }
        else {
            window.add(toolbar);
        }
        
        return toolbar;
    }
    
    public static JToolBar addTabToolBar(final AbstractApplicationWindow<?> window, final JButton... componentsArray)
    {
        window.getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
        
        final JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        
        if (Starter.getApplication().getPlatform() == Platform.MACOS) {
            toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        }
        else {
            toolbar.setBackground(AppConstants.TABBAR_BACKGROUND_COLOR);
            toolbar.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        }
        
        // Three lookups from each button to its left label, fill panel and right label. Every
        // listener captures them, so a click on one tab can reach the parts of every other tab.
        final Map<JButton, JLabel> leftLabelsMap = new HashMap<>();
        final Map<JButton, JImagePanel> imagePanelsMap = new HashMap<>();
        final Map<JButton, JLabel> rightLabelsMap = new HashMap<>();
        
        // Null entries become separators here too; the click handler skips them, so they never
        // need map entries.
        for (final JButton component : componentsArray) {
            if (component == null) {
                toolbar.addSeparator();
                continue;
            }
            
            final JLabel tabLeft = new JLabel();
            tabLeft.setIcon(tab_left);
            
            final JLabel tabRight = new JLabel();
            tabRight.setIcon(tab_right);
            
            setTabToolBarButtonProperties(component);
            
            // Each tab starts with the background fill and both side labels visible, so all tabs
            // look selected until the first click.
            final JImagePanel imagePanel = new JImagePanel(tab_background, true);
            imagePanel.setBorder(BorderFactory.createEmptyBorder());
            imagePanel.setOpaque(false);
            imagePanel.add(component);
            
            final JPanel panel = new JPanel();
            panel.setOpaque(false);
            // Top and left get 5 dots, and only the last array element gets 5 dots on the right.
            // With tabs A, B, C, only C's panel has right padding, so neighbours are separated by
            // left padding alone. If the last element is null, no tab gets right padding.
            panel.setBorder(BorderFactory.createEmptyBorder(
                    Starter.getApplication().getUIManager().getPixelsForDots(5),
                    Starter.getApplication().getUIManager().getPixelsForDots(5), 
                    0, 
                    ((component == componentsArray[componentsArray.length - 1]) ? Starter.getApplication().getUIManager().getPixelsForDots(5) : 0)));
            panel.setLayout(new BorderLayout(0, 0));
            panel.add(tabLeft, BorderLayout.WEST);
            panel.add(imagePanel, BorderLayout.CENTER);
            panel.add(tabRight, BorderLayout.EAST);
            // The width is capped at the button's maximum width plus 30 dots so the toolbar does
            // not stretch a tab; the height keeps the panel's own maximum.
            panel.setMaximumSize(new Dimension(component.getMaximumSize().width + Starter.getApplication().getUIManager().getPixelsForDots(30), panel.getMaximumSize().height));
            toolbar.add(panel);
            
            leftLabelsMap.put(component, tabLeft);
            imagePanelsMap.put(component, imagePanel);
            rightLabelsMap.put(component, tabRight);
            
            // Selecting a tab first hides the side labels of every other non-null button and swaps
            // their fill to the empty image, then restores its own labels and background. This
            // keeps exactly one tab drawn as selected after any click.
            component.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    for (final JButton otherComponent : componentsArray) {
                        if ((otherComponent != null) && (otherComponent != component)) {
                            leftLabelsMap.get(otherComponent).setVisible(false);
                            imagePanelsMap.get(otherComponent).setImage(empty);
                            rightLabelsMap.get(otherComponent).setVisible(false);
                        }
                    }
                    
                    leftLabelsMap.get(component).setVisible(true);
                    imagePanelsMap.get(component).setImage(tab_background);
                    rightLabelsMap.get(component).setVisible(true);
                }
            });
        }
        
        // Dragging is enabled only after all tab panels are added, matching the order in
        // addToolBar.
        window.enableMouseDragging(toolbar);
        
        if (window.getLayout() instanceof BorderLayout) {
            window.add(toolbar, BorderLayout.NORTH);
        }
        else {
            window.add(toolbar);
        }
        
        return toolbar;
    }
    
    /**
     * Unlike the window toolbars, this one is not attached to a window and gets no dragging. The
     * caller places it, and it always has a white background.
     */
    public static JToolBar createMiniToolbar(final Component... componentsArray)
    {
        final JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setBackground(Color.WHITE);
        
        for (final Component component : componentsArray) {
            if (component == null) {
                toolbar.addSeparator();
                continue;
            }
            if (component instanceof JButton) {
                final JButton button = (JButton)component;
                setMiniToolBarButtonProperties(button);
                toolbar.add(button);
            }
            else {
                toolbar.add(component);
            }
        }
        
        return toolbar;
    }
    
    /**
     * Children are handled before the component itself, so the whole subtree ends up non-opaque.
     * Components that are not JComponents are walked into but keep their own opacity.
     */
    public static void makeComponentTransparent(final Component component)
    {
        if (component instanceof Container) {
            for (final Component child : ((Container)component).getComponents()) {
                makeComponentTransparent(child);
            }
        }
        
        if (component instanceof JComponent) {
            ((JComponent)component).setOpaque(false);
        }
    }
    
    /**
     * Puts text centered below the icon and removes focus painting and keyboard focus. A 5-dot
     * margin and a matching empty border replace the look-and-feel border.
     */
    private static void setToolBarButtonProperties(final JButton button)
    {
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setIconTextGap(5);
        button.setOpaque(false);
        button.setFocusPainted(false);
        button.setFocusable(false);
        
        button.setMargin(new Insets(
                Starter.getApplication().getUIManager().getPixelsForDots(5),
                Starter.getApplication().getUIManager().getPixelsForDots(5),
                Starter.getApplication().getUIManager().getPixelsForDots(5),
                Starter.getApplication().getUIManager().getPixelsForDots(5)));
        
        button.setBorder(BorderFactory.createEmptyBorder(
                Starter.getApplication().getUIManager().getPixelsForDots(5),
                Starter.getApplication().getUIManager().getPixelsForDots(5),
                Starter.getApplication().getUIManager().getPixelsForDots(5),
                Starter.getApplication().getUIManager().getPixelsForDots(5)));
    }
    
    /**
     * With the content area not filled, only the icon and text are painted. The 5-dot empty border
     * spaces the buttons inside the small bar.
     */
    private static void setMiniToolBarButtonProperties(final JButton button)
    {
        button.setOpaque(false);
        button.setFocusPainted(false);
        button.setFocusable(false);
        button.setContentAreaFilled(false);
        
        button.setBorder(BorderFactory.createEmptyBorder(
                Starter.getApplication().getUIManager().getPixelsForDots(5),
                Starter.getApplication().getUIManager().getPixelsForDots(5),
                Starter.getApplication().getUIManager().getPixelsForDots(5),
                Starter.getApplication().getUIManager().getPixelsForDots(5)));
    }
    
    /**
     * Tab buttons share the toolbar button layout but have no filled content area and black text.
     * On macOS the border has no insets; elsewhere a 3-dot top inset lowers the label, and border
     * painting is turned off so only the tab images frame it.
     */
    private static void setTabToolBarButtonProperties(final JButton button)
    {
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setIconTextGap(5);
        button.setOpaque(false);
        button.setFocusPainted(false);
        button.setFocusable(false);
        button.setContentAreaFilled(false);
        button.setForeground(Color.BLACK);
        
        if (Starter.getApplication().getPlatform() == Platform.MACOS) {
            button.setBorder(BorderFactory.createEmptyBorder());
        }
        else {
            button.setBorder(BorderFactory.createEmptyBorder(Starter.getApplication().getUIManager().getPixelsForDots(3), 0, 0, 0));
            button.setBorderPainted(false);
        }
    }
}
