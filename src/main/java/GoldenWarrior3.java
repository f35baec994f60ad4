/*
 * Passes a new game canvas and fixed settings to the inherited menu constructor.
 */
import com.jalderia.nokiacolor.BSMenu;

public class GoldenWarrior3 extends BSMenu {
	public GoldenWarrior3() {
		super(new GoldenWarrior3Canvas(), true, true, new int[] { 0, 0 });
	}
}
