/*
 * Tests the high-score table through the running emulator. The tests write its record store
 * directly in ListMenu's format, drive the GameScreen or the ListMenu with keys, and read back the
 * stored bytes and private fields. They cover showing the table, naming a new score by multi-tap,
 * which scores qualify and the limits of the name field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreTest
{
	/**
	 * Cached after the first lookup, so later calls skip creating a menu.
	 */
	private static String table;

	// The name of the table, which is the name of its record store.
	private static String table()
	{
		if (table == null)
		{
			Phone.call("createMenu");
			table = (String)Phone.read(Phone.get("menu"), "name");
		}
		return table;
	}

	// Writes the table's record store as ListMenu keeps it.
	private static void storeTable(String[] names, int[] scores) throws Exception
	{
		// Deleting first makes the written record the store's only one, which is the one ListMenu
		// reads.
		try
		{
			RecordStore.deleteRecordStore(table());
		}
		catch (Exception e)
		{
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		output.writeInt(names.length);
		for (int i = 0; i < names.length; i++)
		{
			output.writeUTF(names[i]);
			output.writeInt(scores[i]);
		}
		RecordStore store = RecordStore.openRecordStore(table(), true);
		store.addRecord(buffer.toByteArray(), 0, buffer.size());
		store.closeRecordStore();
	}

	private static String storedTable() throws IOException
	{
		// Renders the stored table as name and score pairs, each ended by ';', for example AAA
		// 200;.
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(Phone.record(table())));
		StringBuffer text = new StringBuffer();
		for (int count = input.readInt(); count > 0; count--)
			text.append(input.readUTF()).append(' ').append(input.readInt()).append(';');
		return text.toString();
	}

	// Plays a game to its end with score, then presses the right soft key on "Game over".
	private static void gameOver(int score)
	{
		Phone.play();
		Phone.arrange(() ->
		{
			Phone.field(64, 90);
			Phone.placeOpponent(0, 64, 90, 0, 0);
			Phone.set("lives", 1);
			Phone.set("score", score);
		});
		// State 15 comes once the opponent placed on the player takes the last life.
		Phone.await(15, 3000);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.state());
	}

	private static void type(ListMenu menu, int... keys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			int key = keys[i];
			// Each key goes through the event thread, as a phone delivers it, and finishes before
			// the next one is sent.
			Phone.serially(() -> menu.keyPressed(key));
		}
	}

	@Test
	public void highScoresShowTheTableAndBackReturnsToTheMainMenu()
	{
		Phone.mainMenu();
		Phone.set("menuSelection", 4);
		Phone.press(Phone.FIRE);
		Phone.until("the table shown", () -> Phone.current() instanceof ListMenu);
		assertSame(Phone.get("menu"), Phone.current());
		type((ListMenu)Phone.current(), Phone.LEFT_SOFT);
		Phone.until("the main menu shown", () -> Phone.current() == Phone.screen);
		assertEquals(3, Phone.state());
		assertEquals(4, Phone.integer("menuSelection"));
	}

	@Test
	public void aNewHighScoreIsNamedByMultiTapAndKeptAtItsRank() throws Exception
	{
		Phone.mainMenu();
		storeTable(new String[] { "AAA", "BBB" }, new int[] { 200, 50 });
		gameOver(120);
		Phone.until("the entry shown", () -> Phone.current() instanceof ListMenu);
		ListMenu menu = (ListMenu)Phone.current();
		// 5, 5 gives the second letter of key 5; 3 adds a letter that back then removes; 2, 2, 2
		// gives the third letter of key 2.
		type(menu, 53, 53, 51, Phone.LEFT_SOFT, 50, 50, 50);
		// Waiting past the one-second multi-tap limit makes the next 2 a new letter, so the name
		// becomes KCA.
		Phone.sleep(1100);
		type(menu, 50, Phone.RIGHT_SOFT);
		assertEquals("AAA 200;KCA 120;BBB 50;", storedTable());
		// 120 lands between 200 and 50 at rank 1, which is both marked and under the cursor.
		assertEquals(Integer.valueOf(1), Phone.read(menu, "marked"));
		assertEquals(Integer.valueOf(1), Phone.read(menu, "cursor"));

		type(menu, Phone.LEFT_SOFT);
		Phone.until("the main menu shown", () -> Phone.current() == Phone.screen);
		// A fresh menu reads the store again, which shows that the new name was kept.
		Phone.call("createMenu");
		assertTrue(Phone.read(Phone.get("menu"), "names").toString().indexOf("KCA") >= 0);
	}

	@Test
	public void onlyAScoreOfOneOrMoreThatBeatsAFullTablesLowestIsAHighScore() throws Exception
	{
		Phone.mainMenu();
		storeTable(new String[0], new int[0]);
		Phone.call("createMenu");
		ListMenu menu = (ListMenu)Phone.get("menu");
		assertFalse(menu.isHighScore(0));
		assertTrue(menu.isHighScore(1));

		String[] names = new String[10];
		int[] scores = new int[10];
		for (int i = 0; i < 10; i++)
		{
			names[i] = "P" + i;
			scores[i] = 100 - i * 10;
		}
		storeTable(names, scores);
		Phone.call("createMenu");
		menu = (ListMenu)Phone.get("menu");
		// With ten rows the lowest score is 10, and only a higher score beats it.
		assertFalse(menu.isHighScore(10));
		assertTrue(menu.isHighScore(11));

		// A game that ends with 10 shows no name entry: the screen stays current and no menu is
		// made.
		gameOver(10);
		assertSame(Phone.screen, Phone.current());
		assertNull(Phone.get("menu"));
	}

	@Test
	public void anEmptyNameIsNotTakenAndNamesStopAtTenLetters() throws Exception
	{
		Phone.mainMenu();
		storeTable(new String[] { "AAA" }, new int[] { 200 });
		Phone.call("createMenu");
		ListMenu menu = (ListMenu)Phone.get("menu");
		menu.showEntryDialog(50);
		type(menu, Phone.RIGHT_SOFT);
		assertTrue(((Boolean)Phone.read(menu, "entering")).booleanValue());
		assertEquals("AAA 200;", storedTable());

		// Each of these twelve digit keys differs from the one before, so each starts a letter;
		// the last two come after ten letters and are dropped.
		type(menu, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 50, 51);
		assertEquals("0.ADGJMPTW", Phone.read(menu, "entryName").toString());
		for (int i = 0; i < 10; i++)
			type(menu, Phone.LEFT_SOFT);
		assertEquals(0, ((StringBuffer)Phone.read(menu, "entryName")).length());
		// Back on an empty name leaves for the main menu, state 3.
		type(menu, Phone.LEFT_SOFT);
		assertEquals(3, Phone.state());
	}
}
