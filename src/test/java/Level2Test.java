import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Level2Test
{
    static final int FROM_LEVEL_1 = Level1Test.FROM_LEVEL_0 | 1 << 9 | 1 << 11 | 1 << 12;

    /**
     * Opens the box in front and takes what it holds.
     */
    static void take( Phone phone, int key, int item )
    {
        phone.face( key );
        phone.select( 0 );
        phone.use();
        phone.use();
        assertTrue( phone.owns( item ) );
    }

    @Test
    public void playsFromTheStartToTheExit() throws Exception
    {
        Phone phone = Phone.startLevel( 2, 1, FROM_LEVEL_1, 7 );
        GameLevel level = phone.level();
        phone.walk( 1, 2 );
        take( phone, Phone.UP, 4 );
        phone.walk( 10, 2 );
        take( phone, Phone.UP, 5 );
        phone.walk( 1, 4 );
        take( phone, Phone.DOWN, 3 );
        phone.walk( 5, 4, 5, 24, 29, 24 );
        phone.face( Phone.RIGHT );
        phone.select( 5 );
        phone.use();
        assertTrue( level.netPlaced );
        phone.walk( 20, 24 );
        phone.select( 4 );
        phone.use();
        assertTrue( level.wearingDivingGear );
        phone.walk( 20, 26 );
        phone.until( "the target in the net", 300, () -> level.objects[ level.targetObjectId ][ 2 ] == 9 && level.mode == 0 );
        phone.walk( 20, 29, 33, 29 );
        phone.until( "the score screen", 50, () -> phone.showing( 16 ) );
        phone.press( Phone.SELECT );
        assertEquals( 3, phone.menu().step );
    }
}
