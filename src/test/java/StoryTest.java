/*
 * Plays story games through key presses and direct field changes. It checks stage select, feeding
 * and growing, coins, the shop's prices and caps, and the pause menu. It also checks Continue,
 * stage and helper unlocks, and what follows when every fish dies. Each test starts on an empty
 * record store. Setting money, health or timers directly brings a win, loss or event within a few
 * frames instead of playing for it.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** A story game from stage select to its end. */
public class StoryTest {
	Phone phone = Phone.start();
	PetGameCanvas game = phone.game;

	@Test
	public void aDigitPicksAnOpenStageAndALockedOneDoesNothing() {
		game.unlockedStage = 2;
		phone.toGameModes();
		phone.press(Phone.FIRE);
		assertEquals(game.stateStage, game.state);
		// With stages one and two open, digit 3 is refused and stage select stays.
		phone.press(KEY_NUM3);
		assertEquals(game.stateStage, game.state);
		phone.press(KEY_NUM2);
		assertEquals(game.stateGoal, game.state);
		assertEquals(2, game.stage);
		// RIGHT_SOFT goes back from the goal screen to stage select, where digit 1 picks stage
		// one.
		phone.press(Phone.RIGHT_SOFT, KEY_NUM1);
		assertEquals(game.stateGoal, game.state);
		assertEquals(1, game.stage);
	}

	@Test
	public void fishSwimEatGrowAndDropCoins() {
		phone.playStage(1);
		assertEquals(100, game.money);
		assertTrue(game.oxygen > 0);
		PetStats fish = game.fish[0];
		// Positions are kept in fixed point, shifted left by 8, so any movement over three frames
		// shows as a changed value.
		int x = fish.posX, y = fish.posY;
		phone.frames(3);
		assertTrue(fish.posX != x || fish.posY != y);
		// Fed once more, either fish has grown enough for the next size.
		game.fish[0].growth = 5000;
		game.fish[1].growth = 5000;
		// Food makes a fish eat, and its kind goes from 0 to 1; a sum of 1 means exactly one fish
		// has grown so far.
		phone.press(KEY_NUM2);
		phone.until("a fish eats and grows", () -> game.fish[0].kind + game.fish[1].kind == 1);
		phone.until("a coin", () -> game.drops != null && game.drops.length > 0);
	}

	@Test
	public void keysFeedCollectNetAndPunch() {
		phone.playStage(1);
		phone.press(KEY_NUM2);
		// Food costs 5 (100 to 95), and bubble 0 becomes active with an x in the middle third,
		// between 58 and 117.
		assertEquals(95, game.money);
		assertTrue(game.bubbles[0][1] > 0 && game.bubbles[0][0] > 58 && game.bubbles[0][0] < 117);
		// A grown fish drops a coin; the key of its lane collects it.
		game.fish[0].kind = 1;
		game.fish[0].actionTimer = 200;
		phone.until("a coin", () -> game.drops != null && game.drops.length > 0);
		// Keys 4, 5 and 6 collect in the left, middle and right lanes. The lane is the coin's x
		// plus 4, divided by a third of the screen width. With a width of 176, a coin at x 60
		// gives 64 / 58 = 1, so key 5. The coin adds 20, taking 95 to 115.
		phone.press(KEY_NUM4 + (game.drops[0][0] + 4) / (game.screenWidth / 3));
		assertEquals(115, game.money);
		// The food bubble must be free again before the net can take bubble 0.
		phone.until("a free bubble", () -> game.bubbles[0][1] < 0);
		game.nets = 1;
		// KEY_POUND spends the net, which takes bubble 0 as type 3 with x beyond 117.
		phone.press(KEY_POUND);
		assertEquals(0, game.nets);
		assertEquals(3, game.bubbles[0][2]);
		assertTrue(game.bubbles[0][0] > 117);
		// With no boss, KEY_NUM8 starts no punch and shotPos[1] stays below 0. Once idleTimer
		// brings the boss, the same key starts one.
		phone.press(KEY_NUM8);
		assertTrue(game.shotPos[1] < 0);
		game.idleTimer = 2049;
		phone.until("the boss", () -> game.actors[2] != null);
		phone.press(KEY_NUM8);
		assertTrue(game.shotPos[1] > 0);
	}

	@Test
	public void theShopSellsWhatTheMoneyBuys() {
		phone.playStage(1);
		// FIRE during play opens the shop.
		phone.press(Phone.FIRE);
		assertEquals(game.stateShop, game.state);
		// A bubble costs 200, so with 100 KEY_NUM4 changes nothing.
		phone.press(KEY_NUM4);
		assertEquals(100, game.money);
		assertEquals(1, game.bubbles.length);
		// A fish costs the whole 100.
		phone.press(KEY_NUM1);
		assertEquals(0, game.money);
		assertEquals(3, game.fishCount);
		game.money = 200;
		phone.press(KEY_NUM4);
		assertEquals(0, game.money);
		assertEquals(2, game.bubbles.length);
		phone.press(Phone.FIRE);
		assertEquals(game.stateGame, game.state);
	}

