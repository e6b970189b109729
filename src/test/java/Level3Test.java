/*
 * Plays level 3, in which bomb emitters fire across lanes that the player has to cross.
 * blowTheDoor follows the route through the bomb lanes, taking the crowbar and item 8 and, when
 * asked, item 7. It then uses the switch so that door 2 is blown open and the water starts rising.
 * Phone.crossLanes waits for a gap before each lane crossing. The tests cover the exit with item 7
 * and without it, a bomb hit, and the emitter counts per difficulty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Level3Test
{
    /**
     * Adds bits 3, 4 and 5, the switch, gear and net taken in level 2.
     */
    static final int FROM_LEVEL_2 = Level2Test.FROM_LEVEL_1 | 1 << 3 | 1 << 4 | 1 << 5;

    /**
     * Only gathers cell pairs into an array, so that the lane cells passed to crossLanes read
     * apart from the cells walked after them.
     */
    static int[] lane( int... cells )
    {
        return cells;
    }

    /**
     * The route with the fixed random table: the crowbar from box 2, across the lanes to room Q
     * for item 8 and (if asked) item 7, then to room R by the junction, where door 2 refuses the
     * player, and the switch that turns the bombs into the blast target.
     */
    static void blowTheDoor( Phone phone, boolean takeThePlans )
    {
        GameLevel level = phone.level();
        phone.walk( 9, 2 );
        phone.take( Phone.UP, 6 );
        phone.walk( 10, 4 );
        // Each crossLanes waits for no bomb to come near the listed lane cells and then walks the
        // cells after them.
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
        phone.take( Phone.UP, 8 );
        phone.walk( 9, 20 );
        phone.face( Phone.UP );
        // The crowbar (item 6) is used on the cell above in both variants; only when takeThePlans
        // is set is item 7 then taken from that cell.
        phone.select( 6 );
        phone.use();
        if( takeThePlans )
            phone.take( Phone.UP, 7 );
        // Item 0 is selected so that the later use at door 2 is refused with message 14.
        phone.select( 0 );
        phone.walk( 9, 21, 12, 21 );
        phone.crossLanes( lane( 13, 21 ), 14, 21, 22, 21, 22, 24 );
        phone.crossLanes( lane( 22, 25 ), 22, 26, 22, 27, 26, 27 );
        phone.crossLanes( lane( 27, 27 ), 28, 27, 29, 28, 30, 28, 30, 31 );
        phone.face( Phone.DOWN );
        phone.use();
        assertEquals( 14, level.messageId );
        phone.walk( 29, 31, 29, 30 );
        // The switch (item 3) is used at 29,30 next to the junction, which sets field 10 of the
        // junction object to 6.
        phone.select( 3 );
        phone.use();
        assertEquals( 6, level.objects[ level.nearJunctionId ][ 10 ] );
        // Door 2 counts as blown open once field 4 of trigger 2 is -1; by then the water is rising
        // and the blast guard's field 18 is 1.
        phone.until( "door 2 blown open", 200, () -> level.triggers[ 2 ][ 4 ] == -1 );
        assertTrue( level.waterLevel > 0 );
        assertEquals( 1, level.objects[ level.blastGuardId ][ 18 ] );
    }

    @Test
    public void playsFromTheStartToTheExit() throws Exception
    {
        Phone phone = Phone.startLevel( 3, 1, FROM_LEVEL_2, 7 );
        // Although FROM_LEVEL_2 sets bit 4, item 4 is not owned when the level starts.
        assertTrue( !phone.owns( 4 ) );
        phone.frame();
        // At difficulty 1 the level has seven live type-14 objects, which lanesClear treats as
        // emitters.
        assertEquals( 7, phone.count( 14 ) );
        blowTheDoor( phone, true );
        phone.walk( 30, 30, 30, 33 );
        phone.until( "the score screen", 50, () -> phone.showing( 16 ) );
        phone.press( Phone.SELECT );
        assertEquals( 4, phone.menu().step );
        // Leaving level 3's score screen goes to step 4 at stepIndex 1.
        assertEquals( 1, phone.menu().stepIndex );
    }

    @Test
    public void theExitWantsThePlansAndTheRisingWaterDrowns() throws Exception
    {
        Phone phone = Phone.startLevel( 3, 1, FROM_LEVEL_2, 7 );
        blowTheDoor( phone, false );
        phone.walk( 30, 30, 30, 33 );
        // Without item 7 the exit cell does not end the level: screenState stays 3 (in the level),
        // and the rising water then drowns the player.
        assertEquals( 3, phone.game.screenState );
        phone.until( "the drowning", 1500, () -> phone.level().cutsceneActive && phone.level().cutsceneType == 2 );
    }

    @Test
    public void aBombBlowsThePlayerUp() throws Exception
    {
        Phone phone = Phone.startLevel( 3, 1, FROM_LEVEL_2, 7 );
        phone.walk( 10, 4 );
        // DOWN is held from 10,4 into the lane without waiting for a gap, so a bomb hits the
        // player and starts the fail timer.
        phone.holdUntil( Phone.DOWN, "the explosion", 100, () -> phone.level().failTimer > 0 );
        phone.until( "the failure row", 100, () -> phone.showing( 14 ) );
    }

    @Test
    public void easierSettingsRemoveEmitters() throws Exception
    {
        Phone phone = Phone.startLevel( 3, 0, FROM_LEVEL_2, 7 );
        phone.frame();
        // Difficulty 0 has five emitters and difficulty 2 has eight, against seven at difficulty
        // 1.
        assertEquals( 5, phone.count( 14 ) );
        phone = Phone.startLevel( 3, 2, FROM_LEVEL_2, 7 );
        phone.frame();
        assertEquals( 8, phone.count( 14 ) );
    }
}
