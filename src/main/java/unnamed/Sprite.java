package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
	
	/**
	 * The active sprite flag.
	 * If false, the sprite is neither drawn nor checked for collisions.
	 */
	
	public boolean active = true;
	
	/**
	 * The associated sheet of frames.
	 */
	
	public SpriteSheet spriteSheet;
	
	/**
	 * The sprite type.
	 */
	
	public byte type;
	
	/**
	 * The frame sequence.
	 */
	
	public byte[] frames;
	
	/**
	 * The current index into the running frame sequence.
	 */
	
	public byte frameIndex;
	
	/**
	 * The movement speed.
	 */
	
	public byte speed;
	
	public byte baseFrame;
	
	public byte lastDirection;
	
	/**
	 * The pending movement flag: if true, the next update animates and moves the sprite one step.
	 */
	
	public boolean walking;
	
	// The collision-check bounds, relative to the position.
	public byte offsetX, offsetY, width, height;
	
	// The facing direction: 0 up, 1 right, 2 down, 3 left.
	public byte facing;
	
	public boolean dead;
	
	/**
	 * The position of the texture frame.
	 */
	public short x, y;
	
	public boolean blocked = false;
	
	/**
	 * A one-entry default keeps paint and nextFrame from indexing a null sequence before setFrames
	 * is called.
	 */
	public Sprite() { if(this.frames == null) this.frames = new byte[] {0}; }
	
	/**
	 * Sets the tile to head for. Does nothing by default.
	 * @param x
	 * @param y
	 */
	
	public void setTargetTile(byte x, byte y) {}
	
	/**
	 * Checks the collision-check bounds against a rectangle.
	 * 
	 * @param x0 Left edge.
	 * @param y0 Top edge.
	 * @param width Width.
	 * @param height Height.
	 * 
	 * @return Whether the collision-check bounds overlap the rectangle.
	 */
	private boolean overlaps(int x0, int y0, int width, int height) {
		
		// A zero height means the sprite has no collision bounds, so it never overlaps anything.
		if(this.height == 0) return false;
		
		int x1 = this.x + this.offsetX + this.width;
		int y1 = this.y + this.offsetY + this.height;
		
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		if(y1 >= y0 && this.y + this.offsetY <= y0 + height && 
		   x1 >= x0 && this.x + this.offsetX <= x0 + width) return true;
		else return false;
	}
	
	/**
	 * Checks boundaries for collision with another sprite.
	 * 
	 * @param sprite
	 * @return Whether this sprite collides with another sprite.
	 */
	public final boolean collidesWith(Sprite sprite) {
		
		if(!this.active || !sprite.active || sprite.height == 0) return false;
		
		return overlaps((sprite.x + sprite.offsetX), (sprite.y + sprite.offsetY), sprite.width, sprite.height);
	}
	
	/**
	 * Sets the collision-check bounds.
	 * 
	 * @param offsetX
	 * @param offsetY
	 * @param width
	 * @param height
	 */
	public final void setBounds(int offsetX, int offsetY, int width, int height) {
		
		// Each value is narrowed to a byte and must fit in -128..127.
		this.offsetX = (byte)offsetX;
		this.offsetY = (byte)offsetY;
		this.width   = (byte)width;
		this.height  = (byte)height;
	}
	
	/**
	 * @return The frame count.
	 */
	
	private int getFrameCount() { return this.frames.length; }
	
	/**
	 * Returns the size of a texture frame.
	 */
	
	public final short getFrameHeight() { return this.spriteSheet.frameHeight; }
	public final short getFrameWidth()  { return this.spriteSheet.frameWidth;  }
	
	/**
	 * Moves the sprite by offsets, in steps of at most 4 pixels horizontally and 3 vertically.
	 * After each step the sprite is pushed back inside the level bounds,
	 * or the step is undone if it hits a blocked area or an obstacle.
	 * 
	 * @param x Horizontal offset.
	 * @param y Vertical offset.
	 */
	public final void move(int x, int y) {
		
		int clampedX;
		int clampedY;
		int left;
		int right;
		int top;
		int bottom;
		
		// Horizontal movement is split into steps of 4 pixels; the loop runs while the remaining
		// distance has the step's sign. For example, x = 10 moves 4, 4, then 2.
		clampedX = x < 0 ? -4 : +4;
		for(; x * clampedX > 0; x -= clampedX) {
			// Shrinks the last step to the remainder so the sprite never overshoots.
			if ((x < 0 && x - clampedX > 0) || (x > 0 && x - clampedX < 0)) clampedX = x;
			this.translate(clampedX, 0);
			left   = this.x + this.offsetX;
			// Without bounds the right edge is the full frame; otherwise it is measured from x,
			// not x + offsetX, plus 3 pixels.
			right  = this.x + (this.width == 0 ? this.getFrameWidth() : this.width + 3);
			// The tested band sits at the frame's bottom, as tall as the bounds or one tile when
			// the height is 0.
			top    = this.y + this.getFrameHeight() - (this.height == 0 ? Game.game.tileHeight : this.height);
			bottom = this.y + this.getFrameHeight();
			// A step pushed back from a level edge is not tested for blocking or obstacles.
			if(left < 0) {
				this.translate(-left, 0);
			}
			else if(right >= Game.game.width) {
				this.translate((Game.game.width - right), 0);
			}
			else if(Game.game.isBlocked(left, top, right, bottom) || Game.game.hitsObstacle(this)) {
				// Only this step is undone; later steps are still tried, so a blocked sprite stays
				// where it was.
				this.translate(-clampedX, 0);
			}
		}
		
		// Vertical steps run after all horizontal ones, so a blocked horizontal step does not
		// cancel the vertical movement.
		clampedY = y < 0 ? -3 : +3;
		
		for(; y * clampedY > 0; y -= clampedY) {
			
			if((y < 0 && y - clampedY > 0) || (y > 0 && y - clampedY < 0)) clampedY = y;
			this.translate(0, clampedY);
			left   = this.x + this.offsetX;
			right  = this.x + (this.width == 0 ? this.getFrameWidth() : this.width + 3);
			top    = this.y + this.getFrameHeight() - (this.height == 0 ? Game.game.tileHeight : this.height);
			bottom = this.y + this.getFrameHeight();
			
			if(top < 0) {
				this.translate(0, -top);
			}
			else if(bottom >= Game.game.height) {
				this.translate(0, (Game.game.height - bottom));
			}
			else if(Game.game.isBlocked(left, top, right, bottom) || Game.game.hitsObstacle(this)) {
				this.translate(0, -clampedY);
			}
		}
	}
	
	/**
	 * Sets the movement direction for the sprite.
	 * 
	 * @param direction The new direction.
	 * @param forceUpdate Wether to force setting the animation frames.
	 */
	
	public abstract void setDirection(byte direction, boolean forceUpdate);
	
	/**
	 * Updates the sprite.
	 */
	
	public abstract void update();
	
	/**
	 * Changes position on an axis.
	 * @param vx Horizontal offset.
	 * @param vy Vertical offset.
	 */
	public final void translate(int vx, int vy) {
		// No bounds are checked here; move does the clamping.
		this.x += vx;
		this.y += vy;
	}
	
	/**
	 * Increases the frame index. This effectively changes the texture frames in a given sequence.
	 */
	
	public final void nextFrame() {
		
		this.frameIndex++;
		// Wraps to 0, so frameIndex stays a valid index into frames.
		if(this.frameIndex >= this.getFrameCount()) this.frameIndex = 0;
	}
	
	/**
	 * Checks the texture frame against a rectangle.
	 * 
	 * @param x0 Left edge.
	 * @param y0 Top edge.
	 * @param w Width.
	 * @param h Height.
	 * @return Whether the texture frame overlaps the rectangle.
	 */
	
	public final boolean intersects(int x0, int y0, int w, int h) {
		
		// Uses the full texture frame, not the collision bounds, with inclusive edges.
		if(this.y + this.getFrameHeight()  >= y0 && 
		   this.y                         <= y0 + h &&
		   this.x + this.getFrameWidth() >= x0 && 
		   this.x                         <= x0 + w)
			return true;
		else
			return false;
	}
	
	/**
	 * Selects a sprite texture frame and draws it on the screen.
	 * 
	 * @param g Graphics.
	 */
	public void paint(Graphics g) {
		
		if(!this.active) return;
		
		// frameIndex must be below frames.length; setFrames resets it to 0 for that reason.
		byte value = this.frames[this.frameIndex];
		spriteSheet.drawFrame(g, value, this.x - Game.cameraX, this.y - Game.cameraY);
	}
	
	/**
	 * Sets the texture frames.
	 * 
	 * @param frames Frame sequence.
	 */
	
	public final void setFrames(byte[] frames) {
		
		this.frames = frames;
		this.frameIndex = 0;
	}
	
	/**
	 * Sets the position.
	 * 
	 * @param x New x coordinate.
	 * @param y New y coordinate.
	 */
	
	public final void setPosition(int x, int y) {
		// Values outside the short range wrap.
		this.x = (short)x;
		this.y = (short)y;
	}
}
