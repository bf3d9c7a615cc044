import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game in this JVM as the phone does (surefire gives each test class a JVM of its own)
 * and presses its keys on the emulator's event thread, between the game's frames.
 */
abstract class GameTest {

	static final int SOFT = -6, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameScreen screen;
	static GameWorld prince;
	// the states seen while the game started, one bit each, and how long the licence showed
	static int statesSeen;
	static long licenceMillis;

	@BeforeClass
	public static void startGame() {
		Headless.main( new String[] { "--appclassloader", "system", "CMIDlet" } );
		screen = CMIDlet.gameScreen;
		long licenceStart = 0;
		while( GameScreen.state != GameScreen.S_MENU ) {
			if( GameScreen.state == GameScreen.S_SPLASH && licenceStart == 0 )
				licenceStart = System.currentTimeMillis();
			statesSeen |= 1 << GameScreen.state;
			sleep( 1 );
		}
		licenceMillis = System.currentTimeMillis() - licenceStart;
		prince = GameScreen.prince;
		sleep( 300 );
	}

	static void sleep( long millis ) {
		try {
			Thread.sleep( millis );
		} catch( InterruptedException e ) {
			throw new RuntimeException( e );
		}
	}

	static void waitFor( BooleanSupplier done ) {
		long end = System.currentTimeMillis() + 20000;
		while( !done.getAsBoolean() ) {
			assertTrue( "timed out", System.currentTimeMillis() < end );
			sleep( 5 );
		}
	}

	static void onEventThread( Runnable r ) {
		screen.display.callSerially( r );
	}

	/** Runs r on the event thread and waits until it has run. */
	static void onEventThreadNow( Runnable r ) {
		boolean[] done = { false };
		onEventThread( () -> {
			r.run();
			done[0] = true;
		} );
		waitFor( () -> done[0] );
	}

	/** Presses and lets go of each key, and gives the game a frame to show what it did. */
	static void tap( int... keys ) {
		for( int key : keys ) {
			onEventThreadNow( () -> {
				screen.keyPressed( key );
				screen.keyReleased( key );
			} );
			sleep( 200 );
		}
	}

	/** Presses the key and keeps it down. */
	static void press( int key ) {
		onEventThreadNow( () -> screen.keyPressed( key ) );
	}

	/** Holds the key down until done, then lets it go. */
	static void hold( int key, BooleanSupplier done ) {
		press( key );
		waitFor( done );
		onEventThread( () -> screen.keyReleased( key ) );
		sleep( 250 );
	}

	/** Opens the menu of the title or of a level and selects its entry at index. */
	static void select( int index ) {
		tap( SOFT );
		for( int i = 0; i < index; i++ )
			tap( DOWN );
		tap( FIRE );
	}

	/** Runs right until x or a step, which he then faces. */
	static void runRight( int x ) {
		hold( RIGHT, () -> prince.x >= x || prince.facing == 1 && GameScreen.world.isSolid( prince.x + 10, prince.y - 1 ) );
	}

	/** Climbs the step he faces and waits until he stands on it. */
	static void climb() {
		int y = prince.y - 16;
		hold( UP, () -> prince.mode == GameWorld.CLIMB );
		waitFor( () -> prince.y == y && prince.mode == GameWorld.STAND );
	}

	/**
	 * The next frame, painted into an image on the event thread as the phone paints it (the
	 * headless display keeps no pixels).
	 */
	static Image frame() {
		Image image = Image.createImage( 128, 128 );
		onEventThreadNow( () -> screen.paint( image.getGraphics() ) );
		return image;
	}

	static int pixelOf( Image image, int x, int y ) {
		int[] rgb = new int[1];
		image.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[0] & 0xffffff;
	}
}
