/*
 * Reads the built-in book through key presses on one MIDlet, checking currentPosition (where the
 * page starts), displayPosition (where it ends), back-buffer pixels and menu states. Before each
 * test the first slideshow delay goes back to 1200 and the go-to form takes the reader to page 1,
 * so every test starts at position 0. Go-to page numbers count from 1 in steps of 128 bytes, so
 * page 5 is position 512. Several tests hold Game.bufferLock from the test thread to stall
 * drawing, and book() rebuilds the text the search compares against from the two resource chunks.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Reading the built-in book: one MIDlet for the whole class, each test from the first page. */
public class ReadingTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Before
    public void backToFirstPage() throws Exception {
        // Some tests shorten this delay to 100 ms; resetting it keeps a failed test from leaving a
        // fast slideshow behind.
        Game.slideDelays[0] = 1200;
        Harness.toPage();
        // The text form opens only when the reader is off the start.
        if (Game.currentPosition != 0) {
            Harness.press(Harness.GOTO);
            Harness.enter("1");
        }
        assertEquals(0, Game.currentPosition);
    }

    @Test
    public void startShowsTheFirstPageWithItsStatusBar() throws Exception {
        assertEquals("resource2:res/book", Game.currentFile);
        assertTrue(Game.displayPosition > 200);
        // A band of statusBarHeight rows at the bottom more than half black marks the inverted
        // status bar there.
        int black = Harness.count(0x000000, Game.screenHeight - Game.statusBarHeight, Game.statusBarHeight);
        assertTrue("inverted status bar at the bottom", black > Game.screenWidth * Game.statusBarHeight / 2);
        // Over 100 black pixels in the top 40 rows shows text was drawn.
        assertTrue("text on the page", Harness.count(0x000000, 0, 40) > 100);
    }

    @Test
    public void pagesTurnForwardAndBack() throws Exception {
        int end = Game.displayPosition;
        Harness.press(Harness.DOWN);
        // A forward turn starts the next page exactly where the last one ended, and UP returns to
        // 0 with the same end.
        assertEquals(end, Game.currentPosition);
        assertTrue(Game.displayPosition > end);
        Harness.press(Harness.UP);
        assertEquals(0, Game.currentPosition);
        assertEquals(end, Game.displayPosition);
    }

    @Test
    public void pagingBackFromTheMiddleEndsWhereThePageBegan() throws Exception {
        Harness.press(Harness.GOTO);
        // Page 40 is position 39 * 128 = 4992; paging back lays out the previous page so that it
        // ends at this page's start, and it must begin strictly between 0 and there.
        Harness.enter("40");
        int start = Game.currentPosition;
        Harness.press(Harness.UP);
        assertEquals(start, Game.displayPosition);
        assertTrue(Game.currentPosition > 0 && Game.currentPosition < start);
    }

    @Test
    public void pagingBackFromTheStartStays() throws Exception {
        int end = Game.displayPosition;
        Harness.press(Harness.UP);
        assertEquals(0, Game.currentPosition);
        assertEquals(end, Game.displayPosition);
    }

    @Test
    public void aHeldKeySkipsAhead() throws Exception {
        int page = Game.displayPosition;
        // keyPressed starts the hold and keyRepeated calls 100 ms apart keep it going for about
        // 800 ms; with a 300-character first page the reader must pass position 2700.
        MIDlet1.game.keyPressed(Harness.DOWN);
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            MIDlet1.game.keyRepeated(Harness.DOWN);
        }
        Harness.settle();
        assertTrue("further than nine single turns: " + Game.currentPosition, Game.currentPosition > 9 * page);
    }

    @Test
    public void goToPage() throws Exception {
        Harness.press(Harness.GOTO);
        Harness.enter("5");
        assertEquals(0, Game.menuState);
        // Page 5 goes to 4 * 128 = 512, by byte steps rather than laid-out pages.
        assertEquals(4 * 128, Game.currentPosition);
    }

    @Test
    public void anEmptyPageNumberLeavesThePlace() throws Exception {
        Harness.press(Harness.DOWN);
        int place = Game.currentPosition;
        Harness.press(Harness.GOTO);
        // State 21 is the text form; confirming it empty returns to the page with the place
        // unchanged.
        assertEquals(21, Game.menuState);
        Harness.enter("");
        assertEquals(0, Game.menuState);
        assertEquals(place, Game.currentPosition);
    }

    @Test
    public void searchAndSearchAgain() throws Exception {
        String book = book();
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(1);
        // Row 1 of the right soft key menu opens the search; "lens" must land on the first "LENS"
        // of the upper-cased book, so the search ignores case.
        Harness.enter("lens");
        int first = book.indexOf("LENS");
        assertEquals(first, Game.currentPosition);
        Harness.press(Harness.SEARCH);
        // The SEARCH key searches again from just past the last match, first + 1.
        assertEquals(book.indexOf("LENS", first + 1), Game.currentPosition);
    }

    @Test
    public void aSearchThatFindsNothingStaysOnThePage() throws Exception {
        Harness.press(Harness.DOWN);
        int place = Game.currentPosition;
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(1);
        // "zebra" is expected not to occur in the book, so the page and place stay.
        Harness.enter("zebra");
        assertEquals(0, Game.menuState);
        assertEquals(place, Game.currentPosition);
    }

    @Test
    public void theStatisticsScreenComesAndGoes() throws Exception {
        Harness.press(Harness.STATISTICS);
        // State 12 is the statistics screen.
        assertEquals(12, Game.menuState);
        // the hatched frame of the statistics screen
        assertEquals(0xFFFFFF, Harness.pixel(1, 1) | Harness.pixel(0, 1));
        // More than a screen width of black pixels in the top three rows is the frame's hatching.
        assertTrue(Harness.count(0x000000, 0, 3) > Game.screenWidth);
        // DOWN only closes the screen here; the place stays at 0.
        Harness.press(Harness.DOWN);
        assertEquals(0, Game.menuState);
        assertEquals(0, Game.currentPosition);
    }

    @Test
    public void rotateTurnsThePageAQuarterAtATime() throws Exception {
        int width = Game.screenWidth, height = Game.screenHeight;
        // Each ROTATE swaps the sides: the back buffer's width takes the old height, and three
        // more presses make four quarter turns back to rotation 0.
        Harness.press(Harness.ROTATE);
        assertEquals(1, Game.appliedRotation);
        assertEquals(height, Game.backBuffer.getWidth());
        assertEquals(width, Game.screenHeight);
        Harness.press(Harness.ROTATE, Harness.ROTATE, Harness.ROTATE);
        assertEquals(0, Game.appliedRotation);
        assertEquals(width, Game.screenWidth);
    }

    @Test
    public void aMessageWaitsWhileRotationOrPaintHoldsTheBuffer() throws Exception {
        // The popup band is centred: with a 320-pixel screen and a 60-row popup, top is (320 - 60)
        // / 2 = 130.
        int top = (Game.screenHeight - ReaderUtil.popupHeight) / 2, black;
        Thread message = new Thread(() -> ReaderUtil.showMessage("x"));
        // While this thread holds bufferLock, the message thread must draw nothing for 500 ms;
        // once the lock is released it has 5 s to change the band.
        synchronized (Game.bufferLock) {
            black = Harness.count(0x000000, top, ReaderUtil.popupHeight);
            message.start();
            message.join(500);
            assertEquals("the message drew on a locked buffer", black, Harness.count(0x000000, top, ReaderUtil.popupHeight));
        }
        message.join(5000);
        assertNotEquals(black, Harness.count(0x000000, top, ReaderUtil.popupHeight));
    }

    @Test
    public void bookmarksAreSetAndGoneTo() throws Exception {
        // Two turns give a place past the start; FIRE on row 3 of the right soft key menu sets the
        // bookmark there and returns to the page.
        Harness.press(Harness.DOWN, Harness.DOWN);
        int place = Game.currentPosition;
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(3);
        assertEquals(0, Game.menuState);
        Harness.press(Harness.GOTO);
        Harness.enter("1");
        Harness.press(Harness.RIGHT_SOFT);
        // The star after the bookmark's number marks it as set.
        assertTrue(Game.menuItems[3].endsWith("2*"));
        // Three DOWNs reach row 3, where the right soft key, unlike FIRE, jumps to the bookmark.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.RIGHT_SOFT);
        assertEquals(0, Game.menuState);
        assertEquals(place, Game.currentPosition);
    }

    @Test
    public void theFurthestPositionIsKept() throws Exception {
        Harness.press(Harness.GOTO);
        Harness.enter("40");
        Harness.press(Harness.GOTO);
        Harness.enter("1");
        Harness.press(Harness.RIGHT_SOFT);
        // After page 40 and back to page 1, row 7 goes to maxPosition, which must be at least 39 *
        // 128 = 4992.
        Harness.choose(7);
        assertEquals(Game.maxPosition, Game.currentPosition);
        assertTrue(Game.currentPosition >= 39 * 128);
    }

    @Test
    public void slideshowsTurnPagesAtThreeSpeedsInThreeModes() throws Exception {
        int[] keys = {Harness.SLIDESHOW1, Harness.SLIDESHOW2, Harness.SLIDESHOW3};
        for (int mode = 0; mode < 3; mode++) {
            // Each mode gets its own style, its own 100 ms delay and its own start key, and the
            // same key must stop it.
            Game.slideStyle = (byte) mode;
            Game.slideDelays[mode] = 100;
            int start = Game.currentPosition;
            MIDlet1.game.keyPressed(keys[mode]);
            assertEquals(mode + 1, Game.slideMode);
            // Two turns are waited for, so the slideshow is shown to keep going, not just to turn
            // once.
            Harness.waitFor("a turn in mode " + mode, () -> Game.currentPosition > start);
            int next = Game.currentPosition;
            Harness.waitFor("another turn in mode " + mode, () -> Game.currentPosition > next);
            Harness.press(keys[mode]);
            assertEquals(0, Game.slideMode);
            int stopped = Game.currentPosition;
            // 2.5 s is 25 delays of 100 ms without a turn after the stop.
            Thread.sleep(2500);
            assertEquals("mode " + mode + " stopped", stopped, Game.currentPosition);
        }
        Game.slideStyle = 0;
    }

    @Test
    public void aLineRevealEndsThoughALateFrameCountsPastTheLastLine() throws Exception {
        // Style 2 reveals the page line by line, and menuSubState is 3 while the reveal runs.
        Game.slideStyle = 2;
        Game.slideDelays[0] = 100;
        MIDlet1.game.keyPressed(Harness.SLIDESHOW1);
        try {
            Harness.waitFor("the reveal", () -> Game.menuSubState == 3);
            synchronized (Game.bufferLock) {
                // Holding the lock for linesPerPage + 3 delays stalls drawing while frames count
                // on, so the count passes the last line; the reveal must still end.
                Thread.sleep(100 * (BufferedTextRenderer.linesPerPage + 3));
            }
            Harness.waitFor("the end of the reveal", () -> Game.menuSubState != 3);
        } finally {
            // The same key stops the slideshow even when a wait failed, so later tests do not
            // start with pages turning.
            Harness.press(Harness.SLIDESHOW1);
            Game.slideStyle = 0;
        }
    }

    @Test
    public void pauseStopsASlideshow() throws Exception {
        Game.slideDelays[0] = 100;
        Harness.press(Harness.SLIDESHOW1);
        assertEquals(1, Game.slideMode);
        // pauseApp must stop the slideshow, and startApp must keep the same Game; 2.5 s with no
        // turn shows the timer did not come back.
        MIDlet1.instance.pauseApp();
        assertEquals(0, Game.slideMode);
        Game game = MIDlet1.game;
        MIDlet1.instance.startApp();
        assertSame(game, MIDlet1.game);
        int place = Game.currentPosition;
        Thread.sleep(2500);
        assertEquals(place, Game.currentPosition);
    }

    /** The book as the search sees it: both chunks, upper case. */
    static String book() throws Exception {
        // Decoding as ISO-8859-1 gives one char per byte, so string indexes equal book positions;
        // reading stops when read returns -1 at the end of each chunk.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (String chunk : new String[] {"/res/book0.txt", "/res/book1.txt"}) {
            InputStream in = ReadingTest.class.getResourceAsStream(chunk);
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                all.write(buffer, 0, n);
            }
        }
        return new String(all.toByteArray(), "ISO-8859-1").toUpperCase();
    }
}
