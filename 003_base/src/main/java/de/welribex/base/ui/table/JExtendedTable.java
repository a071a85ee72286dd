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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.TableModel;

/**
 * JTable that displays a given string while it has no rows.
 */
public class JExtendedTable extends JTable
{
	private final JLabel fontLabel = new JLabel();
	private Color background;
	private boolean dropEnabled = false;
	/**
	 * Drop mode ends 500 ms after the last drop location change.
	 */
	private Timer dropTimer = new Timer(500, new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			dropEnabled = false;
			// Swing timers repeat by default, so it is stopped after the first tick.
			dropTimer.stop();
		}
	});
	
	/**
	 * Default constructor.
	 */
	public JExtendedTable()
	{
		super();
		addListener();
	}
	
	/**
	 * Constructor which allows passing of a table model.
	 * 
	 * @param model
	 *            The table model to use.
	 */
	public JExtendedTable(TableModel model)
	{
		this(model, null, null);
	}
	
	/**
	 * Constructor which allows passing of a table model, a text to display for default and the background color to use.
	 * 
	 * @param model
	 *            The table model to use for this table.
	 * @param text
	 *            The text to display in place of tabular data if no data is present.
	 * @param background
	 *            The background color to use for the label.
	 */
	public JExtendedTable(TableModel model, String text, Color background)
	{
		super(model);
		
		if (text != null)
		{
			fontLabel.setText(text);
			fontLabel.setSize(fontLabel.getPreferredSize());
		}
		
		if (background != null)
		{
			this.background = background;
		}
		
		addListener();
	}
	
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// Outside a drag, scrolling moves a fixed 10 pixels per unit. During a drop the superclass
		// increment applies.
		if(!dropEnabled)
			return 10;
		else
			return super.getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	private void addListener()
	{
		// Each drop location change restarts the 500 ms window and turns drop mode on.
		addPropertyChangeListener("dropLocation", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				if(dropTimer.isRunning())
				{
					dropTimer.restart();
				}
				else
				{
					dropTimer.start();
				}
				dropEnabled  = true;
			}
		});	
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		// The placeholder is drawn only with zero rows. The label is sized only when text was
		// given; otherwise just a 20x20 box is drawn.
		if (getRowCount() == 0)
		{
			if (g instanceof Graphics2D)
			{
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			
			// Without a background color, the box uses the graphics object's current color.
			if (background != null)
			{
				g.setColor(background);
			}
			// The box extends 10 pixels past the label on each side, with 10-pixel corner arcs.
			// Example: a 100x20 label in a 400x300 table gives a box at (140,130) of size 120x40.
			g.fillRoundRect(getWidth() / 2 - fontLabel.getWidth() / 2 - 10, getHeight() / 2 - fontLabel.getHeight() / 2
					- 10, fontLabel.getWidth() + 20, fontLabel.getHeight() + 20, 10, 10);
			g.setColor(Color.BLACK);
			drawCenteredString(
					g,
					fontLabel.getText(),
					new Rectangle(getWidth() / 2 - fontLabel.getWidth() / 2,
							getHeight() / 2 - fontLabel.getHeight() / 2, fontLabel.getWidth(), fontLabel.getHeight()),
					fontLabel.getFont());
			g.dispose();
		}
	}
	
	/**
	 * x = rect.x + (rect.width - text width) / 2. The baseline is rect.y plus half the free height
	 * plus the ascent.
	 */
	private void drawCenteredString(Graphics g, String text, Rectangle rect, Font font)
	{
		// Get the FontMetrics
		FontMetrics metrics = g.getFontMetrics(font);
		// Determine the X coordinate for the text
		int x = (rect.width - metrics.stringWidth(text)) / 2;
		// Determine the Y coordinate for the text (note we add the ascent,
		// as in java 2d 0 is top of the screen)
		int y = ((rect.height - metrics.getHeight()) / 2) + metrics.getAscent();
		// Set the font
		g.setFont(font);
		// Draw the String
		g.drawString(text, x + rect.x, y + rect.y);
	}
}
