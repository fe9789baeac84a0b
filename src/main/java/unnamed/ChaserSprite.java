package unnamed;

import java.util.Vector;

public final class ChaserSprite extends Sprite {
	
	/**
	 * These arrays are shared by every instance and must not be modified.
	 */
	public static final byte[] frames1to4,
							   frames6to11,
							   frames13to18,
							   frames20to23,
							   fixedFrame0,
							   fixedFrame5,
							   fixedFrame12,
							   fixedFrame19;
	
	static {
		
		// Each frame appears twice, so it stays visible for two updates.
		frames1to4   = new byte[] { 1,  1,  2,  2,  3,  3,  4,  4};
		
		frames6to11  = new byte[] { 6,  6,  7,  7,  8,  8,  9,  9, 10, 10, 11, 11};
		
		frames13to18 = new byte[] {13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18};
		
		frames20to23 = new byte[] {20, 20, 21, 21, 22, 22, 23, 23};
		
		fixedFrame0  = new byte[] { 0};
		fixedFrame5  = new byte[] { 5};
		fixedFrame12 = new byte[] {12};
		fixedFrame19 = new byte[] {19};
	}
	
	/**
	 * The GridChaser found ahead of this sprite, or null.
	 */
	
	public GridChaser target = null;
	
	/**
	 * The sprites that are given this sprite's tile when it turns.
	 */
	
	private Vector followers = new Vector();
	
	/**
	 * Creates a new chaser sprite.
	 * 
	 * @param spriteSheet SpriteSheet.
	 */
	
	public ChaserSprite(byte type, SpriteSheet spriteSheet) {
		
		super.spriteSheet = spriteSheet;
		super.type = type;
		super.baseFrame = 0;
	}
	
	public final void addFollower(Sprite follower) {
		
		// Duplicates are ignored. A new follower is given this sprite's current tile at once.
		if(followers.contains(follower)) return;
		followers.addElement(follower);
		// The tile is taken at the horizontal centre, 4 pixels above the bottom of the frame.
		int tileX = (super.x + this.getFrameWidth() / 2) / Game.game.tileWidth;
		int tileY = (super.y + this.getFrameHeight() - 4) / Game.game.tileHeight;
		follower.setTargetTile((byte)tileX, (byte)tileY);
		follower.setTargetTile((byte)tileX, (byte)tileY);
	}
	
	/**
	 * Finds an active, not alerted GridChaser less than two tiles away in the facing direction.
	 */
	
	private GridChaser findTarget() {
		
		boolean ahead = false;
		GridChaser target;
		
		int tx0, ty0, tx1, ty1;
		
		int distance = 0;
		
		for (int i = 0; i < Game.game.sprites.length; i++) {
			
			if(Game.game.sprites[i] != null && Game.game.sprites[i].active && Game.game.sprites[i] instanceof GridChaser) {
				
				target = (GridChaser) Game.game.sprites[i];
				
				if (target.alerted) continue;
				
				// Both tiles use this sprite's frame size, 8 pixels above the bottom.
				tx0 = (super.x  + this.getFrameWidth() / 2) / Game.game.tileWidth;
				ty0 = (super.y  + this.getFrameHeight() - 8)  / Game.game.tileHeight;
				tx1 = (target.x + this.getFrameWidth() / 2) / Game.game.tileWidth;
				ty1 = (target.y + this.getFrameHeight() - 8)  / Game.game.tileHeight;
				
				// The squared tile distance must be under 4: adjacent or diagonal tiles (1 or 2)
				// qualify, two tiles in a straight line (4) do not.
				distance = (tx0 - tx1) * (tx0 - tx1) + (ty0 - ty1) * (ty0 - ty1);
				
				ahead = false;
				
				if (distance < 4) {
					switch (super.facing) {
						case GridChaser.DIRECTION_UP:
							if (target.y < super.y) ahead = true;
							break;
						case GridChaser.DIRECTION_RIGHT:
							if (target.x > super.x) ahead = true;
							break;
						case GridChaser.DIRECTION_DOWN:
							if (target.y > super.y) ahead = true;
							break;
						case GridChaser.DIRECTION_LEFT:
							if (target.x < super.x) ahead = true;
							break;
					}
				}
				
				if (ahead) {
					// The first match in level order wins.
					return target;
				}
			} 
		}
		
		return null;
	}
	
