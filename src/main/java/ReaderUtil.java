/*
 * Static helpers for a MIDP text reader. The constructor probes the device and charset and loads
 * the string table. The class also builds the font catalogue and creates renderers from it, draws
 * popups, progress bars, the splash status page and menu decorations onto Game's back buffer, and
 * pushes them to the screen. It also reads properties and key bindings, runs the idle, break and
 * backlight timers, and stores the reading options. Most state is static and set up in order:
 * strings must be loaded before any method indexes it, and initFonts must run before createFont,
 * findFontIndex and loadOptions. saveOptions and loadOptions share one field layout of
 * options.dat, which starts with the marker byte 62.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ReaderUtil {

    /**
     * Width in pixels of message and progress popups; showMessage and drawProgressBar center a box
     * this wide, and popupHeight is the height of a single-line message and of the progress bar.
     */
    public static int popupWidth;
    //popup and progress-bar geometry
    public static int popupHeight;

    //font stuff
    public static String[] fontNames;
    /**
     * Style code of each catalogue slot, parallel to fontNames: 0 to 4 for custom bitmap fonts, 5
     * to 8 for the four system entries; createFont switches on it and findFontIndex searches it.
     */
    public static int[] fontStyles;
    /**
     * System entries are always true; a custom entry takes the result of BitmapFont.isValid on its
     * .fnt resource.
     */
    public static boolean[] fontAvailable;
    /**
     * Number of filled slots: 4 system entries plus one per fontN property found before the first
     * gap.
     */
    public static int fontCount;
    /**
     * After initFonts, the loop index of the last fontN property found (0 when only font1 exists),
     * or 5 when none is set; loadOptions uses it as the default fontStyle.
     */
    public static int customFontCount;
    public static String[] labels;
    public static boolean spareFlag = false;

    /**
     * Renderer that createFont returns when building a font fails outright; it is the argument
     * given to initFonts and stays null until then.
     */
    private static TextRenderer fallbackFont;

    //UI strings loaded from res/rm.dat
    public static String[] strings;

    //device identification
    private static boolean isSeriesS5;
    /**
     * Set once in the constructor from substring tests on the microedition.platform property.
     */
    public static boolean isSeries65;
    public static boolean isSeriesS6;
    public static boolean isSiemensSL4;

    //display capabilities
    public static boolean hasColorDisplay;
    //supported file naming-schemes
    public static String storageRoot = "\\STORAGE";
    
    public static String mmcRoot = "\\MMC CARD";
    /**
     * Filled by the constructor with four file suffixes in a fixed order.
     */
    public static String[] extensions = new String[4];

    /**
     * Last state sent to the backlight, so setBacklight forwards only changes; it starts false, so
     * an initial request to switch off sends nothing.
     */
    private static boolean backlightOn = false;
    /**
     * True when the total heap is under 300000 bytes at construction; it makes collectGarbage call
     * System.gc.
     */
    private static boolean lowMemory;
    /**
     * Cleared at the start of each createFont and set when a bitmap font failed and a small system
     * font was used instead.
     */
    public static boolean usingFallbackFont;

    /**
     * Text of res/manifest.txt, loaded by the first readProperty call that misses in the
     * application properties and kept for later lookups.
     */
    private static String manifest = null;
    /**
     * True only when the IGNORECRASH property trims to exactly "1".
     */
    public static boolean ignoreCrash;
    /**
     * Chooses between explicit ISO-8859-1 and the platform default charset in bytesToString and
     * stringToBytes.
     */
    private static boolean hasIso88591;
    /**
     * When true, rotateImage always uses the row-by-row path, whatever the heap size.
     */
    private static boolean alternativeRotation = false;
    /**
     * Sixteen 0xRRGGBB colors; the palette indices held in Game select from this table when
     * drawColorMarkers paints swatches.
     */
    public static final int[] palette = {0x000000, 0xFFFFFF, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0x808080, 0xc0c0c0, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF};
    //buffers for image rotation
    public static int[] pixelBuffer = null;
    /**
     * Work arrays for the whole-image rotation path; they are kept between calls and replaced only
     * when the pixel count changes, so same-sized rotations allocate nothing new.
     */
    public static int[] rotatedBuffer = null;
    public static int counter = 0;

    /**
     * Probes the device, reads the flags and loads the string table. MIDlet1.instance must already
     * be set, because Display and readProperty use it, and this must run before anything reads
     * strings or the device flags.
     */
    ReaderUtil() {

        //probe for 8859 support
        hasIso88591 = true;
        // hasIso88591 becomes false only when decoding with ISO-8859-1 throws, for example
        // UnsupportedEncodingException on a device without that charset.
        try {
            byte[] probe = new byte[1];
            probe[0] = (byte) 178;
            if (new String(probe, 0, 1, "ISO-8859-1") == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            hasIso88591 = false;
        }

        //supported file-formats
        extensions[0] = ".txt";
        extensions[1] = ".pdb";
        extensions[2] = ".prc";
        extensions[3] = ".zip";

        // The 300000-byte threshold is checked once here; loadOptions applies the same figure
        // again when choosing a default font.
        lowMemory = Runtime.getRuntime().totalMemory() < 300000;

        hasColorDisplay = Display.getDisplay(MIDlet1.instance).isColor();
        // readProperty checks the application descriptor first and res/manifest.txt second; each
        // flag turns on only for the exact value "1" after trimming.
        String s = readProperty("IGNORECRASH");
        ignoreCrash = s != null && s.trim().equals("1");
        s = readProperty("ALTERNATIVEROTATION");
        alternativeRotation = s != null && s.trim().equals("1");

        //phone-platform identifications
        String platform = System.getProperty("microedition.platform");

        // Each flag is true when any of its tests matches; the platform property must be present,
        // since the tests call methods on it directly.
        isSeriesS5 = platform.startsWith("S5")
                || platform.startsWith("SL5")
                || platform.startsWith("C60")
                || platform.startsWith("MC60")
                || platform.startsWith("M55");


        // indexOf tests match anywhere in the name, so a 65, 70 or 75 at any position sets this
        // flag, and one platform name can set both this flag and isSeriesS6.
        isSeries65 = platform.indexOf("65") >= 0
                || platform.indexOf("70") >= 0
                || platform.indexOf("75") >= 0
                || platform.startsWith("CF62")
                || platform.endsWith("6V")
                || platform.endsWith("6T");

        isSeriesS6 = platform.startsWith("S6")
                || platform.indexOf("CX75") >= 0
                || platform.indexOf("M75") >= 0
                || platform.indexOf("S75") >= 0
                || platform.indexOf("SXG75") >= 0
                || platform.indexOf("SG75") >= 0;

        // All three conditions must hold; because && short-circuits, the OS version and the
        // storage property are read only for platforms starting with SL4.
        isSiemensSL4 = platform.startsWith("SL4")
                && System.getProperty("com.siemens.OSVersion").equals("56")
                && readProperty("storage") != null;

        // A missing or short res/rm.dat is ignored here, which leaves some or all entries of
        // strings null.
        try {
            loadStrings();
        } catch (Exception e) {
        }
    }

    /**
     * Integer division rounds n up to a multiple of 8: 13 gives 20/8*8 = 16, and 16 stays 16.
     */
    public static final int roundUpTo8(int n) {
        return (n + 7) / 8 * 8;
    }

    //invert colors of a region
    public static final void drawInvertedRegion(int x, int y, int width, int height, Image source, Graphics target) {
        int[] rbg = new int[width * height];
        source.getRGB(rbg, 0, width, x, y, width, height);

        for (int c = 0; c < rbg.length; c++) {
            rbg[c] ^= 0xFFFFFF;
        }

        target.setClip(0, 0, source.getWidth(), source.getHeight());
        target.drawRGB(rbg, 0, width, x, y, width, height, false);
    }

    //rotate image, rotationMode:
    //0 - normal
    //1 - 90 degree right
    //2 - 180
    //3 - 90 degree left
    public static final Image rotateImage(int rotationMode, Image source, Graphics target) {
        if (rotationMode == 0) {
            return source;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        if (Runtime.getRuntime().totalMemory() <= 600000 || alternativeRotation) {

            // Row path: a single width-sized buffer. Each source row becomes one output row in
            // mode 2, or one output column in modes 1 and 3.
            int[] buffer = new int[width];
            Image target1;

            if (rotationMode % 2 == 0) {
                target1 = Image.createImage(width, height);
            } else {
                target1 = Image.createImage(height, width);
            }

            Graphics g = target1.getGraphics();
            for (int y = 0; y < height; y++) {
                // Modes 1 and 2 take source rows bottom-up, so output line y comes from source row
                // height-1-y; mode 3 takes them top-down.
                if (rotationMode == 1 || rotationMode == 2) {
                    source.getRGB(buffer, 0, width, 0, height - 1 - y, width, 1);
                } else {
                    source.getRGB(buffer, 0, width, 0, y, width, 1);
                }
                //flip 
                if (rotationMode == 2 || rotationMode == 3) {
                    // Reversing the row is what makes mode 2 a half turn and mode 3 a left turn:
                    // source column x lands at output position width-1-x.
                    int halfwidth = width / 2;
                    for (int x = 0; x < halfwidth; x++) {
                        int tmp = buffer[x];
                        buffer[x] = buffer[width - 1 - x];
                        buffer[width - 1 - x] = tmp;
                    }
                }
                if (rotationMode == 2) {
                    g.drawRGB(buffer, 0, width, 0, y, width, 1, false);
                } else {
                    // A scan length of 1 with width 1 and height width paints the row as a
                    // vertical strip at x = y in the target.
                    g.drawRGB(buffer, 0, 1, y, 0, 1, width, false);
                }
            }
            return target1;

        } else {
            // Both references are nulled before allocating, so the old pair is unreachable while
            // the new pair of width*height arrays is created.
            if (pixelBuffer == null || pixelBuffer.length != width * height) {
                pixelBuffer = null;  // allow garbage collection of the old array
                rotatedBuffer = null;
                pixelBuffer = new int[width * height];
                rotatedBuffer = new int[width * height];
            }

            source.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
            // counter walks pixelBuffer in source row-major order, starting from 0.
            int counter = 0;
            if (rotationMode == 2) {
                // A half turn is a plain reversal of the row-major pixel array.
                for (int Y1 = width * height - 1; Y1 >= 0; Y1--) {
                    rotatedBuffer[counter] = pixelBuffer[Y1];
                    counter++;
                }
            } else {

                // Here x counts source rows and y counts source columns. In mode 1, pixel (row x,
                // column y) goes to index (height-1-x) + y*height, which is output row y, column
                // height-1-x in an image height pixels wide. Mode 3 starts on the last output row
                // and steps back by height each time. Example: a 3-wide, 2-high source in mode 1
                // puts source row 0 at indices 1, 3 and 5, which is output column 1.
                for (int x = 0; x < height; x++) {
                    int index;
                    int d;
                    if (rotationMode == 1) {
                        index = height - 1 - x;
                        d = height;

                    } else {
                        index = x + (width - 1) * height;
                        d = -height;
                    }
                    for (int y = 0; y < width; y++) {
                        rotatedBuffer[index] = pixelBuffer[counter];
                        counter++;
                        index += d;
                    }
                }
            }

            // processAlpha false gives an opaque image; for quarter turns the dimensions are
            // passed swapped.
            if (rotationMode == 2) {
                return Image.createRGBImage(rotatedBuffer, width, height, false);
            } else {
                return Image.createRGBImage(rotatedBuffer, height, width, false);
            }
        }
    }

    /**
     * Appends strings[9] when forGoto is true and strings[10] otherwise, so the string table must
     * be loaded.
     */
    public static final String withSuffix(String name, boolean forGoto) {
        if (forGoto) {
            return new StringBuffer().append(name).append(strings[9]).toString();
        } else {
            return new StringBuffer().append(name).append(strings[10]).toString();
        }
    }

    /**
     * Builds the font catalogue without loading glyphs: four system entries named after the
     * device's system font heights, then custom bitmap entries named by the properties font1 to
     * font5. reserveFont becomes the last-resort renderer for createFont.
     */
    public static final void initFonts(TextRenderer reserveFont) {
        fallbackFont = reserveFont;
        labels = new String[40];

        //font building
        fontNames = new String[20];
        fontStyles = new int[20];
        fontAvailable = new boolean[20];

        //detect fonts present - sets definitions without loading glyph-data
        int[] fontHeight = {
            Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL).getHeight(),
            Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM).getHeight(),
            Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_LARGE).getHeight()
        };

        collectGarbage();

        // Each system name is "Std " followed by the font height minus 2; a small-font height of
        // 12 gives "Std 10" and "Std 10(Bold)", because the bold entry reuses the small height.
        fontNames[0] = new StringBuffer().append("Std ").append(fontHeight[0] - 2).toString();
        fontStyles[0] = 5;
        fontAvailable[0] = true;

        fontNames[1] = new StringBuffer().append("Std ").append(fontHeight[0] - 2).append("(Bold)").toString();
        fontStyles[1] = 6;
        fontAvailable[1] = true;

        fontNames[2] = new StringBuffer().append("Std ").append(fontHeight[1] - 2).toString();
        fontStyles[2] = 7;
        fontAvailable[2] = true;

        fontNames[3] = new StringBuffer().append("Std ").append(fontHeight[2] - 2).toString();
        fontStyles[3] = 8;
        fontAvailable[3] = true;

        fontCount = 4;

        customFontCount = 5;

        // Custom fonts fill slots 4 to 8 with style codes 0 to 4 in property order. The first
        // missing fontN ends the scan, so font3 is ignored when font2 is absent.
        for (int i = 0; i <= 4; i++) {
            String s = readProperty(new StringBuffer().append("font").append(i + 1).toString());
            if (s == null) {
                break;
            }
            fontNames[4 + i] = new String(s);
            fontStyles[4 + i] = i;
            customFontCount = i;
            // The entry is listed and counted even when the validity check on
            // resource:res/<name>.fnt fails; only fontAvailable records the result.
            fontAvailable[4 + i] = BitmapFont.isValid(new StringBuffer().append("resource:res/").append(fontNames[4 + i]).append(".fnt").toString());
            fontCount++;
        }
    }

    /**
     * Builds a renderer for catalogue slot fontIndex with the given character and line spacing,
     * taking the colour and table options from Game. Callers can read usingFallbackFont afterwards
     * to learn whether a bitmap font was replaced. Any exception outside the inner handlers, such
     * as an out-of-range index, returns fallbackFont instead.
     */
    public static final TextRenderer createFont(int fontIndex, byte chrSpace, byte linSpace) {
        usingFallbackFont = false;
        try {

            switch (fontStyles[fontIndex]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: //custom bitmap fonts
                    TextRenderer renderer;
                    // A bitmap font that fails to load is replaced by the small plain system font
                    // with palette indices 0 and 1 rather than the user's colours.
                    try {
                        renderer = new BitmapFont(
                                new StringBuffer().append("resource:res/").append(fontNames[fontIndex]).append(".fnt").toString(),
                                chrSpace,
                                Game.extraTable,
                                linSpace,
                                Game.invertColors);
                        // The hash is set to the style code, which findFontIndex maps back to a
                        // catalogue slot.
                        renderer.hash = fontStyles[fontIndex];
                    } catch (Exception e) {
                        usingFallbackFont = true;
                        renderer = new SystemFontRenderer(
                                Font.STYLE_PLAIN,
                                Font.SIZE_SMALL,
                                5,
                                chrSpace,
                                Game.extraTable,
                                linSpace,
                                Game.invertColors,
                                0, 1);
                    }
                    return renderer;
                case 5: //std-small
                    // Each system font passes its own style code, 5 to 8, plus the current text
                    // and background palette indices.
                    return new SystemFontRenderer(
                            Font.STYLE_PLAIN,
                            Font.SIZE_SMALL,
                            5,
                            chrSpace,
                            Game.extraTable,
                            linSpace,
                            Game.invertColors,
                            Game.textPalette,
                            Game.backgroundPalette);
                case 6: //std-small (bold)
                    return new SystemFontRenderer(
                            Font.STYLE_BOLD,
                            Font.SIZE_SMALL,
                            6,
                            chrSpace,
                            Game.extraTable,
                            linSpace,
                            Game.invertColors,
                            Game.textPalette,
                            Game.backgroundPalette);
                case 7: //std-medium
                    return new SystemFontRenderer(
                            Font.STYLE_PLAIN,
                            Font.SIZE_MEDIUM,
                            7,
                            chrSpace,
                            Game.extraTable,
                            linSpace,
                            Game.invertColors,
                            Game.textPalette,
                            Game.backgroundPalette);
                case 8: //std-large
                    return new SystemFontRenderer(
                            Font.STYLE_PLAIN,
                            Font.SIZE_LARGE,
                            8,
                            chrSpace,
                            Game.extraTable,
                            linSpace,
                            Game.invertColors,
                            Game.textPalette,
                            Game.backgroundPalette);
                // Style codes outside 0 to 8 pass fontNames[fontIndex] to BitmapFont as it stands,
                // without the res/ prefix or the .fnt suffix.
                default:
                    try {
                        return new BitmapFont(
                                fontNames[fontIndex],
                                chrSpace,
                                Game.extraTable,
                                linSpace,
                                Game.invertColors);
                    } catch (Exception e) {
                        usingFallbackFont = true;
                        return new SystemFontRenderer(
                                Font.STYLE_PLAIN,
                                Font.SIZE_SMALL,
                                5,
                                chrSpace,
                                Game.extraTable,
                                linSpace,
                                Game.invertColors,
                                0, 1);
                    }
            }

        } catch (Exception e) {
            return fallbackFont;
        }

    }

    /**
     * Linear search over the filled slots that returns the slot whose style code equals fontHash,
     * or -1. System codes 5 to 8 and custom codes 0 to 4 do not overlap, so a code matches at most
     * one slot.
     */
    public static final int findFontIndex(int fontHash) {
        for (int i = 0; i < fontCount; i++) {
            if (fontStyles[i] == fontHash) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Repeated requests for the current state return at once, so timers can call this on every
     * check without touching the hardware each time.
     */
    public static final void setBacklight(boolean active) {
        if (backlightOn == active) {
            return;
        }
        backlightOn = active;
        MIDlet1.backlight.setBacklight(active);
    }

    /**
     * Hours are not padded; minutes and seconds get a leading zero below 10, with strings[11]
     * between parts. For example, 9:05:30 gives "9", the separator, "05", the separator, then
     * "30".
     */
    public static final String currentTimeString() {
        Calendar c = Calendar.getInstance();
        int second = c.get(Calendar.SECOND);
        int minute = c.get(Calendar.MINUTE);
        int hour = c.get(Calendar.HOUR_OF_DAY);

        if (minute < 10 && second < 10) {
            return new StringBuffer().append(hour).append(strings[11]).append("0").append(minute).append(strings[11]).append("0").append(second).toString();
        } else if (minute < 10) {
            return new StringBuffer().append(hour).append(strings[11]).append("0").append(minute).append(strings[11]).append(second).toString();
        } else if (second < 10) {
            return new StringBuffer().append(hour).append(strings[11]).append(minute).append(strings[11]).append("0").append(second).toString();
        } else {
            return new StringBuffer().append(hour).append(strings[11]).append(minute).append(strings[11]).append(second).toString();
        }
    }

    //loader for on-jar resources
    public static final InputStream openResource(String path) throws IOException {
        InputStream result;

        // The class loader is tried first; a null stream or any exception falls back to
        // "resource:" plus path through Connector, whose IOException reaches the caller.
        try {
            result = MIDlet1.instance.getClass().getResourceAsStream(path);
            if (result == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            //fall back to the resource: protocol
            result = Connector.openInputStream(new StringBuffer().append("resource:").append(path).toString());
        }
        return result;
    }

    /**
     * Decodes with ISO-8859-1 when the constructor's probe found it, so each byte maps to one
     * character; otherwise it uses the platform default. Returns null if the explicit decode
     * throws.
     */
    public static final String bytesToString(byte[] buf, int ofs, int len) {
        if (hasIso88591) {
            try {
                return new String(buf, ofs, len, "ISO-8859-1");
            } catch (Exception e) {
                return null;
            }
        } else {
            return new String(buf, ofs, len);
        }
    }

    /**
     * Mirror of bytesToString: it encodes with ISO-8859-1 when available and returns null if that
     * throws.
     */
    public static final byte[] stringToBytes(String s) {
        if (hasIso88591) {
            try {
                return s.getBytes("ISO-8859-1");
            } catch (Exception e) {
                return null;
            }
        } else {
            return s.getBytes();
        }
    }

    /**
     * Reads exactly 133 records from res/rm.dat into a fresh array, each being one length byte
     * followed by that many bytes decoded by bytesToString. The 100-byte buffer bounds a record's
     * length. A short file makes readFully throw, which leaves the later entries null.
     */
    public static final void loadStrings() throws IOException {
        collectGarbage();
        strings = new String[133];
        DataInputStream stream = new DataInputStream(openResource("res/rm.dat"));
        byte[] tmp = new byte[100];
        for (int c = 0; c < strings.length; c++) {
            stream.read(tmp, 0, 1); //eat size from stream
            int sz = tmp[0];
            stream.readFully(tmp, 0, sz); //eat string from stream
            strings[c] = bytesToString(tmp, 0, sz);
        }
        stream.close();
    }

    /**
     * Replaces the current screen with a Form holding one text field of up to 100 characters with
     * the given constraints. The title is converted to bytes and decoded through
     * MIDlet1.textCodec. The OK and BACK commands, labelled from strings[64] and strings[65], go
     * to MIDlet1.game. Game.inputType keeps inputCode for the listener, and Game.menuState becomes
     * 21.
     */
    public static final void showTextInput(String title, int constraints, String initialValue, byte inputCode) {
        Game.menuState = 21;
        collectGarbage();

        Form form = new Form(
                MIDlet1.textCodec.decodeBytes(0, false, (byte) 0, ReaderUtil.stringToBytes(title), 0, title.length(), false));

        form.addCommand(new Command(strings[65], Command.BACK, 2));
        form.addCommand(new Command(strings[64], Command.OK, 1));

        Game.textField = new TextField("", "", 100, constraints);
        form.append(Game.textField);
        try {
            // setString throws IllegalArgumentException when the value breaks the constraints or
            // exceeds the field size; such values leave the field empty.
            Game.textField.setString(initialValue);
        } catch (Exception e) {
            Game.textField.setString("");
        }

        Game.choiceGroup = null;
        Game.inputType = inputCode;

        form.setCommandListener(MIDlet1.game);
        Display.getDisplay(MIDlet1.instance).setCurrent(form);
    }

    //lines of a message are separated by '|'
    private static final int countLines(String message) {
        // Each separator found adds one line, so "a|b|c" gives 3 and a message without '|' gives
        // 1.
        int offset = 0;
        int lines = 1;
        while ((offset = message.indexOf('|', offset)) > 0) {
            offset++;
            lines++;
        }
        return lines;
    }

    /**
     * Returns the text between separator index-1 and separator index, or null when index is past
     * the last line. Trace for "ab|cd" with index 1: the first '|' is at 2, so start becomes 3;
     * the next search returns -1, which is replaced by the length 5, and the result is "cd".
     */
    private static final String getLine(String message, int index) {
        int offset = 0;
        int start = 0;
        int c = 0;
        do {
            offset = message.indexOf('|', offset);
            if (c == index) {
                //last line runs to the end of the message
                if (offset == -1) {
                    offset = message.length();
                }
                return message.substring(start, offset);
            }
            c++;
            offset++;
            start = offset;
        } while (offset > 0);
        return null;
    }

    /**
     * Draws a centred white box with a black border on the back buffer, one text line per
     * '|'-separated part, while holding Game.bufferLock. It then repaints only that box.
     */
    public static final void showMessage(String message) {
        int h;
        int left;
        int top;

        //fill
        synchronized (Game.bufferLock) {
            h = popupHeight;
            //check extended
            {
                int lines = countLines(message);
                if (lines > 1) {
                    // 5 pixels of padding plus one line height per line; 3 lines at lineHeight 12
                    // give 41. Single-line messages keep popupHeight.
                    h = 5 + Game.font.lineHeight * lines;
                }
            }

            int w = popupWidth;
            // Centring uses integer division, so an odd leftover pixel goes to the right or bottom
            // side.
            left = (Game.screenWidth - w) / 2;
            top = (Game.screenHeight - h) / 2;
            Game.backGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            Game.backGraphics.setGrayScale(255);
            Game.backGraphics.fillRect(left, top, w - 1, h - 1);
            Game.backGraphics.setGrayScale(0);

            {
                int lines = countLines(message);
                for (int y = 0; y < lines; y++) {
                    String line = getLine(message, y);
                    // Each line is centred in the box width on its own, and the text starts 3
                    // pixels below the top edge.
                    int x = left + (w - Game.font.measureString(line)) / 2;
                    int ty = top + 3 + y * Game.font.lineHeight;
                    Game.font.drawString(
                            Game.backGraphics,
                            x,
                            ty,
                            line);
                }
            }

            Game.backGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // The border is drawn after the text so no glyph can overwrite it; the fill and the
            // border both use w-1 by h-1.
            Game.backGraphics.drawRect(left, top, w - 1, h - 1);
        }

        // The repaint runs after the lock is released; repaintRegion maps the box through the
        // current screen rotation.
        repaintRegion(left, top, popupWidth, h);
    }

    public static final void showInfo() {
        showMessage(strings[30]);
    }

    /**
     * Draws a box 9 pixels below the screen midline with an optional "read/total Kb" caption. It
     * then inverts part of the box as a bar or a moving marker and repaints the whole screen.
     */
    public static final void drawProgressBar(int speed, int read, int totalThousands) {
        int left = (Game.screenWidth - popupWidth) / 2;
        int top = Game.screenHeight / 2 + 9;

        //fill
        synchronized (Game.bufferLock) {
            Game.backGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            Game.backGraphics.setGrayScale(255);
            Game.backGraphics.fillRect(left, top, popupWidth - 1, popupHeight - 1);
            Game.backGraphics.setGrayScale(0);
            Game.backGraphics.drawRect(left, top, popupWidth - 1, popupHeight - 1);

            //show amount read - Kbytes
            if (read > 0) {
                String amountRead;

                // totalThousands of 0 or less means the total is unknown, and only the amount read
                // is shown.
                if (totalThousands > 0) {
                    amountRead = new StringBuffer().append(Integer.toString(read)).append("/").append(Integer.toString(totalThousands)).append("Kb").toString();
                } else {
                    amountRead = new StringBuffer().append(Integer.toString(read)).append("Kb").toString();
                }

                Game.font.drawString(Game.backGraphics, left + (popupWidth - Game.font.measureString(amountRead)) / 2, top + 3, amountRead);
            }

            Game.backGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

            //fill progressBar
            if (speed > 0) {
                // speed is scaled so that 70 fills the inner width popupWidth-4. With popupWidth
                // 100 and speed 35 the bar is 96*35/70 = 48 pixels wide.
                drawInvertedRegion(left + 2, top + 2, (popupWidth - 4) * speed / 10 / 7, popupHeight - 4, Game.backBuffer, Game.backGraphics);
            } else if (speed != 0) {
                //negative values draw a moving marker instead of a bar
                int intermediate = (popupWidth - 4 - 4) * (-speed) / 10 / 7;

                drawInvertedRegion(left + 2 + intermediate, top + 2, 4, popupHeight - 4, Game.backBuffer, Game.backGraphics);

            }
        }
        repaintScreen();
    }

    /**
     * Returns how many characters of text, which is the tail of a longer string starting at
     * Game.scrollPos, fit in mw pixels. It returns -1 when everything fits and scrolling is at its
     * start. It also advances or resets Game.scrollPos on a timer held in Game.scrollTime, so the
     * caller's next redraw shows the next step.
     */
    public static final int scrollOffset(String text, int tl, int mw) {
        int s;
        int w;

        //get start end
        s = tl - Game.scrollPos;
        // tl minus scrollPos equals the tail's length for the caller in drawSplash, so the first
        // trial is the whole tail, and mustReset stays true only if it fits without trimming.
        boolean mustReset = true;
        while (true) {
            w = Game.font.measureString(text.substring(0, s));
            if (w > mw) {
                s--;
                mustReset = false;
            } else {
                break;
            }
        }

        //if fitting, and start reset return
        if (mustReset && Game.scrollPos == 0) {
            return -1;
        }

        long time = System.currentTimeMillis();

        //check pacing
        if (Game.scrollTime < time) {
            if (mustReset) {
                //reset
                Game.scrollPos = 0;
                Game.scrollTime = time + 2000;
            } else {
                //go
                Game.scrollPos++;
                Game.scrollTime = time + 300;
            }
        }

        return s;
    }

    /**
     * Redraws the full status page: a patterned frame, a caption with the clock, then centred
     * lines for strings[67], the book title, the page, the progress percentage and the size. Title
     * lines too wide for the panel scroll through scrollOffset, and the page ends with a full
     * repaint.
     */
    public static final void drawSplash() {

        //clear to black
        fillImageColor(Game.backBuffer, Game.backGraphics, 0);

        Game.backGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.backGraphics.setGrayScale(0xff);

        //lines
        for (int y = 0; y < Game.screenHeight + 10; y += 10) {
            // White diagonal strokes 2 pixels apart on rows every 10 pixels; x starts at -10 so
            // the strokes also cover the left edge.
            for (int x = -10; x < Game.screenWidth; x += 2) {
                Game.backGraphics.drawLine(x, y, x + 10, y + 10);
            }
        }
        Game.backGraphics.setGrayScale(0xff);
        // The white panel covers everything except a 3-pixel patterned frame around the screen.
        Game.backGraphics.fillRect(3, 3, Game.screenWidth - 6, Game.screenHeight - 6);

        Game.backGraphics.setGrayScale(0x0);
        Game.backGraphics.drawRect(3, 3, Game.screenWidth - 7, Game.screenHeight - 7);

        //time    
        String captionStr = new StringBuffer().append(strings[66]).append(currentTimeString()).toString();

        Game.font.drawString(
                Game.backGraphics,
                (Game.screenWidth - Game.font.measureString(captionStr)) / 2,
                5,
                captionStr);

        //invert caption bar
        drawInvertedRegion(4, 4, Game.screenWidth - 8, Game.font.lineHeight + 2, Game.backBuffer, Game.backGraphics);

        //text blocks
        int gap = 14;
        // Vertical centring of the text block: a 160-pixel screen gives (160-91)/2 = 34, so the
        // first block line is at y = 43. On screens where this turns negative, the block and the
        // gap are halved.
        int height = (Game.screenHeight - 4 - 74 - 2 - 11) / 2;
        if (height < 0) //tighter spacing on small screens
        {

            gap = 7;
            height = (Game.screenHeight - 4 - 37 - 2 - 11) / 2;
        }

        int y = 5 + 4 + height;
        String ss;

        //name
        ss = strings[67];
        Game.font.drawString(Game.backGraphics, (Game.screenWidth - Game.font.measureString(ss)) / 2 + 1, y, ss);
        y += gap;

        int sw = Game.screenWidth - 6 - 5; //allow margin

        // Both parts come from readProperty; a missing one shows as the text "null", because
        // StringBuffer appends null that way.
        String txt = new StringBuffer().append(readProperty("BookTitle")).append(",").append(readProperty("BookPart")).toString();

        //center if not exceeding
        int w = Game.font.measureString(txt);
        if (w <= sw) {
            Game.font.drawString(Game.backGraphics, (Game.screenWidth - w) / 2 + 1, y, txt);
        } else //material for scrolling
        {

            String t = txt;
            int n = t.length();
            // scrollPos wraps to 0 when it would start past the end of the title.
            if (Game.scrollPos > (n - 1)) {
                Game.scrollPos = 0;
            }

            //get visible part
            String vvvs = t.substring(Game.scrollPos, n);
            // The returned count is drawn from x = 6; -1 draws nothing for this frame.
            int s = scrollOffset(vvvs, n, sw);
            if (s != -1) {
                Game.font.drawString(Game.backGraphics, 6, y, vvvs.substring(0, s));
            }
        }

        y += gap;

        //page
        y += 1;
        // Pages are 128-byte units counted from 1; position 300 in a 1000-byte text shows "3/8".
        ss = new StringBuffer().append(strings[68]).append((Game.currentPosition / 128) + 1).append("/").append((Game.reader.length / 128) + 1).toString();
        Game.font.drawString(Game.backGraphics, (Game.screenWidth - Game.font.measureString(ss)) / 2, y, ss);
        y += gap;

        //progress in hundredths of a percent
        long lv = 10000;
        if (Game.reader.length > 0) {
            // The position is pushed one page ahead and capped at 100.00%; position 300 in 1000
            // bytes gives 428*10000/1000 = 4280, shown as 42, strings[91], then 80%. An empty text
            // shows 100%.
            lv = (Game.currentPosition + 128) * 10000L / Game.reader.length;
            if (lv > 10000) {
                lv = 10000;
            }
        }
        // The fraction after strings[91] is lv % 100 in two digits, so 5 hundredths shows as "05".
        ss = new StringBuffer().append(strings[90]).append(lv / 100).append(strings[91]).append(lv % 100 < 10 ? "0" : "").append(lv % 100).append("%").toString();
        Game.font.drawString(Game.backGraphics, (Game.screenWidth - Game.font.measureString(ss)) / 2, y, ss);
        y += gap;

        //size
        y += 1;
        // Size in kilobytes, rounded up: 1000 bytes show as 1Kb, and 0 bytes as 0Kb.
        ss = new StringBuffer().append(strings[69]).append(((Game.reader.length + 1023) / 1024)).append("Kb").toString();
        Game.font.drawString(Game.backGraphics, (Game.screenWidth - Game.font.measureString(ss)) / 2, y, ss);

        y += gap;

        repaintScreen();
    }

    /**
     * Gray level 255 when colours are inverted and 0 otherwise; textColorDark returns the
     * opposite.
     */
    public static final int textColorLight() {
        if (Game.invertColors) {
            return 255;
        } else {
            return 0;
        }
    }

    public static final int textColorDark() {
        if (Game.invertColors) {
            return 0;
        } else {
            return 255;
        }
    }

    /**
     * strings[45] followed by a suffix that depends on Game.statusPosition 1, 2 or any other
     * value.
     */
    public static final String getFontLabel() {
        if (Game.statusPosition == 1) {
            return new StringBuffer().append(strings[45]).append(strings[92]).toString();
        } else if (Game.statusPosition == 2) {
            return new StringBuffer().append(strings[45]).append(strings[93]).toString();
        } else {
            return new StringBuffer().append(strings[45]).append(strings[10]).toString();
        }
    }

    /**
     * Calls System.gc only on low-memory devices, so calls placed before large allocations cost
     * nothing elsewhere.
     */
    public static final void collectGarbage() {
        if (lowMemory) {
            System.gc();
        }
    }

    /**
     * An interruption ends the sleep early without reporting it.
     */
    public static final void sleepMillis(int vv) {
        try {
            Thread.sleep(vv);
        } catch (Exception e) {
        }
    }

    /**
     * Checks three deadlines against the clock on each call: idle quit, break reminder and
     * backlight timeout. Every state change goes to Game fields or through setBacklight.
     */
    public static final void checkTimers() {
        long time = System.currentTimeMillis();
        // The idle-quit deadline is lastKeyTime plus the interval. The warning is shown once the
        // deadline passes, and the program quits 10 s later, after which the timer restarts
        // from now.
        long l2 = Game.lastKeyTime + (Game.idleQuitMinutes * 1000 * 60);

        // idleQuitMinutes of 0 disables both steps. Between the deadline and the 10 s mark, the
        // warning is drawn again on every call.
        if (Game.idleQuitMinutes > 0) {
            if (l2 < time) {
                showMessage(strings[62]);
            }

            //quit once the message has been up for a while
            if (l2 + 10000 < time) {
                Game.quit();
                Game.lastKeyTime = System.currentTimeMillis();
            }
        }

        //break reminder
        {
            // lastBreak moves forward by exactly one interval, so reminders keep to a fixed
            // schedule. If several intervals have passed, one reminder is shown per call until it
            // catches up; breakMinutes of 0 disables it.
            long tiredTime = Game.breakMinutes * 60 * 1000;
            if ((Game.lastBreak + tiredTime < time) && (Game.breakMinutes != 0)) {
                Game.lastBreak += tiredTime;
                showMessage(strings[63]);
            }
        }

        //backlight trap
        if (Game.slideMode == 0) {
            // The backlight timeout is measured from lastKeyTime, which page turns also set.
            if (time > Game.lastKeyTime + (Game.backlightMinutes * 1000 * 60)) {
                // Only slideMode 0 lets the backlight time out; since setBacklight skips unchanged
                // states, calling this repeatedly after the deadline does nothing more.
                setBacklight(false);
            }
        }
    }

    /**
     * Draws, at the right screen edge and top y, a white box valueOffset-2 wide and one line
     * height plus 2 high with a black outline. One-pixel lines run under its bottom and along its
     * right side, with a single dot near the lower right corner.
     */
    public static final void drawScrollbar(Graphics target, int y) {
        target.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        target.setGrayScale(255);
        target.fillRect(Game.screenWidth - 1 - Game.valueOffset, y + 1, Game.valueOffset - 3, Game.font.lineHeight + 1);
        target.setGrayScale(0);
        target.drawRect(Game.screenWidth - 2 - Game.valueOffset, y, Game.valueOffset - 2, Game.font.lineHeight + 2);
        target.drawLine(Game.screenWidth - 1 - Game.valueOffset, y + 3 + Game.font.lineHeight, Game.screenWidth - 6, y + 3 + Game.font.lineHeight);
        target.drawLine(Game.screenWidth - 3, y, Game.screenWidth - 3, y + Game.font.lineHeight);
        target.drawLine(Game.screenWidth - 5, y + 1 + Game.font.lineHeight, Game.screenWidth - 5, y + 1 + Game.font.lineHeight);
    }

    /**
     * Runs only on colour displays while the options menu (menuSubState 6) is open. For visible
     * rows whose absolute index is 6, 7, 8 or 9, it paints a swatch in the text, background,
     * stripe or line palette colour.
     */
    private static final void drawColorMarkers() {
        if (!hasColorDisplay || Game.menuSubState != 6) {
            return;
        }

        for (int c = 0; c < Game.visibleItems; c++) {
            boolean flip = false;

            // Stops at the end of the menu, so a short list never reads past menuItems.
            if (c + Game.topIndex >= Game.menuItems.length) {
                break;
            } else if (c + Game.topIndex == 6) {
                flip = true;
                Game.backGraphics.setColor(palette[Game.textPalette]);
            }

            if (c + Game.topIndex == 7) {
                flip = true;
                Game.backGraphics.setColor(palette[Game.backgroundPalette]);
            }

            if (c + Game.topIndex == 8) {
                flip = true;
                Game.backGraphics.setColor(palette[Game.stripePalette]);
            }

            if (c + Game.topIndex == 9) {
                flip = true;
                Game.backGraphics.setColor(palette[Game.linePalette]);
            }

            if (!flip) {
                continue;
            }

            Game.backGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // The swatch is a square one line height plus 1 wide, placed left of panelX and framed
            // by a black outline 1 pixel outside.
            int x = Game.panelX - Game.font.lineHeight - 6;
            // The row's y matches the selection highlight with one line-height offset; the swatch
            // sits one line height in from panelX.
            int y = c * (Game.font.lineHeight + 1) + 8 + Game.font.lineHeight - 1;
            Game.backGraphics.fillRect(x, y, Game.font.lineHeight + 1, Game.font.lineHeight + 1);
            //draw a border around the color sample
            Game.backGraphics.setGrayScale(0);
            Game.backGraphics.drawRect(x - 1, y - 1, Game.font.lineHeight + 2, Game.font.lineHeight + 2);
        }
    }

    //invert selector
    public static final void drawSelectionHighlight() {
        synchronized (Game.bufferLock) {
            // Row i starts at 7 + lineHeight + i*(lineHeight+1): the first row sits below a
            // one-line caption, and each row is lineHeight+1 tall. With lineHeight 12 and
            // cursorIndex 2, y is 45; inverting again restores the row.
            drawInvertedRegion(4, 7 + Game.font.lineHeight + Game.cursorIndex * (Game.font.lineHeight + 1), Game.panelX - 7, Game.font.lineHeight + 1, Game.backBuffer, Game.backGraphics);

            // On the last item one pixel is drawn back in black at panelX-4, screenHeight-5.
            if (Game.cursorIndex == Game.visibleItems - 1) {
                Game.backGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                Game.backGraphics.setGrayScale(0x0);
                Game.backGraphics.drawLine(Game.panelX - 4, Game.screenHeight - 5, Game.panelX - 4, Game.screenHeight - 5);
            }
        }

        // Color Markers for the options menu. 
        drawColorMarkers();
    }

    /**
     * Splits 0xRRGGBB into its three channels, sets the clip to the whole image and fills it, so a
     * clip left by earlier drawing cannot cut the fill.
     */
    public static final void fillImageColor(Image img, Graphics page, int color) {
        int width = img.getWidth();
        int height = img.getHeight();
        page.setColor((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
        page.setClip(0, 0, width, height);
        page.fillRect(0, 0, width, height);
    }

    /**
     * Maps a back-buffer rectangle to screen coordinates for Game.appliedRotation and repaints
     * only that area. For case 1, a 160-pixel screenHeight maps (10,20,30,40) to (100,10,40,30).
     * Other rotation values request no repaint; serviceRepaints then makes pending repaints
     * complete before returning.
     */
    public static final void repaintRegion(int x, int y, int w, int h) {
        switch (Game.appliedRotation) {
            case 0:
                MIDlet1.game.repaint(x, y, w, h);
                break;
            case 1:
                MIDlet1.game.repaint(Game.screenHeight - y - h, x, h, w);
                break;
            case 2:
                MIDlet1.game.repaint(Game.screenWidth - x - w, Game.screenHeight - y - h, w, h);
                break;
            case 3:
                MIDlet1.game.repaint(y, Game.screenWidth - x - w, h, w);
                break;
        }
        MIDlet1.game.serviceRepaints();
    }

    public static final void repaintScreen() {
        MIDlet1.game.repaint();
        MIDlet1.game.serviceRepaints();
    }

    /**
     * Looks in the application properties first, then in res/manifest.txt, read once and cached.
     * If the file cannot be read, the cache stays null and the next miss tries again.
     */
    public static final String readProperty(String key) {
        String val = MIDlet1.instance.getAppProperty(key);
        if (val != null) {
            return val;
        }

        if (manifest == null) {
            try {
                DataReader in = DataReader.open("resource:res/manifest.txt");
                int size = in.length;
                byte[] buf = new byte[size];
                in.readBytes(buf, 0, buf.length);
                manifest = new String(buf, 0, buf.length);
                in.close();
            } catch (Exception e) {
                return null; //manifest could not be read
            }
        }

        // A key matches at the first "key: " found anywhere in the text, and the value runs up to
        // the next newline; CRLF lines keep their '\r', which callers remove with trim.
        int index = manifest.indexOf(new StringBuffer().append(key).append(": ").toString());
        if (index == -1) {
            return null; //key not found in manifest
        }

        index += key.length() + 2;

        int nlIndex = manifest.indexOf("\n", index);
        if (nlIndex == -1) {
            nlIndex = manifest.length();
        }

        return manifest.substring(index, nlIndex);
    }

    /**
     * Reads property KEY_<name>, or KEY_MENU<name> when forMenu is set, in the form
     * "codes;actions", where both parts are comma-separated. It is true when keyCode is in the
     * code list or its game action is in the action list; a missing property binds nothing.
     */
    public static final boolean isKeyBound(String commandName, int keyCode, boolean forMenu) {
        if (forMenu) {
            commandName = new StringBuffer().append("MENU").append(commandName).toString();
        }

        String rawProperty = readProperty(new StringBuffer().append("KEY_").append(commandName).toString());

        // The key hasn't been set, therefore it can't be pressed ...
        if (rawProperty == null) {
            return false;
        }

        rawProperty = rawProperty.trim();

        int index = rawProperty.indexOf(";");

        // ';' separates the list of key codes from the list of game actions;
        // without it the list of game actions is empty
        String listOfKeyCodes;
        String listOfGameCodes;

        // There was a delimiter, therefore extract the list of keycodes and the list of game keys
        if (index >= 0) {
            listOfKeyCodes = rawProperty.substring(0, index);
            listOfGameCodes = rawProperty.substring(index + 1);
        } else {
            listOfKeyCodes = rawProperty;
            listOfGameCodes = "";
        }

        // First check the key code itself
        String smallestString = String.valueOf(keyCode);

        // .. exact match
        if (listOfKeyCodes.equals(smallestString) ||

                // .. or at the beginning of the list
                listOfKeyCodes.startsWith(new StringBuffer().append(smallestString).append(',').toString()) ||

                // .. or in the middle (..-key-..)
                listOfKeyCodes.indexOf(new StringBuffer().append(',').append(smallestString).append(',').toString()) >= 0 ||

                // .. or in the end (-key)
                listOfKeyCodes.endsWith(new StringBuffer().append(',').append(smallestString).toString())
                ) {
            return true;
        }

        // Then get the game action of the key
        smallestString = String.valueOf(MIDlet1.game.getGameAction(keyCode));

        // .. exact match
        if (listOfGameCodes.equals(smallestString) ||

                // .. or at the beginning of the list
                listOfGameCodes.startsWith(new StringBuffer().append(smallestString).append(',').toString()) ||

                // .. or in the middle (..-key-..)
                listOfGameCodes.indexOf(new StringBuffer().append(',').append(smallestString).append(',').toString()) >= 0 ||

                // .. or in the end (-key)
                listOfGameCodes.endsWith(new StringBuffer().append(',').append(smallestString).toString())
                ) {
            return true;
        }

        // The key hasn't been assigned to the action
        return false;
    }

    /**
     * strings[128] followed by the name for slide style 0, 1 or any other value.
     */
    public static final String getScreenModeName() {
        switch (Game.slideStyle) {
            case 0:
                return new StringBuffer().append(strings[128]).append(strings[129]).toString();
            case 1:
                return new StringBuffer().append(strings[128]).append(strings[130]).toString();
            default:
                return new StringBuffer().append(strings[128]).append(strings[131]).toString();
        }
    }

    /**
     * Writes every option in a fixed order that loadOptions reads back field by field, so both
     * must change together. saveGameState goes last and becomes loadOptions' return value; any
     * write error is ignored.
     */
    public static final void saveOptions(boolean saveGameState) {
        try {
            DataReader writer = RecordFileStream.open2("options.dat");
            writer.writeByte((byte) 62);  // options file marker
            writer.writeByte(Game.idleQuitMinutes);
            writer.writeByte(Game.breakMinutes);
            writer.writeByte(Game.lineGap);
            writer.writeByte(Game.codepage);
            writer.writeByte(Game.upperCase);
            writer.writeInt(Game.fontStyle);
            writer.writeByte(Game.textPalette);
            writer.writeByte(Game.linePalette);
            writer.writeByte(Game.backgroundPalette);
            writer.writeByte(Game.stripePalette);
            writer.writeByte(Game.backlightMinutes);
            writer.writeBoolean(Game.collapseSpaces);
            writer.writeBoolean(Game.trimSpaces);
            writer.writeBoolean(Game.stripCr);
            writer.writeBoolean(Game.hyphenate);
            writer.writeBoolean(Game.scrollbar);
            writer.writeByte(Game.statusPosition);
            // The path is stored as an int length followed by the bytes of the codec's encoding of
            // currentFile, with the count taken from currentFile's character length.
            writer.writeInt(Game.currentFile.length());
            writer.writeBytes(stringToBytes(MIDlet1.textCodec.encode(Game.currentFile)), 0, Game.currentFile.length());
            writer.writeBoolean(Game.invertColors);
            writer.writeBoolean(Game.extraTable);
            writer.writeBoolean(Game.indentLeft);
            writer.writeBoolean(Game.indentTop);
            writer.writeBoolean(Game.justify);
            writer.writeBoolean(Game.keepDots);
            writer.writeInt(Game.slideDelays[0]);
            writer.writeInt(Game.slideDelays[1]);
            writer.writeInt(Game.slideDelays[2]);
            writer.writeByte(Game.slideStyle);
            writer.writeByte(Game.rotation);
            writer.writeBoolean(saveGameState);
            writer.close();
        } catch (Exception e) {
        }
    }

    /**
     * Sets every option to its default first, so a missing file, a wrong marker or a read error
     * part-way keeps the defaults for every field not yet read. initFonts must have run, because
     * findFontIndex reads the font catalogue. Returns the resume flag written by saveOptions, or
     * false.
     */
    public static final boolean loadOptions() {

        Game.idleQuitMinutes = 10;
        Game.breakMinutes = 30;
        Game.justify = true;
        // customFontCount is used as a font index here, and the loaded fontStyle is checked with
        // findFontIndex, which matches style values, so index and style are treated as one number.
        Game.fontStyle = ReaderUtil.customFontCount;
        Game.textPalette = 0;   //black
        Game.linePalette = 0;
        Game.backgroundPalette = 1;   //white
        Game.stripePalette = 1;

        //low memory: use the small system font
        if (Runtime.getRuntime().totalMemory() < 300000) {
            Game.fontStyle = 5;
        }

        Game.lineGap = 1;
        Game.codepage = 0;
        Game.upperCase = 0;
        Game.backlightMinutes = 5;
        Game.collapseSpaces = true;
        Game.trimSpaces = true;
        Game.stripCr = true;
        Game.hyphenate = true;
        Game.scrollbar = true;
        Game.statusPosition = 2;
        Game.invertColors = false;
        Game.extraTable = false;
        Game.indentLeft = true;
        Game.indentTop = false;
        Game.keepDots = true;
        Game.slideDelays[0] = 1200;
        Game.slideDelays[1] = 900;
        Game.slideDelays[2] = 600;
        Game.currentFile = "resource2:res/book";

        boolean resume = false;

        try {
            DataReader reader = RecordFileStream.open2("options.dat");

            // A file that does not start with 62 is treated like a missing one.
            if (reader.readByte() != 62) {
                reader.close();
                throw new Exception();
            }

            Game.idleQuitMinutes = reader.readByte();
            // Out-of-range values fall back per field: idle quit 0 to 20 minutes, break 0 to 60,
            // line gap -2 to 3 (reset to 0), codepage 0 to 3 and upper case 0 or 1.
            if (Game.idleQuitMinutes < 0 || Game.idleQuitMinutes > 20) {
                Game.idleQuitMinutes = 10;
            }

            Game.breakMinutes = reader.readByte();
            if (Game.breakMinutes < 0 || Game.breakMinutes > 60) {
                Game.breakMinutes = 30;
            }

            Game.lineGap = reader.readByte();
            if (Game.lineGap < -2 || Game.lineGap > 3) {
                Game.lineGap = 0;
            }

            Game.codepage = reader.readByte();
            if (Game.codepage < 0 || Game.codepage > 3) {
                Game.codepage = 0;
            }
            Game.upperCase = reader.readByte();
            if (Game.upperCase < 0 || Game.upperCase > 1) {
                Game.upperCase = 0;
            }
            Game.fontStyle = reader.readInt();
            // A stored style that no longer matches a catalogue slot, for example after a custom
            // font was removed, returns to the default and clears invertColors.
            if (findFontIndex(Game.fontStyle) == -1) {
                Game.fontStyle = ReaderUtil.customFontCount;
                Game.invertColors = false;

            }

            Game.textPalette = reader.readByte();
            Game.linePalette = reader.readByte();
            Game.backgroundPalette = reader.readByte();
            Game.stripePalette = reader.readByte();
            Game.backlightMinutes = reader.readByte();
            Game.collapseSpaces = reader.readBoolean();
            Game.trimSpaces = reader.readBoolean();
            Game.stripCr = reader.readBoolean();
            Game.hyphenate = reader.readBoolean();
            Game.scrollbar = reader.readBoolean();
            Game.statusPosition = reader.readByte();

            //skip the stored book path
            {
                // The stored path is read only to move past it, for lengths 1 to 254; currentFile
                // keeps its default.
                int vl1 = reader.readInt();
                byte[] buffer1;
                if (vl1 > 0 && vl1 < 255) {
                    buffer1 = new byte[vl1];
                    reader.readBytes(buffer1, 0, buffer1.length);
                }
            }

            Game.invertColors = reader.readBoolean();
            Game.extraTable = reader.readBoolean();
            Game.indentLeft = reader.readBoolean();
            Game.indentTop = reader.readBoolean();
            Game.justify = reader.readBoolean();
            Game.keepDots = reader.readBoolean();


            for (int c = 0; c < 3; c++) {
                Game.slideDelays[c] = reader.readInt();
                // Delays below 100 ms are raised to 100; there is no upper limit.
                if (Game.slideDelays[c] < 100) {
                    Game.slideDelays[c] = 100;
                }
            }

            Game.slideStyle = reader.readByte();
            Game.rotation = reader.readByte();

            resume = reader.readBoolean();

            reader.close();
        } catch (Exception e) {
        }

        // Reading always restarts at the beginning of the text, whatever was saved.
        Game.currentPosition = 0;
        Game.displayPosition = 0;

        // The backlight stays on only when backlightMinutes is positive.
        setBacklight(Game.backlightMinutes > 0);
        return resume;
    }
}
