import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The actors of level 1: trap, potion, guard and gate, and the prince's death. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ActorTest extends GameTest {

	// level 1 places them in this order after the prince
	static Sprite trap, potion, gate, guard;

	@Test
	public void a_trapHurtsRunningSparesStandingAndCrouchingWithoutKey() {
		select( 0 );
		tap( FIRE );
		waitFor( () -> GameScreen.state == GameScreen.S_GAME_LOOP );
		Sprite[] sprites = GameScreen.level.sprites;
		trap = sprites[1];
		potion = sprites[2];
		gate = sprites[3];
		guard = sprites[4];
		// runs into the trap's reach, 12 pixels left of it
		hold( LEFT, () -> prince.x <= trap.x + 4 );
		waitFor( () -> prince.mode == GameWorld.STAND );
		assertEquals( 2, prince.health );
		assertEquals( 1, trap.mode );
		press( DOWN );
		sleep( 1000 );
		assertEquals( GameWorld.CROUCH, prince.mode );
		assertEquals( 2, prince.health );
		// with the key a crouching prince is hurt too
		prince.hasKey = true;
		waitFor( () -> prince.health == 1 );
		prince.hasKey = false;
		onEventThread( () -> screen.keyReleased( DOWN ) );
		sleep( 500 );
		assertEquals( 1, prince.health );
	}

	@Test
	public void b_potionGivesHealthBackAndIsGone() {
		hold( RIGHT, () -> prince.x > potion.x - 8 );
		hold( DOWN, () -> potion.isDead() );
		assertEquals( 2, prince.health );
		sleep( 500 );
		assertEquals( 2, prince.health );
	}

	/** From the start: over the step and right to x. */
	static void goRight( int x ) {
		runRight( 999 );
		climb();
		runRight( x );
	}

	@Test
	public void c_deathRestartsTheLevelWithEveryActorInPlace() {
		goRight( guard.x - 24 );
		assertTrue( prince.opponent == guard );
		waitFor( () -> prince.isDead() );
		assertEquals( GameWorld.DEAD, prince.mode );
		waitFor( () -> prince.x == 72 );
		assertEquals( 3, prince.health );
		assertEquals( 112, prince.y );
		assertFalse( potion.isDead() );
		assertNull( prince.opponent );
	}

	@Test
	public void d_swordFightParryStrikeAndTheGuardsKey() {
		goRight( gate.x );
		sleep( 250 );
		assertEquals( "closed without the key", 0, gate.mode );
		assertFalse( prince.shaking );
		runRight( guard.x - 48 );
		hold( Canvas.KEY_NUM0, () -> prince.mode == GameWorld.SWORD );
		hold( RIGHT, () -> prince.x >= guard.x - 24 );
		int health = prince.health;
		// the guard's strike meets the parry and leaves it frozen
		press( UP );
		waitFor( () -> guard.isFrozen );
		assertEquals( health, prince.health );
		for( int hits = 1; hits <= 3; hits++ ) {
			waitFor( () -> guard.isFrozen );
			// a strike straight after a parry lands in the same frame
			press( Canvas.KEY_NUM5 );
			waitFor( () -> !GameScreen.keyFive );
			sleep( 20 );
			assertEquals( 3 - hits, guard.health );
			waitFor( () -> !guard.isFrozen || guard.isDead() );
		}
		assertEquals( health, prince.health );
		waitFor( () -> prince.hasKey );
		assertNull( prince.opponent );
		assertEquals( 2, guard.mode );
		onEventThread( () -> screen.keyReleased( UP ) );
	}

	@Test
	public void e_gateOpensWithTheKeyAndWalkingInEndsTheLevel() {
		hold( LEFT, () -> prince.shaking );
		assertEquals( 1, gate.mode );
		// GameScreen draws the bars while it rises
		sleep( 250 );
		assertTrue( GameScreen.shakeOffset > 0 );
		waitFor( () -> gate.mode == Scenery.OPEN && !prince.shaking );
		hold( LEFT, () -> GameScreen.state != GameScreen.S_GAME_LOOP );
		waitFor( () -> GameScreen.state == GameScreen.S_DISPLAY_LEVEL_TIME );
	}
}
