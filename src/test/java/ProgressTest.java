import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress in the record store, read back by the loading step that runs at every start; Salir. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ProgressTest extends GameTest {

	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore( "prince_721011", true );
		byte[] record = store.getRecord( 1 );
		store.closeRecordStore();
		return record;
	}

	/** Stores the record, then runs the start's loading step that reads it, up to the title. */
	static void startWith( byte[] record ) throws Exception {
		RecordStore store = RecordStore.openRecordStore( "prince_721011", true );
		store.setRecord( 1, record, 0, record.length );
		store.closeRecordStore();
		onEventThread( () -> {
			GameScreen.loadIndex = 9;
			GameScreen.state = GameScreen.S_INIT_LOAD_STEP1;
		} );
		waitFor( () -> GameScreen.state == GameScreen.S_SPLASH );
		waitFor( () -> GameScreen.state == GameScreen.S_MENU );
		sleep( 250 );
	}

	@Test
	public void a_shortRecordFallsBackToDefaults() throws Exception {
		startWith( new byte[] { 1 } );
		assertEquals( 0, GameScreen.savedLevel );
		assertEquals( 19, record().length );
	}

	@Test
	public void b_progressIsReadBackAndContinued() throws Exception {
		byte[] saved = { 1, 0, 2, 5, 16, 40, 16, 40, 16, 40, 16, 40, 16, 40, 16, 40, 3, 0, 0 };
		startWith( saved );
		assertEquals( 1, GameScreen.savedLevel );
		assertFalse( GameScreen.soundOn );
		assertFalse( GameScreen.hintsOn );
		assertEquals( 125000, GameScreen.levelBestTimes[0] );
		assertEquals( 180000, GameScreen.totalTime );
		// Continuar starts the saved level, and starting it saves the same progress again
		select( 1 );
		waitFor( () -> GameScreen.state == GameScreen.S_GAME_LOOP );
		assertEquals( 1, GameScreen.currentLevel );
		assertArrayEquals( saved, record() );
		// Menu Ppal.
		select( 1 );
		assertEquals( GameScreen.S_MENU, GameScreen.state );
	}

	@Test
	public void c_exitSavesAndEndsTheMidlet() throws Exception {
		// Sonido back on, then Salir
		tap( SOFT, DOWN, DOWN, FIRE, DOWN, FIRE );
		assertEquals( GameScreen.S_EXIT_GAME, GameScreen.state );
		assertEquals( 1, record()[1] );
		int frames = GameScreen.frameCounter;
		sleep( 500 );
		assertEquals( "the game loop has stopped", frames, GameScreen.frameCounter );
	}
}
