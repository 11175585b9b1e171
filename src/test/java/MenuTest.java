/*
 * Drives the main menu and each options submenu through simulated key presses on one MIDlet
 * started once for the class, then checks Game's static fields, the page renderer's font and
 * back-buffer pixels. Harness.options(row) opens the main menu with the left soft key, picks its
 * row 1 and then the submenu row, and choose moves the cursor by DOWN presses before FIRE. All
 * tests share one MIDlet and run in an order JUnit picks, so most tests set a switch back by
 * choosing the same rows again.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The main menu and each options submenu, through the keys; one MIDlet for the class. */
public class MenuTest {

    /**
     * Started once, so each test sees whatever settings the tests before it left.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @After
    public void backToThePage() throws Exception {
        // toPage presses the right soft key up to five times, so a test that stops inside a menu
        // still leaves the next one on the page, or fails it with the stuck state.
        Harness.toPage();
    }

    @Test
    public void mainMenuOpensTheHelpTextAndReadsTheBookAgain() throws Exception {
        // Two page turns give a place past the start, so getting it back later proves the book's
        // place was kept rather than reset.
        Harness.press(Harness.DOWN, Harness.DOWN);
        int place = Game.currentPosition;
        Harness.press(Harness.LEFT_SOFT);
        // Row 3 swaps the open file for the help resource at position 0 and returns straight to
        // the page.
        Harness.choose(3);
        assertEquals("resource:res/rmhelp.txt", Game.currentFile);
        assertEquals(0, Game.currentPosition);
        assertEquals(0, Game.menuState);
        Harness.press(Harness.LEFT_SOFT);
        // Row 0 reopens the book, and it must come back at the place it was left, not at 0.
        Harness.choose(0);
        assertEquals("resource2:res/book", Game.currentFile);
        assertEquals(place, Game.currentPosition);
    }

    @Test
    public void fontMenuChangesTheFontAndItsSwitches() throws Exception {
        // linesPerPage is static, read before the change so the system font can be shown to alter
        // it and the bitmap font to restore it.
        int lines = BufferedTextRenderer.linesPerPage;
        Harness.options(0);
        assertEquals("small", Game.menuItems[7]);
        Harness.choose(0);
        Harness.choose(1);
        // After rows 0 and 1, row 5 is expected to give a system-font renderer with hash 7 and
        // both of its switches set.
        Harness.choose(5);
        Harness.toPage();
        TextRenderer layout = Harness.layout();
        assertTrue(layout instanceof SystemFontRenderer);
        assertEquals(7, layout.hash);
        assertEquals(1, layout.secondaryCharset);
        assertTrue(layout.extraTable);
        assertNotEquals(lines, BufferedTextRenderer.linesPerPage);

        Harness.options(0);
        Harness.choose(0);
        Harness.choose(1);
        // Row 7 returns to a bitmap font; the line count coming back to its first value shows the
        // layout is rebuilt from the font.
        Harness.choose(7);
        Harness.toPage();
        assertTrue(Harness.layout() instanceof BitmapFont);
        assertEquals(lines, BufferedTextRenderer.linesPerPage);
    }

    @Test
    public void formattingMenuTogglesARuleAndTheLineSpacing() throws Exception {
        // displayPosition is where the first page's text ends, so a lower value after the change
        // means fewer characters fit.
        int end = Game.displayPosition;
        int lines = BufferedTextRenderer.linesPerPage;
        Harness.options(1);
        Harness.choose(0);
        assertFalse(Game.collapseSpaces);
        assertTrue(Game.menuItems[0].endsWith(": off"));
        // Each choice of row 5 steps lineGap; one step from the start gives 2.
        Harness.choose(5);
        assertEquals(2, Game.lineGap);
        Harness.toPage();
        assertTrue("lines no longer joined", Game.displayPosition < end);
        assertTrue(BufferedTextRenderer.linesPerPage < lines);

        Harness.options(1);
        Harness.choose(0);
        // Five more steps, six in all, must bring the gap back to where it began, and with joining
        // on again the page ends exactly where it did.
        for (int i = 0; i < 5; i++) {
            Harness.choose(5);
        }
        Harness.toPage();
        assertEquals(end, Game.displayPosition);
    }

    @Test
    public void layoutMenuMovesTheStatusBarAndTurnsNegative() throws Exception {
        int bar = Game.statusBarHeight;
        Harness.options(2);
        Harness.choose(1);
        Harness.choose(1);
        assertEquals(1, Game.statusPosition);
        Harness.toPage();
        // More than half the band's pixels black marks the inverted bar; for a 240-pixel width and
        // a 20-row bar that means over 2400 black pixels.
        assertTrue("bar at the top", Harness.count(0x000000, 0, bar) > Game.screenWidth * bar / 2);
        assertTrue("no bar at the bottom", Harness.count(0x000000, Game.screenHeight - bar, bar) < Game.screenWidth * bar / 2);

        Harness.options(2);
        // Row 4 toggles invertColors; over three quarters of a 20-row band across the middle must
        // then be black.
        Harness.choose(4);
        assertTrue(Game.invertColors);
        Harness.toPage();
        int middle = Game.screenHeight / 2;
        assertTrue("dark page", Harness.count(0x000000, middle, 20) > Game.screenWidth * 20 * 3 / 4);

        Harness.options(2);
        Harness.choose(4);
        // Row 4 again turns the colours back, and row 1 steps the bar on from position 1 to 2,
        // leaving a light page.
        Harness.choose(1);
        Harness.toPage();
        assertEquals(2, Game.statusPosition);
        assertTrue("light page", Harness.count(0xFFFFFF, middle, 20) > Game.screenWidth * 20 * 3 / 4);
    }

    @Test
    public void layoutMenuTurnsThePage() throws Exception {
        int width = Game.screenWidth;
        Harness.options(2);
        // rotation changes in the menu, but appliedRotation and the swapped screen size follow
        // only once the page is back.
        Harness.choose(5);
        assertEquals(1, Game.rotation);
        Harness.toPage();
        assertEquals(1, Game.appliedRotation);
        assertEquals(width, Game.screenHeight);
        Harness.options(2);
        // Three more steps make four quarter turns, back to 0.
        Harness.choose(5);
        Harness.choose(5);
        Harness.choose(5);
        Harness.toPage();
        assertEquals(0, Game.appliedRotation);
    }

    @Test
    public void coloursApplyToSystemFontsOnly() throws Exception {
        Harness.options(2);
        // Row 7 steps backgroundPalette to 1 and leaves menuSubState 6 with the cursor on row 6.
        Harness.choose(7);
        assertEquals(1, Game.backgroundPalette);
        assertEquals(6, Game.menuSubState);
        assertEquals(6, Game.topIndex + Game.cursorIndex);
        Harness.toPage();

        Harness.options(0);
        Harness.choose(3);
        Harness.choose(2);
        Harness.choose(7);
        assertEquals(2, Game.backgroundPalette);
        Harness.toPage();
        assertEquals(ReaderUtil.palette[2], Harness.layout().bgColor);
        // The mask keeps the top four bits of each channel, so a buffer that stores fewer colour
        // bits still matches palette[2], whose low bits must then be clear.
        assertEquals(ReaderUtil.palette[2], Harness.pixel(Game.screenWidth / 2, Game.screenHeight / 2 - 1) & 0xF0F0F0);

        Harness.options(0);
        // Row 7 of the font submenu restores the bitmap font, so later tests lay out in it.
        Harness.choose(7);
        Harness.toPage();
    }

    @Test
    public void codepageMenuConvertsTheBook() throws Exception {
        // In the codepage submenu row 1 sets the renderer's primaryCharset to 1, and row 0 back to
        // 0.
        Harness.options(3);
        Harness.choose(1);
        Harness.toPage();
        assertEquals(1, Harness.layout().primaryCharset);
        Harness.options(3);
        Harness.choose(0);
        Harness.toPage();
        assertEquals(0, Harness.layout().primaryCharset);
    }

    @Test
    public void slideshowMenuSetsSpeedsAndMode() throws Exception {
        Harness.options(4);
        // Row 0 steps the first delay to 1300 and writes the new value at the end of its label.
        Harness.choose(0);
        assertEquals(1300, Game.slideDelays[0]);
        assertTrue(Game.menuItems[0].endsWith("1300"));
        // Row 3 cycles slideStyle, 0 to 1 here, and three choices in all bring it back to 0.
        Harness.choose(3);
        assertEquals(1, Game.slideStyle);
        assertEquals(ReaderUtil.strings[128] + ReaderUtil.strings[130], Game.menuItems[3]);
        Harness.choose(3);
        Harness.choose(3);
        assertEquals(0, Game.slideStyle);
    }

    @Test
    public void optionsMenuCyclesTheMinutesAndSavesThem() throws Exception {
        Harness.press(Harness.LEFT_SOFT);
        Harness.choose(1);
        // Row 5 of the options menu cycles the backlight minutes; the expected result here is 0,
        // shown with strings[89] at the end of the label.
        Harness.choose(5);
        assertEquals(0, Game.backlightMinutes);
        assertTrue(Game.menuItems[5].endsWith(ReaderUtil.strings[89]));
        Harness.choose(6);
        Harness.choose(7);
        assertEquals(15, Game.idleQuitMinutes);
        assertEquals(40, Game.breakMinutes);
        Harness.toPage();
        // By the time the page is back, options.dat holds the idle-quit and break minutes in its
        // second and third bytes.
        byte[] options = Files.readAllBytes(new File(Harness.files(), "options.dat").toPath());
        assertEquals(62, options[0]);
        assertEquals(15, options[1]);
        assertEquals(40, options[2]);
    }
}
