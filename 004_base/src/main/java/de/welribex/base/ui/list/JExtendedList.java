/*
 * Extends JList in three ways. While the model is empty, it paints a hint text inside a rounded
 * box in the middle of the list. It counts a point outside every cell as no index, so a click
 * there clears the selection. It scrolls in fixed 10-pixel steps except during drag-and-drop
 * hover. A listener on "dropLocation" sets dropEnabled and restarts a 500 ms timer, which clears
 * the flag again once drop-location changes stop.
 */
package de.welribex.base.ui.list;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.Timer;

public class JExtendedList<E> extends JList<E> {
	/**
	 * The label is never shown; it holds the hint text and supplies the size and font used to
	 * paint the hint.
	 */
	private final JLabel fontLabel=new JLabel();
	private Color background;
	private boolean dropEnabled=false;
	/**
	 * Stopping the timer on its first tick makes it fire once, 500 ms after the last start or
	 * restart.
	 */
	private Timer dropTimer=new Timer(500, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			dropEnabled=false;
			dropTimer.stop();
		}
	});

	public JExtendedList() {
		super();

		addListener();
	}

	public JExtendedList(E[] arg) {
		super(arg);

		addListener();
	}

	public JExtendedList(ListModel<E> arg) {
		this(arg, null, null);
	}

	public JExtendedList(ListModel<E> arg, String hint) {
		this(arg, hint, null);
	}

	/**
	 * A null hint leaves the label text empty, so no hint is painted. A null background means the
	 * box is filled with the Graphics object's current colour.
	 */
	public JExtendedList(ListModel<E> arg, String hint, Color background) {
		super(arg);

		if (hint!=null) setHint(hint);
		if (background!=null) setHintBackground(background);

		addListener();
	}

	public JExtendedList(Vector<? extends E> arg) {
		super(arg);
		addListener();
	}

	public void setHint(String hint) {
		fontLabel.setText(hint);
		// The label is sized to its text so that paintComponent can centre the box using getWidth
		// and getHeight.
		fontLabel.setSize(fontLabel.getPreferredSize());
	}

	public void setHintBackground(Color background) {
		this.background=background;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// The step is a fixed 10 pixels except while a drop is hovering, when JList's own
		// increment applies.
		if (!dropEnabled) return 10;
		return super.getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	private void addListener() {
		addPropertyChangeListener("dropLocation", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent arg0) {
				// Restarting resets the countdown, so dropEnabled stays true as long as the drop
				// location keeps changing.
				if (dropTimer.isRunning()) {
					dropTimer.restart();
				} else {
					dropTimer.start();
				}
				dropEnabled=true;
			}
		});

		addMouseListener(new MouseAdapter() {
			private MouseEvent originalEvent;

			@Override
			public void mousePressed(MouseEvent e) {
				originalEvent=e;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// The selection is cleared only when the press landed outside every cell with
				// neither Shift nor the menu shortcut key held. The test uses the press position,
				// not the release position.
				if ((originalEvent!=null)&&(isOutsideList(originalEvent))) {
					((JList<?>)originalEvent.getSource()).clearSelection();
					originalEvent=null;
				}
			}

			private boolean isOutsideList(MouseEvent event) {
				return ((((JList<?>)event.getSource()).locationToIndex(event.getPoint())==-1)&&(!event.isShiftDown())&&(!isMenuShortcutKeyDown(event)));
			}

			private boolean isMenuShortcutKeyDown(InputEvent event) {
				return ((event.getModifiers()&Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())!=0);
			}
		});
	}

	@Override
	public int locationToIndex(Point location) {
		int index=super.locationToIndex(location);
		// JList maps a point below the last cell to the nearest index. This returns -1 unless the
		// point lies inside that cell's bounds, which isOutsideList relies on.
		if ((index!=-1)&&(!getCellBounds(index, index).contains(location))) return -1;
		return index;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2;
		super.paintComponent(g);
		// The hint is painted only when its text is non-empty and the model has no elements.
		if ((fontLabel.getText().equals(""))||(getModel().getSize()>0)) return;

		if (g instanceof Graphics2D) {
			g2=(Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}

		if (background!=null) g.setColor(background);
		// The box adds 10 px of padding on each side of the label and is centred. Example: list
		// 200x100 and label 80x16 give a box at (50,32) of size 100x36.
		g.fillRoundRect((getWidth()/2)-(fontLabel.getWidth()/2)-10, (getHeight()/2)-(fontLabel.getHeight()/2)-10, fontLabel.getWidth()+20, fontLabel.getHeight()+20, 10, 10);
		g.setColor(java.awt.Color.BLACK);
		drawCenteredString(g, fontLabel.getText(), new Rectangle((getWidth()/2)-(fontLabel.getWidth()/2), (getHeight()/2)-(fontLabel.getHeight()/2), fontLabel.getWidth(), fontLabel.getHeight()), fontLabel.getFont());
		g.dispose();
	}

	private void drawCenteredString(Graphics g, String text, Rectangle rect, Font font) {
		/*
		 * Diese Funktion berechnet den Punkt, an dem wir mit dem Zeichnen beginnen sollten, damit der Text vertikal und horizontal zentriert erscheint.
		 */
		FontMetrics metrics=g.getFontMetrics(font);
		int x=rect.x+((rect.width-metrics.stringWidth(text))/2);
		// Vertical centring: the top of the rectangle plus half the leftover height gives the top
		// of the text, and adding the ascent turns that into the baseline y that drawString
		// expects.
		int y=rect.y+(((rect.height-metrics.getHeight())/2)+metrics.getAscent());
		g.setFont(font);
		g.drawString(text, x, y);
	}
}
