/*
 * Drives level 0 through the Phone harness, which runs the game one frame at a time and feeds keys
 * on known frames. The route helpers build on each other: openTheRedDoor takes the key and opens
 * the red door, takeTheFoam continues from there to the foam, and playToTheExit goes on to the
 * score screen. Each test starts a fresh program through Phone.startLevel, which fixes the random
 * table so that every route repeats. The tests reuse these prefixes and branch off them, and
 * MenuTest also calls playToTheExit and quitLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Level0Test
{
    @Test
    public void playsFromTheStartToTheExit() throws Exception
    {
        // Level 0 at difficulty 1 with no stored items or foam; for level 0, startLevel goes
        // through New game, so the item and foam arguments are not read.
        Phone phone = Phone.startLevel( 0, 1, 0, 0 );
        playToTheExit( phone );
        // SELECT on the score screen (menu state 16) leads to state 14 at step 1; Level1Test
        // expects its own exit to raise the step to 2.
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
        takeTheFoam( phone );
        phone.walk( 17, 8 );
        phone.face( Phone.LEFT );
        phone.openDoor();
        phone.walk( 15, 8, 14, 9 );
        phone.face( Phone.DOWN );
        phone.openDoor();
        phone.walk( 14, 11, 15, 11, 15, 13 );
        phone.face( Phone.LEFT );
        phone.use();
        // Using the table sets field 2 of its object to 2, and that value is checked again once
        // the guard is stunned.
        assertEquals( 2, level.objects[ level.tableObjectId ][ 2 ] );
        phone.select( 1 );
        phone.use();
        assertTrue( level.baitPlaced );
        // The limits are frame counts, so the pan to the guard may take up to 2000 frames; it ends
        // in mode 3 with a siren pending.
        phone.until( "the pan to the guard", 2000, () -> level.mode == 3 && level.pendingSiren );
        assertEquals( 1, level.objects[ level.guardObjectId ][ 18 ] );
        // hintIndex counts from 0, so 2 is the third hint.
        phone.until( "the third hint", 400, () -> level.hintShown && level.hintIndex == 2 );
        phone.until( "the guard stunned", 400, () -> level.objects[ level.guardObjectId ][ 2 ] == 8 && level.mode == 0 );
        assertEquals( 2, level.objects[ level.tableObjectId ][ 2 ] );
        // Once the guard is stunned, the radar target moves to the exit object.
        assertEquals( level.exitObjectId, level.radarTargetId );
        // Item 0 is selected again so that the next door is opened with it, as take and
        // takeTheFoam also do.
        phone.select( 0 );
        phone.walk( 16, 13, 16, 15 );
        phone.face( Phone.DOWN );
        phone.openDoor();
        phone.walk( 16, 17, 3, 17 );
        phone.until( "the score screen", 50, () -> phone.showing( 16 ) );
    }

    /**
     * From the start through the red door and door 1 to the foam in room E.
     */
    static void takeTheFoam( Phone phone )
    {
        GameLevel level = phone.level();
        openTheRedDoor( phone );
        phone.walk( 5, 6, 15, 6, 15, 8 );
        // Goes back from the key (item 10), which openTheRedDoor left selected, to item 0 for door
        // 1.
        phone.select( 0 );
        phone.face( Phone.RIGHT );
        phone.openDoor();
        phone.walk( 17, 8, 17, 7 );
        phone.take( Phone.UP, 2 );
        // The foam charge count comes from FOAM_PER_DIFFICULTY, indexed by saveData[1], which
        // holds the difficulty New game stored.
        assertEquals( GameLevel.FOAM_PER_DIFFICULTY[ phone.game.saveData[ 1 ] ], level.foamCharges );
    }

    @Test
    public void aGuardThatSeesThePlayerChasesAndCatchesHim() throws Exception
    {
        Phone phone = Phone.startLevel( 0, 1, 0, 0 );
        GameLevel level = phone.level();
        takeTheFoam( phone );
        phone.walk( 17, 8, 20, 8 );
        // Walking on to 20,8 brings the player into a guard's view, and the catch plays as
        // cutscene type 1.
        phone.until( "the fight", 200, () -> level.cutsceneActive && level.cutsceneType == 1 );
        phone.until( "the failure text", 40, () -> level.failTimer > 0 );
        phone.until( "the failure row", 40, () -> phone.showing( 14 ) );
        // After the failure text the menus show state 14 at step LEVEL_FAILED, and the level no
        // longer counts as in progress.
        assertEquals( SafeScreen.LEVEL_FAILED, phone.menu().step );
        assertTrue( !phone.game.levelInProgress );
        phone.press( Phone.SOFT_RIGHT );
        phone.until( "the main menu", 20, () -> phone.showing( 1 ) );
    }

    @Test
    public void theFoamStunsAGuard() throws Exception
    {
        Phone phone = Phone.startLevel( 0, 1, 0, 0 );
        GameLevel level = phone.level();
        takeTheFoam( phone );
        phone.walk( 17, 8, 19, 8, 19, 9 );
        phone.face( Phone.RIGHT );
        phone.select( 2 );
        // The row of objects[9] is held as an array, so each condition below reads its fields live
        // as the frames run.
        int[] third = level.objects[ 9 ];
        // Field 5 >> 8 gives pixels, since walkTo compares it with col * 32 + 16; the guard has to
        // be less than 80 pixels to the player's right.
        phone.until( "the guard in reach", 400, () -> ( third[ 5 ] >> 8 ) - ( phone.player()[ 5 ] >> 8 ) < 80 );
        phone.use();
        phone.until( "the guard stunned", 20, () -> third[ 2 ] == 8 );
        // One foam charge was used at difficulty 1.
        assertEquals( GameLevel.FOAM_PER_DIFFICULTY[ 1 ] - 1, level.foamCharges );
    }

    @Test
    public void theKeyGoesToOneOfTheFirstThreeBoxesNeverToTheFoam() throws Exception
    {
        Phone phone = Phone.startAtMenu();
        // Each pass starts a new game, forces the first random byte to the choice, and quits, so
        // that the next pass starts again from the main menu.
        for( int choice = 0; choice < 3; choice++ )
        {
            phone.choose( "New game" );
            phone.press( Phone.SELECT );
            phone.fixRandom();
            // Only randomBytes[0] is changed after fixRandom, and it decides which box holds the
            // key.
            phone.level().randomBytes[ 0 ] = ( byte )choice;
            phone.press( Phone.SOFT_RIGHT );
            phone.press( Phone.SOFT_RIGHT );
            GameLevel level = phone.level();
            for( int box = 0; box < 3; box++ )
                assertEquals( box == choice ? 10 : -1, level.objects[ level.cellObjects[ box == 1 ? 1 : box == 2 ? 4 : 1 ][ box == 1 ? 9 : 1 ] ][ 1 ] );
            // Whatever the choice, item 2 stays in the cell that takeTheFoam takes it from: column
            // 17, row 6, above 17,7.
            assertEquals( 2, level.objects[ level.cellObjects[ 6 ][ 17 ] ][ 1 ] );
            MenuTest.quitLevel( phone );
        }
    }

    /**
     * Takes the red key, which lies in box 0 with the fixed random table, is refused at the red
     * door with the hands, and opens it with the key.
     */
    static void openTheRedDoor( Phone phone )
    {
        GameLevel level = phone.level();
        phone.walk( 1, 2 );
        phone.take( Phone.UP, 10 );
        phone.walk( 5, 4 );
        phone.face( Phone.DOWN );
        phone.use();
        // With item 0 the door stays shut (field 2 is still 0) and message 14 shows.
        assertEquals( 0, level.triggers[ 0 ][ 2 ] );
        assertEquals( 14, level.messageId );
        phone.select( 10 );
        phone.openDoor();
    }

    @Test
    public void theRedDoorWantsTheKeyAndDoorsCloseByThemselves() throws Exception
    {
        Phone phone = Phone.startLevel( 0, 1, 0, 0 );
        GameLevel level = phone.level();
        openTheRedDoor( phone );
        // Cell 5,5 lies below the player at 5,4, so it is the red door's cell, and opening the
        // door clears its blocked flag.
        assertTrue( !level.blocked[ 5 ][ 5 ] );
        // Within 60 frames the door returns to state 0 without input, and its cell is blocked
        // again.
        phone.until( "the door shut", 60, () -> level.triggers[ 0 ][ 2 ] == 0 );
        assertTrue( level.blocked[ 5 ][ 5 ] );
    }

    @Test
    public void bothControlSchemesWalkSidestepAndCycleItems() throws Exception
    {
        Phone phone = Phone.startLevel( 0, 1, 0, 0 );
        phone.hold( Phone.LEFT, 5 );
        // Under the default scheme LEFT walks, so facing becomes 6 and the column drops below its
        // start.
        assertEquals( 6, phone.player()[ 7 ] );
        assertTrue( phone.col( phone.player() ) < 5 );
        int y = phone.player()[ 6 ];
        // '#' sidesteps: y decreases while facing stays 6.
        phone.hold( '#', 3 );
        assertTrue( phone.player()[ 6 ] < y );
        assertEquals( 6, phone.player()[ 7 ] );
        // SOFT_LEFT cycles the selected item from 0 to 1.
        phone.press( Phone.SOFT_LEFT );
        assertEquals( 1, phone.level().selectedItem );
        phone.press( Phone.SOFT_RIGHT );
        phone.choose( "Options" );
        // In the options RIGHT switches the control scheme, the setting that MenuTest sees stored
        // in saveData[3].
        phone.press( Phone.RIGHT );
        phone.press( Phone.SOFT_RIGHT );
        phone.choose( "Continue" );
        // Under the other scheme RIGHT only turns the player, from facing 6 to 7, and UP then
        // walks in the facing direction, lowering both x and y.
        phone.press( Phone.RIGHT );
        assertEquals( 7, phone.player()[ 7 ] );
        int x = phone.player()[ 5 ];
        phone.hold( Phone.UP, 5 );
        assertTrue( phone.player()[ 5 ] < x && phone.player()[ 6 ] < y );
    }
}
