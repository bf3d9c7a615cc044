/**
 * A potion: the prince crouching on it drinks it, one health back up to the full 3, and it is
 * gone until the level starts again.
 */
class EffectSet extends Sprite {

	EffectSet( boolean firstInit ) {
		if( firstInit )
			initDefaults();
		else
			load( GameScreen.levelData );
		setMode( 0, 22 );
	}

	final void update() {
		GameWorld prince = GameScreen.prince;
		if( !isDead() && prince.mode == GameWorld.CROUCH && prince.y == y && Math.abs( prince.x - x ) < 8 ) {
			health = 0;
			if( prince.health < 3 )
				prince.health++;
			prince.setAnimation( 0 );
		}
	}

	final void draw() {
		if( !isDead() )
			super.draw();
	}
}
