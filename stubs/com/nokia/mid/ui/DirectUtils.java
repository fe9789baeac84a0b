/*
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry): a DirectGraphics
 * that really draws 4444 ARGB pixels, alpha included, through MIDP's Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset,
				int scanlength, int x, int y, int width, int height, int manipulation,
				int format) {
				if (format != TYPE_USHORT_4444_ARGB) {
					throw new IllegalArgumentException("format " + format);
				}
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						// each 4-bit channel n becomes the 8-bit value n * 17
						int argb = 0;
						for (int shift = 12; shift >= 0; shift -= 4) {
							argb = (argb << 8) | (((p >> shift) & 0xf) * 17);
						}
						rgb[row * width + col] = transparency ? argb : argb | 0xff000000;
					}
				}
				g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
			}
		};
	}
}
