import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Helpers chosen before a stage, and the boss. */
public class HelperBossTest {
	Phone phone = Phone.start();
	PetGameCanvas game = phone.game;

	PetStats spawnBoss() {
		game.idleTimer = 2049;
		phone.until("the boss", () -> game.actors[2] != null);
		// Its first frame sets it swimming and loads its animation.
		phone.frames(2);
		return hold(game.actors[2]);
	}

	/** Holds the boss still for about 120 frames in the middle lane, 70 px from the left and 100 from the top. */
	PetStats hold(PetStats boss) {
		boss.posX = boss.targetX = 70 << 8;
		boss.posY = boss.targetY = 100 << 8;
		boss.velocityX = boss.velocityY = boss.travelTimer = boss.targetIndex = 0;
		return boss;
	}

	@Test
	public void atMostTwoHelpersSwimAndAct() {
		game.itemSlots[0] = 5;
		game.itemSlots[1] = 7;
		game.itemSlots[2] = 8;
		phone.toGameModes();
		phone.press(Phone.FIRE, KEY_NUM1, Phone.FIRE);
		assertEquals(game.stateHelpers, game.state);
		phone.press(KEY_NUM1, KEY_NUM2, KEY_NUM3);
		assertArrayEquals(new int[] { 1, 1, 0, 0 }, game.itemEquipped);
		assertNull(game.actors[2]);
		phone.press(KEY_NUM2, KEY_NUM3);
		assertArrayEquals(new int[] { 1, 0, 1, 0 }, game.itemEquipped);
		assertEquals(5, game.actors[0].kind);
		assertEquals(8, game.actors[1].kind);
		phone.press(Phone.FIRE);
		phone.untilPlaying();
		// Helper 5 lays a fish when its timer runs out inside the tank.
		game.actors[0].posX = 80 << 8;
		game.actors[0].actionTimer = 685;
		phone.until("a new fish", () -> game.fishCount == 3);
		PetStats boss = spawnBoss();
		phone.until("helper 8 hits the boss", () -> boss.health < 300);
	}

	@Test
	public void theBossComesEatsFishAndFallsToPunches() {
		phone.playStage(1);
		PetStats boss = spawnBoss();
		assertEquals(200 + 100, boss.health);
		// A fish at the boss's leading edge is eaten.
		PetStats fish = game.fish[0];
		fish.posX = 99 << 8;
		fish.posY = 111 << 8;
		fish.velocityX = fish.velocityY = 0;
		phone.until("the boss eats", () -> game.fishCount == 1);
		// Full now, the boss eats no more, and the last fish lives on while the punches fly.
		boss.growth = 2;
		for (PetStats left : game.fish) {
			if (left != null) {
				left.health = 1000;
			}
		}
		for (int punches = 0; boss.health == 300; punches++) {
			assertTrue("no hit in 20 punches", punches < 20);
			hold(boss);
			phone.press(KEY_NUM8);
			phone.frames(12);
		}
		assertEquals(200, boss.health);
		boss.health = 100;
		hold(boss);
		phone.until("the boss beaten", () -> {
			phone.press(KEY_NUM8);
			return game.actors[2] == null;
		});
		phone.until("its coin", () -> game.drops != null && game.drops[0][2] == 4);
	}
}
