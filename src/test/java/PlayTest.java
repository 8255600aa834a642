/*
 * Plays games on the running GameScreen, starting each test with a new game. Most tests pause
 * through Phone.arrange, set the field's state directly and play on, then watch positions, score,
 * lives and states as the game thread changes them. Slots holding -1979 are empty. The states seen
 * are 5 in play, 6 level complete, 12 after a lost life, 13 get ready, 15 game over and 17 paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest
{
	@Before
	public void newGame()
	{
		Phone.play();
	}

	// Waits for the last ball's frame to end in "Level complete".
	private static void awaitLevelComplete()
	{
		Phone.until("level complete", () -> Phone.state() == 6 && ((Long)Phone.get("stateTimer")).longValue() == 0);
	}

	@Test
	public void thePlayerMovesInEightDirections()
	{
		// Each row is a key followed by the expected signs of the x and y change: keys 2, 8, 4 and
		// 6 move straight, and 1, 3, 7 and 9 move diagonally.
		int[][] moves = { { 50, 0, -1 }, { 56, 0, 1 }, { 52, -1, 0 }, { 54, 1, 0 }, { 49, -1, -1 }, { 51, 1, -1 }, { 55, -1, 1 }, { 57, 1, 1 } };
		for (int i = 0; i < moves.length; i++)
		{
			Phone.arrange(() -> Phone.field(64, 90));
			Phone.hold(moves[i][0], 200);
			Phone.press(Phone.LEFT_SOFT);
			assertEquals("key " + moves[i][0], moves[i][1], Integer.signum(Phone.integer("playerX") - 64));
			assertEquals("key " + moves[i][0], moves[i][2], Integer.signum(Phone.integer("playerY") - 90));
			Phone.press(Phone.FIRE);
		}
	}

	@Test
	public void blocksAndTheFieldsEdgesStopThePlayer()
	{
		Phone.arrange(() ->
		{
			Phone.field(100, 90);
			Phone.ints("blockX")[0] = 40;
			Phone.ints("blockY")[0] = 50;
		});
		Phone.hold(Phone.RIGHT, 1000);
		// The right edge stops the player at x 127 or 128, and up stops it less than two pixels
		// below playAreaTop.
		assertTrue(Phone.integer("playerX") >= 127 && Phone.integer("playerX") <= 128);
		Phone.hold(Phone.UP, 2500);
		int top = Phone.integer("playAreaTop");
		assertTrue(Phone.integer("playerY") >= top && Phone.integer("playerY") < top + 2);

		Phone.arrange(() ->
		{
			Phone.set("playerX", 20);
			Phone.set("playerY", 55);
		});
		Phone.hold(Phone.RIGHT, 1000);
		// The block at x 40, y 50 stops a player at y 55 coming from the left just short of x 40.
		assertTrue(Phone.integer("playerX") >= 38 && Phone.integer("playerX") < 40);
	}

	@Test
	public void touchingTheBallCountsItDownScoresAndBringsANewBallAndOpponent()
	{
		Phone.arrange(() ->
		{
			Phone.field(64, 90);
			Phone.placeBall(64, 90);
			Phone.set("stateTimer", Long.valueOf(10000));
		});
		// bombCooldown reaching 3 shows the touch was handled; by then one ball fewer is left, 5
		// points are scored, the first player source is /p.wav, the ball has moved and one
		// opponent is out.
		Phone.until("a bonus item nearer", () -> Phone.integer("bombCooldown") == 3);
		assertEquals(4, Phone.integer("ballsLeft"));
		assertEquals(5, Phone.integer("score"));
		assertEquals("/p.wav", ((String[])Phone.get("playerSources"))[0]);
		assertTrue(Phone.integer("coinX") != 64 || Phone.integer("coinY") != 90);
		assertEquals(1, Phone.count(Phone.ints("enemyX")));
	}

	@Test
	public void aBallScoresMoreWhenFetchedQuicklyAndDoubleWithThatBonus()
	{
		// A ball fetched at 2000 ms scores 40 and at 5000 ms scores 10; in the third case bonus
		// type 2 doubles the 5 a 10000 ms fetch earns, giving 10.
		long[] timers = { 2000, 5000, 10000 };
		int[] scores = { 40, 10, 10 };
		for (int i = 0; i < timers.length; i++)
		{
			final long timer = timers[i];
			final int bonusTimer = i == 2 ? 200 : 0;
			Phone.arrange(() ->
			{
				Phone.field(64, 90);
				Phone.set("score", 0);
				Phone.set("ballsLeft", 5);
				Phone.set("stateTimer", Long.valueOf(timer));
				Phone.set("bonusType", 2);
				Phone.set("bonusTimer", bonusTimer);
				Phone.placeBall(64, 90);
			});
			Phone.until("the ball scored", () -> Phone.integer("score") != 0);
			assertEquals("fetched after " + timer + " ms", scores[i], Phone.integer("score"));
		}
	}

	@Test
	public void opponentsTurnBackAtBlocksAndEdges()
	{
		Phone.arrange(() ->
		{
			Phone.field(20, 150);
			// Opponent 0 heads for the right edge in direction 1, and opponent 1 heads for the
			// block below it in direction 3; each must turn back, to direction 0 and direction 2.
			Phone.placeOpponent(0, 124, 60, 1, 2);
			Phone.placeOpponent(1, 80, 70, 3, 2);
			Phone.ints("blockX")[0] = 75;
			Phone.ints("blockY")[0] = 90;
		});
		Phone.until("back from the edge", () -> Phone.ints("enemyDir")[0] == 0 && Phone.ints("enemyX")[0] < 124);
		Phone.until("back from the block", () -> Phone.ints("enemyDir")[1] == 2 && Phone.ints("enemyY")[1] < 80);
	}

	@Test
	public void touchingAnOpponentCostsALifeAndTheLastOneEndsTheGameAndItsSave()
	{
		Phone.arrange(() ->
		{
			Phone.field(64, 90);
			Phone.set("lives", 2);
			Phone.set("ballsLeft", 3);
			Phone.placeOpponent(0, 64, 90, 0, 0);
		});
		// The first touch takes one of two lives and leads to state 12; FIRE then plays on with
		// ballsLeft back at 5.
		Phone.await(12, 3000);
		assertEquals(1, Phone.integer("lives"));
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.state());
		assertEquals(5, Phone.integer("ballsLeft"));

		Phone.call("saveGame");
		assertNotNull(Phone.record("C"));
		Phone.arrange(() ->
		{
			Phone.field(64, 90);
			Phone.placeOpponent(0, 64, 90, 0, 0);
		});
		// Losing the last life ends in state 15 and deletes the save in record store C.
		Phone.await(15, 3000);
		assertEquals(0, Phone.integer("lives"));
		assertNull(Phone.record("C"));
	}

	@Test
	public void aBonusItemLastsTwoHundredFramesAndFreezeHoldsTheOpponents()
	{
		Phone.arrange(() ->
		{
			Phone.field(64, 90);
			Phone.set("bombX", 64);
			Phone.set("bombY", 90);
			Phone.set("bombKind", 0);
			Phone.call("updateBombBox", 64, 90);
			Phone.placeOpponent(0, 20, 140, 1, 2);
			Phone.set("score", 0);
		});
		// Item kind 0, taken where it lies, scores 30, starts bonus type 0 with a timer near 200
		// and clears the item.
		Phone.until("the bonus item taken", () -> Phone.integer("score") == 30);
		int timer = Phone.integer("bonusTimer");
		int x = Phone.ints("enemyX")[0];
		assertTrue(timer > 190 && timer <= 200);
		assertEquals(0, Phone.integer("bonusType"));
		assertEquals(-1979, Phone.integer("bombX"));
		Phone.sleep(600);
		int frames = timer - Phone.integer("bonusTimer");
		int moved = Phone.ints("enemyX")[0] - x;
		// While frozen, the opponent may move at most half as many pixels as frames have passed,
		// plus one.
		assertTrue("a frozen opponent moved " + moved + " in " + frames + " frames", frames > 10 && moved <= frames / 2 + 1);
	}

	@Test
	public void knockoutKnocksOpponentsOutAndSpeedMakesThePlayerFaster()
	{
		Phone.arrange(() ->
		{
			Phone.field(64, 90);
			Phone.set("score", 0);
			Phone.set("lives", 3);
			Phone.set("bonusType", 1);
			Phone.set("bonusTimer", 200);
			Phone.placeOpponent(0, 64, 90, 0, 0);
		});
		// Under bonus type 1, touching an opponent removes it for 40 points and costs no life.
		Phone.until("knocked out", () -> Phone.ints("enemyX")[0] == -1979);
		assertEquals(40, Phone.integer("score"));
		assertEquals(3, Phone.integer("lives"));

		Phone.arrange(() ->
		{
			Phone.field(20, 90);
			Phone.set("bonusType", 3);
			Phone.set("bonusTimer", 200);
		});
		Phone.serially(() -> Phone.screen.keyPressed(Phone.RIGHT));
		Phone.sleep(100);
		int x = Phone.integer("playerX");
		int timer = Phone.integer("bonusTimer");
		Phone.sleep(300);
		int frames = timer - Phone.integer("bonusTimer");
		int moved = Phone.integer("playerX") - x;
		Phone.release(Phone.RIGHT);
		// Bonus type 3 must carry the player at least 3 pixels per frame.
		assertTrue("moved " + moved + " in " + frames + " frames", frames > 4 && moved >= 3 * frames);
	}

	@Test
	public void theLastBallCompletesTheLevelAndTheNextOneNeedsMoreBalls()
	{
		Phone.arrange(() ->
		{
			Phone.field(64, 90);
			Phone.set("level", 1);
			Phone.set("lives", 2);
			Phone.set("ballsLeft", 1);
			Phone.set("stateTimer", Long.valueOf(10000));
			Phone.placeBall(64, 90);
		});
		// Finishing level 1 moves to level 2 and raises lives from 2 to 3, with the level message
		// shown and music playing.
		awaitLevelComplete();
		assertEquals(2, Phone.integer("level"));
		assertEquals(3, Phone.integer("lives"));
		assertTrue(((Boolean)Phone.get("showLevelMessage")).booleanValue());
		assertNotNull(Phone.get("musicPlayer"));

		// The right soft key goes to get ready, where level 2 needs 8 balls and places 10 blocks.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(13, Phone.state());
		assertEquals(8, Phone.integer("ballsLeft"));
		assertEquals(10, Phone.count(Phone.ints("blockX")));
	}

	@Test
	public void anExtraLifeComesOnlyEveryThirdLevelAndWhileFewerThanThree()
	{
		// Each case gives the level, the lives before and the lives expected: three lives stay at
		// three, and finishing level 2 adds none.
		int[][] cases = { { 1, 3, 3 }, { 2, 2, 2 } };
		for (int i = 0; i < cases.length; i++)
		{
			final int[] c = cases[i];
			Phone.arrange(() ->
			{
				Phone.field(64, 90);
				Phone.set("level", c[0]);
				Phone.set("lives", c[1]);
				Phone.set("ballsLeft", 1);
				Phone.set("stateTimer", Long.valueOf(10000));
				Phone.placeBall(64, 90);
			});
			awaitLevelComplete();
			assertEquals(c[2], Phone.integer("lives"));
			assertFalse(((Boolean)Phone.get("showLevelMessage")).booleanValue());
			// Two presses of FIRE return to play, so the next case's arrange can pause it again.
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
		}
	}

	@Test
	public void eitherSoftKeyOrHidingPausesAndMainMenuSavesTheGame()
	{
		// The right soft key pauses as well as the left, FIRE resumes, and hideNotify also pauses.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(17, Phone.state());
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.state());
		Phone.serially(() -> Phone.call("hideNotify"));
		assertEquals(17, Phone.state());

		// Pause item 2 opens state 18, which the left soft key leaves to return to the pause.
		Phone.set("menuSelection", 2);
		Phone.press(Phone.FIRE);
		assertEquals(18, Phone.state());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(17, Phone.state());

		// Pause item 1 starts a new game in get ready with the score reset.
		Phone.set("menuSelection", 1);
		Phone.set("score", 50);
		Phone.press(Phone.FIRE);
		assertEquals(13, Phone.state());
		assertEquals(0, Phone.integer("score"));
		Phone.press(Phone.FIRE);

		// No save exists until pause item 3 returns to the main menu, which saves the game and
		// offers Continue as item 0.
		assertNull(Phone.record("C"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.set("menuSelection", 3);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.state());
		assertNotNull(Phone.record("C"));
		assertEquals(0, Phone.integer("menuSelection"));
		Phone.call("deleteGameStore");
	}

	@Test
	public void continueLoadsTheSavedGameBackIntoGetReady()
	{
		// The fields are set while play is paused, saved through the main menu, overwritten, and
		// loaded again with Continue.
		Phone.press(Phone.LEFT_SOFT);
		Phone.field(30, 40);
		Phone.placeBall(100, 120);
		Phone.placeOpponent(0, 90, 50, 2, 1);
		Phone.placeOpponent(7, 10, 140, 3, 2);
		String[] names = { "level", "score", "lives", "ballsLeft", "bonusType", "bonusTimer", "bombX", "bombY", "bombKind" };
		int[] values = { 3, 77, 2, 4, 3, 150, 70, 60, 1 };
		for (int i = 0; i < names.length; i++)
			Phone.set(names[i], values[i]);
		Phone.set("menuSelection", 3);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.state());
		// Zeroing score and level makes the checks below show that the values came from the save.
		Phone.set("score", 0);
		Phone.set("level", 0);
		Phone.press(Phone.FIRE);

		assertEquals(13, Phone.state());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], values[i], Phone.integer(names[i]));
		assertEquals(30, Phone.integer("playerX"));
		assertEquals(120, Phone.integer("coinY"));
		assertEquals(2, Phone.count(Phone.ints("enemyX")));
		assertEquals(90, Phone.ints("enemyX")[0]);
		assertEquals(2, Phone.ints("enemyDir")[0]);
		assertEquals(140, Phone.ints("enemyY")[1]);
		assertEquals(2, Phone.ints("enemySpeed")[1]);
		Phone.call("deleteGameStore");
	}
}
