/*
 * A JButton that opens its popup menu just below itself on each action event, shifted by
 * adjustable pixel offsets. Every constructor registers the same mouse-press and action listeners.
 * A listener attached to the current menu records when the menu hides. If the button is pressed
 * within 200 ms of that, showPopup is cleared, so the following action event skips showing the
 * menu and re-arms the flag instead. This lets a click on the button close an open menu without
 * reopening it at once.
 */
package de.welribex.ttd.ui.button;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupButton extends JButton {
	
	/**
	 * While null, action events only reset lastVisibility and showPopup.
	 */
	private JPopupMenu popupMenu = null;
	/**
	 * Millisecond time at which the current menu last began hiding; reset to 0 after a suppressed
	 * action.
	 */
	private long lastVisibility = 0;
	private boolean showPopup = true;
	/**
	 * Pixel shifts for the popup; offsetX counts from the button's left edge, offsetY from its
	 * bottom edge, both 0 by default.
	 */
	private int offsetX, offsetY;
	
	public PopupButton() {
		// A press comes before the release that fires the action event, so the flag set here is
		// already seen by actionPerformed for the same click.
		addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				//ugly workaround to stop popup from showing up again if mouse clicks on the opened popup's button
				if (System.currentTimeMillis() - lastVisibility < 200) showPopup = false;
			}
		});
		addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (showPopup && popupMenu != null) {
					JButton invoker = (JButton) e.getSource();
					// The menu's top edge sits at height plus offsetY; for example, a
					// 24-pixel-high button with offsetY 2 puts it at y = 26.
					popupMenu.show(invoker, offsetX, invoker.getHeight() + offsetY);
				} else {
					// Clearing both fields makes the next click open the menu normally.
					lastVisibility = 0;
					showPopup = true;
				}
			} 
		});
	}
	
	/**
	 * Registers the same two listeners as the no-argument constructor.
	 */
	public PopupButton(Action a) {
		super(a);
		addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				//ugly workaround to stop popup from showing up again if mouse clicks on the opened popup's button
				if (System.currentTimeMillis() - lastVisibility < 200) showPopup = false;
			}
		});
		addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (showPopup && popupMenu != null) {
					JButton invoker = (JButton) e.getSource();
					popupMenu.show(invoker, offsetX, invoker.getHeight() + offsetY);
				} else {
					lastVisibility = 0;
					showPopup = true;
				}
			} 
		});
	}
	
	public PopupButton(Icon icon) {
		super(icon);
		addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				//ugly workaround to stop popup from showing up again if mouse clicks on the opened popup's button
				if (System.currentTimeMillis() - lastVisibility < 200) showPopup = false;
			}
		});
		addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (showPopup && popupMenu != null) {
					JButton invoker = (JButton) e.getSource();
					popupMenu.show(invoker, offsetX, invoker.getHeight() + offsetY);
				} else {
					lastVisibility = 0;
					showPopup = true;
				}
			} 
		});
	}
	
	public PopupButton(String text, Icon icon) {
		super(text, icon);
		addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				//ugly workaround to stop popup from showing up again if mouse clicks on the opened popup's button
				if (System.currentTimeMillis() - lastVisibility < 200) showPopup = false;
			}
		});
		addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (showPopup && popupMenu != null) {
					JButton invoker = (JButton) e.getSource();
					popupMenu.show(invoker, offsetX, invoker.getHeight() + offsetY);
				} else {
					lastVisibility = 0;
					showPopup = true;
				}
			} 
		});
	}
	
	public PopupButton(String text) {
		super(text);
		addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				//ugly workaround to stop popup from showing up again if mouse clicks on the opened popup's button
				if (System.currentTimeMillis() - lastVisibility < 200) showPopup = false;
			}
		});
		addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (showPopup && popupMenu != null) {
					JButton invoker = (JButton) e.getSource();
					popupMenu.show(invoker, offsetX, invoker.getHeight() + offsetY);
				} else {
					lastVisibility = 0;
					showPopup = true;
				}
			} 
		});
	}
	
	public void setPopupMenu(JPopupMenu popupMenu) {
		// Passing the same menu again does nothing, so the listener is never added twice to one
		// menu.
		if (this.popupMenu != popupMenu) {
			showPopup = true;
			if (this.popupMenu != null) {
				// Detaching stops the old menu from updating lastVisibility.
				this.popupMenu.removePopupMenuListener(popupMenuListener);
			}
			if (popupMenu != null) {
				popupMenu.addPopupMenuListener(popupMenuListener);
			}
			this.popupMenu = popupMenu;
		}
	}
	
	public JPopupMenu getPopupMenu() {
		return this.popupMenu;
	}
	
	public void removePopupMenu() {
		setPopupMenu(null);
	}
	
	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	/**
	 * This field initializer runs before any constructor body, so the listener already exists by
	 * the time setPopupMenu can be called.
	 */
	private PopupMenuListener popupMenuListener = new PopupMenuListener() {
		
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			
		}
		
		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			// The 200 ms window checked in mousePressed is measured from this moment.
			lastVisibility = System.currentTimeMillis();
		}
		
		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
			
		}
	};
}
