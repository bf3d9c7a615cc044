import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the story, playing both levels, the hint, the in-game menu and the level ends. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LevelTest extends GameTest {

	@Test
	public void a_newGameStoryPagesThreeLinesThenLevelOne() {
		select( 0 );
		assertEquals( GameScreen.S_STORY, GameScreen.state );
		// twelve lines: each key shows the next three, and the key after the last page starts
		for( int page = 1, pos = 0; page < 4; page++ ) {
			for( int line = 0; line < 3; line++ )
				pos = GameScreen.textToDraw.indexOf( '\\', pos ) + 1;
			tap( Canvas.KEY_NUM2 );
			assertEquals( pos, GameScreen.textPos );
		}
		tap( Canvas.KEY_NUM2 );
		waitFor( () -> GameScreen.state == GameScreen.S_GAME_LOOP );
		assertEquals( 0, GameScreen.currentLevel );
		assertEquals( 72, prince.x );
		assertEquals( 112, prince.y );
	}

	@Test
	public void b_princeJumpsCrouchesRunsClimbsFallsAndTheCameraFollows() {
		hold( UP, () -> prince.y < 112 );
		waitFor( () -> prince.y == 112 && prince.mode == GameWorld.STAND );
		hold( DOWN, () -> prince.mode == GameWorld.CROUCH );
		// the step's wall holds him
		runRight( 999 );
		sleep( 250 );
		assertEquals( 120, prince.x );
		waitFor( () -> GameScreen.level.camX == 120 - 64 );
		climb();
		// off the step's far edge he falls back onto the floor
		hold( RIGHT, () -> prince.mode == GameWorld.FALL );
		waitFor( () -> prince.y == 112 && prince.mode == GameWorld.STAND );
		// the HUD shows his health: three glyphs of the bitmap font, then nothing
		onEventThread( () -> prince.hudTimer = 0 );
		Image frame = frame();
		int plus = pixelOf( GameScreen.fontImage, ( '+' - 32 ) * 4 + 1, 2 );
		assertEquals( plus, pixelOf( frame, 37, 5 ) );
		assertEquals( 0, pixelOf( frame, 41, 5 ) );
	}

	@Test
	public void c_hintShowsOnlyWithPistasInTheGameMenu() {
		int hint = pixelOf( Level.statusImage, 64, 2 );
		assertEquals( hint, pixelOf( frame(), 64, 123 ) );
		select( 6 );
		assertFalse( GameScreen.hintsOn );
		// Sonido, three up, toggles here too; Resumen closes the menu
		tap( UP, UP, UP, FIRE );
		assertFalse( GameScreen.soundOn );
		tap( FIRE, UP, UP, UP, FIRE );
		assertTrue( GameScreen.soundOn );
		assertFalse( GameScreen.inMenu );
		assertNotEquals( hint, pixelOf( frame(), 64, 123 ) );
	}

	@Test
	public void d_pauseLeavesItsSpanOutOfTheClockAndReiniciarRestarts() {
		long start = Level.startTime;
		select( 2 );
		assertEquals( GameScreen.S_PAUSE, GameScreen.state );
		sleep( 1500 );
		tap( Canvas.KEY_NUM5 );
		assertEquals( GameScreen.S_GAME_LOOP, GameScreen.state );
		assertTrue( Level.startTime - start >= 1400 );
		select( 5 );
		waitFor( () -> prince.x == 72 && prince.y == 112 && GameScreen.state == GameScreen.S_GAME_LOOP );
	}

	/** The guard is put down as a fight would (ActorTest fights one), so the prince has its key. */
	static void enterGate() {
		GameScreen.level.sprites[GameScreen.level.sprites.length - 1].health = 0;
		hold( RIGHT, () -> prince.shaking );
		waitFor( () -> GameScreen.level.gate.mode == Scenery.OPEN );
		hold( RIGHT, () -> GameScreen.state != GameScreen.S_GAME_LOOP );
		waitFor( () -> GameScreen.state == GameScreen.S_DISPLAY_LEVEL_TIME );
		sleep( 250 );
	}

	@Test
	public void e_levelEndShowsTimesThenStoryThenNextLevel() {
		runRight( 999 );
		climb();
		enterGate();
		assertEquals( GameScreen.levelTime, GameScreen.totalTime );
		assertEquals( GameScreen.levelTime, GameScreen.levelBestTimes[0] );
		tap( Canvas.KEY_NUM2 );
		assertEquals( GameScreen.S_WIN_GAME, GameScreen.state );
		assertEquals( GameScreen.storyText, GameScreen.textToDraw );
		tap( FIRE );
		waitFor( () -> GameScreen.state == GameScreen.S_GAME_LOOP );
		assertEquals( 1, GameScreen.currentLevel );
	}

	@Test
	public void f_levelTwoCameraClimbsAndTheLastLevelEndsAtTheTitle() {
		waitFor( () -> GameScreen.level.camY == 128 );
		for( int step = 0; step < 8; step++ ) {
			runRight( 999 );
			climb();
		}
		assertEquals( 112, prince.y );
		waitFor( () -> GameScreen.level.camY == 112 - 76 );
		enterGate();
		tap( Canvas.KEY_NUM2, FIRE );
		assertEquals( GameScreen.S_MENU, GameScreen.state );
		assertEquals( 0, GameScreen.currentLevel );
	}
}
