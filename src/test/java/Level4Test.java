/*
 * Plays level 4, a ride on rails chased by a follower. UP starts the player moving, LEFT at the
 * switch sends the follower onto the branch, and SELECT and DOWN stop and reverse. The tests cover
 * the full run through the two end screens, a barrier that holds the player when item 9 is
 * missing, a crash after reversing, and how the briefing ends the run without item 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Level4Test
{
    /**
     * Drops bit 4 and adds bits 6, 7 and 8, the crowbar and the two items taken in level 3.
     */
    static final int FROM_LEVEL_3 = Level3Test.FROM_LEVEL_2 & ~( 1 << 4 ) | 1 << 6 | 1 << 7 | 1 << 8;

    @Test
    public void drivesFromTheStartToTheExit() throws Exception
    {
        Phone phone = Phone.startLevel( 4, 1, FROM_LEVEL_3, 7 );
        GameLevel level = phone.level();
        // The follower's row is held as an array so that the conditions read its position live.
        int[] follower = level.objects[ level.railFollowerId ];
        phone.press( Phone.UP );
        phone.until( "the cell before the switch", 200, () -> phone.col( phone.player() ) == 17 );
        // Field 1 of the escape car is 4 by the time the player reaches column 17, one cell before
        // the switch.
        assertEquals( 4, level.objects[ level.escapeCarId ][ 1 ] );
        phone.press( Phone.LEFT );
        // LEFT pressed before the switch sends the follower onto the branch at column 18, above
        // row 9.
        phone.until( "the follower on the branch", 300, () -> phone.col( follower ) == 18 && phone.row( follower ) < 9 );
        phone.until( "the escape car stopped", 300, () -> level.objects[ level.escapeCarId ][ 2 ] == 8 );
        // Once the escape car stops (field 2 is 8), no type-7 objects are left.
        assertEquals( 0, phone.count( 7 ) );
        phone.until( "the score screen", 600, () -> phone.showing( 16 ) );
        phone.press( Phone.SELECT );
        // Leaving this score screen leads to state 17, and the next SELECT goes to step endState
        // rather than to another level.
        assertEquals( 17, phone.menu().state );
        phone.press( Phone.SELECT );
        assertEquals( SafeScreen.endState, phone.menu().step );
        phone.press( Phone.SOFT_RIGHT );
        phone.until( "the main menu", 20, () -> phone.showing( 1 ) );
    }

    @Test
    public void withoutItem9TheBarrierStopsTheTrainForAWhile() throws Exception
    {
        // Bit 9 is cleared from the stored items, so the barrier object 5 holds the player up.
        Phone phone = Phone.startLevel( 4, 1, FROM_LEVEL_3 & ~( 1 << 9 ), 7 );
        GameLevel level = phone.level();
        int[] barrier = level.objects[ 5 ];
        phone.press( Phone.UP );
        phone.until( "the cell before the switch", 200, () -> phone.col( phone.player() ) == 17 );
        phone.press( Phone.LEFT );
        // While the barrier's field 15 counts, the player's field 2 is 0, so he stands still; when
        // the barrier's field 2 becomes 1 it is open, and UP starts the player again.
        phone.until( "the stop at the barrier", 300, () -> barrier[ 15 ] > 0 );
        assertEquals( 0, phone.player()[ 2 ] );
        phone.until( "the barrier open", 30, () -> barrier[ 2 ] == 1 );
        phone.press( Phone.UP );
        phone.until( "the score screen", 300, () -> phone.showing( 16 ) );
    }

    @Test
    public void theActionKeyStopsDownReversesAndTheFollowerCrashesIn() throws Exception
    {
        Phone phone = Phone.startLevel( 4, 1, FROM_LEVEL_3, 7 );
        phone.press( Phone.UP );
        phone.frames( 5 );
        // SELECT sets the player's field 2 to 0, and DOWN then sets it to 2, which makes him move
        // back.
        phone.press( Phone.SELECT );
        assertEquals( 0, phone.player()[ 2 ] );
        int x = phone.player()[ 5 ];
        phone.press( Phone.DOWN );
        assertEquals( 2, phone.player()[ 2 ] );
        phone.until( "the crash", 100, () -> phone.level().cutsceneActive && phone.level().cutsceneType == 3 );
        // Moving back lowers x, and the follower runs into the player as cutscene type 3.
        assertTrue( phone.player()[ 5 ] < x );
        phone.until( "the failure row", 100, () -> phone.showing( 14 ) );
    }

    @Test
    public void withoutItem8TheBriefingEndsTheRun() throws Exception
    {
        Phone phone = Phone.startAtMenu();
        // The continue point is written directly into saveData at the main menu, with bit 8
        // cleared.
        phone.game.saveData[ 0 ] = 4;
        phone.game.saveData[ 4 ] = FROM_LEVEL_3 & ~( 1 << 8 );
        // Makes the same Options round trip that startLevel makes before Continue.
        phone.choose( "Options" );
        phone.press( Phone.SOFT_RIGHT );
        phone.choose( "Continue" );
        assertEquals( 0, phone.menu().stepIndex );
        phone.press( Phone.SELECT );
        // Without item 8, SELECT from the briefing at stepIndex 0 goes to finalState rather than
        // into the level.
        assertEquals( SafeScreen.finalState, phone.menu().step );
        phone.press( Phone.SOFT_RIGHT );
        phone.until( "the main menu", 20, () -> phone.showing( 1 ) );
    }
}
