import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game in MicroEmulator's headless host as the start command does, then takes over
 * its frame loop: each frame runs OlsenBanden.update and render, as GameCanvas.run does, so that
 * keys pressed through GameCanvas land on known frames.
 */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final OlsenBanden game;
    final Graphics screen;

    private Phone( OlsenBanden game )
    {
        this.game = game;
        screen = Image.createImage( 176, 208 ).getGraphics();
    }

    /**
     * A new start of the program; a fresh one also forgets what the record store holds.
     */
    static Phone start( boolean fresh ) throws Exception
    {
        if( fresh )
            delete( new File( System.getProperty( "user.home" ), ".microemulator" ) );
        org.microemu.app.Headless.main( new String[] { "--appclassloader", "system", "--rms", "file", "--propertiesjad",
                "OlsenBanden.jad", "OlsenBanden" } );
        OlsenBanden game = null;
        for( int n = 0; n < 500 && ( game == null || game.gameCanvas == null ); n++ )
        {
            Thread.sleep( 10 );
            game = ( OlsenBanden )org.microemu.MIDletBridge.getCurrentMIDlet();
        }
        game.gameCanvas.running = false;
        while( loopRunning() )
            Thread.sleep( 10 );
        return new Phone( game );
    }

    /**
     * Starts the program and runs its loading until the main menu shows.
     */
    static Phone startAtMenu() throws Exception
    {
        Phone phone = start( true );
        phone.until( "the main menu", 400, () -> phone.game.screenState == 2 && phone.menu().slide == 0 );
        return phone;
    }

    private static boolean loopRunning()
    {
        for( StackTraceElement[] stack : Thread.getAllStackTraces().values() )
            for( StackTraceElement element : stack )
                if( element.getClassName().equals( "GameCanvas" ) && element.getMethodName().equals( "run" ) )
                    return true;
        return false;
    }

    private static void delete( File file )
    {
        File[] children = file.listFiles();
        if( children != null )
            for( File child : children )
                delete( child );
        file.delete();
    }

    SafeScreen menu()
    {
        return game.introScreen;
    }

    GameLevel level()
    {
        return game.gameScreen;
    }

    void frame()
    {
        game.update();
        game.render( screen );
    }

    void frames( int count )
    {
        for( int n = 0; n < count; n++ )
            frame();
    }

    /**
     * Presses and releases a key, one frame each, then waits out the menu slide it may start.
     */
    void press( int key )
    {
        game.gameCanvas.keyPressed( key );
        frame();
        game.gameCanvas.keyReleased( key );
        frame();
        while( game.screenState == 2 && menu().slide != 0 )
            frame();
    }

    void hold( int key, int count )
    {
        game.gameCanvas.keyPressed( key );
        frames( count );
        game.gameCanvas.keyReleased( key );
        frame();
    }

    interface Condition
    {
        boolean holds();
    }

    void until( String what, int maxFrames, Condition condition )
    {
        for( int n = 0; n < maxFrames; n++ )
        {
            if( condition.holds() )
                return;
            frame();
        }
        throw new AssertionError( "not reached in " + maxFrames + " frames: " + what );
    }

    /**
     * Turns the main menu dial to the entry with this label and chooses it.
     */
    void choose( String label )
    {
        for( int n = 0; n < 8 && !label.equals( menu().labels[ menu().value ] ); n++ )
            press( RIGHT );
        if( !label.equals( menu().labels[ menu().value ] ) )
            throw new AssertionError( "no menu entry " + label );
        press( SELECT );
    }
}
