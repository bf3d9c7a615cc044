import javax.microedition.lcdui.Graphics;

/**
 * The base of every actor in a level. x and y are its feet in level pixels; mode is what it is
 * doing, numbered per kind; graphic is the logical graphic it shows (see GameScreen.orderTable).
 */
class Sprite {

	int x, y, mode, graphic, health, animFrame, timer;
	int facing = 1;
	boolean isAttacking, isFrozen;
	Sprite[] parts;
	// where the level placed it: x, y
	int[] data = new int[2];

	final void init() {
		parts = new Sprite[] { this };
		initDefaults();
	}

	final void initDefaults() {
		health = 3;
		mode = 0;
		timer = 0;
		isAttacking = false;
		isFrozen = false;
	}

	/**
	 * The record is the level's: kind, then x and y, low byte first.
	 */
	final void load( byte[] record ) {
		x = data[0] = ( record[1] & 255 ) + ( record[2] << 8 );
		y = data[1] = ( record[3] & 255 ) + ( record[4] << 8 );
		initDefaults();
	}

	final void setState( int state ) {
		mode = state;
	}

	final void setMode( int mode, int graphic ) {
		this.mode = mode;
		this.graphic = graphic;
	}

	final void setAnimation( int frame ) {
		animFrame = frame;
	}

	final boolean isDead() {
		return( health <= 0 );
	}

	final boolean isOnGround() {
		return GameScreen.world.isSolid( x, y );
	}

	void update() {
		// Falls 8 pixels a frame and lands on the top of the tile it falls into.
		if( !isOnGround() ) {
			y += 8;
			if( isOnGround() )
				y &= ~15;
		}
	}

	/**
	 * Drawn with its feet at x, y, bottom-centred, less the camera. A graphic that orderTable maps
	 * to 0 draws nothing.
	 */
	void draw() {
		int slot = GameScreen.orderTable[ graphic ];
		if( slot != 0 )
			GameScreen.graphics.drawImage( GameScreen.getImage( slot ), x - GameScreen.level.camX, y - GameScreen.level.camY,
				Graphics.BOTTOM | Graphics.HCENTER );
	}

	/**
	 * One health less; animFrame 0 has the HUD draw the health again. The prince's death sound is
	 * played by Level.advance once he has lain a moment.
	 */
	final void hit() {
		health--;
		animFrame = 0;
		if( health > 0 )
			GameScreen.playSound( 3 /*SND_ENEMY_HIT*/ );
		else if( this != GameScreen.prince )
			GameScreen.playSound( 2 /*SND_ENEMY_DEATH*/ );
	}

	void reset() {
		x = data[0];
		y = data[1];
		initDefaults();
	}
}
