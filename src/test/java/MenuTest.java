import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The start and the title menu: navigation, the toggles, Controles and Sobre. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest extends GameTest {

	@Test
	public void a_startShowsSplashLoadingLicenceThenTitle() {
		assertTrue( ( statesSeen & 1 << GameScreen.S_INIT_LOAD_SPLASH ) != 0 );
		assertTrue( ( statesSeen & 1 << GameScreen.S_INIT_LOAD_STEP1 ) != 0 );
		assertTrue( ( statesSeen & 1 << GameScreen.S_SPLASH ) != 0 );
		assertTrue( "licence shown " + licenceMillis + " ms", licenceMillis >= 1900 && licenceMillis < 3000 );
		assertEquals( 10, GameScreen.loadIndex );
		assertNotNull( "title music", GameScreen.sounds[7] );
		// the title frame and its art
		Image title = frame();
		assertEquals( pixelOf( GameScreen.getImage( 4 ), 2, 100 ), pixelOf( title, 2, 100 ) );
		assertEquals( pixelOf( GameScreen.getImage( 1 ), 10, 10 ), pixelOf( title, 15, 13 ) );
	}

	@Test
	public void b_menuWrapsAndTogglesSettings() {
		tap( SOFT );
		assertTrue( GameScreen.inMenu );
		// up from the first entry wraps to the last, Pistas
		tap( UP, FIRE );
		assertFalse( GameScreen.hintsOn );
		assertTrue( "a toggle leaves the menu open", GameScreen.inMenu );
		tap( FIRE );
		assertTrue( GameScreen.hintsOn );
		// 9 wraps down to the first entry, 7 and 8 move on to Sonido
		tap( Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM8, FIRE );
		assertFalse( GameScreen.soundOn );
		tap( Canvas.KEY_NUM3, Canvas.KEY_NUM1, DOWN, DOWN, FIRE );
		assertTrue( GameScreen.soundOn );
		assertEquals( GameScreen.S_MENU, GameScreen.state );
	}

	@Test
	public void c_controlsAndAboutPageBackToTitle() {
		// the menu is still open on Sonido: Controles is two down
		tap( DOWN, DOWN, FIRE );
		assertEquals( GameScreen.S_CONTROLS, GameScreen.state );
		tap( Canvas.KEY_NUM5, Canvas.KEY_NUM5 );
		assertEquals( GameScreen.S_CONTROLS, GameScreen.state );
		tap( Canvas.KEY_NUM5 );
		assertEquals( GameScreen.S_MENU, GameScreen.state );
		select( 5 );
		assertEquals( GameScreen.S_ABOUT, GameScreen.state );
		tap( Canvas.KEY_NUM5, Canvas.KEY_NUM5 );
		assertEquals( GameScreen.S_ABOUT, GameScreen.state );
		tap( Canvas.KEY_NUM5 );
		assertEquals( GameScreen.S_MENU, GameScreen.state );
	}

	@Test
	public void d_resumeAfterPauseGoesOnWithTheGame() throws Exception {
		// as the emulator does when its window is minimised and restored
		MIDletAccess phone = MIDletBridge.getMIDletAccess( CMIDlet.instance );
		phone.pauseApp();
		phone.startApp();
		sleep( 500 );
		assertEquals( GameScreen.S_MENU, GameScreen.state );
	}
}
