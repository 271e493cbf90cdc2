import javax.microedition.lcdui.Canvas;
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
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5;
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
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == old || !(MIDletBridge.getCurrentMIDlet() instanceof AquaPet)) {
			check(System.currentTimeMillis() < end, "AquaPet did not start");
			sleep(20);
		}
		phone.midlet = (AquaPet) MIDletBridge.getCurrentMIDlet();
		phone.game = phone.midlet.Canvas;
		// Any key that the title menu ignores ends the splash and the loading screen.
		while (phone.game.state != phone.game.stateTitle) {
			check(System.currentTimeMillis() < end, "no title menu");
			if (phone.game.gameText != null) {
				phone.press(Canvas.KEY_NUM1);
			} else {
				sleep(20);
			}
		}
		return phone;
	}

	/** Waits for the next frame to begin, presses between its update and the one after, and waits for that update to end. */
	void press(int key) {
		nextFrame();
		sleep(30);
		game.keyPressed(key);
		nextFrame();
		nextFrame();
	}

	void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	void nextFrame() {
		long start = game.frameStart, end = System.currentTimeMillis() + 2000;
		while (game.frameStart == start && System.currentTimeMillis() < end) {
			sleep(2);
		}
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			nextFrame();
		}
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits up to five seconds for the game to reach a state. */
	void waitState(int state) {
		long end = System.currentTimeMillis() + 5000;
		while (game.state != state) {
			check(System.currentTimeMillis() < end, "state " + game.state + ", not " + state);
			sleep(10);
		}
	}

	static void check(boolean ok, String message) {
		if (!ok) {
			throw new AssertionError(message);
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
