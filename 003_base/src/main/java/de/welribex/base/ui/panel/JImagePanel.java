package de.welribex.base.ui.panel;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class JImagePanel extends JPanel
{
	private ImageIcon image;
	private boolean tile = false;

	/**
	 * A JPanel which allows for painting an image inside.
	 * Note: Manually paints the image on top of the regular panel background.
	 * @param image The image to be painted.
	 * @param tile If true, tiles the image over the entire panel. If false, does not paint the image at all.
	 */
	public JImagePanel(ImageIcon image, boolean tile)
	{
		this(new FlowLayout(), image, tile);
	}

	/**
	 * A JPanel which allows for painting an image inside.
	 * Note: Manually paints the image on top of the regular panel background.
	 * @param layoutManager The layout manager of the panel
	 * @param image The image to be painted.
	 * @param tile If true, tiles the image over the entire panel. If false, does not paint the image at all.
	 */
	public JImagePanel(LayoutManager layoutManager, ImageIcon image, boolean tile)
	{
		super(layoutManager);
		this.image = image;
		this.tile = tile;
	}

	/**
	 * Replaces the painted image.
	 * @param image The image to be painted.
	 */
	public void setImage(ImageIcon image)
	{
		this.image = image;
		repaint();
	}

	/**
	 * Instructs the panel to paint the image inside.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Only a tiling panel paints the image, and it then needs a non-null image.
		if (tile)
		{
			int iconWidth = image.getIconWidth();
			int iconHeight = image.getIconHeight();
			// An icon without a known size is skipped; a zero step would never advance the loops.
			if (iconWidth > 0 && iconHeight > 0)
			{
				// Tiles start at the top-left corner. The last column and row may be clipped at
				// the panel edge.
				for (int x = 0; x < getWidth(); x += iconWidth)
					for (int y = 0; y < getHeight(); y += iconHeight)
						image.paintIcon(this, g, x, y);
			}
		}
	}
}
