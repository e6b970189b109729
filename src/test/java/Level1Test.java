/*
 * Plays level 1 from a stored continue point holding the items won in level 0. Each door is tried
 * first with a wrong item and then opened with the right one, and each item opens the next door
 * along row 10. A second test compares enemy counts at two difficulties.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Level1Test
{
    /**
     * Item bits 0, 1, 2 and 10, which startLevel stores in saveData[4] as the owned-item mask for
     * Continue.
     */
    static final int FROM_LEVEL_0 = 1 | 2 | 4 | 1 << 10;

    /**
     * Faces the door ahead, is refused with the wrong item, then opens it with the right one.
     */
    private void openWith( Phone phone, int item )
    {
        phone.face( Phone.RIGHT );
        // The wrong item is 1 when the right one is 0, and 0 otherwise.
        phone.select( item == 0 ? 1 : 0 );
        phone.use();
        // The refusal message is checked only when item 0 was the wrong one tried.
        if( item != 0 )
            assertEquals( 14, phone.level().messageId );
        phone.select( item );
        phone.openDoor();
    }

    @Test
    public void playsFromTheStartToTheExit() throws Exception
    {
        Phone phone = Phone.startLevel( 1, 1, FROM_LEVEL_0, 7 );
        phone.walk( 5, 10 );
        openWith( phone, 0 );
        phone.walk( 9, 10 );
        phone.take( Phone.UP, 12 );
        phone.walk( 11, 10 );
        openWith( phone, 10 );
        phone.walk( 15, 10 );
        phone.take( Phone.UP, 9 );
        phone.walk( 17, 10 );
        openWith( phone, 12 );
        phone.walk( 21, 10 );
        phone.take( Phone.UP, 11 );
        phone.walk( 23, 10 );
        openWith( phone, 11 );
        phone.walk( 29, 10 );
        openWith( phone, 0 );
        phone.walk( 35, 10 );
        phone.until( "the score screen", 50, () -> phone.showing( 16 ) );
        phone.press( Phone.SELECT );
        // Leaving level 1's score screen raises the step to 2.
        assertEquals( 2, phone.menu().step );
    }

    @Test
    public void theEasySettingRemovesTheThirdAndSixthEnemies() throws Exception
    {
        Phone phone = Phone.startLevel( 1, 1, FROM_LEVEL_0, 7 );
        phone.frame();
        // Difficulty 1 has six live type-2 objects; difficulty 0 has four.
        assertEquals( 6, phone.count( 2 ) );
        phone = Phone.startLevel( 1, 0, FROM_LEVEL_0, 7 );
        phone.frame();
        assertEquals( 4, phone.count( 2 ) );
        // Every remaining live type-2 object has field 18 other than 2 and 5, which count from 0,
        // so the third and sixth are the ones removed.
        for( int id = 0; id < 50; id++ )
            if( phone.level().objects[ id ][ 0 ] == 2 && ( phone.level().objects[ id ][ 14 ] & 1 ) == 0 )
                assertTrue( phone.level().objects[ id ][ 18 ] != 2 && phone.level().objects[ id ][ 18 ] != 5 );
    }
}
