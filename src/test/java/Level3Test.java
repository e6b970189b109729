import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Level3Test
{
    static final int FROM_LEVEL_2 = Level2Test.FROM_LEVEL_1 | 1 << 3 | 1 << 4 | 1 << 5;

    static int[] lane( int... cells )
    {
        return cells;
    }

    @Test
    public void playsFromTheStartToTheExit() throws Exception
    {
        Phone phone = Phone.startLevel( 3, 1, FROM_LEVEL_2, 7 );
        GameLevel level = phone.level();
        phone.walk( 9, 2 );
        Level2Test.take( phone, Phone.UP, 6 );
        phone.walk( 10, 4 );
        phone.crossLanes( lane( 10, 5 ), 10, 6, 10, 8, 12, 8 );
        phone.crossLanes( lane( 13, 8 ), 14, 8, 15, 8 );
        phone.crossLanes( lane( 16, 8, 17, 8 ), 18, 8, 19, 8 );
        phone.face( Phone.RIGHT );
        phone.openDoor();
        phone.walk( 21, 8, 31, 8, 31, 15, 30, 15 );
        phone.crossLanes( lane( 29, 15 ), 28, 15, 26, 15, 26, 17 );
        phone.face( Phone.DOWN );
        phone.openDoor();
        phone.walk( 26, 19, 26, 21, 14, 21 );
        phone.crossLanes( lane( 13, 21 ), 12, 21, 10, 21, 10, 20, 5, 20 );
        Level2Test.take( phone, Phone.UP, 8 );
        phone.walk( 9, 20 );
        phone.face( Phone.UP );
        phone.select( 6 );
        phone.use();
        Level2Test.take( phone, Phone.UP, 7 );
        phone.walk( 9, 21, 12, 21 );
        phone.crossLanes( lane( 13, 21 ), 14, 21, 22, 21, 22, 24 );
        phone.crossLanes( lane( 22, 25 ), 22, 26, 22, 27, 26, 27 );
        phone.crossLanes( lane( 27, 27 ), 28, 27, 29, 28, 29, 30 );
        phone.select( 3 );
        phone.use();
        phone.until( "door 2 blown open", 200, () -> level.triggers[ 2 ][ 4 ] == -1 );
        phone.walk( 30, 30, 30, 33 );
        phone.until( "the score screen", 50, () -> phone.showing( 16 ) );
        phone.press( Phone.SELECT );
        assertEquals( 4, phone.menu().step );
        assertEquals( 1, phone.menu().stepIndex );
    }
}
