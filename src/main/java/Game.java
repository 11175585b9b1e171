/*
 * Shows a book one page at a time on a full-screen canvas and runs every menu, search, bookmark
 * and slideshow on a single worker thread. Key events on the UI thread only record a pendingAction
 * code, change a few states and signal wakeSignal. The worker's run loop then reads menuState and
 * menuSubState and does the drawing and loading that state calls for. Drawing goes into the shared
 * backBuffer while holding bufferLock, and paint copies that buffer to the screen turned by
 * appliedRotation. Startup has a fixed order: initScreen draws a splash and starts the worker in
 * state 4, which loads fonts and options and falls through into state 6 to open the book. Each
 * book has its own record with the current position, the furthest position, the codepage and five
 * bookmark slots.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class Game extends Canvas implements CommandListener, Runnable {
    /**
     * Index of the back row in the layout menu. showLayoutMenu sets it to 10 or 6, and sub-state 6
     * of the menu dispatch compares the selected row with it.
     */
    private byte layoutBackItem;
    /**
     * Row indexes of the options menu, recomputed by every showOptionsMenu call. lastItem is the
     * row count, and backlightItem is 127 when the backlight row is left out.
     */
    private static byte backlightItem;
    private static byte idleQuitItem;
    private static byte breakItem;
    private static byte backItem;
    private static byte lastItem;
    private static byte imageMode = 4;

    /**
     * Each glyph array holds a single byte code. The code draws it either with font.drawBytes at
     * length 1 or through ReaderUtil.bytesToString.
     */
    public static final byte[] upArrowGlyph = { -122 };
    public static final byte[] downArrowGlyph = { -121 };
    private static final byte[] checkGlyph = { -120 };
    private static final byte[] crossGlyph = { -119 };
    /**
     * Set once the splash has been painted. State 6 keeps the splash on screen until 2000 ms have
     * passed since this time and then sets it to 0. A 0 here later means the splash is over, so
     * reopening a file shows the loading message instead.
     */
    private long startTime;
    public static TextRenderer font;
    /**
     * The open book. When loadCurrentPage finds it null it calls openFile instead of returning to
     * the page.
     */
    public static DataReader reader = null;
    /**
     * Per-book record holding positions, codepage and bookmarks, opened from
     * DataReader.indexFileName(currentFile). Every read and write synchronizes on the store
     * itself.
     */
    private DataReader bookmarkStore = null;
    public static String currentFile = "";
    /**
     * Position of the current page in units where 128 make one page, so the page number shown is
     * currentPosition / 128 + 1; 300 shows as page 3.
     */
    public static int currentPosition;
    /**
     * Second position taken from bookView.offsets after each load. Forward turns and redraws of
     * the following page continue from it.
     */
    public static int displayPosition;
    /**
     * Furthest position reached. saveBookmarkPosition raises it, and restorePosition jumps back to
     * it.
     */
    public static int maxPosition;
    /**
     * Five bookmark slots. A value of 0 counts as empty, and the bookmark menu marks non-zero
     * slots with an asterisk.
     */
    private int[] savedPositions = new int[5];
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Shared off-screen frame. Every write to it and paint's read of it happen while holding
     * bufferLock, and setRotation replaces it with a new image of the rotated size.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static final Object bufferLock = new Object();
    /**
     * A page buffer borrowed from bookView through loadPage, used as the hatched background behind
     * the menus. drawFooter copies it back over the screen whenever a menu is redrawn.
     */
    private Image pageImage;
    private Graphics pageGraphics;
    private BufferedTextRenderer bookView = null;
    /**
     * Key code waiting for the worker: 1 up, 2 down, 3 select, 4 cancel, 5 statistics, 7 go to
     * page, 8 special action. keyPressed sets it and the run loop clears it once handled.
     */
    private byte pendingAction = 0;
    /**
     * Acceleration counter for held keys. A page turn moves by (scrollSpeed + 2) / 3 * 128, so
     * speed 0 adds no extra jump, speed 1 adds 128 and speed 4 adds 256.
     */
    private int scrollSpeed = 0;
    /**
     * Deadline 500 ms after the last up or down key. Once it has passed, both registerKeyRepeat
     * and the run loop reset scrollSpeed to 0.
     */
    private long lastRepeatTime = System.currentTimeMillis();
    /**
     * Set by an up or down key and cleared when a page turn starts. While a page is still loading,
     * handleNavigation uses it to restart the turn.
     */
    private boolean repeatPending;
    /**
     * Allows the strings[57] message after a page turn. Fast scrolling and slideshow pages clear
     * it so that message is not shown.
     */
    private boolean redrawPending = true;
    /**
     * Ends the run loop. It is static so the static quit can set it.
     */
    private static boolean stopRequested = false;
    /**
     * Lock object that serializes changes to menuState between the key thread and the worker,
     * around search cancel and file opening.
     */
    private Integer keyLock = new Integer(0);
    /**
     * Main state of the worker. 0 reading, 1 page forward, 3 menu, 4 startup, 6 open file, 10 page
     * back, 11 redraw, 12 statistics, 13 search, 14 halted after an error, 16 and 17 resume after
     * text input, 18 to 20 timed message before a menu or redraw.
     */
    public static int menuState;
    public static int menuSubState;
    /**
     * Row of the highlight within the visible window. The selected item is topIndex + cursorIndex.
     */
    public static int cursorIndex;
    public static int topIndex;
    /**
     * Last search progress value drawn. It starts at 255 so the first real progress value is
     * always drawn.
     */
    private int lastLineIndex;
    public static String[] menuItems;
    /**
     * Number of menu rows that fit, computed as (screenHeight - 11 - lineHeight) / (lineHeight +
     * 1). With a height of 160 and a line height of 8 that is 141 / 9 = 15 rows.
     */
    public static int visibleItems;
    /**
     * Set when a setting that affects layout changes. loadCurrentPage then prepares bookView again
     * and saves the record.
     */
    private boolean itemsChanged;
    /**
     * Index of the back row in the font menu, which is fontCount + 3.
     */
    private int closeIndex;
    /**
     * True when the bookmark menu was opened from the main menu rather than from reading.
     * confirmAction and returnToMenu use it to choose between the main menu and the page.
     */
    private boolean inSubMenu;
    private boolean selectionActive;
    /**
     * Last search query, and the position after which the next search starts. Repeating the same
     * query adds one to a non-zero offset so the same match is not found again.
     */
    private String searchText;
    private int searchOffset;
    /**
     * Time of the last key press. Page turns and search progress also update it, so they count as
     * activity.
     */
    public static long lastKeyTime = System.currentTimeMillis();
    /**
     * Time the current page load started. When the page appears, the load time is added to
     * slideshowEnd so loading does not shorten the page's display time.
     */
    private long pageStartTime;
    /**
     * Reset whenever the break interval is changed in the options menu.
     */
    public static long lastBreak = System.currentTimeMillis();
    /**
     * Deadline of a timed message. States 18 to 20 wait for it. In state 0, a non-zero deadline
     * that has passed triggers a redraw through state 11, which removes the message.
     */
    private long delayUntil = 0;
    /**
     * In state 0, the time at which the slideshow turns the next page. During an animated
     * transition it instead holds the animation's start time.
     */
    private long slideshowEnd = 0;
    /**
     * Next time state 0 redraws the status bar. drawStatusBar sets it 950 ms ahead, so the clock
     * and counters refresh about once a second.
     */
    private long nextInfoUpdate = System.currentTimeMillis();
    /**
     * 0 means no slideshow. Values 1 to 3 select the matching entry of slideDelays.
     */
    public static int slideMode = 0;
    public static byte idleQuitMinutes;
    public static byte breakMinutes;
    public static byte lineGap;
    public static boolean justify;
    public static byte upperCase;
    public static byte codepage;
    public static int fontStyle;
    public static byte backlightMinutes;
    public static boolean collapseSpaces;
    public static boolean trimSpaces;
    public static boolean stripCr;
    public static boolean hyphenate;
    public static boolean scrollbar;
    public static byte statusPosition;
    public static boolean invertColors;
    public static boolean indentLeft;
    public static boolean indentTop;
    public static boolean keepDots;
    public static boolean extraTable;
    /**
     * Per-line delay in milliseconds for each slideshow speed. A page is shown for delay ×
     * linesPerPage ms. The menu raises each delay in steps of 100 from 100 to 2000 and then wraps.
     */
    public static int[] slideDelays = new int[3];
    /**
     * Palette indexes from 0 to 15 for text, background, stripe and the rule drawn by the
     * line-reveal slideshow.
     */
    public static byte textPalette;
    public static byte backgroundPalette;
    public static byte stripePalette;
    public static byte linePalette;
    /**
     * Slideshow transition: 0 a plain page change, 1 scrolling the new page in from below, 2
     * revealing it line by line.
     */
    public static byte slideStyle = 0;
    /**
     * rotation is the chosen number of quarter turns. appliedRotation is the one the buffers were
     * built for; menus apply 0 while rotation keeps the reading setting.
     */
    public static byte rotation = 0;
    public static byte appliedRotation = 0;
    /**
     * Input widgets read and cleared by handleTextInput. inputType picks how the text is used: 0 a
     * page number, 4 a search query.
     */
    public static TextField textField;
    public static byte inputType;
    public static ChoiceGroup choiceGroup;
    public static int scrollPos = 0;
    public static long scrollTime = 0;
    private String statusText = "";
    /**
     * Thread that runs run(). destroy joins it before shutting bookView down.
     */
    private Thread worker = null;
    /**
     * quit only sets this and requests a repaint. paint then calls MIDlet1.quit after drawing the
     * frame, on the paint thread.
     */
    private static boolean pendingQuit = false;
    /**
     * Set after a fatal error alert is shown. When the canvas becomes visible again, showNotify
     * quits.
     */
    private boolean errorShown = false;
    /**
     * Set once the first page is ready. destroy deletes the crash marker and saves options only
     * after that.
     */
    private boolean started = false;
    /**
     * Screens at least 128 pixels wide get a larger popup, status bar, menu font and status-bar
     * spacing.
     */
    private boolean wideScreen;
    /**
     * x coordinate of the right edge of the white menu panel. valueOffset is the width of the area
     * at the right where footer labels are centred.
     */
    public static int panelX;
    public static int valueOffset;
    public static int statusBarHeight;
    /**
     * Scroll offset of the previous frame in the style-1 transition. The difference between frames
     * is how far the old content is shifted.
     */
    private static int lastSlideOffset;
    /**
     * Wakes the worker from its timed wait. Each state change signals it so the new state is
     * handled without waiting for the timeout.
     */
    private Signal wakeSignal = new Signal();
    /**
     * Result of the crash-marker check at startup. If a marker was found, state 4 forces fontStyle
     * 5.
     */
    private boolean crashFound;
    /**
     * Lets checkSizeChange compare the screen size only once, on the first reading pass.
     */
    private boolean layoutPending = true;

    public Game() {
    	super();
        try {
            // Any failure while building the screen or starting the worker becomes a fatal alert
            // through showError.
            initScreen();
            Display.getDisplay(MIDlet1.instance).setCurrent(this);
        }
        catch (Exception e1) {
            showError(e1.toString() + e1.getMessage());
        }
    }

    /**
     * Copies a finished page into the back buffer under its lock and repaints only that area.
     */
    private void drawPageAt(int dx, int dy, Image page) {
        synchronized (bufferLock) {
            // The clip is reset to the full screen first because the slideshow transitions leave a
            // narrow clip on backGraphics.
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.drawImage(page, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
        ReaderUtil.repaintRegion(dx, dy, page.getWidth(), page.getHeight());
    }

    private void initScreen() {
        // Draws the splash straight into the new back buffer and forces it on screen with repaint
        // and serviceRepaints before the slow loading starts. It then picks sizes from the screen
        // width and starts the worker in state 4.
        ReaderUtil.counter = 1;
        crashFound = RecordFileStream.checkCrashStore();
        ReaderUtil.collectGarbage();
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        wideScreen = screenWidth >= 128;
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        Font splashFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int height = splashFont.getHeight();
        backGraphics.setFont(splashFont);
        int lineGap = 2;
        int blockGap = 5;
        // Screens 70 pixels high or less drop the gaps so all four splash lines fit.
        if (screenHeight <= 70) {
            lineGap = 0;
            blockGap = 0;
        }
        // Centres two text lines vertically and moves them up by blockGap. With a height of 160, a
        // font height of 13 and lineGap 2, y = (160 - 30) / 2 - 5 = 60.
        int y = (screenHeight - (height + lineGap) * 2) / 2 - blockGap;
        backGraphics.drawString("ReadManiac", screenWidth / 2, y, Graphics.HCENTER | Graphics.BASELINE);
        y = y + (height + lineGap);
        backGraphics.drawString("Lite v.2.4", screenWidth / 2, y, Graphics.HCENTER | Graphics.BASELINE);
        y = y + (height + blockGap + lineGap);
        backGraphics.drawString(ReaderUtil.readProperty("BookTitle"), screenWidth / 2, y, Graphics.HCENTER | Graphics.BASELINE);
        backGraphics.drawString(ReaderUtil.readProperty("BookPart"), screenWidth / 2, y + (height + lineGap), Graphics.HCENTER | Graphics.BASELINE);
        backGraphics.setStrokeStyle(Graphics.DOTTED);
        // A dotted frame two pixels inside a solid outer frame.
        backGraphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        backGraphics.setStrokeStyle(Graphics.SOLID);
        backGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        repaint();
        serviceRepaints();
        // Taken after the splash is visible; state 6 measures its minimum two-second display from
        // here.
        startTime = System.currentTimeMillis();
        ReaderUtil.collectGarbage();
        MIDlet1.textCodec = new TextCodec();
        if (wideScreen) {
            ReaderUtil.popupWidth = 96;
            ReaderUtil.popupHeight = 12;
            statusBarHeight = 8;
        }
        else {
            ReaderUtil.popupWidth = 80;
            ReaderUtil.popupHeight = 11;
            statusBarHeight = 7;
        }
        // The worker's first pass loads the menu font, options and bookView in state 4.
        menuState = 4;
        wakeSignal.signal();
        // The calling thread runs at maximum priority and the worker at normal priority, so key
        // events are scheduled ahead of loading work.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        worker = new Thread(this);
        worker.start();
        worker.setPriority(Thread.NORM_PRIORITY);
    }

    private boolean xorFlag(boolean flag, int index) {
        // Returns flag inverted when the character at index in strings[118] is 'n'. This lets each
        // checkbox row's shown state be flipped by position in that string.
        return flag ^ ReaderUtil.strings[118].charAt(index) == 'n';
    }

    private void saveBookmarkPosition() {
        // Writes the current position at byte 1, right after the version byte. The furthest
        // position follows at byte 5 only when it has just been exceeded. The offsets match the
        // layout written by saveSettings, and failures are ignored.
        if (bookmarkStore == null) {
            return;
        }
        synchronized (bookmarkStore) {
            try {
                bookmarkStore.seek(1);
                bookmarkStore.writeInt(currentPosition);
                if (currentPosition > maxPosition) {
                    maxPosition = currentPosition;
                    bookmarkStore.writeInt(maxPosition);
                }
            }
            catch (Exception e1) {}
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // EXIT quits the application. OK and BACK come from the text input screen and are passed
        // on as confirmed and cancelled input.
        if (command.getCommandType() == Command.EXIT) {
            MIDlet1.quit();
            return;
        }
        if (command.getCommandType() == Command.OK) {
            handleTextInput(true);
            return;
        }
        if (command.getCommandType() == Command.BACK) {
            handleTextInput(false);
        }
    }

    protected final void keyRepeated(final int keyCode) {
        // A held key acts as repeated presses, so registerKeyRepeat sees them within its 500 ms
        // window and speeds up scrolling.
        keyPressed(keyCode);
        return;
    }

    private void registerKeyRepeat() {
        // Resets the speed when more than 500 ms have passed since the last up or down key, and
        // otherwise raises it by 1 + speed / 5. Quick repeats therefore give 0, 1, 2, 3, 4, 5, 7,
        // 9, 11, 14 and so on.
        this.repeatPending = true;
        if (System.currentTimeMillis() > this.lastRepeatTime) {
            this.scrollSpeed = 0;
        }
        else {
            this.scrollSpeed += 1 + this.scrollSpeed / 5;
        }
        this.lastRepeatTime = System.currentTimeMillis() + 500L;
    }

    private final void startSlideshow(final int slide) {
        // Pressing the key of the slideshow already running stops it. With the status bar hidden,
        // a message is shown and delayUntil makes state 0 redraw the page after a second to remove
        // it.
        if (slideMode == slide) {
            slideMode = 0;
            slideshowEnd = 0;
            if (statusPosition == 0) {
                ReaderUtil.showMessage(ReaderUtil.strings[28]);
                delayUntil = System.currentTimeMillis() + 1000L;
            }
            return;
        }
        if (slideMode == 0) {
            long remaining = 0;
        }
        else {
            long remaining = slideshowEnd - System.currentTimeMillis();
            if (remaining < 0L) {
                remaining = 0L;
            }
            long total = slideDelays[slide - 1] * BufferedTextRenderer.linesPerPage;
            if (total - remaining * total / (slideDelays[slideMode - 1] * BufferedTextRenderer.linesPerPage) < 0L) {
                long clamped = 0L;
            }
        }
        // Starts or switches to this speed. slideshowEnd is set to now, or one second later when a
        // message is shown, so state 0 turns the first page as soon as that time has passed.
        slideMode = slide;
        slideshowEnd = System.currentTimeMillis();
        if (statusPosition == 0) {
            ReaderUtil.showMessage(ReaderUtil.strings[29] + slide);
            slideshowEnd += 1000L;
        }
    }

    protected final void keyPressed(final int keyCode) {
        // Runs on the UI thread. It records the key time and backlight, maps the key to a
        // pendingAction code or an immediate state change, and always signals the worker at the
        // end.
        lastKeyTime = System.currentTimeMillis();
        ReaderUtil.setBacklight(backlightMinutes > 0);
        // While an animated slideshow runs, any key only stops it and is otherwise ignored.
        if (slideMode != 0 && slideStyle != 0) {
            slideMode = 0;
            pendingAction = 0;
            return;
        }
        // Only UP, DOWN, CANCEL and SELECT pass whether a menu (state 3) is open; the other
        // bindings are checked with false.
        final boolean inMenu = menuState == 3;
        if (ReaderUtil.isKeyBound("UP", keyCode, inMenu)) {
            pendingAction = 1;
            registerKeyRepeat();
        }
        else if (ReaderUtil.isKeyBound("DOWN", keyCode, inMenu)) {
            pendingAction = 2;
            registerKeyRepeat();
        }
        else if (ReaderUtil.isKeyBound("CANCEL", keyCode, inMenu)) {
            pendingAction = 4;
        }
        else if (ReaderUtil.isKeyBound("SELECT", keyCode, inMenu)) {
            pendingAction = 3;
        }
        else if (ReaderUtil.isKeyBound("STATISTICS", keyCode, false)) {
            pendingAction = 5;
        }
        else if (ReaderUtil.isKeyBound("GOTO", keyCode, false)) {
            pendingAction = 7;
        }
        else if (ReaderUtil.isKeyBound("SPECIALACTION", keyCode, false) && menuState == 3) {
            pendingAction = 8;
        }
        else if (ReaderUtil.isKeyBound("SLIDESHOW1", keyCode, false)) {
            startSlideshow(1);
        }
        else if (ReaderUtil.isKeyBound("SLIDESHOW2", keyCode, false)) {
            startSlideshow(2);
        }
        else if (ReaderUtil.isKeyBound("SLIDESHOW3", keyCode, false)) {
            startSlideshow(3);
        }
        else if (ReaderUtil.isKeyBound("SEARCH", keyCode, false)) {
            synchronized (keyLock) {
                // A search in progress (state 13, sub-state 1) is cancelled. The method waits for
                // bookView, returns to reading and clears the query, so the code below asks for a
                // new one.
                if (menuState == 13 && menuSubState == 1) {
                    bookView.waitIdle();
                    menuState = 0;
                    searchText = "";
                }
            }
            if (menuState == 0) {
                // With no earlier query, the bookmark menu is drawn as the screen behind the input
                // box, and a search prompt of type 4 is opened.
                if (searchText.equals("")) {
                    itemsChanged = false;
                    showBookmarkMenu(true);
                    pendingAction = 0;
                    ReaderUtil.showTextInput(ReaderUtil.strings[56], 0, searchText, (byte)4);
                }
                else {
                    // repeat the last search from the next match
                    menuState = 13;
                    menuSubState = 0;
                    wakeSignal.signal();
                    if (searchOffset > 0) {
                        ++searchOffset;
                    }
                    bookView.startSearch(searchText, searchOffset);
                }
            }
        }
        else if (ReaderUtil.isKeyBound("DELAYPAGE", keyCode, false)) {
            // Delays the next slideshow page by three seconds.
            slideshowEnd += 3000L;
        }
        else if (menuState == 0 && ReaderUtil.isKeyBound("ROTATE", keyCode, false)) {
            // Applies the next quarter turn at once; (rotation + 1) % 4 wraps 3 back to 0.
            // rotation then takes the applied value, and state 11 redraws the page in the new
            // orientation.
            setRotation((byte)((rotation + 1) % 4), false);
            rotation = appliedRotation;
            menuState = 11;
            menuSubState = 0;
            wakeSignal.signal();
        }
        wakeSignal.signal();
    }

    private void loadPage() {
        // Borrows the page buffer bookView picks for currentPosition as the drawing surface for
        // the menu background.
        final int slot = bookView.evict(currentPosition);
        pageImage = bookView.buffers[slot];
        pageGraphics = bookView.graphics[slot];
    }

    private void drawBackground() {
        // Menus are always drawn unrotated, and any pending timed redraw is cancelled. The method
        // fills a borrowed page buffer with a diagonal hatch, a white panel up to panelX with a
        // shadowed border, and two boxes at the rows where drawFooter centres its labels.
        setRotation((byte)0, false);
        delayUntil = 0;
        loadPage();
        pageGraphics.setClip(0, 0, screenWidth, screenHeight);
        ReaderUtil.fillImageColor(pageImage, pageGraphics, 0);
        pageGraphics.setGrayScale(255);
        // Diagonal strokes every 2 pixels across and 10 down. Starting the columns at -10 lets the
        // strokes reach the left edge.
        for (int row = 0; row < screenHeight + 10; row += 10) {
            for (int col = -10; col < screenWidth; col += 2) {
                pageGraphics.drawLine(col, row, col + 10, row + 10);
            }
        }
        pageGraphics.setGrayScale(255);
        pageGraphics.fillRect(2, 4, panelX - 2, screenHeight - 6);
        pageGraphics.fillRect(2, 2, panelX - 3, 2);
        pageGraphics.setGrayScale(0);
        pageGraphics.drawLine(2, 2, panelX - 2, 2);
        pageGraphics.drawLine(2, 2, 2, screenHeight - 3);
        pageGraphics.drawLine(2, screenHeight - 3, panelX - 5, screenHeight - 3);
        pageGraphics.drawLine(panelX - 2, 2, panelX - 2, screenHeight - 6);
        pageGraphics.drawLine(3, screenHeight - 2, panelX - 2, screenHeight - 2);
        pageGraphics.drawLine(panelX - 6, screenHeight - 2, panelX - 2, screenHeight - 6);
        pageGraphics.drawLine(panelX - 7, screenHeight - 2, panelX - 3, screenHeight - 6);
        pageGraphics.drawLine(panelX - 1, 4, panelX + 1, 4);
        pageGraphics.drawLine(panelX - 1, 5, panelX + 1, 5);
        pageGraphics.drawLine(panelX, 4, panelX, screenHeight - 5);
        pageGraphics.drawLine(panelX + 1, 4, panelX + 1, screenHeight - 5);
        pageGraphics.drawLine(panelX - 2, screenHeight - 2, panelX + 1, screenHeight - 5);
        pageGraphics.drawLine(panelX - 3, screenHeight - 2, panelX, screenHeight - 5);
        pageGraphics.drawLine(panelX - 4, screenHeight - 2, panelX - 1, screenHeight - 5);
        // These rows equal firstRow and secondRow in drawFooter, so the labels land inside these
        // boxes.
        ReaderUtil.drawScrollbar(pageGraphics, screenHeight - 15 - font.lineHeight * 2);
        ReaderUtil.drawScrollbar(pageGraphics, screenHeight - 9 - font.lineHeight);
    }

    private void drawFooter(final String title, final String firstLabel, final String secondLabel) {
        // Copies the menu background over the whole back buffer, erasing any earlier menu. It then
        // writes the two right-hand labels and the title, and inverts the title band.
        synchronized (bufferLock) {
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            final int firstRow = screenHeight - 15 - font.lineHeight * 2;
            final int secondRow = screenHeight - 9 - font.lineHeight;
            // Each label is centred in the valueOffset-wide area at the right. With a width of
            // 176, a valueOffset of 39 and a label 20 pixels wide, x = 176 - 2 - 19 - 10 = 145.
            font.drawString(backGraphics, screenWidth - 2 - valueOffset / 2 - font.measureString(firstLabel) / 2, firstRow + 2, firstLabel);
            font.drawString(backGraphics, screenWidth - 2 - valueOffset / 2 - font.measureString(secondLabel) / 2, secondRow + 2, secondLabel);
            font.drawString(backGraphics, 4, 4, title);
            ReaderUtil.drawInvertedRegion(3, 3, panelX - 5, font.lineHeight + 2, backBuffer, backGraphics);
        }
    }

    private void drawItems() {
        // Clears the list area inside the panel and draws rows from topIndex, each lineHeight + 1
        // pixels apart. Up and down arrows appear when more items lie above or below.
        synchronized (bufferLock) {
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.setGrayScale(255);
            backGraphics.fillRect(4, 12, panelX - 7, screenHeight - 18 + 1);
            backGraphics.fillRect(4, screenHeight - 5, panelX - 8, 1);
            backGraphics.fillRect(4, screenHeight - 4, panelX - 9, 1);
            // Stops at whichever comes first, the window size or the end of the list, so lists
            // shorter than the window draw without gaps.
            for (int i = 0; i < visibleItems && i + topIndex < menuItems.length; ++i) {
                font.drawString(backGraphics, 6, 8 + font.lineHeight + i * (font.lineHeight + 1), menuItems[i + topIndex]);
            }
            if (topIndex > 0) {
                font.drawBytes(backGraphics, panelX - 10, 8 + font.lineHeight, upArrowGlyph, 0, 1, false);
            }
            if (topIndex + visibleItems < menuItems.length) {
                font.drawBytes(backGraphics, panelX - 10, 8 + font.lineHeight + (font.lineHeight + 1) * (visibleItems - 1), downArrowGlyph, 0, 1, false);
            }
        }
        // The highlight is drawn after the rows, outside the buffer lock, and then the whole
        // screen is repainted.
        ReaderUtil.drawSelectionHighlight();
        ReaderUtil.repaintScreen();
    }

    private void moveCursor(final int index) {
        // The highlight is drawn once with the old cursorIndex and once with the new. Only three
        // rows around the cursor are repainted, starting one row above it. With a line height of 8
        // and cursor 2 that is y = 7 + 8 + 9 = 24, height 27.
        ReaderUtil.drawSelectionHighlight();
        cursorIndex = index;
        ReaderUtil.drawSelectionHighlight();
        ReaderUtil.repaintRegion(4, 7 + font.lineHeight + (font.lineHeight + 1) * (cursorIndex - 1), panelX - 7, (font.lineHeight + 1) * 3);
    }

    private void setMenu(final int subState, final String[] items, final int selected) {
        // Waits for bookView to finish before taking over the screen. If the selected item is
        // outside the window, topIndex shifts until it becomes the last visible row. With 5
        // visible rows and selected 7, that gives cursorIndex 4 and topIndex 3.
        bookView.waitIdle();
        menuState = 3;
        menuSubState = subState;
        menuItems = items;
        cursorIndex = selected;
        topIndex = 0;
        while (cursorIndex >= visibleItems) {
            --cursorIndex;
            ++topIndex;
        }
    }

    private void showMainMenu(final int selected) {
        // Enters state 3 and shows six rows. The main menu's sub-state 0 handler in run acts on
        // rows 0 to 5 in this order. Callers pass the row of the submenu being left so it stays
        // selected.
        bookView.waitIdle();
        menuState = 3;
        wakeSignal.signal();
        ReaderUtil.showInfo();
        final String[] array = new String[6];
        int count = 0;
        array[count++] = ReaderUtil.strings[124];
        array[count++] = ReaderUtil.strings[1];
        array[count++] = ReaderUtil.strings[2];
        array[count++] = ReaderUtil.strings[3];
        array[count++] = ReaderUtil.strings[4];
        array[count++] = ReaderUtil.strings[5];
        setMenu(0, array, selected);
        drawBackground();
        drawFooter(ReaderUtil.strings[6], ReaderUtil.strings[7], ReaderUtil.strings[8]);
        drawItems();
    }

    private void showOptionsMenu(final int selected) {
        // Draws over the pageImage left by the last drawBackground, so it is reached only from a
        // menu already on screen. Rows 0 to 4 open the submenus handled in sub-state 2.
        ReaderUtil.showInfo();
        // the zoom item only exists when the backlight can be controlled
        if (MIDlet1.backlight.isSupported()) {
            // With backlight support the backlight row sits at index 5 and the list has 9 rows.
            // Without it, the later rows move up by one and the list has 8 rows.
            backlightItem = 5;
            idleQuitItem = 6;
            breakItem = 7;
            backItem = 8;
            lastItem = 9;
        }
        else {
            backlightItem = 127;
            idleQuitItem = 5;
            breakItem = 6;
            backItem = 7;
            lastItem = 8;
        }
        final String[] array = new String[lastItem];
        array[0] = ReaderUtil.strings[12];
        array[1] = ReaderUtil.strings[13];
        array[2] = ReaderUtil.strings[15];
        array[3] = ReaderUtil.strings[14];
        array[4] = ReaderUtil.strings[83];
        if (MIDlet1.backlight.isSupported()) {
            // A value of 0 shows the strings[89] label in place of a number. The idle-quit and
            // break rows below follow the same rule.
            if (backlightMinutes != 0) {
                array[backlightItem] = ReaderUtil.strings[16] + backlightMinutes;
            }
            else {
                array[backlightItem] = ReaderUtil.strings[16] + ReaderUtil.strings[89];
            }
        }
        if (idleQuitMinutes != 0) {
            array[idleQuitItem] = ReaderUtil.strings[17] + idleQuitMinutes;
        }
        else {
            array[idleQuitItem] = ReaderUtil.strings[17] + ReaderUtil.strings[89];
        }
        if (breakMinutes != 0) {
            array[breakItem] = ReaderUtil.strings[18] + breakMinutes;
        }
        else {
            array[breakItem] = ReaderUtil.strings[18] + ReaderUtil.strings[89];
        }
        array[backItem] = ReaderUtil.strings[4];
        setMenu(2, array, selected);
        drawFooter(ReaderUtil.strings[26], ReaderUtil.strings[7], ReaderUtil.strings[8]);
        drawItems();
    }

    private void showSlideshowMenu(final int selected) {
        // Rows 0 to 2 show each slideshow speed with its delay, row 3 the transition style, and
        // row 4 is back.
        ReaderUtil.showInfo();
        final String[] array = new String[5];
        for (int i = 0; i < 3; ++i) {
            array[i] = ReaderUtil.strings[80] + (i + 1) + ReaderUtil.strings[81] + slideDelays[i];
        }
        array[3] = ReaderUtil.getScreenModeName();
        array[4] = ReaderUtil.strings[4];
        setMenu(8, array, selected);
        drawFooter(ReaderUtil.strings[82], ReaderUtil.strings[7], ReaderUtil.strings[8]);
        drawItems();
    }

    private void showBookmarkMenu(final boolean fromReader) {
        // Opened from reading, it first waits for bookView, enters menu state 3 and draws the
        // background. Opened from the main menu, that background is already there.
        if (fromReader) {
            bookView.waitIdle();
            menuState = 3;
            wakeSignal.signal();
            drawBackground();
        }
        ReaderUtil.showInfo();
        // Remembers where the menu came from, for confirmAction and returnToMenu.
        inSubMenu = !fromReader;
        final String[] array = new String[9];
        array[0] = ReaderUtil.strings[19];
        array[1] = ReaderUtil.strings[20];
        // Rows 2 to 6 are bookmark slots 0 to 4. Row 7 jumps to the furthest position and row 8 is
        // back; the menu always opens at row 0.
        for (int i = 0; i < 5; ++i) {
            final int number = i + 1;
            if (savedPositions[i] != 0) {
                array[i + 2] = ReaderUtil.strings[21] + number + "*";
            }
            else {
                array[i + 2] = ReaderUtil.strings[21] + number;
            }
        }
        array[7] = ReaderUtil.strings[22];
        array[8] = ReaderUtil.strings[4];
        setMenu(3, array, 0);
        drawFooter(ReaderUtil.strings[23], ReaderUtil.strings[24], ReaderUtil.strings[25]);
        drawItems();
    }

    private void showFormattingMenu() {
        // Each checkbox row's shown state passes through xorFlag with its own index from 2 to 7.
        // Row 5 shows the lineGap number.
        ReaderUtil.showInfo();
        final String[] array = new String[8];
        array[0] = ReaderUtil.withSuffix(ReaderUtil.strings[36], xorFlag(collapseSpaces, 2));
        array[1] = ReaderUtil.withSuffix(ReaderUtil.strings[37], xorFlag(trimSpaces, 3));
        array[2] = ReaderUtil.withSuffix(ReaderUtil.strings[38], xorFlag(stripCr, 4));
        array[3] = ReaderUtil.withSuffix(ReaderUtil.strings[39], xorFlag(hyphenate, 5));
        array[4] = ReaderUtil.withSuffix(ReaderUtil.strings[40], xorFlag(justify, 6));
        array[5] = ReaderUtil.strings[41] + lineGap;
        array[6] = ReaderUtil.withSuffix(ReaderUtil.strings[42], xorFlag(keepDots, 7));
        array[7] = ReaderUtil.strings[4];
        setMenu(5, array, 0);
        drawFooter(ReaderUtil.strings[43], ReaderUtil.strings[7], ReaderUtil.strings[8]);
        drawItems();
    }

    private void showLayoutMenu(final int selected) {
        // Row 1 cycles statusPosition in the dispatch but takes its label from getFontLabel. Row 5
        // shows the rotation in degrees, so 3 shows 270.
        ReaderUtil.showInfo();
        int itemCount;
        if (ReaderUtil.hasColorDisplay) {
            // layoutBackItem is the index of the back row. It is 10 with a colour display, where rows 6
            // to 9 are colour pickers, and 6 otherwise.
            layoutBackItem = 10;
            itemCount = layoutBackItem + 1;
        }
        else {
            layoutBackItem = 6;
            itemCount = layoutBackItem + 1;
        }
        final String[] array = new String[itemCount];
        array[0] = ReaderUtil.withSuffix(ReaderUtil.strings[44], xorFlag(scrollbar, 8));
        array[1] = ReaderUtil.getFontLabel();
        array[2] = ReaderUtil.withSuffix(ReaderUtil.strings[46] + ReaderUtil.bytesToString(checkGlyph, 0, 1), indentLeft);
        array[3] = ReaderUtil.withSuffix(ReaderUtil.strings[46] + ReaderUtil.bytesToString(downArrowGlyph, 0, 1), indentTop);
        array[4] = ReaderUtil.withSuffix(ReaderUtil.strings[47], xorFlag(invertColors, 9));
        array[5] = ReaderUtil.strings[125] + rotation * 90;
        if (ReaderUtil.hasColorDisplay) {
            array[6] = ReaderUtil.strings[121];
            array[7] = ReaderUtil.strings[122];
            array[8] = ReaderUtil.strings[126];
            array[9] = ReaderUtil.strings[132];
        }
        array[layoutBackItem] = ReaderUtil.strings[4];
        setMenu(6, array, selected);
        drawFooter(ReaderUtil.strings[48], ReaderUtil.strings[7], ReaderUtil.strings[8]);
        drawItems();
    }

    private void showFontMenu() {
        ReaderUtil.showInfo();
        // Rows 0 and 1 are toggles, row 2 a separator, rows 3 onward one per font, and the last
        // row is back, giving fontCount + 4 rows.
        final String[] array = new String[ReaderUtil.fontCount + 1 + 3];
        array[0] = ReaderUtil.withSuffix(ReaderUtil.strings[99], xorFlag(upperCase != 0, 0));
        array[1] = ReaderUtil.withSuffix(ReaderUtil.strings[108], xorFlag(!extraTable, 1));
        array[2] = "-----------";
        // If no font's style matches fontStyle, the menu opens at row 0.
        int selected = 0;
        // With the name "res\big.fnt", nameStart is the index after the backslash and dotIndex the
        // index of the dot, so the row reads "big".
        for (int i = 0; i < ReaderUtil.fontCount; ++i) {
            // show the file name without directory and extension
            int dotIndex = ReaderUtil.fontNames[i].indexOf(".", 0);
            if (dotIndex < 0) {
                dotIndex = ReaderUtil.fontNames[i].length();
            }
            int nameStart = ReaderUtil.fontNames[i].lastIndexOf('\\');
            if (nameStart < 0) {
                nameStart = 0;
            }
            else {
                ++nameStart;
            }
            array[i + 3] = ReaderUtil.fontNames[i].substring(nameStart, dotIndex);
            // The row of the font matching fontStyle is preselected.
            if (ReaderUtil.fontStyles[i] == fontStyle) {
                selected = i + 3;
            }
        }
        array[ReaderUtil.fontCount + 3] = ReaderUtil.strings[4];
        closeIndex = ReaderUtil.fontCount + 3;
        setMenu(4, array, selected);
        drawFooter(ReaderUtil.strings[49], ReaderUtil.strings[7], ReaderUtil.strings[8]);
        drawItems();
    }

    private void showCodepageMenu() {
        // Opens with the row of the current codepage selected. codepage is kept within 0 to 3, and
        // row 4 is back.
        ReaderUtil.showInfo();
        final String[] array = new String[5];
        array[0] = ReaderUtil.strings[94];
        array[1] = ReaderUtil.strings[95];
        array[2] = ReaderUtil.strings[96];
        array[3] = ReaderUtil.strings[97];
        array[4] = ReaderUtil.strings[4];
        setMenu(7, array, codepage);
        drawFooter(ReaderUtil.strings[27], ReaderUtil.strings[7], ReaderUtil.strings[8]);
        drawItems();
    }

    private void updateItem(final int index, final String text) {
        // Replaces one row's text and redraws the list. The highlight is drawn once before the
        // change and again inside drawItems.
        ReaderUtil.drawSelectionHighlight();
        menuItems[index] = text;
        drawItems();
    }

    private boolean loadCurrentPage() {
        // Prepares a return from the menus to reading. It re-applies the reading rotation and
        // rebuilds the font only when the layout settings differ from bookView's. It returns false
        // when no book is open, after starting openFile, so callers switch to state 11 only on
        // true.
        setRotation(rotation, false);
        ReaderUtil.showInfo();
        pageImage = null;
        pageGraphics = null;
        TextRenderer textRenderer = null;
        int bgColor;
        int fgColor;
        // invertColors swaps the foreground and background colours.
        if (invertColors) {
            bgColor = ReaderUtil.palette[textPalette];
            fgColor = ReaderUtil.palette[backgroundPalette];
        }
        else {
            fgColor = ReaderUtil.palette[textPalette];
            bgColor = ReaderUtil.palette[backgroundPalette];
        }
        // the font is rebuilt only when the layout settings changed
        layoutCheck: {
            // The current layout is kept when fontStyle equals its hash and the two charsets,
            // grayScale, extraTable and, for mode 0 only, both colours all match. Any difference
            // releases bookView and creates a new renderer.
            if (fontStyle == bookView.layout.hash && bookView.layout.primaryCharset == codepage && bookView.layout.secondaryCharset == upperCase && bookView.layout.grayScale == invertColors && bookView.layout.extraTable == extraTable) {
                final byte mode = bookView.layout.mode;
                if (mode != 0 || bookView.layout.fgColor == fgColor && bookView.layout.bgColor == bgColor) {
                    break layoutCheck;
                }
            }
            ReaderUtil.showMessage(ReaderUtil.strings[50]);
            bookView.release();
            textRenderer = ReaderUtil.createFont(ReaderUtil.findFontIndex(fontStyle), upperCase, codepage);
            itemsChanged = true;
        }
        // A toggle that only sets itemsChanged leaves textRenderer null here, and that null is
        // what goes to prepare. Either way the book record is written.
        if (itemsChanged) {
            try {
                bookView.prepare(textRenderer);
            }
            catch (Exception ex) {}
            saveSettings();
        }
        ReaderUtil.saveOptions(false);
        if (reader == null) {
            openFile("");
            return false;
        }
        return true;
    }

    private boolean isActionKey() {
        // Select, cancel and statistics all count as an abort during page loading and search.
        return pendingAction == 3 || pendingAction == 4 || pendingAction == 5;
    }

    private void handleNavigation() {
        // Called while bookView is still loading. A new up or down key cancels the load and
        // restarts the turn in that direction one step faster, so repeated presses skip further.
        if (repeatPending) {
            bookView.cancelLoad();
            menuSubState = 0;
            repeatPending = false;
            if (pendingAction == 2) {
                menuState = 1;
            }
            if (pendingAction == 1) {
                menuState = 10;
            }
            ++scrollSpeed;
        }
        // Select, cancel or statistics during a load cancel it. They record the position being
        // loaded as maxPosition, reset both positions to 0 and redraw from the start.
        if (isActionKey()) {
            ReaderUtil.showMessage(ReaderUtil.strings[115]);
            pendingAction = 0;
            bookView.cancelLoad();
            menuSubState = 0;
            menuState = 11;
            scrollSpeed = 0;
            lastRepeatTime = System.currentTimeMillis();
            maxPosition = displayPosition;
            currentPosition = 0;
            displayPosition = 0;
        }
    }

    /**
     * Colour changes are allowed only for fontStyle 5 to 8. Otherwise a message is held for 2
     * s, and state 20 reopens the options menu at row 6.
     */
    private boolean checkUnlocked() {
        if (fontStyle >= 5 && fontStyle <= 8) {
            return true;
        }
        ReaderUtil.showMessage(ReaderUtil.strings[123]);
        delayUntil = System.currentTimeMillis() + 2000L;
        menuState = 20;
        return false;
    }

    private final void checkSizeChange() {
        // Runs at most once, from the first pass in state 0. For rotations 1 and 3, screenWidth
        // holds the canvas height, so both checks compare the stored height against getHeight. A
        // mismatch forces new buffers and a redraw.
        if (!layoutPending) {
            return;
        }
        layoutPending = false;
        boolean changed = false;
        if ((rotation == 0 || rotation == 2) && screenHeight != getHeight()) {
            changed = true;
        }
        if ((rotation == 1 || rotation == 3) && screenWidth != getHeight()) {
            changed = true;
        }
        if (changed) {
            setRotation(rotation, true);
            menuState = 11;
            menuSubState = 0;
            wakeSignal.signal();
        }
    }

    public final void run() {
        // One pass per wake-up. It waits up to 100 ms in statistics, 20 ms during scroll
        // transitions, 100 ms during line reveals and 500 ms otherwise. It then reads the state
        // under keyLock and handles it; reading states turning a page drop through to the
        // page-turning code after the switch.
        while (!stopRequested) {
            if (menuState == 12) {
                wakeSignal.waitForSignal(100L);
            }
            else if (slideStyle != 0 && slideMode != 0) {
                if (slideStyle == 1) {
                    wakeSignal.waitForSignal(20L);
                }
                else {
                    wakeSignal.waitForSignal(100L);
                }
            }
            else {
                wakeSignal.waitForSignal(500L);
            }
            // Expires the key-repeat acceleration when no up or down key came within 500 ms.
            if (System.currentTimeMillis() > lastRepeatTime) {
                scrollSpeed = 0;
            }
            try {
                int state;
                synchronized (keyLock) {
                    state = menuState;
                }
                // Any state other than reading, turning or redrawing stops the slideshow.
                if (state != 0 && state != 1 && state != 11 && state != 10) {
                    slideMode = 0;
                }
                switch (state) {
                    case 0: {
                        // A timed message whose deadline has passed is cleared by a redraw in
                        // state 11.
                        if (delayUntil != 0 && delayUntil < System.currentTimeMillis()) {
                            menuState = 11;
                            menuSubState = 0;
                            wakeSignal.signal();
                            delayUntil = 0;
                            continue;
                        }
                        // A slideshow page is due, so a forward turn starts and the next deadline
                        // is set a full page time ahead.
                        if (slideMode != 0 && slideshowEnd != 0 && slideshowEnd < System.currentTimeMillis()) {
                            menuState = 1;
                            menuSubState = 0;
                            wakeSignal.signal();
                            refreshSlideTimer();
                            continue;
                        }
                        // Redraws the status bar at the top or bottom of the frame once
                        // nextInfoUpdate has passed.
                        if (nextInfoUpdate < System.currentTimeMillis() && statusPosition != 0) {
                            if (statusPosition == 1) {
                                synchronized (bufferLock) {
                                    drawStatusBar(backBuffer, backGraphics, 0);
                                }
                            }
                            else {
                                synchronized (bufferLock) {
                                    drawStatusBar(backBuffer, backGraphics, screenHeight - statusBarHeight);
                                }
                            }
                            ReaderUtil.repaintScreen();
                        }
                        switch (pendingAction) {
                            case 1: {
                                refreshSlideTimer();
                                // Going back from position 0 does nothing.
                                if (currentPosition > 0) {
                                    menuState = 10;
                                    menuSubState = 0;
                                    wakeSignal.signal();
                                }
                                pendingAction = 0;
                                break;
                            }
                            case 2: {
                                refreshSlideTimer();
                                menuState = 1;
                                menuSubState = 0;
                                wakeSignal.signal();
                                pendingAction = 0;
                                break;
                            }
                            case 3: {
                                itemsChanged = false;
                                showMainMenu(0);
                                pendingAction = 0;
                                break;
                            }
                            case 4: {
                                itemsChanged = false;
                                showBookmarkMenu(true);
                                pendingAction = 0;
                                break;
                            }
                            case 5: {
                                menuState = 12;
                                wakeSignal.signal();
                                pendingAction = 0;
                                break;
                            }
                            case 7: {
                                showBookmarkMenu(true);
                                pendingAction = 0;
                                // The go-to prompt is prefilled with the current page number,
                                // currentPosition / 128 + 1, so 300 gives 3.
                                ReaderUtil.showTextInput(ReaderUtil.strings[55], 2, String.valueOf(currentPosition / 128 + 1), (byte)0);
                                break;
                            }
                        }
                        // Only after the key handling, the one-time size check and ReaderUtil's
                        // timers run.
                        checkSizeChange();
                        ReaderUtil.checkTimers();
                        continue;
                    }
                    // Page forward and back leave the switch and go to the page-turning code below
                    // it.
                    case 1:
                    case 10: {
                        break;
                    }
                    case 3: {
                        switch (pendingAction) {
                            case 1: {
                                // Moves the highlight up inside the window. At the top of the
                                // window it scrolls up a whole page and keeps the highlight on the
                                // item just above. At the first item it wraps to the last.
                                if (cursorIndex > 0) {
                                    moveCursor(cursorIndex - 1);
                                }
                                else if (topIndex > 0) {
                                    --topIndex;
                                    // With 5 visible rows, cursor 0 and topIndex 7, the first
                                    // decrement and four loop steps give topIndex 2 and
                                    // cursorIndex 4, which selects item 6.
                                    for (int i = 0; i < visibleItems - 1 && topIndex > 0; ++i) {
                                        --topIndex;
                                        ++cursorIndex;
                                    }
                                    drawItems();
                                }
                                else {
                                    // wrap around to the last page
                                    topIndex = menuItems.length - visibleItems;
                                    if (topIndex < 0) {
                                        topIndex = 0;
                                    }
                                    cursorIndex = visibleItems - 1;
                                    if (cursorIndex > menuItems.length - 1) {
                                        cursorIndex = menuItems.length - 1;
                                    }
                                    drawItems();
                                }
                                pendingAction = 0;
                                break;
                            }
                            case 2: {
                                // The mirror of the up key. At the bottom of the window it pages
                                // down and keeps the highlight on the next item, and after the
                                // last item it wraps to the top. With 5 rows, 12 items, topIndex 0
                                // and cursor 4, it ends at topIndex 5, cursor 0, item 5.
                                if (cursorIndex < visibleItems - 1) {
                                    if (cursorIndex + topIndex < menuItems.length - 1) {
                                        moveCursor(cursorIndex + 1);
                                    }
                                    else {
                                        topIndex = 0;
                                        cursorIndex = 0;
                                        drawItems();
                                    }
                                }
                                else if (topIndex + cursorIndex < menuItems.length - 1) {
                                    ++topIndex;
                                    for (int j = 0; j < visibleItems - 1 && topIndex < menuItems.length - visibleItems; ++j) {
                                        ++topIndex;
                                        --cursorIndex;
                                    }
                                    drawItems();
                                }
                                else {
                                    topIndex = 0;
                                    cursorIndex = 0;
                                    drawItems();
                                }
                                pendingAction = 0;
                                break;
                            }
                            // In a menu, the statistics key acts like select.
                            case 3:
                            case 5: {
                                switch (menuSubState) {
                                    // Main menu rows: 0 opens the bundled book, 1 options, 2
                                    // bookmarks, 3 help, 4 resume reading, 5 quit.
                                    case 0: {
                                        switch (topIndex + cursorIndex) {
                                            case 0: {
                                                openFile("resource2:res/book");
                                                break;
                                            }
                                            case 1: {
                                                showOptionsMenu(0);
                                                break;
                                            }
                                            case 2: {
                                                showBookmarkMenu(false);
                                                break;
                                            }
                                            case 3: {
                                                // The current settings are applied before the help
                                                // file replaces the open book.
                                                loadCurrentPage();
                                                openFile("resource:res/rmhelp.txt");
                                                break;
                                            }
                                            case 4: {
                                                if (loadCurrentPage()) {
                                                    menuState = 11;
                                                    menuSubState = 0;
                                                    wakeSignal.signal();
                                                }
                                                break;
                                            }
                                            case 5: {
                                                quit();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 2: {
                                        // Rows 0 to 4 are fixed submenus. The remaining rows are
                                        // matched against the row indexes that showOptionsMenu set
                                        // for this device.
                                        final byte item = (byte)(topIndex + cursorIndex);
                                        switch (topIndex + cursorIndex) {
                                            case 0: {
                                                showFontMenu();
                                                break;
                                            }
                                            case 1: {
                                                showFormattingMenu();
                                                break;
                                            }
                                            case 2: {
                                                showLayoutMenu(0);
                                                break;
                                            }
                                            case 3: {
                                                showCodepageMenu();
                                                break;
                                            }
                                            case 4: {
                                                showSlideshowMenu(0);
                                                break;
                                            }
                                            default: {
                                                // Without backlight support backlightItem is 127, an
                                                // index no row can have, so this branch cannot
                                                // match.
                                                if (item == backlightItem) {
                                                    // The new backlight setting takes effect at once
                                                    // through setBacklight.
                                                    ++backlightMinutes;
                                                    // backlightMinutes cycles from 0 to 5. A value of 0 is
                                                    // shown with the off label.
                                                    if (backlightMinutes > 5) {
                                                        backlightMinutes = 0;
                                                    }
                                                    if (MIDlet1.backlight.isSupported()) {
                                                        if (backlightMinutes != 0) {
                                                            updateItem(backlightItem, ReaderUtil.strings[16] + backlightMinutes);
                                                        }
                                                        else {
                                                            updateItem(backlightItem, ReaderUtil.strings[16] + ReaderUtil.strings[89]);
                                                        }
                                                    }
                                                    ReaderUtil.setBacklight(backlightMinutes > 0);
                                                    break;
                                                }
                                                if (item == idleQuitItem) {
                                                    // idleQuitMinutes cycles 0, 5, 10, 15, 20 and back to 0.
                                                    idleQuitMinutes += 5;
                                                    if (idleQuitMinutes > 20) {
                                                        idleQuitMinutes = 0;
                                                    }
                                                    if (idleQuitMinutes != 0) {
                                                        updateItem(idleQuitItem, ReaderUtil.strings[17] + idleQuitMinutes);
                                                        break;
                                                    }
                                                    updateItem(idleQuitItem, ReaderUtil.strings[17] + ReaderUtil.strings[89]);
                                                    break;
                                                }
                                                if (item == breakItem) {
                                                    // Changing the break interval also restarts the
                                                    // interval from now.
                                                    lastBreak = System.currentTimeMillis();
                                                    // breakMinutes cycles from 0 to 60 in steps of 10.
                                                    breakMinutes += 10;
                                                    if (breakMinutes > 60) {
                                                        breakMinutes = 0;
                                                    }
                                                    if (breakMinutes != 0) {
                                                        updateItem(breakItem, ReaderUtil.strings[18] + breakMinutes);
                                                        break;
                                                    }
                                                    updateItem(breakItem, ReaderUtil.strings[18] + ReaderUtil.strings[89]);
                                                    break;
                                                }
                                                if (item == backItem) {
                                                    // Back returns to the main menu with its options row
                                                    // selected.
                                                    showMainMenu(1);
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 3: {
                                        // Bookmark menu rows.
                                        switch (topIndex + cursorIndex) {
                                            case 0: {
                                                // The go-to prompt here is prefilled from
                                                // displayPosition rather than currentPosition.
                                                ReaderUtil.showTextInput(ReaderUtil.strings[55], 2, String.valueOf(displayPosition / 128 + 1), (byte)0);
                                                break;
                                            }
                                            case 1: {
                                                ReaderUtil.showTextInput(ReaderUtil.strings[56], 4, searchText, (byte)4);
                                                break;
                                            }
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6: {
                                                // Select on a slot row saves the current position
                                                // into slot row - 2 and goes back to reading.
                                                storeBookmark(topIndex + cursorIndex - 2);
                                                if (loadCurrentPage()) {
                                                    menuState = 11;
                                                    menuSubState = 0;
                                                    wakeSignal.signal();
                                                }
                                                break;
                                            }
                                            case 7: {
                                                // This jumps to the furthest position without
                                                // passing through loadCurrentPage first.
                                                restorePosition();
                                                break;
                                            }
                                            case 8: {
                                                showMainMenu(2);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 4: {
                                        // Font menu rows. Rows 0 and 1 toggle and mark the layout
                                        // as changed, row 2 is the separator and does nothing, and
                                        // the remaining rows pick a font or close.
                                        switch (topIndex + cursorIndex) {
                                            case 0: {
                                                if (upperCase != 0) {
                                                    upperCase = 0;
                                                }
                                                else {
                                                    upperCase = 1;
                                                }
                                                updateItem(0, ReaderUtil.withSuffix(ReaderUtil.strings[99], xorFlag(upperCase != 0, 0)));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 1: {
                                                extraTable = !extraTable;
                                                updateItem(1, ReaderUtil.withSuffix(ReaderUtil.strings[108], xorFlag(!extraTable, 1)));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 2: {
                                                break;
                                            }
                                            default: {
                                                if (topIndex + cursorIndex == closeIndex) {
                                                    showOptionsMenu(0);
                                                    break;
                                                }
                                                // Font rows start at row 3, so the table index is
                                                // the row minus 3. Choosing a font whose
                                                // fontAvailable entry is false also clears invertColors.
                                                fontStyle = ReaderUtil.fontStyles[topIndex + cursorIndex - 3];
                                                invertColors &= ReaderUtil.fontAvailable[topIndex + cursorIndex - 3];
                                                // Returns to the options menu at row 0; the new font
                                                // is built when loadCurrentPage next runs.
                                                showOptionsMenu(0);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 5: {
                                        // Formatting toggles. Each one flips its flag, relabels
                                        // its row and sets itemsChanged so the book is laid out
                                        // again.
                                        switch (topIndex + cursorIndex) {
                                            case 0: {
                                                collapseSpaces = !collapseSpaces;
                                                updateItem(0, ReaderUtil.withSuffix(ReaderUtil.strings[36], xorFlag(collapseSpaces, 2)));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 1: {
                                                trimSpaces = !trimSpaces;
                                                updateItem(1, ReaderUtil.withSuffix(ReaderUtil.strings[37], xorFlag(trimSpaces, 3)));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 2: {
                                                stripCr = !stripCr;
                                                updateItem(2, ReaderUtil.withSuffix(ReaderUtil.strings[38], xorFlag(stripCr, 4)));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 3: {
                                                hyphenate = !hyphenate;
                                                updateItem(3, ReaderUtil.withSuffix(ReaderUtil.strings[39], xorFlag(hyphenate, 5)));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 4: {
                                                justify = !justify;
                                                updateItem(4, ReaderUtil.withSuffix(ReaderUtil.strings[40], xorFlag(justify, 6)));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 5: {
                                                ++lineGap;
                                                // lineGap cycles from -2 to 3.
                                                if (lineGap > 3) {
                                                    // Going past 3 wraps back to -2.
                                                    lineGap = -2;
                                                }
                                                updateItem(5, ReaderUtil.strings[41] + lineGap);
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 6: {
                                                keepDots = !keepDots;
                                                updateItem(6, ReaderUtil.withSuffix(ReaderUtil.strings[42], xorFlag(keepDots, 7)));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 7: {
                                                showOptionsMenu(1);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 6: {
                                        // The back row is tested first because its index depends
                                        // on the colour display.
                                        if (topIndex + cursorIndex == layoutBackItem) {
                                            showOptionsMenu(2);
                                            break;
                                        }
                                        switch (topIndex + cursorIndex) {
                                            case 0: {
                                                scrollbar = !scrollbar;
                                                updateItem(0, ReaderUtil.withSuffix(ReaderUtil.strings[44], xorFlag(scrollbar, 8)));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 1: {
                                                ++statusPosition;
                                                // statusPosition cycles 0, 1, 2: 0 hides the bar, 1
                                                // draws it at the top and 2 at the bottom.
                                                if (statusPosition > 2) {
                                                    statusPosition = 0;
                                                }
                                                updateItem(1, ReaderUtil.getFontLabel());
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 2: {
                                                indentLeft = !indentLeft;
                                                updateItem(2, ReaderUtil.withSuffix(ReaderUtil.strings[46] + ReaderUtil.bytesToString(checkGlyph, 0, 1), indentLeft));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 3: {
                                                indentTop = !indentTop;
                                                updateItem(3, ReaderUtil.withSuffix(ReaderUtil.strings[46] + ReaderUtil.bytesToString(downArrowGlyph, 0, 1), indentTop));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 4: {
                                                // invertColors can only change while the current font's
                                                // padded flag is set. Otherwise a message shows for
                                                // 2 s, and state 18 then reopens this menu at row 4.
                                                if (!font.padded) {
                                                    ReaderUtil.showMessage(ReaderUtil.strings[120]);
                                                    delayUntil = System.currentTimeMillis() + 2000L;
                                                    menuState = 18;
                                                    break;
                                                }
                                                invertColors = !invertColors;
                                                updateItem(4, ReaderUtil.withSuffix(ReaderUtil.strings[47], xorFlag(invertColors, 9)));
                                                itemsChanged = true;
                                                break;
                                            }
                                            case 5: {
                                                // Only the label changes here; loadCurrentPage
                                                // applies the new rotation when reading resumes.
                                                rotation = (byte)((rotation + 1) % 4);
                                                updateItem(5, ReaderUtil.strings[125] + rotation * 90);
                                                break;
                                            }
                                            case 6: {
                                                if (6 == layoutBackItem || !checkUnlocked()) {
                                                    break;
                                                }
                                                ++textPalette;
                                                // Palette indexes wrap from 15 back to 0.
                                                if (textPalette >= 16) {
                                                    textPalette = 0;
                                                }
                                                drawItems();
                                                break;
                                            }
                                            case 7: {
                                                if (checkUnlocked()) {
                                                    ++backgroundPalette;
                                                    if (backgroundPalette >= 16) {
                                                        backgroundPalette = 0;
                                                    }
                                                    // Changing the background also resets the stripe
                                                    // colour to the same index.
                                                    stripePalette = backgroundPalette;
                                                    drawItems();
                                                }
                                                break;
                                            }
                                            case 8: {
                                                if (checkUnlocked()) {
                                                    // The stripe colour cannot change while invertColors
                                                    // is on.
                                                    if (!invertColors) {
                                                        ++stripePalette;
                                                        if (stripePalette >= 16) {
                                                            stripePalette = 0;
                                                        }
                                                        drawItems();
                                                        // After a stripe colour change bookView's line index
                                                        // is reset.
                                                        bookView.resetLineIndex();
                                                    }
                                                    else {
                                                        ReaderUtil.showMessage(ReaderUtil.strings[127]);
                                                        delayUntil = System.currentTimeMillis() + 2000L;
                                                        menuState = 20;
                                                    }
                                                }
                                                break;
                                            }
                                            case 9: {
                                                // linePalette is the colour of the rule drawn under
                                                // the revealed lines in slideshow style 2.
                                                ++linePalette;
                                                if (linePalette >= 16) {
                                                    linePalette = 0;
                                                }
                                                drawItems();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    case 7: {
                                        // Rows 0 to 3 set codepage and row 4 is back.
                                        // loadSettings also keeps codepage within 0..3.
                                        if (topIndex + cursorIndex < 4) {
                                            // Choosing a codepage marks the layout changed, and
                                            // any row, back included, returns to options row 3.
                                            codepage = (byte)(topIndex + cursorIndex);
                                            itemsChanged = true;
                                        }
                                        showOptionsMenu(3);
                                        break;
                                    }
                                    case 8: {
                                        int slide = topIndex + cursorIndex;
                                        if (slide < 3) {
                                            // Delays step by 100 and wrap past 2000 back to 100,
                                            // so 2000 becomes 100.
                                            slideDelays[slide] += 100;
                                            if (slideDelays[slide] > 2000) {
                                                slideDelays[slide] = 100;
                                            }
                                            updateItem(slide, ReaderUtil.strings[80] + (slide + 1) + ReaderUtil.strings[81] + slideDelays[slide]);
                                            break;
                                        }
                                        if (slide == 3) {
                                            // Transition style cycles 0, 1, 2.
                                            ++slideStyle;
                                            if (slideStyle > 2) {
                                                slideStyle = 0;
                                            }
                                            updateItem(3, ReaderUtil.getScreenModeName());
                                            break;
                                        }
                                        // The back row returns to options row 4.
                                        showOptionsMenu(4);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                // Cancel in a menu usually goes one level up.
                                switch (menuSubState) {
                                    case 0: {
                                        // Cancel in the main menu returns to the page.
                                        if (loadCurrentPage()) {
                                            menuState = 11;
                                            menuSubState = 0;
                                            wakeSignal.signal();
                                        }
                                        break;
                                    }
                                    case 2: {
                                        showMainMenu(1);
                                        break;
                                    }
                                    case 3: {
                                        if (selectionActive) {
                                            confirmAction();
                                            break;
                                        }
                                        // Cancel on a slot row jumps to that bookmark, the reverse
                                        // of select, which stores it. Cancel on row 7 jumps to the
                                        // furthest position, and on other rows leaves the menu
                                        // through confirmAction.
                                        if (topIndex + cursorIndex >= 2 && topIndex + cursorIndex <= 6) {
                                            if (loadCurrentPage()) {
                                                restoreBookmark(topIndex + cursorIndex - 2);
                                            }
                                        }
                                        else if (topIndex + cursorIndex == 7) {
                                            if (loadCurrentPage()) {
                                                restorePosition();
                                            }
                                        }
                                        else {
                                            confirmAction();
                                        }
                                        break;
                                    }
                                    // Submenus return to the options row that opened them: font 0,
                                    // formatting 1, layout 2, codepage 3, slideshow 4.
                                    case 4: {
                                        showOptionsMenu(0);
                                        break;
                                    }
                                    case 5: {
                                        showOptionsMenu(1);
                                        break;
                                    }
                                    case 6: {
                                        showOptionsMenu(2);
                                        break;
                                    }
                                    case 7: {
                                        showOptionsMenu(3);
                                        break;
                                    }
                                    case 8: {
                                        showOptionsMenu(4);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        // Every menu key is consumed, including codes that no branch above
                        // handles.
                        pendingAction = 0;
                        ReaderUtil.checkTimers();
                        continue;
                    }
                    case 4: {
                        // Startup: loads the menu font sized to the screen, places the menu panel,
                        // loads options and creates bookView. No break follows, so the same pass
                        // continues into state 6 with sub-state 0.
                        if (wideScreen) {
                            font = new BitmapFont("resource:res/" + ReaderUtil.strings[86] + ".fnt", (byte)0, false, (byte)0, false);
                            panelX = screenWidth - 38 - 7;
                            valueOffset = 39;
                        }
                        else {
                            font = new BitmapFont("resource:res/" + ReaderUtil.strings[84] + ".fnt", (byte)0, false, (byte)0, false);
                            panelX = screenWidth - 38;
                            valueOffset = 32;
                        }
                        // Same formula as in setRotation, computed here because the menu font is
                        // only now known.
                        visibleItems = (screenHeight - 11 - font.lineHeight) / (font.lineHeight + 1);
                        ReaderUtil.collectGarbage();
                        ReaderUtil.initFonts(font);
                        if (ReaderUtil.loadOptions()) {}
                        // A crash marker found at startup forces fontStyle 5.
                        if (crashFound) {
                            fontStyle = 5;
                        }
                        ReaderUtil.collectGarbage();
                        bookView = new BufferedTextRenderer(screenWidth, screenHeight);
                        menuState = 6;
                        menuSubState = 0;
                        wakeSignal.signal();
                    }
                    case 6: {
                        switch (menuSubState) {
                            // Opens currentFile and falls back to the bundled no-file text when
                            // opening fails. It then opens the book's record, loads its settings
                            // and starts laying out with the chosen font. Sub-state 1 waits until
                            // that layout is done.
                            case 0: {
                                // startTime is already 0 when a file is opened from the menus, so
                                // the loading message is shown only then and not over the splash.
                                if (startTime == 0) {
                                    ReaderUtil.showMessage(ReaderUtil.strings[51]);
                                }
                                ReaderUtil.collectGarbage();
                                searchText = "";
                                ReaderUtil.saveOptions(true);
                                reader = null;
                                bookmarkStore = null;
                                ReaderUtil.collectGarbage();
                                try {
                                    reader = DataReader.open(currentFile);
                                }
                                catch (Exception ex2) {
                                    currentFile = "resource:res/nofile.txt";
                                    reader = DataReader.open(currentFile);
                                }
                                bookmarkStore = RecordFileStream.open2(DataReader.indexFileName(currentFile));
                                loadSettings();
                                ReaderUtil.collectGarbage();
                                bookView.prepare(ReaderUtil.createFont(ReaderUtil.findFontIndex(fontStyle), upperCase, codepage));
                                menuSubState = 1;
                                break;
                            }
                            case 1: {
                                break;
                            }
                            default: {
                                continue;
                            }
                        }
                        // Once the first layout is ready, startup is marked complete and the page
                        // is drawn through state 11.
                        if (bookView.isIdle()) {
                            ReaderUtil.saveOptions(false);
                            started = true;
                            menuState = 11;
                            menuSubState = 0;
                            wakeSignal.signal();
                            // keep the splash screen visible for at least two seconds
                            if (startTime != 0) {
                                while (System.currentTimeMillis() - startTime < 2000L) {}
                                startTime = 0;
                            }
                        }
                        // Re-applies the reading rotation on each pass, after the unrotated
                        // splash.
                        setRotation(rotation, false);
                        continue;
                    }
                    case 11: {
                        // If a fallback font was used, a message stays for 2 s in state 19 before
                        // the redraw. Otherwise redraw leaves the switch for the page-turning
                        // code.
                        if (ReaderUtil.usingFallbackFont) {
                            ReaderUtil.usingFallbackFont = false;
                            ReaderUtil.showMessage(ReaderUtil.strings[119]);
                            delayUntil = System.currentTimeMillis() + 2000L;
                            menuState = 19;
                            continue;
                        }
                        break;
                    }
                    case 12: {
                        // Statistics stay on screen, redrawn every 100 ms, until any key maps to
                        // an action.
                        if (pendingAction != 0) {
                            pendingAction = 0;
                            menuState = 11;
                            menuSubState = 0;
                            wakeSignal.signal();
                            continue;
                        }
                        ReaderUtil.drawSplash();
                        ReaderUtil.checkTimers();
                        continue;
                    }
                    case 13: {
                        lastKeyTime = System.currentTimeMillis();
                        switch (menuSubState) {
                            // Search runs in bookView. Sub-state 0 shows the searching message,
                            // and sub-state 1 polls every half second, redrawing the progress bar
                            // only when its value changes.
                            case 0: {
                                ReaderUtil.showMessage(ReaderUtil.strings[59]);
                                menuSubState = 1;
                                lastLineIndex = 255;
                                continue;
                            }
                            case 1: {
                                if (bookView.isIdle()) {
                                    menuSubState = 2;
                                    // A negative searchPosition means no match. The next search
                                    // then starts from the beginning, and a message shows for a
                                    // second before the redraw.
                                    if (bookView.searchPosition < 0) {
                                        searchOffset = 0;
                                        ReaderUtil.showMessage(ReaderUtil.strings[60]);
                                        ReaderUtil.sleepMillis(1000);
                                        menuState = 11;
                                        menuSubState = 0;
                                        wakeSignal.signal();
                                        continue;
                                    }
                                    // On a match, the page jumps to it and the offset is kept, so
                                    // a repeated search continues after it.
                                    searchOffset = bookView.searchPosition;
                                    currentPosition = bookView.searchPosition;
                                    menuState = 11;
                                    menuSubState = 0;
                                    wakeSignal.signal();
                                    continue;
                                }
                                if (lastLineIndex != BufferedTextRenderer.searchProgress) {
                                    ReaderUtil.drawProgressBar(BufferedTextRenderer.searchProgress, -1, 0);
                                    lastLineIndex = BufferedTextRenderer.searchProgress;
                                }
                                ReaderUtil.sleepMillis(500);
                                synchronized (keyLock) {
                                    // Select, cancel or statistics during the search stop it. The
                                    // check runs under keyLock so it cannot interleave with the
                                    // cancel in keyPressed.
                                    if (menuState == 13 && isActionKey()) {
                                        bookView.waitIdle();
                                        menuState = 11;
                                        menuSubState = 0;
                                        wakeSignal.signal();
                                        pendingAction = 0;
                                    }
                                }
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    case 16: {
                        // State 16 follows a confirmed page number. The settings are applied on
                        // the worker, not the UI thread, before the redraw.
                        if (loadCurrentPage()) {
                            menuState = 11;
                            menuSubState = 0;
                            wakeSignal.signal();
                        }
                        continue;
                    }
                    case 17: {
                        // State 17 follows a confirmed query. After the settings are applied,
                        // search starts in state 13.
                        if (loadCurrentPage()) {
                            menuState = 13;
                            menuSubState = 0;
                            wakeSignal.signal();
                            bookView.startSearch(searchText, searchOffset);
                        }
                        continue;
                    }
                    case 18: {
                        // States 18 and 20 reopen the layout menu at row 4 or row 6 once their
                        // message has been shown for its time.
                        if (delayUntil <= System.currentTimeMillis()) {
                            showLayoutMenu(4);
                            pendingAction = 0;
                        }
                        continue;
                    }
                    case 19: {
                        if (delayUntil <= System.currentTimeMillis()) {
                            menuState = 11;
                        }
                        continue;
                    }
                    case 20: {
                        if (delayUntil <= System.currentTimeMillis()) {
                            showLayoutMenu(6);
                            pendingAction = 0;
                        }
                        continue;
                    }
                    // States without work, such as 14 after a fatal error, only keep the loop
                    // waiting.
                    default: {
                        continue;
                    }
                }
                // page turning: states 1 (forward), 10 (back) and 11 (redraw)
                delayUntil = 0;
                lastKeyTime = System.currentTimeMillis();
                switch (menuSubState) {
                    case 0: {
                        repeatPending = false;
                        pageStartTime = System.currentTimeMillis();
                        // Extra jump for fast scrolling, in whole pages of 128. Speed 4 gives (4 +
                        // 2) / 3 * 128 = 256.
                        int step = (scrollSpeed + 2) / 3 * 128;
                        switch (menuState) {
                            case 1: {
                                currentPosition += step;
                                displayPosition += step;
                                // Forward jumps clamp both positions to the book length, and
                                // backward jumps clamp them at 0.
                                if (displayPosition > reader.length) {
                                    displayPosition = reader.length;
                                }
                                if (currentPosition > reader.length) {
                                    currentPosition = reader.length;
                                }
                                // During fast scrolling the page number is shown as a message, and
                                // the "page ready" announcement is suppressed.
                                if (scrollSpeed != 0) {
                                    ReaderUtil.showMessage(ReaderUtil.strings[57] + (currentPosition / 128 + 1));
                                    redrawPending = false;
                                }
                                break;
                            }
                            case 10: {
                                currentPosition -= step;
                                displayPosition -= step;
                                if (currentPosition < 0) {
                                    currentPosition = 0;
                                }
                                if (displayPosition < 0) {
                                    displayPosition = 0;
                                }
                                if (scrollSpeed != 0) {
                                    ReaderUtil.showMessage(ReaderUtil.strings[57] + (displayPosition / 128 + 1));
                                    redrawPending = false;
                                }
                                break;
                            }
                        }
                        menuSubState = 1;
                        // A load still in progress is cancelled before the new one is requested.
                        if (!bookView.isIdle()) {
                            bookView.cancelLoad();
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        if (bookView.isIdle()) {
                            // Takes the positions of the page just laid out from bookView's
                            // current buffer, and draws the status bar into that buffer so it is
                            // part of the page image.
                            currentPosition = bookView.lineNumbers[bookView.bufferIndex];
                            displayPosition = bookView.offsets[bookView.bufferIndex];
                            if (statusPosition != 0) {
                                bookView.graphics[bookView.bufferIndex].setClip(0, 0, screenWidth, screenHeight);
                                if (statusPosition == 1) {
                                    drawStatusBar(bookView.buffers[bookView.bufferIndex], bookView.graphics[bookView.bufferIndex], 0);
                                }
                                else {
                                    drawStatusBar(bookView.buffers[bookView.bufferIndex], bookView.graphics[bookView.bufferIndex], screenHeight - statusBarHeight);
                                }
                            }
                            // Animated slideshows go to sub-state 3, with slideshowEnd marking
                            // when the animation started.
                            if (slideMode > 0 && slideStyle >= 1) {
                                menuSubState = 3;
                                slideshowEnd = System.currentTimeMillis();
                                lastSlideOffset = 0;
                                continue;
                            }
                            drawPageAt(0, 0, bookView.buffers[bookView.bufferIndex]);
                            // After the page is on screen, its position is saved. bookView is then
                            // asked for the next line again from the new positions, in the
                            // direction of travel, before reading resumes in state 0.
                            saveBookmarkPosition();
                            switch (menuState) {
                                case 1:
                                case 11: {
                                    bookView.requestNextLine(displayPosition);
                                    break;
                                }
                                case 10: {
                                    bookView.requestPrevLine(currentPosition);
                                    break;
                                }
                            }
                            menuState = 0;
                            pendingAction = 0;
                            wakeSignal.signal();
                            redrawPending = true;
                            // The time spent loading is added to the slideshow deadline so it does
                            // not shorten the page's display time.
                            slideshowEnd += System.currentTimeMillis() - pageStartTime;
                            continue;
                        }
                        // While loading, the reader's mark drives the progress bar when it is not
                        // negative. A newly pressed key may restart or abort the load.
                        final int mark = reader.getMark();
                        if (mark >= 0) {
                            ReaderUtil.drawProgressBar(mark, -1, 0);
                        }
                        handleNavigation();
                        continue;
                    }
                    case 3: {
                        // A key press has stopped the slideshow during the animation, so the
                        // finished page is shown at once.
                        if (slideMode == 0) {
                            synchronized (bufferLock) {
                                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                                backGraphics.drawImage(bookView.buffers[bookView.bufferIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            ReaderUtil.repaintScreen();
                            menuState = 0;
                            menuSubState = 0;
                            wakeSignal.signal();
                            slideMode = 0;
                            continue;
                        }
                        boolean finished = false;
                        if (slideStyle == 1) {
                            // scroll the new page in from the bottom
                            int top = 0;
                            int areaHeight = screenHeight;
                            int areaWidth = screenWidth;
                            // The animated area leaves out the top row when indentTop is on, the
                            // status bar when shown, and two right-hand columns when scrollbar is
                            // on.
                            if (indentTop) {
                                --areaHeight;
                                ++top;
                            }
                            if (statusPosition != 0) {
                                areaHeight -= statusBarHeight;
                            }
                            if (statusPosition == 1) {
                                top += statusBarHeight;
                            }
                            if (scrollbar) {
                                areaWidth -= 2;
                            }
                            final int elapsed = (int)(System.currentTimeMillis() - slideshowEnd);
                            final int mode = slideMode;
                            if (mode == 0) {
                                continue;
                            }
                            // The scroll spans one full page time. With areaHeight 160, a delay of
                            // 100 and 16 lines per page (1600 ms), 400 ms gives offset 40. The
                            // value is clamped to 0..areaHeight.
                            int offset = areaHeight * elapsed / (slideDelays[mode - 1] * BufferedTextRenderer.linesPerPage);
                            if (offset < 0) {
                                offset = 0;
                            }
                            if (offset > areaHeight) {
                                offset = areaHeight;
                            }
                            final int delta = offset - lastSlideOffset;
                            lastSlideOffset = offset;
                            if (offset <= 0) {
                                continue;
                            }
                            synchronized (bufferLock) {
                                backGraphics.setClip(0, top, areaWidth, areaHeight);
                                // Shifts the old content up by the growth since the last frame, by
                                // drawing the back buffer onto itself. Then draws the bottom
                                // offset pixels of the animated area from the new page, shifted up
                                // by the status bar height when the bar is at the top.
                                backGraphics.drawImage(backBuffer, 0, -delta, Graphics.TOP | Graphics.LEFT);
                                int statusOffset = 0;
                                if (statusPosition == 1) {
                                    statusOffset = statusBarHeight;
                                }
                                final int clipTop = top + areaHeight - offset;
                                backGraphics.setClip(0, clipTop, areaWidth, top + areaHeight - clipTop);
                                backGraphics.drawImage(bookView.buffers[bookView.bufferIndex], 0, top + areaHeight - offset - statusOffset, Graphics.TOP | Graphics.LEFT);
                            }
                            ReaderUtil.repaintRegion(0, 0, screenWidth, screenHeight);
                            // The transition ends once the new page fills the whole area.
                            finished = (offset == areaHeight);
                        }
                        if (slideStyle == 2) {
                            // reveal the new page line by line
                            final int mode = slideMode;
                            if (mode == 0) {
                                continue;
                            }
                            // One more line appears per delay. 250 ms with a delay of 100 gives 3
                            // lines, so with line height 10 and lineGap 1 the bottom lies at 3 *
                            // 11 + 1 = 34.
                            final int lines = (int)(System.currentTimeMillis() - slideshowEnd) / slideDelays[mode - 1] + 1;
                            // Each line takes the layout line height plus lineGap pixels, and
                            // lineGap can be as low as -2. One pixel is added, one more when
                            // indentTop is on, and the status bar height when the bar is at the top.
                            int lineBottom = lines * (bookView.layout.lineHeight + lineGap) + 1;
                            if (indentTop) {
                                ++lineBottom;
                            }
                            if (statusPosition == 1) {
                                lineBottom += statusBarHeight;
                            }
                            synchronized (bufferLock) {
                                backGraphics.setClip(0, 0, screenWidth, lineBottom);
                                backGraphics.drawImage(bookView.buffers[bookView.bufferIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
                                backGraphics.setColor(ReaderUtil.palette[linePalette]);
                                // A rule in linePalette marks the edge of the revealed part.
                                backGraphics.drawLine(0, lineBottom - 1, screenWidth, lineBottom - 1);
                            }
                            ReaderUtil.repaintScreen();
                            // The reveal is finished once linesPerPage lines or more are shown.
                            finished = (lines >= BufferedTextRenderer.linesPerPage);
                        }
                        if (finished) {
                            synchronized (bufferLock) {
                                // The whole new page is copied at the end, which also covers areas
                                // the animation left out. Setting slideshowEnd to now makes state
                                // 0's due check start the next turn on a following pass, since the
                                // animation itself took the page's display time.
                                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                                backGraphics.drawImage(bookView.buffers[bookView.bufferIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            menuState = 0;
                            menuSubState = 0;
                            wakeSignal.signal();
                            slideshowEnd = System.currentTimeMillis();
                            saveBookmarkPosition();
                            redrawPending = false;
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
                // The "page ready" message appears only for a plain turn that actually requested a
                // line outside a slideshow; sub-state 2 then shows the page.
                boolean announce = redrawPending && slideMode == 0;
                if (bookView.isIdle()) {
                    menuSubState = 2;
                    wakeSignal.signal();
                    boolean nextLine = false;
                    switch (menuState) {
                        case 1: {
                            nextLine = bookView.requestNextLine(displayPosition);
                            break;
                        }
                        case 10: {
                            nextLine = bookView.requestPrevLine(currentPosition);
                            break;
                        }
                        case 11: {
                            displayPosition = currentPosition;
                            nextLine = bookView.requestNextLine(currentPosition);
                            break;
                        }
                    }
                    if (!nextLine) {
                        announce = false;
                    }
                }
                else {
                    // A load is still running, so new keys may restart or abort it.
                    handleNavigation();
                }
                if (announce) {
                    ReaderUtil.showMessage(ReaderUtil.strings[57]);
                }
                redrawPending = false;
            }
            catch (Exception ex) {
                showError(ex.toString() + "\n" + ex.getMessage());
            }
        }
    }

    private void saveSettings() {
        // The record is written from byte 0: version byte at 0, current position at 1, furthest
        // position at 5, codepage at 9 and the five slots from 10 to 29. saveBookmarkPosition
        // relies on these offsets. Write failures are ignored.
        if (bookmarkStore == null) {
            return;
        }
        synchronized (bookmarkStore) {
            try {
                // The record order must match loadSettings: version byte, current position,
                // furthest position, codepage byte, then the five bookmark slots.
                bookmarkStore.seek(0);
                // 50 marks the record layout version
                bookmarkStore.writeByte((byte)50);
                bookmarkStore.writeInt(currentPosition);
                bookmarkStore.writeInt(maxPosition);
                bookmarkStore.writeByte(codepage);
                bookmarkStore.writeInt(savedPositions[0]);
                bookmarkStore.writeInt(savedPositions[1]);
                bookmarkStore.writeInt(savedPositions[2]);
                bookmarkStore.writeInt(savedPositions[3]);
                bookmarkStore.writeInt(savedPositions[4]);
            }
            catch (Exception ex) {}
        }
    }

    private void loadSettings() {
        // Starts from empty slots and position 0. A resource book also starts with codepage 0
        // unless its record holds another value.
        savedPositions[0] = 0;
        savedPositions[1] = 0;
        savedPositions[2] = 0;
        savedPositions[3] = 0;
        savedPositions[4] = 0;
        currentPosition = 0;
        maxPosition = 0;
        // Bundled resource books start with codepage 0 unless their record holds another value.
        if (ResourceOpener.isResource(currentFile)) {
            codepage = 0;
        }
        if (bookmarkStore == null) {
            return;
        }
        synchronized (bookmarkStore) {
            try {
                bookmarkStore.seek(0);
                // A record without version byte 50 jumps to the catch and keeps the defaults. A
                // failure partway through keeps the values read up to that point.
                if (bookmarkStore.readByte() != 50) {
                    throw new Exception();
                }
                currentPosition = bookmarkStore.readInt();
                if (currentPosition < 0) {
                    currentPosition = 0;
                }
                maxPosition = bookmarkStore.readInt();
                // A codepage outside 0 to 3 falls back to 0, the range of the codepage menu.
                codepage = bookmarkStore.readByte();
                if (codepage < 0 || codepage > 3) {
                    codepage = 0;
                }
                savedPositions[0] = bookmarkStore.readInt();
                savedPositions[1] = bookmarkStore.readInt();
                savedPositions[2] = bookmarkStore.readInt();
                savedPositions[3] = bookmarkStore.readInt();
                savedPositions[4] = bookmarkStore.readInt();
            }
            catch (Exception ex) {}
        }
        // The record is always written back, so a missing or older record ends up in the current
        // layout.
        saveSettings();
    }

    private void openFile(final String fileName) {
        // Waits for bookView before closing the current book and record, so no load is still
        // reading from them. The new file is then opened by the worker in state 6, and the state
        // is set under keyLock.
        ReaderUtil.showInfo();
        if (reader != null) {
            bookView.waitIdle();
            reader.close();
            bookmarkStore.close();
            reader = null;
            bookmarkStore = null;
        }
        Game.currentFile = fileName;
        synchronized (keyLock) {
            menuState = 6;
            menuSubState = 0;
            wakeSignal.signal();
        }
    }

    private void storeBookmark(final int slot) {
        try {
            // Slot indexes 0 to 4 come from bookmark rows 2 to 6, and the record is saved at once.
            savedPositions[slot] = currentPosition;
        }
        catch (Exception ex) {}
        saveSettings();
    }

    private void restoreBookmark(final int slot) {
        // An empty slot holds 0, so it jumps to the start of the book.
        currentPosition = savedPositions[slot];
        menuState = 11;
        menuSubState = 0;
        wakeSignal.signal();
    }

    private void restorePosition() {
        try {
            currentPosition = maxPosition;
            menuState = 11;
            menuSubState = 0;
            wakeSignal.signal();
        }
        catch (Exception ex) {}
    }

    private void confirmAction() {
        // From the main menu the bookmark menu returns there with row 2 selected; from reading it
        // applies the settings and redraws the page.
        if (inSubMenu) {
            showMainMenu(2);
        }
        else if (loadCurrentPage()) {
            setRotation(rotation, false);
            menuState = 11;
            menuSubState = 0;
            wakeSignal.signal();
        }
    }

    private final void returnToMenu() {
        if (inSubMenu) {
            // After an input box opened from the main menu, the bookmark menu still in the back
            // buffer is repainted and menu handling resumes. Otherwise the page is redrawn.
            menuState = 3;
            repaint();
        }
        else if (loadCurrentPage()) {
            menuState = 11;
            menuSubState = 0;
            wakeSignal.signal();
        }
    }

    private void handleTextInput(final boolean confirmed) {
        // Runs on the UI thread when the input screen is confirmed or cancelled. It switches back
        // to the game canvas and hands any heavy work to the worker through states 16 and 17.
        String text;
        if (textField != null) {
            text = textField.getString();
            text.trim();
        }
        else {
            text = null;
        }
        Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.game);
        textField = null;
        if (confirmed && choiceGroup != null) {
            choiceGroup.isSelected(0);
            if (choiceGroup.size() > 1) {
                choiceGroup.isSelected(1);
            }
        }
        choiceGroup = null;
        lastKeyTime = System.currentTimeMillis();
        switch (inputType) {
            case 0: {
                if (confirmed) {
                    try {
                        // Page n becomes position (n - 1) * 128, so "3" gives 256 and "0" gives
                        // -128, which clamps to 0. Text that is not a number throws and returns to
                        // the menu or page.
                        currentPosition = (Integer.valueOf(text).intValue() - 1) * 128;
                        if (currentPosition < 0) {
                            currentPosition = 0;
                        }
                        menuState = 16;
                        wakeSignal.signal();
                        break;
                    }
                    catch (Exception ex) {
                        returnToMenu();
                        break;
                    }
                }
                returnToMenu();
                break;
            }
            case 4: {
                final String query = text.trim();
                if (!confirmed || query.equals("")) {
                    returnToMenu();
                    break;
                }
                // A new query searches from the start. The same query again continues one position
                // after the last match.
                if (!searchText.equals(query)) {
                    searchOffset = 0;
                }
                else if (searchOffset > 0) {
                    ++searchOffset;
                }
                searchText = query;
                menuState = 17;
                wakeSignal.signal();
                break;
            }
        }
    }

    private void showError(final String message) {
        // The alert adds ReaderUtil.counter and the state/sub-state pair to the message. State 14
        // then leaves the worker idle, and showNotify quits once the alert is dismissed.
        try {
            final String withPhase = message + ",phase:" + ReaderUtil.counter;
            final String details = withPhase + ",task:" + menuState + '/' + menuSubState;
            final Alert alert = new Alert("Fatal error", details, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(MIDlet1.instance).setCurrent(alert, this);
            errorShown = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        menuState = 14;
        wakeSignal.signal();
    }

    public static final void quit() {
        // Only sets flags; the repaint makes paint call MIDlet1.quit after drawing, and the run
        // loop stops on stopRequested.
        pendingQuit = true;
        stopRequested = true;
        MIDlet1.game.repaint();
    }

    public final void destroy() {
        // The crash marker is deleted and options saved only after a full startup. The worker is
        // stopped and joined before bookView shuts down, so the loop cannot touch it afterwards,
        // and the files close last.
        if (started) {
            RecordFileStream.deleteCrashStore();
            ReaderUtil.saveOptions(false);
        }
        if (worker != null) {
            stopRequested = true;
            try {
                wakeSignal.signal();
                worker.join();
            }
            catch (Exception ex) {}
        }
        if (bookView != null) {
            bookView.waitIdle();
            bookView.shutdown();
            bookView = null;
        }
        if (reader != null) {
            reader.close();
        }
        if (bookmarkStore != null) {
            bookmarkStore.close();
        }
    }

    protected final void paint(final Graphics graphics) {
        // Copies the back buffer, turned by appliedRotation, while holding bufferLock so a rebuild
        // in setRotation cannot interleave.
        synchronized (bufferLock) {
            graphics.drawImage(ReaderUtil.rotateImage(appliedRotation, backBuffer, backGraphics), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (pendingQuit) {
            pendingQuit = false;
            MIDlet1.quit();
        }
    }

    protected final void showNotify() {
        // Becoming visible again after a fatal error alert ends the application.
        if (errorShown) {
            errorShown = false;
            MIDlet1.quit();
        }
    }

    private void drawStatusBar(final Image image, final Graphics graphics, final int top) {
        // Draws a white strip holding the page counter at the left, the clock at the right and,
        // during a slideshow, its mode and remaining time. Unless invertColors is on, the strip is
        // then inverted.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setGrayScale(255);
        graphics.fillRect(0, top, screenWidth, statusBarHeight);
        graphics.setGrayScale(0);
        int charWidth;
        int barOffset;
        if (wideScreen) {
            charWidth = 5;
            barOffset = 4;
        }
        else {
            charWidth = 4;
            barOffset = 3;
        }
        if (slideMode > 0) {
            // remaining slideshow time as a shrinking bar
            final int barStart = charWidth * 10 + 2;
            final int duration = slideDelays[slideMode - 1] * BufferedTextRenderer.linesPerPage;
            // The bar shrinks from 29 pixels as the deadline approaches. With 800 of 1600 ms left,
            // 29 * 800 / 1600 = 14, so it ends 14 pixels after barStart. The line itself is drawn
            // only for slideStyle 0.
            int barEnd = (int)(barStart + 29L * (slideshowEnd - System.currentTimeMillis()) / duration);
            if (barEnd > barStart + 29) {
                barEnd = barStart + 29;
            }
            if (slideStyle == 0) {
                graphics.drawLine(barEnd, top + barOffset, barStart, top + barOffset);
            }
            font.drawString(graphics, charWidth * 9 + 2, top + 1, Integer.toString(slideMode));
        }
        // Current page over total pages: position 300 in a book of length 1000 gives "3/8".
        font.drawString(graphics, 1, top + 1, currentPosition / 128 + 1 + "/" + (reader.length / 128 + 1));
        font.drawString(graphics, screenWidth - charWidth * 6 - 4, top + 1, ReaderUtil.currentTimeString());
        nextInfoUpdate = System.currentTimeMillis() + 950L;
        // The bar is drawn inverted unless invertColors is on.
        if (!invertColors) {
            ReaderUtil.drawInvertedRegion(0, top, screenWidth, statusBarHeight, image, graphics);
        }
    }

    public final void resetTimer() {
        wakeSignal.signal();
    }

    private void refreshSlideTimer() {
        // Sets the next slideshow page one page time from now: a delay of 300 with 12 lines per
        // page gives 3600 ms.
        if (slideMode != 0) {
            slideshowEnd = System.currentTimeMillis() + slideDelays[slideMode - 1] * BufferedTextRenderer.linesPerPage;
        }
    }

    public final void stopSlideshow() {
        slideMode = 0;
        slideshowEnd = 0;
    }

    private final void setRotation(final byte newRotation, final boolean force) {
        // Skipped when the rotation is already applied, unless force is set after a size change.
        // Odd quarter turns swap the dimensions, so a 176 × 208 canvas at rotation 1 gives
        // screenWidth 208 and screenHeight 176. The back buffer and bookView buffers are rebuilt
        // empty, so callers redraw afterwards.
        if (Game.appliedRotation == newRotation && !force) {
            return;
        }
        synchronized (bufferLock) {
            Game.appliedRotation = newRotation;
            if (newRotation % 2 == 0) {
                Game.screenHeight = this.getHeight();
                Game.screenWidth = this.getWidth();
            }
            else {
                Game.screenHeight = this.getWidth();
                Game.screenWidth = this.getHeight();
            }
            // The old buffer is dropped before the new one is created, so the two are not both
            // referenced here while the new image is allocated.
            Game.backBuffer = null;
            Game.backGraphics = null;
            Game.backBuffer = Image.createImage(Game.screenWidth, Game.screenHeight);
            Game.backGraphics = Game.backBuffer.getGraphics();
            // Menu rows are recounted for the new height with the same formula used at startup.
            Game.visibleItems = (Game.screenHeight - 11 - Game.font.lineHeight) / (Game.font.lineHeight + 1);
            this.bookView.rebuildBuffers();
        }
    }
}
