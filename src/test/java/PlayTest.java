/*
 * Plays the game with the emulator's keys, starting each test from Play on the main menu, and
 * checks the player's fields after walking, fights, pickups, deaths, the exit and cheat codes. The
 * game field holds the current test's canvas, and x(), y(), is() and monsters() read its private
 * fields by name through it. Phone.moveTo places the player anywhere without walking, and
 * skipUntil cuts short the sleeps of the game and the splash where they would slow the test.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Playing the game, each part from Play on the main menu, driven by the phone's keys. */
public class PlayTest {
	/**
	 * Each test sets this from Phone.play before using any helper.
	 */
	GoldenWarrior3Canvas game;

	int x() throws Exception {
		return Phone.num(game, "UserX");
	}

	int y() throws Exception {
		return Phone.num(game, "UserY");
	}

	/**
	 * Reads any numeric field as an int, since byte and short fields widen through Number.
	 */
	int is(String field) throws Exception {
		return Phone.num(game, field);
	}

	Vector monsters() throws Exception {
		return (Vector) Phone.get(game, "ActiveMonsters");
	}

	@Test
	public void playStartsOnScreenZero() throws Exception {
		game = Phone.play();
		assertEquals(0, is("UserScreen"));
		assertEquals(96, x());
		assertEquals(48, y());
		assertEquals(5, is("Lives"));
		assertEquals(5, is("UserHealth"));
		// The start is screen 0 at (96, 48), with five lives, five health and one monster.
		assertEquals(1, monsters().size());
		// After a second of idling the player must still move.
		Phone.pause(1000);
		Phone.holdUntil(KEY_NUM4, () -> x() < 96);
	}

	@Test
	public void walkJumpClimbAndLeaveByTheEdge() throws Exception {
		game = Phone.play();
		Phone.holdUntil(KEY_NUM4, () -> x() <= 84);
		int x = x();
		// Key code -4 moves the player right, since x must rise. Holding KEY_NUM2 lifts y above
		// 48, and the wait then needs the player back on the floor with Jumping and Falling both
		// 0.
		Phone.holdUntil(-4, () -> x() > x);
		Phone.holdUntil(KEY_NUM2, () -> y() < 48);
		Phone.waitFor(() -> y() == 48 && is("Jumping") == 0 && is("Falling") == 0);
		// Key code -3 brings the player back left to x 12, where KEY_NUM2 climbs to y 8 and
		// KEY_NUM8 climbs back down to 48.
		Phone.holdUntil(-3, () -> x() == 12);
		Phone.holdUntil(KEY_NUM2, () -> y() == 8);
		Phone.holdUntil(KEY_NUM8, () -> y() == 48);
		Phone.holdUntil(KEY_NUM6, () -> is("UserScreen") == 1);
		// Leaving by the right edge puts the player at x -8 on screen 1.
		assertEquals(-8, x());
		assertEquals(48, y());
	}

	/**
	 * Byte 5 of a monster is lowered by punches and touches. Once it is 0 or below, the monster is
	 * removed soon after.
	 */
	byte[] monster() throws Exception {
		return (byte[]) monsters().elementAt(0);
	}

	@Test
	public void punchMonstersUntilTheyVanishAndBeHitByThem() throws Exception {
		game = Phone.play();
		// Facing right (UserDirection 1) before the warp aims the punches at the monster.
		Phone.holdUntil(KEY_NUM6, () -> is("UserDirection") == 1);
		Phone.moveTo(game, 2, 0, 48);
		// KEY_NUM5 punches. Health stays 5 because the monster never touches the player.
		Phone.holdUntil(KEY_NUM5, () -> monster()[5] <= 0);
		assertEquals(5, is("UserHealth"));
		Phone.waitFor(() -> monsters().isEmpty());

		Phone.moveTo(game, 1, 60, 48);
		// A monster touching the player sets BeenHit, costs 1 health and lowers its own byte 5
		// from 2 to 1. The hit also pushes the player left of 60.
		Phone.waitFor(() -> is("BeenHit") != 0);
		assertEquals(4, is("UserHealth"));
		assertEquals(1, monster()[5]);
		Phone.waitFor(() -> is("BeenHit") == 0);
		assertTrue(x() < 60);
		Phone.holdUntil(KEY_NUM6, () -> is("UserDirection") == 1);
		Phone.holdUntil(KEY_NUM5, () -> monster()[5] <= 0);
		assertEquals(4, is("UserHealth"));
		Phone.waitFor(() -> monsters().isEmpty());
	}

