/*
 * Runs the game on a 128x128 MIDP canvas. Each run() call paces one frame at frameDelay and
 * repaints, and paint() acts on the current state. Input either moves through an options menu or
 * sets the held-key flags that game objects read. Images live in four packed resource files:
 * markResource/clearResource record which items are wanted, and loadResources then drops unwanted
 * items and reads the new ones. Startup calls initGame, then paint runs loadStep once per frame.
 * Settings, the level reached and the times are saved in one RecordStore record.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class GameScreen extends Canvas implements Runnable, CommandListener {

	//===========================================
	//
	// GLOBAL VARIABLES
	//
	//===========================================

	// data
	static CMIDlet midlet;	
	/**
	 * Holds whatever paint last received. The static drawing helpers (fillScreen, drawText,
	 * drawStory, drawFrame) draw through it, so they only work during a paint call.
	 */
	static Graphics graphics;

	// buttons
	static boolean inMenu = false;
	/**
	 * Saved in byte 1 of the record. playSound does nothing while it is false.
	 */
	static boolean soundOn = true;
	static boolean hintsOn = true;
	/**
	 * Held-key flags, set by handleKey on press and release. keyReleased clears all of them on any
	 * release, so letting go of one key stops every direction at once.
	 */
	static boolean keyLeft = false;
	static boolean keyRight = false;
	static boolean keyUp = false;
	static boolean keyDown = false;
	static boolean keyZero = false;
	static boolean keyFive = false;
	static boolean keyStar = false;
	static boolean keyFire = false;

	// general
	static int state;
	/**
	 * run() raises this once per frame. paint clears it whenever bit 32 is set, which gives a
	 * 32-frame cycle: about 4 seconds at 125 ms per frame.
	 */
	static int frameCounter = 0;

	// game objects
	static Sprite[] sprites;
	static Sprite mainSprite;
	static TileMap world;
	static EnemyController enemyController;
	static EnemySet enemies;
	static Scenery scenery;
	static Palette palette;
	static EffectSet effects;

	// data variables
	static InputStream dataStream;
	static byte[] levelData;
	static byte[] headerData;
	static byte[] bodyData;

	// images
	static Image shadowImage;
	static Image splashImage;
	static Image fontImage;
	static Image menuImage;
	static Image[] spareImages = new Image[5];

	// tick timing
    long nextFrameTime = 0;
	/**
	 * Time at which the current frame began. run() waits until frameDelay milliseconds have passed
	 * since then.
	 */
	static long frameStart;
	/**
	 * Shortest time between frames, in milliseconds. 125 ms caps the game at 8 frames per second.
	 */
	int frameDelay = 125;

	
	//===========================================
	//
	// RESOURCE VARIABLES
	//
	//===========================================

	static Object resourceOwner = new Object();
	static Player[] sounds = null;

	/**
	 * Returns a realized MIDI player, or null when the resource is absent or any step throws. So a
	 * slot in sounds may be null.
	 */
	public final Player loadPlayer (String name) {
		Player p = null;
		try {
			InputStream in = getClass().getResourceAsStream( name );
			if( in != null ) {
				p = Manager.createPlayer( in, "audio/midi" );
				p.realize();
			}
		} catch( Exception e ) { }
		return p;
	}

	public final void loadSounds() {
		// Runs only once; later calls keep the players already built.
		if( sounds == null ) {
			sounds = new Player[8];
			sounds[0 /*SND_DEATH*/] = loadPlayer( "/sound_death.mid" );
			sounds[1 /*SND_END_LEVEL*/] = loadPlayer( "/sound_end_level.mid" );
			sounds[2 /*SND_ENEMY_DEATH*/] = loadPlayer( "/sound_enemy_death.mid" );
			sounds[3 /*SND_ENEMY_HIT*/] = loadPlayer( "/sound_enemy_hit.mid" );
			sounds[4 /*SND_GRILL_OPENING*/] = loadPlayer( "/sound_grillopening.mid" );
			sounds[5 /*SND_PARRY*/] = loadPlayer( "/sound_parry.mid" );
			sounds[6 /*SND_START_LEVEL*/] = loadPlayer( "/sound_start_level.mid" );
			sounds[7 /*SND_TITLE*/] = loadPlayer( "/sound_title.mid" );
		}
	}

	/**
	 * Stops all eight players before starting the one asked for, so only one sound plays at a
	 * time. Index -1 means no sound. Any exception is swallowed, such as a null player or sounds
	 * not yet loaded.
	 */
	static final void playSound (int index) {
		if( !soundOn ) return;
		if( index == -1 ) return;
		try {
			for( int i = 0; i < 8; i++ )
				sounds[i].stop();
			sounds[index].start();
		} catch( Exception e ) { }
	}

	/**
	 * One slot in all, because only set 0 declares a sound item.
	 */
	public static byte[][] soundData;
	
	/**
	 * Global image slots, with sets laid end to end: set 0 uses slot 0, set 1 uses 1..11, set 2
	 * uses 12..39 and set 3 uses 40..43, which makes 44.
	 */
	private static Image[] images;
	private static byte[] tempImageBytes;

	/**
	 * Returns null for an item that is not loaded at the moment.
	 */
	public static final Image getImage (int index) {
		return images[index];
	}

	// resourceCounts[n][0] = number of images
	// resourceCounts[n][1] = number of sounds
	// resourceCounts[n][2] = number of images and sounds to remove
	// resourceCounts[n][3] = number of images and sounds to add
	private static byte[][] resourceFlags;
	/**
	 * Per-set item counts and pending change counters. Entries [2] and [3] tell loadResources
	 * whether a set needs a removal pass or a loading pass.
	 */
	private static byte[][] resourceCounts;
	/**
	 * Each set's items are read from the resource file "/" plus the name at the same index.
	 */
	private static final String[] resourceNames = { "s8r", "u4z", "w0v", "yy" };

	/**
	 * Must run before any mark, clear or load call. Each set's flag array has one byte per item,
	 * images first and then sounds: set 0 holds 1 image and 1 sound, so its array has length 2.
	 */
	public static final void initResourceTables() {
		images = new Image[44];
		soundData = new byte[1][];
		resourceFlags = new byte[4][];
		resourceCounts = new byte[4][4];
		resourceCounts[0][0] = 1;
		resourceCounts[0][1] = 1;
		resourceFlags[0] = new byte[2];
		resourceCounts[1][0] = 11;
		resourceCounts[1][1] = 0;
		resourceFlags[1] = new byte[11];
		resourceCounts[2][0] = 28;
		resourceCounts[2][1] = 0;
		resourceFlags[2] = new byte[28];
		resourceCounts[3][0] = 4;
		resourceCounts[3][1] = 0;
		resourceFlags[3] = new byte[4];
	}

	// resource ids: set index in bits 10..13, item index in the low byte
	// flag bits: 1 = in use, 2 = loaded
	public static final void markResource (int rc) {
		// Example: 3073 gives n = (3073 & 0x3c00) >> 10 = 3 and i = 1, which is image slot 41.
		// Marking an item already in use changes nothing. An unloaded item adds to the
		// pending-load count; an item still loaded cancels a pending removal.
		int i = rc & 0xff;
		int n = ( rc & 0x3c00 ) >> 10;
		if( ( resourceFlags[n][i] & 1 ) == 0 ) {
			resourceFlags[n][i] |= 1;
			if( ( resourceFlags[n][i] & 2 ) == 0 )
				resourceCounts[n][3]++;
			else
				resourceCounts[n][2]--;
		}
	}

	/**
	 * The reverse of markResource. A loaded item becomes a pending removal; an item not yet loaded
	 * cancels its pending load. Clearing an item that is not in use does nothing.
	 */
	public static final void clearResource (int rc) {
		int i = rc & 0xff;
		int n = ( rc & 0x3c00 ) >> 10;
		if( ( resourceFlags[n][i] & 1 ) > 0 ) {
			resourceFlags[n][i] &= ~1;
			if( ( resourceFlags[n][i] & 2 ) > 0 )
				resourceCounts[n][2]++;
			else
				resourceCounts[n][3]--;
		}
	}

	/**
	 * Drops every in-use mark at once, so the next loadResources frees each loaded item that is
	 * not marked again before that call.
	 */
	public static final void clearResourceMarks() {
		for( int n = 0; n < 4; n++ ) {
			for( int i = 0; i < resourceFlags[n].length; i++ ) {
				if( ( resourceFlags[n][i] & 1 ) > 0 ) {
					resourceFlags[n][i] &= ~1;
					resourceCounts[n][2]++;
				}
			}
			resourceCounts[n][3] = 0;
		}
	}

	/**
	 * The first pass frees items that are loaded but not in use ((flags & 3) == 2) by nulling
	 * their slot. imgIndex and sndIndex keep counting over skipped sets so that slot numbers stay
	 * global.
	 */
	public final void loadResources() {
		int imgIndex = 0, sndIndex = 0;
		for( int n = 0; n < 4; n++ ) {
			if( resourceCounts[n][2] > 0 ) {
				for( int i = 0; i < resourceFlags[n].length; i++ ) {
					if( ( resourceFlags[n][i] & 3 ) == 2 ) {
						if( i < resourceCounts[n][0] )
							images[imgIndex] = null;
						else
							soundData[sndIndex] = null;
						resourceFlags[n][i] &= ~2;
					}
					if( i < resourceCounts[n][0] )
						imgIndex++;
					else
						sndIndex++;
				}
				resourceCounts[n][2] = 0;
			} else {
				imgIndex += resourceCounts[n][0];
				sndIndex += resourceCounts[n][1];
			}
		}

		// The second pass reads items that are in use but not loaded ((flags & 3) == 1), opening
		// only those sets that have pending loads.
		imgIndex = 0;
		sndIndex = 0;
		for( int n = 0; n < 4; n++ ) {
			if( resourceCounts[n][3] > 0 ) {
				try {
					DataInputStream data = new DataInputStream( ( new Object() ).getClass().getResourceAsStream( "/" + resourceNames[n] ) );
					// The header has 4 bytes per item: a big-endian size, then a sound flag. Item
					// bodies follow it in order.
					int offset = resourceFlags[n].length * 4;
					// offset is how far the stream has been read; realOffset is where item i
					// starts. Example: set 3's header is 16 bytes. Loading item 2 when items 0 and
					// 1 are 100 and 200 bytes makes realOffset 316 against an offset of 16, so 300
					// bytes are skipped.
					int realOffset = offset;
					byte[] headerData = new byte[offset];
					data.readFully( headerData );
					for( int i = 0, idx = 0; i < resourceFlags[n].length; i++ ) {
						int size = ( ( headerData[idx++] & 255 ) << 8 ) + ( headerData[idx++] & 255 );
						short isSound = (short)( ( ( headerData[idx++] & 255 ) << 8 ) + ( headerData[idx++] & 255 ) );
						if( ( resourceFlags[n][i] & 3 ) == 1 ) {
							if( realOffset > offset ) {
								data.skipBytes( realOffset - offset );
								offset = realOffset;
							}
							if( i < resourceCounts[n][0] ) {
								tempImageBytes = new byte[size];
								data.readFully( tempImageBytes, 0, size );
								images[imgIndex] = Image.createImage( tempImageBytes, 0, size );
								tempImageBytes = null;
							} else // sound
								if( isSound == 0 ) {
									soundData[sndIndex] = new byte[size];
									data.readFully( soundData[sndIndex], 0, size );
								}
							// Sets the loaded bit (2), together with bit value 4.
							resourceFlags[n][i] |= 6;
							offset += size;
						}
						realOffset += size;
						if( i < resourceCounts[n][0] )
							imgIndex++;
						else
							sndIndex++;
					}
					data.close();
				} catch( Exception e ) { }
				// Reset even if reading threw, so a failed set is not read again on the next call.
				resourceCounts[n][3] = 0;
			} else {
				imgIndex += resourceCounts[n][0];
				sndIndex += resourceCounts[n][1];
			}
		}
	}

	//===========================================
	//
	// INITIALIZATION METHODS
	//
	//===========================================

    public GameScreen() {
	    // currentCommand tracks the single command now attached, so that later code can swap it
	    // with removeCommand and addCommand.
	    state = S_UNDEFINED;
		menuCommand = new Command( "MENU", Command.OK, 1 );
		backCommand = new Command( "", Command.OK, 1 );
		selectCommand = new Command( "Seleccion", Command.OK, 1 );
	    setCommandListener( this );
	    addCommand( new Command( "", Command.OK, 1 ) );
	    addCommand( backCommand );
	    currentCommand = backCommand;
    }

	/**
	 * Loads only set 0 item 0 for the splash screen. The mark is cleared straight away, so the
	 * next loadResources frees that slot; the splashImage reference keeps the image until paint
	 * draws it.
	 */
	public final void initGame() {
		
		menuFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		titleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );

		initResourceTables();
		markResource( 0 );
		loadResources();

		splashImage = getImage( 0 ); 
		clearResource( 0 );
		state = S_INIT_LOAD_SPLASH;

		frameStart = System.currentTimeMillis();
	}

	//===========================================
	//
	// GAME FUNCTIONALITY METHODS
	//
	//===========================================

    public final void run() {
		// Runs one frame and schedules itself again with display.callSerially, so display must be
		// set first. The wait is skipped during S_INIT_LOAD_STEP1, so loading steps go as fast as
		// paint allows. Thread.yield keeps the busy wait from holding the thread.
		if( state != S_INIT_LOAD_STEP1 )
			while( System.currentTimeMillis() - frameStart < frameDelay ) {
				Thread.yield();
			}
		frameStart = System.currentTimeMillis();
		repaint();
		if( state == S_EXIT_GAME ) {
			midlet.destroyApp( false );
			midlet.notifyDestroyed();
		} else 
			display.callSerially( this );
		frameCounter++;
	}
    
	/**
	 * Drops every resource mark and frees each loaded item, then nulls the shadowImage reference
	 * to the image it pointed to.
	 */
	final void resetImages() {
		shadowImage = null;
		clearResourceMarks(); 
		loadResources();
	}

	//===========================================
	//
	// INPUT METHODS
	//
	//===========================================

    public final void commandAction( Command c, Displayable s ) {
		// Every command is handled as soft key -7, which opens or confirms the menu.
		keyPressed( -7 );
	}

	protected final void keyPressed( int keyCode ) {

		// While the menu is open, keys only move and confirm the selection and never reach
		// handleKey, so the game sees no input.
		if( inMenu ) {

			switch( keyCode ) {

				case -7: // soft key
				case -6: // soft key
				case -5: {
					boolean resetCounter = false;
					// The sound and hints entries show the current setting, and choosing one flips
					// the setting and swaps the entry. For example, entry 3 with sound on turns
					// sound off and becomes entry 2.
					switch( menuTable[menuSet][menuSelection] ) {
						case MT_CLOSE: {
							pauseAnim = 0;
							state = S_PAUSE;
							break;
						}
						case MT_START_SAVED: {
							currentLevel = savedLevel;
							if( currentLevel != 0 )
								state = S_START_LEVEL;
							else
								startNewGame();
							break;
						}
						case MT_SOUND_OFF: {
							soundOn = true;
							menuTable[0][2] = 3; // SOUND ON
							menuTable[1][3] = 3; // SOUND ON
							resetCounter = true;
							break;
						}
						case MT_SOUND_ON: {
							soundOn = false;
							menuTable[0][2] = 2; // SOUND OFF
							menuTable[1][3] = 2; // SOUND OFF
							resetCounter = true;
							break;
						}
						case MT_START_NEW: {
							startNewGame();
							break;
						}
						case MT_DISPLAY_MENU: {
							level = null;
							goToMenu();
							break;
						}
						case MT_ABOUT: {
							helpPage = 0;
							screenVariant = 4;
							state = S_ABOUT;
							break;
						}
						case MT_CONTROLS: {
							if( state == S_GAME_LOOP )
								returnToGame = true;
							else
								returnToGame = false;
							controlsPage = 0;
							screenVariant = 4;
							state = S_CONTROLS;
							break;
						}
						case MT_EXIT: {
							saveProgress( false );
							state = S_EXIT_GAME;
							break;
						}
						case MT_RESET: {
							state = S_RESET;
							break;
						}
						case MT_HINTS_OFF: {
							hintsOn = false;
							menuTable[0][6] = 12; // HINTS ON
							menuTable[1][6] = 12; // HINTS ON
							resetCounter = true;
							break;
						}
						case MT_HINTS_ON: {
							hintsOn = true;
							menuTable[0][6] = 11; // HINTS OFF
							menuTable[1][6] = 11; // HINTS OFF
							resetCounter = true;
							break;
						}
					}
					// close menu
					if( !resetCounter ) {
						inMenu = false;
						if( state == S_GAME_LOOP ) {
							removeCommand( currentCommand );
							addCommand( menuCommand );
							currentCommand = menuCommand;
						} else if( state != S_MENU ) {
							removeCommand( currentCommand );
							addCommand( backCommand );
							currentCommand = backCommand;
						}
					}
					break;
				}
				case -1:
				case KEY_NUM1:
				case KEY_NUM2:
				case KEY_NUM3: {
					// Wraps around: in the seven-entry title menu, up from 0 goes to 6.
					--menuSelection;
					if( menuSelection < 0 )
						menuSelection = (byte)( menuSizes[menuSet] - 1 );
					break;
				}
				case -2:
				case KEY_NUM7:
				case KEY_NUM8:
				case KEY_NUM9: {
					++menuSelection;
					if( menuSelection >= menuSizes[menuSet] )
						menuSelection = 0;
					break;
				}
			}
			return;
		}

		handleKey( keyCode, true );
	}

	protected final void keyReleased( int keyCode ) {
		// Clears the flags before the menu check, so a key released while the menu is open still
		// stops held movement.
		keyDown = keyUp = keyRight = keyLeft = keyZero = keyFive = keyFire = false;
		if( inMenu )
			return;
		
		handleKey( keyCode, false );
	}

	protected final void handleKey( int keyCode, boolean pressed ) {

		if( pressed ) {
			switch( state ) {
				case S_STORY:
				case S_WIN_GAME: {
					// hasMoreText moves to the next page as a side effect. So a non-soft key shows
					// the next page, while a soft key or select (-5) skips the rest of the text.
					if( hasMoreText() && ( keyCode != -7 ) && ( keyCode != -6 ) && ( keyCode != -5 ) )
						break;
					if( state == S_WIN_GAME ) {
						// After a win the next level starts. Once currentLevel reaches levelCount
						// it goes back to 0 and the title menu.
						currentLevel++;
						if( currentLevel == levelCount ) {
							currentLevel = 0;
							goToMenu();
							return;
						}
					}
					state = S_START_LEVEL;
					break;
				}
				case S_ABOUT: {
					// The about screens have pages 0 to 2. A key on the last page returns to the
					// title menu.
					if( helpPage == 2 ) {
						goToMenu();
						return;
					}
					else
						helpPage++;
					break;
				}
				case S_CONTROLS: {
					// After the last controls page, S_CONTINUE resumes play if the screen was
					// opened during the game; otherwise the title menu returns.
					if( controlsPage == 2 ) {
						if( !returnToGame )
							goToMenu();
						else
							state = S_CONTINUE;
						return;
					}
					else
						controlsPage++;
					break;
				}
				case S_DISPLAY_LEVEL_TIME: {

					// Even levels use screen variant 1 and odd levels variant 2.
					if( ( currentLevel & 1 ) == 0 )
						screenVariant = 1;
					else
						screenVariant = 2;
					startText( storyText, 25, 95 );
					state = S_WIN_GAME;
					break;
				}
				// Level.startTime holds the start time of the level. Rebasing it on resume
				// leaves the paused span out of the clock. Example: start 10,000, pause at 70,000,
				// so 60,000 is kept; resume at 100,000 and the new start is 40,000.
				case S_PAUSE: {

					// adjust time for correct HUD display
					Level.startTime = System.currentTimeMillis() - levelTimeAtPause;
					// Clears the 128x10 strip at the top and zeroes the hud and opponent counters,
					// the same reset S_CONTINUE performs.
					state = S_GAME_LOOP;
				
					graphics.setColor(0);
					graphics.fillRect( 0, 0, 128, 10 );
					prince.hudTimer = 0;
					if( prince.opponent != null ) {
						prince.opponent.animFrame = 0;
					}				

					removeCommand( currentCommand );
					addCommand( menuCommand );
					currentCommand = menuCommand;
				
					// Returns, so the key that ends the pause is not also taken as movement.
					return;
				}
			}
		}

		// The state handling above only breaks out, so the same press still reaches this switch
		// and can set a held flag.
		switch( keyCode ) {

			case -7: // soft key
			case -6: { // soft key
				if( pressed ) {
					// Soft keys open menu 0 on the title screen once the title has been drawn and
					// drawFrame saw variant 0; in play they open menu 1.
					if( ( state == S_MENU ) && ( titleShown ) && ( canContinue ) )
						openMenu( 0 );
					if( state == S_GAME_LOOP )
						openMenu( 1 );
				}
				break;
			}
			// Select (-5) is handled like up.
			case -5:
			case -1: // up
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3: {
				keyUp = pressed;
				break;
			}
			case -3: // left
			case KEY_NUM4: {
				keyLeft = pressed;
				break;
			}
			case -4: // right
			case KEY_NUM6: {
				keyRight = pressed;
				break;
			}
			case -2: // down 
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9: {
				keyDown = pressed;
				break;
			}
			case KEY_NUM0: {
				keyZero = pressed;
				break;
			}
			case KEY_NUM5: {
				keyFive = pressed;
				break;
			}
		}
	}

	//===========================================
	//
	// PAINT METHOD
	//
	//===========================================

	public final void paint( Graphics g ) {
		// With the menu open only the dialog is painted and the game is not advanced, so play is
		// frozen behind it.
		graphics = g;
		if( inMenu ) {
			// control blinking
			if( ( ( state != S_GAME_LOOP ) ) && ( ( frameCounter & 32 ) != 0 ) ) {
				// Outside the game the background is redrawn every 32 frames, and frameCounter is
				// reset here for that.
				drawFrame();
				frameCounter = 0;
			}
			g.setFont( titleFont );
			g.setColor( 0x99, 0x00, 0x00 );
			g.drawRect( 17, 23, 93, 80 );
			g.drawRect( 18, 24, 93, 80 );
			g.setColor( 0xff, 0xff, 0x99 );
			g.fillRect( 18, 24, 92, 79 );
			g.setColor( 0x99, 0x00, 0x00 );
			g.drawString( "Options", 44, 26, g.TOP | g.LEFT );
			g.drawLine( 17, 37, 110, 37 );
			
			// Shows five entries centred on the selection, wrapping both ends. Example: size 7 and
			// selection 0 give rows 5, 6, 0, 1, 2.
			int top2 = menuSelection - 2;
			int top1 = menuSelection - 1;
			int mid = menuSelection;
			int bot1 = menuSelection + 1;
			int bot2 = menuSelection + 2;
			if( top2 < 0 )
				top2 += menuSizes[menuSet];
			if( top1 < 0 )
				top1 += menuSizes[menuSet];
			if( bot1 >= menuSizes[menuSet] )
				bot1 -= menuSizes[menuSet];
			if( bot2 >= menuSizes[menuSet] )
				bot2 -= menuSizes[menuSet];

			g.setFont( menuFont );
			g.drawString( menuLabels[menuTable[menuSet][top2]], 19, 40, g.TOP | g.LEFT );
			g.drawString( menuLabels[menuTable[menuSet][top1]], 19, 53, g.TOP | g.LEFT );
			g.drawString( menuLabels[menuTable[menuSet][bot1]], 19, 79, g.TOP | g.LEFT );
			g.drawString( menuLabels[menuTable[menuSet][bot2]], 19, 92, g.TOP | g.LEFT );

			g.setColor( 0x99, 0x00, 0x00 );
			g.fillRect( 17, 63, 93, 15 );
			
			g.setFont( titleFont );
			g.setColor( 0xFF, 0xFF, 0xFF );
			g.drawString( menuLabels[menuTable[menuSet][mid]], 19, 66, g.TOP | g.LEFT );
			return;
		}

		// state handling
		switch( state ) {

			case S_INIT_LOAD_SPLASH: {
				fillScreen( 0xFFFFFF );
				// Drawn once. The reference is then dropped and the next frame begins loading.
				g.drawImage( splashImage, 12, 50, Graphics.LEFT | Graphics.TOP );
				splashImage = null;
				state = S_INIT_LOAD_STEP1;
				break;
			}
			case S_INIT_LOAD_STEP1: {
				// One loading step per frame. The bar is loadIndex*78/10 pixels wide, so after the
				// tenth step (index 9) it spans the full 78 pixels.
				loadStep();
				g.setColor( 0 );
				g.drawRect( 23, 79, 81, 7 );
				g.setColor( 0xFF9955 );
				g.fillRect( 25, 81, loadIndex * 78 / 10, 4 );
				break;
			}
			case S_SPLASH: {
				// 2 sec showing time
				if( System.currentTimeMillis() - introStartTime > 2000 ) {
					goToMenu();
					return;
				} 
				fillScreen( 0 );
				drawText( "PRINCE OF PERSIA", 36,  8, false );
				drawText( "<> 2003 ACME GAMES", 26, 17, false );
				drawText( "- UNDER LICENSE BY", 31, 25, false );
				drawText( "EXAMPLE PUBLISHING CO.", 15, 44, false );
				
				drawText( "BASED ON JOHN DOE'S", 18, 63, false );
				drawText( "PRINCE OF PERSIA", 36, 71, false );
				drawText( "- <>1989 JOHN DOE -", 19, 78, false );
				
				drawText( "ALL RIGHTS RESERVED.", 30, 89, false );
				
				drawText( "PRINCE OF PERSIA IS A", 27, 97, false );
				drawText( "REGISTERED TRADEMARK OF", 23, 105, false );
				drawText( "JOHN DOE.", 39, 113, false );
				
				g.setClip( 35, 42, 61, 19 );
				// The title menu cannot be opened until S_MENU has been painted once and sets this
				// again.
				titleShown = false;
				break;
			}
			case S_STORY:
			case S_WIN_GAME: {
				drawFrame();
				drawStory();
				break;
			}
			case S_MENU: {
				drawFrame();
				titleShown = true;
				break;
			}
			case S_ABOUT: {
				drawFrame();
				g.setColor( 0xFFFFFF );
				Font f = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
				g.setFont( f );
				switch( helpPage ){
					case 0: {
						g.drawString( "PRINCE OF PERSIA", 64, 20, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "version 1.0.0", 64, 35, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "(c) ACME GAMES 2003", 64, 55, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "Ayuda e info:", 64, 75, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "www.acmegames.example", 64, 90, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "support@", 64, 100, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "acmegames.example", 64, 110, Graphics.TOP | Graphics.HCENTER );
					}
					break;
					case 1: {
						g.drawString( "PROGRAMMING:", 64, 20, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "Pat", 64, 30, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "Example", 64, 40, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "GRAPHICS:", 64, 55, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "Kim Sample", 64, 65, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "SOUND DESIGN:", 64, 80, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "Lee Tester", 64, 90, Graphics.TOP | Graphics.HCENTER );
					}
					break;
					case 2: {
						g.drawString( "GAME DESIGN:", 64, 20, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "Sam Placeholder", 64, 30, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "ART DIRECTOR:", 64, 45, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "Alex Demo", 64, 55, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "TESTING:", 64, 70, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "Chris Trial", 64, 80, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "PRODUCER:", 64, 95, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "Robin Mock", 64, 105, Graphics.TOP | Graphics.HCENTER );
						
					}
					break;
				}
				
				break;
			}
			case S_CONTROLS: {
				drawFrame();
				g.setColor( 0xFFFFFF );
				Font f = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
				g.setFont( f );
				switch( controlsPage ) {
					case 0: {
						drawText( "MOVIMIENTO:", 64, 23, true );
						drawText( "ARRIBA, 1, 2, 3:", 64, 34, true );
						drawText( "SALTAR O ESCALAR", 64, 42, true );
						drawText( "ABAJO, 8:", 64, 52, true );
						drawText( "BAJAR,", 64, 60, true );
						drawText( "BEBER POCION", 64, 68, true );
						drawText( "DERECHA, 6:", 64, 78, true );
						drawText( "IR A LA DERECHA", 64, 86, true );						
						drawText( "IZQUIERDA, 4:", 64, 96, true );
						drawText( "IR A LA IZQUIERDA", 64, 104, true );
					}
					break;
					case 1: {
						drawText( "LUCHAR:", 64, 23, true );
						drawText( "0, SELECCION:", 64, 33, true );
						drawText( "SACAR ESPADA", 64, 41, true );
						drawText( "5, SELECCION:", 64, 52, true );
						drawText( "-SI YA TIENES LA ESPADA-", 64, 60, true );
						drawText( "ATACAR", 64, 68, true );
						drawText( "ARRIBA, 1, 2, 3:", 64, 79, true );
						drawText( "PARAR", 64, 87, true );
						drawText( "0, SELECCION:", 64, 98, true );
						drawText( "SALIR COMBATE", 64, 106, true );
					}
					break;
					case 2: {
						drawText( "GRUPO:", 64, 24, true );
						drawText( "BLOQUEAR + ATACAR GRUPO:", 64, 37, true );
						drawText( "ARRIBA, 1, 2, 3:", 64, 46, true );
						drawText( "+", 64, 55, true );
						drawText( "5", 64, 64, true );
						drawText( "SI PULSAS ATACAR", 64, 79, true );
						drawText( "INMEDIATAMENTE DESPUES", 64, 88, true );
						drawText( "DE UNA PAUSA PROVOCA", 64, 97, true );
						drawText( "UN ATAQUE MAS RAPIDO.", 64, 106, true );
					}
					break;
				}
				break;
			}
			case S_GAME_LOOP: {

				// show elapsed time
				if( ( ( frameCounter & 32 ) != 0 ) ) {
					// Every 32 frames the top strip is cleared and the hud and animation counters
					// are zeroed.
					g.setColor(0);
					g.fillRect( 0, 0, 128, 10 );
					prince.hudTimer = 0;
					if( subLevel != null )
						subLevel.animFrame = 0;
					else if( prince.opponent != null )
						prince.opponent.animFrame = 0;
					frameCounter = 0;
				}

				// The camera is moved after level.update and before the frame is prepared, so the
				// view follows the player's position as of this frame.
				level.update();
				updateCamera();
				level.prepareFrame();
				prince.update();
				level.advance();

				// black bars at top and bottom
				if( prince.shaking ) {
					// The bars move 8 pixels per frame up to 40 while the player is shaking (0, 8,
					// ..., 40 in five frames), then shrink back to 0.
					if( shakeOffset < 40 )
						shakeOffset += 8;
					if( shakeOffset > 40 )
						shakeOffset = 40;
				} else  {
					if( shakeOffset > 0 )
						shakeOffset -= 8;
					if( shakeOffset < 0 )
						shakeOffset = 0;
				}
				if( shakeOffset != 0 ) {
					// The clip keeps the bars below the 10-pixel top strip. The top bar starts at
					// y = 10, so its height is shakeOffset - 10.
					g.setClip( 0, 10, 128, 117 );
					g.setColor( 0 );
					g.fillRect( 0, 10, 128, shakeOffset - 10 );
					g.fillRect( 0, 127 - shakeOffset, 128, shakeOffset );
				}
					
				// draw hint text
				if( ( level.showStatus ) && ( hintsOn ) ) {
					// The hint strip is drawn over the bottom 9 rows only while the level asks for
					// it and hints are on.
					graphics.setClip( 0, 0, 128, 127 );
					g.setColor( 0 );
					g.fillRect( 0, 119, 128, 9 );
					graphics.drawImage( Level.statusImage, 0, 121, Graphics.TOP | Graphics.LEFT );
				}

				// draw Sprites
				prince.draw();
				if( subLevel != null ) {
					subLevel.draw();
				} else if( prince.opponent != null )
					prince.opponent.setAnimation( 1 );
				break;
			}
			case S_START_LEVEL: {
				startLevel();
				break;
			}
			case S_END_LEVEL: {
				
				// levelTime is added once here before the state changes, so the total is not
				// counted twice.
				totalTime += levelTime;
				state = S_DISPLAY_LEVEL_TIME;
				playSound( 1 );
				break;
			}
			case S_DISPLAY_LEVEL_TIME: {
				fillScreen( 0 );
				int time;

				g.setColor( 0xFFFF00 );
				Font f = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
				g.setFont( f );

				g.drawString( "Tiempo Nivel", 64, 15, Graphics.TOP | Graphics.HCENTER );
				g.drawString( "Mejor Tiempo", 64, 50, Graphics.TOP | Graphics.HCENTER );
				g.drawString( "Tiempo Total", 64, 85, Graphics.TOP | Graphics.HCENTER );

				g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );

				time = (int)levelTime / 1000;
				// Formats m:ss. Example: 83,000 ms is 83 s, which prints as "1:" + 2 + 3 = "1:23".
				g.drawString( ( time / 60 ) + ":" + ( ( time % 60 ) / 10 ) + ( ( time % 60 ) % 10 ), 64, 30, Graphics.TOP | Graphics.HCENTER );

				// Best times start at 1,000,000 ms, which is 16:40, so any level finished faster
				// replaces that value.
				if( levelTime < levelBestTimes[currentLevel] )
					levelBestTimes[currentLevel] = levelTime;
				time = (int)levelBestTimes[currentLevel] / 1000;
				g.drawString( ( time / 60 ) + ":" + ( ( time % 60 ) / 10 ) + ( ( time % 60 ) % 10 ), 64, 65, Graphics.TOP | Graphics.HCENTER );

				time = (int)totalTime / 1000;
				g.drawString( ( time / 60 ) + ":" + ( ( time % 60 ) / 10 ) + ( ( time % 60 ) % 10 ), 64, 100, Graphics.TOP | Graphics.HCENTER );
				break;
			}
			case S_PAUSE: {
				// The first frame records the elapsed times. For eight frames the game keeps
				// running while bars 8, 16, ..., 64 pixels high close in; at 64 the pause screen
				// is drawn.
				if( pauseAnim < 63 ) {
					if( pauseAnim == 0 ) {
						levelTimeAtPause = System.currentTimeMillis() - Level.startTime;
						totalTimeAtPause = totalTime + levelTimeAtPause;
					}

					level.update();
					updateCamera();
					level.prepareFrame();
					prince.update();
					level.advance();
					pauseAnim += 8;

					g.setClip( 0, 0, 128, 127 );
					g.setColor( 0, 0, 100 );
					g.fillRect( 0, 0, 128, pauseAnim );
					g.fillRect( 0, 127 - pauseAnim, 128, pauseAnim );	
				} else {
					g.setColor( 0, 0, 100 );
					g.fillRect( 0, 0, 128, 127 );

					g.setColor( 0xFFFF00 );
					g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
					g.drawString( "PRINCE OF PERSIA", 64, 9, Graphics.TOP | Graphics.HCENTER );
					g.drawString( "PAUSA JUEGO", 64, 30, Graphics.TOP | Graphics.HCENTER );

					g.drawString( "Tiempo Nivel", 64, 55, Graphics.TOP | Graphics.HCENTER );
					g.drawString( "Tiempo Total", 64, 95, Graphics.TOP | Graphics.HCENTER );

					Font f = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
					g.setFont( f );

					int time;

					time = (int)levelTimeAtPause / 1000;
					g.drawString( ( time / 60 ) + ":" + ( ( time % 60 ) / 10 ) + ( ( time % 60 ) % 10 ), 64, 70, Graphics.TOP | Graphics.HCENTER );

					time = (int)totalTimeAtPause / 1000;
					g.drawString( ( time / 60 ) + ":" + ( ( time % 60 ) / 10 ) + ( ( time % 60 ) % 10 ), 64, 110, Graphics.TOP | Graphics.HCENTER );
				}
				break;
			}
			case S_RESET: {
				// Restarts the current level through the player object, then goes through
				// S_CONTINUE to return to play.
				prince.startLevel();
				state = S_CONTINUE;
				break;
			}
			case S_CONTINUE: {
				// The usual way back into play: clear the top strip, reset the counters and attach
				// the MENU command.
				graphics.setColor(0);
				graphics.fillRect( 0, 0, 128, 10 );
				prince.hudTimer = 0;
				if( subLevel != null )
					subLevel.animFrame = 0;
				else if( prince.opponent != null )
					prince.opponent.animFrame = 0;
			
				removeCommand( currentCommand );
				addCommand( menuCommand );
				currentCommand = menuCommand;					
			
				state = S_GAME_LOOP;
				break;
			}
		}
	}

	//===========================================
	//
	// OTHER METHODS
	//
	//===========================================

	public static final void fillScreen( int color ) {
		// Assumes a 128x128 screen and draws through the graphics of the current paint.
		graphics.setColor( color );
		graphics.fillRect( 0, 0, 128, 128 );
	}

	private final void goToMenu() {
		// Variant 0 is the title background, which drawFrame needs so the menu soft key works.
		screenVariant = 0;
		state = S_MENU;
		removeCommand( currentCommand );
		addCommand( menuCommand );
		currentCommand = menuCommand;
		playSound( 7 );
	}

	//===========================================
	//
	// MEMBER VARIABLES
	//
	//===========================================

	static final int
		S_INIT_LOAD_SPLASH = 0,
		S_INIT_LOAD_STEP1 = 1,
		S_SPLASH = 2,
		S_MENU = 3,
		S_GAME_LOOP = 4,
		S_START_LEVEL = 5,
		S_STORY = 6,
		S_END_LEVEL = 7,
		S_WIN_GAME = 8,
		S_ABOUT = 9,
		S_CONTROLS = 10,
		S_RESET = 11,
		S_DISPLAY_LEVEL_TIME = 12,
		S_PAUSE = 13,
		S_EXIT_GAME = 14,
		S_CONTINUE = 15,
		S_UNDEFINED = -1;

	Display display;

	Command currentCommand;
	Command menuCommand;
	Command selectCommand;
	Command backCommand;

	/**
	 * How many loading steps have run. It drives loadStep's switch and the width of the progress
	 * bar.
	 */
	static int loadIndex = 0;
	static boolean gameStarted;
	boolean titleShown;
	static boolean canContinue = false, returnToGame = false;
	long introStartTime;
	/**
	 * currentLevel is the level now being played. savedLevel is the level stored in the record and
	 * used by "continue".
	 */
	static int
		levelCount, currentLevel, savedLevel, helpPage, controlsPage,
		pauseAnim;
	static int[] levelIndices = null;
	static Palette subLevel;
	static int shakeOffset;
	/**
	 * One best time per level, in milliseconds. Seven values fill bytes 2 to 15 of saveBuffer.
	 */
	static long[] levelBestTimes = {1000000, 1000000, 1000000, 1000000, 1000000, 1000000, 1000000};
	static long levelTime, totalTime, levelTimeAtPause, totalTimeAtPause;
	static Level level;
	static GameWorld prince;
	static byte[] orderTable = { 35, 32, 26, 28, 37, 36, 34, 30, 39, 38, 21, 25, 0, 0, 19, 22, 24, 31, 20, 17, 18, 16, 13, 12, 23,
		29, 33, 27, 14, 15 };
	// menu strings
	private static final String[] menuLabels = {
		"Pausa", "Continuar", "Sonido NO", "Sonido SI",
		"Resumen", "Juego Nuevo", "Menu Ppal.", "Sobre",
		"Controles", "Salir", "Reiniciar", "Pistas SI", "Pistas NO"
	};
	private byte menuSet, menuSelection;
	/**
	 * Row 0 is the title menu and row 1 the in-game menu. Their lengths must match menuSizes, and
	 * openMenu and keyPressed overwrite entries [0][2], [1][3] and [x][6].
	 */
	private byte[][] menuTable = {
		{ MT_START_NEW, MT_START_SAVED, MT_SOUND_ON, MT_EXIT, MT_CONTROLS, MT_ABOUT, MT_HINTS_OFF },
		{ MT_RESUME, MT_DISPLAY_MENU, MT_CLOSE, MT_SOUND_ON, MT_EXIT, MT_RESET, MT_HINTS_OFF, MT_CONTROLS }
	};

	private static final byte 
		MT_CLOSE = 0, MT_START_SAVED = 1, MT_SOUND_OFF = 2, MT_SOUND_ON = 3, MT_RESUME = 4,
		MT_START_NEW = 5, MT_DISPLAY_MENU = 6, MT_ABOUT = 7, MT_CONTROLS = 8, MT_EXIT = 9,
		MT_RESET = 10, MT_HINTS_OFF = 11, MT_HINTS_ON = 12;

	private byte[] menuSizes = { 7, 8 };

	private Font menuFont;
	private Font titleFont;

	// save data

	static RecordStore recordStore;
	static byte[] saveBuffer = new byte[19]; // byte 0 - level, byte 1 - sound, 2..15 - level best times, 16..17 total time, 18 - hints

	private static final String RS_NAME = "prince_721011";

	private final void loadStep() {
		// loadIndex moves on before the step runs, so each paint performs exactly one step.
		switch( loadIndex++ ) {
			case 0: {
				keyLeft = keyRight = keyUp = keyDown = keyFive = keyZero = keyFire = false;
				break;
			}
			case 1: {
				// Marks set 3, items 0 to 3 (image slots 40 to 43). The next step copies them into
				// menuImage and fontImage and then clears them, so they are freed at a later load.
				markResource( 3073 );
				markResource( 3072 );
				markResource( 3075 );
				markResource( 3074 );
				loadResources();
				break;
			}
			case 2: {
				menuImage = Image.createImage( 224, 96 );
				fontImage = Image.createImage( 236, 5 );
				Level.mapImage = Image.createImage( 144, 72 << 1 );
				Level.mapGraphics = Level.mapImage.getGraphics();
				Level.statusImage = Image.createImage( 128, 5 );
				Level.statusGraphics = Level.statusImage.getGraphics();
				break;
			}
			case 3: {
				Graphics menuGraphics = menuImage.getGraphics();
				menuGraphics.drawImage( getImage( 41 ), 0, 0, Graphics.TOP | Graphics.LEFT );
				menuGraphics.drawImage( getImage( 40 ), 112, 0, Graphics.TOP | Graphics.LEFT );
				clearResource( 3073 );
				clearResource( 3072 );
				Graphics fontGraphics = fontImage.getGraphics();
				fontGraphics.drawImage( getImage( 43 ), 0, 0, Graphics.TOP | Graphics.LEFT );
				// The 236-pixel font strip is made from two pieces placed at x = 0 and x = 118.
				fontGraphics.drawImage( getImage( 42 ), 118, 0, Graphics.TOP | Graphics.LEFT );
				clearResource( 3075 );
				clearResource( 3074 );
				break;
			}
			case 4: {
				// 1024 to 1034 are set 1 items 0 to 10, the whole set: image slots 1 to 11.
				markResource( 1030 );
				markResource( 1024 );
				markResource( 1027 );
				markResource( 1033 );
				markResource( 1034 );
				markResource( 1029 );
				markResource( 1026 );
				markResource( 1025 );
				markResource( 1031 );
				markResource( 1028 );
				markResource( 1032 );
				loadResources();
				break;
			}
			case 5: {
				shadowImage = getImage( 11 );
				break;
			}
			case 6: {
				// 2048 to 2075 are set 2 items 0 to 27, the whole set. For example 2071 gives n =
				// 2 and i = 23.
				markResource( 2071 );
				markResource( 2062 );
				markResource( 2073 );
				markResource( 2070 );
				markResource( 2075 );
				markResource( 2057 );
				markResource( 2055 );
				markResource( 2060 );
				markResource( 2056 );
				markResource( 2054 );
				markResource( 2049 );
				markResource( 2059 );
				markResource( 2069 );
				markResource( 2050 );
				markResource( 2068 );
				markResource( 2064 );
				markResource( 2072 );
				markResource( 2066 );
				markResource( 2074 );
				markResource( 2061 );
				markResource( 2058 );
				markResource( 2067 );
				markResource( 2053 );
				markResource( 2052 );
				markResource( 2048 );
				markResource( 2065 );
				markResource( 2063 );
				markResource( 2051 );
				loadResources();
				break;
			}
			case 7: {
				try {
					dataStream = resourceOwner.getClass().getResourceAsStream( "/d" );

					sprites = new Sprite[4];
					sprites[0] = new Sprite();
					sprites[0].init();
					sprites[1] = new Sprite();
					sprites[1].init();
					sprites[2] = new Sprite();
					sprites[2].init();
					sprites[3] = new Sprite();
					sprites[3].init();

					sprites[0].parts[0].data[0] = 10321;
					sprites[1].parts[0].data[0] = 16146;
					sprites[2].parts[0].data[0] = 11442;
					sprites[3].parts[0].data[0] = 11554;

					sprites[0].setState( 0 );
					sprites[1].setState( 0 );
					sprites[2].setState( 0 );
					sprites[3].setState( 0 );

					mainSprite = new Sprite();
					mainSprite.init();
					mainSprite.setState( 0 );

					world = new TileMap( true );
					enemyController = new EnemyController( true );
					enemies = new EnemySet( true );
					scenery = new Scenery( true );
					effects = new EffectSet( true );
					palette = new Palette( true );
					prince = new GameWorld();

					palette.colors[11] = prince.entities[12];

					// Reads a 336-byte block and then a 2688-byte block from "/d", one after the
					// other.
					headerData = new byte[336];
					readBytes( headerData );

					bodyData = new byte[2688];
					readBytes( bodyData );

					dataStream.close();

				} catch( Exception e ) { }
				break;
			}
			case 8: {
				try {
					loadSounds();
				
					dataStream = resourceOwner.getClass().getResourceAsStream( "/l" );

					// "/l" begins with a level count, then a two-byte big-endian start per level.
					// Example: bytes 0x01 0x2C give 300.
					levelCount = readByte();
					levelIndices = new int[levelCount];
					for( int i = 0; i < levelCount; i++ )
						levelIndices[i] = dataStream.read() * 256 + dataStream.read();
					dataStream.close();
				} catch( Exception e ) { }
				break;
			}
			case 9: {
				// The last step. Loading the saved settings here means the menus built later
				// reflect them.
				loadProgress();
				gameStarted = true;
				introStartTime = System.currentTimeMillis();
				state = S_SPLASH;
				break;
			}
		}
	}

	private final void drawFrame() {
		// Sets canContinue from the background just drawn. Variant 4 draws only the base image,
		// without an overlay.
		canContinue = ( screenVariant == 0 );
		graphics.drawImage( getImage( 4 ), 0, 0, Graphics.TOP | Graphics.LEFT );
		switch( screenVariant ) {
			case 0: {
				graphics.drawImage( getImage( 1 ), 5, 3, Graphics.TOP | Graphics.LEFT );
				break;
			}
			case 1: {
				graphics.drawImage( getImage( 6 ), 24, 15, Graphics.TOP | Graphics.LEFT );
				graphics.drawImage( getImage( 5 ), 36, 15, Graphics.TOP | Graphics.LEFT );
				break;
			}
			case 2: {
				graphics.drawImage( getImage( 6 ), 24, 15, Graphics.TOP | Graphics.LEFT );
				graphics.drawImage( getImage( 8 ), 40, 15, Graphics.TOP | Graphics.LEFT );
				break;
			}
			case 3: {
				graphics.drawImage( getImage( 9 ), 23, 15, Graphics.TOP | Graphics.LEFT );
				break;
			}
		}
	}

	private final void startLevel() {
		level = null;
		// Saves before loading, so "continue" resumes at the level being started.
		saveProgress( false );
		level = new Level();
		level.load( currentLevel );
		playSound( 6 );
		state = S_CONTINUE;
	}

	static final void updateCamera() {

		//store last cam position for parallax scrolling
		level.prevCamX = level.camX;
		level.prevCamY = level.camY;

		// translate level
		if( gameStarted ) {
			// Puts the player 64 pixels from the left and 76 pixels below the top of the view,
			// then clamps to the level bounds. Example: playerX 40 gives -24, which becomes 0.
			int camX = prince.playerX;
			int camY = prince.playerY - 13;
			camX -= 64;
			if( camX < 0 )
				camX = 0;
			if( camX > ( level.maxCamX ) )
				camX = ( level.maxCamX );
			camY -= 63;
			if( camY <= 0 )
				camY = 0;
			else
				if( camY >= ( level.maxCamY ) )
					camY = ( level.maxCamY );

			level.camX = camX;
			level.camY = camY;
		}
	}

	private final void loadProgress() {

		try {
			recordStore = RecordStore.openRecordStore( RS_NAME, true );
			RecordEnumeration re = recordStore.enumerateRecords( null, null, false );
			// Only the first record is read. Times are stored as minute and second bytes, so 1 and
			// 23 become 83,000 ms.
			if( re.hasNextElement() ) {
				int record_id = re.nextRecordId();
				saveBuffer = recordStore.getRecord( record_id );
				savedLevel = saveBuffer[0];
				soundOn = ( saveBuffer[1] == 1 );
				for( int i = 0; i < 7; i++ )
					levelBestTimes[i] = ( saveBuffer[2 + i * 2] & 0xFF ) * 60000 + ( saveBuffer[2 + i * 2 + 1] & 0xFF ) * 1000;
				totalTime = ( saveBuffer[16] & 0xFF ) * 60000 + ( saveBuffer[17] & 0xFF ) * 1000;
				hintsOn = ( saveBuffer[18] == 1 );

				re.destroy();
				recordStore.closeRecordStore();
			} else {
				re.destroy();
				recordStore.closeRecordStore();
				// With no record yet, the defaults are written as the first one.
				saveProgress( false );
			}
		} catch( Exception e ) {
			try {
				recordStore.closeRecordStore();
			} catch( Exception x ) { }
			// On a read error the buffer is zeroed and the current values are written back.
			saveBuffer = new byte[19];
			saveProgress( false );
		}
	}

	private static final void saveProgress( boolean nextLevelSaved ) {
		// With nextLevelSaved set, the level after the current one is stored, wrapping to 0 after
		// the last.
		savedLevel = currentLevel;
		if( nextLevelSaved ) {
			savedLevel++;
			if( savedLevel == levelCount )
				savedLevel = 0;
		}
		saveBuffer[0] = (byte)savedLevel;
		saveBuffer[1] = (byte)( soundOn ? 1 : 0 );
		for( int i = 0; i < 7; i++ ) {
			// Only whole minutes and seconds are kept, so milliseconds are lost when saving.
			saveBuffer[2 + i * 2] = (byte)( levelBestTimes[i] / 1000 / 60 );
			saveBuffer[2 + i * 2 + 1] = (byte)( ( levelBestTimes[i] / 1000 ) % 60 );	
		}
		saveBuffer[16] = (byte)( totalTime / 1000 / 60 );
		saveBuffer[17] = (byte)( ( totalTime / 1000 ) % 60 );
		saveBuffer[18] = (byte)( hintsOn ? 1 : 0 );

		try {
			recordStore = RecordStore.openRecordStore( RS_NAME, true );
			RecordEnumeration re = recordStore.enumerateRecords( null, null, false );
			// Keeps a single record: it is overwritten if present, otherwise added.
			if( re.hasNextElement() ) {
				int record_id = re.nextRecordId();
				recordStore.setRecord( record_id, saveBuffer, 0, saveBuffer.length );
			} else
				recordStore.addRecord( saveBuffer, 0, saveBuffer.length );
	
			re.destroy();
			recordStore.closeRecordStore();
		} catch( Exception e ) { }
	}

	static final byte readByte() {
		try {
			// End of stream (-1) becomes byte -1, and an exception gives 0.
			return (byte)dataStream.read();
		} catch( Exception e ) { }
		return 0;
	}

	static final short readShort() {
		int a = 0, b = 0;
		try {
			a = dataStream.read();
			b = dataStream.read();
		} catch( Exception e ) {
			return 0;
		}
		// The low byte comes first. Example: bytes 0x34 then 0x12 give 0x1234.
		return (short)( ( b << 8 ) + a );
	}

	static final void readBytes( byte[] array ) {
		try {
			// Fills the whole array. A short stream or an error leaves it partly filled, with no
			// sign of failure.
			new DataInputStream( dataStream ).readFully( array );
		} catch( Exception e ) { }
	}

	// Story
	static short screenVariant;

	// Text in level
	static String storyText;

	// text paged onto the frame screens with the bitmap font
	static int
		textX, textY, textPos, textEnd;

	/**
	 * The text being paged. Backslashes separate its lines.
	 */
	static String textToDraw;

	private final void startNewGame() {
		// The story text is split into pages of three lines, and the first level starts after the
		// last page.
		currentLevel = 0;
		startText( "LAS HIJAS DEL SULTAN\\HAN SIDO SECUESTRADAS\\POR EL MALVADO VISIR,\\QUE AMENAZA CON ASESINAR\\A TAN BELLAS MUJERES\\SI EL SULTAN NO LE\\CEDE EL PODER.\\DEBATIENDOSE ENTRE\\SU AMOR Y SU DEBER HACIA\\PERSIA, EL SULTAN\\RECURRE A TI COMO\\ULTIMA ESPERANZA.",
			25, 95 );
		totalTime = 0;
		screenVariant = 3;
		state = S_STORY;
	}

	public final void openMenu( int menuType) {
		// Refreshes the toggle entries from the current settings each time, so the menu always
		// shows the live values.
		if( ( menuType >= 0 ) && ( menuType <= 2 ) ) {
			inMenu = true;
			menuSet = (byte)menuType;
			menuSelection = 0;
			removeCommand( currentCommand );
			addCommand( selectCommand );
			currentCommand = selectCommand;
			if( soundOn ) {
				menuTable[0][2] = 3; // SOUND ON
				menuTable[1][3] = 3; // SOUND ON
			} else {
				menuTable[0][2] = 2; // SOUND OFF
				menuTable[1][3] = 2; // SOUND OFF
			}
			if( hintsOn ) {
				menuTable[0][6] = 11; // HINTS OFF
				menuTable[1][6] = 11; // HINTS OFF
			} else {
				menuTable[0][6] = 12; // HINTS ON
				menuTable[1][6] = 12; // HINTS ON
			}
		}
	}

	private static final void startText( String text, int x, int y ) {
		// Only sets up paging. drawStory draws the page and hasMoreText moves to the next one.
		textX = x - 1;
		textY = y;
		textToDraw = text;
		textPos = 0;
		textEnd = 0;
	}

	private final void drawStory() {
		int row = textY;
		int lineCount = 0;
		int lineStart = textPos;
		// find line end
		int lineEnd;
		// Finds the first line's length for centring. Each later line is measured again after its
		// backslash.
		for( lineEnd = lineStart; lineEnd < textToDraw.length(); lineEnd++ )
			if( textToDraw.charAt( lineEnd ) == '\\' )
				break;
		int lineLength = lineEnd - lineStart;
		int i;
		for( i = textPos; i < textToDraw.length(); i++ ) {
			if( textToDraw.charAt( i ) == '\\' ) {
				row += 6;
				lineStart = i + 1;
				lineCount++;
				// find line end
				int lineEnd2;
				for( lineEnd2 = lineStart; lineEnd2 < textToDraw.length(); lineEnd2++ )
					if( textToDraw.charAt( lineEnd2 ) == '\\' )
						break;
				lineLength = lineEnd2 - lineStart;
			} else {
				// at most three lines per page
				if( lineCount == 3 )
					break;
				// Glyphs are 4x5 pixels in fontImage, starting at the space character. Its 236
				// pixels hold characters 32 to 90, so text must be uppercase.
				int column = ( textToDraw.charAt( i ) - 32 ) * 4;
				// Centres each line in 78 pixels. Example: 10 characters are 40 pixels wide,
				// giving an offset of (78 - 40) / 2 = 19.
				int center = ( 78 - lineLength * 4 ) / 2;
				// Clips to one 4x5 cell and shifts the font strip left by column, so only the
				// wanted glyph shows.
				graphics.setClip( textX + center + ( i - lineStart ) * 4, row, 4, 5 );
				graphics.drawImage( fontImage, textX + center + ( i - lineStart ) * 4 - column, row, Graphics.TOP | Graphics.LEFT );
			}
		}
		textEnd = i;
	}

	private final boolean hasMoreText() {
		// Moves the page start to where the last drawStory stopped. So each call moves one page
		// on, whatever the result.
		textPos = textEnd;
		return( textPos < textToDraw.length() );
	} 

	static final void drawText( String text, int column, int row, boolean centered ) {
		// draws text with the bitmap font in fontImage
		if( centered ) column -= text.length()<<1;
		// Centring moves the start left by half the width, 2 pixels per 4-pixel glyph. Example:
		// 'A' (65) sits at x = (65 - 32) * 4 = 132 in the strip.
		int lineStart = 0;
		for( int i = 0; i < text.length(); i++ ) {
			if( text.charAt( i ) == '\\' ) {
				row += 6;
				lineStart = i + 1;
			} else {
				int col = ( text.charAt( i ) - 32 )<<2;
				graphics.setClip( column + ( ( i - lineStart )<<2 ), row, 4, 5 );
				graphics.drawImage( fontImage, column + ( ( i - lineStart )<<2 ) - col, row, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

}
