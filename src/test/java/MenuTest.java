/*
 * Checks the menus around the levels: New game with its warning and difficulty dial, Continue
 * after a restart, the options, the text screens, pause, and the sound. field reads private state
 * of the game's sound manager by reflection, and themePlays uses it to check whether the theme
 * player is started. quitLevel leaves a running level through the pause menu and is shared with
 * Level0Test. Each test starts its own program through Phone; only start(false) keeps the record
 * store from the run before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class MenuTest
{
    /**
     * getDeclaredField looks only at the runtime class's own fields, so a field declared in a
     * superclass would throw NoSuchFieldException here.
     */
    static Object field( Object owner, String name ) throws Exception
    {
        Field field = owner.getClass().getDeclaredField( name );
        field.setAccessible( true );
        return field.get( owner );
    }

    static boolean themePlays( Phone phone ) throws Exception
    {
        // Reads the sound manager's private MMAPI player and checks that its state is STARTED.
        return ( ( Player )field( phone.game.soundManager, "player" ) ).getState() == Player.STARTED;
    }

    /**
     * Pauses a running level and quits it through the pause menu and its confirmation.
     */
    static void quitLevel( Phone phone )
    {
        phone.press( Phone.SOFT_RIGHT );
        // SOFT_RIGHT pauses into menu state 7; Quit then asks for confirmation in state 12.
        phone.until( "the pause menu", 20, () -> phone.showing( 7 ) );
        phone.choose( "Quit" );
        assertEquals( 12, phone.menu().state );
        phone.press( Phone.SELECT );
        phone.until( "the main menu", 20, () -> phone.showing( 1 ) );
    }

    @Test
    public void newGameWarnsThenAsksTheDifficultyThenTellsTheStory() throws Exception
    {
        Phone phone = Phone.startAtMenu();
        // A stored level of 2 makes New game warn first (state 13); confirming clears saveData[0].
        phone.game.saveData[ 0 ] = 2;
        phone.choose( "Options" );
        phone.press( Phone.SOFT_RIGHT );
        phone.choose( "New game" );
        assertEquals( 13, phone.menu().state );
        phone.press( Phone.SELECT );
        assertEquals( 0, phone.game.saveData[ 0 ] );
        assertEquals( 9, phone.menu().state );
        // The difficulty dial stops at its ends: LEFT from 0 stays at 0, and three RIGHT presses
        // go 0, 1, 2, 2.
        phone.press( Phone.LEFT );
        assertEquals( 0, phone.menu().value );
        for( int n = 0; n < 3; n++ )
            phone.press( Phone.RIGHT );
        assertEquals( 2, phone.menu().value );
        phone.press( Phone.SELECT );
        // Choosing the difficulty stores it in saveData[1] and moves to step restartState.
        assertEquals( 2, phone.game.saveData[ 1 ] );
        assertEquals( SafeScreen.restartState, phone.menu().step );
        phone.press( Phone.SELECT );
        assertEquals( 1, phone.menu().stepIndex );
        phone.press( Phone.SOFT_RIGHT );
        assertEquals( 0, phone.menu().step );
        // SELECT pages through the story until the level screen (screenState 3) takes over, and
        // level 0 starts.
        while( phone.game.screenState == 2 )
            phone.press( Phone.SELECT );
        assertEquals( 3, phone.game.screenState );
        assertEquals( 0, phone.level().levelId );
    }

    @Test
    public void continueComesBackAfterExitWithTheSettings() throws Exception
    {
        Phone first = Phone.startLevel( 0, 0, 0, 0 );
        Level0Test.playToTheExit( first );
        // Finishing level 0 stores 1 as the continue level.
        assertEquals( 1, first.game.saveData[ 0 ] );
        first.press( Phone.SELECT );
        // SOFT_RIGHT leaves the state-14 screen that follows the score screen and starts level 1,
        // which quitLevel then quits.
        first.press( Phone.SOFT_RIGHT );
        quitLevel( first );
        first.choose( "Options" );
        // UP switches the sound off and RIGHT switches the control scheme, before the program
        // exits.
        first.press( Phone.UP );
        first.press( Phone.RIGHT );
        first.press( Phone.SOFT_RIGHT );
        first.choose( "Exit" );

        // A start without fresh keeps the emulator's directory, so the record store from the first
        // run is read back.
        Phone phone = Phone.start( false );
        phone.until( "the main menu", 400, () -> phone.showing( 1 ) );
        // The difficulty, the sound off and the control scheme all come back from the store, along
        // with level 1 as the Continue step and ownership of the key (item 10).
        assertEquals( 0, phone.game.saveData[ 1 ] );
        assertFalse( phone.game.soundManager.enabled );
        assertEquals( 1, phone.game.saveData[ 3 ] );
        phone.choose( "Continue" );
        assertEquals( 1, phone.menu().step );
        assertTrue( phone.owns( 10 ) );
        phone.press( Phone.SOFT_RIGHT );
        assertEquals( 1, phone.level().levelId );
    }

    @Test
    public void optionsToggleSoundAndControlsAndGoBackWhereTheyCameFrom() throws Exception
    {
        Phone phone = Phone.startAtMenu();
        phone.choose( "Options" );
        assertEquals( 2, phone.menu().state );
        // In the options DOWN switches the sound off (saveData[2] is 1) and LEFT switches the
        // controls (saveData[3] is 1).
        phone.press( Phone.DOWN );
        assertEquals( 1, phone.game.saveData[ 2 ] );
        assertFalse( phone.game.soundManager.enabled );
        phone.press( Phone.LEFT );
        assertEquals( 1, phone.game.saveData[ 3 ] );
        phone.press( Phone.SOFT_RIGHT );
        // Going back to the main menu leaves the dial on Options.
        assertEquals( "Options", phone.menu().labels[ phone.menu().value ] );

        phone = Phone.startLevel( 0, 1, 0, 0 );
        phone.press( Phone.SOFT_RIGHT );
        phone.choose( "Options" );
        // Options opened from the pause menu return to the pause menu (state 7), not to the main
        // menu.
        phone.press( Phone.SOFT_RIGHT );
        assertEquals( 7, phone.menu().state );
    }

    @Test
    public void instructionsAndAboutScrollTheirText() throws Exception
    {
        Phone phone = Phone.startAtMenu();
        phone.choose( "Instructions" );
        assertEquals( 3, phone.menu().state );
        // Instructions have more text than fits, so scrollLimit is positive, and holding DOWN
        // scrolls.
        assertTrue( phone.menu().scrollLimit > 0 );
        phone.hold( Phone.DOWN, 10 );
        assertTrue( phone.menu().scrollPos > 0 );
        phone.press( Phone.SOFT_RIGHT );
        phone.choose( "About" );
        assertEquals( 4, phone.menu().state );
        phone.press( Phone.SOFT_RIGHT );
        assertEquals( 1, phone.menu().state );
    }

    @Test
    public void pauseLeavesThePausedTimeOutAndQuitReturnsToTheMenu() throws Exception
    {
        Phone phone = Phone.startLevel( 0, 1, 0, 0 );
        phone.press( Phone.SOFT_RIGHT );
        assertEquals( 7, phone.menu().state );
        // The 300 ms of wall time spent paused is counted in pausedTime after resuming.
        Thread.sleep( 300 );
        phone.press( Phone.SELECT );
        assertEquals( 3, phone.game.screenState );
        assertTrue( phone.level().pausedTime >= 300 );
        // hideNotify and pauseApp each bring a running level to the pause menu.
        phone.game.gameCanvas.hideNotify();
        phone.until( "the pause menu", 10, () -> phone.showing( 7 ) );
        phone.press( Phone.SOFT_RIGHT );
        phone.game.pauseApp();
        phone.until( "the pause menu", 10, () -> phone.showing( 7 ) );
        phone.choose( "Briefing" );
        // The briefing opens as state 14 from the pause menu, and SOFT_RIGHT returns straight to
        // the level.
        assertEquals( 14, phone.menu().state );
        phone.press( Phone.SOFT_RIGHT );
        assertEquals( 3, phone.game.screenState );
        quitLevel( phone );
    }

    @Test
    public void soundEffectsReachTheNokiaSoundOnlyWithSoundOn() throws Exception
    {
        Phone phone = Phone.startLevel( 0, 1, 0, 0 );
        Sound[] sounds = ( Sound[] )field( phone.game.soundManager, "sounds" );
        final int[] plays = new int[ 1 ];
        // Each Sound in the manager's private array is replaced with one whose play only counts
        // calls, so the test can see whether effects were sent.
        for( int n = 0; n < sounds.length; n++ )
            sounds[ n ] = new Sound( new byte[ 0 ], 5 )
            {
                public void play( int loops )
                {
                    plays[ 0 ]++;
                }
            };
        // Using item 0 at the red door, which refuses it, plays at least one effect.
        phone.walk( 5, 4 );
        phone.face( Phone.DOWN );
        phone.use();
        assertTrue( plays[ 0 ] > 0 );
        phone.press( Phone.SOFT_RIGHT );
        phone.choose( "Options" );
        // After UP switches the sound off, the same use and a walk play nothing.
        phone.press( Phone.UP );
        phone.press( Phone.SOFT_RIGHT );
        phone.choose( "Continue" );
        plays[ 0 ] = 0;
        phone.use();
        phone.walk( 5, 2 );
        assertEquals( 0, plays[ 0 ] );
    }

    @Test
    public void themeLoopsWhileTheMenusShowWithSoundOn() throws Exception
    {
        Phone phone = Phone.startAtMenu();
        // The theme player's loop count is -1, which for the MIDP Player API means looping until
        // stopped.
        assertEquals( -1, field( field( phone.game.soundManager, "player" ), "iLoopCount" ) );
        assertTrue( themePlays( phone ) );
        phone.choose( "Options" );
        // UP in the options stops the theme when it switches the sound off, and a second UP starts
        // it again.
        phone.press( Phone.UP );
        assertFalse( themePlays( phone ) );
        phone.press( Phone.UP );
        assertTrue( themePlays( phone ) );

        phone = Phone.startLevel( 0, 1, 0, 0 );
        // No theme plays during a level, even after the sound is switched off and on from the
        // pause menu.
        assertFalse( themePlays( phone ) );
        phone.press( Phone.SOFT_RIGHT );
        phone.choose( "Options" );
        phone.press( Phone.UP );
        phone.press( Phone.UP );
        assertFalse( themePlays( phone ) );
        phone.press( Phone.SOFT_RIGHT );
        phone.choose( "Continue" );
        quitLevel( phone );
        // Quitting to the main menu starts the theme again.
        assertTrue( themePlays( phone ) );
    }
}
