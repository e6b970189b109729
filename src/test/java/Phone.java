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
        phone.until( "the main menu", 400, () -> phone.showing( 1 ) );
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

    /**
     * True once the menus show this state and its slide has ended, so that keys count.
     */
    boolean showing( int state )
    {
        return game.screenState == 2 && menu().state == state && menu().slide == 0;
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

    /**
     * Holds a key until the condition holds.
     */
    void holdUntil( int key, String what, int maxFrames, Condition condition )
    {
        game.gameCanvas.keyPressed( key );
        until( what, maxFrames, condition );
        game.gameCanvas.keyReleased( key );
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

    /**
     * Starts a level the way a player does: a new game for level 0, Continue from a stored
     * continue point (with its items and foam) for the others. The random table is fixed right
     * after newGame so that the run repeats.
     */
    static Phone startLevel( int level, int difficulty, int items, int foam ) throws Exception
    {
        Phone phone = startAtMenu();
        if( level == 0 )
        {
            phone.choose( "New game" );
            while( phone.menu().value > difficulty )
                phone.press( LEFT );
            while( phone.menu().value < difficulty )
                phone.press( RIGHT );
            phone.press( SELECT );
            phone.fixRandom();
            phone.press( SOFT_RIGHT );
        }
        else
        {
            phone.game.saveData[ 0 ] = level;
            phone.game.saveData[ 1 ] = difficulty;
            phone.game.saveData[ 4 ] = items;
            phone.game.saveData[ 5 ] = foam;
            phone.choose( "Options" );
            phone.press( SOFT_RIGHT );
            phone.choose( "Continue" );
            phone.fixRandom();
        }
        phone.press( SOFT_RIGHT );
        phone.until( "level " + level, 10, () -> phone.game.screenState == 3 );
        return phone;
    }

    void fixRandom()
    {
        for( int n = 0; n < 256; n++ )
            level().randomBytes[ n ] = ( byte )n;
    }

    int[] player()
    {
        return level().objects[ level().playerObjectId ];
    }

    int col( int[] object )
    {
        return object[ 5 ] >> 13;
    }

    int row( int[] object )
    {
        return object[ 6 ] >> 13;
    }

    /**
     * Walks to the centre of each cell in turn with the arrow keys, along x first, then y.
     */
    void walk( int... cells )
    {
        for( int n = 0; n < cells.length; n += 2 )
            walkTo( cells[ n ], cells[ n + 1 ] );
    }

    private void walkTo( int col, int row )
    {
        int held = 0;
        for( int n = 0; n < 600; n++ )
        {
            int dx = col * 32 + 16 - ( player()[ 5 ] >> 8 );
            int dy = row * 32 + 16 - ( player()[ 6 ] >> 8 );
            int key = 0;
            if( Math.abs( dx ) > 5 )
                key = dx < 0 ? LEFT : RIGHT;
            else if( Math.abs( dy ) > 5 )
                key = dy < 0 ? UP : DOWN;
            if( key != held )
            {
                if( held != 0 )
                    game.gameCanvas.keyReleased( held );
                if( key != 0 )
                    game.gameCanvas.keyPressed( key );
                held = key;
            }
            if( key == 0 && player()[ 11 ] == 0 || game.screenState != 3 )
            {
                game.gameCanvas.keyReleased( held );
                return;
            }
            frame();
        }
        throw new AssertionError( "cell " + col + "," + row + " not reached from " + col( player() ) + "," + row( player() ) );
    }

    /**
     * Waits until no bomb, flying or about to leave its emitter, comes near the given lane cells
     * while the player crosses them (frames 2 to 9 of a walk from
     * the next cell), then walks on.
     */
    void crossLanes( int[] lanes, int... cells )
    {
        until( "a gap between the bombs", 300, () -> lanesClear( lanes ) );
        walk( cells );
    }

    private boolean lanesClear( int[] lanes )
    {
        GameLevel level = level();
        for( int id = level.activeHead; id != -1; id = level.objects[ id ][ 4 ] )
        {
            int[] o = level.objects[ id ];
            if( o[ 0 ] != 13 && o[ 0 ] != 14 || ( o[ 14 ] & 1 ) != 0 )
                continue;
            int start = 0;
            int x = o[ 5 ] >> 8;
            int y = o[ 6 ] >> 8;
            if( o[ 0 ] == 14 )
            {
                start = o[ 15 ] + 1;
                x += level.dirDX[ o[ 7 ] ] >> 4;
                y -= level.dirDX[ o[ 7 ] + 2 ] >> 4;
            }
            for( int t = Math.max( start, 2 ); t < 10; t++ )
            {
                int bx = x + ( level.dirDX[ o[ 7 ] ] * 12 * ( t - start ) >> 8 );
                int by = y - ( level.dirDX[ o[ 7 ] + 2 ] * 12 * ( t - start ) >> 8 );
                for( int n = 0; n < lanes.length; n += 2 )
                    if( Math.abs( bx - lanes[ n ] * 32 - 16 ) < 30 && Math.abs( by - lanes[ n + 1 ] * 32 - 16 ) < 30 )
                        return false;
            }
        }
        return true;
    }

    /**
     * Turns to face an arrow direction and comes to a stop.
     */
    void face( int key )
    {
        press( key );
        until( "a stop", 20, () -> player()[ 11 ] == 0 );
    }

    /**
     * Opens the door in front and waits until it stands open with time to pass, using it again
     * if it closed meanwhile.
     */
    void openDoor()
    {
        int dir = player()[ 7 ];
        int x = player()[ 5 ] + ( level().dirDX[ dir ] << 5 ) >> 13;
        int y = player()[ 6 ] - ( level().dirDX[ dir + 2 ] << 5 ) >> 13;
        int[] door = level().triggers[ level().cellTrigger[ y ][ x ] ];
        until( "a door ready to open", 100, () -> door[ 2 ] == 0 || door[ 2 ] == 2 && door[ 7 ] < 10 );
        if( door[ 2 ] == 0 )
            use();
        until( "the door open", 20, () -> door[ 2 ] == 2 );
    }

    /**
     * Faces the box on that side, opens it and takes what it holds.
     */
    void take( int key, int item )
    {
        face( key );
        select( 0 );
        use();
        use();
        if( !owns( item ) )
            throw new AssertionError( "item " + item + " not taken" );
    }

    void use()
    {
        press( SELECT );
    }

    void select( int item )
    {
        for( int n = 0; n < 13 && level().selectedItem != item; n++ )
            press( SOFT_LEFT );
        if( level().selectedItem != item )
            throw new AssertionError( "item " + item + " not owned" );
    }

    /**
     * The live objects of a type, active or parked.
     */
    int count( int type )
    {
        int count = 0;
        for( int head : new int[] { level().activeHead, level().inactiveHead } )
            for( int id = head; id != -1; id = level().objects[ id ][ 4 ] )
                if( level().objects[ id ][ 0 ] == type && ( level().objects[ id ][ 14 ] & 1 ) == 0 )
                    count++;
        return count;
    }

    boolean owns( int item )
    {
        return ( level().ownedItems & 1 << item ) != 0;
    }
}
