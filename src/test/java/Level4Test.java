import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Level4Test
{
    static final int FROM_LEVEL_3 = Level3Test.FROM_LEVEL_2 & ~( 1 << 4 ) | 1 << 6 | 1 << 7 | 1 << 8;

    @Test
    public void drivesFromTheStartToTheExit() throws Exception
    {
        Phone phone = Phone.startLevel( 4, 1, FROM_LEVEL_3, 7 );
        phone.press( Phone.UP );
        phone.until( "the cell before the switch", 200, () -> phone.col( phone.player() ) == 17 );
        phone.press( Phone.LEFT );
        phone.until( "the score screen", 600, () -> phone.showing( 16 ) );
        phone.press( Phone.SELECT );
        assertEquals( 17, phone.menu().state );
        phone.press( Phone.SELECT );
        assertEquals( SafeScreen.endState, phone.menu().step );
        phone.press( Phone.SOFT_RIGHT );
        phone.until( "the main menu", 20, () -> phone.showing( 1 ) );
    }
}
