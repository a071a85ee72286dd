package de.welribex.base.ui.button;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * button that switches between a normal and an active set of icons
 */
public class JTabButton extends JButton {
	
	/**
	 * Remember the inactive icon pair so setInactive can restore it after setActive has replaced
	 * the displayed icons.
	 */
	private Icon icon;
	private Icon pressedIcon;
	
	private Icon pressedActiveIcon;
	private Icon activeIcon;
	
	@Override
	public void setIcon(Icon icon) {
		this.icon = icon;
		super.setIcon(icon);
	}
	
	@Override
	public void setPressedIcon(Icon pressedIcon) {
		this.pressedIcon = pressedIcon;
		super.setPressedIcon(pressedIcon);
	}
	
	/**
	 * 
	 * @param activeIcon the icon for the active state
	 */
	public void setActiveIcon(Icon activeIcon){
		this.activeIcon = activeIcon;
	}
	
	/**
	 * 
	 * @param pressedActiveIcon the pressed icon for the active state
	 */
	public void setPressedActiveIcon(Icon pressedActiveIcon){
		this.pressedActiveIcon = pressedActiveIcon;
	}
	
	public void setActive(){
		// Calls super so the stored inactive icons stay untouched; active icons that were never
		// set show no icon.
		super.setIcon(activeIcon);
		super.setPressedIcon(pressedActiveIcon);
	}
	
	public void setInactive(){
		super.setIcon(icon);
		super.setPressedIcon(pressedIcon);
	}
}
