/*
 * Plays a time trial until its clock runs out and a story stage until Finish, then types names
 * into the TextBox that follows the score sheet. It checks which table and row each name lands in.
 * nameBox presses FIRE and waits for the box. enter sets the text and hands cmdCancel on that box
 * to the MIDlet's commandAction. After a valid name the game shows the high-score table; after an
 * invalid one it shows a warning and then the box again.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The time trial, and the name entry that follows a score sheet. */
public class TimeTrialTest {
	Phone phone = Phone.start();
	PetGameCanvas game = phone.game;

	/** FIRE on the score sheet, to the name box. */
	TextBox nameBox() {
		phone.press(Phone.FIRE);
		phone.until("the name box", () -> phone.current() instanceof TextBox);
		return (TextBox) phone.current();
	}

	/** OK on the name box, as its only command does. */
	void enter(TextBox box, String name) {
		box.setString(name);
		// The MIDlet takes cmdCancel as the box's OK and either warns or writes the name into the
		// table.
		phone.midlet.commandAction(game.cmdCancel, box);
	}

	@Test
	public void theClockRunsDownToTheScoreSheetAndItsTable() {
		phone.toGameModes();
		// Time trial is one below Story.
		phone.press(KEY_NUM8, Phone.FIRE);
		assertEquals(game.stateTimeTrial, game.state);
		assertArrayEquals(new String[] { "15 minutes", "30 minutes", "60 minutes", "No time limit" }, game.levelNames);
		// Down once picks 30 minutes, so timeLimit is 30 × 60 × 1000 = 1,800,000.
		phone.press(KEY_NUM8, Phone.FIRE);
		phone.untilPlaying();
		assertEquals(30 * 60 * 1000, game.timeLimit);
		long timer = game.timer;
		phone.frames(3);
		assertTrue(game.timer < timer);
		// The score goes into the table of the time limit, whatever table was last looked at.
		game.levelSelection = 0;
		// A small timer runs out within a few frames and brings the score sheet.
		game.timer = 200;
		phone.until("the score sheet", () -> game.state == game.stateScoreSheet);
		// The table follows the time limit: 30 minutes is index 1, though levelSelection was set
		// to 0.
		assertEquals(1, game.levelSelection);
		enter(nameBox(), "Tim");
		phone.until("the table", () -> game.state == game.stateHighScores);
		assertEquals("Tim", game.highScoreNames[1][0]);
		assertEquals(game.score, game.highScores[1][0]);
	}

	@Test
	public void aNameOfLettersGoesAboveTheFirstLowerScoreAndIsSaved() {
		phone.playStage(1);
		// Finish, one item down in the pause menu, ends stage one with score 3.
		phone.press(Phone.RIGHT_SOFT, KEY_NUM8, Phone.FIRE);
		assertEquals(3, game.score);
		// With table 0 at 50, 3, 2, 1, 0, the score 3 ties the second entry.
		game.highScores[0] = new int[] { 50, 3, 2, 1, 0 };
		TextBox box = nameBox();
		// A name with a digit or a space brings a warning alert, after which the same box returns
		// for another try.
		for (String name : new String[] { "Al2", "Al B" }) {
			enter(box, name);
			phone.until("the warning", () -> phone.current() instanceof Alert);
			assertEquals(AlertType.WARNING, ((Alert) phone.current()).getType());
			phone.until("the name box again", () -> phone.current() == box);
		}
		enter(box, "Al");
		phone.until("the table", () -> game.state == game.stateHighScores);
		// The new entry goes below the 3 already there, into index 2; 2 and 1 move down and the 0
		// drops out.
		assertArrayEquals(new String[] { "Diver", "Diver", "Al", "Diver", "Diver" }, game.highScoreNames[0]);
		assertArrayEquals(new int[] { 50, 3, 3, 2, 1 }, game.highScores[0]);
		// A restart that keeps the record store reads back the same table, so the entry was saved.
		assertArrayEquals(new int[] { 50, 3, 3, 2, 1 }, Phone.start(true).game.highScores[0]);
	}
}
