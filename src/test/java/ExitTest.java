/*
 * Choosing main menu item 5 must leave no music player and end the MIDlet, so that MicroEmulator
 * drops its context.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitEndsTheMidletAndItsMusic()
	{
		Phone.mainMenu();
		Phone.set("menuSelection", 5);
		Phone.press(Phone.FIRE);
		assertNull(Phone.get("musicPlayer"));
		Phone.until("the MIDlet ended", () -> MIDletBridge.getMIDletContext(MainMidlet.midlet) == null);
	}
}
