/*
 * Stand-in for the SigPlus signature-pad SDK, which no registry serves and which drives a device.
 * It holds the settings it is given and renders nothing: sigImage() is a blank white image of the
 * set size, so that the library's own drawing and encoding run.
 */
package com.topaz.sigplus;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public class SigPlus {

	private String sigString;
	private int imageXSize = 1;
	private int imageYSize = 1;
	private int imageJustifyMode;

	public void setSigString(String sigString) {
		this.sigString = sigString;
	}

	public void setImageXSize(int imageXSize) {
		this.imageXSize = imageXSize;
	}

	public void setImageYSize(int imageYSize) {
		this.imageYSize = imageYSize;
	}

	public void setImageJustifyMode(int imageJustifyMode) {
		this.imageJustifyMode = imageJustifyMode;
	}

	/**
	 * sigString and imageJustifyMode never affect the result here, whereas the SDK draws the
	 * signature from sigString, placed and scaled by the justify mode.
	 */
	public BufferedImage sigImage() {
		BufferedImage image = new BufferedImage(imageXSize, imageYSize, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, imageXSize, imageYSize);
		g.dispose();
		return image;
	}
}