	@Test
	public void pickUpCoinKeyAndHealthOpenTheDoorAndStepOnSpikes() throws Exception {
		game = Phone.play();
		// At x 48 the coin (score 10) and the key have been picked up. With health set to 2, the
		// pickup on the way to x 72 restores it to 5.
		Phone.holdUntil(KEY_NUM4, () -> x() <= 48);
		assertEquals(10, game.getScore());
		assertTrue((Boolean) Phone.get(game, "CarryingKey"));
		Phone.set(game, "UserHealth", 2);
		Phone.holdUntil(KEY_NUM6, () -> x() >= 72);
		assertEquals(5, is("UserHealth"));

		Phone.holdUntil(KEY_NUM6, () -> is("UserScreen") == 1);
		Phone.holdUntil(KEY_NUM6, () -> x() == 12);
		// This is the live map array, so the condition sees the door open.
		byte[][] room = ((byte[][][]) Phone.get(game, "map"))[1];
		// KEY_NUM1 spends the key: door cells [4][2] and [5][2] become 0.
		Phone.holdUntil(KEY_NUM1, () -> room[4][2] == 0);
		assertEquals(0, room[4][2]);
		assertEquals(0, room[5][2]);
		assertFalse((Boolean) Phone.get(game, "CarryingKey"));
		Phone.holdUntil(KEY_NUM6, () -> x() >= 36);

		// Being placed at (36, 12) on screen 0 costs health.
		Phone.moveTo(game, 0, 36, 12);
		Phone.waitFor(() -> is("UserHealth") < 5);
	}

	@Test
	public void noHealthCostsALifeAndNoLivesEndTheGame() throws Exception {
		game = Phone.play();
		Phone.holdUntil(KEY_NUM4, () -> game.getScore() == 10);
		// An empty Save store is created so the test can check that game over deletes it.
		RecordStore.openRecordStore("Save", true).closeRecordStore();
		Phone.moveTo(game, 0, 36, 12);
		// Losing all health costs a life and restarts the player at (72, 36) with full health.
		Phone.waitFor(() -> is("Lives") == 4);
		assertEquals(72, x());
		assertEquals(36, y());
		assertEquals(5, is("UserHealth"));

		// With one life left the same spot ends the game. The top-score screen then holds 10 and
		// the Save store is gone.
		Phone.set(game, "Lives", 1);
		Phone.moveTo(game, 0, 36, 12);
		Phone.holdUntil(KEY_NUM8, () -> (Boolean) Phone.get(game, "FirstMove"));
		Phone.skipUntil(Phone::onBSGeneral);
		assertEquals(10, Phone.num(Phone.midlet, "topScore"));
		assertFalse(Phone.stored("Save"));
		Phone.key(KEY_NUM5);
		assertEquals("Golden Warrior 3", Phone.title());

		// Play reuses the same canvas. A second game over, reached right after the restart, must
		// also lead back to the main menu.
		Phone.command("Play");
		Phone.waitFor(() -> Phone.shown() == game);
		Phone.set(game, "Lives", 1);
		Phone.holdUntil(KEY_NUM8, () -> (Boolean) Phone.get(game, "FirstMove"));
		Phone.moveTo(game, 0, 36, 12);
		Phone.skipUntil(() -> "Golden Warrior 3".equals(Phone.title()));
	}

	@Test
	public void theExitAddsTheTimeBonusThenTheEndScreensEndTheGame() throws Exception {
		game = Phone.play();
		Phone.holdUntil(KEY_NUM6, () -> (Boolean) Phone.get(game, "FirstMove"));
		// Reaching (96, 48) on screen 2 ends the level: the game thread's DieNow is set and
		// GameOver is 2. The score, 0 until then, equals the time bonus.
		Phone.moveTo(game, 2, 96, 48);
		Phone.waitFor(() -> (Boolean) Phone.get(Phone.get(game, "GameThread"), "DieNow"));
		assertEquals(2, is("GameOver"));
		assertEquals(is("TimeBonus"), game.getScore());
		assertTrue(game.getScore() > 4000);
		// Each KEY_NUM5 moves GameOver on, past the scrolling text, to 4, and then the top-score
		// screen shows this score.
		Phone.key(KEY_NUM5);
		Phone.waitFor(() -> is("ScrollText") >= 0);
		Phone.skipUntil(() -> is("GameOver") == 3);
		Phone.key(KEY_NUM5);
		assertEquals(4, is("GameOver"));
		Phone.skipUntil(Phone::onBSGeneral);
		assertEquals(game.getScore(), Phone.num(Phone.midlet, "topScore"));
	}

	@Test
	public void cheatCodesTypedWhilePaused() throws Exception {
		game = Phone.play();
		Phone.key(-7);
		Phone.select("Pause");
		assertTrue((Boolean) Phone.get(game, "paused"));
		// Each five-key code typed while paused is checked by its effect: Lives becomes 9, health
		// refills to 5, the key is carried, and the player warps to screen 30 at (60, 12).
		Phone.type("51937");
		assertEquals(9, is("Lives"));
		Phone.set(game, "UserHealth", 2);
		Phone.type("**#*0");
		assertEquals(5, is("UserHealth"));
		Phone.type("149*0");
		assertTrue((Boolean) Phone.get(game, "CarryingKey"));
		Phone.type("07714");
		assertEquals(30, is("UserScreen"));
		assertEquals(60, x());
		assertEquals(12, y());
	}
}