	@Test
	public void pricesRiseAndSlotsSellOutAtTheirCap() {
		phone.playStage(1);
		phone.press(Phone.FIRE);
		// The goal is only checked in the tank.
		game.money = 100000;
		// Six presses make five purchases at 200 each, giving 6 bubbles from 1. The slot then
		// reads -1, sold out, and the sixth press costs nothing.
		phone.press(KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM4);
		assertEquals(6, game.bubbles.length);
		assertEquals(-1, game.powerSlots[3]);
		assertEquals(100000 - 5 * 200, game.money);
		// The bubble upgrade costs 500, then 800, and then the slot sells nets.
		phone.press(KEY_NUM5, KEY_NUM5, KEY_NUM5);
		assertEquals(2, game.bubbleType);
		assertEquals(1, game.nets);
		assertEquals(100000 - 5 * 200 - 500 - 800 - 150, game.money);
	}

	@Test
	public void thePauseMenuContinuesRestartsLeavesAndFinishes() {
		phone.playStage(1);
		// RIGHT_SOFT opens the pause menu; FIRE on its first item continues play.
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(game.statePause, game.state);
		assertArrayEquals(new String[] { "Continue", "Finish", "Restart", "Main menu" }, game.gameMenuLabels);
		phone.press(Phone.FIRE);
		assertEquals(game.stateGame, game.state);
		game.money = 500;
		// Restart, two items down, goes back to the goal screen with money reset to 100.
		phone.press(Phone.RIGHT_SOFT, KEY_NUM8, KEY_NUM8, Phone.FIRE);
		assertEquals(game.stateGoal, game.state);
		assertEquals(100, game.money);
		phone.press(Phone.FIRE);
		phone.untilPlaying();
		// Main menu, three items down, returns to the title.
		phone.press(Phone.RIGHT_SOFT, KEY_NUM8, KEY_NUM8, KEY_NUM8, Phone.FIRE);
		assertEquals(game.stateTitle, game.state);
		// Three presses up and FIRE reach Continue at the top, back into the game; pause then
		// Finish shows the score sheet.
		phone.press(KEY_NUM2, KEY_NUM2, KEY_NUM2, Phone.FIRE);
		phone.press(Phone.RIGHT_SOFT, KEY_NUM8, Phone.FIRE);
		assertEquals(game.stateScoreSheet, game.state);
		assertEquals(1 + 1 + 1, game.score);
		// FIRE on the score sheet asks for a name in a TextBox.
		phone.press(Phone.FIRE);
		phone.until("the name box", () -> phone.current() instanceof TextBox);
	}

	@Test
	public void continueOnTheTitleMenuGoesOnWithTheSameGame() {
		phone.playStage(1);
		game.money = 1234;
		// Finding the same array after Continue shows the game went on and was not set up again.
		PetStats[] fish = game.fish;
		phone.press(Phone.RIGHT_SOFT, KEY_NUM8, KEY_NUM8, KEY_NUM8, Phone.FIRE);
		// With a game under way, the title's first item reads Continue.
		assertEquals("Continue", game.titleMenuLabels[0]);
		phone.press(KEY_NUM2, KEY_NUM2, KEY_NUM2, Phone.FIRE);
		assertEquals(game.stateGame, game.state);
		assertSame(fish, game.fish);
		assertEquals(1234, game.money);
	}

	@Test
	public void winningTheNewestStageOpensTheNextAndAtStageThreeAHelper() {
		phone.playStage(1);
		// Enough money meets the goal in the tank, and winning the newest open stage opens the
		// next one.
		game.money = 2000;
		phone.until("stage select", () -> game.state == game.stateStage);
		assertEquals(2, game.unlockedStage);
		// Restarting with the record store kept shows the unlock was saved.
		phone = Phone.start(true);
		game = phone.game;
		assertEquals(2, game.unlockedStage);
		phone.playStage(2);
		// Winning stage 2 opens stage 3 and puts helper 5 in item slot 0, shown on the new helper
		// screen with its help text.
		game.money = 3000;
		phone.until("the new helper", () -> game.state == game.stateNewHelper);
		assertEquals(3, game.unlockedStage);
		assertEquals(5, game.itemSlots[0]);
		assertEquals("It lays small fish now and then.", String.join(" ", game.itemHelpLines));
		phone.press(Phone.FIRE);
		assertEquals(game.stateStage, game.state);
	}

	@Test
	public void winningAnOlderStageOpensNothing() {
		// With stage 3 already open, stage 2 is an older stage, so winning it leaves unlockedStage
		// and the slots unchanged.
		game.unlockedStage = 3;
		phone.playStage(2);
		game.money = 3000;
		phone.until("stage select", () -> game.state == game.stateStage);
		assertEquals(3, game.unlockedStage);
		assertEquals(0, game.itemSlots[0]);
	}

	@Test
	public void whenEverythingDiesStoryGoesToStageSelectAndTimeTrialToTheModes() {
		phone.playStage(1);
		// Negative health kills both fish; with nothing alive a story game goes to stage select.
		game.fish[0].health = -15;
		game.fish[1].health = -15;
		phone.until("stage select", () -> game.state == game.stateStage);
		// Back to the game modes, down to Time trial, then FIRE twice starts the first limit, 15
		// minutes.
		phone.press(Phone.RIGHT_SOFT, KEY_NUM8, Phone.FIRE, Phone.FIRE);
		phone.untilPlaying();
		game.fish[0].health = -15;
		game.fish[1].health = -15;
		// In a time trial, the same loss returns to the game mode menu instead.
		phone.until("the game modes", () -> game.state == game.stateGameMode);
	}
}
