/**
 * The gate that ends the level. The prince touching it with the key opens it: it rises 32 pixels,
 * 4 a frame, while the prince's shaking has GameScreen draw its bars. Its modes: 0 closed, 1
 * rising, 2 open.
 */
class Scenery extends Sprite {

	static final int OPEN = 2;

	Scenery( boolean firstInit ) {
		if( firstInit )
			initDefaults();
		else
			load( GameScreen.levelData );
		setMode( 0, 21 );
	}

	final void update() {
		GameWorld prince = GameScreen.prince;
		if( mode == 1 ) {
			y -= 4;
			if( y <= data[1] - 32 ) {
				mode = OPEN;
				prince.shaking = false;
			}
		} else if( mode == 0 && prince.hasKey && prince.y == y && Math.abs( prince.x - x ) < 16 ) {
			mode = 1;
			prince.shaking = true;
			GameScreen.playSound( 4 /*SND_GRILL_OPENING*/ );
		}
	}
}
