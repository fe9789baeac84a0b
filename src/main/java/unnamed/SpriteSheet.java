package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	
	/**
	 * The per-frame entries. The high byte of each entry is the tile index in the sheet.
	 */
	
	public short[]   tileIndices;
	
	/**
	 * The sprite frame width.
	 */
	
	public short frameWidth;
	
	/**
	 * The sprite frame height.
	 */
	
	public short frameHeight;
	
	/**
	 * The sprite sheet.
	 */
	
	public Image image;
	
	/**
	 * The sheet frame sequences.
	 */
	
	public byte[] frameSequence;
	
	/**
	 * The column count for the frame sheet.
	 */
	
	public int columns;
	
	/**
	 * One entry per tile of the sheet.
	 */
	
	public short[][] tileCache;

	public SpriteSheet(Image image, short frameWidth, short frameHeight, short[] animFrames, byte[] frameSequence) {
		
		this.image       = image;
		this.frameWidth  = frameWidth;
		this.frameHeight = frameHeight;
		// Narrowed to a byte, so the sheet must have fewer than 128 columns.
		this.columns     = (byte)(image.getWidth() / this.frameWidth);
		this.tileIndices = animFrames;
		this.frameSequence = frameSequence;
		
		int lines = image.getHeight() / frameHeight;
		// One single-element entry per tile of the sheet, counted in whole frames.
		this.tileCache = new short[this.columns * lines][1];
	}
	
	/**
	 * Draws a frame at given coordinates.
	 * 
	 * @param g Graphics.
	 * @param frame Frame to draw.
	 * @param x X coordinate for drawing.
	 * @param y Y coordinate for drawing.
	 */
	
	public final void drawFrame(Graphics g, int frame, int x, int y) {
		
		// The high byte is read as signed, so tile indices must stay in 0..127. For example, entry
		// 0x0500 with 4 columns gives tile 5, line 1, column 1.
		int line = (byte)(this.tileIndices[frame] >> 8) / this.columns;
		int col  = (byte)(this.tileIndices[frame] >> 8) % this.columns;
		
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();
		
		// setClip replaces the clip, so only this frame's cell shows. The image is shifted so the
		// cell lands at x, y. The caller's clip is restored afterwards.
		g.setClip(x, y, this.frameWidth, this.frameHeight);
		g.drawImage(this.image, x - this.frameWidth * col, y - this.frameHeight * line, Graphics.LEFT|Graphics.TOP);
		g.setClip(clipx, clipy, clipw, cliph);
	}
	
	public final int getFrameCount() {
		return this.tileIndices.length;
	}
}
