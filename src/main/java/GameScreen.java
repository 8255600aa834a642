/*
 * Runs a small arcade game on a fixed 128×160 area of a full-screen MIDP GameCanvas: the player
 * walks a field collecting coins, enemies patrol and cost a life on contact, and bombs grant timed
 * bonuses. The constructor loads options and text, then waits on a sound prompt, and releasing a
 * soft key there starts a worker thread. That thread's run loop ticks every 30 ms, stepping the
 * splash, loading and play states. Key events set direction bits and one-shot flags that drive the
 * menus, and paint draws whatever screenState selects. Most state lives in static fields and
 * parallel int arrays shared by these methods, with -1979 marking unused slots; options and one
 * saved game are kept in RMS record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the frame loop's Runnable, as the listener for its own sound-effect players, and as
 * the drawing host that createMenu passes to ListMenu.
 */
final class GameScreen extends GameCanvas implements GameHost, Runnable, PlayerListener
{

	/**
	 * Replaced by run in states 1 and 2. It is set to null and collected before each load, so only
	 * one image is held at a time. paint and drawBackground draw it centred at (64, 80).
	 */
	static Image splashImage;
	private static StringBuffer textBuffer;

	/**
	 * Filled from /0.png to /8.png in state 16. The code reads index 0 as a ten-glyph digit strip,
	 * indices 1, 2, 3, 4 and 6 as sprite sheets, and 7 and 8 as HUD icons.
	 */
	private Image[]  images = new Image[9];
	private static int imageCount;
	private static int loadIndex;
	private static boolean imagesLoaded;
	/**
	 * Per-frame draw list, rebuilt on every drawGame. The same index in all five arrays describes
	 * one sprite: its object, top-left position, sort key and frame.
	 */
	private Sprite[] sprites = null;
	private int[] spriteX = null;
	private int[] spriteY = null;
	private int[] spriteZ = null;
	private int[] spriteFrame = null;

	/**
	 * Sprite metrics are computed once, when the images finish loading. The hitbox helpers and
	 * drawGame use them to turn a centre point into a corner position.
	 */
	private static Sprite playerSprite;
	private static int playerHalfW;
	private static int playerHalfH;
	private static int playerRadius;
	private static Sprite enemySprite;
	private static int enemyHalfW;
	private static int enemyHeight;
	private static int enemyHalfH;
	private static Sprite coinSprite;
	private static int coinWidth;
	private static int coinHalfW;
	private static int coinHalfH;
	private static Sprite bombSprite;
	private static int bombHalfW;
	private static int bombHalfH;
	private static Sprite blockSprite;

	private Hashtable stringCache;
	private static Font font;
	private static int lineHeight;
	/**
	 * Selects both the key handling and the drawing. The values used are 1, 2 and 16 (splash and
	 * loading screens), 19 (sound prompt), 0 (while ListMenu owns the display), plus the labelled
	 * game and menu states in keyPressed.
	 */
	private static int screenState;
	/**
	 * Milliseconds left on a splash or loading screen. run subtracts 30 per frame and keyReleased
	 * sets it to 0 on fire.
	 */
	private static int delayTimer;
	/**
	 * Time the last frame finished. Zero means no frame has run yet.
	 */
	private static long lastFrameTime;
	/**
	 * run keeps looping only while this field refers to the thread executing it.
	 */
	private Thread   gameThread;

	/**
	 * One-shot flags recomputed by updateKeyFlags from the latest key event. Every one of them is
	 * false whenever keyActive is false.
	 */
	private static boolean leftSoftPressed;
	private static boolean rightSoftPressed;
	private static boolean fireKeyPressed;
	private static boolean leftKeyPressed;
	private static boolean rightKeyPressed;
	private static boolean upKeyPressed;
	private static boolean downKeyPressed;
	private static boolean upLeftKeyPressed;
	private static boolean upRightKeyPressed;
	private static boolean downLeftKeyPressed;
	private static boolean downRightKeyPressed;
	/**
	 * drawBackground sets these to 5 and 10, and panels are drawn 128 - panelInset wide starting
	 * at panelX. They stay 0 until the first drawBackground call, for example when a pause menu
	 * paints before any menu screen has.
	 */
	private int panelX = 0;
	private int panelInset = 0;
	private int panelWidth = 120;

	private static RecordStore optionsStore;
	private static RecordStore gameStore;
	private static String playerName;
	/**
	 * Fixed pool of 40 particles. A slot is free when its particleX is -1979. Positions move by
	 * velocity/10 per frame.
	 */
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleVelX;
	private static int[] particleVelY;
	private static int[] particleAccX;
	private static int[] particleAccY;
	private static int[] particleColor;
	private static int[] particleSize;
	private static int[] particleLife;

	private static Random random;

	private static boolean soundEnabled;
	private static byte volume;
	private int soundCooldown;
	/**
	 * Two reusable effect players. playerSources records the resource each one was created from,
	 * and playerStarted is set and cleared by playerUpdate.
	 */
	private Player[] players;
	private String[] playerSources;
	private boolean[] playerStarted;

	private static boolean musicEnabled;
	private static byte musicVolume;
	private Player musicPlayer;
	private static boolean vibrationEnabled;

	private ListMenu menu;
	private Image backBuffer;
	private static boolean hasSave;
	/**
	 * Height of the HUD strip above the field. isBlocked rejects any y above it.
	 */
	private static int playAreaTop;
	private static int level;

	/**
	 * Snapshots of keyBits taken each play frame. Unlike the one-shot flags, they stay set while a
	 * key is held.
	 */
	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean upHeld;
	private static boolean downHeld;
	/**
	 * Cycles 0, 1, 2 and is added to a direction's base frame in the player sprite sheet.
	 */
	private static int animFrame;
	/**
	 * Coins still to collect in the current level. The level ends when it reaches 0.
	 */
	private static int ballsLeft;
	/**
	 * drawGame repaints the HUD strip only while this is set, then clears it.
	 */
	private static boolean hudDirty;
	private static boolean showLevelMessage;

	private static int lifeIconWidth;
	private static int ballIconWidth;
	private static int digitWidth;
	private static int digitHeight;
	private static int playerX;
	private static int playerY;
	private static int playerSpriteWidth;
	private static Hitbox playerBox;

	private static int lives;
	private static int score;
	/**
	 * bonusType is the kind of the last bomb collected (0 to 3). bonusTimer counts play frames
	 * left on it, starting at 200.
	 */
	private static int bonusType;
	private static int bonusTimer;
	private static int coinX;
	private static int coinY;
	private static int coinFrame;
	private static Hitbox coinBox;

	private static int bombX;
	private static int bombY;
	private static int bombKind;
	private static int difficulty;
	private static int bombCooldown;
	private static int bombFrame;
	private static int powerWidth;
	private static Hitbox bombBox;

	private static int[] blockX;
	private static int[] blockY;
	private static int blockWidth;
	private static int blockHeight;
	/**
	 * Always equal to blockWidth. isBlocked uses it as the vertical extent of a block.
	 */
	private static int blockSpanWidth;

	private static int[] enemyX;
	private static int[] enemyY;
	private static int[] enemyDir;
	private static int[] enemySpeed;
	private static Hitbox enemyBox;
	private static int levelScore;

	/**
	 * 9999 means no game action. keyPressed and resetKeyState store it so no action constant
	 * matches.
	 */
	private int gameAction;
	/**
	 * Direction and fire bits in GameCanvas key-state form. keyPressed sets them, keyReleased
	 * clears them, and run reads them for movement.
	 */
	private int keyBits;
	/**
	 * True while a key is considered down. keyReleased sets it to false for non-diagonal keys,
	 * which makes updateKeyFlags clear every one-shot flag.
	 */
	private boolean keyActive;
	private int lastKeyCode;
	private Vector textLines;
	/**
	 * linesPerPage, pageIndex and pageCount page through textLines on the instructions screen.
	 */
	private int linesPerPage;
	private int pageIndex;
	private int pageCount;
	private static int menuSelection;
	private static int optionsSelection;
	private Vector menuItems;
	private Vector pauseMenuItems;
	private static boolean initialized;
	/**
	 * Milliseconds of play since the last coin, used for the quick-pickup score multiplier.
	 */
	private long stateTimer;

	/**
	 * Record store holding at most one saved game; options live in the store "A".
	 */
	private static final String gameStoreName = "C";

	/**
	 * Pools and hitboxes are allocated once for the class, sized 40 particles, 30 blocks and 100
	 * enemies. Every method indexes within these sizes.
	 */
	static
	{
		textBuffer = new StringBuffer();
		imageCount = 0;
		loadIndex = 0;
		imagesLoaded = false;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		delayTimer = 3000;
		lastFrameTime = 0L;
		optionsStore = null;
		gameStore = null;
		playerName = "";
		particleX = new int[40];
		particleY = new int[40];
		particleVelX = new int[40];
		particleVelY = new int[40];
		particleAccX = new int[40];
		particleAccY = new int[40];
		particleColor = new int[40];
		particleSize = new int[40];
		particleLife = new int[40];
		random = new Random();
		playerBox = new Hitbox();
		coinBox = new Hitbox();
		bombBox = new Hitbox();
		blockX = new int[30];
		blockY = new int[30];
		enemyX = new int[100];
		enemyY = new int[100];
		enemyDir = new int[100];
		enemySpeed = new int[100];
		enemyBox = new Hitbox();
		initialized = false;
	}

	/**
	 * The box starts playerRadius to the right of the sprite's left edge and 2*playerRadius below
	 * its top. Both remaining arguments are playerRadius. For a 24-pixel-tall frame the radius is
	 * 8, so the box starts at y - 12 + 16 = y + 4.
	 */
	private static void updatePlayerBox(int x, int y)
	{
		playerBox.set(x - playerHalfW + playerRadius, (y - playerHalfH) + playerRadius * 2, playerRadius, playerRadius);
	}

	/**
	 * The second argument simplifies to y, the sprite's vertical centre, followed by the full
	 * sprite width and half its height.
	 */
	private static void updateBombBox(int x, int y)
	{
		bombBox.set(x - bombHalfW, (y - bombHalfH) + bombHalfH, bombSprite.getWidth(), bombHalfH);
	}

	/**
	 * Same shape as the bomb box: left edge x - coinHalfW, the centre y, then coinWidth and
	 * coinHalfH.
	 */
	private static void updateCoinBox(int x, int y)
	{
		coinBox.set(x - coinHalfW, (y - coinHalfH) + coinHalfH, coinWidth, coinHalfH);
	}

	/**
	 * Anchored at the sprite's centre y. The last two arguments are both enemyHalfH.
	 */
	private static void updateEnemyBox(int x, int y)
	{
		enemyBox.set(x - enemyHalfW, (y - enemyHalfH) + enemyHalfH, enemyHalfH, enemyHalfH);
	}

	// Sorts the sprite slots by their z value so lower sprites are painted later.
	private static void sortSprites(Sprite[] arr, int[] xArr, int[] yArr, int[] zArr, int[] frameArr, int low, int high)
	{
		// Quicksort over the inclusive range low..high. All five parallel arrays are swapped
		// together so each slot stays consistent. drawGame passes 0..count-1, which is valid only
		// because addSprite packs the sprites from slot 0.
		int i = low;
		int j = high;

		if (high <= low) return;

		// The z values come from each sprite's lower edge in drawGame, so sorting ascending puts
		// sprites nearer the bottom of the screen last.
		int pivot = zArr[(low + high) / 2];

		while (i <= j)
		{
			while (i < high && zArr[i] < pivot) i++;
			while (j > low && zArr[j] > pivot) j--;

			if (i <= j)
			{
				Sprite tmpSprite = arr[i];
				arr[i] = arr[j];
				arr[j] = tmpSprite;

				int tmpX = xArr[i];
				xArr[i] = xArr[j];
				xArr[j] = tmpX;

				int tmpY = yArr[i];
				yArr[i] = yArr[j];
				yArr[j] = tmpY;

				int tmpZ = zArr[i];
				zArr[i] = zArr[j];
				zArr[j] = tmpZ;

				int tmpFrame = frameArr[i];
				frameArr[i] = frameArr[j];
				frameArr[j] = tmpFrame;

				i++;
				j--;
			}
		}

		if (low < j) sortSprites(arr, xArr, yArr, zArr, frameArr, low, j);
		if (i < high) sortSprites(arr, xArr, yArr, zArr, frameArr, i, high);
	}

