import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Runs MainMidlet in MicroEmulator, in this JVM and headless, and works the GameScreen it shows.
final class Phone
{
	/**
	 * The soft keys and FIRE are negative codes, and the moves are the digit keys: 50 is key 2, 56
	 * is key 8.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = 50;
	static final int LEFT = 52;
	static final int FIRE = -5;
	static final int RIGHT = 54;
	static final int DOWN = 56;

	static GameScreen screen;

	// Starts the emulator once; the GameScreen is current and shows the sound prompt.
	static synchronized GameScreen start()
	{
		if (screen == null)
		{
			// The system class loader makes MainMidlet.midlet the same static the tests read.
			Headless.main(new String[] { "--usesystemclassloader", "MainMidlet" });
			long end = System.currentTimeMillis() + 20000;
			// Polls for up to 20 seconds for the MIDlet to show its GameScreen.
			while (screen == null && System.currentTimeMillis() < end)
			{
				sleep(50);
				if (MainMidlet.midlet != null && current() instanceof GameScreen)
					screen = (GameScreen)current();
			}
			if (screen == null)
				fail("MainMidlet did not show its GameScreen");
		}
		return screen;
	}

	// Starts the emulator if need be and answers the sound prompt with Yes; FIRE skips the splashes.
	static GameScreen mainMenu()
	{
		start();
		// 19 is the sound prompt, and releasing the left soft key answers Yes.
		if (state() == 19)
			release(LEFT_SOFT);
		long end = System.currentTimeMillis() + 30000;
		// States 1, 2 and 16 are passed with FIRE for up to 30 seconds.
		while ((state() == 1 || state() == 2 || state() == 16) && System.currentTimeMillis() < end)
		{
			release(FIRE);
			sleep(50);
		}
		// From any other state, as a game left by an earlier test, this forces the main menu.
		if (state() != 3)
			call("showMainMenu");
		assertEquals(3, state());
		return screen;
	}

	// A new game, played: the "Get ready" banner is passed with FIRE.
	static void play()
	{
		mainMenu();
		set("menuSelection", 1);
		press(FIRE);
		assertEquals(13, state());
		press(FIRE);
		assertEquals(5, state());
	}

	// Pauses play, runs what arranges the field, and plays on: the game thread leaves the field alone meanwhile.
	static void arrange(Runnable arrangement)
	{
		press(LEFT_SOFT);
		assertEquals(17, state());
		sleep(100);
		arrangement.run();
		set("menuSelection", 0);
		// FIRE on pause menu item 0 resumes play.
		press(FIRE);
		assertEquals(5, state());
	}

	static int[] ints(String name)
	{
		return (int[])get(name);
	}

	static int count(int[] slots)
	{
		int n = 0;
		for (int i = 0; i < slots.length; i++)
			if (slots[i] != -1979)
				n++;
		return n;
	}

	// An empty field: no opponents, blocks or bonus item, the player at x, y and the ball in the bottom left corner.
	static void field(int x, int y)
	{
		// The arrays themselves are filled, so the game sees the change.
		Arrays.fill(ints("enemyX"), -1979);
		Arrays.fill(ints("blockX"), -1979);
		set("playerX", x);
		set("playerY", y);
		set("bombX", -1979);
		set("bonusTimer", 0);
		placeBall(4, 156);
	}

	static void placeBall(int x, int y)
	{
		set("coinX", x);
		set("coinY", y);
		call("updateCoinBox", x, y);
	}

	static void placeOpponent(int slot, int x, int y, int dir, int speed)
	{
		ints("enemyX")[slot] = x;
		ints("enemyY")[slot] = y;
		ints("enemyDir")[slot] = dir;
		ints("enemySpeed")[slot] = speed;
	}

	static Displayable current()
	{
		return Display.getDisplay(MainMidlet.midlet).getCurrent();
	}

	// Runs event on the phone's event thread, in turn with its paints, as a phone delivers keys, and waits for it.
	static void serially(Runnable event)
	{
		CountDownLatch done = new CountDownLatch(1);
		// Keys and calls then run in turn with the paints, never during one.
		Display.getDisplay(MainMidlet.midlet).callSerially(() ->
		{
			try
			{
				event.run();
			}
			finally
			{
				// This is released even if the event throws, so the wait below never hangs on a
				// failure.
				done.countDown();
			}
		});
		try
		{
			// Fails after 5 seconds instead of hanging when the event thread is stuck.
			assertTrue("the event thread ran the event", done.await(5, TimeUnit.SECONDS));
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	static void press(int key)
	{
		serially(() ->
		{
			// A press is pressed and released within one event, so no frame sees the key held.
			screen.keyPressed(key);
			screen.keyReleased(key);
		});
	}

	static void release(int key)
	{
		serially(() -> screen.keyReleased(key));
	}

	static void hold(int key, long ms)
	{
		// The press and release are separate events, with ms between them, so the game sees the
		// key held.
		serially(() -> screen.keyPressed(key));
		sleep(ms);
		release(key);
	}

	static int state()
	{
		return integer("screenState");
	}

	static int integer(String name)
	{
		return ((Number)get(name)).intValue();
	}

	static Object get(String name)
	{
		return read(screen, name);
	}

	// A field of target, private ones too.
	static Object read(Object target, String name)
	{
		try
		{
			// Only fields declared in target's own class are found, not inherited ones.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value)
	{
		try
		{
			Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(screen, value);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static Object call(String name, Object... args)
	{
		try
		{
			for (Method method : GameScreen.class.getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
				{
					method.setAccessible(true);
					return method.invoke(screen, args);
				}
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		throw new AssertionError("no method " + name);
	}

	// The bytes of the one record in the record store, or null where there is none.
	static byte[] record(String store)
	{
		try
		{
			RecordStore records = RecordStore.openRecordStore(store, false);
			// Gives null both for an empty store and, through the catch, for a missing one.
			byte[] data = records.getNumRecords() == 0 ? null : records.enumerateRecords(null, null, false).nextRecord();
			records.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// Waits for the game thread to bring the screen to state, for at most ms.
	static void await(int state, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (state() != state && System.currentTimeMillis() < end)
			sleep(10);
		assertEquals(state, state());
	}

	// Waits at most three seconds for the game thread to make condition true.
	static void until(String what, BooleanSupplier condition)
	{
		// Checks every 10 ms and fails with what once three seconds pass.
		long end = System.currentTimeMillis() + 3000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			sleep(10);
		assertTrue(what, condition.getAsBoolean());
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
