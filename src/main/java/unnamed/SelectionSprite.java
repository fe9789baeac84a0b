package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectionSprite extends Sprite {
	
	/**
	 * The blinking activation flag.
	 */
	
	public boolean blinkEnabled;
	
	/**
	 * The blink timer.
	 */
	
	public byte blinkTimer;
	
	/**
	 * Creates a new selection sprite.
	 * 
	 * @param spriteSheet The texture sprite sheet.
	 */
	
	public SelectionSprite(byte type, SpriteSheet spriteSheet) {
		
		this.blinkEnabled = true;
		// -1 means no blink is running.
		this.blinkTimer = -1;
		
		super.spriteSheet = spriteSheet;
		super.type = type;
		super.baseFrame = 3;
	}
	
	/**
	 * Draws the frame corners.
	 * 
	 * @param g Graphics.
	 */
	
	private void drawCorners(Graphics g) {
		
		// blinkTimer is also the outward offset of the corners, so they start 16 pixels out and
		// close in as it drops.
		int cornerX = this.x - this.blinkTimer - Game.cameraX;
		int cornerY = this.y - this.blinkTimer - Game.cameraY;
		int cornerX2, cornerY2;
		
		g.setColor(0xFFFFFF);
		g.drawLine(cornerX, cornerY, cornerX, cornerY + 6);
		g.drawLine(cornerX, cornerY, cornerX + 6, cornerY);
		
		cornerY = this.y + this.getFrameHeight() + this.blinkTimer - Game.cameraY;
		g.drawLine(cornerX, cornerY, cornerX, cornerY - 6);
		g.drawLine(cornerX, cornerY, cornerX + 6, cornerY);
		
		cornerX2 = this.x + this.getFrameWidth() + this.blinkTimer - Game.cameraX;
		cornerY = this.y - this.blinkTimer - Game.cameraY;
		g.drawLine(cornerX2, cornerY, cornerX2, cornerY + 6);
		g.drawLine(cornerX2, cornerY, cornerX2 - 6, cornerY);
		
		g.drawLine(cornerX2, cornerY2 = this.y + this.getFrameHeight() + this.blinkTimer - Game.cameraY, cornerX2, cornerY2 - 6);
		g.drawLine(cornerX2, cornerY2, cornerX2 - 6, cornerY2);
	}
	
	public final void update() { nextFrame(); }
	
	/**
	 * Draws blinking corner markers while the tile under the sprite is occupied.
	 * 
	 * @param g Graphics.
	 */
	
	public final void paintBlinking(Graphics g) {
		
		if (this.blinkEnabled & this.active) {
			// The tile is taken from the centre of the collision bounds.
			if (Game.isOccupied(
					(byte) ((this.x + this.offsetX + this.width / 2) / Game.game.tileWidth),
					(byte) ((this.y + this.offsetY + this.height / 2) / Game.game.tileHeight))) {
				
				// Starts the blink only when the tile becomes occupied; it keeps counting while
				// the tile stays occupied.
				if (this.blinkTimer == -1) {
					this.blinkTimer = 16;
				}
			} else if (this.blinkTimer != -1) {
				this.blinkTimer = -1;
			}

			if (this.blinkTimer != -1) {
				// Counts 16, 14, 12, 10, 8 and stops at 6, after which the corners show on every
				// other block of 4 level frames.
				if (this.blinkTimer > 6) {
					this.drawCorners(g);
					this.blinkTimer -= 2;
				}

				else if (Game.game.elapsedTicks / 4L % 2L != 0L)
					this.drawCorners(g);
			}
		}
	}
	
	public final void setDirection(byte direction, boolean flag) {}
}
