/*
 * Tests a MIDlet running in MicroEmulator's headless host. Each test starts it and waits for its
 * canvas. It then feeds key presses through the host's display and checks the canvas's public
 * static fields by reflection and its painted pixels by colour. Every batch of presses ends with a
 * serially queued runnable, so assertions run only after the event thread has handled the keys.
 * Paints go into an off-screen image whose RGB array is scanned for pixels near a colour or unlike
 * the background. Some tests call start again partway through to get a fresh MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite's MIDlet in MicroEmulator as a phone does (org.microemu.app.Headless, class
 * name Midlet) and drives it through the host's display. The canvas class is the one the host's
 * MIDlet class loader loaded, so its static fields are read through reflection.
 */
public class MidletTest {
    /**
     * Colours are 24-bit RGB; pixel masks off alpha so painted values compare directly with these.
     */
    private static final int BACKGROUND = 0xFF9933;
    private static final int PICTURE_0 = 0x3366CC;
    private static final int PICTURE_1 = 0x33AA55;
    private static final int PICTURE_2 = 0xCC3344;
    private static final int WHITE = 0xFFFFFF;

    private DisplayAccess display;
    private Canvas canvas;
    private int width;
    private int height;

    @Before
    public void start() throws Exception {
        MIDletAccess before = MIDletBridge.getMIDletAccess();
        Headless.main(new String[] {"Midlet"});
        // Polls up to 400 times at 25 ms, about ten seconds, until a MIDletAccess other than the
        // one seen before appears and shows a Canvas. The comparison with before matters when a
        // test calls start a second time, since the old MIDlet would otherwise pass at once. If
        // time runs out, the cast below fails.
        for (int i = 0; i < 400 && (MIDletBridge.getMIDletAccess() == before || !(current() instanceof Canvas)); i++) {
            Thread.sleep(25);
        }
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = (Canvas) display.getCurrent();
        // The size is cached once per start; paint, pixel and the rectangles in the tests all
        // index by it.
        width = canvas.getWidth();
        height = canvas.getHeight();
    }