	/**
	 * Moves every live enemy one step, bouncing it on obstacles, then checks it against the
	 * player. A contact that costs a life returns at once, so later enemies do not move in that
	 * frame.
	 */
	private void moveEnemies()
	{
		int count = enemyX.length;

		for (int i = 0; i < count; i++)
		{

			if (enemyX[i] == -1979) continue;

			int step = enemySpeed[i];

			// While bonus 0 is active, enemies move 1 pixel only on frames where bonusTimer is
			// odd. That is an average of half a pixel per frame, whatever their normal speed of 1
			// or 2.
			if (bonusTimer > 0 && bonusType == 0)
			{
				step = 0;

				if (bonusTimer % 2 == 1)
					step = 1;
			}

			int nextX = enemyX[i];
			int nextY = enemyY[i];

			switch (enemyDir[i])
			{
				case 0:
					nextX -= step;
					break;
				case 1:
					nextX += step;
					break;
				case 2:
					nextY -= step;
					break;
				case 3:
					nextY += step;
					break;
			}

			// Directions are 0 left, 1 right, 2 up and 3 down. The box follows the trial position,
			// but isBlocked tests only the point (nextX, nextY).
			updateEnemyBox(nextX, nextY);

			// A blocked enemy does not move this frame; its direction flips to the opposite one,
			// so it bounces back along the same axis.
			if (isBlocked(nextX, nextY))
			{
				switch (enemyDir[i])
				{
					case 0:
						enemyDir[i] = 1;
						break;
					case 1:
						enemyDir[i] = 0;
						break;
					case 2:
						enemyDir[i] = 3;
						break;
					case 3:
						enemyDir[i] = 2;
						break;
				}
			}
			else
			{
				enemyX[i] = nextX;
				enemyY[i] = nextY;
			}

			// Re-anchors the box at the position actually kept, whether the step was taken or
			// refused.
			updateEnemyBox(enemyX[i], enemyY[i]);

			if (enemyBox.intersects(playerBox))
			{
				// Under bonus 1, touching an enemy removes it for 40 points instead of costing a
				// life.
				if (bonusTimer > 0 && bonusType == 1)
				{
					addScore(40);
					enemyX[i] = -1979;
					continue;
				}

				vibrate(100);
				// With lives left, the game goes to the life-lost state, and the fire key there
				// rebuilds the level. On the last life the saved game is deleted before game over,
				// so it cannot be resumed.
				if (--lives > 0)
				{
					screenState = 12;
					return;
				}

				deleteGameStore();
				screenState = 15;
				return;
			}
		}
	}

	/**
	 * Tests one point, not a box. The point is blocked if it lies inside any block's square from
	 * (blockX, blockY) to blockWidth further along each axis, or outside x 0..128 and y
	 * playAreaTop..160. Example: with blockX 20 and blockWidth 11, x = 25 gives px = 6, which is
	 * inside 0..11.
	 */
	private static boolean isBlocked(int x, int y)
	{
		for (int idx = blockX.length - 1; idx >= 0; idx--)
			if (blockX[idx] != -1979)
			{
				int px = blockX[idx] + blockWidth - x;
				if (px >= 0 && px <= blockWidth)
				{
					int py = blockY[idx] + blockSpanWidth - y;
					if (py >= 0 && py <= blockSpanWidth)
						return true;

				}
			}

		if (x < 0)
			return true;

		if (x > 128)
			return true;

		if (y < playAreaTop)
			return true;

		if (y > 160)
			return true;
		return false;
	}

	/**
	 * Reuses the highest free enemy slot. When all 100 slots are taken, it does nothing.
	 */
	private void spawnEnemy()
	{
		for (int i = enemyX.length - 1; i >= 0; i--)
		{
			if (enemyX[i] != -1979)
				continue;

			// Retries until it finds a spot at least 10 pixels from the player on each axis and
			// not inside a block. Y is drawn from playAreaTop + 10 up to 159, so new enemies never
			// appear right against the HUD.
			while (true)
			{
				enemyX[i] = randomInt(128);
				if (Math.abs(enemyX[i] - playerX) < 10)
					continue;

				do
				{
					enemyY[i] = randomInt(160 - (playAreaTop + 10)) + (playAreaTop + 10);
				} while (Math.abs(enemyY[i] - playerY) < 10);

				updateEnemyBox(enemyX[i], enemyY[i]);
				if (!isBlocked(enemyX[i], enemyY[i]))
				{
					spawnParticles(enemyX[i], enemyY[i], 15541002, 12);
					enemyDir[i] = randomInt(4);
					// Speed is 1 or 2 pixels per frame, and the direction is one of the four used
					// by moveEnemies.
					enemySpeed[i] = randomInt(2) + 1;
					return;
				}
			}
		}
	}

	/**
	 * Called once per coin collected. The first bombCooldown calls only count down, so a new bomb
	 * appears after 4 to 6 further coins. A placed bomb overwrites any bomb still on the field.
	 */
	private void spawnBomb()
	{
		if (bombCooldown > 0)
		{
			bombCooldown--;
			return;
		}
		// Keeps y at least half a coin's height below the HUD. The loop repeats until isBlocked
		// accepts the point.
		int k = playAreaTop + coinHalfH;
		do
		{
			bombX = randomInt(128);
			bombY = randomInt(160 - k) + k;
			updateBombBox(bombX, bombY);
		}
		while (isBlocked(bombX, bombY));

		bombKind = randomInt(4);

		bombCooldown = 4 + randomInt(3);
	}

	/**
	 * Adds to both the game total and the per-level total, and marks the HUD for redraw so the new
	 * score appears.
	 */
	private static void addScore(int points)
	{
		score += points;
		levelScore += points;
		hudDirty = true;
	}

	/**
	 * Re-reads the save store each time. Without a save, row 0 is hidden, so a selection left on 0
	 * is moved to 1.
	 */
	private void showMainMenu()
	{
		hasSave = hasSavedGame();
		if (menuSelection == 0 && !hasSave) menuSelection = 1;

		startMenuMusic();
		screenState = 3;
		repaint();
		serviceRepaints();
	}

	/**
	 * Resets the selection to the first pause item. Callers include hideNotify and the soft keys
	 * during play.
	 */
	private void showPauseScreen()
	{
		menuSelection = 0;
		screenState = 17;
		repaint();
	}

	/**
	 * Stops, deallocates and closes the MIDI player in that order and drops the reference. Any
	 * media exception is ignored, so a player in a bad state is simply abandoned.
	 */
	final void stopMusic()
	{
		try
		{
			if (musicPlayer != null)
			{
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
				System.gc();
			}
		}
		catch (Exception musicError)
		{
		}
	}

	/**
	 * Waits until the player has left the STARTED state, so the caller can then close or rewind
	 * it.
	 */
	private static void stopPlayer(Player player)
	{
		if (player != null)
		{
			if (player.getState() == Player.STARTED)
			{
				try
				{
					player.stop();
				}
				catch (Exception e)
				{
				}
			}
			while (player.getState() == Player.STARTED)
			{
			}
		}
	}

	// -1979 marks an empty slot.
	private static void clearSlots(int[] arr)
	{
		// Writes the marker into every element. setupLevel and drawGame call this before refilling
		// pools.
		for (int i = 0; i < arr.length; i++)
			arr[i] = -1979;
	}