	public final void update() {
		
		int moveDistX = 0,
			moveDistY = 0;
		
		if(!super.walking) {
			
			// While idle, any walking sequence is swapped back to the one-frame standing pose for
			// the current direction.
			if(super.frames.length != ChaserSprite.fixedFrame0.length)
				setDirection(super.facing, true);
			
			this.target = findTarget();
			
			return;
		}
		
		// A one-frame sequence means the standing pose. Because walking is set, this switches to
		// the walking sequence.
		if(super.frames.length == 1)
			setDirection(super.facing, true);
		
		// Vertical speed is half of speed and horizontal speed is 1.5 times that. For example,
		// speed 6 gives 3 vertically and 4 horizontally.
		moveDistY = super.speed < 0 ? 0 : super.speed / 2;
		moveDistX = moveDistY + moveDistY / 2;
		
		switch (super.facing) {
			case GridChaser.DIRECTION_UP:
				moveDistX = 0;
				moveDistY = -moveDistY;
				break;
			case GridChaser.DIRECTION_RIGHT:
				moveDistY = 0;
				break;
			case GridChaser.DIRECTION_DOWN:
				moveDistX = 0;
				break;
			case GridChaser.DIRECTION_LEFT:
				moveDistY = 0;
				moveDistX = -moveDistX;
				break;
		}
		
		super.nextFrame();
		
		super.move(moveDistX, moveDistY);
		
		this.target = this.findTarget();
		
		// Clearing the flag limits each request to a single step.
		if (super.walking) {
			super.walking = false;
		}
	}
	
	public final void removeFollower(Sprite follower) {
		followers.removeElement(follower);
	}
	
	public final void clearFollowers() {
		followers.removeAllElements();
	}
	
	public final void setDirection(byte direction, boolean force) {
		
		// Forced calls reapply the frames even when the direction is unchanged.
		if (!force && direction == super.facing) return;
		
		int tileX = (super.x + this.getFrameWidth() / 2) / Game.game.tileWidth;
		int tileY = (super.y + this.getFrameHeight() - 4) / Game.game.tileHeight;
		
		Sprite sprite;
		
		// Followers get the tile where the turn happened only on unforced turns.
		if(!force) 
			for(int i = 0; i < this.followers.size(); i++) {
				sprite = (Sprite) this.followers.elementAt(i);
				sprite.setTargetTile((byte)tileX, (byte)tileY);
			}
		
		super.facing = direction;
		
		// A pending step selects the walking sequence for the direction; otherwise the standing
		// frame is used.
		if (super.walking) {
			switch (super.facing) {
				case GridChaser.DIRECTION_UP:
					this.setFrames(ChaserSprite.frames20to23);
					break;
				case GridChaser.DIRECTION_RIGHT:
					this.setFrames(ChaserSprite.frames13to18);
					break;
				case GridChaser.DIRECTION_DOWN:
					this.setFrames(ChaserSprite.frames1to4);
					break;
				case GridChaser.DIRECTION_LEFT:
					this.setFrames(ChaserSprite.frames6to11);
					break;
			}
			return;
		}
		
		switch (super.facing) {
			case GridChaser.DIRECTION_UP:
				this.setFrames(ChaserSprite.fixedFrame19);
				break;
			case GridChaser.DIRECTION_RIGHT:
				this.setFrames(ChaserSprite.fixedFrame12);
				return;
			case GridChaser.DIRECTION_DOWN:
				this.setFrames(ChaserSprite.fixedFrame0);
				break;
			case GridChaser.DIRECTION_LEFT:
				this.setFrames(ChaserSprite.fixedFrame5);
				break;
		}
	}
}
