/*
 * Drives one running spirogator sketch the way a user does, by posting mouse and key events, then
 * checks its fields, the pixels of its drawing and the PNG and PDF files it exports. The sketch is
 * started once for the whole class, with a temporary directory as its sketch path, and every test
 * before each run clears its gears and selection and pauses it. Hook's pre() runs queued tasks at
 * the start of each frame, onSketch blocks until such a task has run, and frames and waitFor poll
 * frameCount so that posted events are handled before any assertion reads the sketch. Clicks land
 * at fixed screen coordinates, so the tests depend on where the sketch places its controls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Runs the real sketch on the display and works it with mouse and key events, as a user does. */
public class SpirogatorTest {
	/**
	 * Shared by all tests, so any state that reset does not clear carries from one test to the
	 * next.
	 */
	static spirogator sketch;
	/**
	 * Exports land here, and exported() finds them by name prefix.
	 */
	static File dir;
	static final Hook hook = new Hook();

	// runs tasks on the sketch's own thread, before its next frame
	public static class Hook {
		final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

		public void pre() {
			// Polls until the queue is empty, so tasks added during this pass also run before the
			// frame.
			for (Runnable task; (task = tasks.poll()) != null;) {
				task.run();
			}
		}
	}

	/**
	 * The hook is registered before runSketch so it is in place for the first frame, and the wait
	 * for frame 3 means setup has finished and a few frames have been drawn before any test runs.
	 */
	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("spirogator").toFile();
		sketch = new spirogator();
		sketch.registerMethod("pre", hook);
		PApplet.runSketch(new String[] { "--sketch-path=" + dir, "spirogator" }, sketch);
		waitFor(() -> sketch.frameCount > 2);
	}

	@Before
	public void reset() throws Exception {
		// Runs on the sketch thread between frames, so draw never sees a half-cleared gear list.
		onSketch(() -> {
			sketch.gears.clear();
			sketch.active = null;
			sketch.activeHole = null;
			// pause() is called only while the sketch is running, so every test starts paused
			// whatever the previous test left behind.
			if (!sketch.paused) {
				sketch.pause();
			}
		});
	}

	static void onSketch(Runnable task) throws Exception {
		// Wrapping the task lets get() both wait for it and rethrow any exception it raised; if
		// the sketch stops reaching pre(), get() fails after ten seconds.
		FutureTask<Void> future = new FutureTask<Void>(task, null);
		hook.tasks.add(future);
		future.get(10, TimeUnit.SECONDS);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Twenty seconds at most; past that the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void frames(int n) throws InterruptedException {
		// The target is fixed before waiting, so n counts frames from this call on.
		int target = sketch.frameCount + n;
		waitFor(() -> sketch.frameCount >= target);
	}

	/**
	 * Native event null, no modifiers, the left button; count is the click count, and the
	 * coordinates are truncated to ints.
	 */
	static void mouse(int action, float x, float y, int count) {
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, //
				(int) x, (int) y, PConstants.LEFT, count));
	}

	static void click(float x, float y, int count) throws InterruptedException {
		// Moving first and waiting lets mouseX and mouseY, and any hover state, catch up before
		// the press.
		mouse(MouseEvent.MOVE, x, y, 0);
		frames(2);
		// Counts rise 1, 2 and so on, so count 2 posts a single click followed by a double click;
		// count 0 only moves the mouse.
		for (int i = 1; i <= count; i++) {
			mouse(MouseEvent.PRESS, x, y, i);
			mouse(MouseEvent.RELEASE, x, y, i);
		}
		frames(2);
	}

	static void click(float x, float y) throws InterruptedException {
		click(x, y, 1);
	}

	// a press, a first step of one pixel, then on to the end
	static void drag(float x, float y, float toX, float toY) throws InterruptedException {
		// A count of 0 only moves the mouse there and waits two frames.
		click(x, y, 0);
		mouse(MouseEvent.PRESS, x, y, 1);
		frames(2);
		// The frames waited between steps deliver the press, the first step and the long drag in
		// separate frames.
		mouse(MouseEvent.DRAG, x + 1, y + 1, 1);
		frames(2);
		mouse(MouseEvent.DRAG, toX, toY, 1);
		mouse(MouseEvent.RELEASE, toX, toY, 1);
		frames(2);
	}

	static void type(String text) throws InterruptedException {
		for (char c : text.toCharArray()) {
			// Only PRESS events are sent, with the char as both key and key code, so "\n" acts as
			// Enter and "\b" as backspace.
			sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, c, c));
		}
		frames(2);
	}

	// double click the field, type the text and Enter
	static void enter(spirogator.TextField field, String text) throws InterruptedException {
		frames(2);
		// Three pixels right of and above the field's point, with a double click.
		click(field.x + 3, field.y - 3, 2);
		type(text + "\n");
	}

	static void gearMaker() throws InterruptedException {
		click(50, 15);
	}

	static void simulator() throws InterruptedException {
		click(170, 15);
	}

	// pixels of the drawing that show ink near the colour, or of any colour when rgb is -1
	static int inked(int rgb) throws Exception {
		// A one-element array lets the lambda, which runs on the sketch thread, hand back the
		// count.
		int[] count = { 0 };
		onSketch(() -> {
			sketch.drawnLine.loadPixels();
			for (int pixel : sketch.drawnLine.pixels) {
				// Summed channel distance: a pixel of (10, 130, 20) against (7, 129, 21) gives 3 +
				// 1 + 1 = 5, under 30, so it counts; only pixels with non-zero alpha count at all.
				int off = Math.abs((pixel >> 16 & 255) - (rgb >> 16 & 255))
						+ Math.abs((pixel >> 8 & 255) - (rgb >> 8 & 255))
						+ Math.abs((pixel & 255) - (rgb & 255));
				if (pixel >>> 24 != 0 && (rgb == -1 || off < 30)) {
					count[0]++;
				}
			}
		});
		return count[0];
	}

	// Pen up, then red
	static void penDown() throws InterruptedException {
		click(1092, 395);
		click(747, 395);
	}

	static File exported(String prefix) {
		// Returns the first name that matches, or null when none does, which makes the reads that
		// follow fail.
		for (File file : dir.listFiles()) {
			if (file.getName().startsWith(prefix)) {
				return file;
			}
		}
		return null;
	}

	// a new gear at x, y on the gear maker, with a hole 20 pixels right of its centre
	static spirogator.GearedCircle gearWithHole(float x, float y) throws InterruptedException {
		gearMaker();
		// Since reset emptied the list, the first double click makes gears.get(0); the second, 20
		// pixels right, lands on that gear and adds the hole.
		click(x, y, 2);
		click(x + 20, y, 2);
		return sketch.gears.get(0);
	}

	@Test
	public void tabBoxesSwitchTabs() throws Exception {
		gearMaker();
		assertTrue(sketch.cp5.getTab("default").isActive());
		simulator();
		assertTrue(sketch.cp5.getTab("simulator").isActive());
		assertFalse(sketch.cp5.getTab("default").isActive());
	}

	@Test
	public void playAndPauseDrawUntilThePatternCloses() throws Exception {
		simulator();
		enter(sketch.outerNumTeethLabel, "120");
		enter(sketch.innerNumTeethLabel, "60");
		enter(sketch.simSpeedLabel, "6");
		penDown();
		click(780, 500); // clear screen
		click(742, 80); // play
		frames(5);
		assertFalse(sketch.paused);
		assertTrue(inked(-1) > 0);
		click(742, 80); // pause
		float angle = sketch.outer_angle;
		frames(3);
		assertTrue(sketch.paused);
		assertEquals(angle, sketch.outer_angle, 0);

		// Space resumes play, and the sketch is expected to pause itself after one turn, with
		// outer_angle one full turn past the counter to within two steps.
		float start = sketch.innerTurnCounter;
		type(" ");
		assertFalse(sketch.paused);
		waitFor(() -> sketch.paused);
		assertEquals(1, sketch.numberOfTurns);
		assertEquals(PConstants.TWO_PI, sketch.outer_angle - start, 2*sketch.radians_per_frame);
	}

	@Test
	public void toothCountsBySliderAndField() throws Exception {
		simulator();
		click(966, 257); // outer slider at 125
		assertEquals(125, sketch.outer.num_teeth);
		assertEquals("125", sketch.outerNumTeethLabel.val);
		enter(sketch.innerNumTeethLabel, "30");
		assertEquals(30, sketch.inner.num_teeth);
		// 125 and 30 share 5, so 125/5 = 25 petals and 30/5 = 6 turns.
		assertEquals(25, sketch.numberOfPetals);
		assertEquals(6, sketch.numberOfTurns);

		enter(sketch.innerNumTeethLabel, "150");
		// 150 is more than the outer gear's 125, so both the count and the field are held at 125.
		assertEquals(125, sketch.inner.num_teeth);
		assertEquals("125", sketch.innerNumTeethLabel.val);
	}

	@Test
	public void penPositionSpeedAndWidth() throws Exception {
		simulator();
		click(922, 347); // pen position slider at 50
		assertEquals(0.5f, sketch.penDist, 0.001f);
		assertEquals("50", sketch.simHoleDistLabel.val);
		enter(sketch.simSpeedLabel, "4");
		// Speed is typed in degrees per frame and stored in radians.
		assertEquals(PApplet.radians(4), sketch.radians_per_frame, 0.0001f);
		assertEquals("4.0", sketch.simSpeedLabel.val);
		click(814, 457); // pen width slider at 10
		assertEquals(10, sketch.penWidth, 0);
		assertEquals("10", sketch.penWidthLabel.val);
	}

	@Test
	public void penColourAndPenUp() throws Exception {
		simulator();
		int green = sketch.color(7, 129, 21);
		click(1092, 395); // pen up
		click(900, 395); // green
		assertTrue(sketch.penOn);
		assertEquals(green, sketch.penColor);
		click(780, 500); // clear screen
		click(742, 80);
		frames(5);
		assertTrue(inked(green) > 0);

		// Clicking the colour already chosen lifts the pen, so five more frames add no ink.
		click(900, 395); // green again lifts the pen
		assertFalse(sketch.penOn);
		int ink = inked(-1);
		frames(5);
		assertEquals(ink, inked(-1));

		click(747, 395); // red
		assertTrue(sketch.penOn);
		click(1092, 395);
		assertFalse(sketch.penOn);
	}

	@Test
	public void clearScreenEmptiesTheDrawing() throws Exception {
		simulator();
		penDown();
		click(742, 80);
		frames(5);
		click(742, 80);
		assertTrue(inked(-1) > 0);
		click(780, 500);
		assertEquals(0, inked(-1));
		assertNull(sketch.prevPoint);
	}

	@Test
	public void exportPngWritesTheDrawing() throws Exception {
		simulator();
		penDown();
		click(742, 80);
		frames(10);
		click(742, 80);
		click(1047, 625);
		File file = exported("drawing_" + sketch.outer.num_teeth + "_" + sketch.inner.num_teeth + "___");
		BufferedImage image = ImageIO.read(file);
		int ink = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Counts every pixel that is not fully transparent.
				ink += image.getRGB(x, y) >>> 24 != 0 ? 1 : 0;
			}
		}
		assertTrue(ink > 0);
	}

	@Test
	public void copyGearsToGearMaker() throws Exception {
		simulator();
		click(817, 625);
		assertTrue(sketch.cp5.getTab("default").isActive());
		assertEquals(2, sketch.gears.size());
		assertEquals(sketch.outer.num_teeth, sketch.gears.get(0).num_teeth);
		assertFalse(sketch.gears.get(0).is_inner);
		assertEquals(sketch.inner.num_teeth, sketch.gears.get(1).num_teeth);
		assertEquals(1, sketch.gears.get(1).holes.size());
	}

	@Test
	public void doubleClicksDrawGearsAndHoles() throws Exception {
		spirogator.GearedCircle gear = gearWithHole(300, 300);
		assertEquals(1, sketch.gears.size());
		assertEquals(300, gear.x, 0);
		assertEquals(300, gear.y, 0);
		assertEquals(1, gear.holes.size());
		assertSame(gear.holes.get(0), sketch.activeHole);
		assertNull(sketch.active);
		assertEquals(20/gear.r, sketch.activeHole.rdist, 0.001f);
	}

	@Test
	public void dragMovesGearsAndHoles() throws Exception {
		spirogator.GearedCircle gear = gearWithHole(300, 300);
		drag(300, 330, 400, 380);
		assertSame(gear, sketch.active);
		// The gear ends 99 and 49 pixels off, the move from (301, 331) to (400, 380), so the
		// one-pixel first step is not applied to it.
		assertEquals(399, gear.x, 0);
		assertEquals(349, gear.y, 0);

		// The hole sits at the centre 399 plus 20; dragged out past the rim, its distance is held
		// at the tooth root and its angle points straight right.
		drag(419, 349, 600, 349); // the hole, out past the gear
		assertEquals((gear.r - gear.tooth_h)/gear.r, gear.holes.get(0).rdist, 0.001f);
		assertEquals(0, gear.holes.get(0).theta, 0.01f);
	}

	@Test
	public void cornerHandleResizesTheGear() throws Exception {
		gearMaker();
		click(300, 300, 2);
		spirogator.GearedCircle gear = sketch.active;
		// The resize handle is offset past the radius on both axes from the centre at 300.
		float corner = 300 + gear.r + gear.resizingBox.offset;
		drag(corner, corner, corner + 30, corner + 30);
		assertTrue(gear.r > 100);
		assertTrue(gear.num_teeth > 52);
	}

	@Test
	public void numberFieldsOfGearsAndHoles() throws Exception {
		gearMaker();
		click(300, 300, 2);
		spirogator.GearedCircle gear = sketch.active;
		enter(sketch.numTeethLabel, "60");
		assertEquals(60, gear.num_teeth);
		enter(sketch.gearRadiusLabel, "2");
		assertEquals(144, gear.r, 2);
		assertEquals("2.0", sketch.gearRadiusLabel.val);
		enter(sketch.numTeethLabel, ".");
		assertEquals(90, gear.num_teeth);

		click(320, 300, 2);
		spirogator.SpiroHole hole = sketch.activeHole;
		enter(sketch.holeDistLabel, "5a-0");
		assertEquals(0.5f, hole.rdist, 0.001f);
		frames(2);
		click(sketch.holeAngleLabel.x + 3, sketch.holeAngleLabel.y - 3, 2);
		type("450");
		// The text is taken without Enter; 450 degrees is read as 90, half a turn of pi.
		click(700, 600); // a click away sends the text
		assertEquals(PConstants.HALF_PI, hole.theta, 0.001f);
	}

	@Test
	public void innerOuterSwitch() throws Exception {
		spirogator.GearedCircle gear = gearWithHole(300, 300);
		click(300, 330); // select the gear
		// Switching to an outer gear removes its holes, and a second click sets it back to inner.
		click(942, 105);
		assertFalse(gear.is_inner);
		assertTrue(gear.holes.isEmpty());
		click(942, 105);
		assertTrue(gear.is_inner);
	}

	@Test
	public void duplicateCopiesGearAndHoles() throws Exception {
		spirogator.GearedCircle gear = gearWithHole(300, 300);
		click(300, 330);
		click(952, 200);
		assertEquals(2, sketch.gears.size());
		spirogator.GearedCircle copy = sketch.active;
		assertNotSame(gear, copy);
		assertEquals(gear.num_teeth, copy.num_teeth);
		assertEquals(gear.holes.get(0).rdist, copy.holes.get(0).rdist, 0);
		// The copied hole points to the copy, not to the gear it came from.
		assertSame(copy, copy.holes.get(0).gear);
	}

	@Test
	public void deleteByButtonAndBackspace() throws Exception {
		spirogator.GearedCircle gear = gearWithHole(300, 300);
		// The delete button removes the selected hole, not its gear; backspace, after the gear is
		// selected, removes the gear.
		click(1057, 200);
		assertTrue(gear.holes.isEmpty());
		assertEquals(1, sketch.gears.size());
		click(300, 330);
		type("\b");
		assertTrue(sketch.gears.isEmpty());
	}

	@Test
	public void exportPdfWritesGearOutlines() throws Exception {
		gearMaker();
		click(300, 300, 2);
		click(1027, 617);
		File file = exported("cut file__");
		String content = new String(new PdfReader(file.getPath()).getPageContent(1), "ISO-8859-1");
		// " c" is the PDF curveto operator, so the page draws its outlines with Bézier curves.
		assertTrue(content.contains(" c\n"));
	}

	@Test
	public void gearAndHoleRules() {
		spirogator.GearedCircle byRadius = sketch.new GearedCircle(0, 0, 52, 100, 10, 5, //
				spirogator.GearedCircle.WAVY, true, true);
		assertEquals(63, byRadius.num_teeth);
		byRadius.setRadius(5);
		assertEquals(8, byRadius.num_teeth);

		spirogator.SpiroHole hole = byRadius.addHoleXY(1, 0);
		// setDist holds the distance between 0 and 1: 1.5 becomes 1 and -0.2 becomes 0.
		hole.setDist(1.5f);
		assertEquals(1, hole.rdist, 0);
		hole.setDist(-0.2f);
		assertEquals(0, hole.rdist, 0);
		byRadius.addHole(0.5f, 0);
		assertEquals(0.5f, byRadius.holes.get(1).rdist, 0);

		byRadius.setGearType(false);
		// Once set to the other gear type, addHoleXY gives null instead of a hole.
		assertNull(byRadius.addHoleXY(1, 0));
	}
}
