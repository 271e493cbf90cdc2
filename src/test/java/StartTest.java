/*
 * Starts the game and checks that its canvas is the current screen and the title menu shows its
 * six labels in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
	@Test
	public void reachesTheTitleMenuWithItsLabels() {
		Phone phone = Phone.start();
		assertSame(phone.game, phone.current());
		assertArrayEquals(new String[] { "Continue", "New game", "Sound: on", "High scores", "Help", "Credits" },
			phone.game.titleMenuLabels);
	}
}
