import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level of /l: its map, its sprites (the prince first), its camera and its hint. The file holds
 * the level count, each level's offset, then per level the columns and rows, the tile codes row
 * by row, the prince's start x and y, the count of objects and their records (kind, x, y), the
 * hint and the story shown after the level.
 */
class Level {

	static final int TRAP = 0, GUARD = 1, GATE = 2, POTION = 3;

	// the level's start time, rebased by the pause
	static long startTime;
	// the 9x9 tiles around the camera
	static Image mapImage;
	static Graphics mapGraphics;
	// the hint, in the bitmap font
	static Image statusImage;
	static Graphics statusGraphics;

	Sprite[] sprites;
	Scenery gate;
	int camX, camY, prevCamX, prevCamY, maxCamX, maxCamY;
	// the tile at the map image's corner; -1 until the map is first drawn
	int mapCol = -1, mapRow;
	int deathTimer;
	boolean showStatus;

	final void load( int n ) {
		String hint = "";
		GameWorld prince = GameScreen.prince;
		try {
			GameScreen.dataStream = GameScreen.resourceOwner.getClass().getResourceAsStream( "/l" );
			new DataInputStream( GameScreen.dataStream ).skipBytes( GameScreen.levelIndices[n] );

			int cols = GameScreen.readByte(), rows = GameScreen.readByte();
			GameScreen.levelData = new byte[2 + cols * rows];
			GameScreen.levelData[0] = (byte)cols;
			GameScreen.levelData[1] = (byte)rows;
			for( int i = 2; i < GameScreen.levelData.length; i++ )
				GameScreen.levelData[i] = GameScreen.readByte();
			GameScreen.world = new TileMap( false );
			maxCamX = ( cols << 4 ) - 128;
			maxCamY = ( rows << 4 ) - 128;

			prince.data[0] = GameScreen.readShort();
			prince.data[1] = GameScreen.readShort();
			sprites = new Sprite[1 + GameScreen.readByte()];
			sprites[0] = prince;
			for( int i = 1; i < sprites.length; i++ ) {
				GameScreen.levelData = new byte[5];
				GameScreen.readBytes( GameScreen.levelData );
				switch( GameScreen.levelData[0] ) {
					case TRAP: sprites[i] = new EnemyController( false ); break;
					case GUARD: sprites[i] = new EnemySet( false ); break;
					case GATE: sprites[i] = gate = new Scenery( false ); break;
					case POTION: sprites[i] = new EffectSet( false ); break;
				}
			}
			hint = readText();
			GameScreen.storyText = readText();
			GameScreen.dataStream.close();
		} catch( Exception e ) { }

		// the hint is drawn once, into its own strip
		showStatus = ( hint.length() > 0 );
		Graphics screen = GameScreen.graphics;
		GameScreen.graphics = statusGraphics;
		statusGraphics.setClip( 0, 0, 128, 5 );
		GameScreen.fillScreen( 0 );
		GameScreen.drawText( hint, 64, 0, true );
		GameScreen.graphics = screen;

		startTime = System.currentTimeMillis();
		prince.startLevel();
	}

	private static final String readText() {
		byte[] text = new byte[GameScreen.readByte() & 255];
		GameScreen.readBytes( text );
		return new String( text );
	}

	final void update() {
		for( int i = 1; i < sprites.length; i++ )
			sprites[i].update();
	}

	/**
	 * The map image is drawn again only when the camera enters another tile.
	 */
	final void prepareFrame() {
		if( mapCol != camX >> 4 || mapRow != camY >> 4 ) {
			mapCol = camX >> 4;
			mapRow = camY >> 4;
			GameScreen.palette.draw();
		}
		GameScreen.graphics.setClip( 0, 10, 128, 118 );
		GameScreen.graphics.drawImage( mapImage, ( mapCol << 4 ) - camX, ( mapRow << 4 ) - camY, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * A dead prince lies a moment, the death sound plays, then the level starts again. A prince
	 * in the open gate ends the level.
	 */
	final void advance() {
		GameWorld prince = GameScreen.prince;
		if( prince.isDead() ) {
			deathTimer++;
			if( deathTimer == 4 )
				GameScreen.playSound( 0 /*SND_DEATH*/ );
			if( deathTimer == 16 ) {
				deathTimer = 0;
				prince.startLevel();
			}
		} else if( gate != null && gate.mode == Scenery.OPEN && prince.y == gate.data[1] && Math.abs( prince.x - gate.x ) < 8 ) {
			GameScreen.levelTime = System.currentTimeMillis() - startTime;
			GameScreen.state = GameScreen.S_END_LEVEL;
		}
	}
}
