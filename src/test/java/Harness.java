import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host, in this JVM, with the stub file folder
 * and MicroEmulator's own files in a fresh temporary folder. Keys are the codes res/manifest.txt
 * binds on MicroEmulator's default device.
 */
final class Harness {

    /**
     * Negative codes are the soft and arrow keys; the others are the character codes of '1', '3',
     * '7', '0', '*', '#' and '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5;
    static final int SLIDESHOW1 = 49, SLIDESHOW2 = 51, SLIDESHOW3 = 55, GOTO = 48, SEARCH = 42,
            STATISTICS = 35, ROTATE = 53;

    static File home;

    static File files() {
        return new File(home, "files");
    }

    /** Starts the MIDlet once in this JVM; home may hold a folder an earlier run left. */
    static void start(File folder) throws Exception {
        home = folder;
        // Set before Headless starts, so MicroEmulator's own files land in the temporary folder
        // and a second start on the same folder finds them.
        System.setProperty("user.home", home.getPath());
        System.setProperty("bookreader.files", files().getPath());
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "MIDlet1"});
        // Menu state 0 is reading, and a non-null reader means a book is open.
        waitFor("the first page", () -> Game.menuState == 0 && Game.reader != null);
        settle();
    }

    static void start() throws Exception {
        start(Files.createTempDirectory("reader").toFile());
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Every wait gets 20 s before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the worker rests in reading, a menu, the statistics screen or the text form,
     * and outside menus long enough that the next key is not taken for a held one (500 ms).
     */
    static void settle() throws Exception {
        // pendingAction is private and read by reflection; non-zero means the worker still has an
        // action to carry out.
        java.lang.reflect.Field pending = Game.class.getDeclaredField("pendingAction");
        pending.setAccessible(true);
        int state = -1;
        long since = 0;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && MIDlet1.game != null) {
            int now = Game.menuState;
            // The four resting states are reading (0), a menu (3), statistics (12) and the text
            // form (21).
            boolean resting = (now == 0 || now == 3 || now == 12 || now == 21) && pending.getByte(MIDlet1.game) == 0;
            if (now != state || !resting) {
                state = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > (now == 3 ? 150 : 600)) {
                return;
            }
            Thread.sleep(20);
        }
        // The loop also ends when the MIDlet has gone, as after Exit, and that is not a failure.
        assertTrue("the reader did not settle, state " + Game.menuState, MIDlet1.game == null);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDlet1.game.keyPressed(key);
            settle();
        }
    }

    /** Moves the menu cursor to the row and selects it. */
    static void choose(int row) throws Exception {
        // topIndex is the first visible row and cursorIndex the row within the view, so their sum
        // is the absolute row.
        while (Game.topIndex + Game.cursorIndex != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Types into the text form and confirms it, as its OK command does. */
    static void enter(String text) throws Exception {
        waitFor("the text form", () -> Game.textField != null);
        Game.textField.setString(text);
        // The form's own displayable is not needed, so null is passed.
        MIDlet1.game.commandAction(new Command("OK", Command.OK, 1), null);
        settle();
    }

    /** The font the page is laid out in, which Game keeps in its private renderer. */
    static TextRenderer layout() throws Exception {
        java.lang.reflect.Field view = Game.class.getDeclaredField("bookView");
        view.setAccessible(true);
        return ((BufferedTextRenderer) view.get(MIDlet1.game)).layout;
    }

    /** Opens the options menu from the page, then the submenu in the row. */
    static void options(int row) throws Exception {
        press(LEFT_SOFT);
        choose(1);
        choose(row);
    }

    /** Leaves menus back to the page. */
    static void toPage() throws Exception {
        // Five RIGHT_SOFT presses are the most any nesting here needs; more means the reader is
        // stuck.
        for (int i = 0; Game.menuState != 0; i++) {
            assertTrue("stuck in state " + Game.menuState + "/" + Game.menuSubState, i < 5);
            press(RIGHT_SOFT);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Game.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Counts the pixels of the colour in a band of rows of the back buffer. */
    static int count(int colour, int top, int rows) {
        int w = Game.backBuffer.getWidth();
        int[] rgb = new int[w * rows];
        Game.backBuffer.getRGB(rgb, 0, w, 0, top, w, rows);
        int n = 0;
        for (int c : rgb) {
            if ((c & 0xFFFFFF) == colour) {
                n++;
            }
        }
        return n;
    }
}
