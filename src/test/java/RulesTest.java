/*
 * Checks the layout rules, the file and stream readers, the options and index records, the font
 * fallback and key binding lookups inside one MIDlet. Each layout test writes a small text to
 * rules.txt, swaps it in as Game.reader and lays out its first page in a separate
 * BufferedTextRenderer with a Recorder font of 6-pixel cells. The recorded lines can then be
 * compared as strings, and a finally block puts back the reader and every switch. The other tests
 * drive DataReader subclasses directly or write broken files into Harness.files() and reload them
 * through the menus.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules and error paths the jobs rest on, inside one running MIDlet. */
public class RulesTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    /** A font of fixed 6-pixel cells that writes down each line the renderer draws. */
    static class Recorder extends TextRenderer {
        /**
         * Keyed by y, so values() lists the lines top to bottom; a second draw at the same y
         * replaces the first.
         */
        final TreeMap<Integer, String> lines = new TreeMap<Integer, String>();

        Recorder() {
            lineHeight = 10;
            mode = 1;
        }

        public void drawString(Graphics g, int x, int y, String s) {
            lines.put(y, s);
        }

        public void drawBytes(Graphics g, int x, int y, byte[] b, int start, int length, boolean reverse) {
            // A reversed run is recorded with its characters reversed.
            StringBuffer s = new StringBuffer(ReaderUtil.bytesToString(b, start, length));
            lines.put(y, (reverse ? s.reverse() : s).toString());
        }

        /**
         * Every byte and char is 6 pixels wide, so a line's width in cells is its pixel width
         * divided by 6.
         */
        public int measureBytes(byte[] b, int length) {
            return 6 * length;
        }

        public int measureString(String s) {
            return 6 * s.length();
        }

        public int measureByte(byte b) {
            return 6;
        }
    }

    /** Lays out the first page of the text with the rule switched on or off, others off. */
    static List<String> layOut(String text, String rule, boolean on) throws Exception {
        // Written as ISO-8859-1, so each char is one byte and one 6-pixel cell.
        Files.write(new File(Harness.files(), "rules.txt").toPath(), text.getBytes("ISO-8859-1"));
        DataReader book = Game.reader;
        // The nine switches and the status position are global; the finally block restores them so
        // the running MIDlet's page keeps its settings.
        boolean[] saved = {Game.collapseSpaces, Game.trimSpaces, Game.stripCr, Game.hyphenate, Game.justify, Game.keepDots,
                Game.scrollbar, Game.indentLeft, Game.indentTop};
        byte status = Game.statusPosition;
        Game.collapseSpaces = rule.equals("join") && on;
        Game.trimSpaces = rule.equals("trim") && on;
        Game.stripCr = rule.equals("hyphens") && on;
        Game.hyphenate = rule.equals("hyphenate") && on;
        Game.justify = rule.equals("justify") && on;
        Game.keepDots = rule.equals("sentences") && on;
        // Without the scrollbar and indents, lines start at the left edge, which the exact
        // comparisons rely on.
        Game.scrollbar = Game.indentLeft = Game.indentTop = false;
        Game.statusPosition = 0;
        Recorder font = new Recorder();
        // A renderer of its own, so Game's page is untouched; requestNextLine(0) lays out from
        // position 0 on its worker, and isIdle tells when the page is done.
        BufferedTextRenderer view = new BufferedTextRenderer(Game.screenWidth, Game.screenHeight);
        try {
            Game.reader = DataReader.open("rules.txt");
            view.prepare(font);
            view.requestNextLine(0);
            Harness.waitFor("the page", view::isIdle);
            Game.reader.close();
        } finally {
            view.shutdown();
            Game.reader = book;
            Game.collapseSpaces = saved[0]; Game.trimSpaces = saved[1]; Game.stripCr = saved[2]; Game.hyphenate = saved[3];
            Game.justify = saved[4]; Game.keepDots = saved[5]; Game.scrollbar = saved[6]; Game.indentLeft = saved[7];
            Game.indentTop = saved[8];
            Game.statusPosition = status;
        }
        return new ArrayList<String>(font.lines.values());
    }

    @Test
    public void lineBreaksInsideAParagraphAreJoined() throws Exception {
        // A single CRLF is a break inside a paragraph; the blank line, two CRLFs, starts a new
        // paragraph.
        String text = "one two\r\nthree\r\n\r\nfour";
        List<String> joined = layOut(text, "join", true);
        assertEquals("one two three", joined.get(0).trim());
        assertEquals("four", joined.get(1).trim());
        assertEquals("one two", layOut(text, "join", false).get(0).trim());
    }

    @Test
    public void repeatedSpacesAreTrimmed() throws Exception {
        // Compared without trim, so the first line also has no leading indent.
        assertEquals("a b", layOut("a   b", "trim", true).get(0));
        assertEquals("a   b", layOut("a   b", "trim", false).get(0));
    }

    @Test
    public void wordsHyphenatedAtLineEndsAreJoined() throws Exception {
        String text = "exam-\r\nple";
        // The hyphen and line break are joined whether the break is CRLF or LF alone.
        assertEquals("example", layOut(text, "hyphens", true).get(0).trim());
        assertEquals("example", layOut("exam-\nple", "hyphens", true).get(0).trim());
        assertEquals("exam-", layOut(text, "hyphens", false).get(0).trim());
    }

    @Test
    public void longWordsWrapAfterTheHyphenationCharacters() throws Exception {
        // 29 cells a line: the word does not fit and splits after a vowel of strings[98]
        String text = "bbbbbbbbbbbbbbbbbbbbbbbb banana";
        assertTrue(ReaderUtil.strings[98].indexOf('a') >= 0);
        List<String> split = layOut(text, "hyphenate", true);
        assertTrue(split.get(0), split.get(0).endsWith(" ba-"));
        assertEquals("nana", split.get(1));
        assertEquals("banana", layOut(text, "hyphenate", false).get(1));
    }

    @Test
    public void justifiedLinesFillTheWidth() throws Exception {
        // Five 4-letter words with four spaces take 24 cells, and fffffff with its space would
        // need 32, so it wraps; justify pads the spaces until the line is screenWidth / 6 cells,
        // with the first gap wider.
        String text = "aaaa bbbb cccc dddd eeee fffffff";
        String justified = layOut(text, "justify", true).get(0);
        assertEquals(Game.screenWidth / 6, justified.length());
        assertTrue(justified, justified.startsWith("aaaa  "));
        assertTrue(justified.endsWith(" eeee"));
        assertEquals("aaaa bbbb cccc dddd eeee", layOut(text, "justify", false).get(0).trim());
    }

    @Test
    public void aSentenceStartsAnIndentedLine() throws Exception {
        // A sentence end starts a new line with a one-space indent; with the rule off both
        // sentences stay on one line.
        List<String> lines = layOut("First. Second", "sentences", true);
        assertEquals("First.", lines.get(0).trim());
        assertEquals(" Second", lines.get(1));
        assertEquals("First. Second", layOut("First. Second", "sentences", false).get(0));
    }

    @Test
    public void readingCrossesTheChunkBoundary() throws Exception {
        byte[] tail = Files.readAllBytes(new File(RulesTest.class.getResource("/res/book0.txt").toURI()).toPath());
        byte[] head = Files.readAllBytes(new File(RulesTest.class.getResource("/res/book1.txt").toURI()).toPath());
        // book0.txt is exactly 8192 bytes, so the book's length is the first chunk's 8192 plus the
        // second's.
        assertEquals(8192, tail.length);
        DataReader book = DataReader.open("resource2:res/book");
        assertEquals(8192 + head.length, book.length);
        book.seek(8190);
        byte[] across = new byte[4];
        // Four bytes from 8190 take the last two of the first chunk and the first two of the
        // second.
        assertEquals(4, book.readBytes(across, 0, 4));
        assertArrayEquals(new byte[] {tail[8190], tail[8191], head[0], head[1]}, across);
        byte[] back = new byte[1];
        book.seek(8193);
        // Each backward read takes the byte before the position and moves back: from 8193 they
        // read 8192, 8191 and 8190.
        book.readBackInto(back, 0);
        book.readBackInto(back, 0);
        book.readBackInto(back, 0);
        assertEquals(tail[8190], back[0]);
        book.close();
    }

    @Test
    public void theRendererCarriesOnAfterTheReaderFailsMidPage() throws Exception {
        DataReader book = Game.reader;
        BufferedTextRenderer view = new BufferedTextRenderer(Game.screenWidth, Game.screenHeight);
        Recorder font = new Recorder();
        try {
            Game.reader = DataReader.open("resource2:res/book");
            // The reader is closed before layout, so the first page fails mid-read; the worker
            // must still go idle and lay out a page from a new reader.
            Game.reader.close();
            view.prepare(font);
            view.requestNextLine(0);
            Harness.waitFor("the failed page", view::isIdle);
            Game.reader = DataReader.open("resource2:res/book");
            view.requestNextLine(0);
            Harness.waitFor("the next page", view::isIdle);
            assertFalse(font.lines.isEmpty());
            view.shutdown();
            Game.reader.close();
        } finally {
            Game.reader = book;
        }
    }

    @Test
    public void aStreamOfUnknownSizeIsMeasuredWholeThoughItsReadsComeShort() throws Exception {
        // Byte i holds i, so the byte read back shows where the seek landed.
        final byte[] text = new byte[10000];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) i;
        }
        StreamSource source = new StreamSource() {
            public InputStream openStream() {
                return new ByteArrayInputStream(text) {
                    // available reports 1 and each read returns at most 1000 bytes, so measuring
                    // must read to the end, here ten reads of 1000, to get 10000.
                    public int available() {
                        return 1;
                    }

                    public int read(byte[] b, int off, int len) {
                        return super.read(b, off, Math.min(len, 1000));
                    }
                };
            }

            public void closeStream(InputStream stream) {
            }

            public void dispose() {
            }
        };
        DataReader stream = new StreamBuffer("short reads", source, false);
        assertEquals(10000, stream.length);
        stream.seek(9001);
        assertEquals(text[9001], stream.readByte());
    }

    @Test
    public void aWriteRunningPastTheEndOfAFileLengthensIt() throws Exception {
        Files.write(new File(Harness.files(), "short.dat").toPath(), new byte[] {1, 2, 3});
        DataReader file = RecordFileStream.open2("short.dat");
        // Two 4-byte ints from position 0 overwrite the three bytes and run past them, lengthening
        // the file to 8.
        file.writeInt(513);
        file.writeInt(1027);
        assertEquals(8, file.length);
        file.seek(4);
        assertEquals(1027, file.readInt());
        file.close();
    }

    @Test
    public void anOptionsFileWithABadFirstByteGivesTheDefaults() throws Exception {
        byte idleQuitMinutes = Game.idleQuitMinutes;
        // A first byte of 61 is rejected, so loadOptions returns false and the defaults come in:
        // 10 idle minutes, 30 break minutes and a 1200 ms first delay.
        Files.write(new File(Harness.files(), "options.dat").toPath(), new byte[] {61, 20, 60});
        // Set to 60 first, so a 30 afterwards can only come from the defaults.
        Game.breakMinutes = 60;
        assertFalse(ReaderUtil.loadOptions());
        assertEquals(10, Game.idleQuitMinutes);
        assertEquals(30, Game.breakMinutes);
        assertEquals(1200, Game.slideDelays[0]);
        Game.idleQuitMinutes = idleQuitMinutes;
        // Writing the options back restores a valid file for the tests after this one.
        ReaderUtil.saveOptions(false);
    }

    @Test
    public void anOptionsFileNamingAMissingFontFallsBackToTheDefaultFont() throws Exception {
        int font = Game.fontStyle;
        // Style 42 names no font, so loading falls back to customFontCount; the break minutes
        // saved as 50 and then set to 30 must read back as 50.
        Game.fontStyle = 42;
        Game.breakMinutes = 50;
        ReaderUtil.saveOptions(false);
        Game.breakMinutes = 30;
        ReaderUtil.loadOptions();
        assertEquals(ReaderUtil.customFontCount, Game.fontStyle);
        assertEquals("later fields still read", 50, Game.breakMinutes);
        Game.fontStyle = font;
        ReaderUtil.saveOptions(false);
    }

    @Test
    public void anIndexRecordWithABadVersionIsStartedAfresh() throws Exception {
        File index = new File(Harness.files(), "book.idx");
        byte[] record = Files.readAllBytes(index.toPath());
        // The record is written back with version 49 while the code writes 50, checked after the
        // reload.
        record[0] = 49;
        record[1] = 0;
        record[2] = 8; // position 2048
        record[11] = 1; // bookmark 1 at 1
        try (FileOutputStream out = new FileOutputStream(index)) {
            out.write(record);
        }
        Harness.press(Harness.LEFT_SOFT);
        // Reopening the book through main menu row 0 reads the bad record, starts at 0 and writes
        // a new record, so the bookmark is gone too.
        Harness.choose(0);
        assertEquals(0, Game.currentPosition);
        assertEquals(50, Files.readAllBytes(index.toPath())[0]);
        Harness.press(Harness.RIGHT_SOFT);
        assertFalse(Game.menuItems[2].endsWith("*"));
        Harness.toPage();
    }

    @Test
    public void aBrokenBitmapFontFallsBackToASystemFontWithAMessage() throws Exception {
        // as initFonts sets up a second font named in the manifest whose file is broken
        ReaderUtil.fontNames[5] = "broken";
        ReaderUtil.fontStyles[5] = 1;
        // Six fonts make row 8 of the font submenu the broken one.
        ReaderUtil.fontCount = 6;
        try {
            Harness.options(0);
            Harness.choose(8);
            Harness.press(Harness.RIGHT_SOFT);
            // keyPressed is called directly because press would settle, and settle keeps waiting
            // while the message state 19 is shown.
            MIDlet1.game.keyPressed(Harness.RIGHT_SOFT);
            Harness.waitFor("the font message", () -> Game.menuState == 19);
            assertTrue(Harness.layout() instanceof SystemFontRenderer);
            Harness.settle();
            assertEquals(0, Game.menuState);
        } finally {
            // Back to five fonts, and row 7 restores the bitmap font for later tests.
            ReaderUtil.fontCount = 5;
            Harness.options(0);
            Harness.choose(7);
            Harness.toPage();
        }
        assertTrue(Harness.layout() instanceof BitmapFont);
    }

    @Test
    public void keysAreBoundByCodeOrByGameActionAnywhereInTheirLists() throws Exception {
        // KEY_MENUSELECT: -6,53,54;8,5
        assertTrue(ReaderUtil.isKeyBound("SELECT", -6, true));
        assertTrue(ReaderUtil.isKeyBound("SELECT", 53, true));
        assertTrue(ReaderUtil.isKeyBound("SELECT", 54, true));
        // Key code -5 matches through its game action, FIRE (8), listed after the semicolon.
        assertTrue("game action FIRE first in the list", ReaderUtil.isKeyBound("SELECT", Harness.FIRE, true));
        // -4 matches through RIGHT (5), the last entry of the list.
        assertTrue("game action RIGHT last in the list", ReaderUtil.isKeyBound("SELECT", -4, true));
        // 5 is a game action number in the list, not a key code, so key code 5 matches nothing.
        assertFalse(ReaderUtil.isKeyBound("SELECT", 5, true));
        // The third argument picks between the two bindings; KEY_SELECT lists no 53.
        assertFalse("KEY_SELECT: -6;8 has no 53", ReaderUtil.isKeyBound("SELECT", 53, false));
        // KEY_CANCEL: -7,-8 has no game actions
        assertTrue(ReaderUtil.isKeyBound("CANCEL", -8, false));
        // -3 matches neither listed code, and KEY_CANCEL has no game actions to try.
        assertFalse(ReaderUtil.isKeyBound("CANCEL", -3, false));
        // A command with no binding line gives false for any key.
        assertFalse("unbound command", ReaderUtil.isKeyBound("SPECIALACTION", -5, false));
    }
}