    private Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Yields null while no MIDlet or display exists, so the polling loops can call it at any
        // moment.
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** Presses the keys and waits until the MIDlet's event thread has handled them. */
    private void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display.keyPressed(key);
        }
        // callSerially queues the runnable behind the key events already posted, so its countdown
        // shows they were handled.
        final CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        assertTrue(handled.await(10, TimeUnit.SECONDS));
    }

    private int key(int gameAction) {
        // Asks the canvas for its own key code of a game action, so the tests do not hard-code the
        // emulated device's keys.
        return canvas.getKeyCode(gameAction);
    }

    private Object field(String name) throws Exception {
        // Reads a public static field with a null instance; getField finds public fields only.
        return canvas.getClass().getField(name).get(null);
    }

    private int index() throws Exception {
        return ((Integer) field("index")).intValue();
    }

    private void unlock() throws Exception {
        press('1', '2', '3', '4');
        assertEquals(Boolean.TRUE, field("unlocked"));
    }

    /** The screen as the canvas paints it, one RGB value a pixel. */
    private int[] paint() {
        Image image = Image.createImage(width, height);
        display.paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    private int pixel(int[] rgb, int x, int y) {
        // Row-major index: with width 240, point (2, 1) is element 242.
        return rgb[y * width + x] & 0xFFFFFF;
    }

    /** How many pixels of the rectangle are near the colour (each channel within 24). */
    private int count(int[] rgb, int colour, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int p = pixel(rgb, x, y);
                boolean near = true;
                // Shifts 0, 8 and 16 compare blue, green and red. For example, 0xFF9A33 against
                // BACKGROUND differs by 1 in green and so counts.
                for (int shift = 0; shift <= 16; shift += 8) {
                    near &= Math.abs((p >> shift & 0xFF) - (colour >> shift & 0xFF)) <= 24;
                }
                n += near ? 1 : 0;
            }
        }
        return n;
    }

    private int ink(int[] rgb, int x0, int y0, int x1, int y1) {
        // Ink is the area minus the pixels near the background: a 57 by 11 rectangle, 627 pixels,
        // with 600 near the background gives 27.
        return (x1 - x0) * (y1 - y0) - count(rgb, BACKGROUND, x0, y0, x1, y1);
    }

    @Test
    public void startShowsTheLockScreen() throws Exception {
        assertEquals("PictureGateCanvas", canvas.getClass().getName());
        assertTrue(display.isFullScreenMode());
        assertEquals(Boolean.FALSE, field("unlocked"));
        int[] rgb = paint();
        // Expects background in column 0 and black one pixel in from the left, right and bottom
        // edges.
        assertEquals(BACKGROUND, pixel(rgb, 0, height / 3));
        assertEquals(0, pixel(rgb, 1, height / 3));
        assertEquals(0, pixel(rgb, width - 2, height / 3));
        assertEquals(0, pixel(rgb, width / 2, height - 2));
        assertTrue("j2me.example", ink(rgb, 3, 3, 60, 14) > 20);
        assertTrue("iMaster", ink(rgb, width / 2 - 20, height / 2 - 14, width / 2 + 20, height / 2) > 40);
        assertTrue("Heslo:", ink(rgb, 3, height - 14, 30, height - 3) > 20);
        assertEquals("nothing typed yet", 0, ink(rgb, 60, height - 14, width - 3, height - 3));
    }

    @Test
    public void codeLockOpensOnTheCodeOfHesloTxt() throws Exception {
        press('*', key(Canvas.UP));
        assertEquals("", field("entered").toString());
        assertEquals(Boolean.FALSE, field("unlocked"));
        // By these expectations '*' removes the last digit and LEFT leaves the entry alone: 1, 2,
        // 9, then '*' gives 12.
        press('1', '2', '9', '*', key(Canvas.LEFT));
        assertEquals("12", field("entered").toString());
        // Digits are drawn from this x, right after the label in smallFont.
        int offset = 3 + ((Font) field("smallFont")).stringWidth("Heslo: ");
        assertTrue("digits after Heslo:", ink(paint(), offset, height - 14, offset + 20, height - 3) > 10);
        press('3', '5');
        assertEquals(Boolean.FALSE, field("unlocked"));
        press('*', '4');
        assertEquals(Boolean.TRUE, field("unlocked"));
        // A fresh MIDlet is started, and its password is replaced with what readResource returns
        // for an absent file. UP then '*' must still not unlock.
        start();
        Object missing = canvas.getClass().getMethod("readResource", String.class).invoke(null, "missing.txt");
        canvas.getClass().getField("password").set(null, missing);
        press(key(Canvas.UP), '*');
        assertEquals("a missing heslo.txt keeps the lock shut", Boolean.FALSE, field("unlocked"));
    }

    @Test
    public void viewerPagesThroughThePictures() throws Exception {
        unlock();
        int[] rgb = paint();
        assertEquals(PICTURE_0, pixel(rgb, width / 2, height / 2));
        assertTrue("index top right", count(rgb, WHITE, width - 12, 2, width - 2, 14) > 5);
        press(key(Canvas.DOWN));
        assertEquals(PICTURE_1, pixel(paint(), width / 2, height / 2));
        press('2');
        assertEquals(2, index());
        // A 10 by 10 square holds 100 pixels, and each must be within tolerance of PICTURE_2.
        assertTrue("jpg", count(paint(), PICTURE_2, width / 2 - 5, height / 2 - 5, width / 2 + 5, height / 2 + 5) == 100);
        press(key(Canvas.DOWN));
        assertEquals(3, index());
        // Index 3 has no image, so no PICTURE_2 pixel may appear below row 20.
        assertNull(field("image"));
        rgb = paint();
        assertEquals(0, count(rgb, PICTURE_2, 0, 20, width, height));
        assertTrue("Obrázek nelze nahrát.", ink(rgb, 20, height / 2 - 14, width - 20, height / 2 + 14) > 40);
    }

    /** Presses '#' and waits, at most ten seconds, for the host to take the display back. */
    private void assertPoundQuits() throws Exception {
        Displayable shown = current();
        display.keyPressed('#');
        // Polls for the same ten seconds, until current no longer returns the screen shown before.
        for (int i = 0; i < 400 && current() == shown; i++) {
            Thread.sleep(25);
        }
        assertNotSame(shown, current());
        assertFalse(current() instanceof Canvas);
    }

    @Test
    public void poundQuitsInEitherState() throws Exception {
        assertPoundQuits();
        start();
        unlock();
        assertPoundQuits();
    }

    @Test
    public void demoOverlayCoversThePicture() throws Exception {
        unlock();
        // Sets the flag directly rather than through a key, then checks that the next paint shows
        // it.
        canvas.getClass().getField("demoMode").setBoolean(null, true);
        int[] rgb = paint();
        int x = width / 2 + 1;
        int y = height / 2 + 1;
        // Checks that picture colour starts exactly one pixel right of and below the centre, with
        // background just left of and above that point.
        assertEquals(PICTURE_0, pixel(rgb, x, y));
        assertEquals(BACKGROUND, pixel(rgb, x - 1, y));
        assertEquals(BACKGROUND, pixel(rgb, x, y - 1));
        assertTrue("DEMO", count(rgb, WHITE, 2, 2, 30, 14) > 10);
    }

    @Test
    public void viewerStepsKeepTheirGuards() throws Exception {
        unlock();
        // At index 0, each backward key is ignored.
        press('1', key(Canvas.UP), '4', key(Canvas.LEFT), '7');
        assertEquals("no step below 0", 0, index());
        // The digit 2 is matched as a key before any game action it may carry.
        press(key(Canvas.DOWN), '2');
        assertEquals(2, index());
        press('1', key(Canvas.UP));
        assertEquals(0, index());
        press('5');
        assertEquals(5, index());
        assertEquals(Boolean.TRUE, field("imageFailed"));
        // At index 5 with imageFailed set, forward keys by 1, 5 and 20 all leave the index at 5.
        press('2', key(Canvas.DOWN), '5', key(Canvas.RIGHT), '8');
        assertEquals("no forward step from a missing picture", 5, index());
        press(key(Canvas.LEFT));
        assertEquals(0, index());
        // From 0, RIGHT gives 5 and '1' gives 4. '4' and LEFT would go to -1, so both are ignored.
        press(key(Canvas.RIGHT), '1', '4', key(Canvas.LEFT));
        assertEquals("no step of 5 below 0", 4, index());
        // UP and '1' each step back by one from 4 to 0, then '8' steps forward 20; afterwards '7'
        // steps back 20.
        press(key(Canvas.UP), '1', key(Canvas.UP), '1', '8');
        assertEquals(20, index());
        press('7');
        assertEquals(0, index());
        press('8', '1', '7');
        // From 20, '8' gives 40, which the assertion shows is not kept, so the index stays 20. '1'
        // then gives 19, and '7' would give -1 and is ignored.
        assertEquals("no step of 20 below 0", 19, index());
    }
}
