/**
 * The level's grid of tile codes. The record is the column count, the row count and the codes
 * row by row; code 0 is empty and any other code is solid.
 */
class TileMap {

	byte[] tiles;

	TileMap( boolean firstInit ) {
		if( !firstInit )
			tiles = GameScreen.levelData;
	}

	final int tileAt( int col, int row ) {
		return tiles[ 2 + row * tiles[0] + col ];
	}

	/**
	 * Outside the map counts as solid, so nothing leaves it.
	 */
	final boolean isSolid( int px, int py ) {
		int col = px >> 4, row = py >> 4;
		return( col < 0 || row < 0 || col >= tiles[0] || row >= tiles[1] || tileAt( col, row ) != 0 );
	}
}
