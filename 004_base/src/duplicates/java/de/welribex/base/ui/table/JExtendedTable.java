/*
 * Extends JTable to show a hint bubble and to change how far one scroll step moves while a drag is
 * under way. When the hint text is set and the table has no rows, paintComponent draws a rounded
 * box in the middle of the table with the hint centered in it. A property listener on
 * "dropLocation" sets dropEnabled and starts or restarts a 500 ms timer, and the timer clears the
 * flag, so the flag stays true only while drop-location changes keep arriving. Printing is handed
 * to JExtendedTablePrintable.
 */
package de.welribex.base.ui.table;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Printable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.TableModel;

public class JExtendedTable extends JTable {
	
	/**
	 * Never added to the UI; it holds the hint text and font, and gives the size used to center
	 * the bubble.
	 */
	private final JLabel fontLabel = new JLabel();
	private Color background;
	
	private boolean dropEnabled = false;
	
	public JExtendedTable() {
		addListener();
	}
	
	public JExtendedTable(TableModel model) {
		this(model, null, null);
	}
	
	public JExtendedTable(TableModel model, String hint, Color background) {
		super(model);
		
		if (hint != null) setHint(hint);
		if (background != null) setHintBackground(background);
		
		addListener();
	}
	
	public void setHint(String hint) {
		fontLabel.setText(hint);
		
		// Without this the label stays 0x0, and paintComponent would center a zero-sized box.
		fontLabel.setSize(fontLabel.getPreferredSize());
	}
	
	public void setHintBackground(Color background) {
		this.background = background;
	}
	
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// With no drag under way, one scroll unit is a fixed 10 pixels; during a drag, JTable's
		// own row-based increment applies.
		if(!dropEnabled) {
	    	return 10;
	    }
		
		return super.getScrollableUnitIncrement(visibleRect, orientation, direction);
	}
	
	@Override
	public Printable getPrintable(JTable.PrintMode printMode, MessageFormat headerFormat, MessageFormat footerFormat) {
		return new JExtendedTablePrintable(this, printMode, headerFormat, footerFormat);
	}
	
	private void addListener() {
		// Each drop-location change during a drag pushes the timer's 500 ms deadline forward.
		this.addPropertyChangeListener("dropLocation", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if(dropTimer.isRunning()) {
					dropTimer.restart();
				} else {
					dropTimer.start();
				}
				
				dropEnabled = true;
			}
		});
	}
	
	/**
	 * The field initializer runs before the constructor bodies, so the timer exists before
	 * addListener is called. Stopping it in its own action makes it fire once per start.
	 */
	private Timer dropTimer = new Timer(500, new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			dropEnabled = false;
			dropTimer.stop();
		}
	});
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		// A new JLabel has empty text, so with no hint set nothing extra is painted.
		if(!fontLabel.getText().equals("") && this.getRowCount() == 0)
		{
			Graphics2D g2 = null;
			if(g instanceof Graphics2D)
			{
				g2 = (Graphics2D)g;
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			
			// With no background set, the box is filled in whatever color the Graphics already
			// holds. For a 400x200 table and a 100x20 label, the box starts at x=140, y=80, is
			// 120x40 with 10 pixels of padding on each side, and has corner arcs of 10.
			if(this.background != null) g.setColor(this.background);
			
			g.fillRoundRect(	this.getWidth()/2 - fontLabel.getWidth()/2 - 10,
							this.getHeight()/2- fontLabel.getHeight()/2- 10,
							fontLabel.getWidth() + 20,
							fontLabel.getHeight() + 20,
							10,
							10
			);
			
			g.setColor(Color.BLACK);
			
			drawCenteredString(	g,
							fontLabel.getText(),
							new Rectangle(this.getWidth()/2 - fontLabel.getWidth()/2, this.getHeight()/2 - fontLabel.getHeight()/2, fontLabel.getWidth(), fontLabel.getHeight()),
							fontLabel.getFont());
			
			g.dispose();
		}
	}
	
	/**
	 * Worked example: for a rect 20 high, a font height of 16 and an ascent of 12, the baseline
	 * sits at 2+12=14 below rect.y.
	 */
	private void drawCenteredString(Graphics g, String text, Rectangle rect, Font font) {
		// Get the FontMetrics
		FontMetrics metrics = g.getFontMetrics(font);
		
		// Determine the X coordinate for the text
		int x = (rect.width - metrics.stringWidth(text)) / 2;
		
		// Determine the Y coordinate for the text (note we add the ascent, as
		// in java 2d 0 is top of the screen)
		int y = ((rect.height - metrics.getHeight()) / 2) + metrics.getAscent();
		
		// Set the font
		g.setFont(font);
		
		// Draw the String
		g.drawString(text, x + rect.x, y + rect.y);
	}
	
}
