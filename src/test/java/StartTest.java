import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashFramesThenMainMenu() throws Exception {
		Phone.start(true);
		assertTrue(Phone.first.getClass().getName().endsWith("BSGeneral"));
		assertEquals(1, Phone.num(Phone.first, "step"));
		assertEquals("Golden Warrior 3", Phone.title());
		assertEquals(Arrays.asList("Play", "Difficulty", "Sound off", "Vibration off", "Top score", "Instructions",
				"Credits", "Exit"), Phone.commands());
	}
}
