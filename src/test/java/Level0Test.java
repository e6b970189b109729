import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Level0Test
{
    @Test
    public void playsFromTheStartToTheExit() throws Exception
    {
        Phone phone = Phone.startLevel( 0, 1, 0, 0 );
        playToTheExit( phone );
        phone.press( Phone.SELECT );
        assertEquals( 14, phone.menu().state );
        assertEquals( 1, phone.menu().step );
    }

    /**
     * The route through level 0 with the fixed random table, up to the score screen.
     */
    static void playToTheExit( Phone phone )
    {
        GameLevel level = phone.level();
        // The red key lies in box 0 with the fixed random table.
        phone.walk( 1, 2 );
        phone.face( Phone.UP );
        phone.use();
        phone.use();
        assertTrue( phone.owns( 10 ) );
        phone.walk( 5, 4 );
        phone.face( Phone.DOWN );
        phone.use();
        assertEquals( 14, level.messageId );
        phone.select( 10 );
        phone.openDoor();
        phone.walk( 5, 6, 15, 6, 15, 8 );
        phone.select( 0 );
        phone.face( Phone.RIGHT );
        phone.openDoor();
        phone.walk( 17, 8, 17, 7 );
        phone.face( Phone.UP );
        phone.use();
        phone.use();
        assertTrue( phone.owns( 2 ) );
        phone.walk( 17, 8 );
        phone.face( Phone.LEFT );
        phone.openDoor();
        phone.walk( 15, 8, 14, 9 );
        phone.face( Phone.DOWN );
        phone.openDoor();
        phone.walk( 14, 11, 15, 11, 15, 13 );
        phone.face( Phone.LEFT );
        phone.use();
        assertEquals( 2, level.objects[ level.tableObjectId ][ 2 ] );
        phone.select( 1 );
        phone.use();
        assertTrue( level.baitPlaced );
        phone.until( "the guard stunned", 2000, () -> level.objects[ level.guardObjectId ][ 2 ] == 8 && level.mode == 0 );
        assertEquals( level.exitObjectId, level.radarTargetId );
        phone.select( 0 );
        phone.walk( 16, 13, 16, 15 );
        phone.face( Phone.DOWN );
        phone.openDoor();
        phone.walk( 16, 17, 3, 17 );
        phone.until( "the score screen", 50, () -> phone.showing( 16 ) );
    }
}
