/**
 * A guard: on the prince's floor and within 48 pixels it fights him, facing him and striking
 * every six frames while he is within reach. Its modes: 0 on guard, 1 striking, 2 dead; it shows
 * graphic 18 + mode. Its death gives the prince its key.
 */
class EnemySet extends Sprite {

	EnemySet( boolean firstInit ) {
		if( firstInit )
			initDefaults();
		else
			load( GameScreen.levelData );
		setMode( 0, 18 );
	}

	final void update() {
		super.update();
		GameWorld prince = GameScreen.prince;
		if( isDead() ) {
			// it stays down, and the prince takes its key
			setMode( 2, 20 );
			prince.hasKey = true;
			if( prince.opponent == this )
				prince.opponent = null;
			return;
		}
		int dx = prince.x - x;
		if( prince.isDead() || prince.y != y || dx > 48 || dx < -48 ) {
			if( prince.opponent == this )
				prince.opponent = null;
			timer = 0;
			setMode( 0, 18 );
			return;
		}
		prince.opponent = this;
		facing = ( dx < 0 ) ? -1 : 1;
		// a parried guard stays frozen while its timer is below 0
		isFrozen = ( ++timer < 0 );
		isAttacking = ( timer >= 6 && dx <= 24 && dx >= -24 );
		if( isAttacking ) {
			timer = 0;
			setMode( 1, 19 );
			if( prince.mode == GameWorld.PARRY ) {
				GameScreen.playSound( 5 /*SND_PARRY*/ );
				isFrozen = true;
				timer = -6;
			} else
				prince.hit();
		} else
			setMode( 0, 18 );
	}
}
