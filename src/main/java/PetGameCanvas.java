/*
 * Runs a fish-tank game on a full-screen canvas with its own thread. run calls update and then
 * repaint every frame, at least frameDelay ms apart, and update acts on at most one buffered key
 * according to the current state constant. paint draws that state into an off-screen image and
 * copies it out; for play it calls drawGameplay, which also moves fish, pickup creatures, helper
 * actors, the boss, coins and oxygen. Screens change through setState, which also picks the
 * soft-key icons, and loadScreen, which frees and loads images. Scores, the unlocked stage, helper
 * slots and the sound flag live in a single record-store record, and a score can be sent over
 * HTTP.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas, so keyPressed receives the soft keys as KEY_SOFTKEY codes; the Command
 * objects only choose which corner icon updateSoftKeys shows.
 */
public class PetGameCanvas extends FullCanvas implements Runnable {
	AquaPet midlet;
	Random random;

	/**
	 * Read once in the constructor; every layout and spawn range uses these.
	 */
	int screenWidth, screenHeight;

	/**
	 * painting is true while paint runs; run waits on it before starting the next frame.
	 */
	boolean running, painting;
	/**
	 * timer holds a millisecond stamp during the splash, then the time-trial clock in ms;
	 * timeLimit 0 means no clock.
	 */
	long frameStart, frameTime, timer, timeLimit;
	/**
	 * stage 0 is the time trial and 1-9 are story stages; unlockedStage is the highest playable
	 * story stage and is saved.
	 */
	int stage, unlockedStage;
	/**
	 * pendingKey is -1 when no key is waiting; update clears it after each frame, so each press
	 * acts once.
	 */
	int frameDelay, pendingKey;
	Command cmdSelect, cmdBack, cmdStart;
	Command cmdQuit, cmdNext, cmdPrev;
	Command cmdHelp, cmdOptions, cmdCancel;
	Command cmdMenu;
	final Command cmdBlank = new Command(" ", Command.ITEM, 0);
	final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * The constructor adds 1, so every text row below gets 1 px of spacing.
	 */
	int lineHeight = font.getHeight();
	Image cmdImage;
	/**
	 * Horizontal offsets into cmd.png for the left and right corner icons; 8 draws nothing and
	 * -100 makes the left corner show text.
	 */
	int[] softKeyOffsets = new int[] { 8, 8 };
	String mediumImagePath = "/img/med/", allImagePath = "/img/all/";
	String allTextPath = "/txt/all/", howtoPath = "/txt/grid/howto.grid", helpPath = "/txt/grid/help.grid", localeSuffix = ".en.ini";
	/**
	 * colors[0] is the highlight pair and colors[1] the title pair; drawShop also indexes the rows
	 * with powerSlots + 1.
	 */
	int[][] colors = new int[][] { {0xFF6600, 0xFFFFBB}, {0xFF6600, 0xFFFFBB} };
	int textColor = 0x5080;
	// labels for sold out and empty item slots
	String[] itemNames;

	/**
	 * All drawing goes here; paint copies it out once per frame, and screens that redraw only part
	 * rely on what is already in it.
	 */
	Image backBuffer;
	Graphics backGraphics;
	Image background, titleImage, itemImage;
	Sound currentSound;
	/**
	 * frames and altFrames are the sprite sheets of the growing fish and of the pickup creature,
	 * indexed normal, hungry, dead; fishImages is indexed like actors.
	 */
	Image[] frames, altFrames, fishImages;
	Image coinImage, bossImage, pearlImage, punchImage;

	/**
	 * Cursor positions of the various menus; returnState is where a screen's back key goes.
	 */
	int state, returnState, nextState, selection, optionSelection, levelSelection, helpIndex;
	/**
	 * Set when the game screen loads; while set, the title menu shows and allows its first entry,
	 * which resumes the run.
	 */
	boolean menuMode;

	/**
	 * stateSplash and stateLoading are consecutive negative values, so the splash moves on with
	 * state++; the other values only have to differ.
	 */
	final int
		stateTitle = 0, stateStage = 5, stateGame = 10, stateShop = 20, statePause = 30,
		stateNewHelper = 40, stateGoal = 50, stateHelpers = 60, stateTimeTrial = 70,
		stateGameMode = 110, stateScroll = 120, stateScoreTables = 130,
		stateHighScores = 140, stateSending = 150, stateHelp = 160, stateScoreSheet = 170,
		stateSaving = 180, stateHowTo = 500, stateReturn = 1000,
		stateSplash = -2, stateLoading = -1;

	/**
	 * Built by loadMenuText; titleMenuLabels[2] follows the sound setting.
	 */
	String[] gameMenuLabels, titleMenuLabels, optionLabels;
	/**
	 * levelNames names the four time-trial choices and the four score tables, indexed like
	 * timeLimits.
	 */
	String[] levelNames, gameText, helpLines;
	/**
	 * 15, 30 and 60 minutes in ms, then 0 for the untimed mode, whose scores go in table 3.
	 */
	final int[] timeLimits = new int[] { 15 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000, 0 };

	/**
	 * Rising coin effects as [x, y]; a slot is active while y >= 0.
	 */
	int[][] coinBursts = new int[5][2];
	/**
	 * Pickup creatures (kind 4), up to six, counted by pickupCount.
	 */
	PetStats[] pickups;
	int pickupCount;

	/**
	 * Growing fish of kinds 0-3, up to 16, counted by fishCount.
	 */
	PetStats[] fish;
	int fishCount;
/*
 kindStats:
 0 width
 1 height
 2 oxygen use per frame
 3 image y
 4 growth needed for the next size
*/
	int[][] kindStats = new int[][] {
		{ 12, 10, 10, 0, 5000 },
		{ 14, 12, 15, -10, 20000 },
		{ 16, 14, 20, -22, 50000 },
		{ 16, 14, 20, -36, 200000 },
		{ 20, 16, 30, 0, 200000 },
		{ 36, 24 },
		{ 36, 24 },
		{ 33, 20 },
		{ 40, 18 },
		{ 20, 14 } };
	/**
	 * The widths and heights of kindStats in 1/256 px, the unit of posX and posY: 48 << 6 equals
	 * 12 << 8, the 12 px width of kind 0.
	 */
	int[][] kindSizes = new int[][] {
		{ 48 << 6, 40 << 6 }, { 56 << 6, 48 << 6 }, { 64 << 6, 56 << 6 },
		{ 64 << 6, 56 << 6 }, { 80 << 6, 64 << 6 }, { 144 << 6, 96 << 6 },
		{ 144 << 6, 96 << 6 }, { 132 << 6, 80 << 6 },
		{ 160 << 6, 72 << 6 }, { 80 << 6,  56 << 6 } };
	/**
	 * Animation cells 0, 1, 0, 2, each held for three steps; sprites advance 1-3 steps per frame.
	 */
	int[] animFrames = new int[] { 0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2 };
	/**
	 * Per actor slot, the cell sequence that updateFish or updateShark plays.
	 */
	int[][] frameSequences;
/*
 bubbles
 0 x
 1 y
 2 type
*/
	int[][] bubbles;
	/**
	 * Bubble type dropped with keys 1-3, 0-2, raised by the shop upgrade; also the bubbleStats row
	 * and the sprite cell of the bubble.
	 */
	int bubbleType;
/*
 bubbleStats
 0 color
 1 health gain
 2 growth gain
 3 price
*/
	int[][] bubbleStats = new int[][] {
		{ 0xCCCC00, 150, 2000, 5 },
		{ 0x00CC00, 300, 3000, 5 },
		{ 0xCC0000, 450, 4000, 5 },
		{ 0xCC0000, 450, 100000, 0 } };

	/**
	 * drops rows are [x, y, type, value-text y]; dropValues[type] is [coin value, enemy reward].
	 */
	int[][] drops, dropValues = new int[][] { {20,100},{30,150},{100,500},{200,1000},{500,3000} };
	/**
	 * money is spent in the shop and on bubbles and is the story-stage goal; score is set by
	 * computeScore.
	 */
	int money, score;
	// money goal and unlocked item per stage
	int[][] stageGoals = new int[][] {
		{ 0, 0 }, { 2000, 0 }, { 3000, 0 }, { 5000, 5 }, { 7000, 0 },
		{ 10000, 7 }, { 12000, 0 }, { 15000, 8 }, { 17000, 0 }, { 20000, 9 } };
	/**
	 * Item ids per shop slot for each stage (0 empty); buyItem and the remove methods address
	 * slots by position and so assume the order fish, pickup, enemy, bubble slot, upgrade, oxygen.
	 */
	int[][] stageItems = new int[][] {
		{ 1, 7, 4, 2, 3, 6 }, { 1, 7, 0, 2, 3, 6 }, { 1, 0, 4, 2, 3, 6 }, { 1, 7, 4, 2, 3, 6 },
		{ 1, 7, 4, 2, 3, 6 }, { 1, 7, 4, 2, 3, 6 }, { 1, 7, 4, 2, 3, 6 }, { 1, 7, 4, 2, 3, 6 },
		{ 1, 7, 4, 2, 3, 6 }, { 1, 7, 4, 2, 3, 6 } };
	/**
	 * powerSlots is the live shop row, with -1 for sold out; slotFlash holds the frames of
	 * highlight left on each slot.
	 */
	int[] powerSlots, slotFlash;
	/**
	 * Price by item id, index 0 unused: fish 100, bubble slot 200, upgrade 500, enemy 800, net
	 * 150, depth 400, pickup 600.
	 */
	int[] prices = new int[] { 0, 100, 200, 500, 800, 150, 400, 600 };
	/**
	 * Shared air pool: every creature drains it each frame, depth refills it, and the meter shows
	 * oxygen / 1000 px.
	 */
	int oxygen;
	int blink;
	/**
	 * Refill bubbles: [0] x of the lead bubble, [1] its y, [2] and [3] the x of two followers.
	 */
	int[] waveSprite;
	/**
	 * Oxygen level bought in the shop, 1-9; drawGameplay adds 100 * depth oxygen per frame.
	 */
	int depth;
	/**
	 * Up to three enemy rows of five ints; drawGameplay documents the layout.
	 */
	int[][] enemies;
	int enemyCount;
	/**
	 * Nets in stock; each one lets a # * or 0 press drop a type-3 bubble.
	 */
	int nets;
	/**
	 * Two helper slots and, last, the boss slot.
	 */
	PetStats[] actors;
	/**
	 * itemSlots holds the four unlocked helper kinds (0 empty) and is saved; itemEquipped flags
	 * which are chosen for the run.
	 */
	int[] itemSlots, itemEquipped;
	/**
	 * [0] and [1] are the x and y of the rising punch, [2] the x where a kind-8 helper hit the
	 * boss.
	 */
	int[] shotPos;
	/**
	 * Frames since the boss slot was last empty; at 2050 the boss spawns.
	 */
	int idleTimer;
	/**
	 * Banner: [0] x, [1] y (-100 idle), [2] text index, [3]-[5] bubble x values, [6]-[7] bubble y
	 * values.
	 */
	int[] bubbleStream;
	String[] bannerTexts;
	/**
	 * Only its frame counter is used, to animate the menu pointer fish.
	 */
	PetStats menuSprite;
	String[] scrollLines;
	String scrollTitle;
	int scrollOffset;
	String[] itemHelpLines, itemDescriptions;
	String[] helpTitles;
	String[][] helpPages;
	/**
	 * Codes outside the range of key codes and game actions, so they cannot collide with a real
	 * key.
	 */
	final int keyMenu = 1009, keyClose = 1010;
	int menuScroll;

	// icon offsets for the slot preview
	int[][] bubbleOffsets = new int[][] {
		{ -9, 4 }, { -15, 8 }, { -17, 2 },
		{ -22, 9 }, { -9, 12 }, { -16, 13 } };
	int itemFrame;
	/**
	 * Fish counts by kind 0-3 for the score sheet, filled by computeScore.
	 */
	int[] countByKind;

	/**
	 * Record-store name for the settings, score tables and helper slots.
	 */
	final String highScoreStore = "AquaPet_HighScores";

	boolean soundOn;
	/**
	 * Four tables of five names and scores, one per levelNames entry.
	 */
	String[][] highScoreNames = new String[4][5];
	int[][] highScores = new int[highScoreNames.length][highScoreNames[0].length];

	/**
	 * Tone sequences for Sound.FORMAT_TONE, indexed by playSound.
	 */
	byte sounds[][] = new byte[][] {
		{ 2, 74, 58, 64, 4, 0, 111, 24, 90, 5, -96, 90, 5, -96, 90, 4, 32, 90, 5, -96, 66, 5, -96, 90, 4, 16, 66, 5, -96, 66, 5, -96,
			70, 4, -32, 66, 4, -32, 78, 4, 32, 78, 4, -32, 65, 5, -96, 70, 4, 32, -125, 80, 73, 24, 22, -127, 8, 17, -127, 104, 16, -127, 24, 22, -127, 4, 16,
			-127, -120, 22, -127, 88, 24, -127, 104, 16, -127, 104, 22, -127, 8, 22, -127, 104, 16, -127, 102, 0, 0 },
		{ 2, 74, 58, 64, 4, 0, 11, 24, -125, 84, 73, 90, 0, 0 },
		{ 2, 74, 58, 64, 4, 0, 13, 24, -125, 84, 73, 90, 26, -128, 0 },
		{ 2, 74, 58, 64, 4, 0, 31, 24, -125, 16, 45, 2, -80, 49, 2, -48, 33, 2, -48, 45, 2, 16, 45, 2, -48, 33, 2, -52, 0 },
		{ 2, 74, 58, 64, 4, 0, 23, 24, -126, -80, 49, 2, 16, 43, 3, 16, 33, 3, 16, 33, 2, 48, 0 }
	};

	/**
	 * Prepares the back buffer with a logo, enters stateSplash and starts the game thread; text,
	 * sprites and saved data load later in update's splash branch. If an image load throws, the
	 * error is only printed and no thread is started.
	 */
	public PetGameCanvas(AquaPet Instance) {
		super();
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		try {
			midlet = Instance;
			DeviceControl.setLights(0, 100);
			cmdImage = Image.createImage(allImagePath + "cmd.png");
			// Every row-based layout below uses this value, so rows are font height + 1.
			lineHeight = lineHeight + 1;
			screenWidth = getWidth();
			screenHeight = getHeight();
			initLayout();
			// Minimum ms per frame; the frame-count timers below, such as the boss after 2050
			// frames, last longer or shorter with it.
			frameDelay = 120;
			pendingKey = -1;
			// Filled white with the logo centred; paint copies it out unchanged until update
			// composes the menu background.
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
			backGraphics.setFont(font);
			backGraphics.setColor(0xFFFFFF);
			backGraphics.fillRect(0, 0, screenWidth, screenHeight);
			backGraphics.drawImage(Image.createImage(allImagePath + "wcoder.png"), screenWidth / 2, screenHeight / 2, Graphics.VCENTER |
				Graphics.HCENTER);
			// -2; update moves it to stateLoading with state++.
			state = stateSplash;
			running = true;
			pendingKey = -1;
			// Both update and repaint run from this thread, so no game logic runs before this.
			new Thread(this).start();
			} catch (Exception loadErr) {
			loadErr.printStackTrace();
		}
	}

	/**
	 * Switches to a screen that needs its own images, releasing the previous set first. Menu
	 * screens drop the game images, load the title and menu background and call setState so the
	 * soft keys match; the game screen drops the menu images and loads the backdrop, the boss, the
	 * punch and one image per occupied actor slot.
	 */
	void loadScreen(int Screen) {
		try {
			clearSoftKeys();
			switch (Screen) {
				case (stateTitle):
				case (stateStage):
				case (stateNewHelper):
				case (stateGameMode):
					// Dropping the references and calling System.gc before createImage lets the
					// old images be collected before the new ones take heap.
					fishImages = null;
					background = null;
					bossImage = null;
					System.gc();
					titleImage = Image.createImage(mediumImagePath + "title.png");
					background = Image.createImage(mediumImagePath + "mbg.png");
					setState(Screen);
					break;
				case (stateGame):
					// Frees the first tone sequence; it is played only at the end of the splash.
					sounds[0] = null;
					itemImage = null;
					background = null;
					titleImage = null;
					System.gc();
					// From now on the title menu offers its first entry, which comes back here and
					// resumes the run.
					menuMode = true;
					background = Image.createImage(mediumImagePath + "bg0.png");
					bossImage = Image.createImage(allImagePath + "bf6.png");
					punchImage = Image.createImage(allImagePath + "punch.png");
					if (actors != null) {
						// fishImages is indexed like actors: updateFish and updateShark draw
						// actors[a] with fishImages[a], and spawnActor puts the boss image in the
						// last slot.
						fishImages = new Image[actors.length];
						for (int i = 0; i < actors.length; i++) {
							if (actors[i] != null) {
								fishImages[i] = Image.createImage(allImagePath + "bf" + actors[i].kind + ".png");
							}
						}
					}
					// Set directly, so the soft keys stay blank until updateBanner finishes the
					// intro banner and calls setState(stateGame).
					state = stateGame;
					playSound(4);
					break;
			}
			} catch (Exception loadErr) {
			loadErr.printStackTrace();
		}
	}

	/**
	 * Resets every per-run value and builds a fresh tank for stageNumber, 0 being the time trial
	 * whose length is already in timeLimit. Story stages go to stateGoal to show the money target;
	 * the time trial goes to helper selection when a helper is unlocked, otherwise straight into
	 * the game.
	 */
	void startStage(int stageNumber) {
		try {
			clearSoftKeys();
			// Time-trial countdown in ms; 0 for story stages, where updateBanner draws no clock.
			timer = timeLimit;
			stage = stageNumber;
			// reset item prices
			prices[3] = 500;
			// buyItem raises these two prices with each purchase (+300 and +400), so each run
			// starts from the base price.
			prices[6] = 400;
			// Enough for twenty 5-dollar bubbles or one extra fish at 100.
			money = 100;
			enemyCount = 0;
			pickupCount = 0;
			nets = 0;
			fishCount = 0;
			idleTimer = 0;
			depth = 1;
			drops = null;
			// 16 fish slots; spawnFish marks the fish shop slot sold out when all are taken.
			fish = new PetStats[16];
			// spawn 2 small fish
			spawnFish(randomRange(4, screenWidth - 16) << 8, randomRange(16, screenHeight - 16) << 8, 0);
			spawnFish(randomRange(4, screenWidth - 16) << 8, randomRange(16, screenHeight - 16) << 8, 0);
			// One bubble slot to start, grown by buyItem; a negative y marks a slot free, which
			// dropBubble looks for.
			bubbles = new int[1][3];
			bubbles[0][1] = -100;
			bubbleType = 0;
			// Copied, because buyItem and the spawn and remove methods overwrite entries with -1
			// or restore them; the stageItems row stays unchanged for the next run.
			powerSlots = new int[stageItems[stage].length];
			System.arraycopy(stageItems[stage], 0, powerSlots, 0, stageItems[stage].length);
			slotFlash = new int[powerSlots.length];
			// A y of -720 is below the respawn limit after drawGameplay's first 6 px step, so a
			// set of refill bubbles starts rising at once.
			waveSprite = new int[4];
			waveSprite[0] = randomRange(16, screenWidth - 20);
			waveSprite[1] = -720;
			// drawGameplay clamps oxygen to 32000, so this fills the meter.
			oxygen = 40000;
			// Three enemy slots, left null until bought.
			enemies = new int[3][];
			pickups = new PetStats[6];
			shotPos = new int[3];
			shotPos[1] = -100;
			// Two helper slots plus the boss slot at the end.
			actors = new PetStats[3];
			frameSequences = new int[4][];
			// banner
			bubbleStream[0] = screenWidth / 2;
			// Text 0 is the intro; with y at the bottom, updateBanner raises it 8 px per frame,
			// and game keys wait until it passes -20.
			bubbleStream[2] = 0;
			bubbleStream[1] = screenHeight;
			if (stageNumber > 0) {
				// Indices 3 to length - 3 are the x of the bubble above the text and of the two
				// trailing bubbles; the last two entries are the trailing bubbles' y, starting 8
				// and 16 px below the screen.
				for (int i = 3; i < bubbleStream.length - 2; i++) {
					bubbleStream[i] = randomRange(32, screenWidth - 28);
				}
				bubbleStream[bubbleStream.length - 2] = screenHeight + 8;
				bubbleStream[bubbleStream.length - 1] = screenHeight + 16;
				setState(stateGoal);
			} else {
				// Unlocked helpers fill itemSlots from index 0, so a nonzero first slot means at
				// least one is available.
				if (itemSlots[0] > 0 ) {
					clearSoftKeys();
					// A new array unequips everything; toggleItem spawns actors as helpers are
					// chosen.
					itemEquipped = new int[itemSlots.length];
					// The grid is drawn into the back buffer once here; paint for stateHelpers
					// only redraws the cell frames over it.
					drawItemGrid(backGraphics);
					setState(stateHelpers);
				} else {
					loadScreen(stateGame);
				}
			}
			} catch (Exception loadErr) {
			loadErr.printStackTrace();
		}
	}

