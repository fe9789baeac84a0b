package unnamed;

public final class PlainSprite extends Sprite {
	
	/**
	 * Creates a sprite without behaviour of its own.
	 * 
	 * @param type The sprite type.
	 * @param spriteSheet The texture sprite sheet.
	 */
	
	public PlainSprite(byte type, SpriteSheet spriteSheet) {
		
		this.type = type;
		// Direction changes and updates do nothing here, so the sprite keeps its frames and moves
		// only when moved from outside.
		super.baseFrame = 2;
		super.spriteSheet = spriteSheet;
	}
	
	public final void setDirection(byte direction, boolean flag) {}
	public final void update() {}
}
