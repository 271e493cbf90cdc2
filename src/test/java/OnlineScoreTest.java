/*
 * Sends the top entry of the third high-score table over HTTP and checks the alert the game shows
 * on success and on failure. The proxy system properties send the request to a local port.
 * sendFromThirdTable does the menu presses, takes the alert and waits for the table to come back.
 * The first test runs ScoreServer on a free port and captures System.out to see what arrived. The
 * second test points the proxy at a port with no listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OnlineScoreTest {
	/**
	 * Port 0 lets the system pick a free port, which is released when the socket closes on return.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Title > High scores > the third table, then FIRE on it; returns the alert, once the table is back. */
	static Alert sendFromThirdTable(Phone phone, int proxyPort) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxyPort);
		// Down twice and choose opens High scores; down twice more and choose shows the third
		// table, index 2.
		phone.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		assertEquals(phone.game.stateHighScores, phone.game.state);
		phone.press(Phone.FIRE);
		phone.until("an alert", () -> phone.current() instanceof Alert);
		Alert alert = (Alert) phone.current();
		// The alert is taken while it shows; the wait makes sure the game is back on the table
		// before the test goes on.
		phone.until("the table again", () -> phone.game.state == phone.game.stateHighScores);
		return alert;
	}

	@Test
	public void sendsTheTopEntryOfTheTableAndConfirms() throws Exception {
		int port = freePort();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// An auto-flushing stream catches ScoreServer's printed line; the finally block restores
		// System.out even when an assertion fails.
		System.setOut(new PrintStream(printed, true));
		try {
			ScoreServer.main(new String[] { "" + port });
			Phone phone = Phone.start();
			Alert alert = sendFromThirdTable(phone, port);
			assertEquals(AlertType.CONFIRMATION, alert.getType());
			assertEquals("Your score is online. Send puts the top score online.", alert.getString());
			// On an empty record store the third table's top entry is Diver with score 0, sent as
			// table 2.
			assertTrue(printed.toString(), printed.toString().contains("name=Diver score=0 table=2"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void showsTheErrorAlertWhenNoServerAnswers() throws Exception {
		Phone phone = Phone.start();
		// A port that was just freed has no listener, so sending fails and the error alert
		// follows.
		Alert alert = sendFromThirdTable(phone, freePort());
		assertEquals(AlertType.ERROR, alert.getType());
		assertEquals("Not sent", alert.getTitle());
	}
}
