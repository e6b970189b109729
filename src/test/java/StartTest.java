/*
 * Boots the game to its main menu and checks that loading reached 256 and that the menu's state,
 * first label and item count are as expected, then presses RIGHT and expects the label at the
 * menu's value to be Options.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loadsEverythingAndShowsTheMainMenu() throws Exception
    {
        Phone phone = Phone.startAtMenu();
        assertEquals( 256, phone.game.progress );
        assertEquals( 1, phone.menu().state );
        assertEquals( "New game", phone.menu().labels[ 0 ] );
        assertEquals( 5, phone.menu().itemCount );
        phone.press( Phone.RIGHT );
        assertEquals( "Options", phone.menu().labels[ phone.menu().value ] );
    }
}
