/*
 * Checks the splash that start shows first and the main menu it leads to, with its full list of
 * commands. The second test hides the logo resource during start, then paints the splash at step 0
 * onto an off-screen image, so the drawing without a logo must run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashFramesThenMainMenu() throws Exception {
		// With true, start waits through the splash in real time instead of cutting its sleeps
		// short.
		Phone.start(true);
		assertTrue(Phone.first.getClass().getName().endsWith("BSGeneral"));
		assertEquals(1, Phone.num(Phone.first, "step"));
		assertEquals("Golden Warrior 3", Phone.title());
		assertEquals(Arrays.asList("Play", "Difficulty", "Sound off", "Vibration off", "Top score", "Instructions",
				"Credits", "Exit"), Phone.commands());
	}

	@Test
	public void splashWithoutTheLogoShowsTheSmallTitle() throws Exception {
		// The file is renamed on disk so the logo cannot load during start; finally restores it
		// for other tests.
		File logo = new File(Phone.class.getResource("/bsg.png").toURI());
		File aside = new File(logo.getPath() + ".aside");
		assertTrue(logo.renameTo(aside));
		try {
			Phone.start(true);
		} finally {
			aside.renameTo(logo);
		}
		// Painting step 0 onto a 128x128 image runs the splash's drawing with no logo; any
		// exception fails the test.
		Phone.set(Phone.first, "step", 0);
		Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(Phone.first, Image.createImage(128, 128).getGraphics());
		assertEquals("Golden Warrior 3", Phone.title());
	}
}
