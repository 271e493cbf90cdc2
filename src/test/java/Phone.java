import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts AquaPet as MicroEmulator starts it and presses the phone's keys as a player does.
 * The first start runs Headless; each later one has the same emulator start the MIDlet anew,
 * on an empty record store unless the saved one is kept.
 */
class Phone {
	/** FIRE is the left soft key, which every screen takes as FIRE. */
	static final int FIRE = PetGameCanvas.KEY_SOFTKEY1, RIGHT_SOFT = PetGameCanvas.KEY_SOFTKEY2;
	AquaPet midlet;
	PetGameCanvas game;

	static Phone start() {
		return start(false);
	}

	static Phone start(boolean keepSaved) {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		if (old == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "AquaPet" });
		} else {
			if (old instanceof AquaPet) {
				((AquaPet) old).Canvas.running = false;
			}
			Common emulator = (Common) MIDletBridge.getMicroEmulator();
			if (!keepSaved) {
				emulator.setRecordStoreManager(new MemoryRecordStoreManager());
			}
			emulator.initMIDlet(true);
		}
		Phone phone = new Phone();
		phone.until("AquaPet started", () -> MIDletBridge.getCurrentMIDlet() != old
			&& MIDletBridge.getCurrentMIDlet() instanceof AquaPet);
		phone.midlet = (AquaPet) MIDletBridge.getCurrentMIDlet();
		phone.game = phone.midlet.Canvas;
		phone.until("texts loaded", () -> phone.game.gameText != null);
		// A key that the title menu ignores ends the splash and then the loading screen.
		while (phone.game.state != phone.game.stateTitle) {
			phone.press(KEY_NUM1);
		}
		return phone;
	}

	/** Presses between one frame's update and the next, then waits for that next update to end. */
	void press(int... keys) {
		for (int key : keys) {
			frames(1);
			sleep(60);
			game.keyPressed(key);
			frames(2);
		}
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			long start = game.frameStart, end = System.currentTimeMillis() + 1000;
			while (game.frameStart == start && System.currentTimeMillis() < end) {
				sleep(2);
			}
		}
	}

	/** From the title: New game, and past the how-to if it shows, to the game mode menu. */
	void toGameModes() {
		press(KEY_NUM5);
		if (game.state == game.stateHowTo) {
			press(FIRE);
		}
	}

	/** From the title into play on an open story stage, once its start banner has gone. */
	void playStage(int stage) {
		toGameModes();
		press(FIRE, KEY_NUM0 + stage, FIRE);
		untilPlaying();
	}

	void untilPlaying() {
		until("play", () -> game.state == game.stateGame && game.bubbleStream[1] == -100);
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits up to 20 seconds for the condition. */
	void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
