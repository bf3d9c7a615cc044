import javax.microedition.lcdui.Graphics;

/**
 * The prince, always level.sprites[0], driven by GameScreen's key flags. His modes: 0 standing,
 * 1 jumping, 2 running, 3 falling, 4 crouching, 5 climbing, 6 sword drawn, 7 striking, 8
 * parrying, 9 dead.
 */
class GameWorld extends Sprite {

	static final int STAND = 0, JUMP = 1, RUN = 2, FALL = 3, CROUCH = 4, CLIMB = 5, SWORD = 6, STRIKE = 7, PARRY = 8,
		DEAD = 9;

	// his logical graphic per picture: one per mode, then the run's second stride, the climb's
	// top and the ledge piece that loadStep gives to tile code 11
	byte[] entities = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 16, 17 };
	// where the camera looks
	int playerX, playerY;
	boolean hasKey;
	// true while the gate opens
	boolean shaking;
	// frames until the HUD is drawn again
	int hudTimer;
	// the guard he is fighting
	Sprite opponent;

	/**
	 * Reiniciar and death: him back at the start, and every sprite of the level as it was placed.
	 */
	final void startLevel() {
		hasKey = false;
		shaking = false;
		opponent = null;
		hudTimer = 0;
		Sprite[] sprites = GameScreen.level.sprites;
		for( int i = 0; i < sprites.length; i++ )
			sprites[i].reset();
		playerX = x;
		playerY = y;
	}

	private final boolean solid( int dx, int dy ) {
		return GameScreen.world.isSolid( x + dx, y + dy );
	}

	final void update() {
		int m = mode;
		if( isDead() )
			m = DEAD;
		else if( m == JUMP && timer > 0 ) {
			// he rises 8 pixels a frame for two frames, unless his head meets a tile
			timer--;
			if( !solid( 0, -33 ) )
				y -= 8;
		} else if( m == CLIMB ) {
			y -= 8;
			if( --timer == 0 ) {
				x += facing * 12;
				m = STAND;
			}
		} else if( !isOnGround() ) {
			super.update();
			if( m != JUMP )
				m = FALL;
		} else if( GameScreen.keyZero ) {
			GameScreen.keyZero = false;
			m = ( m >= SWORD ) ? STAND : SWORD;
		} else if( m >= SWORD ) {
			if( GameScreen.keyFive ) {
				// a strike straight after a parry is not delayed
				GameScreen.keyFive = false;
				timer = ( m == PARRY ) ? 0 : 2;
				m = STRIKE;
			}
			if( m == STRIKE ) {
				if( timer-- == 0 ) {
					if( opponent != null && ( opponent.x - x ) * facing >= 0 && ( opponent.x - x ) * facing <= 24 )
						opponent.hit();
					m = SWORD;
				}
			} else if( GameScreen.keyUp )
				m = PARRY;
			else {
				m = SWORD;
				step();
			}
		} else if( GameScreen.keyUp ) {
			// a floor one tile up in front of him is climbed; otherwise he jumps straight up
			timer = 2;
			m = ( solid( facing * 12, -1 ) && !solid( facing * 12, -17 ) ) ? CLIMB : JUMP;
		} else if( GameScreen.keyDown )
			m = CROUCH;
		else
			m = step() ? RUN : STAND;

		int picture = m;
		if( m == RUN && ( x & 8 ) != 0 )
			picture = 10;
		if( m == CLIMB && timer == 1 )
			picture = 11;
		setMode( m, entities[picture] );
		playerX = x;
		playerY = y;
	}

	/**
	 * Left and right turn him and move him 4 pixels unless a wall stands in the way.
	 */
	private final boolean step() {
		if( GameScreen.keyLeft )
			facing = -1;
		else if( GameScreen.keyRight )
			facing = 1;
		else
			return false;
		if( !solid( facing * 10, -1 ) && !solid( facing * 10, -17 ) )
			x += facing << 2;
		return true;
	}

	/**
	 * All sprites of the level, him last, then the HUD: the time m:ss, his health and, while he
	 * fights, the guard's.
	 */
	final void draw() {
		Graphics g = GameScreen.graphics;
		g.setClip( 0, 10, 128, 118 );
		Sprite[] sprites = GameScreen.level.sprites;
		for( int i = 1; i < sprites.length; i++ )
			sprites[i].draw();
		super.draw();

		if( --hudTimer < 0 || animFrame == 0 ) {
			hudTimer = 7;
			setAnimation( 1 );
			g.setClip( 0, 0, 128, 10 );
			g.setColor( 0 );
			g.fillRect( 0, 0, 128, 10 );
			int time = (int)( System.currentTimeMillis() - Level.startTime ) / 1000;
			GameScreen.drawText( ( time / 60 ) + ":" + ( ( time % 60 ) / 10 ) + ( ( time % 60 ) % 10 ), 2, 3, false );
			GameScreen.drawText( "+++".substring( 0, health ), 28, 3, false );
			if( opponent != null )
				opponent.setAnimation( 0 );
		}
		if( opponent != null && opponent.animFrame == 0 ) {
			g.setClip( 0, 0, 128, 10 );
			g.setColor( 0 );
			g.fillRect( 110, 0, 18, 10 );
			GameScreen.drawText( "+++".substring( 0, opponent.health ), 112, 3, false );
		}
	}
}
