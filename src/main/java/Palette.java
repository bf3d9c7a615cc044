import javax.microedition.lcdui.Graphics;

/**
 * The tile set: colors gives the logical graphic of each tile code. Code 0 is empty and shows
 * graphic 12, which draws nothing; loadStep sets code 11.
 */
class Palette extends Sprite {

	byte[] colors = { 12, 23, 24, 25, 26, 27, 28, 29, 23, 24, 25, 12 };

	Palette( boolean firstInit ) {
		if( firstInit )
			initDefaults();
		else
			load( GameScreen.levelData );
	}

	/**
	 * Draws the 9x9 tiles from the level's map corner into Level.mapImage.
	 */
	final void draw() {
		Level level = GameScreen.level;
		TileMap world = GameScreen.world;
		Graphics g = Level.mapGraphics;
		g.setColor( 0 );
		g.fillRect( 0, 0, 144, 144 );
		for( int row = 0; row < 9 && level.mapRow + row < world.tiles[1]; row++ )
			for( int col = 0; col < 9 && level.mapCol + col < world.tiles[0]; col++ ) {
				int slot = GameScreen.orderTable[ colors[ world.tileAt( level.mapCol + col, level.mapRow + row ) ] ];
				if( slot != 0 )
					g.drawImage( GameScreen.getImage( slot ), col << 4, row << 4, Graphics.TOP | Graphics.LEFT );
			}
	}
}
