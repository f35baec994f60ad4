/*
 * Tests the main menu, the in-game menu, the settings dialogs, the trial record and save and
 * restore. Each test starts a new emulated host through Phone, which gives it empty in-memory
 * record stores, and drives it by soft-key commands, list picks and key presses. Phone.launch
 * restarts the MIDlet on the same stores, so a test can check what a run wrote and what the next
 * run reads. Assertions read private fields by reflection, so they depend on those field names as
 * written.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM1;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menus and saved records, from the main menu or the in-game menu, driven by their commands. */
public class MenuTest {
	/**
	 * The main menu's title; tests wait for it to know the main menu is shown again.
	 */
	static final String TITLE = "Golden Warrior 3";

	/**
	 * Assumes the shown screen is a Form whose item 0 is a StringItem; any other screen fails the
	 * test with a ClassCastException.
	 */
	String text() {
		return ((StringItem) ((Form) Phone.shown()).get(0)).getText();
	}

	/**
	 * Copies record 1 into memory before the store is closed. With false, openRecordStore throws
	 * if the store was never created, so this also checks that the store exists.
	 */
	DataInputStream record(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		return in;
	}

	/**
	 * The two longs are written big-endian, 8 bytes each, onto one buffer, so the 16 bytes are the
	 * trial start followed by the trial end in milliseconds. This is the layout the first test
	 * reads back, and setRecord overwrites record 1 of Prot with it.
	 */
	void writeProt(long from, long to) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DataOutputStream(out).writeLong(from);
		new DataOutputStream(out).writeLong(to);
		RecordStore rs = RecordStore.openRecordStore("Prot", false);
		rs.setRecord(1, out.toByteArray(), 0, 16);
		rs.closeRecordStore();
	}

	@Test
	public void trialOpensOnFirstStartThenExpiresOrCatchesTheClockSetBack() throws Exception {
		Phone.start(false);
		DataInputStream prot = record("Prot");
		long from = prot.readLong();
		// The trial window is exactly 30 days: 30 * 86400000 = 2592000000 ms between start and
		// end.
		assertEquals(30 * 86400000L, prot.readLong() - from);
		long now = System.currentTimeMillis();
		// The start must lie within a minute of now, so it was stamped by this first start.
		assertTrue(Math.abs(now - from) < 60000);

		// A window from 40 days ago to 10 days ago has ended, so launch shows only the expiry form
		// and Exit.
		writeProt(now - 40 * 86400000L, now - 10 * 86400000L);
		Phone.launch(false);
		assertEquals("Trial expired", Phone.title());
		assertEquals("Your 30 days of trial are over.", text());
		assertEquals(Arrays.asList("Exit"), Phone.commands());

		// A window that starts a day from now has not begun, which the MIDlet reports as a clock
		// error rather than as an open trial.
		writeProt(now + 86400000L, now + 31 * 86400000L);
		Phone.launch(false);
		assertEquals("Clock error", Phone.title());
		assertEquals(Arrays.asList("Exit"), Phone.commands());
	}

	@Test
	public void inGameMenuPausesResumesAndComesBackFromItsEntries() throws Exception {
		GoldenWarrior3Canvas game = Phone.play();
		// Moving left from the start x of 96 shows that the game takes keys before its menu is
		// opened.
		Phone.holdUntil(KEY_NUM4, () -> Phone.num(game, "UserX") < 96);
		// Key code -7 brings up the Game menu list, as the next assertion checks.
		Phone.key(-7);
		assertEquals("Game menu", Phone.title());
		assertEquals(Arrays.asList("Pause", "Instructions", "Sound off", "Vibration off", "Save and quit"), Phone.items());
		Phone.select("Pause");
		assertTrue(Phone.shown() == game);
		int x = Phone.num(game, "UserX");
		// While paused, holding the key for 3 ticks (300 ms) must leave UserX unchanged.
		Phone.hold(KEY_NUM4, 3);
		assertEquals(x, Phone.num(game, "UserX"));
		Phone.key(-7);
		Phone.select("Resume");
		Phone.holdUntil(KEY_NUM4, () -> Phone.num(game, "UserX") < x);

		Phone.key(-7);
		Phone.select("Instructions");
		assertEquals("Instructions", Phone.title());
		Phone.command("Back");
		// Back returns to the Game menu, so the next select acts on that list.
		Phone.select("Sound off");
		assertEquals("Sound is off", text());
		Phone.command("OK");
		Phone.select("Vibration off");
		assertEquals("Vibration is off", text());
		Phone.command("OK");
		// Each toggle that was used now offers its "on" label.
		assertEquals(Arrays.asList("Pause", "Instructions", "Sound on", "Vibration on", "Save and quit"), Phone.items());
		assertFalse(game.getSound() || game.getVibrate());
		// Cancel shows the same canvas instance again, not a new game.
		Phone.command("Cancel");
		assertTrue(Phone.shown() == game);
	}

	@Test
	public void saveAndQuitThenContinueRestoresTheGame() throws Exception {
		GoldenWarrior3Canvas game = Phone.play();
		// Walking left to x 48 collects the coin and the key, going right reaches x 12 on screen
		// 1, and key 1 then spends the key on the door. The saved state therefore holds an opened
		// door and a player with no key.
		Phone.holdUntil(KEY_NUM4, () -> Phone.num(game, "UserX") <= 48);
		Phone.holdUntil(KEY_NUM6, () -> Phone.num(game, "UserScreen") == 1);
		Phone.holdUntil(KEY_NUM6, () -> Phone.num(game, "UserX") == 12);
		Phone.holdUntil(KEY_NUM1, () -> !(Boolean) Phone.get(game, "CarryingKey"));
		// Lives is set to 3 so that a restore falling back to the starting 5 cannot pass.
		Phone.set(game, "Lives", 3);
		Phone.key(-7);
		// Lets the Game menu come up before the fields are copied.
		Phone.pause(200);
		String[] kept = { "UserScreen", "UserX", "UserY", "score", "Lives", "UserHealth", "CarryingKey" };
		Object[] before = new Object[kept.length];
		for (int i = 0; i < kept.length; i++)
			before[i] = Phone.get(game, kept[i]);
		// The clone keeps the monster's bytes as they were at save time, even if the game later
		// writes into its own array.
		byte[] monster = ((byte[]) ((Vector) Phone.get(game, "ActiveMonsters")).elementAt(0)).clone();
		Phone.select("Save and quit");
		// Save and quit ends at the main menu, which then offers Continue.
		Phone.waitFor(() -> TITLE.equals(Phone.title()));
		assertTrue(Phone.commands().contains("Continue"));

		// The restart runs on the same record stores, so it reads the save written above.
		Phone.launch(false);
		Phone.set(Phone.get(Phone.midlet, "canvas"), "GameOver", 4); // as a finished game leaves it
		Phone.command("Continue");
		Phone.waitFor(() -> Phone.shown() instanceof GoldenWarrior3Canvas);
		GoldenWarrior3Canvas restored = (GoldenWarrior3Canvas) Phone.shown();
		// Continue must clear the GameOver value of 4 set above, or the restored game could not
		// run.
		assertEquals(0, Phone.num(restored, "GameOver"));
		for (int i = 0; i < kept.length; i++)
			assertEquals(kept[i], before[i], Phone.get(restored, kept[i]));
		byte[][][] map = (byte[][][]) Phone.get(restored, "map");
		// The door cells on screen 1 and two cells on screen 0 that the route emptied must come
		// back at 0; their sum is 0 when all four are cleared.
		assertEquals(0, map[1][4][2] + map[1][5][2] + map[0][5][4] + map[0][5][6]);
		assertTrue(Arrays.equals(monster, (byte[]) ((Vector) Phone.get(restored, "ActiveMonsters")).elementAt(0)));
		// The restored game must still move on keys.
		Phone.holdUntil(KEY_NUM6, () -> Phone.num(restored, "UserX") > 12);
	}

	@Test
	public void difficultyChosenFromItsList() throws Exception {
		// The list indexes are Easy 0, Normal 1, Hard 2. Picking Hard returns to the main menu and
		// stores 2.
		GoldenWarrior3 menu = Phone.start(false);
		Phone.command("Difficulty");
		assertEquals(Arrays.asList("Easy", "Normal", "Hard"), Phone.items());
		Phone.select("Hard");
		assertEquals(TITLE, Phone.title());
		assertEquals(2, Phone.num(menu, "difficulty"));
	}

	@Test
	public void soundAndVibrationSwitchFromTheMainMenuAndAreObeyed() throws Exception {
		GoldenWarrior3 menu = Phone.start(false);
		// Each toggle shows a Settings form with OK. Vibration is toggled twice and ends on, while
		// sound ends off.
		Phone.command("Vibration off");
		assertEquals("Settings", Phone.title());
		assertEquals("Vibration is off", text());
		Phone.command("OK");
		Phone.command("Vibration on");
		Phone.command("OK");
		Phone.command("Sound off");
		assertEquals("Sound is off", text());
		Phone.command("OK");
		assertTrue(Phone.commands().containsAll(Arrays.asList("Sound on", "Vibration off")));
		assertFalse(Phone.commands().contains("Sound off"));
		// Item 2 of the in-game list is its sound entry, so the main menu's setting carries into
		// the game menu.
		assertEquals("Sound on", ((List) Phone.get(menu, "canvasMenu")).getString(2));

		Phone.command("Play");
		Phone.waitFor(() -> Phone.shown() instanceof GoldenWarrior3Canvas);
		GoldenWarrior3Canvas game = (GoldenWarrior3Canvas) Phone.shown();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Picking up the coin (score 10), then being handed the key, placed beside the door
			// and using it, gives several events that may play sound or vibrate.
			Phone.holdUntil(KEY_NUM4, () -> game.getScore() == 10);
			Phone.set(game, "CarryingKey", true);
			Phone.moveTo(game, 1, 12, 48);
			Phone.holdUntil(KEY_NUM1, () -> !(Boolean) Phone.get(game, "CarryingKey"));
		} finally {
			// Restored even when a wait times out, so later tests print normally.
			System.setOut(out);
		}
		assertFalse(printed.toString().contains("Sound"));
		assertTrue(printed.toString().contains("vibra"));
	}

	@Test
	public void topScoreScreenReturnsOnAnyKey() throws Exception {
		Phone.start(false);
		Phone.command("Top score");
		// The top-score screen uses the same BSGeneral class as the splash.
		assertTrue(Phone.onBSGeneral());
		// The code of '#' is its character, and any key leaves the screen.
		Phone.key('#');
		Phone.waitFor(() -> TITLE.equals(Phone.title()));
	}

	@Test
	public void instructionsPageByPageThenBack() throws Exception {
		Phone.start(false);
		Phone.command("Instructions");
		// The pages come in order, and the last page offers only Back.
		assertTrue(text().startsWith("Find the golden exit."));
		Phone.command("Next");
		assertTrue(text().startsWith("Pick up the key"));
		Phone.command("Next");
		assertTrue(text().startsWith("The options key"));
		assertEquals(Arrays.asList("Back"), Phone.commands());
		Phone.command("Back");
		assertEquals(TITLE, Phone.title());
	}

	@Test
	public void creditsThenOk() throws Exception {
		Phone.start(false);
		Phone.command("Credits");
		assertEquals("Credits", Phone.title());
		assertEquals("Golden Warrior 3 by Jalderia.", text());
		Phone.command("OK");
		assertEquals(TITLE, Phone.title());
	}

	@Test
	public void exitWritesTheSettingsThatTheNextStartReads() throws Exception {
		GoldenWarrior3 menu = Phone.start(false);
		// A nonzero value is set directly so that it can be found in the record.
		Phone.set(menu, "topScore", 120);
		Phone.command("Difficulty");
		Phone.select("Normal");
		Phone.command("Sound off");
		Phone.command("OK");
		Phone.command("Vibration off");
		Phone.command("OK");
		Phone.command("Exit");
		// The Settings record holds, in this order, an int top score, a byte difficulty, then the
		// sound and vibration booleans; both are false because both were switched off.
		DataInputStream settings = record("Settings");
		assertEquals(120, settings.readInt());
		assertEquals(1, settings.readByte());
		assertFalse(settings.readBoolean() || settings.readBoolean());

		// Relaunching reads the record back. With sound and vibration off, the commands offer
		// "on".
		menu = Phone.launch(false);
		assertEquals(120, Phone.num(menu, "topScore"));
		assertEquals(1, ((List) Phone.get(menu, "difficultyList")).getSelectedIndex());
		assertTrue(Phone.commands().containsAll(Arrays.asList("Sound on", "Vibration on")));
	}
}