	/**
	 * Draws the loaded background top-centred on backGraphics, whatever G is; paint always passes
	 * backGraphics.
	 */
	void drawBackground(Graphics G) {
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.drawImage(background, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Fills with water colour and anchors the game background to the bottom, so a screen taller
	 * than the image shows plain colour above it.
	 */
	void drawBackdrop(Graphics G) {
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(0x3399CC);
		backGraphics.fillRect(0, 0, screenWidth, screenHeight);
		backGraphics.drawImage(background, screenWidth / 2, screenHeight, Graphics.BOTTOM |
			Graphics.HCENTER);
	}

	/**
	 * Renders the current state into the back buffer, adds the two soft-key corners, then copies
	 * the buffer to the screen. The splash and loading states have no case, so the buffer keeps
	 * what the constructor and update drew into it. Menu sprites advance inside the drawing calls,
	 * so the pointer fish animates once per paint.
	 */
	public void paint(Graphics g) {
		int x = 0, y = 0;
		int width = 0, height = 0, row = 0, rows = 0, top = 0;
		try {
			painting = true;
			switch (state) {
				case stateTitle:
					drawBackground(backGraphics);
					backGraphics.drawImage(titleImage, screenWidth / 2, 7, Graphics.TOP | Graphics.HCENTER);
					// The menu starts below the title image: 7 px top margin plus 6 px gap.
					top = titleImage.getHeight() + 7 + 6;
					drawMenu(backGraphics, titleMenuLabels, selection, top);
					break;
				case stateStage:
					drawBackground(backGraphics);
					drawLevelSelect(backGraphics);
					break;
				case stateGame:
					drawBackdrop(backGraphics);
					drawGameplay(backGraphics);
					break;
				case stateShop:
					drawBackdrop(backGraphics);
					drawShop(backGraphics);
					break;
				case statePause:
					drawBackdrop(backGraphics);
					drawOutlinedText(backGraphics, gameText[26], screenWidth / 2, 8,
						Graphics.TOP | Graphics.HCENTER, colors[1][1], colors[1][0]);
					backGraphics.setColor(textColor);
					// Stage 0 is the time trial, which has no money goal.
					if (stage > 0) {
						backGraphics.drawString(gameText[38] + ": $" + stageGoals[stage][0],
							screenWidth / 2, lineHeight + 12, Graphics.TOP | Graphics.HCENTER);
					}
					drawMenu(backGraphics, gameMenuLabels, selection, lineHeight * 2 + 24);
					break;
				case stateNewHelper:
					drawBackground(backGraphics);
					drawItemInfo(backGraphics);
					break;
				case stateGoal:
					drawBackground(backGraphics);
					drawStageIntro(backGraphics);
					break;
				case stateHelpers:
					// only the cell frames are redrawn over the grid
					top = 12 + lineHeight;
					// Two columns with 4 px gaps; cells are kind 5's height (24 px) plus 8, the
					// same geometry drawItemGrid uses.
					width = screenWidth / 2 - 4;
					height = kindStats[5][1] + 8;
					for (int i = 0; i < itemSlots.length; i++) {
						// Cell i sits in row i / 2, column i % 2; for i = 3 that is row 1, column
						// 1.
						row = i / 2;
						x = (i - row * 2) * (width + 4) + 2;
						y = row * (height + 4) + top;
						if (itemEquipped[i] == 0) {
							backGraphics.setColor(textColor);
						} else {
							backGraphics.setColor(colors[0][1]);
						}
						backGraphics.drawRoundRect(x, y, width,
							height, 8, 8);
					}
					break;
				case stateTimeTrial:
					drawBackground(backGraphics);
					drawOutlinedText(backGraphics, gameText[27], screenWidth / 2, 8,
						Graphics.TOP | Graphics.HCENTER, colors[1][1], colors[1][0]);
					drawMenu(backGraphics, levelNames, levelSelection, 16 + lineHeight);
					break;
				case stateGameMode:
					drawBackground(backGraphics);
					drawOutlinedText(backGraphics, gameText[29], screenWidth / 2, 8,
						Graphics.TOP | Graphics.HCENTER, colors[1][1], colors[1][0]);
					drawMenu(backGraphics, optionLabels, optionSelection, 16 + lineHeight);
					break;
				case stateScroll:
					drawBackground(backGraphics);
					drawScrollText(backGraphics);
					break;
				case stateScoreTables:
					drawBackground(backGraphics);
					drawOutlinedText(backGraphics, gameText[28], screenWidth / 2, 8,
						Graphics.TOP | Graphics.HCENTER, colors[1][1], colors[1][0]);
					drawMenu(backGraphics, levelNames, levelSelection, 16 + lineHeight);
					break;
				case stateHighScores:
					drawBackground(backGraphics);
					// high score table
					rows = (screenHeight - ((lineHeight  + lineHeight) + 16)) / lineHeight;
					// Too few rows for all five entries: the box shrinks to the rows that fit and
					// the two footer lines are left out.
					if (rows < highScoreNames[levelSelection].length) {
						drawOutlinedText(backGraphics, gameText[30] + ": " + levelNames[levelSelection], 
						screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER, colors[1][1], colors[1][0]);
						// draw box
						top = lineHeight + 16;
						x =  8;
						y = top - 6;
						width = screenWidth - 16;
						height = rows * lineHeight + 8;
						drawRoundBox(backGraphics, x, y, width, height,
							textColor);
						// Entry 1 is outlined in the highlight colours; the rest are plain text.
						drawOutlinedText(backGraphics, "1. " + highScoreNames[levelSelection][0], 16,
						 top, Graphics.TOP | Graphics.LEFT, colors[0][1], colors[0][0]);
						drawOutlinedText(backGraphics, "" + highScores[levelSelection][0],
							screenWidth - 16, top,
							Graphics.TOP | Graphics.RIGHT, colors[0][1], colors[0][0]);
						backGraphics.setColor(textColor);
						for (int i = 1; i < rows; i++) {
							y = top + (i * lineHeight);
							// Rows that would overlap the soft-key line are skipped.
							if (y < screenHeight - lineHeight && y > 0) {
								backGraphics.drawString((i + 1) + ". " + highScoreNames[levelSelection][i],
									16, y, Graphics.TOP | Graphics.LEFT);
								backGraphics.drawString("" + highScores[levelSelection][i],
									screenWidth - 16, y, Graphics.TOP | Graphics.RIGHT);
							}
						}
					} else {
						drawOutlinedText(backGraphics, gameText[30] + ": " + levelNames[levelSelection],
						screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER, colors[1][1], colors[1][0]);
						// draw box
						top = lineHeight + 16;
						x =  8;
						width = screenWidth - 16;
						y = top - 6;
						height = (highScoreNames.length + 1) * lineHeight + 8;
						drawRoundBox(backGraphics, x, y, width, height,
							textColor);
						drawOutlinedText(backGraphics, "1. " + highScoreNames[levelSelection][0], 16,
						 top, Graphics.TOP | Graphics.LEFT, colors[0][1], colors[0][0]);
						drawOutlinedText(backGraphics, "" + highScores[levelSelection][0],
							screenWidth - 16, top,
							Graphics.TOP | Graphics.RIGHT, colors[0][1], colors[0][0]);
						backGraphics.setColor(textColor);
						for (int i = 1; i < highScoreNames[levelSelection].length; i++) {
							y = (i * lineHeight) + top;
							if (y < screenHeight - lineHeight && y > 0) {
								backGraphics.drawString((i + 1) + ". " + highScoreNames[levelSelection][i],
								16, y, Graphics.TOP | Graphics.LEFT);
								backGraphics.drawString("" + highScores[levelSelection][i],
								screenWidth - 16, y, Graphics.TOP | Graphics.RIGHT);
							}
						}
						// Two footer lines above the soft-key row; loadMenuText also puts these
						// strings into one of the midlet messages.
						backGraphics.drawString(gameText[39], 4, screenHeight - (lineHeight * 3) - 4, Graphics.TOP | Graphics.LEFT);
						backGraphics.drawString(gameText[40], 4, screenHeight - (lineHeight * 2) - 4, Graphics.TOP | Graphics.LEFT);
					}
					break;
				case stateSending:
					drawBackground(backGraphics);
					// A centred box with a single line; update sends the score on the next frame,
					// so this is what stays visible while the request blocks.
					y = (screenHeight - lineHeight) / 2 - 6;
					// draw box
					x =  8;
					width = screenWidth - 16;
					height = lineHeight + 8;
					drawRoundBox(backGraphics, x, y, width, height,
						textColor);
					backGraphics.setColor(textColor);
					backGraphics.drawString(gameText[41] + "...",
					screenWidth / 2, (screenHeight - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
					break;
				case stateHelp:
					drawBackground(backGraphics);
					drawOutlinedText(backGraphics, gameText[31], screenWidth / 2, 8,
						Graphics.TOP | Graphics.HCENTER, colors[1][1], colors[1][0]);
					drawMenu(backGraphics, helpTitles, helpIndex, 16 + lineHeight);
					break;
				case stateScoreSheet:
					drawBackdrop(backGraphics);
					drawInventory(backGraphics);
					break;
				case stateSaving:
					// Same box as the sending screen, shown while saveScores runs on the next
					// update.
					drawBackground(backGraphics);
					y = (screenHeight - lineHeight) / 2 - 6;
					// draw box
					x =  8;
					width = screenWidth - 16;
					height = lineHeight + 8;
					drawRoundBox(backGraphics, x, y, width, height,
						textColor);
					backGraphics.setColor(textColor);
					backGraphics.drawString(gameText[42] + "...",
					screenWidth / 2, (screenHeight - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
					break;
				case stateHowTo:
					drawBackground(backGraphics);
					drawScrollText(backGraphics);
					break;
			}
			// -100 is what updateSoftKeys sets for cmdMenu: the left corner then shows the menu
			// label as text instead of an icon.
			if (softKeyOffsets[0] == -100) {
				backGraphics.setClip(0, 0, screenWidth, screenHeight);
				drawOutlinedText(backGraphics, gameText[9], 2, screenHeight - lineHeight,
					Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
			} else {
				// Icons are 8x8 cells of cmd.png chosen by a negative x offset; an offset of 8
				// places the image outside the clip and leaves the corner blank.
				drawClippedImage(backGraphics, cmdImage, 0, screenHeight - 8, 8, 8,
					softKeyOffsets[0], 0);
			}
			drawClippedImage(backGraphics, cmdImage, screenWidth - 8, screenHeight - 8, 8, 8,
				softKeyOffsets[1], 0);
			// One copy to the real screen per frame.
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} catch (Exception paintErr) {
			paintErr.printStackTrace();
	 	}
		// Cleared outside the try, so an exception in drawing does not leave run waiting on it.
		painting = false;
	}

	/**
	 * Game loop of the thread the constructor starts. The outer loop only yields while the canvas
	 * is hidden; each pass of the inner loop is one frame of update, repaint request and wait. The
	 * wait lasts until at least frameDelay ms have passed and no paint is in progress, and
	 * frameTime records the real frame length for the time-trial clock.
	 */
	public void run() {
		while (running) {
			// Nothing updates while the canvas is hidden; the outer loop keeps polling until
			// running is cleared. The yield lets a compiling VM see the display change.
			Thread.yield();
			while (isShown()) {
				try {
					frameStart = System.currentTimeMillis();
					// update values and repaint
					update();
					repaint();
					do {
						Thread.yield();
					} while (System.currentTimeMillis() - frameStart < frameDelay || painting);
					frameTime = System.currentTimeMillis() - frameStart;
					
				} catch (Exception loopErr) {
					loopErr.printStackTrace();
				}
			}
		}
	}

	/**
	 * Changes state and sets the soft-key icons that belong to it. States with no case, such as
	 * sending, saving and the splash, keep both corners blank from clearSoftKeys. An exception is
	 * swallowed, leaving the new state in place with blank keys.
	 */
	void setState(int newState) {
		try {
			clearSoftKeys();
			state = newState;
			switch (state) {
				case stateTitle:
					updateSoftKeys(cmdSelect, cmdQuit);
					break;
				case stateStage:
				case stateScroll:
				case stateScoreSheet:
					updateSoftKeys(null, cmdBack);
					break;
				case stateGame:
					updateSoftKeys(cmdPrev, cmdNext);
					break;
				case stateShop:
				case stateNewHelper:
				case stateHowTo:
					updateSoftKeys(cmdStart, null);
					break;
				case statePause:
				case stateTimeTrial:
				case stateGameMode:
				case stateScoreTables:
				case stateHelp:
					updateSoftKeys(cmdSelect, cmdBack);
					break;
				case stateGoal:
				case stateHelpers:
					updateSoftKeys(cmdStart, cmdBack);
					break;
				case stateHighScores:
					updateSoftKeys(cmdMenu, cmdBack);
					break;
			}
			} catch (Exception stateErr) {
		}
	}

	/**
	 * Maps a command pair to corner icons by command type rather than argument position: an OK
	 * command sets the left icon and a BACK command the right one. Offsets are 0 for an OK
	 * command, -16 for cmdPrev, -100 for cmdMenu (text), -8 for a BACK command and -24 for
	 * cmdQuit; a null argument blanks its own corner. Example: (cmdPrev, cmdNext) gives left -16
	 * and right -8, since cmdNext is BACK-type.
	 */
	void updateSoftKeys(Command l, Command r) {
		if (l != null) {
			switch (l.getCommandType()) {
				case Command.BACK:
					if (l == cmdQuit) {
						softKeyOffsets[1] = -24;
					} else {
						softKeyOffsets[1] = -8;
					}
					break;
				case Command.OK:
					if (l == cmdPrev) {
						softKeyOffsets[0] = -16;
					} else if (l == cmdMenu) {
						softKeyOffsets[0] = -100;
					} else {
						softKeyOffsets[0] = 0;
					}
					break;
				}
		} else {
			softKeyOffsets[0] = 8;
		}
		if (r != null) {
			switch (r.getCommandType()) {
				case Command.BACK:
					if (r == cmdQuit) {
						softKeyOffsets[1] = -24;
					} else {
						softKeyOffsets[1] = -8;
					}
					break;
				case Command.OK:
					if (r == cmdPrev) {
						softKeyOffsets[0] = -16;
					} else if (l == cmdMenu) {
						softKeyOffsets[0] = -100;
					} else {
						softKeyOffsets[0] = 0;
					}
					break;
				}
		} else {
			softKeyOffsets[1] = 8;
		}
	}

	/**
	 * 8 moves each icon outside its clip, so both corners show nothing.
	 */
	void clearSoftKeys() {
		softKeyOffsets[0] = 8;
		softKeyOffsets[1] = 8;
	}

	/**
	 * Called when the canvas leaves the screen; a running game drops to the pause menu, and run
	 * stops updating until it is shown again.
	 */
	public void hideNotify() {
		if (state == stateGame) {
			selection = 0;
			setState(statePause);
		}
	}

	/**
	 * Held keys repeat only on the scroll screen, to scroll long text.
	 */
	protected void keyRepeated(int keyCode) {
		if (state == stateScroll) {
			keyPressed(keyCode);
		}
	}

	/**
	 * Stores one key for update; a second press before the next update replaces the first. Menu
	 * screens translate keys to game actions, while the game, shop, helper grid and stage select
	 * keep digit codes because each digit is its own command there.
	 */
	protected void keyPressed(int keyCode) {
		// menus map keys to game actions, play screens keep the raw digits
		if (state != stateGame && state != stateShop && state != stateHelpers &&
			state != stateStage) {
			switch (keyCode) {
				//rsk
				case KEY_SOFTKEY2:
					pendingKey = keyMenu;
					break;
				//lsk
				case KEY_SOFTKEY1:
					pendingKey = FIRE;
					break;
				// 0 and 7 have no menu meaning and are dropped; 9 falls to the default branch.
				case KEY_NUM0:
				case KEY_NUM7:
					break;
				// 1 and 3 stay digits.
				case KEY_NUM1:
				case KEY_NUM3:
					pendingKey = keyCode;
					break;
				case KEY_NUM2:
					pendingKey = UP;
					break;
				case KEY_NUM4:
					pendingKey = LEFT;
					break;
				case KEY_NUM5:
					pendingKey = FIRE;
					break;
				case KEY_NUM6:
					pendingKey = RIGHT;
					break;
				case KEY_NUM8:
					pendingKey = DOWN;
					break;
				// Other keys, such as a joystick, go through getGameAction.
				default:
					switch (getGameAction(keyCode)) {
						case UP:
							pendingKey = UP;
							break;
						case LEFT:
							pendingKey = LEFT;
							break;
						case RIGHT:
							pendingKey = RIGHT;
							break;
						case DOWN:
							pendingKey = DOWN;
							break;
						case FIRE:
							pendingKey = FIRE;
							break;
					}
					break;
			}
		} else {
		// Play screens take the soft keys, # and *, and the raw digits; any other key, joystick
		// included, is ignored.
		switch (keyCode) {
				//rsk
				case KEY_SOFTKEY2:
					pendingKey = keyMenu;
					break;
				//lsk
				case KEY_SOFTKEY1:
					pendingKey = FIRE;
					break;
				case KEY_SOFTKEY3:
					pendingKey = keyClose;
					break;
				case KEY_POUND:
				case KEY_STAR:
					pendingKey = keyCode;
					break;
				case KEY_NUM0:
				case KEY_NUM1:
				case KEY_NUM2:
				case KEY_NUM3:
				case KEY_NUM4:
				case KEY_NUM5:
				case KEY_NUM6:
				case KEY_NUM7:
				case KEY_NUM8:
				case KEY_NUM9:
					pendingKey = keyCode;
					break;
			}
		}
	}

	/**
	 * Applies one frame of logic for the current state: menus move their cursor and act on FIRE or
	 * keyMenu, play screens act on digits, and some states run one task and move on. The tank
	 * simulation itself runs in drawGameplay, called from paint. pendingKey is cleared at the end.
	 */
	void update() {
		int menuIndex = 0;
		try {
			switch (state) {
				case stateSplash:
					// The first frame only bumps timer to 1, so the logo is painted before the
					// slow loading step below.
					if (timer == 0) {
						timer++;
					} else if (timer == 1) {
						// From here timer is the time loading began, for the 4-second wait.
						timer = System.currentTimeMillis();
						loadMenuText();
						// A screen-sized menu background is composed once from the menu image
						// (only above 128 px height), a top graphic and a small logo, then shown
						// by the next branch.
						background = Image.createImage(screenWidth, screenHeight);
						Graphics bg = background.getGraphics();
						if (screenHeight > 128) {
							bg.drawImage(Image.createImage(mediumImagePath + "mbg.png"),
								screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
						}
						bg.drawImage(Image.createImage(mediumImagePath + "gf.png"), 
							screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
						bg.drawImage(Image.createImage(allImagePath + "smwcoder.png"),
							4, getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
						bg.setColor(textColor);
						bg.setFont(font);
						menuSprite = new PetStats();
						frames = new Image[3];
						altFrames = new Image[3];
						for (int i = 0; i < frames.length; i++) {
							frames[i] = Image.createImage(allImagePath + "f" + i + ".png");
							altFrames[i] = Image.createImage(allImagePath + "o" + i + ".png");
						}
						pearlImage = Image.createImage(allImagePath + "perl.png");
						coinImage = Image.createImage(allImagePath + "coin.png");
						// Four helper slots, filled from the saved record by loadScores.
						itemSlots = new int[4];
						// Eight entries in the banner layout described at the field.
						bubbleStream = new int[8];
						// Must come after loadMenuText, because loadScores writes the sound label
						// into titleMenuLabels.
						loadScores();
						// Selection 1, because the first title entry is hidden until a game has
						// been loaded.
						selection = 1;
					} else if (System.currentTimeMillis() - timer > 4000 ||
						pendingKey != -1) {
						backGraphics.drawImage(background, screenWidth / 2, 0, Graphics.TOP |
							Graphics.HCENTER);
						timer = System.currentTimeMillis();
						// -2 becomes stateLoading (-1), which waits another 4 s or a key with the
						// composed background on screen.
						state++;
						playSound(0);
					}
					break;
				case stateLoading:
					// leave after a timeout or any key
					if (System.currentTimeMillis() - timer > 4000 || pendingKey != -1) {
						loadScreen(stateTitle);
					}
					break;
				case stateTitle:
					menuIndex = (screenHeight - titleImage.getHeight() + 7 + 6) / lineHeight;
					switch (pendingKey) {
						case UP:
							// Entry 0 resumes a game and can be reached only while menuMode is
							// set.
							if (menuMode) {
								if (selection > 0) {
									selection--;
								}
							} else if (selection > 1) {
								selection--;
							}
							break;
						case DOWN:
							if (selection < titleMenuLabels.length - 1) {
								selection++;
							}
							if (selection > menuScroll + menuIndex) {
								menuScroll++;
							}
							break;
						case FIRE:
							// The sound entry plays its click after toggling, so the click is
							// heard only when sound is being turned on.
							if (selection != 2) {
								playSound(1);
							}
							switch (selection) {
								case 0:
									loadScreen(stateGame);
									// setState after loadScreen gives the soft keys at once
									// instead of waiting for the intro banner.
									setState(stateGame);
									break;
								case 1:
									menuMode = false;
									// unlockedStage 1 means no story stage has been won yet, so
									// the how-to pages come first.
									if (unlockedStage == 1) {
										clearSoftKeys();
										helpLines = readStrings(getClass().getResourceAsStream(howtoPath + localeSuffix));
										scrollOffset = 0;
										// The last string of the how-to resource is its title; the
										// others are its lines.
										scrollLines = new String[helpLines.length - 1];
										for (int i = 0; i < scrollLines.length; i++) {
											scrollLines[i] = helpLines[i];
										}
										scrollTitle = helpLines[helpLines.length - 1];
										setState(stateHowTo);
									} else {
										setState(stateGameMode);
									}
									break;
								case 2:
									toggleSound();
									playSound(1);
									break;
								case 3:
									setState(stateScoreTables);
									break;
								case 4:
									loadHelpText();
									setState(stateHelp);
									break;
								case 5:
									clearSoftKeys();
									scrollOffset = 0;
									scrollLines = null;
									String[] credits = readStrings(getClass().getResourceAsStream(allTextPath + "credits"
										+ localeSuffix));
									for (int i = 0; i < credits.length; i++) {
										// Each credits paragraph is wrapped to the box width, with
										// a blank line between paragraphs.
										scrollLines = appendLines(scrollLines, wrapText(credits[i], screenWidth - 16));
									}
									scrollTitle = gameText[32];
									returnState = stateTitle;
									setState(stateScroll);
									break;
							}
							break;
						case keyMenu:
							midlet.notifyDestroyed();
							break;
					}
					break;
				case stateStage:
					switch (pendingKey) {
						case KEY_NUM1:
						case KEY_NUM2:
						case KEY_NUM3:
						case KEY_NUM4:
						case KEY_NUM5:
						case KEY_NUM6:
						case KEY_NUM7:
						case KEY_NUM8:
						case KEY_NUM9:
							playSound(1);
							// This is the digit pressed. Stages 1 to 9 are
							// playable up to unlockedStage.
							menuIndex = pendingKey - KEY_NUM0;
							// The KEY_NUM codes are consecutive, so key 3 gives 3; the stage
							// starts only when unlockedStage is at least that.
							if (menuIndex <= unlockedStage) {
								stage = menuIndex;
								// Story stages have no clock.
								timeLimit = 0;
								returnState = stateStage;
								startStage(stage);
							}
							break;
						case keyMenu:
							optionSelection = 0;
							setState(stateGameMode);
							break;
					}
					break;
				case stateGame:
					// only while no banner is shown
					if (bubbleStream[1] < -20) {
						switch (pendingKey) {
							// FIRE (left soft key or centre key) opens the shop; clearing
							// slotFlash removes highlights left from the last visit.
							case FIRE:
								for (int i = 0; i < slotFlash.length; i++) {
									slotFlash[i] = 0;
								}
								setState(stateShop);
								break;
							// The keypad's bottom row * 0 # drops a net in the left, middle or
							// right third of the screen.
							case KEY_POUND:
								dropNet(2);
								break;
							case KEY_STAR:
								dropNet(0);
								break;
							case KEY_NUM0:
								dropNet(1);
								break;
							// 1-3 drop a bubble, 4-6 collect, 7-9 punch, each in the screen third
							// under the key's column: KEY_NUM5 - KEY_NUM4 is 1, the middle lane.
							case KEY_NUM1:
							case KEY_NUM2:
							case KEY_NUM3:
								dropBubble(pendingKey - KEY_NUM1, bubbleType);
								break;
							case KEY_NUM4:
							case KEY_NUM5:
							case KEY_NUM6:
								collectItem(pendingKey - KEY_NUM4);
								break;
							case KEY_NUM7:
							case KEY_NUM8:
							case KEY_NUM9:
								launchPunch(pendingKey - KEY_NUM7);
								break;
							case keyMenu:
								selection = 0;
								setState(statePause);
								break;
						}
					}
					break;
				case stateShop:
					switch (pendingKey) {
						case FIRE:
							setState(stateGame);
							break;
						case KEY_NUM1:
						case KEY_NUM2:
						case KEY_NUM3:
						case KEY_NUM4:
						case KEY_NUM5:
						case KEY_NUM6:
							// Digits 1-6 buy the shop slot of that number, index 0-5.
							buyItem(pendingKey - KEY_NUM1);
							break;
					}
					break;
				case statePause:
					switch (pendingKey) {
						case UP:
							if (selection > 0) {
								selection--;
							}
							break;
						case DOWN:
							if (selection < gameMenuLabels.length - 1) {
								selection++;
							}
							break;
						case FIRE:
							playSound(1);
							switch (selection) {
								// Pause entries: resume, score sheet, restart the stage, quit to
								// title.
								case 0:
									setState(stateGame);
									break;
								case 1:
									computeScore();
									setState(stateScoreSheet);
									break;
								case 2:
									menuMode = false;
									selection = 1;
									fishImages = null;
									background = null;
									bossImage = null;
									System.gc();
									background = Image.createImage(mediumImagePath + "mbg.png");
									// returnState is where helper selection goes back to on
									// keyMenu.
									if (stage > 0) {
										returnState = stateStage;
									} else {
										returnState = stateTimeTrial;
									}
									startStage(stage);
									break;
								case 3:
									clearSoftKeys();
									selection = 0;
									// timeLimits[3] is 0, so stage 0 with no limit is the untimed
									// mode; quitting it still records a score, in table 3.
									if (stage == 0 && timeLimit == 0) {
										levelSelection = 3;
										computeScore();
										returnState = stateTitle;
										loadScreen(stateTitle);
										// Set after loadScreen, which sets the title state, so the
										// game waits in stateSaving while the text box is shown.
										state = stateSaving;
										midlet.showTextBox();
									} else {
										loadScreen(stateTitle);
									}
									break;
							}
							break;
						case keyMenu:
							setState(stateGame);
							break;
					}
					break;
				case stateNewHelper:
					switch (pendingKey) {
						case UP:
							if (scrollOffset > 0) {
								scrollOffset--;
							}
							break;
						case DOWN:
							// Lines that fit below the title, image and margins; scrolling stops
							// once the last line is in view.
							menuIndex = lineHeight + 8 + 24 + 8;
							menuIndex = (screenHeight - (menuIndex + 4)) / lineHeight;
							if (scrollOffset < itemHelpLines.length - menuIndex) {
								scrollOffset++;
							}
							break;
						case FIRE:
							playSound(1);
							itemImage = null;
							System.gc();
							setState(stateStage);
							break;
					}
					break;
				case stateGoal:
					switch (pendingKey) {
						case FIRE:
							playSound(1);
							// Same branch as the time-trial path in startStage.
							if (itemSlots[0] > 0) {
								clearSoftKeys();
								itemEquipped = new int[itemSlots.length];
								drawItemGrid(backGraphics);
								setState(stateHelpers);
							} else {
								loadScreen(stateGame);
							}
							break;
						case keyMenu:
							setState(stateStage);
							break;
					}
					break;
				case stateHelpers:
					switch (pendingKey) {
						case FIRE:
							loadScreen(stateGame);
							break;
						case KEY_NUM1:
						case KEY_NUM2:
						case KEY_NUM3:
						case KEY_NUM4:
						case KEY_NUM5:
						case KEY_NUM6:
						case KEY_NUM7:
						case KEY_NUM8:
						case KEY_NUM9:
							toggleItem(pendingKey - KEY_NUM1);
							break;
						// go back to source menu
						case keyMenu:
							setState(returnState);
							break;
					}
					break;
				case stateTimeTrial:
					switch (pendingKey) {
						case UP:
							if (levelSelection > 0) {
								levelSelection--;
							}
							break;
						case DOWN:
							if (levelSelection < levelNames.length - 1) {
								levelSelection++;
							}
							break;
						case FIRE:
							playSound(1);
							// levelSelection 0-3 picks 15, 30 or 60 minutes, or 0 for no limit.
							timeLimit = timeLimits[levelSelection];
							returnState = stateTimeTrial;
							startStage(0);
							break;
						case keyMenu:
							setState(stateGameMode);
							break;
					}
					break;
				case stateGameMode:
					switch (pendingKey) {
						case UP:
							if (optionSelection > 0) {
								optionSelection--;
							}
							break;
						case DOWN:
							if (optionSelection < optionLabels.length - 1) {
								optionSelection++;
							}
							break;
						case FIRE:
							playSound(1);
							switch (optionSelection) {
								case 0:
									// Story mode opens stage select with stage set to the highest
									// unlocked one.
									stage = unlockedStage;
									setState(stateStage);
									break;
								case 1:
									setState(stateTimeTrial);
									break;
							}
							break;
						case keyMenu:
							setState(stateTitle);
							break;
					}
					break;
				case stateScroll:
					switch (pendingKey) {
						case UP:
							if (scrollOffset > 0) {
								scrollOffset--;
							}
							break;
						case DOWN:
							// Same row count as drawScrollText, so the offset stops when the last
							// line reaches the bottom row. Example: 208 px high with 14 px lines
							// gives (208 - 38) / 14 = 12 rows, so 20 lines scroll to offset 8.
							menuIndex = screenHeight - (lineHeight + 8 + 4 + 4 + 8);
							menuIndex = menuIndex / lineHeight;
							if (scrollOffset < scrollLines.length - menuIndex) {
								scrollOffset++;
							}
							break;
						// go back to source menu
						case keyMenu:
							setState(returnState);
							break;
					}
					break;
				case stateScoreTables:
					switch (pendingKey) {
						case UP:
							if (levelSelection > 0) {
								levelSelection--;
							}
							break;
						case DOWN:
							if (levelSelection < levelNames.length - 1) {
								levelSelection++;
							}
							break;
						case FIRE:
							playSound(1);
							clearSoftKeys();
							// Reloaded so the table shows what saveScores last wrote.
							loadScores();
							returnState = stateScoreTables;
							setState(stateHighScores);
							break;
						case keyMenu:
							setState(stateTitle);
							break;
					}
					break;
				case stateHighScores:
					switch (pendingKey) {
						case FIRE:
							playSound(1);
							clearSoftKeys();
							// Set directly with blank keys: the next paint shows the sending box
							// and the update after it sends the table's first entry.
							state = stateSending;
							break;
						// go back to source menu
						case keyMenu:
							setState(returnState);
							break;
					}
					break;
				case stateSending:
					// Sends the top name and score of the selected table; submitScore returns to
					// stateHighScores whether or not the request worked.
					submitScore(highScoreNames[levelSelection][0], highScores[levelSelection][0]);
					break;
				case stateHelp:
					switch (pendingKey) {
						case UP:
							if (helpIndex > 0) {
								helpIndex--;
							}
							break;
						case DOWN:
							if (helpIndex < helpTitles.length - 1) {
								helpIndex++;
							}
							break;
						case FIRE:
							playSound(1);
							clearSoftKeys();
							scrollOffset = 0;
							scrollLines = null;
							// Builds the scroll text from the chosen page, wrapping each string
							// and separating them with blank lines.
							for (int i = 0; i < helpPages[helpIndex].length; i++) {
								scrollLines = appendLines(scrollLines, wrapText(helpPages[helpIndex][i],
									screenWidth - 16));
							}
							scrollTitle = helpTitles[helpIndex];
							returnState = stateHelp;
							setState(stateScroll);
							break;
						case keyMenu:
							// The help text is loaded on entry by loadHelpText, so it is released
							// on leaving.
							helpTitles = null;
							helpPages = null;
							setState(stateTitle);
							break;
					}
					break;
				case stateScoreSheet:
					switch (pendingKey) {
						case FIRE:
							playSound(1);
							// Same order as quitting the untimed mode from the pause menu: title
							// screen loaded, then held in stateSaving while the text box is up.
							loadScreen(stateTitle);
							clearSoftKeys();
							state = stateSaving;
							midlet.showTextBox();
							break;
						case keyMenu:
							// keyMenu goes back to pause only while a run is in progress; after a
							// time-up the score sheet has no back key.
							if (menuMode) {
								setState(statePause);
							}
							break;
					}
					break;
				case stateSaving:
					// Writes settings and tables, then shows them.
					saveScores();
					setState(stateHighScores);
					break;
				case stateHowTo:
					switch (pendingKey) {
						case UP:
							if (scrollOffset > 0) {
								scrollOffset--;
							}
							break;
						case DOWN:
							menuIndex = screenHeight - (lineHeight + 8 + 4 + 4 + 8);
							menuIndex = menuIndex / lineHeight;
							if (scrollOffset < scrollLines.length - menuIndex) {
								scrollOffset++;
							}
							break;
						case FIRE:
							playSound(1);
							setState(stateGameMode);
							// The how-to strings were copied into scrollLines, so the source array
							// can go.
							helpLines = null;
							break;
					}
					break;
				case stateReturn:
					state = nextState;
					break;
			}
			} catch (Exception updateErr) {
			updateErr.printStackTrace();
		}
		// Reached even after an exception, so a key that caused one is not handled again.
		pendingKey = -1;
	}

	/**
	 * Equips or unequips the helper in slot index during helper selection. Equipping needs fewer
	 * than two helpers chosen and spawns an actor of that slot's kind; unequipping removes every
	 * actor of that kind and its image. Slots holding 0 do nothing.
	 */
	void toggleItem(int index) {
		int equipCount = 0;
		try {
			if (itemSlots[index] > 0) {
				if (itemEquipped[index] == 0 ) {
					// itemEquipped holds 0 or 1, so the sum is the number equipped.
					for (int e = 0; e < itemEquipped.length; e++) {
						equipCount += itemEquipped[e];
					}
					// at most two items at once
					if (equipCount < 2 ) {
						playSound(1);
						itemEquipped[index] = 1;
						spawnActor(itemSlots[index]);
					}
				} else {
					itemEquipped[index] = 0;
					for (int a = 0; a < actors.length; a++) {
						if (actors[a] != null && actors[a].kind == itemSlots[index]) {
		 				 	//remove
							playSound(1);
							actors[a] = null;
		 				 	fishImages[a] = null;
		 				 	System.gc();
						}
					}
				}
			}
			} catch (Exception slotErr) {
		}
	}

	/**
	 * Buys the item in shop slot index if it is on sale (value above 0) and affordable. powerSlots
	 * holds item ids: 1 fish, 2 bubble slot, 3 bubble upgrade, 4 enemy, 5 net, 6 oxygen depth, 7
	 * pickup creature. The hard-coded slot numbers below follow the stageItems order, so a new
	 * layout must change them too.
	 */
	void buyItem(int index) {
		int[][] tempArray;
		try {
			if (powerSlots[index] > 0 && money >= prices[powerSlots[index]]) {
				playSound(1);
				money -= prices[powerSlots[index]];
				// Highlights the slot for a frame; drawShop counts it down.
				slotFlash[index] = 1;
				switch (powerSlots[index]) {
					//new fish
					case 1:
						spawnFish(randomRange(4, screenWidth - 16) << 8, randomRange(16, screenHeight - 16) << 8, 0);
						break;
					//one more bubble slot
					case 2:
						// The copied rows are shared and the new last row is fresh; its y of -100
						// makes it free for dropBubble.
						tempArray = new int[bubbles.length + 1][bubbles[0].length];
						System.arraycopy(bubbles, 0, tempArray, 0, bubbles.length);
						tempArray[bubbles.length][1] = -100;
						bubbles = tempArray;
						// Six bubbles is the limit, matching the six preview positions in
						// bubbleOffsets.
						if (bubbles.length > 5) {
							powerSlots[3] = -1;
						}
						break;
					//better bubble type
					case 3:
						// Cleared again, so the upgrade slot is not highlighted.
						slotFlash[index] = 0;
						bubbleType++;
						// Price rises by 300 per purchase: 500, then 800.
						prices[powerSlots[index]] += 300;
						// bubbleType is the bubble type fired and also the bubbleStats row. After
						// the second upgrade, slot 4 switches to item 5 (nets), so the type never
						// passes 2.
						if (bubbleType > 1) {
							powerSlots[4] = 5;
						}
						break;
					case 4:
						spawnEnemy();
						// Three enemies fill the array, so the enemy slot is marked sold out.
						if (enemyCount == enemies.length) {
							powerSlots[2] = -1;
						}
						break;
					case 5:
						nets++;
						break;
					//more oxygen
					case 6:
						// Price rises by 400 per purchase from 400; depth 9 is the last level
						// sold.
						prices[powerSlots[index]] += 400;
						// Each level adds 100 oxygen per frame in drawGameplay and shortens the
						// gap between refill bubbles.
						depth++;
						waveSprite[0] = randomRange(16, screenWidth - 16);
						waveSprite[1] = -720;
						// Refills to 20000, below the 32000 cap.
						oxygen = 20000;
						if (depth > 8) {
							powerSlots[5] = -1;
						}
						break;
					case 7:
						spawnPickup();
						break;
					default:
						break;
				}
			}
		} catch (Exception slotErr) {
			slotErr.printStackTrace();
		}
	}

	/**
	 * Draws the shop: money at top right, six item boxes in two rows of three with key number,
	 * preview and price, and, if room is left, an inventory box counting fish, pickups, enemies,
	 * bubble slots, nets and depth. A count whose slot was just bought is outlined in the
	 * highlight colours.
	 */
	void drawShop(Graphics g) {
		int x, y, price;
		int height, width, row = 0;
		try {
			width = screenWidth / 3 - 4;
			height = 16 + lineHeight + 4;
			// money
			g.setColor(colors[0][1]);
			g.drawString("$" + money, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
			// Column step is the width of a two-digit sample count plus 4 px.
			int columnWidth = font.stringWidth("x88") + 4;
			// inventory counts
			y = 2 * (height + 4) + lineHeight + 3;
			x = 8;
			// The inventory box appears only when at least 22 px plus a text line and margin fit
			// below the item boxes.
			if (screenHeight - y > 22 + lineHeight + 4) {
				drawRoundBox(g, 2, y, screenWidth - 5, screenHeight - 4 - y, textColor);
				y = y + 4;
				g.setColor(colors[0][1]);
				drawClippedImage(g, frames[0], x, y + 4,
					kindStats[0][0], kindStats[0][1], 0, 0);
				x += 14;
				if(slotFlash[0] > 0) {
					drawOutlinedText(g, "x" + fishCount, x, y + 16, Graphics.BOTTOM | Graphics.LEFT,
						colors[0][1], colors[0][0]);
				} else {
					g.drawString("x" + fishCount, x, y + 16, Graphics.BOTTOM | Graphics.LEFT);
				}
				x += columnWidth;
				drawClippedImage(g, altFrames[0], x, y,
					20, 16, 0, 0);
				x += 22;
				if(slotFlash[1] > 0) {
					drawOutlinedText(g, "x" + pickupCount, x, y + 16, Graphics.BOTTOM | Graphics.LEFT,
						colors[0][1], colors[0][0]);
				} else {
					g.drawString("x" + pickupCount, x, y + 16, Graphics.BOTTOM | Graphics.LEFT);
				}
				x += columnWidth - 2;
				drawClippedImage(g, pearlImage, x, y,
					16, 16, -16, 0);
				drawClippedImage(g, coinImage, x + 4, y + 4,
					8, 8, -16, -8);
				x += 18;
				if(slotFlash[2] > 0) {
					drawOutlinedText(g, "x" + enemyCount, x, y + 16, Graphics.BOTTOM | Graphics.LEFT,
						colors[0][1], colors[0][0]);
				} else {
					g.drawString("x" + enemyCount, x, y + 16, Graphics.BOTTOM | Graphics.LEFT);
				}
				// second row
				y = y + (18 + lineHeight);
				x = 8;
				// Shows the current bubble type: types are 4 px cells, so type 2 is drawn from x
				// offset -8 in the coin sheet's row at -16.
				drawClippedImage(g, coinImage, 8, y - 8, 4, 4,
					-bubbleType * 4, -16);
				x += 6;
				if(slotFlash[3] > 0) {
					drawOutlinedText(g, "x" + bubbles.length, x, y, Graphics.BOTTOM | Graphics.LEFT,
						colors[0][1], colors[0][0]);
				} else {
					g.drawString("x" + bubbles.length, x, y, Graphics.BOTTOM | Graphics.LEFT);
				}
				x += columnWidth;
				drawClippedImage(g, coinImage, x, y - 8, 4, 4,
					-12, -16);
				x += 6;
				if(slotFlash[4] > 0) {
					drawOutlinedText(g, "x" + nets, x, y, Graphics.BOTTOM | Graphics.LEFT,
						colors[0][1], colors[0][0]);
				} else {
					g.drawString("x" + nets, x, y, Graphics.BOTTOM | Graphics.LEFT);
				}
				x += columnWidth;
				drawClippedImage(g, coinImage, x, y - 8, 4, 4,
					-28, -16);
				x += 6;
				if(slotFlash[5] > 0) {
					drawOutlinedText(g, "x" + depth, x, y, Graphics.BOTTOM | Graphics.LEFT,
						colors[0][1], colors[0][0]);
				} else {
					g.drawString("x" + depth, x, y, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			// items bar
			for (int i = 0; i < powerSlots.length; i++) {
				// Slots 0-2 go in row 0 and 3-5 in row 1; row does not go back to 0 within the
				// loop.
				if (i > 2) {
					row = 1;
				}
				x = (i - row * 3) * (width + 4) + 2;
				y = row * (height + 4) + lineHeight + 3;
				if (powerSlots[i] > 0) {
					if (slotFlash[i] == 0) {
						drawRoundBox(g, x, y, width, height, textColor);
					} else {
						// The highlight counts down one per frame.
						slotFlash[i]--;
						drawRoundBox(g, x, y, width, height, colors[0][1]);
					}
					price = prices[powerSlots[i]];
					// draw preview image
					switch (powerSlots[i]) {
						case 1:
							drawClippedImage(g, frames[0], x + width - kindStats[0][0] - 8,
								y + 4, kindStats[0][0], kindStats[0][1], 0, 0);
							break;
						case 2:
							// One icon more than the current bubble count previews the slot being
							// bought; at most 5 bubbles exist while it is for sale, so b stays
							// within bubbleOffsets' 6 rows.
							for (int b = 0; b < bubbles.length + 1; b++) {
								drawClippedImage(g, coinImage, x + width + bubbleOffsets[b][0],
									y + bubbleOffsets[b][1], 4, 4, -bubbleType * 4, -16);
							}
							break;
						case 3:
							drawClippedImage(g, coinImage, x + width - 8 - 8 - 6, y + 8,
								4, 4, -bubbleType * 4, -16);
							drawClippedImage(g, coinImage, x + width - 8 - 8, y + 8,
								6, 4, -16, -16);
							drawClippedImage(g, coinImage, x + width - 8 , y + 8,
								4, 4, -(bubbleType + 1) * 4, -16);
							break;
						case 4:
							drawClippedImage(g, pearlImage, x + width - 20, y + 2,
								16, 16, -16, 0);
							drawClippedImage(g, coinImage, x + width - 16, y + 6,
								8, 8, -16, -8);
							break;
						case 5:
							drawClippedImage(g, coinImage, x + width - 12, y + 8,
								4, 4, -12, -16);
							break;
						case 6:
							drawClippedImage(g, coinImage, x + width - 14, y + 4,
								4, 4, -28, -16);
							drawClippedImage(g, coinImage, x + width - 12, y + 8,
								4, 4, -28, -16);
							drawClippedImage(g, coinImage, x + width - 16, y + 12,
								4, 4, -28, -16);
							break;
						case 7:
							drawClippedImage(g, altFrames[0], x + width - 20, y + 2,
								20, 16, 0, 0);
							break;
					}
						g.setColor(textColor);
						g.drawString("" + (i + 1), x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
						g.setColor(colors[0][1]);
						g.drawString("$" + price, x + width / 2, y + height -
							lineHeight, Graphics.TOP | Graphics.HCENTER);
				} else {
					drawRoundBox(g, x, y, width, height, textColor);
					// powerSlots -1 (sold out) and 0 (empty) map to itemNames 0 and 1 and to the
					// two rows of colors.
					drawOutlinedText(g, itemNames[powerSlots[i] + 1], x + width / 2,
						y + height - lineHeight, Graphics.TOP | Graphics.HCENTER,
						colors[powerSlots[i] + 1][0], colors[powerSlots[i] + 1][1]);
				}
			}
			} catch (Exception hudErr) {
				hudErr.printStackTrace();
		}
	}

	/**
	 * Draws the helper selection grid once into the back buffer: a title and four numbered cells,
	 * two per row. Unlocked cells show the helper image centred; locked cell i shows the
	 * silhouette for kind 6 + i with a question mark. Images are loaded on each call.
	 */
	void drawItemGrid(Graphics g) {
		int lockedKind, row;
		int x, y;
		int width, height, top;
		try {
			drawBackground(g);
			drawOutlinedText(g, gameText[33], screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER,
				colors[1][1], colors[1][0]);
				///grid
				top = 12 + lineHeight;
				width = screenWidth / 2 - 4;
				height = kindStats[5][1] + 8;
				for (int i = 0; i < itemSlots.length; i++) {
					row = i / 2;
					x = (i - row * 2) * (width + 4) + 2;
					y = row * (height + 4) + top;
					// Equipped cells get the highlight frame, which paint keeps current by
					// redrawing only the frames.
					if ( itemEquipped[i] == 0) {
						drawRoundBox(g, x, y, width, height, textColor);
					} else {
						drawRoundBox(g, x, y, width, height, colors[0][1]);
					}
					g.setColor(textColor);
					g.drawString("" + (i + 1), x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
					if (itemSlots[i] > 0) {
						drawClippedImage(g, Image.createImage(allImagePath + "bf" + itemSlots[i] + ".png"),
							x + (width - kindStats[itemSlots[i]][0]) / 2, y + (height - kindStats[itemSlots[i]][1]) / 2,
							kindStats[itemSlots[i]][0], kindStats[itemSlots[i]][1], 0, 0);
					} else {
						// silhouette of the locked item
						lockedKind = 6 + i;
						g.drawImage(Image.createImage(allImagePath + "sh" + lockedKind + ".png"),
							x + (width - kindStats[lockedKind][0]) / 2, y + (height - kindStats[lockedKind][1]) / 2, Graphics.TOP | Graphics.LEFT);
						drawOutlinedText(g, "?", x + width / 2, y
							+ (height - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER, colors[1][0], colors[1][1]);
					}
				}
		} catch (Exception gridErr) {
			gridErr.printStackTrace();
		}
	}

	/**
	 * Shows the stage number and its money goal in a centred box.
	 */
	void drawStageIntro(Graphics g) {
		int stageY;
		drawOutlinedText(g, gameText[34] + " " + stage, screenWidth / 2,
			8, Graphics.TOP | Graphics.HCENTER, colors[1][1], colors[1][0]);
		stageY = (screenHeight - lineHeight) / 2 - 6;
		// draw box
		drawRoundBox(g, 8, stageY, screenWidth - 16, lineHeight + 8, textColor);
		g.setColor(textColor);
		g.drawString(gameText[38] + ": $" + stageGoals[stage][0],
			screenWidth / 2, (screenHeight - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Shows the helper unlocked by the current stage, stageGoals[stage][1], with its description.
	 * If the lines do not all fit, they go in a scrolling box with a scroll bar under the image;
	 * otherwise one box holds two heading lines, the image and every line centred.
	 */
	void drawItemInfo(Graphics g) {
		int rows, yOffset, kind, boxY, boxHeight, barHeight;
		g.setColor(textColor);
		kind = stageGoals[stage][1];
		// Lines of space left after image, title and headings, compared with the description's
		// line count.
		if ((screenHeight - (kindStats[kind][1] + 4 + lineHeight + 8 +
			lineHeight + lineHeight + 2)) / lineHeight < itemHelpLines.length) {
			yOffset = 4;
			drawOutlinedText(g, gameText[35], screenWidth / 2, yOffset, Graphics.TOP | Graphics.HCENTER,
				colors[1][1], colors[1][0]);
			yOffset = yOffset + (lineHeight + 4);
			// itemFrame picks the column of itemImage, which updateBanner loads when the stage is
			// won.
			drawClippedImage(g, itemImage, (screenWidth - kindStats[kind][0]) / 2, yOffset,
				kindStats[kind][0], kindStats[kind][1], itemFrame * kindStats[kind][0], 0);
			yOffset = yOffset + 24 + 8;
			// draw text area
			rows = (screenHeight - (yOffset - 4)) / lineHeight;
			boxY = yOffset - 6;
			boxHeight = rows * lineHeight + 8;
			if (itemHelpLines.length <  rows) {
				boxHeight = itemHelpLines.length * lineHeight + 8;
			}
			drawRoundBox(backGraphics, 4, boxY, screenWidth - 10, boxHeight, textColor);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(textColor);
			// When lines run out before rows, the index exception ends drawing and is ignored.
			try {
				for (int i = 0; i < rows; i++) {
					g.drawString(itemHelpLines[i + scrollOffset], 8, yOffset + i *
						lineHeight, Graphics.TOP | Graphics.LEFT);
				}
			} catch (Exception scrollErr) {
			}
			// scroll bar
			if (itemHelpLines.length >= rows) {
				barHeight = rows * lineHeight;
				g.setColor(0x6699);
				g.fillRect(screenWidth - 5, yOffset - 4, 3, barHeight + 6);
				g.setColor(0x66CCFF);
				// The thumb's top scales scrollOffset and its height scales rows. Example: 5 rows
				// of 14 px (barHeight 70) over 10 lines at offset 2 put it 2 * 70 / 10 = 14 px
				// down and 5 * 70 / 10 + 1 = 36 px tall.
				g.fillRect(screenWidth - 5, yOffset - 1 + scrollOffset * barHeight /
					itemHelpLines.length, 3, (rows * barHeight / itemHelpLines.length) + 1);
			}
		} else {
			yOffset = 4;
			drawOutlinedText(g, gameText[35], screenWidth / 2, yOffset, Graphics.TOP | Graphics.HCENTER,
				colors[1][1], colors[1][0]);
			yOffset = yOffset + (lineHeight + 8);
			// draw text area
			boxY = yOffset - 6;
			boxHeight = lineHeight * (2 + itemHelpLines.length) +
				kindStats[kind][1] + 8 + 8;
			drawRoundBox(g, 8, boxY, screenWidth - 16, boxHeight, textColor);
			g.drawString(gameText[45], screenWidth/ 2, yOffset, Graphics.TOP | Graphics.HCENTER);
			yOffset += lineHeight;
			g.drawString(gameText[46], screenWidth / 2, yOffset, Graphics.TOP | Graphics.HCENTER);
			yOffset += lineHeight + 2;
			drawClippedImage(g, itemImage, (screenWidth - kindStats[kind][0]) / 2, yOffset,
				kindStats[kind][0], kindStats[kind][1], itemFrame * kindStats[kind][0], 0);
			yOffset += kindStats[kind][1] + 2;
			for (int i = 0; i < itemHelpLines.length; i++) {
				g.drawString(itemHelpLines[i], screenWidth / 2, yOffset, Graphics.TOP | Graphics.HCENTER);
				yOffset += lineHeight;
			}
		}
	}

	/**
	 * Draws stages 1-9 as a 3x3 grid of numbered boxes filling the space under the title; stages
	 * up to unlockedStage use the highlight colours and later ones a dim pair.
	 */
	void drawLevelSelect(Graphics g) {
		int x, y;
		int width, row, height;
		drawOutlinedText(g, gameText[36], screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER,
			colors[1][1], colors[1][0]);
			width = screenWidth / 3 - 4; // 3 columns
			height = (screenHeight - 2 * lineHeight - 8) / 3 - 4; // 3 rows
			row = 0;
			for (int i = 0; i < 9; i++) {
				if (i > 2) {
					row = 1;
				}
				if (i > 5) {
					row = 2;
				}
				x = (i - row * 3) * (width + 4) + 2;
				y = row * (height + 4) + lineHeight + 3 + 8;
				drawRoundBox(g, x, y, width, height, textColor);
				// Cell i shows stage i + 1, so i < unlockedStage is the same rule update applies
				// to the digit keys.
				if (i < unlockedStage) {
					drawOutlinedText(g, (i + 1) + "", x + width / 2,
					y + (height - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER, colors[0][1], colors[0][0]);
				} else {
					drawOutlinedText(g, (i + 1) + "", x + width / 2,
					y + (height - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER, 0x3399CC, textColor);
				}
			}
	}

	/**
	 * Draws scrollTitle and a window of scrollLines from scrollOffset, in a box that shrinks to
	 * the text when it is shorter than the window, with a scroll bar when it is not.
	 */
	void drawScrollText(Graphics g) {
		int index, rows, boxHeight, barHeight;
		if (scrollTitle != null) {
			drawOutlinedText(g, scrollTitle, screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER,
				colors[1][1], colors[1][0]);
		}
		index = lineHeight + 16;
		// Title line plus 24 px of margins. update uses the same count to limit scrolling in
		// stateScroll and stateHowTo.
		rows = (screenHeight - (lineHeight + 8 + 4 + 4 + 8)) / lineHeight;
		boxHeight = rows * lineHeight + 8;
		if (scrollLines.length < rows) {
			boxHeight = scrollLines.length * lineHeight + 8;
		}
		// The box goes to backGraphics whatever g is.
		drawRoundBox(backGraphics, 4, index - 6, screenWidth - 10, boxHeight, textColor);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(textColor);
		try {
			// Past the last line the index exception ends the loop through the empty catch.
			for (int l = 0; l < rows; l++) {
				g.drawString(scrollLines[l + scrollOffset], 8, index + l * lineHeight,
					Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception scrollErr) {
		}
		// scroll bar
		if (scrollLines.length >= rows) {
			barHeight = rows * lineHeight;
			g.setColor(0x6699);
			g.fillRect(screenWidth - 5, index - 4, 3, barHeight + 6);
			g.setColor(0x66CCFF);
			g.fillRect(screenWidth - 5, index - 1 + scrollOffset * barHeight /
			scrollLines.length, 3, (rows * barHeight / scrollLines.length) + 1);
		}
	}

	/**
	 * Fills a translucent rounded box and outlines it in clr; setARGBColor is used because
	 * Graphics.setColor takes no alpha.
	 */
	void drawRoundBox(Graphics G, int x, int y, int w, int h, int clr) {
		// translucent white fill
		DirectUtils.getDirectGraphics(G).setARGBColor(0x66FFFFFF);
		G.fillRoundRect(x, y, w, h, 8, 8);
		G.setColor(clr);
		G.drawRoundRect(x, y, w, h, 8, 8);
	}

	/**
	 * Draws a vertical menu at top with the current entry highlighted and an animated fish beside
	 * it. menuSprite.frame steps by 3 through animFrames on each call, so the fish shows cells 0,
	 * 1, 0, 2 in turn. When the entries do not fit, only the selected one is shown.
	 */
	void drawMenu(Graphics G, String[] options, int currentSelection, int top) {
		int rows, temp, boxY;
		// Rows that fit below top.
		rows = (screenHeight - top) / lineHeight;
		if (options.length > rows) {
			// too many rows: show only the selected one
			drawRoundBox(G, 8, top - 6, screenWidth - 16, 1 * lineHeight + 8, textColor);
			drawOutlinedText(backGraphics, options[currentSelection], screenWidth / 2, top,
				Graphics.TOP | Graphics.HCENTER, colors[0][1], colors[0][0]);
			temp = animFrames[menuSprite.frame];
			menuSprite.frame += 3;
			if (menuSprite.frame > animFrames.length - 1) {
				menuSprite.frame = 0;
			}
			temp = temp * -kindStats[0][0];
			drawClippedImage(G, frames[0], (screenWidth - font.stringWidth(options[currentSelection])) / 2 - 4 - kindStats[0][0],
				top, kindStats[0][0], kindStats[0][1], temp, kindStats[0][3]);
			// Three cells further on, the set drawGameplay uses for fish moving left, so both fish
			// face the text.
			drawClippedImage(G, frames[0], (screenWidth + font.stringWidth(options[currentSelection])) / 2 + 4,
				top, kindStats[0][0], kindStats[0][1],
				temp - kindStats[0][0] * 3, kindStats[0][3]);
		} else {
			boxY = top - 6;
			temp = options.length * lineHeight + 8;
			// the title menu hides its first entry outside a game
			if (state == stateTitle && !menuMode) {
				// Moving the box down one line hides the resume entry's row.
				boxY = boxY + lineHeight;
				temp = temp - lineHeight;
			}
			drawRoundBox(G, 8, boxY, screenWidth - 16, temp, textColor);
			temp = animFrames[menuSprite.frame];
			menuSprite.frame += 3;
			if (menuSprite.frame > animFrames.length - 1) {
				menuSprite.frame = 0;
			}
			temp = temp * -kindStats[0][0];
			// The fish sits left of the selected entry, 2 px above its text line.
			drawClippedImage(G, frames[0], (screenWidth - font.stringWidth(options[currentSelection])) / 2 - 4 - kindStats[0][0],
				top + currentSelection * lineHeight - 2, kindStats[0][0], kindStats[0][1], temp,
				kindStats[0][3]);
			for (int i = 0; i < options.length; i++) {
				if (i != 0 || state != stateTitle || menuMode) {
					if (currentSelection == i) {
					drawOutlinedText(G, options[i], screenWidth / 2, top + i * lineHeight,
						Graphics.TOP | Graphics.HCENTER, colors[0][1], colors[0][0]);
					} else {
						G.setColor(textColor);
						G.drawString(options[i], screenWidth / 2, top + i * lineHeight,
							Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
		}
	}

	/**
	 * Draws the time-trial clock and runs the banner that opens and ends a run. While
	 * bubbleStream[1] is above -20 the text rises 8 px per frame between wobbling bubbles. When
	 * idle (-100) it checks each frame for the end: no fish or pickups left (text 2), time up
	 * (text 3) or stage goal reached (text 1), each restarting the banner from the bottom. Once
	 * that banner has risen, the last branches act on its text index.
	 */
	void updateBanner(Graphics g) {
		int minutes, seconds, showItem;
		String text;
		try {			
			if (timeLimit > 0) {
				// timer is ms left: 754000 shows 12:34.
				minutes = (int) timer / (60 * 1000);
				seconds = (int) timer / 1000 % 60;
				g.setColor(colors[0][1]);
				g.drawString((minutes < 10 ? "0" : "") + minutes + ":" +
					(seconds < 10 ? "0" : "") + seconds, 40, 2, Graphics.TOP | Graphics.LEFT);
			}
			if (bubbleStream[1] > -20) {
				// banner rising
				bubbleStream[1] -= 8;
				drawClippedImage(g, coinImage, bubbleStream[3], bubbleStream[1] - 14,
					4, 4, -28, -16);
				bubbleStream[3] += randomRange(-2, 2);
				text = bannerTexts[bubbleStream[2]];
				// Story stages prefix the intro and win texts with the stage number.
				if (stage > 0 && bubbleStream[2] < 2) {
					text = gameText[34] + " " + stage + " " + text;
				}
				drawOutlinedText(g, text, bubbleStream[0] + randomRange(-1, 1), bubbleStream[1],
					Graphics.TOP | Graphics.HCENTER, colors[1][1], colors[1][0]);
				drawClippedImage(g, coinImage, bubbleStream[bubbleStream.length - 4],
					bubbleStream[bubbleStream.length - 2], 4, 4, -28, -16);
				bubbleStream[bubbleStream.length - 4] += randomRange(-2, 2);
				bubbleStream[bubbleStream.length - 2] -= 10;
				drawClippedImage(g, coinImage, bubbleStream[bubbleStream.length - 3],
				bubbleStream[bubbleStream.length - 1], 4, 4, -28, -16);
				bubbleStream[bubbleStream.length - 3] += randomRange(-2, 2);
				bubbleStream[bubbleStream.length - 1] -= 12;
			} else if (bubbleStream[1] == -100) {
				// Only fish and pickup creatures count as survivors; helpers and enemies do not.
				if (fishCount + pickupCount <= 0) {
					// everything died
					clearSoftKeys();
					bubbleStream[2] = 2;
					bubbleStream[1] = screenHeight;
					bubbleStream[0] = screenWidth / 2;
					for (int i = 3; i < bubbleStream.length - 2; i++) {
						bubbleStream[i] = randomRange(32, screenWidth - 28);
					}
					bubbleStream[bubbleStream.length - 2] = screenHeight + 8;
					bubbleStream[bubbleStream.length - 1] = screenHeight + 16;
					playSound(3);
				} else if (timeLimit > 0) {
					// Counts down by the measured frame length, not frameDelay, so slow frames do
					// not slow the clock.
					timer -= frameTime;
					if (timer <= 0) {
						// time is up
						clearSoftKeys();
						bubbleStream[2] = 3;
						bubbleStream[1] = screenHeight;
						bubbleStream[0] = screenWidth / 2;
						for (int i = 3; i < bubbleStream.length - 2; i++) {
							bubbleStream[i] = randomRange(32, screenWidth - 28);
						}
						bubbleStream[bubbleStream.length - 2] = screenHeight + 8;
						bubbleStream[bubbleStream.length - 1] = screenHeight + 16;
						playSound(3);
					}
				} else if (stage > 0 && money >= stageGoals[stage][0]) {
					// money goal reached
					clearSoftKeys();
					bubbleStream[2] = 1;
					bubbleStream[1] = screenHeight;
					bubbleStream[0] = screenWidth / 2;
					for (int i = 3; i < bubbleStream.length - 2; i++) {
						bubbleStream[i] = randomRange(32, screenWidth - 28);
					}
					bubbleStream[bubbleStream.length - 2] = screenHeight + 8;
					bubbleStream[bubbleStream.length - 1] = screenHeight + 16;
					playSound(3);
				}
			} else if (bubbleStream[2] == 0) {
					// Intro done: -100 marks the banner idle and the soft keys appear.
					bubbleStream[1] = -100;
					setState(stateGame);
			} else if (bubbleStream[2] == 3) {
				// Finds the table matching the played time limit, so the score is saved there.
				for (int i = 0; i < timeLimits.length; i++) {
					if (timeLimit == timeLimits[i]) {
						levelSelection = i;
					}
				}
				computeScore();
				menuMode = false;
				selection = 1;
				returnState = stateTimeTrial;
				// Set directly; the score sheet gets the start icon and no back key.
				state = stateScoreSheet;
				updateSoftKeys(cmdStart, null);
			} else {
				timer += frameTime;
				menuMode = false;
				selection = 1;
				showItem = 0;
				// won the newest story stage
				if ( bubbleStream[2] == 1 && stage == unlockedStage && stage < 9) {
					// Only winning the highest unlocked stage unlocks the next; stage 9 is the
					// last, which keeps the index within stageGoals' 10 rows.
					stage++;
					unlockedStage = stage;
					if (stageGoals[stage][1] > 0) {
						// The new helper kind goes into the first of the four empty slots; i =
						// length ends the loop.
						for (int i = 0; i < itemSlots.length; i++) {
							if (itemSlots[i] == 0) {
								itemSlots[i] = stageGoals[stage][1];
								i = itemSlots.length;
							}
						}
						itemImage = Image.createImage(allImagePath + "bf" + stageGoals[stage][1] + ".png");
						itemHelpLines = wrapText(itemDescriptions[stageGoals[stage][1]], screenWidth - 20);
						showItem = 1;
					}
					// Saved at once so the unlock survives quitting.
					saveScores();
				}
				if (showItem != 0) {
					//show item screen
					scrollOffset = 0;
					loadScreen(stateNewHelper);
				} else if (stage > 0) {
					loadScreen(stateStage);
				} else {
					loadScreen(stateGameMode);
				}
			}
			} catch (Exception bannerErr) {
				bannerErr.printStackTrace();
		}
	}

	/**
	 * Score is money / 100 plus kind * kind + 1 per fish, 6 per pickup creature and 8 per enemy;
	 * countByKind records fish of kinds 0-3 for the score sheet. Example: $2350 with fish of kinds
	 * 0, 1 and 3 gives 23 + 1 + 2 + 10 = 36.
	 */
	void computeScore() {
			score = money / 100;
			countByKind = new int[4];
			for (int i = 0; i < fish.length; i++) {
				if (fish[i] != null) {
					score += fish[i].kind * fish[i].kind + 1;
					countByKind[fish[i].kind]++;
				}
			}
			for (int i = 0; i < pickups.length; i++) {
				if (pickups[i] != null) {
					score += 6;
				}
			}
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] != null) {
					score += 8;
				}
			}
		}

	/**
	 * Score sheet: money, fish counts by kind two per row, pickups and enemies, then the score at
	 * the bottom. computeScore must have filled countByKind.
	 */
	void drawInventory(Graphics g) {
		int height = getHeight();
		int xPos = 16, y, rightX;
		// money
		g.setColor(colors[0][1]);
		g.drawString("$" + money, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
		//inventory
		y = lineHeight + 12;
		// The box height reuses y, so it grows with the line height.
		drawRoundBox(g, 8, y - 6, screenWidth - 16, y + 18 + 22 + 8, textColor);
		drawClippedImage(g, frames[0], xPos + 8, y + 4, kindStats[0][0], kindStats[0][1], 0, 0);
		xPos += 22;
		g.drawString("x" + countByKind[0], xPos, y + 16, Graphics.BOTTOM | Graphics.LEFT);
		rightX = screenWidth / 2 + 8;
		drawClippedImage(g, frames[0], rightX + 6, y + 4, kindStats[1][0], kindStats[1][1],
			0, kindStats[1][3]);
		rightX += 22;
		g.drawString("x" + countByKind[1], rightX, y + 16, Graphics.BOTTOM | Graphics.LEFT);
		y = y + 18;
		xPos = 16;
		drawClippedImage(g, frames[0], xPos + 4, y + 4, kindStats[2][0], kindStats[2][1],
		 0, kindStats[2][3]);
		xPos += 22;
	 	g.drawString("x" + countByKind[2], xPos, y + 16, Graphics.BOTTOM | Graphics.LEFT);
		rightX = screenWidth / 2 + 8;
		drawClippedImage(g, frames[0], rightX + 4, y + 4, kindStats[3][0], kindStats[3][1],
			0, kindStats[3][3]);
		rightX += 22;
		g.drawString("x" + countByKind[3], rightX, y + 16, Graphics.BOTTOM | Graphics.LEFT);
		y = y + 22;
		xPos = 16;
		drawClippedImage(g, altFrames[0], xPos, y, 20, 16, 0, 0);
		xPos += 22;
		g.drawString("x" + pickupCount, xPos, y + 16, Graphics.BOTTOM | Graphics.LEFT);
		rightX = screenWidth / 2 + 8;
		drawClippedImage(g, pearlImage, rightX + 4, y, 16, 16, -16, 0);
		drawClippedImage(g, coinImage, rightX + 8, y + 4, 8, 8,
			-16, -8);
		rightX += 22;
		g.drawString("x" + enemyCount, rightX, y + 16, Graphics.BOTTOM | Graphics.LEFT);
		drawOutlinedText(backGraphics, gameText[37] + ":", 8, height - lineHeight - 8,
			Graphics.TOP | Graphics.LEFT, colors[1][1], colors[1][0]);
		drawOutlinedText(backGraphics, "" + score, screenWidth - 8, height - lineHeight - 8,
			Graphics.TOP | Graphics.RIGHT, colors[1][1], colors[1][0]);
	}

	/**
	 * Advances and draws one frame of play in this order: helper actors, refill bubbles, coin
	 * bursts, enemies, falling bubbles, fish, pickup creatures, coins, the boss and punches,
	 * money, the oxygen meter and the banner. Each section has its own catch, so a failure in one
	 * does not stop the others. When oxygen goes negative, fish lose health twice as fast and stop
	 * growing.
	 */
	void drawGameplay(Graphics g) {
		int b, c, d, cellX, distanceY, coinY, meterWidth, sheet;
		int[][] tempArray;
		try {
			// helper actors, the last slot is handled below
			for (int a = 0; a < actors.length - 1; a++) {
				if (actors[a] != null) {
					switch (actors[a].kind) {
						case 5:
						case 8:
						case 9:
							updateFish(g, a);
							break;
						case 7:
							updateShark(g, a);
							break;
					}
				}
			}
			g.setColor(colors[0][1]);
			try {
				// oxygen refill and its rising bubbles
				oxygen += 100 * depth;
				waveSprite[1] -= 6;
				// The limit is -720 / depth: at depth 1 a set rises to -720 at 6 px per frame
				// before the next starts, at depth 4 only to -180, so sets come more often.
				if (waveSprite[1] < -720 / depth) {
					waveSprite[0] = randomRange(16, screenWidth - 20);
					waveSprite[1] = screenHeight - 4;
					waveSprite[2] = waveSprite[0] + randomRange(-1, 1);
					waveSprite[3] = waveSprite[0] + randomRange(-1, 1);
				} else if (waveSprite[1] > 0) {
					waveSprite[0] += randomRange(-1, 1);
					waveSprite[2] += randomRange(-1, 1);
					waveSprite[3] += randomRange(-1, 1);
					drawClippedImage(g, coinImage, waveSprite[0], waveSprite[1], 4, 4, -28, -16);
					drawClippedImage(g, coinImage, waveSprite[2], waveSprite[1] + 6, 4, 4, -28, -16);
					drawClippedImage(g, coinImage, waveSprite[3], waveSprite[1] + 14, 4, 4, -28, -16);
				}
			} catch (Exception oxygenErr) {
				oxygenErr.printStackTrace();
			}

			// coin particle effect
			for (int i = 0; i < coinBursts.length; i++) {
				// An active burst drifts sideways and rises 2 px per frame until y goes negative,
				// which frees the slot.
				if (coinBursts[i][1] >= 0) {
					coinBursts[i][0] += randomRange(-2, 2);
					coinBursts[i][1] -= 2;
					drawClippedImage(g, coinImage, coinBursts[i][0], coinBursts[i][1],
						8, 8, -40, 0);
				}
			}
			// draw enemies
			g.setColor(colors[0][1]);
			try {
				// Enemy rows: [0] x, [1] state (0 waiting, 1-180 digesting, 1000 reward ready),
				// [2] type of the caught coin, [3] y of the rising reward text (-100 none), [4]
				// the reward shown in it.
				for (int a = 0; a < enemies.length; a++) {
					if (enemies[a] != null) {
						// Each enemy costs 20 oxygen per frame, 40 while digesting.
						oxygen -= 20;
						cellX = -16;
						// After 180 frames of digesting, the reward becomes the second dropValues
						// column for the caught type (100 instead of 20 for type 0) and waits for
						// collectItem.
						if (enemies[a][1] > 180) {
							enemies[a][4] = dropValues[enemies[a][2]][1];
							enemies[a][1] = 1000;
						} else if (enemies[a][1] > 0) {
							oxygen -= 20;
							cellX = 0;
							enemies[a][1]++;
						} else if (drops != null) {
							// catch a drop that lands on it
							for (d = 0; d < drops.length; d++) {
								// A catch happens when the enemy's mouth point, x + 8 and 6 px
								// above the bottom, lies in a 12x8 area at the falling coin.
								if (rectOverlap(enemies[a][0] + 8, screenHeight - 6,
									drops[d][0] - 2, drops[d][1], 12, 8)) {		
									// Both at -20, the drop loop treats it as rising text and
									// deletes it on its next step.
									drops[d][3] = -20;
									drops[d][1] = -20;
									enemies[a][1] = 1;
									enemies[a][2] = drops[d][2];
								}
							}
						}
						// cellX picks the cell: 0 while digesting, -16 otherwise.
						drawClippedImage(g, pearlImage, enemies[a][0], screenHeight - 18,
							16, 16, cellX, 0);
						if (enemies[a][3] > -30) {
							g.drawString("$" + enemies[a][4], enemies[a][0] +
								randomRange(-2, 2), enemies[a][3], Graphics.TOP | Graphics.LEFT);
							enemies[a][3] -= 8;
							// Once the text leaves the top, the enemy waits for a coin again.
							if (enemies[a][3] < -20) {
								enemies[a][3] = -100;
								enemies[a][1] = 0;
							}
						} else if (enemies[a][1] >= 1000) {
							// A ready reward shows the caught coin inside the enemy.
							drawClippedImage(g, coinImage, enemies[a][0] + 4, screenHeight - 14,
								8, 8, -enemies[a][2] * 8, -8);
						}
					}
				}
			} catch (Exception netErr) {
				netErr.printStackTrace();
			}
			// update bubbles
			try {
				for (int i = 0; i < bubbles.length; i++) {
					// Bubbles fall 2 px per frame from y 8 and free their slot (y -100) near the
					// floor.
					if (bubbles[i][1] > screenHeight - 8) {
						bubbles[i][1] = -100;
					} else if (bubbles[i][1] > 0) {
						bubbles[i][1] += 2;
						drawClippedImage(g, coinImage, bubbles[i][0], bubbles[i][1],
						4, 4, -bubbles[i][2] * 4, -16);
					}
				}
			} catch (Exception upperBubbleErr) {
				upperBubbleErr.printStackTrace();
			}
			// draw fish
			try {
				for (int a = 0; a < fish.length; a++) {
					PetStats sprite = fish[a];
					if (sprite != null) {
						// Health drops by one each frame and by one more when oxygen is negative;
						// growth gains one each frame only while oxygen is not negative.
						sprite.health--;
						oxygen -= kindStats[sprite.kind][2];
						if (oxygen < 0 ) {
							sprite.health--;
						} else {
							sprite.growth++;
						}

						// hungry: seek the nearest bubble
						if (sprite.health >= 0 && sprite.health < 200) {
							b = 1000;
							c = 1000;
							for (int i = 0; i < bubbles.length; i++) {
								if (bubbles[i][1] > 0) {
									d = Math.abs((sprite.posX >> 8) - bubbles[i][0]);
									distanceY = Math.abs((sprite.posY >> 8) - bubbles[i][1]);
									// b and c start at 1000, so any bubble on screen beats no
									// target.
									if ((d + distanceY) < (b + c)) {
										b = d;
										c = distanceY;
										sprite.targetIndex = i;
										sprite.targetX = bubbles[sprite.targetIndex][0] << 8;
										sprite.targetY = bubbles[sprite.targetIndex][1] << 8;
									}
								}
							}
							if (sprite.targetIndex >= 0) {
								if (bubbles[sprite.targetIndex][1] > 0) {
									if (sprite.health < 100) {
										aimSprite(sprite, 1024);
									} else {
										aimSprite(sprite, 768);
									}
								} else {
									// The bubble was eaten or left the screen, so the target is
									// dropped.
									sprite.targetY = -100;
									sprite.targetIndex = -1;
								}
							}
						}
						
						sprite.travelTimer++;
						// A target is followed for up to 120 frames; arriving, or running out of
						// time, leads to a new random spot.
						if (sprite.targetY >= 0 && sprite.travelTimer <= 120) {
							if (overlapsSprite(sprite, (sprite.targetX >> 8) - 4, (sprite.targetY >> 8) - 5, 8, 8)) {
								sprite.targetY = -100;
							}
						} else {
							// wander to a new random spot
							sprite.travelTimer = 0;
							sprite.targetX = randomRange(-8, screenWidth - kindStats[sprite.kind][0] + 8) << 8;
							sprite.targetY = randomRange(16, screenHeight - 16) << 8;
							// Wander speed randomRange(1, 5) << 7 is 128-640, half a pixel to 2.5
							// px per frame.
							aimSprite(sprite, randomRange(1, 5) << 7);
						}

						sprite.posX += sprite.velocityX;
						sprite.posY += sprite.velocityY;
						// eats the bubble
						if (sprite.health >= 0 && sprite.targetIndex >= 0 && overlapsSprite(sprite,
							bubbles[sprite.targetIndex][0], bubbles[sprite.targetIndex][1], 4, 4)) {
							// Bubble type 3 is the net dropped by dropNet. It kills small fish,
							// makes kind 1 hungry or kills it if already hungry, turns kind 2 into
							// kind 3, and gives kind 3 double health.
							if (bubbles[sprite.targetIndex][2] == 3) {
								switch (sprite.kind) {
									case 0:
										sprite.health = -1;
										break;
									case 1:
										if (sprite.health >= 100) {
											sprite.health = 99;
										} else {
											sprite.health = -1;
										}
										break;
									case 2:
										sprite.health += bubbleStats[bubbles[sprite.targetIndex][2]][1];
										sprite.kind++;
										break;
									case 3:
										sprite.health += bubbleStats[bubbles[sprite.targetIndex][2]][1] * 2;
										break;
								}
							} else {
								// A normal bubble adds health from bubbleStats column 1, and
								// growth from column 2 unless oxygen is out.
								sprite.health += bubbleStats[bubbles[sprite.targetIndex][2]][1];
								if (oxygen >= 0) {
									sprite.growth += bubbleStats[bubbles[sprite.targetIndex][2]][2];
								}
								// A kind 0 fish grows once growth passes 5000: two type-2 bubbles
								// give 8000. Kind 3 is the largest reached this way.
								if (sprite.kind < 3 && sprite.growth > kindStats[sprite.kind][4]) {
									// Restarts the coin countdown of the new kind near its start.
									sprite.actionTimer = 10;
									sprite.growth = 0;
									sprite.kind++;
								}
							}
							// Frees the bubble slot.
							bubbles[sprite.targetIndex][1] = -100;
							if (sprite.velocityX > 0) {
								// After eating, the fish carries on the way it faced, past its own
								// width, at 1 px per frame; targetY is already in 1/256 px here,
								// ±8 px.
								sprite.targetX = randomRange(sprite.screenX + kindStats[sprite.kind][0],
									screenWidth - kindStats[sprite.kind][0] + 10) << 8;
							} else {
								sprite.targetX = randomRange(-10, sprite.screenX - kindStats[sprite.kind][0]) << 8;
							}
							sprite.targetY = randomRange(sprite.posY - 2048, sprite.posY + 2048);
							aimSprite(sprite, 256);
							sprite.targetIndex = -1;
						}
						// Only the drawn position is clamped; posX and posY may drift past the
						// edges.
						sprite.screenX = (sprite.posX >> 8);
						sprite.screenY = (sprite.posY >> 8);
						if (sprite.screenX < 2) {
							sprite.screenX = 2;
						} else if (sprite.screenX > screenWidth - 2 - kindStats[sprite.kind][0]) {
							sprite.screenX = screenWidth - 2 - kindStats[sprite.kind][0];
						}
						if (sprite.screenY < 8) {
							sprite.screenY = 8;
						} else if (sprite.screenY > screenHeight - 4 - kindStats[sprite.kind][1]) {
							sprite.screenY = screenHeight - 4 - kindStats[sprite.kind][1];
						}
						// grown fish drop coins
						if (sprite.kind > 0) {
							sprite.actionTimer++;
							if (sprite.actionTimer > 80 + (sprite.kind << 4)) {
								sprite.actionTimer = 0;
								addDrop(sprite.screenX + kindStats[sprite.kind][0] / 2 - 4,
									sprite.screenY + kindStats[sprite.kind][1], sprite.kind - 1);
							}
						}
						//animate
						sprite.frame++;
						// Faster fish advance 2 or 3 animation steps per frame.
						if (sprite.velocityX > 256) {
							sprite.frame++;
						}
						if (sprite.velocityX > 512) {
							sprite.frame++;
						}
						if (sprite.frame > animFrames.length - 1) {
							sprite.frame = 0;
						}
						
						c = animFrames[sprite.frame];
						d = kindStats[sprite.kind][3];
						// Cell 6 is the turning pose; the 4 px shift applies to that frame only.
						if (sprite.turning == 1) {
							c = 6;
							sprite.screenX += 4;
							sprite.turning = 0;
						} else if (sprite.velocityX < 0) {
							// Cells 3-5 are the frames for moving left.
							c = c + 3;
						}
						// Column offset into the sheet: cell 2 of kind 0 is at -24.
						c = c * -kindStats[sprite.kind][0];
						sheet = 0;
						// A dead fish stays on sheet 2 until health passes -20 and its slot is
						// freed; between -15 and -20 it flashes by using offset -100 on even
						// values.
						if (sprite.health < 0) {
							// dead
							sheet = 2;
							c = 0;
							if (sprite.kind == 3) {
								d = d - 16;
							}
							if (sprite.health < -20) {
								// The local sprite reference keeps this frame's draw working after
								// the slot is cleared.
								removeFish(a);
							} else if (sprite.health < -14 && sprite.health % 2 == 0) {
								//flash
								c = -100;
							}
						} else if (sprite.health < 100) {
							// hungry
							sprite.actionTimer--;
						 	sheet = 1;
						 	if (sprite.kind == 3) {
								d = d - 16;
						 	}
						}
						drawClippedImage(g, frames[sheet], sprite.screenX,
							sprite.screenY, kindStats[sprite.kind][0], kindStats[sprite.kind][1], c, d);
					}
				}
			} catch (Exception fishErr) {
				fishErr.printStackTrace();
			}

			//draw pickups
			updatePickups(g);
			// draw drops
			try {
				if (drops != null) {
					for (int i = 0; i < drops.length; i++) {
					// Drop rows: [0] x, [1] y (1000 once collected), [2] coin type, [3] y of the
					// rising value text (-100 none). Each row is rising text, fallen off, or still
					// falling.
					if (drops[i][3] > -30) {
						// collected: value rises
						g.setClip(0, 0, screenWidth, screenHeight);
						drops[i][0] += randomRange(-2, 2);
						g.drawString("$" + dropValues[drops[i][2]][0], drops[i][0],
							drops[i][3], Graphics.TOP | Graphics.LEFT);
						drops[i][3] -= 8;
						if (drops[i][3] < -20) {
							// Removes row i by copying around it; i-- revisits the index that now
							// holds the next row.
							tempArray = new int[drops.length - 1][4];
							System.arraycopy(drops, 0, tempArray, 0, i);
							System.arraycopy(drops, i + 1, tempArray, i, tempArray.length - i);
							drops = tempArray;
							i--;
						}
					} else if (drops[i][1] > screenHeight + 16) {
						tempArray = new int[drops.length - 1][4];
						System.arraycopy(drops, 0, tempArray, 0, i);
						System.arraycopy(drops, i + 1, tempArray, i, tempArray.length - i);
						drops = tempArray;
						i--;
					} else if (drops[i][1] < 1000) {
						drops[i][1] += 2;
						coinY = drops[i][1];
						if (coinY > screenHeight - 12) {
							// blink on the floor before vanishing
							if (coinY > screenHeight && coinY % 6 < 2) {
								coinY = drops[i][1];
							} else {
								coinY = screenHeight - 12;
							}
						}
						drawClippedImage(g, coinImage, drops[i][0], coinY,
							8, 8, -drops[i][2] * 8, 0);
					}
					}
				}
			} catch (Exception dropErr) {
				dropErr.printStackTrace();
			}
			// boss in the last actor slot
			try {
				// While the boss slot is empty idleTimer counts frames: from 2011 to 2049 a
				// warning blinks, 4 frames in 10, and at 2050 the boss spawns, at least 246 s at
				// 120 ms frames.
				if (actors[actors.length - 1] == null) {
					idleTimer++;
					if (idleTimer == 2050) {
						idleTimer = 0;
						spawnActor(6);
					} else if (idleTimer > 2010 && idleTimer % 10 < 4) {
						drawOutlinedText(g, gameText[51], screenWidth / 2, (screenHeight - lineHeight) /
						2, Graphics.TOP | Graphics.HCENTER, colors[1][1], colors[1][0]);
					}
				} else {
					updateFish(g, actors.length - 1);
					// A punch rises 14 px per frame; a hit costs the boss 100 health and ends the
					// punch. Example: on stage 4 the boss has 600 health, so six hits.
					if (shotPos[1] > -10) {
						shotPos[1] -= 14;
						drawClippedImage(g, punchImage, shotPos[0], shotPos[1],
							8, 8, 0, 0);
						if (rectContains(shotPos[0] + 2, shotPos[1], 4, 4, actors[actors.length - 1].posX >> 8,
							actors[actors.length - 1].posY >> 8, 32, 24)) {
							drawClippedImage(g, punchImage, shotPos[0] - 4, (actors[actors.length -
								1].posY >> 8) + 12, 16, 16, -8, 0);
							shotPos[1] = -100;
							actors[actors.length - 1].health -= 100;
						}
						// The boss leaves a type-4 coin, worth 500.
						if (actors[actors.length - 1].health <= 0) {
							addDrop(actors[actors.length - 1].screenX + kindStats[6][0] / 2 - 4,
								actors[actors.length - 1].screenY + kindStats[6][1], 4);
							actors[actors.length - 1] = null;
						}
					}
					// Set by a kind-8 helper ramming the boss; it deals the same 100 damage once
					// and is cleared.
					if (shotPos[2] > 0) {
							drawClippedImage(g, punchImage, shotPos[2], (actors[actors.length -
								1].posY >> 8) + 12, 16, 16, -8, 0);
							actors[actors.length - 1].health -= 100;
							if (actors[actors.length - 1].health <= 0) {
							addDrop(actors[actors.length - 1].screenX + kindStats[6][0] / 2 - 4,
								actors[actors.length - 1].screenY + kindStats[6][1], 4);
							actors[actors.length - 1] = null;
						}
							shotPos[2] = 0;
					}
				}
			} catch (Exception shootErr) {
				shootErr.printStackTrace();
			}

			g.drawString("$" + money, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);

			// draw oxygen meter
			g.setColor(0x66CCFF);
			// Kept between -10000 and 32000, so the meter width oxygen / 1000 is at most 32 px.
			if (oxygen > 32 * 1000) {
				oxygen = 32 * 1000;
			} else if (oxygen < -10 * 1000) {
				oxygen = -10 * 1000;
			}
			// blink while low
			if (oxygen < 20 * 1000) {
				// Below 20000 the meter shows every other frame.
				blink++;
				if (blink > 1) {
					blink = 0;
				}
			} else {
				blink = 0;
			}
			if (blink == 0) {
				meterWidth = oxygen / 1000;
				// The minimum width keeps the rounded meter and its highlight line drawable when
				// oxygen is low or negative.
				if (meterWidth < 10) {
					meterWidth = 10;
				}
				g.drawRoundRect(2, 2, meterWidth, 8, 8, 8);
				g.setColor(0xFFFFFF);
				g.drawLine(6, 4, meterWidth -4, 4);
			}

			// banner message
			updateBanner(g);
			} catch (Exception gameErr) {
				gameErr.printStackTrace();
		}
	}

	/**
	 * Moves and draws the helper or boss in actor slot a with fishImages[a]. It swims to a random
	 * target, picking a new one after arrival, 120 frames or 200 steps, then runs its kind's
	 * action: kind 5 releases a small fish, kind 6 eats up to two fish or pickups per crossing,
	 * kind 8 rams the boss and kind 9 makes coin bursts and speeds up fish coin drops.
	 */
	void updateFish(Graphics g, int a) {
		try {
			if (actors[a] != null) {
				PetStats sprite = actors[a];
				int d = 0;
				sprite.travelTimer++;
				if (sprite.targetY >= 0 && sprite.travelTimer <= 120) {
					if (overlapsSprite(sprite, (sprite.targetX >> 8) - 8, (sprite.targetY >> 8) - 8, 16, 16)) {
						if (sprite.kind == 8) {
							sprite.growth = 0;
						}
						// targetIndex is reused here as a step counter.
						sprite.targetIndex = 0;
						sprite.targetY = -100;
					} else if (sprite.targetIndex < 200) {
						sprite.targetIndex++;
					} else {
						sprite.targetIndex = 0;
						sprite.targetY = -100;
					}
				} else {
					// pick a new target
					sprite.travelTimer = 0;
					// Speed is d half-pixels per frame through d << 7, so 4-8 gives 2-4 px.
					d = randomRange(4, 8);
					if (sprite.kind == 6) {
						// boss swims across from off screen
						sprite.growth = 0;
						// The boss aims past the edge opposite to where it is, so it crosses the
						// whole screen.
						if (sprite.posX < 0) {
							sprite.targetX = randomRange(screenWidth + kindStats[6][0] + 8, screenWidth +
								kindStats[6][0] + 32 + 8) << 8;
						} else {
							sprite.targetX = (-randomRange(kindStats[6][0] - 8, kindStats[6][0] + 32) -
								kindStats[6][0] - 8) << 8;
						}
						d = 8;
					} else {
						if (sprite.kind == 8 && actors[actors.length - 1] != null) {
							d = randomRange(10, 12);
						} else if  (sprite.kind == 9) {
							d = randomRange(2, 6);
						}
						sprite.targetX = randomRange(-kindStats[sprite.kind][0] * 2 - 8, screenWidth +
							kindStats[sprite.kind][0] + 8) << 8;
					}
					sprite.targetY = randomRange(24, screenHeight - 48) << 8;
					aimSprite(sprite, d << 7);
					// load animation
					sprite.frame = 0;
					int[] ms2 = new int [] { 0, 0, 1, 1, 0, 0, 2, 2 };
					// 40 entries: the 8-step base, then four more copies each kept at random;
					// skipped copies stay 0 and hold cell 0.
					frameSequences[a] = new int[ms2.length * 5];
					System.arraycopy(ms2, 0, frameSequences[a], 0, ms2.length);
					for (int i = 1; i < 5; i++) {
						if (randomRange(0, 1) == 0) {
							System.arraycopy(ms2, 0, frameSequences[a], i * ms2.length, ms2.length);
						}
					}
				}
				sprite.posX += sprite.velocityX;
				sprite.posY += sprite.velocityY;
				sprite.screenX = (sprite.posX >> 8);
				sprite.screenY = (sprite.posY >> 8);

				if (sprite.kind > 0) {
					sprite.actionTimer++;
					switch (sprite.kind) {
						case 5:
							// spawns small fish
							if (sprite.posX > 8 << 8 && sprite.posX < (screenWidth - 8) << 8 && sprite.actionTimer > 685) {
								sprite.actionTimer = 0;
								spawnFish(sprite.screenX + kindStats[5][0] / 2 - 4 << 8, sprite.screenY + kindStats[5][1] << 8, 0);
							}
							break;
						case 6:
							// boss eats up to two fish or pickups
							for (int i = 0; i < fish.length; i++) {
								// growth counts what was eaten since the last target pick, so at
								// most two per crossing.
								if (sprite.growth < 2 && fish[i] != null && overlapsSprite(sprite, fish[i].posX >> 8,
									fish[i].posY >> 8, kindStats[fish[i].kind][0], kindStats[fish[i].kind][1])) {
									removeFish(i);
									sprite.growth++;
								}
							}
							for (int i = 0; i < pickups.length; i++) {
								if (sprite.growth < 2 && pickups[i] != null && overlapsSprite(sprite, pickups[i].posX >> 8,
									pickups[i].posY >> 8, kindStats[pickups[i].kind][0], kindStats[pickups[i].kind][1])) {
									removePickup(i);
									sprite.growth++;
								}
							}
							break;
						case 8: {
							// attacks the boss
							PetStats boss = actors[actors.length - 1];
							// growth 0 means ready, and a charge starts only while the boss is
							// wholly on screen.
							if (boss != null && sprite.growth == 0 && boss.screenX > 0 &&
								boss.screenX < screenWidth - kindStats[6][0]) {
								sprite.targetX = boss.posX + kindSizes[6][0] / 2;
								sprite.targetY = boss.posY + kindSizes[6][1] / 2;
								// Charges at 8 px per frame toward the boss centre.
								aimSprite(sprite, 1024 * 2);
								shotPos[2] = 0;
								if (overlapsSprite(sprite, boss.screenX - 4, boss.screenY - 2,
									kindStats[6][0] - 8, kindStats[6][1] - 4)) {
									// On contact growth 1 blocks another charge until the helper
									// reaches its next target, targetY -1 forces a new target, and
									// shotPos[2] passes the hit x to drawGameplay, which applies
									// the damage.
									sprite.growth = 1;
									sprite.targetY = -1;
									shotPos[2] = sprite.edgeX >> 8;
								}
							}
							break;
						}
						case 9:
							if (sprite.posX > 8 << 8 && sprite.posX < (screenWidth - 8) << 8) {
								// While on screen actionTimer cycles up to 1000; from 946 on,
								// every tenth frame makes a coin burst at the leading edge.
								// Spawned at 400, the first burst comes about 546 frames later.
								if (sprite.actionTimer > 1000) {
									sprite.actionTimer = 0;
								} else if (sprite.actionTimer > 945) {
									if (sprite.actionTimer % 10 == 5) {
										if (sprite.velocityX < 0) {
											sprite.edgeX = sprite.posX;
										} else {
											sprite.edgeX = sprite.posX + kindSizes[sprite.kind][0] - 256;
										}
										addCoinBurst(sprite.edgeX >> 8, sprite.posY >> 8);
									}
									// makes fish drop coins soon
									for (int i = 0; i < fish.length; i++) {
										PetStats f = fish[i];
										// Raises any fish coin timer below 70 to 70-85, bringing
										// its next coin closer.
										if (f != null && f.actionTimer < 70) {
											f.actionTimer = 70 + randomRange(0, 15);
										}
									}
								}
							}
							break;
					}
				}

				//animate
				sprite.frame++;
				if (sprite.velocityX > 10 * 128) {
					sprite.frame++;
				}
				if (sprite.frame > frameSequences[a].length - 1) {
					sprite.frame = 0;
				}
				d = 0;
				// The second row of the image holds the frames for moving left.
				if (sprite.velocityX < 0) {
					d = -kindStats[sprite.kind][1];
				}
				int ms = frameSequences[a][sprite.frame];
				// Sequence value 2 is drawn as cell 1, so only cells 0 and 1 are used.
				if (ms == 2) {
					ms = 1;
				}
				ms = ms * -kindStats[sprite.kind][0];
				drawClippedImage(g, fishImages[a], sprite.screenX,
					sprite.screenY, kindStats[sprite.kind][0], kindStats[sprite.kind][1], ms, d);
				}
		} catch (Exception singleFishErr) {
			singleFishErr.printStackTrace();
		}
	}

	/**
	 * Moves and draws a floor walker (kind 7) in actor slot a, horizontally only. Each frame it
	 * looks for a falling coin with no idle enemy under it and walks to it, taking the coin's
	 * value on contact; with no such coin it walks between random x targets at 1 px per frame.
	 */
	void updateShark(Graphics g, int a) {
		try {
			if (actors[a] != null) {
				int[] ms2 = new int [] { 0, 0, 1, 1, 0, 0, 2, 2 };
				frameSequences[a] = ms2;
				PetStats sprite = actors[a];
				int d = 0;
				// Recomputed each frame; -1 means no coin to chase.
				sprite.targetIndex = -1;
				if (drops != null && drops.length != 0) {
					try {
						d = screenHeight - 20;
						// first falling drop that no free enemy is under
						for (int i = 0; i < drops.length; i++) {
							if (drops[i][1] < d) {
								int unclaimed = 1;
								// unclaimed ends as 0 only when an idle enemy under the coin cuts
								// the inner loop short; collected coins, at y 1000, fail the y
								// test.
								for (int e = 0; e < enemies.length; e++) {
									if (enemies[e] != null) {
										unclaimed = 0;
										if (enemies[e][1] == 0 && rectOverlap(enemies[e][0] + 8, screenHeight - 6,
											drops[i][0] - 2, screenHeight - 8, 12, 8)) {
											e = enemies.length;
										} else {
											unclaimed = 1;
										}
									}
								}
								if (unclaimed != 0) {
									sprite.targetIndex = i;
									i = drops.length;
								}
							}
						}
					} catch (Exception dropSeekErr) {
						dropSeekErr.printStackTrace();
					}
				}
				if (sprite.targetIndex > -1) {
					//chase coin
					int spriteX = sprite.posX >> 8;
					if (overlapsSprite(sprite, drops[sprite.targetIndex][0], drops[sprite.targetIndex][1], 8, 8)) {
						playSound(2);
						// Same collection as collectItem: the value goes to money, the value text
						// starts rising and y 1000 marks the coin collected.
						money += dropValues[drops[sprite.targetIndex][2]][0];
						//display amount
						if (drops[sprite.targetIndex][1] < screenHeight - 12) {
							drops[sprite.targetIndex][3] = drops[sprite.targetIndex][1];
						} else {
							drops[sprite.targetIndex][3] = screenHeight - 12;
						}
						drops[sprite.targetIndex][1] = 1000;
					} else {
						int coinX = drops[sprite.targetIndex][0] + 4;
						sprite.targetY = sprite.posY;
						sprite.targetX = sprite.posX;
						// Steers by the coin centre, x + 4: 1.5 px per frame toward it while it
						// lies past either side, and a slow 10/256 px nudge when the coin is over
						// the first or last 8 px of the body.
						if (coinX < spriteX) {
							sprite.velocityX = -256 - 128;
						} else if (coinX > spriteX + kindStats[sprite.kind][0]) {
							sprite.velocityX = 256 + 128;
						} else if (spriteX >= drops[sprite.targetIndex][0] && spriteX <= drops[sprite.targetIndex][0] + 8) {
							sprite.velocityX = -10;
							sprite.frame = 0;
						} else if (spriteX + kindStats[sprite.kind][0] >= drops[sprite.targetIndex][0] &&
							spriteX + kindStats[sprite.kind][0] <= drops[sprite.targetIndex][0] + 8) {
							sprite.velocityX = 10;
							sprite.frame = 0;
						} else if (coinX < spriteX + kindStats[sprite.kind][0] / 2) {
							sprite.velocityX = 256 + 128;
						} else {
							sprite.velocityX = -256 - 128;
						}
					}
				} else if (sprite.targetY < 0) {
					randomRange(4, 8);
					if (sprite.kind == 6) {
						sprite.growth = 0;
						if (sprite.posX < 0) {
							sprite.targetX = randomRange(screenWidth + kindStats[6][0] + 8, screenWidth +
								kindStats[6][0] + 32 + 8) << 8;
						} else {
							sprite.targetX = (-randomRange(kindStats[6][0] - 8, kindStats[6][0] + 32) -
								kindStats[6][0] - 8) << 8;
						}
					} else {
						sprite.targetX = randomRange(-kindStats[sprite.kind][0] * 2 - 8, screenWidth +
							kindStats[sprite.kind][0] + 8) << 8;
					}
					sprite.targetY = sprite.posY;
					if (sprite.targetX > sprite.posX) {
						sprite.velocityX = 256;
					} else {
						sprite.velocityX = -256;
					}
					sprite.frame = 0;
				} else if (rectOverlap(sprite.posX >> 8, 0, sprite.targetX >> 8, 0, 8, 8)) {
					sprite.targetIndex = 0;
					sprite.targetY = -100;
					sprite.velocityX = 0;
				} else if (sprite.targetIndex < 200) {
					sprite.targetIndex++;
				} else {
					sprite.targetIndex = 0;
					sprite.targetY = -100;
				}
				sprite.posX += sprite.velocityX;
				sprite.screenX = (sprite.posX >> 8);
				sprite.screenY = (sprite.posY >> 8);
				//animate
				sprite.frame++;
				if (sprite.velocityX > 10 * 128) {
					sprite.frame++;
				}
				if (sprite.frame > frameSequences[a].length - 1) {
					sprite.frame = 0;
				}
				d = 0;
				if (sprite.velocityX < 0) {
					d = -kindStats[sprite.kind][1];
				}
				int ms = frameSequences[a][sprite.frame];
				if (ms == 2) {
					ms = 1;
				}
				ms = ms * -kindStats[sprite.kind][0];
				drawClippedImage(g, fishImages[a], sprite.screenX,
					sprite.screenY, kindStats[sprite.kind][0], kindStats[sprite.kind][1], ms, d);
				}
		} catch (Exception catchErr) {
			catchErr.printStackTrace();
		}
	}

	/**
	 * Runs the pickup creatures (kind 4) like fish, but when hungry (health 0-199) they chase the
	 * nearest kind 0 fish at 4 px per frame and eat it, gaining its health plus 100. They drop a
	 * type-3 coin every 216 frames unless hungry, and die, flash and vanish as fish do.
	 */
	void updatePickups(Graphics g) {
		try {
			for (int i = 0; i < pickups.length; i++) {
				if (pickups[i] != null) {
					PetStats pickup = pickups[i];
					pickup.health--;
					oxygen -= kindStats[pickup.kind][2];
					if (oxygen < 0) {
						pickup.health--;
					}
					// hungry: hunt the nearest small fish
					if (pickup.health >= 0 && pickup.health < 200) {
						// Starting distance 1000, so any kind 0 fish is closer.
						int bestX = 1000;
						int bestY = 1000;
						for (int k = 0; k < fish.length; k++) {
							if (fish[k] != null && fish[k].kind == 0) {
								int dX = Math.abs((pickup.posX >> 8) - (fish[k].posX >> 8));
								int dY = Math.abs((pickup.posY >> 8) - (fish[k].posY >> 8));
								if (dX + dY < bestX + bestY) {
									bestX = dX;
									bestY = dY;
									pickup.targetIndex = k;
									pickup.targetX = fish[k].posX;
									pickup.targetY = fish[k].posY;
								}
							}
						}
						// A target whose slot is now empty is dropped.
						if (pickup.targetIndex >= 0) {
							if (fish[pickup.targetIndex] != null) {
								if (pickup.health < 100) {
									aimSprite(pickup, 1024);
								} else {
									aimSprite(pickup, 1024);
								}
							} else {
								pickup.targetY = -100;
								pickup.targetIndex = -1;
							}
						}
					}
					pickup.travelTimer++;
					if (pickup.targetY >= 0 && pickup.travelTimer <= 120) {
						if (overlapsSprite(pickup, (pickup.targetX >> 8) - 4, (pickup.targetY >> 8) - 5, 8, 8)) {
							pickup.targetY = -100;
						}
					} else {
						pickup.travelTimer = 0;
						pickup.targetX = randomRange(-10, screenWidth - kindStats[pickup.kind][0] + 10) << 8;
						pickup.targetY = randomRange(16, screenHeight - 16) << 8;
						aimSprite(pickup, randomRange(1, 5) << 7);
					}
					pickup.posX += pickup.velocityX;
					pickup.posY += pickup.velocityY;
					// eats the fish
					if (pickup.health >= 0 && pickup.targetIndex >= 0 && overlapsSprite(pickup,
						fish[pickup.targetIndex].posX >> 8, fish[pickup.targetIndex].posY >> 8, 12, 10)) {
						// The victim's health is added before it is removed; removeFish also puts
						// the fish shop slot back on sale.
						pickup.health += fish[pickup.targetIndex].health + 100;
						removeFish(pickup.targetIndex);
						if (pickup.velocityX > 0) {
							pickup.targetX = randomRange(pickup.screenX + kindStats[pickup.kind][0],
								screenWidth - kindStats[pickup.kind][0] + 10) << 8;
						} else {
							pickup.targetX = randomRange(-10, pickup.screenX - kindStats[pickup.kind][0]) << 8;
						}
						pickup.targetY = randomRange(pickup.posY - 2048, pickup.posY + 2048);
						aimSprite(pickup, 256);
						pickup.targetIndex = -1;
					}
					pickup.screenX = pickup.posX >> 8;
					pickup.screenY = pickup.posY >> 8;
					if (pickup.screenX < 2) {
						pickup.screenX = 2;
					} else if (pickup.screenX > screenWidth - 2 - kindStats[pickup.kind][0]) {
						pickup.screenX = screenWidth - 2 - kindStats[pickup.kind][0];
					}
					if (pickup.screenY < 8) {
						pickup.screenY = 8;
					} else if (pickup.screenY > screenHeight - 4 - kindStats[pickup.kind][1]) {
						pickup.screenY = screenHeight - 4 - kindStats[pickup.kind][1];
					}
					pickup.actionTimer++;
					if (pickup.actionTimer > 215) {
						pickup.actionTimer = 0;
						addDrop(pickup.screenX + kindStats[pickup.kind][0] / 2 - 4,
							pickup.screenY + kindStats[pickup.kind][1], pickup.kind - 1);
					}
					//animate
					pickup.frame++;
					if (pickup.velocityX > 256) {
						pickup.frame++;
					}
					if (pickup.velocityX > 512) {
						pickup.frame++;
					}
					if (pickup.frame > animFrames.length - 1) {
						pickup.frame = 0;
					}
					// Same cell rules as fish: turning pose 6, and cells 3-5 for moving left.
					int cell = animFrames[pickup.frame];
					if (pickup.turning == 1) {
						cell = 6;
						pickup.screenX += 4;
						pickup.turning = 0;
					} else if (pickup.velocityX < 0) {
						cell += 3;
					}
					int offsetX = cell * -kindStats[pickup.kind][0];
					int sheet = 0;
					if (pickup.health < 0) {
						sheet = 2;
						offsetX = 0;
						if (pickup.health < -20) {
							removePickup(i);
						} else if (pickup.health < -14 && pickup.health % 2 == 0) {
							offsetX = -100;
						}
					} else if (pickup.health < 100) {
						pickup.actionTimer--;
						sheet = 1;
					}
					drawClippedImage(g, altFrames[sheet], pickup.screenX, pickup.screenY,
						kindStats[pickup.kind][0], kindStats[pickup.kind][1], offsetX, kindStats[pickup.kind][3]);
				}
			}
		} catch (Exception pickupErr) {
			pickupErr.printStackTrace();
		}
	}

	/**
	 * Sets velocityX and velocityY so the leading edge heads for the target at velocity 256ths of
	 * a pixel per frame on the longer axis, the other axis scaled down. A target just in front of
	 * the body is moved first: within half a width it is pushed 4 widths further, within a full
	 * width pulled 4 widths back, both at the current height. turning is set when the x direction
	 * reverses.
	 */
	void aimSprite(PetStats sprite, int velocity) {
		int oldSpeed = sprite.velocityX;
		// a target just ahead is pushed further away
		if (sprite.targetX >= sprite.posX) {
			if (sprite.targetX <= sprite.posX + kindSizes[sprite.kind][0] / 2) {
				sprite.targetX += kindSizes[sprite.kind][0] << 2;
				sprite.targetY = sprite.posY;
			} else if (sprite.targetX <= sprite.posX + kindSizes[sprite.kind][0]) {
				sprite.targetX -= kindSizes[sprite.kind][0]  << 2;
				sprite.targetY = sprite.posY;
			}
		}
		//pick leading edge
			if (sprite.targetX < sprite.posX + kindSizes[sprite.kind][0] / 2) {
				sprite.edgeX = sprite.posX;
			} else {
				sprite.edgeX = sprite.posX + kindSizes[sprite.kind][0];
			}
			sprite.edgeY = sprite.posY + kindSizes[sprite.kind][1] / 2;
			// Example: dX 4000, dY 1000, velocity 1024 gives 1024 on x and 1000 * 1024 / 4000 =
			// 256 on y, so a target left and below yields velocityX -1024 and velocityY 256.
			int dX = Math.abs(sprite.edgeX - sprite.targetX);
			int dY = Math.abs(sprite.edgeY - sprite.targetY);
			int iX = velocity;
			int iY = velocity;
			// full speed on the longer axis
			if (dX < dY) {
				iX = dX * velocity / dY;
			} else {
				iY = dY * velocity / dX;
			}
			if (dX > 0) {
				// (target - edge) / dX is exactly +1 or -1, so this only applies the sign.
				sprite.velocityX = iX * ((sprite.targetX - sprite.edgeX) / dX);
			} else {
				sprite.velocityX = 0;
			}
			if (dY > 0) {
				sprite.velocityY = iY * ((sprite.targetY - sprite.edgeY) / dY);
			} else {
				sprite.velocityY = 0;
			}
			// direction changed
			if (oldSpeed * sprite.velocityX < 0) {
					sprite.turning = 1;
			}
		}

	/**
	 * Tests whether the sprite's leading point, its front edge at mid-height, falls in the given
	 * pixel rectangle, with rectOverlap's 1 px margin. It also overwrites edgeX and edgeY; edgeY
	 * is left in pixels here, while aimSprite stores it in 1/256 px.
	 */
	boolean overlapsSprite(PetStats sprite, int srcX, int srcY, int srcWidth, int srcHeight) {
		//pick leading edge
		if (sprite.velocityX < 0) {
			sprite.edgeX = sprite.posX;
		} else {
			sprite.edgeX = sprite.posX + kindSizes[sprite.kind][0] - 256;
		}
		// + binds before >>, so this is (posY + half height) >> 8, a pixel value.
		sprite.edgeY = sprite.posY + kindSizes[sprite.kind][1] / 2 >> 8;
		if (sprite.kind == 6) {
			sprite.edgeY = sprite.edgeY + 4;
		} else if (sprite.kind == 7) {
			// A floor walker tests at a fixed height 20 px above the bottom, with the rectangle
			// widened 4 px toward its direction of travel.
			sprite.edgeY = screenHeight - 20;
			srcWidth = srcWidth + 4;
			if (sprite.velocityX < 0) {
				srcX = srcX - 4;
			}
		}
		return rectOverlap(sprite.edgeX >> 8, sprite.edgeY, srcX, srcY, srcWidth, srcHeight);
	}

	/**
	 * True when point (x1, y1) lies in the w2 x h2 box at (x2, y2) widened by 1 px on every side,
	 * edges included. Example: (9, 5) hits an 8x8 box at (10, 0) because 9 + 1 >= 10.
	 */
	boolean rectOverlap(int x1, int y1, int x2, int y2, int w2, int h2) {
		// point inside the box, with a margin of 1
		if (x1 + 1 >= x2 && x1 - 1 <= x2 + w2 && y1 + 1 >= y2 && y1 - 1 <= y2 + h2) {
			return true;
		}
		return false;
	}

	/**
	 * True when the w1 x h1 box at (x1, y1) touches or overlaps the w2 x h2 box at (x2, y2), edges
	 * included.
	 */
	boolean rectContains(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		if (x1 >= x2 - w1 && x1 <= x2 + w2 && y1 >= y2 - h1 && y1 <= y2 + h2) {
			return true;
		}
		return false;
	}

	/**
	 * Random integer from low to high with both ends included, bounds accepted in either order:
	 * randomRange(-2, 2) gives one of five values and randomRange(5, 1) one of 1-5.
	 */
	int randomRange(int low, int high) {
		int swap = 0;
		if (low > high) {
			swap = low;
			low = high;
			high = swap;
		}
		return Math.abs(random.nextInt()) % (high - low + 1) + low;
	}

	/**
	 * Draws one cell of a sprite sheet: the clip is the srcWidth x srcHeight cell at (x, y) and
	 * the image is drawn at (x + srcX, y + srcY), so negative offsets pick the cell; cell 2 of a
	 * 12 px sheet uses srcX -24. The clip is then reset to the full screen, which later drawing
	 * relies on.
	 */
	void drawClippedImage(Graphics g, Image img, int x, int y, int srcWidth, int srcHeight,
		int srcX, int srcY) {
		g.setClip(x, y, srcWidth, srcHeight);
		g.drawImage(img, x + srcX, y + srcY,  Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the text in border at four 1 px offsets, then in color on top, for a 1 px outline.
	 */
	void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int border) {
		g.setColor(border);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Greedy word wrap: a line takes whole words while the text up to the next word end is
	 * narrower than maxWidth plus one space, then is cut before the word that went over. Returns
	 * null if wrapping throws.
	 */
	String[] wrapText(String paragraph, int maxWidth) {
		String temp = "";
		int wordStart = 0, wordEnd = 0;
		String[] text = null;
		// allow the trailing space of a line
		maxWidth = maxWidth + font.charWidth(' ');
		try {
			Vector hold = new Vector();
			// trailing space ends the last word
			temp = paragraph + " ";
			while (temp.compareTo("") != 0) {
				// wordStart steps one word at a time, trailing space included; wordEnd keeps the
				// position before the last word scanned.
				while (wordStart < temp.length() && font.substringWidth(temp, 0, wordStart) < maxWidth) {
					wordEnd = wordStart;
					while(temp.charAt(wordStart) != ' ') {
						wordStart++;
					}
					wordStart++;
				}
				// One word too many, so the line falls back to the last fitting word. A first word
				// wider than the line stands alone on it.
				if (font.substringWidth(temp, 0, wordStart) > maxWidth && wordEnd > 0) {
					// Example with 5 px characters and maxWidth 40 (45 with the space): 'aaa bbb
					// ccc ' scans to 4 (20 px), 8 (40 px) and 12 (60 px); 60 is over 45, so the
					// line falls back to 8 and reads 'aaa bbb'.
					wordStart = wordEnd;
				}
				// trim removes the line's trailing space.
				hold.addElement(temp.substring(0, wordStart).trim());
				temp = temp.substring(wordStart);
				wordEnd = 0;
				wordStart = 0;
			}
			text = new String[hold.size()];
			hold.copyInto(text);
			hold = null;
			System.gc();
		} catch (Exception wrapError) {
			wrapError.printStackTrace();
		}
		return text;
	}

	/**
	 * Returns array1 then array2 with an empty string between, or array2 itself when array1 is
	 * null, so callers can build from null.
	 */
	String[] appendLines(String[] array1, String[] array2) {
		if (array1 == null) {
			return array2;
		}
		String[] temp = new String[array1.length + array2.length + 1];
		System.arraycopy(array1, 0, temp, 0, array1.length);
		System.arraycopy(array2, 0, temp, array1.length + 1, array2.length);
		temp[array1.length] = "";
		return temp;
	}

	//fire punch at the boss
	void launchPunch(int lane)
	{
		try
		{
			// One punch at a time: shotPos[1] is negative when none is flying, and the boss must
			// be present.
			if (actors[actors.length - 1] != null && shotPos[1] < 0)
			{
				playSound(1);
				int laneSize = screenWidth / 3;
				// Lanes are thirds of the screen width; the punch starts at a random x at least 4
				// px inside its lane.
				shotPos[0] = (lane * laneSize) + randomRange(4, laneSize - 4);
				shotPos[1] = screenHeight;
			}
		}
		catch(Exception punchErr)
		{
			punchErr.printStackTrace();
	 	}
	}

	/**
	 * Drops a bubble of the given type in lane 0-2 if money covers its price.
	 */
	void dropBubble(int lane, int type)
	{
		// type is both the bubble type and the bubbleStats row. Type 3, the net, costs 0 and
		// uses up a net.
		if (money >= bubbleStats[type][3])
		{
			try
			{
				int laneSize = screenWidth / 3;

				// Uses the first free slot (negative y); with none free nothing is charged and
				// nothing drops.
				for (int i = 0; i < bubbles.length; i++)
				{
					if (bubbles[i][1] < 0)
					{
						playSound(1);
						money -= bubbleStats[type][3];
						if (type == 3)
						{
							nets--;
						}
						bubbles[i][0] = (lane * laneSize) + randomRange(4, laneSize - 4);
						// Starts near the top; drawGameplay moves it down 2 px per frame.
						bubbles[i][1] = 8;
						bubbles[i][2] = type;

						return;
					}
				}
				return;
			}
			catch (Exception fireErr)
			{
				fireErr.printStackTrace();
				return;
		 	}
		}
	}

	/**
	 * Collects one thing in lane 0-2 per call, testing centres: first a ready enemy reward whose
	 * centre x + 8 lies in the lane, paying the second dropValues column, else the first
	 * uncollected coin whose centre x + 4 lies in it. drops is sorted by descending y, so the
	 * lowest coin in the lane goes first.
	 */
	void collectItem(int lane)
	{
		int laneSize = screenWidth / 3;
		// collect enemy rewards
		for (int i = 0; i < enemies.length; i++)
		{
			if (enemies[i] != null && enemies[i][1] >= 1000 && enemies[i][3] < -30
				&& enemies[i][0] + 8 >= laneSize * lane && enemies[i][0] + 8 <= (laneSize * lane) + laneSize)
			{
				playSound(2);
				money += dropValues[enemies[i][2]][1];
				// The reward text rises from above the enemy; drawGameplay returns the enemy to
				// waiting once it leaves the top.
				enemies[i][3] = screenHeight - 16;
				return;
			}
		}
		if (drops != null && drops.length != 0)
		{
			try
			{
				// collect coins
				for (int i = 0; i < drops.length; i++)
				{
					if (drops[i][1] < 1000 && drops[i][0] + 4 >= laneSize * lane && drops[i][0] + 4
						<= (laneSize * lane) + laneSize)
					{
						money += dropValues[drops[i][2]][0];
						// The value text starts at the coin, or at the resting height for coins on
						// the floor.
						if (drops[i][1] < screenHeight - 12)
						{
							drops[i][3] = drops[i][1];
						}
						else
						{
							drops[i][3] = screenHeight - 12;
						}
						drops[i][1] = 1000;
						playSound(2);
						return;
					}
				}
				return;
			}
			catch (Exception collectErr)
			{
				collectErr.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Drops a net in lane 0-2 while any are in stock; dropBubble with type 3 charges nothing and
	 * takes one net.
	 */
	void dropNet(int lane)
	{
		try
		{
			if (nets > 0)
			{
				dropBubble(lane, 3);
			}
		}
		catch (Exception fireErr)
		{
			fireErr.printStackTrace();
		}
	}

	/**
	 * Places an actor of kind type. Kind 6, the boss, only goes in the empty last slot, starting
	 * up to 32 px past a random edge, beyond one body width, with health 200 + 100 per stage in
	 * story mode or 600 in the time trial. Other kinds take the first free helper slot.
	 */
	void spawnActor(int type)
	{
		try
		{
			if (type == 6)
			{
				// boss goes into the last slot
				if (actors[actors.length - 1] == null)
				{
					int i = actors.length - 1;
					// The boss image comes from loadScreen(stateGame), so fishImages must exist
					// before the boss can spawn.
					fishImages[i] = bossImage;

					if (fishCount == fish.length)
					{
						powerSlots[0] = -1;
					}

					actors[i] = new PetStats();
					actors[i].kind = type;
					// start off screen
					if (randomRange(0, 1) == 0)
					{
						actors[i].posX = randomRange(screenWidth + kindStats[6][0], screenWidth + kindStats[6][0] + 32) << 8;
					}
					else
					{
						actors[i].posX = -randomRange(kindStats[6][0], kindStats[6][0] + 32) - kindStats[6][0] << 8;
					}
					actors[i].posY = randomRange(24, screenHeight - 48) << 8;
					actors[i].targetY = -100;
					if (stage > 0)
					{
						actors[i].health = 200 + stage * 100;
					}
					else
					{
						actors[i].health = 600;
					}
					actors[i].targetIndex = -1;
					actors[i].edgeY = actors[i].posY + kindSizes[actors[i].kind][1] / 2;
				}
				return;
			}
			// Helpers skip the boss slot; with both helper slots taken nothing is added.
			for (int i = 0; i < actors.length - 1; i++)
			{
				if (actors[i] == null)
				{
					actors[i] = new PetStats();
					actors[i].kind = type;
					actors[i].posX = randomRange(4, screenWidth - 16) << 8;
					actors[i].targetY = -100;
					actors[i].health = 500;
					actors[i].targetIndex = -1;
					// Starting at 400 brings timed actions closer: kind 5 releases its first fish
					// about 286 frames later.
					actors[i].actionTimer = 400;
					actors[i].edgeY = actors[i].posY + kindSizes[actors[i].kind][1] / 2;
					switch (type)
					{
						case 5:
						case 8:
						case 9:
							actors[i].posY = randomRange(24, screenHeight - 48) << 8;
							return;
						case 7:
							// walks on the bottom
							actors[i].posY = (screenHeight - 24) << 8;
							return;
						default:
							return;
					}
				}
			}
			return;
		}
		catch (Exception actorErr)
		{
			actorErr.printStackTrace();
			return;
		}
	}
	
	/**
	 * Any fish removal makes room, so shop slot 0 is put back to item 1, the fish.
	 */
	void removeFish(int index)
	{
		fishCount--;
		powerSlots[0] = 1;
		fish[index] = null;
	}
	
	/**
	 * Any removal reopens shop slot 1 with item 7, the pickup creature.
	 */
	void removePickup(int index)
	{
		pickupCount--;
		powerSlots[1] = 7;
		pickups[index] = null;
	}

	/**
	 * Takes the first free fish slot; filling the last one marks the fish shop slot sold out.
	 * Position is in 1/256 px and health starts at 140-160, already below the hunger line of 200.
	 */
	void spawnFish(int newX, int newY, int type)
	{
		try
		{
			for (int i = 0; i < fish.length; i++)
			{
				if (fish[i] == null)
				{
					fishCount++;

					if (fishCount == fish.length)
					{
						powerSlots[0] = -1;
					}

					fish[i] = new PetStats();
					fish[i].kind = type;
					fish[i].posX = newX;
					fish[i].posY = newY;
					fish[i].targetY = -100;
					fish[i].health = 100 + randomRange(40, 60);
					fish[i].targetIndex = -1;
					fish[i].edgeY = fish[i].posY + kindSizes[fish[i].kind][1] / 2;

					return;
				}
			}
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Fills the first free enemy slot at a random x, rolling again while its 8 px centre strip
	 * touches another enemy's 16 px body.
	 */
	void spawnEnemy()
	{
		int a = 0;
		boolean tooClose = false;

		try
		{
			for (int i = 0; i < enemies.length; i++)
			{
				if (enemies[i] == null)
				{
					enemyCount++;

					enemies[i] = new int[5];

					do
					{
						tooClose = false;
						enemies[i][0] = randomRange(4, screenWidth - 20);

						// keep enemies apart
						for (a = 0; a < enemies.length; a++)
						{
							if (enemies[a] != null && a != i)
							{
								tooClose = rectContains(enemies[i][0] + 4, 0, 8, 16, enemies[a][0],
																				0, 16, 16);

								if (tooClose)
								{
									a = enemies.length;
								}
							}
						}

					} while (tooClose);

					// -100 means no reward text; state 0, waiting, comes from the new array.
					enemies[i][3] = -100;

					return;
				}
			}
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Adds a pickup creature (kind 4) in the first free slot; filling the sixth marks shop slot 1
	 * sold out. Health 220-260 starts above the hunger line of 200.
	 */
	void spawnPickup()
	{
		try
		{
			for (int i = 0; i < pickups.length; i++)
			{
				if (pickups[i] == null)
				{
					pickupCount++;

					if (pickupCount == pickups.length)
					{
						powerSlots[1] = -1;
					}

					pickups[i] = new PetStats();
					pickups[i].kind = 4;
					pickups[i].posX = randomRange(4, screenWidth - 16) << 8;
					pickups[i].posY = randomRange(16, screenHeight - 16) << 8;
					pickups[i].targetY = -100;
					pickups[i].health = 200 + randomRange(20, 60);
					pickups[i].targetIndex = -1;
					pickups[i].edgeY = pickups[i].posY + kindSizes[pickups[i].kind][1] / 2;

					return;
				}
			}
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Uses the first slot whose y is negative; with all five active the burst is skipped.
	 */
	void addCoinBurst(int newX, int newY)
	{
		for (int i = 0; i < coinBursts.length; i++)
		{
			if (coinBursts[i][1] < 0)
			{
				coinBursts[i][0] = newX;
				coinBursts[i][1] = newY;

				return;
			}
		}
	}

	/**
	 * Adds a falling coin of the given type at (newX, newY), clamped to the screen width, keeping
	 * drops sorted by descending y.
	 */
	void addDrop(int newX, int newY, int type)
	{
		int[][] tempArray;
		int index = 0;
		try
		{
			// keep drops on screen
			if (newX < 2)
			{
				newX = 2;
			}
			else if (newX > screenWidth - 10)
			{
				newX = screenWidth - 10;
			}

			if (drops != null && drops.length != 0)
			{
				// insert, keeping drops ordered by descending y
				tempArray = new int[drops.length + 1][4];
				// Rows are copied while newY is not greater; the first row with smaller y gives
				// the insert index and arraycopy shifts the rest one place. Example: rows at y
				// 150, 90, 40 with new y 100 give index 1 and order 150, 100, 90, 40. The row at
				// index keeps its freshly allocated array.
				index = drops.length;

				for (int i = 0; i < drops.length; i++)
				{
					if (newY > drops[i][1])
					{
						index = i;
						i = drops.length;
					}
					else
					{
						tempArray[i] = drops[i];
					}
				}

				System.arraycopy(drops, index, tempArray, index + 1, drops.length - index);

				tempArray[index][0] = newX;
				tempArray[index][1] = newY;
				tempArray[index][2] = type;
				// -100: no value text yet.
				tempArray[index][3] = -100;

				drops = tempArray;
			}
			else
			{
				drops = new int[1][4];
				drops[0][0] = newX;
				drops[0][1] = newY;
				drops[0][2] = type;
				drops[0][3] = -100;
			}
		}
		catch(Exception dropErr)
		{
			dropErr.printStackTrace();
		}
	}

	/**
	 * Writes the sound flag, unlocked stage, all score tables and the helper slots as the store's
	 * single record.
	 */
	void saveScores()
	{
		// save data streams
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			// Deleting and rewriting keeps exactly one record; the error when no store exists yet
			// is ignored.
			RecordStore.deleteRecordStore(highScoreStore);
		}
		catch (Exception deleteErr) {}
		
		try
		{
			final RecordStore recordstore = RecordStore.openRecordStore(highScoreStore, true);
			// Layout, read back in the same order by loadScores: sound flag, unlocked stage as a
			// byte, 4 tables of 5 name/score pairs, then the 4 helper slot bytes.
			dos.writeBoolean(soundOn);
			dos.writeByte(unlockedStage);

			for (int a = 0; a < highScoreNames.length; a++)
			{
				for (int b = 0; b < highScoreNames[0].length; b++)
				{
					dos.writeUTF(highScoreNames[a][b]);
					dos.writeInt(highScores[a][b]);
				}
			}

			// inventory
			for (int i = 0; i < itemSlots.length; i++)
			{
				dos.writeByte(itemSlots[i]);
			}

			dos.flush();

			final byte[] bytes = bos.toByteArray();
			recordstore.addRecord(bytes, 0, bytes.length);

			recordstore.closeRecordStore();
		}
		catch (Exception saveErr)
		{
			saveErr.printStackTrace();
		}
	}

	/**
	 * Reads the saved record, or sets defaults when none exists, then sets the sound label in the
	 * title menu.
	 */
	void loadScores()
	{
		// The record is copied into this fixed 512-byte buffer, and reset rewinds the stream over
		// it to the start.
		final byte[] bytes = new byte[512];
		final ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		final DataInputStream dis = new DataInputStream(byteStream);
		try
		{
			final RecordStore recordstore = RecordStore.openRecordStore(highScoreStore, true);
			final RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);

			// Only the first record is read; saveScores keeps just one.
			if (recordenumeration.hasNextElement())
			{
				recordstore.getRecord(recordenumeration.nextRecordId(), bytes, 0);
				dis.reset();
				soundOn = dis.readBoolean();
				unlockedStage = dis.readByte();

				for (int a = 0; a < highScoreNames.length; a++)
				{
					for (int b = 0; b < highScoreNames[0].length; b++)
					{
						highScoreNames[a][b] = dis.readUTF();
						highScores[a][b] = dis.readInt();
					}
				}

				// inventory
				for (int i = 0; i < itemSlots.length; i++)
				{
					// read returns the byte unsigned, 0-255.
					itemSlots[i] = dis.read();
				}
			}
			else
			{
				// No saved data: sound on, stage 1 unlocked, and every table filled with one
				// default name and 0.
				soundOn = true;
				unlockedStage = 1;
	
				for (int a = 0; a < highScores.length; a++)
				{
					for (int b = 0; b < highScoreNames[0].length; b++)
					{
						highScoreNames[a][b] = "Diver";
						highScores[a][b] = 0;
					}
				}
			}

			recordstore.closeRecordStore();

			// Needs titleMenuLabels and gameText from loadMenuText.
			if (soundOn)
			{
				titleMenuLabels[2] = gameText[12];
			}
			else
			{
				titleMenuLabels[2] = gameText[13];
			}
		}
		catch (Exception loadErr)
		{
			loadErr.printStackTrace();
		}
	}

	/**
	 * Puts score into the table for levelSelection before the first lower entry, shifting the rest
	 * down and dropping the last. An equal score goes after the existing one: table 500, 300, 200,
	 * 100, 0 with score 300 puts it at index 2. A score not above any entry is not stored.
	 */
	void insertScore(String name)
	{
		for (int i = 0; i < highScoreNames[levelSelection].length; i++)
		{
			if (highScores[levelSelection][i] < score)
			{
				for (int a = highScoreNames[levelSelection].length - 1; a > i; a--)
				{
					highScoreNames[levelSelection][a] = highScoreNames[levelSelection][a - 1];
					highScores[levelSelection][a] = highScores[levelSelection][a - 1];
				}

				highScoreNames[levelSelection][i] = name;
				highScores[levelSelection][i] = score;
				i = highScoreNames[levelSelection].length;
			}
		}
	}

	/**
	 * Sends name and score for the selected table as an HTTP GET and shows an alert: type 1 when
	 * the response stream opened, 2 on any failure. The call blocks the game thread until it ends,
	 * then returns to the high-score table; the response body is not read.
	 */
	void submitScore(String name, int score)
	{
		StreamConnection connection = null;
		InputStream inputStream = null;
		int boxType = 2;

		try
		{
			// The name is percent-encoded; score and table index are plain numbers.
			connection = (StreamConnection) Connector.open("http://highscores.example/u.asp" +
														   "?n=" + urlEncode(name) + "&s=" + score + "&t=" + levelSelection);
			inputStream = connection.openInputStream();
			boxType = 1;
		}
		catch (Exception submitErr)
		{
			submitErr.printStackTrace();
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}

				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception cleanupError) {}
		}
		
		midlet.showAlert(boxType);
		
		setState(stateHighScores);
	}

	// percent-encodes a query parameter value
	String urlEncode(String text) throws UnsupportedEncodingException
	{
		// Only ASCII letters and digits pass through; every other UTF-8 byte becomes %XX in
		// upper-case hex, so a space gives %20 and 'é' gives %C3%A9. String.valueOf turns a null
		// name into the text null.
		final String hex = "0123456789ABCDEF";
		StringBuffer encoded = new StringBuffer();
		byte[] bytes = String.valueOf(text).getBytes("UTF-8");
		for (int i = 0; i < bytes.length; i++)
		{
			// & 0xFF makes bytes 128-255 positive so they index the hex digits.
			int value = bytes[i] & 0xFF;
			if ((value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9'))
			{
				encoded.append((char) value);
			}
			else
			{
				encoded.append('%').append(hex.charAt(value >> 4)).append(hex.charAt(value & 15));
			}
		}
		return encoded.toString();
	}

	/**
	 * Flips the sound flag, stops any playing tone when turning off, updates the title label and
	 * saves at once.
	 */
	void toggleSound()
	{
		try
		{
			if (soundOn)
			{
				soundOn = false;
				stopSound();
				titleMenuLabels[2] = gameText[13];
			}
			else
			{
				soundOn = true;
				titleMenuLabels[2] = gameText[12];
			}

			saveScores();
		}
		catch (Exception saveError)
		{
			saveError.printStackTrace();
		}
	}

	/**
	 * Loads the localized game strings and builds every command, menu label array, banner text and
	 * message from fixed indexes into them. Must run before loadScores, which sets
	 * titleMenuLabels[2].
	 */
	void loadMenuText()
	{
		gameText = readStrings(getClass().getResourceAsStream(allTextPath + "game" + localeSuffix));

		// updateSoftKeys puts OK-type commands on the left and BACK-type on the right, so cmdNext,
		// being BACK-type, is a right-corner icon.
		cmdSelect = new Command(gameText[0], Command.OK, 0);
		cmdBack = new Command(gameText[1], Command.BACK, 0);
		cmdStart = new Command(gameText[2], Command.OK, 0);
		cmdQuit = new Command(gameText[3], Command.BACK, 0);
		cmdNext = new Command(gameText[4], Command.BACK, 0);
		cmdPrev = new Command(gameText[5], Command.OK, 0);
		cmdHelp = new Command(gameText[6], Command.OK, 0);
		cmdOptions = new Command(gameText[7], Command.OK, 0);
		cmdCancel = new Command(gameText[8], Command.OK, 0);
		cmdMenu = new Command(gameText[9], Command.OK, 0);

		// Three title/body text pairs handed to the midlet.
		midlet.messages = new String[3][2];
		midlet.messages[0][0] = gameText[57];
		midlet.messages[0][1] = gameText[58] + " ! @ # $ % ^ & * ( ) _ + | { } [ ] : ; ' < > , . ? /";
		midlet.messages[1][0] = gameText[59];
		midlet.messages[1][1] = gameText[60] + " " + gameText[39] + " " + gameText[40];
		midlet.messages[2][0] = gameText[61];
		midlet.messages[2][1] = gameText[62];

		titleMenuLabels = new String[6];
		titleMenuLabels[0] = gameText[10];
		titleMenuLabels[1] = gameText[11];
		// index 2 follows the sound setting
		titleMenuLabels[3] = gameText[14];
		titleMenuLabels[4] = gameText[15];
		titleMenuLabels[5] = gameText[16];

		optionLabels = new String[2];
		optionLabels[0] = gameText[17];
		optionLabels[1] = gameText[18];

		levelNames = new String[4];
		levelNames[0] = gameText[19];
		levelNames[1] = gameText[20];
		levelNames[2] = gameText[21];
		levelNames[3] = gameText[22];

		gameMenuLabels = new String[4];
		gameMenuLabels[0] = gameText[10];
		gameMenuLabels[1] = gameText[23];
		gameMenuLabels[2] = gameText[24];
		gameMenuLabels[3] = gameText[25];

		// banner text
		bannerTexts = new String[4];
		bannerTexts[0] = gameText[47];
		bannerTexts[1] = gameText[48];
		bannerTexts[2] = gameText[49];
		bannerTexts[3] = gameText[50];

		// Index 0 labels a sold-out shop slot and 1 an empty one, matching drawShop's powerSlots +
		// 1.
		itemNames = new String[2];
		itemNames[0] = gameText[43];
		itemNames[1] = gameText[44];
		// item descriptions by kind
		itemDescriptions = new String[10];
		// Only the helper kinds 5, 7, 8 and 9 that stages unlock get descriptions; other indexes
		// stay null.
		itemDescriptions[5] = gameText[52];
		itemDescriptions[7] = gameText[53];
		itemDescriptions[8] = gameText[54];
		itemDescriptions[9] = gameText[55];
	}

	/**
	 * Reads the help resource as 19 strings: 4 page titles, then the pages' lines, 5, 4, 3 and 3
	 * in turn. The counts are fixed here, so the resource must keep this layout.
	 */
	void loadHelpText()
	{
		String[] tempText = readStrings(getClass().getResourceAsStream(helpPath + localeSuffix));

		helpTitles = new String[4];
		helpTitles[0] = tempText[0];
		helpTitles[1] = tempText[1];
		helpTitles[2] = tempText[2];
		helpTitles[3] = tempText[3];

		String[] tempLines = new String[5];
		tempLines[0] = tempText[4];
		tempLines[1] = tempText[5];
		tempLines[2] = tempText[6];
		tempLines[3] = tempText[7];
		tempLines[4] = tempText[8];

		String[] tempLines2 = new String[4];
		tempLines2[0] = tempText[9];
		tempLines2[1] = tempText[10];
		tempLines2[2] = tempText[11];
		tempLines2[3] = tempText[12];

		String[] tempLines3 = new String[3];
		tempLines3[0] = tempText[13];
		tempLines3[1] = tempText[14];
		tempLines3[2] = tempText[15];

		String[] tempLines4 = new String[3];
		tempLines4[0] = tempText[16];
		tempLines4[1] = tempText[17];
		tempLines4[2] = tempText[18];

		helpPages = new String[4][];
		helpPages[0] = tempLines;
		helpPages[1] = tempLines2;
		helpPages[2] = tempLines3;
		helpPages[3] = tempLines4;
	}

	// a count followed by UTF strings, stored last to first
	String[] readStrings(final InputStream i)
	{
		DataInputStream dis = null;
		String[] lines = null;
		try
		{
			dis = new DataInputStream(i);
			// The count sets the array size and strings fill it from the last index down. If
			// reading stops part way, the array returns with nulls at the low indexes; if the
			// count cannot be read, null is returned.
			lines = new String[dis.readInt()];
			int index = lines.length;
			while (--index >= 0)
			{
				lines[index] = dis.readUTF();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dis.close();
				System.gc();
			}
			catch (Exception ex2) {}
		}
		return lines;
	}

	/**
	 * Called once from the constructor after the screen size is read; its body is empty.
	 */
	void initLayout()
	{
	}
														 
	/**
	 * Plays tone sequence index once when sound is on, first stopping and releasing the previous
	 * Sound. Indexes in use: 0 after the splash, 1 for menu and action clicks, 2 for coins, 3 for
	 * end-of-run banners, 4 when the game screen loads.
	 */
	void playSound(int index)
	{
		if (soundOn)
		{
			try
			{
				if (currentSound != null)
				{
					currentSound.stop();
					currentSound.release();
					currentSound = null;
				}

				System.gc();
				currentSound = new Sound(sounds[index], Sound.FORMAT_TONE);
				currentSound.init(sounds[index], Sound.FORMAT_TONE);
				currentSound.play(1);
			}
			catch (Exception sndError)
			{
				sndError.printStackTrace();
			}
		}
	}

	/**
	 * Stops and releases the current tone, if any; playSound creates a new one each time.
	 */
	void stopSound()
	{
		if (currentSound != null)
		{
			currentSound.stop();
			currentSound.release();
			currentSound = null;
		}
	}
}