	/**
	 * Puts the value in the first free slot. If none is free, the value is silently dropped.
	 */
	private static void fillSlot(int[] arr, int value)
	{
		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i] == -1979)
			{
				arr[i] = value;
				return;
			}
		}
	}

	/**
	 * Returns the value of the index-th occupied slot, counting only slots not holding -1979. For
	 * [-1979, 4, 9] and index 1 it returns 9. If too few are occupied, it returns -1979.
	 */
	private static int getSlot(int[] arr, int index)
	{
		int count = 0;
		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i] != -1979)
			{
				if (count == index)
				{
					return arr[i];
				}
				count++;
			}
		}
		return -1979;
	}

	/**
	 * Does nothing while music is already playing, so returning to the menu does not restart the
	 * tune. Otherwise it loops /mm.mid with no end.
	 */
	private void startMenuMusic()
	{
		boolean playing = musicPlayer != null && (musicPlayer.getState() & Player.STARTED) == Player.STARTED;
		if (playing)
			return;
		playMusic("/mm.mid", -1);
	}

	/**
	 * Builds a fresh layout for the current level and shows the ready banner. Play starts only
	 * when fire is pressed in state 13.
	 */
	private void showGameScreen()
	{
		System.gc();
		setupLevel();
		screenState = 13;
		repaint();
	}

	/**
	 * Yields 0 to range-1, because the remainder of any int lies strictly between -range and range
	 * before Math.abs. For example, randomInt(4) gives 0 to 3.
	 */
	private static int randomInt(int range)
	{
		return Math.abs(random.nextInt() % range);
	}

	/**
	 * Key code 9999 with gameAction 9999 matches nothing, so every one-shot flag is cleared. This
	 * keeps one press from being handled twice.
	 */
	private void resetKeyState()
	{
		gameAction = 9999;
		updateKeyFlags(gameAction);
		repaint();
	}

	private static void vibrate(int delay)
	{
		if (vibrationEnabled)
		{
			try
			{
				Display.getDisplay(MainMidlet.midlet).vibrate(delay);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Translates the key into keyBits for held movement and into one-shot flags, then runs menu
	 * logic for the current state. Codes whose absolute value is 6 or 7 are treated as the soft
	 * keys and are not passed to getGameAction.
	 */
	protected final void keyPressed(int key)
	{
		keyActive = true;
		lastKeyCode = key;
		gameAction = 9999;

		if (Math.abs(lastKeyCode) != 6 && Math.abs(lastKeyCode) != 7)
		{
			gameAction = getGameAction(lastKeyCode);
		}

		// Number keys 9, 3, 7 and 1 are diagonals. Each one sets its two direction bits and clears
		// the two opposite bits, so a diagonal cannot combine with the reverse direction.
		if (key == KEY_NUM9)
		{
			keyBits |= DOWN_PRESSED | RIGHT_PRESSED;
			keyBits &= ~(UP_PRESSED | LEFT_PRESSED);
		}
		else if (key == KEY_NUM3)
		{
			keyBits |= UP_PRESSED | RIGHT_PRESSED;
			keyBits &= ~(DOWN_PRESSED | LEFT_PRESSED);
		}
		else if (key == KEY_NUM7)
		{
			keyBits |= DOWN_PRESSED | LEFT_PRESSED;
			keyBits &= ~(UP_PRESSED | RIGHT_PRESSED);
		}
		else if (key == KEY_NUM1)
		{
			keyBits |= UP_PRESSED | LEFT_PRESSED;
			keyBits &= ~(DOWN_PRESSED | RIGHT_PRESSED);
		}
		else
		{
			// Horizontal keys clear the opposite horizontal bit. Vertical keys leave the other
			// vertical bit as it is.
			if (key == KEY_NUM8 || gameAction == DOWN)
			{
				keyBits |= DOWN_PRESSED;
			}
			else if (key == KEY_NUM2 || gameAction == UP)
			{
				keyBits |= UP_PRESSED;
			}
			else if (key == KEY_NUM4 || gameAction == LEFT)
			{
				keyBits |= LEFT_PRESSED;
				keyBits &= ~RIGHT_PRESSED;
			}
			else if (key == KEY_NUM6 || gameAction == RIGHT)
			{
				keyBits |= RIGHT_PRESSED;
				keyBits &= ~LEFT_PRESSED;
			}
			else if (key == KEY_NUM5 || gameAction == FIRE)
			{
				keyBits |= FIRE_PRESSED;
			}
		}

		keyActive = true;
		updateKeyFlags(key);

		switch (screenState)
		{
			case 3: // main menu
				if (upKeyPressed)
				{
					// The top of the list is 0 when a save exists and 1 otherwise, so without a
					// save the continue row is skipped when wrapping. Example: no save, selection
					// 1, and up gives size - 1, which is 5.
					menuSelection = menuSelection > (hasSave ? 0 : 1) ? (menuSelection - 1) : (menuItems.size() - 1);
					resetKeyState();
				}
				else if (downKeyPressed)
				{
					menuSelection = menuSelection < (menuItems.size() - 1) ? (menuSelection + 1) : (hasSave ? 0 : 1);
					resetKeyState();
				}
				else if (fireKeyPressed)
				{
					// Row 0 loads the saved game. The next test is a separate if rather than
					// else-if, so loading goes on to the shared resetKeyState below.
					if (menuSelection == 0)
					{
						stopMusic();
						loadGame();
					}
					if (menuSelection == 1)
					{
						stopMusic();
						level = 0;
						newGame();
					}
					else if (menuSelection == 2)
					{
						textLines = null;
						System.gc();
						loadTextFile("/ins.d");
						// Reserves two rows of lineHeight + 1 for the title and bottom tabs, plus
						// one more row. With lineHeight 12: (160 - 26) / 13 - 1 = 9 lines per
						// page.
						linesPerPage = (160 - (lineHeight + 1) * 2) / (lineHeight + 1) - 1;
						int maxWidth = 128 - 26;

						String text = textBuffer.toString();

						char[] chars = text.toCharArray();
						Vector lines = new Vector();
						int start = 0;
						int last = 0;
						int max = chars.length;

						// Word-wraps the text into lines narrower than maxWidth.
						for (int i = 0; i < max; i++)
						{
							if (chars[i] != ' ' && chars[i] != '\n')
								continue;

							int width = font.charsWidth(chars, start, i - start);
							if (width < maxWidth)
							{
								if (chars[i] == '\n')
								{

									lines.addElement(new String(chars, start, i - start));
									start = i + 1;
									last = start;
								}
								else
								{
									last = i;
								}
							}
							else
							{
								// The text is now too wide, so the line ends at the last break
								// that fitted, and the next line starts just after it.
								lines.addElement(new String(chars, start, last - start));

								start = last + 1;
								last = i;
								if (chars[i] == '\n')
								{
									// Stepping back makes the loop examine this newline again
									// against the new shorter line, so it still ends a line.
									i--;
								}
							}
						}
						// Handles text after the last break. If it is too wide, it is split once
						// at the last remembered space.
						if (start < max)
						{
							int width = font.charsWidth(chars, start, chars.length - start);
							if (width < maxWidth)
							{
								lines.addElement(new String(chars, start, max - start));
							}
							else
							{
								lines.addElement(new String(chars, start, last - start));

								lines.addElement(new String(chars, last + 1, chars.length - last - 1));

							}
						}

						System.gc();
						textLines = lines;
						// Ceiling division. For example, 20 lines at 9 per page gives 2 + 1 = 3
						// pages.
						pageCount = (textLines.size() / linesPerPage) + ((textLines.size() % linesPerPage) > 0 ? 1 : 0);
						pageIndex = 0;
						screenState = 11;
					}
					else if (menuSelection == 3)
					{
						screenState = 8;
					}
					else if (menuSelection == 4)
					{
						// State 0 makes run and paint do nothing while ListMenu has the display.
						// returnToTitle brings the screen back.
						screenState = 0;

						createMenu();
						Display.getDisplay(MainMidlet.midlet).setCurrent(menu);
						menu.show();
						Thread.yield();
					}
					else if (menuSelection == 5)
					{

						screenState = 0;
						MainMidlet.quit();
					}
					// After quit or the ListMenu hand-off the state is 0, so the key flags are
					// left as they are.
					if (screenState != 0)
						resetKeyState();
				}
				break;
			case 8: // options
			case 18: // options opened from the pause menu
				if (upKeyPressed)
				{
					// Five option rows: 0 vibration, 1 music on/off, 2 music volume, 3 sound
					// on/off, 4 sound volume. This is the order drawOptionsScreen paints them in.
					optionsSelection = optionsSelection > 0 ? (optionsSelection - 1) : 4;
					resetKeyState();
				}
				if (downKeyPressed)
				{
					optionsSelection = optionsSelection < 4 ? (optionsSelection + 1) : 0;
					resetKeyState();
				}
				if (rightKeyPressed)
				{
					if (optionsSelection == 1)
					{
						musicEnabled = !musicEnabled;
						if (!musicEnabled)
						{
							stopMusic();
						}
						else
						{
							// From the pause menu the game is in progress, so turning music back
							// on does not start the menu tune.
							if (screenState != 18)
								startMenuMusic();
						}
					}
					if (optionsSelection == 2)
					{
						// Volumes change in steps of 5, and the check is made before the step.
						// From 95 right gives 100, and from 100 it stays at 100.
						if (musicVolume < 100)
							musicVolume += 5;
						setMusicVolume(musicVolume);
					}
					if (optionsSelection == 3)
					{
						soundEnabled = !soundEnabled;
						// Toggling or changing sound stops the music and plays effect /b.wav at
						// the current volume through restartMusic.
						restartMusic();
					}
					if (optionsSelection == 4)
					{
						if (volume < 100)
							volume += 5;
						restartMusic();
					}
					if (optionsSelection == 0)
					{
						vibrationEnabled = !vibrationEnabled;
						if (vibrationEnabled)
						{
							vibrate(200);
						}
					}
					resetKeyState();
				}
				if (leftKeyPressed)
				{
					if (optionsSelection == 1)
					{
						musicEnabled = !musicEnabled;
						if (!musicEnabled)
						{
							stopMusic();
						}
						else
						{
							if (screenState != 18)
								startMenuMusic();
						}
					}
					if (optionsSelection == 2)
					{
						if (musicVolume > 0)
							musicVolume -= 5;
						setMusicVolume(musicVolume);
					}
					if (optionsSelection == 3)
					{
						soundEnabled = !soundEnabled;
					}
					if (optionsSelection == 4)
					{
						if (volume > 0)
							volume -= 5;
						restartMusic();
					}
					if (optionsSelection == 0)
					{
						vibrationEnabled = !vibrationEnabled;
					}
					resetKeyState();
				}
				if (fireKeyPressed)
				{
					if (optionsSelection == 0)
					{
						vibrationEnabled = !vibrationEnabled;
						if (vibrationEnabled)
						{
							vibrate(200);
						}
					}
					if (optionsSelection == 1)
					{
						musicEnabled = !musicEnabled;
						if (!musicEnabled)
						{
							stopMusic();
						}
						else
						{
							if (screenState != 18)
								startMenuMusic();
						}
					}
					if (optionsSelection == 3)
					{
						soundEnabled = !soundEnabled;
					}
					resetKeyState();
				}
				if (leftSoftPressed)
				{
					// discard the changes by reloading the stored options
					stopMusic();
					// Reloading the record throws away changes made on this screen. setMusicVolume
					// has already applied any new music volume, but stopMusic ends that player.
					loadOptions();
					if (screenState == 8)
					{
						menuSelection = 3;
						showMainMenu();
					}
					if (screenState == 18)
					{
						showPauseScreen();
					}
					resetKeyState();
				}
				if (rightSoftPressed)
				{
					// Stores the current values as record 1 of store "A". Volume changes take
					// effect at once, and only this step makes them persistent.
					saveOptions();

					if (screenState == 8)
					{
						menuSelection = 3;
						showMainMenu();
					}
					if (screenState == 18)
					{
						showPauseScreen();
					}
				}
				break;
			case 11: // instructions
				if (downKeyPressed)
				{
					if (pageIndex < pageCount - 1)
					{
						pageIndex++;
						resetKeyState();
					}
				}
				else if (upKeyPressed)
				{
					if (pageIndex > 0)
					{
						pageIndex--;
						resetKeyState();
					}
				}
				else if (fireKeyPressed || leftSoftPressed)
				{
					menuSelection = 2;
					showMainMenu();

					resetKeyState();
				}
				break;
			case 17: // pause menu
				if (upKeyPressed)
				{
					// The pause list wraps in both directions over its four entries.
					menuSelection = menuSelection > 0 ? (menuSelection - 1) : (pauseMenuItems.size() - 1);
					resetKeyState();
				}
				if (downKeyPressed)
				{
					menuSelection = menuSelection < (pauseMenuItems.size() - 1) ? (menuSelection + 1) : 0;
					resetKeyState();
				}
				if (fireKeyPressed)
				{
					if (menuSelection == 0)
					{
						// Resume only switches back to state 5. The level state was never reset
						// while paused.
						screenState = 5;
						repaint();
					}
					if (menuSelection == 1)
					{
						System.gc();
						level = 0;
						newGame();
						repaint();
					}
					if (menuSelection == 2)
					{
						screenState = 18;
						repaint();
					}
					if (menuSelection == 3)
					{
						// Saves before leaving. showMainMenu then re-reads the store, so the
						// continue row appears and is selected when the save succeeded.
						saveGame();
						System.gc();
						stopMusic();
						showMainMenu();
						menuSelection = hasSave ? 0 : 1;
					}
					resetKeyState();
				}

				break;
		}

		// Flags are recomputed from the raw key, and the state may have just changed in the switch
		// above. If resetKeyState ran, gameAction is still 9999, so only number keys and soft keys
		// can match here.
		updateKeyFlags(key);
		switch (screenState)
		{
			case 5: // playing
				if (leftSoftPressed || rightSoftPressed)
				{
					showPauseScreen();
					return;
				}
				break;
			case 6: // level completed
				if (rightSoftPressed || fireKeyPressed)
				{
					// Continues with the next level. level was already increased when its last
					// coin was taken.
					showGameScreen();
					repaint();
					return;
				}
				break;
			case 12: // life lost
				if (fireKeyPressed)
				{
					// Rebuilds the current level from scratch with fresh blocks, player position,
					// coin and three enemies. Score and remaining lives carry over.
					setupLevel();
					screenState = 5;
					resetKeyState();
					return;
				}
				break;
			case 13: // ready
				if (fireKeyPressed)
				{
					screenState = 5;
					resetKeyState();
					return;
				}
				break;
			case 15: // game over
				if (rightSoftPressed)
				{
					System.gc();
					// A ListMenu is created only to ask whether the score qualifies. If it does
					// not, the menu is dropped straight away.
					createMenu();
					if (menu.isHighScore(score))
					{
						menu.showEntryDialog(score);
						Display.getDisplay(MainMidlet.midlet).setCurrent(menu);
						menu.show();
						Thread.yield();
					}
					else
					{
						menu = null;
						System.gc();
					}
					showMainMenu();
					menuSelection = hasSave ? 0 : 1;
				}
				break;
		}
	}

	/**
	 * Each flag needs keyActive. Direction and fire flags also match the stored gameAction, but
	 * the diagonal flags match only their number keys. The soft-key test uses the
	 * non-short-circuit &, with the same result as &&.
	 */
	private void updateKeyFlags(int key)
	{
		leftSoftPressed = Math.abs(key) == 6 & keyActive;
		rightSoftPressed = Math.abs(key) == 7 & keyActive;
		fireKeyPressed = (keyActive && (key == KEY_NUM5 || gameAction == FIRE));
		leftKeyPressed = ((key == KEY_NUM4 || gameAction == LEFT) & keyActive);
		rightKeyPressed = ((key == KEY_NUM6 || gameAction == RIGHT) & keyActive);
		upKeyPressed = ((key == KEY_NUM2 || gameAction == UP) & keyActive);
		downKeyPressed = ((key == KEY_NUM8 || gameAction == DOWN) & keyActive);
		upLeftKeyPressed = (key == KEY_NUM1 & keyActive);
		upRightKeyPressed = (key == KEY_NUM3 & keyActive);
		downLeftKeyPressed = (key == KEY_NUM7 & keyActive);
		downRightKeyPressed = (key == KEY_NUM9 & keyActive);
	}

	/**
	 * Clears the bits this key set. A diagonal release keeps keyActive true, so its one-shot flags
	 * stay on for the run loop until another key event. Any other release makes every one-shot
	 * flag false.
	 */
	protected final void keyReleased(int key)
	{
		gameAction = 9999;
		if (Math.abs(key) != 6 && Math.abs(key) != 7)
		{
			gameAction = getGameAction(key);
		}
		if (key == KEY_NUM9)
		{

			keyBits = keyBits & ~DOWN_PRESSED & ~RIGHT_PRESSED;
			keyActive = true;
		}
		else if (key == KEY_NUM3)
		{
			keyBits = keyBits & ~UP_PRESSED & ~RIGHT_PRESSED;
			keyActive = true;
		}
		else if (key == KEY_NUM7)
		{
			keyBits = keyBits & ~DOWN_PRESSED & ~LEFT_PRESSED;
			keyActive = true;
		}
		else if (key == KEY_NUM1)
		{
			keyBits = keyBits & ~UP_PRESSED & ~LEFT_PRESSED;
			keyActive = true;
		}
		else
		{
			if (key == KEY_NUM8 || gameAction == DOWN)
			{
				keyBits &= ~DOWN_PRESSED;
			}
			else if (key == KEY_NUM2 || gameAction == UP)
			{
				keyBits &= ~UP_PRESSED;
			}
			else if (key == KEY_NUM4 || gameAction == LEFT)
			{
				keyBits &= ~LEFT_PRESSED;
			}
			else if (key == KEY_NUM6 || gameAction == RIGHT)
			{
				keyBits &= ~RIGHT_PRESSED;
			}
			else if (key == KEY_NUM5 || gameAction == FIRE)
			{
				keyBits &= ~FIRE_PRESSED;
			}
			keyActive = false;
		}

		switch (screenState)
		{
			case 1:
			case 2:
			case 16:
				// Forces keyActive so the release of fire counts as a press and skips the
				// remaining delay on splash and loading screens.
				keyActive = true;
				updateKeyFlags(key);
				if (fireKeyPressed)
				{
					delayTimer = 0;
				}
				break;

			case 19: // sound prompt
				// The soft key with absolute code 7 turns music and sound off, and code 6 turns
				// both on. Either choice is saved and moves to state 1. Any other key leaves the
				// prompt showing.
				if (Math.abs(key) == 7)
				{
					musicEnabled = false;
					soundEnabled = false;
					saveOptions();
					screenState = 1;
				}
				if (Math.abs(key) == 6)
				{
					musicEnabled = true;
					soundEnabled = true;
					saveOptions();
					screenState = 1;
				}
				resetKeyState();

				if (screenState == 1)
				{
					// The frame loop is started only here, once the prompt is answered. The
					// constructor never starts it.
					gameThread = new Thread(this);
					gameThread.start();
				}
				break;
		}

		updateKeyFlags(key);
	}

	public final void run()
	{
		// Busy-waits with yield until 30 ms have passed since the last frame. Frames are also
		// skipped while this canvas is not the current displayable, for example while ListMenu is
		// shown.
		while (gameThread == Thread.currentThread())
		{
			Thread.yield();
			if (lastFrameTime == 0L)
				lastFrameTime = System.currentTimeMillis();
			if (System.currentTimeMillis() - lastFrameTime < 30L || Display.getDisplay(MainMidlet.midlet).getCurrent() != this)
				continue;

			switch (screenState)
			{
				case 1:
					// 3000 ms at 30 ms per frame is 100 frames before the next image is loaded.
					if (delayTimer > 0)
					{
						delayTimer -= 30;
						break;
					}

					splashImage = null;
					System.gc();
					splashImage = loadImage("/l.png");
					screenState = 2;
					delayTimer = 3000;
					repaint();
					break;

				case 2:
					if (delayTimer > 0)
					{
						delayTimer -= 30;
						break;
					}

					splashImage = null;
					System.gc();
					splashImage = loadImage("/s.png");
					screenState = 16;
					delayTimer = 3000;
					repaint();
					break;

				case 5:
				{
					// Enemies move first. If they cost a life, screenState is no longer 5, and
					// every later play step in this frame is skipped.
					moveEnemies();

					if (screenState == 5)
					{
						System.out.println("update player");
						leftHeld = (keyBits & LEFT_PRESSED) != 0;
						rightHeld = (keyBits & RIGHT_PRESSED) != 0;
						upHeld = (keyBits & UP_PRESSED) != 0;
						downHeld = (keyBits & DOWN_PRESSED) != 0;

						int speed = 2;

						// Bonus 3 raises the step from 2 to 4 pixels per frame.
						if (bonusTimer > 0 && bonusType == 3)
						{
							speed += 2;
						}

						int newX = playerX;
						int newY = playerY;

						if (animFrame < 2)
						{
							animFrame++;
						}
						else
						{
							animFrame = 0;
						}

						Sprite playerAnim = playerSprite;

						// Diagonals are checked before single directions. The base frames 0, 3, 6,
						// 9, 12, 15, 18 and 21 give eight directions with three frames each, which
						// fills the 8 by 3 sheet. Diagonals also accept the one-shot number-key
						// flags, so a diagonal held on 1, 3, 7 or 9 keeps moving.
						if ((leftHeld && upHeld) || upLeftKeyPressed)
						{
							newX -= speed;
							newY -= speed;
							playerAnim.setFrame(3 + animFrame);
						}
						else if ((leftHeld && downHeld) || downLeftKeyPressed)
						{
							newX -= speed;
							newY += speed;
							playerAnim.setFrame(18 + animFrame);
						}
						else if ((downHeld && rightHeld) || downRightKeyPressed)
						{
							newX += speed;
							newY += speed;
							playerAnim.setFrame(21 + animFrame);
						}
						else if ((rightHeld && upHeld) || upRightKeyPressed)
						{
							newX += speed;
							newY -= speed;
							playerAnim.setFrame(9 + animFrame);
						}
						else if (leftHeld)
						{
							newX -= speed;
							playerAnim.setFrame(0 + animFrame);
						}
						else if (downHeld)
						{
							newY += speed;
							playerAnim.setFrame(15 + animFrame);
						}
						else if (rightHeld)
						{
							newX += speed;
							playerAnim.setFrame(12 + animFrame);
						}
						else if (upHeld)
						{
							newY -= speed;
							playerAnim.setFrame(6 + animFrame);
						}

						updatePlayerBox(newX, newY);

						// A blocked move is dropped whole, so the player does not slide along a
						// wall. The box stays at the refused position until the next frame.
						if (!isBlocked(newX, newY))
						{
							playerX = newX;
							playerY = newY;
						}
					}

					if (screenState == 5 && bombX != -1979)
					{
						// The frame counter runs -2, -1, 0, 1, 2 and repeats, so Math.abs gives 2,
						// 1, 0, 1, 2. The sprite swings back and forth instead of jumping from the
						// last frame to the first.
						if (bombFrame < 2)
							bombFrame++;
						else
							bombFrame = -2;
						bombSprite.setFrame(Math.abs(bombFrame));
						if (bombBox.intersects(playerBox))
						{
							spawnParticles(bombX, bombY, 6531552, 12);
							// The bomb's kind becomes the active bonus for 200 frames, about six
							// seconds at 30 ms per frame, and any earlier bonus is replaced.
							// bombBox keeps the pickup position, which drawGame uses to place the
							// bonus label.
							bombX = -1979;
							bonusType = bombKind;
							bonusTimer = 200;
							restartMusic();
							addScore(30);
						}
					}

					if (screenState == 5)
					{
						stateTimer += 30L;

						if (coinFrame < 2)
						{
							coinFrame++;
						}
						else
						{
							coinFrame = -2;
						}
						coinSprite.setFrame(Math.abs(coinFrame));

						// Collecting the last coin ends the level. Any other coin scores, respawns
						// the coin, adds an enemy and advances the bomb cooldown.
						if (coinBox.intersects(playerBox))
						{
							spawnParticles(coinX, coinY, 16777215, 12);

							ballsLeft--;
							hudDirty = true;

							if (ballsLeft == 0)
							{
								System.gc();
								level++;
								screenState = 6;
								showLevelMessage = false;
								// every third level grants an extra life
								if ((level + 1) % 3 == 0 && lives < 3)
								{
									lives++;
									showLevelMessage = true;
								}
								playMusic("/mlc.mid", 1);
								stateTimer = 0L;
								repaint();
							}
							else
							{
								// Both time checks apply in turn. Taken within 3000 ms, 5 becomes
								// 20 and then 40; between 3000 and 6000 ms it becomes 10; later it
								// stays 5. Bonus 2 doubles each of these.
								int mult = 5;
								if (bonusTimer > 0 && bonusType == 2)
									mult = 10;
								if (stateTimer <= 3000L)
									mult <<= 2;
								if (stateTimer <= 6000L)
									mult <<= 1;

								stateTimer = 0L;
								addScore(mult);
								// Music is stopped here before the pickup effect plays.
								stopMusic();
								playSound(0, 0, 0);
								spawnCoin();
								spawnEnemy();
								spawnBomb();
							}
						}
					}

					// The bonus counts down only in frames where play continued, so it pauses on
					// banner screens.
					if (screenState == 5 && bonusTimer > 0)
						bonusTimer--;

					updateParticles();
					repaint();
					break;
				}

				case 13:
					repaint();
					break;

				case 16:
					// Images are loaded only once. Later visits to state 16 only count down the
					// delay. Before each image, paint is forced so the progress bar tracks
					// loadIndex. A missing image leaves null in its slot.
					if (!imagesLoaded)
					{
						startMenuMusic();
						byte[] assetIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
						imageCount = assetIds.length;
						for (int i = 0; i < imageCount; i++)
						{
							loadIndex = i;
							repaint();
							serviceRepaints();
							System.gc();
							try
							{
								images[assetIds[i]] = Image.createImage("/" + assetIds[i] + ".png");
							}
							catch (Exception e)
							{
							}
						}

						imagesLoaded = true;
						sprites = new Sprite[50];
						spriteX = new int[50];
						spriteY = new int[50];
						spriteZ = new int[50];
						spriteFrame = new int[50];
						// The sheets are cut into equal frames: the player sheet into 8 by 3,
						// enemy, coin and bomb into 3 by 1, and blocks into a single frame.
						playerSprite = createSprite(images[1], 8, 3);
						playerHalfW = playerSprite.getWidth() / 2;
						playerHalfH = playerSprite.getHeight() / 2;
						playerRadius = playerSprite.getHeight() / 3;
						enemySprite = createSprite(images[2], 3, 1);
						enemyHalfW = enemySprite.getWidth() / 2;
						enemyHeight = enemySprite.getHeight();
						enemyHalfH = enemySprite.getHeight() / 2;
						coinSprite = createSprite(images[3], 3, 1);
						coinWidth = coinSprite.getWidth();
						coinHalfW = coinSprite.getWidth() / 2;
						coinHalfH = coinSprite.getHeight() / 2;
						bombSprite = createSprite(images[4], 3, 1);
						bombHalfW = bombSprite.getWidth() / 2;
						bombHalfH = bombSprite.getHeight() / 2;
						blockSprite = createSprite(images[6], 1, 1);
						// The block height is chosen from a fixed table keyed by the block image's
						// width, with 8 for widths not in the table.
						switch (blockWidth = blockSprite.getWidth())
						{
							case 9:
								blockHeight = 5;
								break;
							case 11:
								blockHeight = 8;
								break;
							case 16:
								blockHeight = 13;
								break;
							case 27:
								blockHeight = 20;
								break;
							case 38:
								blockHeight = 29;
								break;
							default:
								blockHeight = 8;
								break;
						}
						blockSpanWidth = blockWidth;
						playerSpriteWidth = playerSprite.getWidth();
						bonusTimer = 0;
						lifeIconWidth = images[7].getWidth();
						ballIconWidth = images[8].getWidth();
						// The digit image holds ten glyphs side by side, so each glyph is one
						// tenth of its width.
						digitWidth = images[0].getWidth() / 10;
						digitHeight = images[0].getHeight();
					}

					if (delayTimer > 0)
					{
						delayTimer -= 30;
						break;
					}
					showMainMenu();
					// Skips the timestamp update at the bottom of the loop.
					continue;

				default:
					break;
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Emits twelve particles, each taking the first free pool slot. Particles that find no slot
	 * are dropped. Each one has size 2 and lives 5 to 9 frames.
	 */
	private static void spawnParticles(int x, int y, int color, int size)
	{
		for (int k = 11; k >= 0; k--)
		{
			// randomOffset(4) gives -3 to 3, so velocities are -24 to 24 in steps of 8.
			// Acceleration has the same sign as the velocity, so particles speed up outward. A
			// particle with velocity 0 gets acceleration -1 and drifts up or left.
			int vx = randomOffset(4) << 3;
			int vy = randomOffset(4) << 3;
			int accY = vy <= 0 ? -1 : 1;
			int accX = vx <= 0 ? -1 : 1;
			for (int idx = 0; idx < particleX.length; idx++)
			{
				if (particleX[idx] != -1979)
				{
					continue;
				}
				particleX[idx] = x;
				particleY[idx] = y;
				particleVelX[idx] = vx;
				particleVelY[idx] = vy;
				particleAccX[idx] = accX;
				particleAccY[idx] = accY;
				particleSize[idx] = 2;
				particleColor[idx] = color;
				particleLife[idx] = 5 + randomInt(5);
				break;
			}
		}
	}

	private void drawBackground(Graphics g)
	{
		// Sets the panel margins used by every later panel draw: 5 pixels from the left, and a
		// width of 128 - 10.
		panelX = 5;
		panelInset = panelX << 1;
		g.setClip(0, 0, 128, 160);
		g.setColor(2056969);
		g.fillRect(0, 0, 128, 160);

		if (splashImage != null)
		{
			g.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void drawRow(Graphics g, String tag, int y, int x, int pixels)
	{
		// The tag is upper-cased and framed by colons, followed by 48 more colons. The clip set
		// here cuts the run of colons at the panel's right edge.
		g.setClip(x, 0, pixels, 160);
		textBuffer.setLength(0);
		textBuffer.append(":");
		textBuffer.append(tag.toUpperCase());
		for (int i = 0; i < 48; i++)
		{
			textBuffer.append(":");
		}
		g.setColor(7325243);
		g.setFont(font);
		drawLeftText(textBuffer.toString(), y + 1, g);
	}

	private void drawRow(Graphics g, String tag, int y)
	{
		drawRow(g, tag, y, panelX, 128 - panelInset);
	}

	private static void drawCenteredText(String s, int y, Graphics g)
	{
		// Centres the text within the current clip rectangle, so callers must set the clip first.
		g.drawString(s, g.getClipX() + (g.getClipWidth() - font.stringWidth(s)) / 2, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawBanner(Graphics g, String s)
	{
		g.setClip(0, 0, 128, 160);
		g.setColor(16730112);
		// The strip is centred vertically on the 160-pixel screen with one pixel of padding above
		// and below the text.
		g.fillRect(0, (160 - lineHeight) / 2 - 1, 128, lineHeight + 2);
		g.setColor(16777215);
		drawCenteredText(s.toLowerCase(), (160 - lineHeight) / 2, g);
		g.setColor(0);
		g.drawRect(0, (160 - lineHeight) / 2 - 1, 128 - 1, lineHeight + 2);
	}

	/**
	 * The fill and outline span the panel, and the text is centred in the clip the caller left.
	 * Both branches end with white text, so only the fill colour shows the selection.
	 */
	private void drawHighlightRow(Graphics g, String s, int y, boolean highlight)
	{
		if (highlight)
		{
			g.setColor(16730112);
			g.fillRect(panelX, y - 1, 128 - panelInset, lineHeight + 1);
			g.setColor(16777215);
		}
		else
		{
			g.setColor(7325243);
			g.fillRect(panelX, y - 1, 128 - panelInset, lineHeight + 1);
			g.setColor(16777215);
		}
		drawCenteredText(s.toLowerCase(), y, g);
		g.setColor(2056969);
		g.drawRect(panelX, y - 1, 128 - panelInset, lineHeight + 1);
	}


	/**
	 * The label is drawn at the left of the panel and the value at the right, both inside the clip
	 * set here.
	 */
	private void drawLabelValueRow(Graphics g, String label, String value, int y, boolean current)
	{
		g.setClip(panelX, 0, 128 - panelInset, 160);
		g.setColor(16777215);
		if (current)
		{
			g.setColor(16730112);
			g.fillRect(panelX, y - 1, 128 - panelInset, lineHeight + 1);
			g.setColor(16777215);
		}
		drawLeftText(label.toLowerCase(), y, g);
		g.setClip(panelX, 0, 128 - panelInset, 160);
		drawRightText(value.toLowerCase(), y, g);
		g.setColor(2056969);
		g.drawRect(panelX, y - 1, 128 - panelInset, lineHeight + 1);
		g.setColor(16777215);
	}

	private void drawOptionsScreen(Graphics g)
	{
		int itemH = lineHeight + 1;
		drawTitleTab(g);
		drawSideTab(g, loadText("15"), false);
		g.setClip(panelX, 0, 128 - panelX, 160);
		// Six rows: a title row and five settings, centred vertically.
		int panelH = 6 * itemH;
		int py = (160 - panelH) / 2;
		g.setColor(0);
		g.fillRect(panelX, py, 128 - panelInset + 4, panelH + 4);
		g.setColor(7325243);
		g.fillRect(panelX, py, 128 - panelInset, panelH);
		g.setColor(2056969);
		g.fillRect(panelX, py, 128 - panelInset, itemH);
		drawRow(g, loadText("4"), py);
		int y = py + itemH;
		// A row is current when its y lies in [selectionTop, selectionBottom]. Because rows are
		// itemH apart, only the row at index optionsSelection falls in that window.
		int selectionTop = y + optionsSelection * itemH - 1;
		int selectionBottom = selectionTop + itemH;
		g.setColor(16777215);
		drawLabelValueRow(g, loadText("10"), vibrationEnabled ? loadText("17") : loadText("18"), y, y >= selectionTop && y <= selectionBottom);
		y += itemH;
		drawLabelValueRow(g, loadText("11"), musicEnabled ? loadText("17") : loadText("18"), y, y >= selectionTop && y <= selectionBottom);
		y += itemH;
		drawLabelValueRow(g, loadText("12"), new StringBuffer().append(musicVolume).append("%").toString(), y, y >= selectionTop && y <= selectionBottom);
		y += itemH;
		drawLabelValueRow(g, loadText("13"), soundEnabled ? loadText("17") : loadText("18"), y, y >= selectionTop && y <= selectionBottom);
		y += itemH;
		drawLabelValueRow(g, loadText("14"), new StringBuffer().append(volume).append("%").toString(), y, y >= selectionTop && y <= selectionBottom);
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.drawRect(panelX, py, 128 - panelInset + 4, panelH + 4);
	}

	/**
	 * Draws the HUD, the field backdrop, particles and depth-sorted sprites, and a rising label
	 * for a fresh bonus. It reads the shared play state but does not change it.
	 */
	private void drawGame(Graphics g)
	{
		int hudTop = playAreaTop;
		int hudMid = (hudTop - digitHeight) / 2;
		if (hudDirty)
		{
			g.setClip(0, 0, 128, hudTop);
			g.setColor(9825372);
			g.fillRect(0, 0, 128, hudTop);
			g.setColor(12345092);
			g.fillRect(0, 0, 128, 1);
			g.fillRect(0, hudTop - 1, 128, 1);
			g.setColor(217964405);
			g.fillRect(0, 1, 128, 1);
			for (int k = 0; k < lives; k++)
			{
				g.drawImage(images[7], lifeIconWidth / 2 + k * (lifeIconWidth + 1), hudTop / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			// The ball icon is placed left of a column nine digits from the right edge. The ball
			// count is zero-padded to two digits, so 7 is drawn as 07.
			int col1 = 128 - 9 * digitWidth;
			g.drawImage(images[8], col1 - ballIconWidth, hudTop / 2, Graphics.HCENTER | Graphics.VCENTER);
			textBuffer.setLength(0);
			textBuffer.append(ballsLeft);
			int len = textBuffer.length();
			if (len < 2)
			{
				for (len = 2 - len; --len >= 0;)
				{
					textBuffer.insert(0, 0);
				}
			}
			drawDigits(textBuffer.toString(), col1, hudMid, g);
			textBuffer.setLength(0);
			textBuffer.append(score);
			// The score is right-aligned with one digit's width of margin. A 3-digit score starts
			// at 128 - 4 * digitWidth.
			col1 = 128 - (textBuffer.length() + 1) * digitWidth;
			drawDigits(textBuffer.toString(), col1, hudMid, g);
			hudDirty = false;
		}
		// This draws outside the HUD redraw block, so it repaints every frame. It shows the bonus
		// time left as a bar along the top line: 100 of 200 frames gives a 64-pixel bar.
		if (bonusTimer > 0)
		{
			g.setColor(3026478);
			g.fillRect(0, 0, 128, 1);
			g.setColor(4259648);
			g.fillRect(0, 0, bonusTimer * 128 / 200, 1);
		}
		// The solid field image made in setupLevel covers the play area and erases the last
		// frame's sprites.
		g.setClip(0, hudTop, 128, 160);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < particleX.length; ++i)
			if (particleX[i] != -1979)
			{
				g.setColor(particleColor[i]);
				int half = particleSize[i] / 2;
				g.fillRect(particleX[i] - half, particleY[i] - half, particleSize[i], particleSize[i]);
			}

		// The draw list is emptied and refilled every frame, which keeps occupied slots packed
		// from 0 as sortSprites and getSlot expect.
		for (int i = 0; i < sprites.length; i++)
			sprites[i] = null;
		clearSlots(spriteX);
		clearSlots(spriteY);
		clearSlots(spriteZ);
		clearSlots(spriteFrame);
		for (int block = 29; block >= 0; block--)
		{
			if (blockX[block] != -1979)
			{
				// Each sprite's sort key is its lower edge: block y plus blockWidth, bomb and coin
				// centre plus half height, player y plus twice the radius.
				addSprite(blockSprite, blockX[block], blockY[block], blockY[block] + blockWidth, 0);
			}
		}
		if (bombX != -1979)
		{
			addSprite(bombSprite, bombX - bombHalfW, bombY - bombHalfH, bombY + bombHalfH, bombSprite.getFrame());
		}
		addSprite(coinSprite, coinX - coinHalfW, coinY - coinHalfH, coinY + coinHalfH, coinSprite.getFrame());
		addSprite(playerSprite, playerX - playerHalfW, playerY - playerHalfH, playerY + (playerRadius << 1), playerSprite.getFrame());
		int bonusFrame = 0;

		// Enemy frame 0 is the default. Bonus 1 shows frame 1 and bonus 2 shows frame 2, each
		// blinking with frame 0 on alternate frames during its last 50.
		if (bonusTimer > 0)
		{
			if (bonusType == 1)
			{
				bonusFrame = 1;
				if (bonusTimer <= 50)
				{
					bonusFrame = bonusTimer % 2;
				}
			}
			if (bonusType == 2)
			{
				bonusFrame = 2;
				if (bonusTimer <= 50)
				{
					bonusFrame = bonusTimer % 2;
					if (bonusFrame == 1)
					{
						bonusFrame = 2;
					}
				}
			}
		}
		for (int i = enemyX.length - 1; i >= 0; i--)
		{
			if (enemyX[i] != -1979)
			{
				addSprite(enemySprite, enemyX[i] - enemyHalfW, enemyY[i] - enemyHalfH, enemyY[i] + enemyHeight, bonusFrame);
			}
		}
		sortSprites(sprites, spriteX, spriteY, spriteZ, spriteFrame, 0, countNonNull(sprites) - 1);
		int count = countNonNull(sprites);
		for (int k = 0; k < count; k++)
		{
			// find the k-th occupied sprite slot
			Sprite sprite = null;
			int nonNull = 0;
			for (int i = 0; i < sprites.length; i++)
			{
				if (sprites[i] != null)
				{
					if (nonNull == k)
					{
						sprite = sprites[i];
						break;
					}
					nonNull++;
				}
			}
			// The k-th sprite in slot order is paired with the k-th value of each array. After the
			// sort both are in z order, because all arrays were swapped together.
			sprite.setPosition(getSlot(spriteX, k), getSlot(spriteY, k));
			sprite.setFrame(getSlot(spriteFrame, k));
			sprite.paint(g);
		}

		// For the first 40 frames of a bonus, a text label is drawn. It rises from bombBox by up
		// to 20 pixels: labelRise is 0 at timer 200 and 20 at timer 160.
		if (bonusTimer >= 160)
		{
			g.setClip(0, 10, 128, 160);
			int labelRise = (40 - (bonusTimer - 160)) / 2;

			if (bonusType == 0)
			{
				g.setColor(2064159);
				g.drawString(loadText("30"), bombBox.x - 5, bombBox.y - labelRise, Graphics.TOP | Graphics.LEFT);
			}
			if (bonusType == 1)
			{
				g.setColor(2064159);
				g.drawString(loadText("31"), bombBox.x - 5, bombBox.y - labelRise, Graphics.TOP | Graphics.LEFT);
			}
			if (bonusType == 2)
			{
				g.setColor(0xFF0000);
				g.drawString(loadText("32"), bombBox.x - 5, bombBox.y - labelRise, Graphics.TOP | Graphics.LEFT);
			}
			if (bonusType == 3)
			{
				g.setColor(0xFF0000);
				g.drawString(loadText("33"), bombBox.x - 5, bombBox.y - labelRise, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws in three passes. The first paints the game field for play and its overlays, the second
	 * adds menu panels on top (pause and options over the field), and the third handles splash,
	 * loading and prompt screens.
	 */
	public final void paint(Graphics g)
	{
		g.setFont(font);

		switch (screenState)
		{
			case 5:
			case 17:
			case 18:
				drawGame(g);
				break;

			case 6:
				drawGame(g);
				g.setClip(0, 0, 128, 160);
				g.setColor(7829367);
				g.fillRect(0, (160 - lineHeight) / 2 - 1, 128, lineHeight + 2);
				g.setColor(16777215);
				drawBanner(g, loadText("22"));
				if (showLevelMessage)
				{
					drawHighlightRow(g, loadText("34"), 80 + lineHeight + 5, false);
				}
				g.setColor(16777215);
				break;

			case 12:
				drawGame(g);
				drawBanner(g, loadText("29"));
				break;

			case 13:
				drawGame(g);
				drawBanner(g, loadText("21"));
				break;

			case 15:
				drawGame(g);
				g.setClip(0, 0, 128, 160);
				drawBanner(g, loadText("23"));
				textBuffer.setLength(0);
				textBuffer.append(loadText("3"));
				drawSideTab(g, textBuffer.toString().toLowerCase(), false);
				break;

			default:
				break;
		}

		switch (screenState)
		{
			case 3:
			{
				drawBackground(g);
				int itemCount = menuItems.size();
				int rowH = lineHeight + 1;
				// One extra row holds the title. Without a save, the hidden row 0 is subtracted.
				// With lineHeight 12 and a save: 6 * 13 + 13 = 91 pixels, starting at y = (160 -
				// 91) / 2 = 34.
				int menuHeight = itemCount * rowH + rowH;
				menuHeight -= (hasSave ? 0 : rowH);
				int menuY = (160 - menuHeight) / 2;
				g.setColor(0);
				g.fillRect(panelX, menuY, 128 - panelInset + 4, menuHeight + 4);
				g.setColor(7325243);
				g.fillRect(panelX, menuY, 128 - panelInset, menuHeight);
				g.setColor(2056969);
				g.fillRect(panelX, menuY, 128 - panelInset, rowH);
				drawRow(g, "MENU", menuY);
				int y2 = menuY + rowH;
				g.setClip(0, 0, 128, 160);
				for (int i = 0; i < itemCount; i++)
				{
					// Row 0 is skipped without a save, so the visible rows stay packed under the
					// title.
					if (i < (hasSave ? 0 : 1))
					{
						continue;
					}
					drawHighlightRow(g, menuItems.elementAt(i).toString(), y2 + 1, i == menuSelection);
					y2 += rowH;
				}

				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.drawRect(panelX, menuY, 128 - panelInset + 4, menuHeight + 4);
				break;
			}

			case 8:
				drawBackground(g);
				drawOptionsScreen(g);
				break;

			case 11:
			{
				drawBackground(g);
				int startIndex = pageIndex * linesPerPage;
				int total = textLines.size();
				int lineH = lineHeight + 1;
				int margin = 5;
				int contentW = 128 - margin * 2;
				// A full page reserves one title row plus 2 pixels. On a short last page, the box
				// shrinks to fit the remaining lines and the title.
				int contentHeight = (linesPerPage + 1) * lineH + 2;
				int remaining = total - startIndex;
				if (remaining < linesPerPage)
				{
					contentHeight = (remaining + 1) * lineH;
				}
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(margin, margin, contentW + 4, contentHeight + 4);
				g.setColor(7325243);
				g.fillRect(margin, margin, contentW, contentHeight);
				g.setColor(2056969);
				g.fillRect(margin, margin, contentW, lineH);
				drawRow(g, loadText("5"), margin, margin, contentW);
				int textY = lineH + margin;
				g.setClip(0, 0, 128, 160);
				g.setColor(16777215);
				for (int i = startIndex; i < total && i < startIndex + linesPerPage; i++)
				{
					String line = (String) textLines.elementAt(i);
					drawCenteredText(line, textY + (i - startIndex) * lineH, g);
				}

				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.drawRect(margin, margin, contentW + 4, contentHeight + 4);
				drawTitleTab(g);
				if (pageCount > 1)
				{
					textBuffer.setLength(0);
					textBuffer.append(pageIndex + 1);
					textBuffer.append("/");
					textBuffer.append(pageCount);
					drawSideTab(g, textBuffer.toString(), false);
				}
				break;
			}

			case 17:
			{
				int pauseItems = pauseMenuItems.size() + 1;
				int pauseRowH = lineHeight + 1;
				int pauseHeight = pauseItems * pauseRowH;
				int pauseY = (160 - pauseHeight) / 2;
				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.fillRect(panelX, pauseY, 128 - panelInset + 4, pauseHeight + 4);
				g.setColor(7325243);
				g.fillRect(panelX, pauseY, 128 - panelInset, pauseHeight);
				g.setColor(2056969);
				g.fillRect(panelX, pauseY, 128 - panelInset, pauseRowH);
				drawRow(g, loadText("1"), pauseY);
				int y = pauseY + pauseRowH;
				for (int j = 0; j < pauseItems - 1; j++)
				{
					drawHighlightRow(g, pauseMenuItems.elementAt(j).toString(), y, j == menuSelection);
					y += pauseRowH;
				}

				g.setClip(0, 0, 128, 160);
				g.setColor(0);
				g.drawRect(panelX, pauseY, 128 - panelInset + 4, pauseHeight + 4);
				break;
			}

			case 18:
				drawOptionsScreen(g);
				break;

			default:
				break;
		}

		switch (screenState)
		{

			case 1:
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);

				if (splashImage != null)
				{
					g.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
				}

				break;

			case 16:
				g.setColor(6488113);
				g.fillRect(0, 0, 128, 160);
				if (splashImage != null)
				{
					g.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
				}

				// The bar shows progress up to the second-to-last image. With 9 images and
				// loadIndex 4, barW = 4 * 128 / 8 = 64.
				if (imageCount > 0 && loadIndex < imageCount - 1)
				{
					g.setColor(2056969);
					g.fillRect(0, 160 - lineHeight - 2, 128, lineHeight + 2);
					int barW = loadIndex * 128 / (imageCount - 1);
					g.setColor(16730112);
					g.fillRect(0, 160 - lineHeight - 2, barW, lineHeight + 2);
					g.setColor(16777215);
					drawCenteredTextInCanvas(loadText("2"), 160 - lineHeight - 1, g, this);
					// The label is drawn twice, the second time clipped to the filled part of the
					// bar.
					g.setClip(0, 0, barW, 160);
					g.setColor(16777215);
					drawCenteredTextInCanvas(loadText("2"), 160 - lineHeight - 1, g, this);
					g.setColor(0);
					g.drawRect(0, 160 - lineHeight - 2, 128, lineHeight + 2);
				}

				break;

			case 19:
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				g.setColor(16777215);
				drawCenteredText(loadText("25"), (160 - lineHeight) / 2, g);

				textBuffer.setLength(0);
				textBuffer.append(loadText("26"));
				drawLeftText(textBuffer.toString(), 160 - lineHeight - 1, g);
				textBuffer.setLength(0);
				textBuffer.append(loadText("27"));
				drawRightText(textBuffer.toString(), 160 - lineHeight - 1, g);

				break;

			default:
				break;
		}
	}

	private void drawTitleTab(Graphics g)
	{
		drawSideTab(g, loadText("16"), true);
	}

	/**
	 * Tabs are 63 pixels wide and sit in the bottom-left or bottom-right corner. The clip is
	 * narrowed to the tab, so drawCenteredText centres the text within it.
	 */
	private void drawSideTab(Graphics g, String text, boolean leftAligned)
	{
		int barH = lineHeight + 2;
		int x = leftAligned ? 0 : 128 - 63;

		g.setClip(0, 0, 128, 160);
		g.setColor(16730112);
		g.fillRect(x, 160 - barH, 63, barH);
		g.setClip(x, 160 - barH, 63, barH);
		g.setColor(16777215);

		drawCenteredText(text.toLowerCase(), 160 - barH + 1, g);
		g.setColor(0);
		g.drawRect(x, 160 - barH, 63 - 1, barH - 1);
	}

	/**
	 * Tracks which of the two effect players is running. playSound uses these flags so a new
	 * effect never cuts into one still playing.
	 */
	public final void playerUpdate(Player player, String type, Object data)
	{
		if (type == PlayerListener.STARTED)
		{
			for (int i = 0; i < 2; i++)
			{
				if (player == players[i])
				{
					playerStarted[i] = true;
				}
			}
		}
		if (type == PlayerListener.END_OF_MEDIA)
		{
			for (int i = 0; i < 2; i++)
			{
				if (player == players[i])
				{
					playerStarted[i] = false;
				}
			}
		}
	}

	protected final void showNotify()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences into at most data.length chars. Example:
	 * bytes 0xC3 0xA9 give ((0xC3 & 31) << 6) | (0xA9 & 63) = 192 + 41 = 233. Any lead byte of 224
	 * or more is read as a three-byte sequence.
	 */
	private static String decodeUtf8(byte[] data)
	{
		char[] chars = new char[data.length];
		int pos = 0;
		for (int i = 0; i < data.length; i++)
		{
			int value = data[i] & 255;
			if (value >= 128)
			{
				if (value < 224)
				{
					i++;
					value = ((value & 31) << 6) | (data[i] & 63);
				}
				else
				{
					i++;
					value = ((value & 15) << 12) | ((data[i] & 63) << 6);
					i++;
					value |= data[i] & 63;

					// skip the byte order mark
					if (value == 65279)
					{
						continue;
					}
				}

			}
			chars[pos] = (char)value;
			pos++;
		}

		return new String(chars, 0, pos);
	}

	/**
	 * Leaving the screen during play opens the pause menu and forces a HUD repaint, so play never
	 * runs unseen.
	 */
	protected final void hideNotify()
	{
		if (screenState == 5)
		{
			hudDirty = true;
			showPauseScreen();
		}
	}

	/**
	 * Collects garbage before and after the load. On any failure, including running out of memory,
	 * it returns null.
	 */
	private static Image loadImage(String path)
	{
		Image img = null;
		System.gc();
		try
		{
			img = Image.createImage(path);
		}
		catch (Throwable e)
		{
		}

		System.gc();
		return img;
	}

	/**
	 * Draws the backdrop and a titled panel around ListMenu's box, extended upward by one row for
	 * the title. menu must be non-null.
	 */
	public final void drawMenu(Graphics g)
	{
		drawBackground(g);

		// The panel starts one row above the menu's own box, and that row holds the title bar.
		int boxY = menu.boxY - (lineHeight + 1);
		int boxW = menu.boxWidth;
		int boxH = menu.boxHeight + (lineHeight + 1);

		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(menu.boxX, boxY, boxW + 4, boxH + 4);
		g.setColor(7325243);
		g.fillRect(menu.boxX, boxY, boxW, boxH);
		g.setColor(2056969);
		g.fillRect(menu.boxX, boxY, boxW, lineHeight + 1);
		drawRow(g, cachedText("6"), boxY, menu.boxX, boxW);
		g.setColor(16777215);
	}

	public final void drawMenuBox(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(4304667);
		g.fillRect(x + 2, y + 2, w - 3, h - 3);
		g.setColor(16777215);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(16777215);
	}

	public final void drawTitle(Graphics g, String title)
	{
		drawSideTab(g, title, true);
	}

	public final void drawFooter(Graphics g, String text)
	{
		drawSideTab(g, text, false);
	}

	/**
	 * Pressed takes priority over selected. The fill starts at x 0 rather than the given x, and a
	 * black line marks the bottom of each item.
	 */
	public final void drawItemBackground(Graphics g, int x, int y, int w, int h, boolean selected, boolean pressed)
	{
		if (pressed)
		{
			g.setColor(16730112);
		}
		else if (selected)
		{
			g.setColor(4304667);
		}
		else
		{
			g.setColor(7325243);
		}

		g.fillRect(0, y, w, h);
		g.setColor(0);
		g.fillRect(0, y + h - 1, w, 1);
		g.setColor(16777215);
	}

	/**
	 * Maps ListMenu's item indices 0 to 12 to text keys through the cache. Any other index yields
	 * null.
	 */
	public final String getMenuLabel(int index)
	{
		switch (index)
		{
			case 0: return cachedText("37");
			case 1: return cachedText("36");
			case 2: return cachedText("38");
			case 3: return cachedText("39");
			case 4: return cachedText("35");
			case 5: return cachedText("40");
			case 6: return cachedText("41");
			case 7: return cachedText("42");
			case 8: return cachedText("43");
			case 9: return cachedText("44");
			case 10:return cachedText("16");

			case 11:return cachedText("45");
			case 12:return cachedText("46");
			default:return null;
		}
	}

	/**
	 * Takes the display back from ListMenu and drops it. The main menu reopens with row 4
	 * selected, the entry that opened ListMenu.
	 */
	public final void returnToTitle()
	{
		Display.getDisplay(MainMidlet.midlet).setCurrent(this);
		menu = null;
		System.gc();
		menuSelection = 4;
		showMainMenu();
	}

	/**
	 * Applies only to a live music player. Values are the 0 to 100 steps kept in musicVolume.
	 */
	private void setMusicVolume(int level)
	{
		if (musicPlayer != null)
		{
			VolumeControl vc = (VolumeControl)musicPlayer.getControl("VolumeControl");
			vc.setLevel(level);
		}
	}

	/**
	 * soundId 0 selects /p.wav and 1 selects /b.wav. A slot reloads when it was last created from
	 * a different resource; otherwise the existing player is stopped and rewound. Any failure
	 * leaves the sound unplayed.
	 */
	private void playSound(int slot, int soundId, int unused)
	{
		if (!soundEnabled)
			return;

		String url = soundId == 0 ? "/p.wav" : soundId == 1 ? "/b.wav" : "";

		try
		{
			for (int i = 0; i < 2; i++)
			{
				// Nothing is played while either effect player is still running, so effects never
				// overlap.
				if (players[i] != null && playerStarted[i] && soundCooldown >= 0)
				{
					return;
				}
			}

			// Compares by reference, which works here because both sides come from the same string
			// literals.
			if (playerSources[slot] != url && players[slot] != null)
			{
				stopPlayer(players[slot]);
				players[slot].close();
				players[slot] = null;
			}
			if (players[slot] == null)
			{
				InputStream is = getClass().getResourceAsStream(url);
				playerSources[slot] = url;
				players[slot] = Manager.createPlayer(is, "audio/x-wav");
				players[slot].addPlayerListener(this);
				players[slot].realize();
				players[slot].prefetch();
			}
			else
			{
				stopPlayer(players[slot]);
				players[slot].setMediaTime(0L);
			}

			// The current effect volume is applied on every play, so option changes take effect on
			// the next sound.
			VolumeControl volumecontrol = (VolumeControl)players[slot].getControl("VolumeControl");
			volumecontrol.setLevel(volume);

			players[slot].start();
			soundCooldown = 0;
		}
		catch (Exception exception)
		{
		}
	}

	private void restartMusic()
	{
		stopMusic();
		playSound(1, 1, 0);
	}

	/**
	 * Replaces any running music. A loop count of -1 repeats the tune without end, and 1 plays it
	 * once. Nothing happens while music is disabled.
	 */
	private void playMusic(String path, int loop)
	{
		if (!musicEnabled)
			return;
		stopMusic();
		try
		{
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			setMusicVolume(musicVolume);
			musicPlayer.setLoopCount(loop);
			musicPlayer.start();
		}
		catch (Exception error)
		{
		}
	}

	/**
	 * Placed 3 pixels inside the clip's left edge.
	 */
	private static void drawLeftText(String s, int y, Graphics g)
	{
		g.drawString(s, g.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Right-aligned with a 3-pixel margin inside the clip.
	 */
	private static void drawRightText(String s, int y, Graphics g)
	{
		g.drawString(s, g.getClipX() + (g.getClipWidth() - font.stringWidth(s) - 3), y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Centres on the canvas width, offset by half of clipX.
	 */
	private static void drawCenteredTextInCanvas(String s, int y, Graphics g, Canvas canvas)
	{
		g.drawString(s, (g.getClipX() + canvas.getWidth() - font.stringWidth(s)) / 2, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws each digit by clipping to one glyph cell and shifting the strip left by digit *
	 * digitW. Example: for '7' the image is drawn at x - 7 * digitW. Non-digit characters only
	 * advance x by 3.
	 */
	private void drawDigits(String s, int x, int y, Graphics g)
	{
		Image img = images[0];
		int digitW = images[0].getWidth() / 10;
		int digitH = images[0].getHeight();
		for (int i = 0; i < s.length(); i++)
		{
			int digit = "0123456789".indexOf(s.charAt(i));
			if (digit < 0)
				x += 3;
			else
			{
				g.setClip(x, y, digitW, digitH);
				g.drawImage(img, x - digitW * digit, y, Graphics.TOP | Graphics.LEFT);
				x += digitW + 1;
			}
		}
	}

	/**
	 * Scans the resource /s.b on every call: an int count followed by that many key/text pairs
	 * written with writeUTF. It returns the trimmed text of the first matching key, or null when
	 * the key is absent or reading fails.
	 */
	private String loadText(String key)
	{
		InputStream input = null;
		try
		{
			input = getClass().getResourceAsStream("/s.b");
			DataInputStream stream = new DataInputStream(input);
			for (int count = stream.readInt(); count > 0; count--)
			{
				String currentKey = stream.readUTF();
				String text = stream.readUTF();
				if (currentKey.equals(key))
					return text.trim();
			}
		}
		catch (Throwable throwable)
		{
		}
		finally
		{
			if (input != null)
				try
				{
					input.close();
				}
				catch (Throwable throwable1)
				{
				}
		}
		return null;
	}

	/**
	 * Remembers each lookup in stringCache, so repeated ListMenu draws do not reread the resource.
	 */
	private String cachedText(String key)
	{
		if (stringCache.containsKey(key))
			return (String)stringCache.get(key);
		String value = loadText(key);
		stringCache.put(key, value);
		return value;
	}

	private void createMenu()
	{
		int menuHeight = 110;
		// Rounds 110 down to a whole number of lines, then centres it. Shift binds looser than
		// minus, so with lineHeight 12 the height is 108 and menuY = (160 - 108) >> 1 = 26.
		int menuY = 160 - (menuHeight = menuHeight / lineHeight * lineHeight) >> 1;
		menu = new ListMenu("Footballz", this, font, -6, -7, 1, 5, menuY, 118, menuHeight);
		menu.setItemSpacing(3 * lineHeight);
		menu.labelX += 5;
		menu.labelWidth -= 10;
		menu.labelY += 5;
		menu.labelHeight -= 10;
		menu.setTitleY(menu.titleHeight + 5 + 1 + lineHeight);
		menu.titleColor = 16777215;
		menu.textColor = 16777215;
		menu.rowCount = 10;
		menu.listHeight = 80 + lineHeight * 2;
		menu.bottomLimit = 108;
		menu.fillColor = 4304667;
	}

	/**
	 * A missing store is ignored, so this is also used as a no-op reset.
	 */
	private static void deleteGameStore()
	{
		try
		{
			RecordStore.deleteRecordStore(gameStoreName);
		}
		catch (Exception e) {}
	}

	/**
	 * Opens the store without creating it, so a missing store counts as no save. The store is
	 * closed again in every case.
	 */
	private static boolean hasSavedGame()
	{
		boolean hasGameState = false;
		try
		{
			gameStore = RecordStore.openRecordStore(gameStoreName, false);
			RecordEnumeration enumeration = gameStore.enumerateRecords(null, null, false);
			hasGameState = enumeration.numRecords() > 0;
			gameStore.closeRecordStore();
			gameStore = null;
			System.gc();
		}
		catch (Exception storeError)
		{
			hasGameState = false;
		}
		if (gameStore != null)
			try
			{
				gameStore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		gameStore = null;
		System.gc();
		return hasGameState;
	}

	/**
	 * Reads the first record of store "A". If anything fails, it falls back to defaults and
	 * creates the store with one default record, so saveOptions later finds a record to overwrite.
	 */
	private void loadOptions()
	{
		boolean loadedFromStore = false;
		try
		{
			optionsStore = RecordStore.openRecordStore("A", false);
			RecordEnumeration enumeration = optionsStore.enumerateRecords(null, null, false);
			int recordId = enumeration.nextRecordId();
			byte[] data = optionsStore.getRecord(recordId);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			// The field order must match saveOptions and the default record below: sound flag,
			// sound volume, music flag, music volume, vibration flag.
			soundEnabled = input.readBoolean();
			volume = input.readByte();
			musicEnabled = input.readBoolean();
			musicVolume = input.readByte();
			vibrationEnabled = input.readBoolean();
			optionsStore.closeRecordStore();
			loadedFromStore = true;
		}
		catch (Exception storeError)
		{
			loadedFromStore = false;
		}

		if (!loadedFromStore)
		{
			setDefaultOptions();
			try
			{
				optionsStore = RecordStore.openRecordStore("A", true);
				if (optionsStore.getNumRecords() == 0)
				{
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					DataOutputStream output = new DataOutputStream(buffer);
					output.writeBoolean(soundEnabled);
					output.writeByte(volume);
					output.writeBoolean(musicEnabled);
					output.writeByte(musicVolume);
					output.writeBoolean(vibrationEnabled);
					optionsStore.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
				}
				optionsStore.closeRecordStore();
			}
			catch (Exception storeError)
			{
			}
		}
	}

	private static void setDefaultOptions()
	{
		soundEnabled = true;
		volume = 25;
		musicEnabled = true;
		musicVolume = 50;
		vibrationEnabled = true;
	}

	/**
	 * Overwrites record ID 1, the first ID that RMS assigns in a new store, which is the record
	 * loadOptions creates. A missing store or record makes this quietly do nothing.
	 */
	private static void saveOptions()
	{
		try
		{
			optionsStore = RecordStore.openRecordStore("A", false);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			output.writeBoolean(soundEnabled);
			output.writeByte(volume);
			output.writeBoolean(musicEnabled);
			output.writeByte(musicVolume);
			output.writeBoolean(vibrationEnabled);
			optionsStore.setRecord(1, buffer.toByteArray(), 0, buffer.toByteArray().length);
			optionsStore.closeRecordStore();
		}
		catch (Exception storeError)
		{
		}
	}

	/**
	 * Writes the fields in a fixed order that readGameState must mirror. The enemy list is stored
	 * packed: a count, then four ints for each live enemy.
	 */
	private static void writeGameState(DataOutputStream output) throws IOException
	{
		output.writeInt(level);
		output.writeInt(ballsLeft);
		output.writeInt(playerX);
		output.writeInt(playerY);
		output.writeInt(lives);
		output.writeInt(score);
		output.writeInt(bonusType);
		output.writeInt(bonusTimer);
		output.writeInt(coinX);
		output.writeInt(coinY);
		output.writeInt(bombX);
		output.writeInt(bombY);
		output.writeInt(bombKind);
		output.writeInt(difficulty);
		output.writeInt(bombCooldown);
		output.writeUTF(playerName);

		int[] enemies = enemyX;
		int activeEnemies = 0;
		for (int i = 0; i < enemies.length; i++)
		{
			if (enemies[i] != -1979)
			{
				activeEnemies++;
			}
		}
		output.writeInt(activeEnemies);
		for (int i = 0; i < 100; i++)
		{
			if (enemyX[i] != -1979)
			{
				output.writeInt(enemyX[i]);
				output.writeInt(enemyY[i]);
				output.writeInt(enemyDir[i]);
				output.writeInt(enemySpeed[i]);
			}
		}
	}

	/**
	 * Replaces any previous save with a single record. If writing fails, the store is deleted
	 * again so no partial save survives.
	 */
	private void saveGame()
	{
		deleteGameStore();
		try
		{
			gameStore = RecordStore.openRecordStore(gameStoreName, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			writeGameState(output);
			gameStore.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
			gameStore.closeRecordStore();
		}
		catch (Exception storeError)
		{
			deleteGameStore();
		}
		finally
		{
			if (gameStore != null)
				try
				{
					gameStore.closeRecordStore();
				}
				catch (Exception closeError)
				{
				}
		}
	}

	/**
	 * A particle is freed when its life reaches 0. Until then it moves by a tenth of its velocity
	 * per frame, so a velocity of 16 moves 1 pixel.
	 */
	private static void updateParticles()
	{
		for (int i = 0; i < particleX.length; i++)
		{
			if (particleX[i] != -1979)
			{
				if (particleLife[i] <= 0)
				{
					particleX[i] = -1979;
				}
				else
				{
					particleLife[i]--;
					particleX[i] += particleVelX[i] / 10;
					particleY[i] += particleVelY[i] / 10;
					particleVelX[i] += particleAccX[i];
					particleVelY[i] += particleAccY[i];
				}
			}
		}
	}

	/**
	 * The result keeps the sign of the random value, so it ranges from -(range - 1) to range - 1.
	 */
	private static int randomOffset(int range)
	{
		return random.nextInt() % range;
	}

	/**
	 * showGameScreen runs right after the level is read, so setupLevel builds the blocks and a
	 * fresh random state. The fields read afterwards then overwrite that state. Blocks are never
	 * saved, only rebuilt from the level.
	 */
	private void readGameState(DataInputStream input) throws IOException
	{
		level = input.readInt();
		showGameScreen();
		ballsLeft = input.readInt();
		playerX = input.readInt();
		playerY = input.readInt();
		lives = input.readInt();
		score = input.readInt();
		bonusType = input.readInt();
		bonusTimer = input.readInt();
		coinX = input.readInt();
		coinY = input.readInt();
		updateCoinBox(coinX, coinY);
		bombX = input.readInt();
		bombY = input.readInt();
		bombKind = input.readInt();
		difficulty = input.readInt();
		bombCooldown = input.readInt();
		updateBombBox(bombX, bombY);
		playerName = input.readUTF();
		// Enemies are read back into slots 0 to count - 1. setupLevel has already cleared the
		// other enemy arrays.
		clearSlots(enemyX);
		int count = input.readInt();
		for (int i = 0; i < count; i++)
		{
			enemyX[i] = input.readInt();
			enemyY[i] = input.readInt();
			enemyDir[i] = input.readInt();
			enemySpeed[i] = input.readInt();
		}
	}

	/**
	 * Any failure leaves whatever showGameScreen managed to set up. With no save, the screen does
	 * not change.
	 */
	private void loadGame()
	{
		System.gc();
		try
		{
			gameStore = RecordStore.openRecordStore(gameStoreName, false);
			RecordEnumeration enumeration = gameStore.enumerateRecords(null, null, false);
			int recordId = enumeration.nextRecordId();
			byte[] data = gameStore.getRecord(recordId);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			readGameState(input);
			gameStore.closeRecordStore();
		}
		catch (Exception storeError)
		{
		}
		finally
		{
			if (gameStore != null)
				try
				{
					gameStore.closeRecordStore();
				}
				catch (Exception closeError)
				{
				}
		}
	}

	/**
	 * Splits the image into equal frames. Integer division drops any leftover pixels. A failure
	 * returns null.
	 */
	private static Sprite createSprite(Image image, int xdivisions, int ydivisions)
	{
		Sprite sprite = null;
		try
		{
			int width = image.getWidth() / xdivisions;
			int height = image.getHeight() / ydivisions;
			sprite = new Sprite(image, width, height);
		}
		catch (Exception error)
		{
			sprite = null;
		}

		return sprite;
	}

	/**
	 * Reads characters into textBuffer through the platform's default decoding, turns them back
	 * into bytes, and decodes those as UTF-8. Example: one multi-byte character whose bytes each
	 * became a char becomes a single char again.
	 */
	private boolean loadTextFile(String path)
	{
		boolean success = false;
		textBuffer.setLength(0);
		try
		{
			InputStream input = getClass().getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(input);
			for (int ch = reader.read(); ch != -1; ch = reader.read())
				textBuffer.append((char)ch);
			reader.close();
			success = true;
			System.gc();
		}
		catch (Exception readError)
		{
		}
		String text = decodeUtf8(textBuffer.toString().getBytes());
		textBuffer.setLength(0);
		textBuffer.append(text);
		System.gc();
		return success;
	}

	/**
	 * Starts from level 0 only if the caller reset level first, as both menu paths do. Lives are
	 * set to 3 and the score to 0.
	 */
	private void newGame()
	{
		stopMusic();
		score = 0;
		levelScore = 0;
		lives = 3;
		hudDirty = true;
		showGameScreen();
	}

	private void spawnCoin()
	{
		int min = playAreaTop + coinHalfH;
		int max = 160 - min;
		do
		{
			coinX = randomInt(128);
			coinY = randomInt(max) + min;
			updateCoinBox(coinX, coinY);
		}
		while (isBlocked(coinX, coinY));
	}

	private static int countNonNull(Object[] arr)
	{
		int n = 0;
		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i] != null)
			{
				n++;
			}
		}
		return n;
	}

	/**
	 * Builds a level from level % 8: the coin count, a fixed block layout, a random start point,
	 * one coin and three enemies.
	 */
	private void setupLevel()
	{
		levelScore = 0;
		switch (level % 8)
		{
			case 0:
			case 1:
				ballsLeft = 5;
				break;
			case 2:
			case 3:
				ballsLeft = 8;
				break;
			case 4:
			case 5:
				ballsLeft = 12;
				break;
			case 6:
			case 7:
				ballsLeft = 15;
				break;
		}
		// Every full cycle of 8 levels adds 2 coins. Level 10 uses case 2 for 8 coins, plus 10 / 8
		// = 1 cycle, giving 10.
		int bonusSteps = level / 8;
		for (int i = 0; i < bonusSteps; i++)
		{
			ballsLeft += 2;
		}
		// The HUD strip is as tall as a life icon plus 4 pixels.
		playAreaTop = lifeIconWidth + 4;
		bombX = -1979;
		bombCooldown = 4;
		powerWidth = images[4].getWidth();
		int pattern = level % 8;
		clearSlots(blockX);

		if (pattern == 1)
		{
			int startX = (128 - 5 * blockWidth) / 2;
			int startY = (160 - playAreaTop) / 2 + playAreaTop - blockHeight;
			for (int i = 0; i < 5; i++)
			{
				blockX[i] = startX + i * blockWidth;
				blockY[i] = startY;
			}
		}

		if (pattern == 2)
		{
			int startX = 42 - blockWidth;
			int startY = (160 - playAreaTop - 5 * blockHeight) / 2 + playAreaTop;
			for (int i = 0; i < 5; i++)
			{
				blockX[i] = startX;
				blockY[i] = startY + i * blockHeight;
				blockX[i + 5] = startX + 42 + blockWidth;
				blockY[i + 5] = blockY[i];
			}
		}

		if (pattern == 3)
		{
			blockX[0] = blockWidth << 1;
			blockY[0] = (blockHeight << 1) + playAreaTop;
			blockX[1] = blockWidth * 3;
			blockY[1] = (blockHeight << 1) + playAreaTop;
			blockX[2] = blockWidth << 1;
			blockY[2] = (blockHeight * 3) + playAreaTop;
			blockX[3] = 128 - blockWidth * 3;
			blockY[3] = 160 - (blockHeight << 2);
			blockX[4] = 128 - (blockWidth << 2);
			blockY[4] = 160 - (blockHeight * 3);
			blockX[5] = 128 - blockWidth * 3;
			blockY[5] = 160 - (blockHeight * 3);
			blockX[6] = (128 - blockWidth) / 2;
			blockY[6] = (160 - blockHeight - playAreaTop) / 2 + playAreaTop;
		}

		if (pattern == 4 || pattern == 5)
		{
			blockX[0] = blockWidth * 3;
			blockY[0] = (blockHeight << 1) + playAreaTop;
			blockX[1] = blockWidth << 1;
			blockY[1] = (blockHeight * 3) + playAreaTop;
			blockX[2] = blockWidth * 3;
			blockY[2] = (blockHeight * 3) + playAreaTop;
			blockX[3] = 128 - (blockWidth << 2);
			blockY[3] = 160 - (blockHeight << 2);
			blockX[4] = 128 - blockWidth * 3;
			blockY[4] = 160 - (blockHeight << 2);
			blockX[5] = 128 - (blockWidth << 2);
			blockY[5] = 160 - blockHeight * 3;
			blockX[6] = 128 - (blockWidth << 2);
			blockY[6] = (blockHeight << 1) + playAreaTop;
			blockX[7] = 128 - blockWidth * 3;
			blockY[7] = (blockHeight * 3) + playAreaTop;
			blockX[8] = 128 - (blockWidth << 2);
			blockY[8] = (blockHeight * 3) + playAreaTop;
			blockX[9] = blockWidth * 3;
			blockY[9] = 160 - (blockHeight << 2);
			blockX[10] = blockWidth << 1;
			blockY[10] = 160 - (blockHeight << 2);
			blockX[11] = blockWidth * 3;
			blockY[11] = 160 - blockHeight * 3;
		}
		if (pattern == 5)
		{
			blockX[12] = (128 - blockWidth) / 2;
			blockY[12] = (160 - blockHeight - playAreaTop) / 2 + playAreaTop;
		}

		// Two rows of topCount blocks meet across the middle from both sides, and two columns of
		// sideCount blocks come in from top and bottom. With blockWidth 11 and blockHeight 8,
		// topCount = 5 - 2 = 3 and sideCount = 10 - 6 = 4.
		if (pattern == 6)
		{
			int topCount = 64 / blockWidth - 2;
			int sideCount = 80 / blockHeight - 6;
			int topX = 2 * blockWidth;
			int topY = (160 - playAreaTop) / 2 + playAreaTop - blockHeight;
			for (int i = 0; i < topCount; i++)
			{
				blockX[i] = topX + i * blockWidth;
				blockY[i] = topY;
				blockX[i + topCount] = 128 - topX - i * blockWidth - blockWidth;
				blockY[i + topCount] = topY;
			}

			int sideX = (128 - blockWidth) / 2;
			int sideY = 2 * blockHeight;
			for (int i = 0; i < sideCount; i++)
			{
				blockX[i + 10] = sideX;
				blockY[i + 10] = sideY + i * blockHeight;
				blockX[10 + (sideCount << 1) - i] = sideX;
				blockY[10 + (sideCount << 1) - i] = 160 - sideY - i * blockHeight - blockHeight;
			}
		}

		if (pattern == 7)
		{
			blockX[0] = blockWidth << 1;
			blockY[0] = (160 - playAreaTop) / 2 + playAreaTop - blockHeight;
			blockX[1] = 128 - blockWidth * 3;
			blockY[1] = (160 - playAreaTop) / 2 + playAreaTop - blockHeight;
			blockX[2] = (128 - blockWidth) / 2;
			blockY[2] = blockHeight * 3;
			blockX[3] = (128 - blockWidth) / 2;
			blockY[3] = 160 - (blockHeight << 2);
			blockX[4] = blockWidth << 1;
			blockY[4] = blockHeight * 3;
			blockX[5] = 128 - blockWidth * 3;
			blockY[5] = 160 - (blockHeight << 2);
			blockX[6] = 128 - blockWidth * 3;
			blockY[6] = blockHeight * 3;
			blockX[7] = blockWidth << 1;
			blockY[7] = 160 - (blockHeight << 2);
			blockX[8] = (128 - blockWidth) / 2;
			blockY[8] = (160 - playAreaTop) / 2 + playAreaTop - blockHeight;
		}

		// Picks random points until one is not blocked. Because y is drawn from the whole screen,
		// points above playAreaTop are rejected and redrawn.
		do
		{
			playerX = randomInt(128);
			playerY = randomInt(160);
			updatePlayerBox(playerX, playerY);
		} while (isBlocked(playerX, playerY));

		clearSlots(particleX);
		clearSlots(enemyX);
		clearSlots(enemyY);
		clearSlots(enemyDir);
		clearSlots(enemySpeed);
		spawnCoin();
		for (int i = 0; i < 3; i++)
		{
			spawnEnemy();
		}
		hudDirty = true;
		bonusTimer = 0;

		// A new solid field image is made for each level. drawGame copies it under the HUD every
		// frame.
		backBuffer = Image.createImage(128, 160);
		Graphics g = backBuffer.getGraphics();
		g.setColor(6411323);
		g.fillRect(0, 0, 128, 160);
	}

	/**
	 * Takes the first empty sprite slot and the first free slot in each parallel array. Because
	 * drawGame empties all of them first, these are the same index.
	 */
	private void addSprite(Sprite sprite, int x, int y, int z, int frame)
	{
		Sprite[] arr = sprites;
		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i] == null)
			{
				arr[i] = sprite;
				break;
			}
		}
		fillSlot(spriteX, x);
		fillSlot(spriteY, y);
		fillSlot(spriteZ, z);
		fillSlot(spriteFrame, frame);
	}

	/**
	 * Sets up per-instance audio and input state and reads options and menu text. The screen is
	 * left at the sound prompt; no thread runs yet.
	 */
	public GameScreen()
	{
		super(false);
		stringCache = new Hashtable();
		soundCooldown = 0;
		players = new Player[2];
		playerSources = new String[2];
		playerStarted = new boolean[2];
		musicPlayer = null;
		menu = null;
		backBuffer = null;
		gameAction = 9999;
		keyBits = 0;
		keyActive = false;
		lastKeyCode = 0;
		this.menuItems = null;
		this.pauseMenuItems = null;
		stateTimer = 0L;
		setFullScreenMode(true);
		// Uses the larger of the font's baseline and height as the row height for every layout
		// calculation.
		lineHeight = font.getBaselinePosition();
		if (font.getHeight() > lineHeight)
			lineHeight = font.getHeight();
		menuSelection = 1;
		optionsSelection = 0;
		// Defaults are set first, so a failed load still leaves sensible values.
		setDefaultOptions();
		loadOptions();
		// The main menu has six rows, with row 0 shown only when a save exists. The pause menu has
		// four rows, and keyPressed acts on each index.
		menuItems = new Vector();
		menuItems.addElement(loadText("3"));
		menuItems.addElement(loadText("0"));
		menuItems.addElement(loadText("5"));
		menuItems.addElement(loadText("4"));
		menuItems.addElement(loadText("6"));
		menuItems.addElement(loadText("7"));
		pauseMenuItems = new Vector();
		pauseMenuItems.addElement(loadText("3"));
		pauseMenuItems.addElement(loadText("8"));
		pauseMenuItems.addElement(loadText("4"));
		pauseMenuItems.addElement(loadText("9"));
		screenState = 19;
	}
}
