/*
 * Drives the title menu with Phone key presses and checks the state each press reaches, the labels
 * and texts shown, scrolling, line wrapping and ending the MIDlet. Each test gets a fresh phone on
 * an empty record store through the field initialisers. A restart that keeps the store shows what
 * a save wrote. On the title menu KEY_NUM8 moves down, KEY_NUM2 up and KEY_NUM5 chooses.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title menu and the screens it opens; the title menu starts on New game. */
public class MenuTest {
	Phone phone = Phone.start();
	PetGameCanvas game = phone.game;

	@Test
	public void newGameShowsTheHowToWhileOnlyStageOneIsOpen() {
		// With only stage one open, New game shows the how-to page first.
		phone.press(KEY_NUM5);
		assertEquals(game.stateHowTo, game.state);
		assertEquals("How to play", game.scrollTitle);
		assertEquals("Feed your fish to grow them.", game.scrollLines[0]);
		// FIRE leaves the how-to for the game mode menu.
		phone.press(Phone.FIRE);
		assertEquals(game.stateGameMode, game.state);
		assertArrayEquals(new String[] { "Story", "Time trial" }, game.optionLabels);
	}

	@Test
	public void newGameSkipsTheHowToOnceAStageIsWon() {
		// An unlockedStage above one counts as a stage already won, so the how-to is skipped.
		game.unlockedStage = 2;
		phone.press(KEY_NUM5);
		assertEquals(game.stateGameMode, game.state);
	}

	@Test
	public void highScoresShowTheChosenTable() {
		// The entry goes into table 1 and is saved before the High scores screen opens.
		game.highScoreNames[1][0] = "Ann";
		game.highScores[1][0] = 9;
		game.saveScores();
		// Down twice to High scores and choose, then down once to the second table and choose it,
		// so levelSelection is 1. The other rows keep the default name Diver and score 0.
		phone.press(KEY_NUM8, KEY_NUM8, KEY_NUM5, KEY_NUM8, KEY_NUM5);
		assertEquals(game.stateHighScores, game.state);
		assertEquals(1, game.levelSelection);
		assertArrayEquals(new String[] { "Ann", "Diver", "Diver", "Diver", "Diver" }, game.highScoreNames[1]);
		assertArrayEquals(new int[] { 9, 0, 0, 0, 0 }, game.highScores[1]);
	}

	@Test
	public void soundFlipsItsLabelAndPlaysOnlyWhenOn() {
		// The sound item is one below New game; choosing it turns sound off and relabels the item.
		phone.press(KEY_NUM8, KEY_NUM5);
		assertFalse(game.soundOn);
		assertEquals("Sound: off", game.titleMenuLabels[2]);
		// Going into High scores and back plays nothing while sound is off, so currentSound stays
		// null. Then up once and choose turns sound on, and a sound is set.
		phone.press(KEY_NUM8, KEY_NUM5, Phone.RIGHT_SOFT);
		assertNull(game.currentSound);
		phone.press(KEY_NUM2, KEY_NUM5);
		assertTrue(game.soundOn);
		assertEquals("Sound: on", game.titleMenuLabels[2]);
		assertNotNull(game.currentSound);
	}

	@Test
	public void helpShowsATopicsPagesScrollable() {
		// Help is three below New game and lists four topics.
		phone.press(KEY_NUM8, KEY_NUM8, KEY_NUM8, KEY_NUM5);
		assertArrayEquals(new String[] { "Keys", "Shop", "Helpers", "Boss" }, game.helpTitles);
		// The first topic opens Keys, and one KEY_NUM8 scrolls a line, giving scrollOffset 1.
		phone.press(KEY_NUM5, KEY_NUM8);
		assertEquals("Keys", game.scrollTitle);
		assertEquals(1, game.scrollOffset);
		// RIGHT_SOFT goes back to the topic list, where down once and choose opens Shop.
		phone.press(Phone.RIGHT_SOFT, KEY_NUM8, KEY_NUM5);
		assertEquals("Shop", game.scrollTitle);
		assertTrue(String.join(" ", game.scrollLines).contains("A purchase needs enough money."));
	}

	@Test
	public void creditsScrollAndGoBack() {
		// Credits is four below New game.
		phone.press(KEY_NUM8, KEY_NUM8, KEY_NUM8, KEY_NUM8, KEY_NUM5);
		assertEquals("Credits", game.scrollTitle);
		assertTrue(String.join(" ", game.scrollLines).startsWith("AquaPet, an aquarium game for phones."));
		phone.press(KEY_NUM8);
		assertEquals(1, game.scrollOffset);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(game.stateTitle, game.state);
	}

	/**
	 * The timeout fails the test instead of letting it hang if wrapping never finishes.
	 */
	@Test(timeout = 10000)
	public void aWordWiderThanTheLineStandsOnALineOfItsOwn() {
		String address = "www.aquapet-an-aquarium-game-for-phones.example";
		// The line width is the screen width less 16; the overlong word gets a line to itself and
		// is not split.
		assertArrayEquals(new String[] { "See", address, "for more." },
			game.wrapText("See " + address + " for more.", game.screenWidth - 16));
	}

	@Test
	public void backOnTheTitleMenuEndsTheMidlet() {
		// RIGHT_SOFT on the title menu ends the MIDlet, so the emulator's current MIDlet is no
		// longer this one.
		phone.press(Phone.RIGHT_SOFT);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void soundStagesTablesAndHelpersAreThereAfterARestart() {
		// These values are set only in memory; what the restart reads back comes from the save
		// made below.
		game.unlockedStage = 4;
		game.itemSlots[0] = 5;
		game.highScoreNames[2][0] = "Ann";
		game.highScores[2][0] = 77;
		// Switching the sound off saves the whole record.
		phone.press(KEY_NUM8, KEY_NUM5);
		// Phone.start(true) starts the MIDlet anew but keeps the record store, so the new canvas
		// loads what was saved.
		PetGameCanvas again = Phone.start(true).game;
		assertFalse(again.soundOn);
		assertEquals("Sound: off", again.titleMenuLabels[2]);
		assertEquals(4, again.unlockedStage);
		assertArrayEquals(new int[] { 5, 0, 0, 0 }, again.itemSlots);
		assertEquals("Ann", again.highScoreNames[2][0]);
		assertEquals(77, again.highScores[2][0]);
	}
}
