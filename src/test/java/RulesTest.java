/*
 * Tests single rules of the game by running chosen steps of UnifiedMethod on the canvas from the
 * test thread, so no timing of the game loop is involved. put places the player and sets one
 * field, giving each check a known start. The assertions show what each step does: step 2 acts on
 * KeyPressed, step 3 moves a jump or a fall, step 4 crosses screen edges and step 6 handles
 * monster contact.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules play rests on, one game tick at a time (no key pressed, so the game's own thread waits). */
public class RulesTest {
	GoldenWarrior3Canvas game;

	@Before
	public void newGame() throws Exception {
		game = Phone.play();
	}

	int is(String field) throws Exception {
		return Phone.num(game, field);
	}

	/** runs the steps of one tick of the game thread */
	void tick(int... steps) {
		// Runs the steps in the order given, with null as the second argument.
		for (int step : steps)
			game.UnifiedMethod(step, null);
	}

	void put(int screen, int x, int y, String field, int value) throws Exception {
		Phone.moveTo(game, screen, x, y);
		Phone.set(game, field, value);
	}

	@Test
	public void wallsFloorsCeilingsAndScreenEdges() throws Exception {
		// KeyPressed 3 at x 12 on screen 0 is stopped by a wall, so x stays 12.
		put(0, 12, 48, "KeyPressed", 3);
		tick(2);
		assertEquals(12, is("UserX"));
		// From y 0 on screen 2, twenty fall steps land the player at y 48 and clear Falling.
		put(2, 70, 0, "KeyPressed", -1);
		for (int i = 0; i < 20; i++)
			tick(3);
		assertEquals(48, is("UserY"));
		assertEquals(0, is("Falling"));
		// A jump of 8 from y 48 stops at y 36 within three steps and clears Jumping.
		put(0, 96, 48, "Jumping", 8);
		for (int i = 0; i < 3; i++)
			tick(3);
		assertEquals(36, is("UserY"));
		assertEquals(0, is("Jumping"));

		// Each row is start x, start y, then the expected screen, x and y after step 4 from screen
		// 1. For example, x 119 gives screen 2 at x -8, and x -11 gives screen 0 at x 116. The two
		// vertical cases keep screen 1 and set y to 0 or 72.
		int[][] edges = { { 119, 48, 2, -8, 48 }, { -11, 48, 0, 116, 48 }, { 36, 82, 1, 36, 0 }, { 36, -17, 1, 36, 72 } };
		for (int[] e : edges) {
			put(1, e[0], e[1], "BeenHit", 0);
			tick(4);
			assertEquals(e[2], is("UserScreen"));
			assertEquals(e[3], is("UserX"));
			assertEquals(e[4], is("UserY"));
		}
	}

	@Test
	public void keyOpensAllJoinedDoorBlocksNextToAnAlignedPlayer() throws Exception {
		byte[][] room = ((byte[][][]) Phone.get(game, "map"))[1];
		// Adds a door block above the existing pair in column 2 and a separate one in column 5.
		room[3][2] = -2;
		room[4][5] = -2;
		put(1, 16, 48, "KeyPressed", 6);
		Phone.set(game, "CarryingKey", true);
		// At x 16 the player is not aligned with the door, so nothing opens.
		tick(2);
		assertEquals(-2, room[4][2]);
		put(1, 36, 48, "KeyPressed", 6);
		tick(2);
		// At x 36 all three joined blocks of column 2 open while [4][5] stays shut; levelStatus
		// ends with 3 entries and the key is spent.
		assertEquals(0, room[3][2] + room[4][2] + room[5][2]);
		assertEquals(-2, room[4][5]);
		assertEquals(3, ((Vector) Phone.get(game, "levelStatus")).size());
		assertEquals(false, Phone.get(game, "CarryingKey"));
	}

	@Test
	public void cheatCodeIsTheLastFiveKeys() {
		// getCheat returns -1 until its last five keys form a code. Here "51937" ends the sequence
		// and gives 0, so the leading "44" is ignored.
		int cheat = -1;
		for (char k : "4451937".toCharArray())
			cheat = game.getCheat(k);
		assertEquals(0, cheat);
		for (char k : "5193".toCharArray())
			assertEquals(-1, game.getCheat(k));
		// "51938" forms no code, while "07714" gives 4.
		assertEquals(-1, game.getCheat('8'));
		for (char k : "0771".toCharArray())
			assertEquals(-1, game.getCheat(k));
		assertEquals(4, game.getCheat('4'));
	}

	Vector monsters(int type, int x, int y) throws Exception {
		Vector monsters = (Vector) Phone.get(game, "ActiveMonsters");
		monsters.removeAllElements();
		// Replaces every monster with one of the given type and place. Its byte 5 is 2, so one hit
		// leaves 1.
		monsters.addElement(new byte[] { (byte) type, (byte) x, (byte) y, 0, 0, 2, 2 });
		return monsters;
	}

	@Test
	public void monstersHitFromEitherSideAndPunchesHitOnlyAhead() throws Exception {
		// Each row is type, x, y and the expected BeenHit. A monster at x 58, right of the player
		// at 48, gives -7, and one at x 38 gives 7; both types cost 1 health.
		int[][] touches = { { 0, 58, 48, -7 }, { 0, 38, 48, 7 }, { 1, 58, 48, -7 }, { 1, 38, 60, 7 } };
		for (int[] t : touches) {
			put(1, 48, 48, "UserHealth", 5);
			Phone.set(game, "BeenHit", 0);
			byte[] m = (byte[]) monsters(t[0], t[1], t[2]).elementAt(0);
			tick(6);
			assertEquals(t[3], is("BeenHit"));
			assertEquals(4, is("UserHealth"));
			assertEquals(1, m[5]);
		}
		// Each row is type, UserDirection, monster x and the expected byte 5. Facing 0 hits the
		// monster at 31 and facing 1 hits the one at 64, but facing 0 misses the one at 64, which
		// keeps 2.
		int[][] punches = { { 0, 0, 31, 1 }, { 1, 0, 31, 1 }, { 0, 1, 64, 1 }, { 1, 1, 64, 1 }, { 0, 0, 64, 2 } };
		for (int[] p : punches) {
			put(1, 48, 48, "UserHealth", 5);
			Phone.set(game, "UserDirection", (byte) p[1]);
			Phone.set(game, "Hitting", 2);
			Phone.set(game, "DamagingHit", true);
			byte[] m = (byte[]) monsters(p[0], p[2], 48).elementAt(0);
			tick(6);
			assertEquals(p[3], m[5]);
			assertEquals(5, is("UserHealth"));
		}
	}
}
