/*
 * Plays level 2 from the continue point after level 1, using the diving gear, the net and the
 * switch. takeTheBoxes collects the three items and brings the player to row 24, and every test
 * begins its route from level start. The tests then cover the full run, drowning without the gear,
 * and the target escaping into the water when no net is placed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Level2Test
{
    /**
     * Adds bits 9, 11 and 12, the items taken in level 1.
     */
    static final int FROM_LEVEL_1 = Level1Test.FROM_LEVEL_0 | 1 << 9 | 1 << 11 | 1 << 12;

    /**
     * Takes the gear, the net and the switch, and goes down to row 24.
     */
    static void takeTheBoxes( Phone phone )
    {
        phone.walk( 1, 2 );
        // Item 4 is the gear, item 5 the net and item 3 the switch.
        phone.take( Phone.UP, 4 );
        phone.walk( 10, 2 );
        phone.take( Phone.UP, 5 );
        phone.walk( 1, 4 );
        phone.take( Phone.DOWN, 3 );
        phone.walk( 5, 4, 5, 24 );
    }

    @Test
    public void playsFromTheStartToTheExit() throws Exception
    {
        Phone phone = Phone.startLevel( 2, 1, FROM_LEVEL_1, 7 );
        GameLevel level = phone.level();
        phone.frame();
        // At the start there is one type-11 object, and the radar already points at the exit.
        assertEquals( 1, phone.count( 11 ) );
        assertEquals( level.exitObjectId, level.radarTargetId );
        takeTheBoxes( phone );
        phone.walk( 29, 24 );
        phone.face( Phone.RIGHT );
        // The net (item 5) is placed facing right from 29,24.
        phone.select( 5 );
        phone.use();
        assertTrue( level.netPlaced );
        phone.walk( 20, 24 );
        phone.select( 4 );
        phone.use();
        assertTrue( level.wearingDivingGear );
        phone.walk( 20, 25 );
        // DOWN is held into the water until the camera pan (mode 3) begins.
        phone.holdUntil( Phone.DOWN, "the pan to the target", 20, () -> level.mode == 3 );
        // Mode 4 means the camera rests on the target, and the target then ends in the net with
        // field 2 at 9.
        phone.until( "the camera on the target", 100, () -> level.mode == 4 && level.panObjectId == level.targetObjectId );
        phone.until( "the target in the net", 300, () -> level.objects[ level.targetObjectId ][ 2 ] == 9 && level.mode == 0 );
        phone.walk( 20, 29, 33, 29 );
        phone.until( "the score screen", 50, () -> phone.showing( 16 ) );
        phone.press( Phone.SELECT );
        // Leaving level 2's score screen raises the step to 3.
        assertEquals( 3, phone.menu().step );
    }

    @Test
    public void withoutTheGearThePlayerDrowns() throws Exception
    {
        Phone phone = Phone.startLevel( 2, 1, FROM_LEVEL_1, 7 );
        phone.walk( 5, 4, 5, 24, 20, 24, 20, 25 );
        // Drowning plays as cutscene type 2.
        phone.holdUntil( Phone.DOWN, "the drowning", 20, () -> phone.level().cutsceneActive && phone.level().cutsceneType == 2 );
        phone.until( "the failure row", 100, () -> phone.showing( 14 ) );
    }

    @Test
    public void withoutTheNetTheTargetFollowsIntoTheWater() throws Exception
    {
        Phone phone = Phone.startLevel( 2, 1, FROM_LEVEL_1, 7 );
        GameLevel level = phone.level();
        takeTheBoxes( phone );
        phone.walk( 20, 24 );
        phone.select( 4 );
        phone.use();
        phone.walk( 20, 26 );
        // With the gear on, reaching 20,26 sets the target's field 2 to 7 without any camera pan
        // (mode stays 0).
        assertEquals( 7, level.objects[ level.targetObjectId ][ 2 ] );
        assertEquals( 0, level.mode );
        phone.walk( 23, 27 );
        // Row uses field 6 >> 13, that is cells of 32 pixels, so the target enters the water once
        // it passes row 25.
        phone.until( "the target in the water", 300, () -> phone.row( level.objects[ level.targetObjectId ] ) > 25 );
        // The capture plays as cutscene type 2, the same type as drowning.
        phone.until( "the capture", 300, () -> level.cutsceneActive && level.cutsceneType == 2 );
    }
}
