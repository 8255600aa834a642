/*
 * Drives the main menu of a running GameScreen, starting each test from the main menu state. The
 * tests cover moving through the items, the options screen with its save and discard keys, music
 * following the music option, and the paged instructions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
	@Before
	public void mainMenu()
	{
		Phone.mainMenu();
	}

	/**
	 * Setting the selection field and pressing FIRE opens the item without stepping through the
	 * menu.
	 */
	private static void open(int item)
	{
		Phone.set("menuSelection", item);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void upAndDownWrapAndContinueIsListedOnlyWithASavedGame()
	{
		// Without a saved game the selection runs from 1 to 5 and wraps both ways; with a save,
		// item 0 joins the cycle.
		assertEquals(1, Phone.integer("menuSelection"));
		Phone.press(Phone.UP);
		assertEquals(5, Phone.integer("menuSelection"));
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.integer("menuSelection"));

		Phone.call("saveGame");
		Phone.call("showMainMenu");
		Phone.press(Phone.UP);
		assertEquals(0, Phone.integer("menuSelection"));
		Phone.press(Phone.UP);
		assertEquals(5, Phone.integer("menuSelection"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.integer("menuSelection"));
		// Removing the save and showing the menu again puts the selection back on 1.
		Phone.call("deleteGameStore");
		Phone.call("showMainMenu");
		assertEquals(1, Phone.integer("menuSelection"));
	}

	@Test
	public void optionsAreSavedWithTheRightSoftKeyAndDiscardedWithTheLeft()
	{
		open(3);
		assertEquals(8, Phone.state());
		Phone.press(Phone.FIRE);
		assertFalse(((Boolean)Phone.get("vibrationEnabled")).booleanValue());
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		assertEquals(30, Phone.integer("volume"));
		// The right soft key stores the options in record store A, where byte 1 holds the volume
		// of 30 and byte 4 holds 0 with vibration off.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.state());
		assertEquals(3, Phone.integer("menuSelection"));
		byte[] options = Phone.record("A");
		assertEquals(30, options[1]);
		assertEquals(0, options[4]);

		Phone.press(Phone.FIRE);
		assertEquals(8, Phone.state());
		Phone.press(Phone.LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(((Boolean)Phone.get("vibrationEnabled")).booleanValue());
		// The left soft key discards the changes made since: vibration goes back to off and volume
		// back to the saved 30.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, Phone.state());
		assertFalse(((Boolean)Phone.get("vibrationEnabled")).booleanValue());
		assertEquals(30, Phone.integer("volume"));
	}

	@Test
	public void musicPlaysInTheMenusAsTheMusicOptionAllows()
	{
		assertNotNull(Phone.get("musicPlayer"));
		open(3);
		// Option 1 toggles music, and musicPlayer stays null while music is off.
		Phone.set("optionsSelection", 1);
		Phone.press(Phone.FIRE);
		assertNull(Phone.get("musicPlayer"));
		Phone.press(Phone.FIRE);
		assertNotNull(Phone.get("musicPlayer"));
		Phone.press(Phone.LEFT_SOFT);
	}

	@Test
	public void instructionsAreWrappedIntoPagesThatUpAndDownTurn()
	{
		open(2);
		assertEquals(11, Phone.state());
		Vector lines = (Vector)Phone.get("textLines");
		Font font = (Font)Phone.get("font");
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
		{
			// Each wrapped line must be narrower than 102 pixels, and the lines joined must give
			// the resource text with whitespace collapsed.
			assertTrue((String)lines.elementAt(i), font.stringWidth((String)lines.elementAt(i)) < 102);
			words.append(lines.elementAt(i)).append(' ');
		}
		InputStream text = GameScreen.class.getResourceAsStream("/ins.d");
		String expected = new Scanner(text, "UTF-8").useDelimiter("\\A").next();
		assertEquals(expected.trim().replaceAll("\\s+", " "), words.toString().trim().replaceAll("\\s+", " "));

		int pages = Phone.integer("pageCount");
		int perPage = Phone.integer("linesPerPage");
		assertTrue(pages > 1);
		// The page count is the line count divided by lines per page, rounded up, so 25 lines at 8
		// per page would give 4.
		assertEquals((lines.size() + perPage - 1) / perPage, pages);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.integer("pageIndex"));
		// Paging stops at both ends: up on the first page and down past the last page leave the
		// index in range.
		for (int i = 0; i < pages + 1; i++)
			Phone.press(Phone.DOWN);
		assertEquals(pages - 1, Phone.integer("pageIndex"));
		Phone.press(Phone.UP);
		assertEquals(pages - 2, Phone.integer("pageIndex"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, Phone.state());
		assertEquals(2, Phone.integer("menuSelection"));
	}
}
