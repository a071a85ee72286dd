/*
 * Shows a sequence of images as one Swing icon that cycles through them. The constructor loads one
 * frame per path and creates a timer that stays stopped until startAnimation is called. Each tick
 * advances the shared frame index, and every image, size and painting call reads that index. After
 * each step, an attached image observer is told the image changed so it can repaint.
 */
package de.welribex.ttd.ui.imaging;

import de.welribex.base.ui.imaging.ImageBuilder;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.Timer;

public class AnimatedImage extends ImageIcon {

	private ImageIcon[] animationIcons;
	private Timer animationTimer;

	private int currentImage = 0;

	public AnimatedImage(String... paths) {
		animationIcons = new ImageIcon[paths.length];
		for (int i = 0; i < paths.length; ++i) {
			animationIcons[i] = ImageBuilder.buildFor(paths[i]);
		}

		updateTimer();
	}

	private void updateTimer() {
		if (animationTimer == null) {
			// Ticks every 100 ms. With three frames the index runs 0, 1, 2, then back to 0.
			animationTimer = new Timer(100, new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					currentImage++;

					if (currentImage >= animationIcons.length) {
						currentImage = 0;
					}

					// An observer is only present when one was registered through
					// setImageObserver.
					if (AnimatedImage.this.getImageObserver() != null) {
						AnimatedImage.this.getImageObserver().imageUpdate(getImage(), ImageObserver.ALLBITS, 0, 0, getIconWidth(), getIconHeight());
					}
				}
			});
		}
	}

	public void startAnimation() {
		if (!animationTimer.isRunning()) {
			animationTimer.start();
		}
	}

	public void stopAnimation() {
		if (animationTimer.isRunning()) {
			animationTimer.stop();
		}
	}

	private ImageIcon getCurrentImage() {
		return animationIcons[currentImage];
	}

	@Override
	public Image getImage() {
		return getCurrentImage().getImage();
	}

	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		getCurrentImage().paintIcon(c, g, x, y);
	}

	public int getIconWidth() {
		return getCurrentImage().getIconWidth();
	}

	public int getIconHeight() {
		return getCurrentImage().getIconHeight();
	}
}
