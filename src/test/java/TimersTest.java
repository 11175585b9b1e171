/*
 * Exercises the running MIDlet's timers by backdating their timestamps, then polling for the
 * effect. Name order runs the break reminder first, because the idle quit ends the one MIDlet that
 * both tests share.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The break reminder, then the idle quit, which ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimersTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    /** True while a message box of the height stands in the middle of the page. */
    static boolean message(int height) {
        int left = (Game.screenWidth - ReaderUtil.popupWidth) / 2;
        int top = (Game.screenHeight - height) / 2;
        // Every pixel of the box's left border column must be black, and the pixel just inside its
        // corner must be white.
        for (int y = top; y < top + height - 1; y++) {
            if (Harness.pixel(left, y) != 0) {
                return false;
            }
        }
        return Harness.pixel(left + 1, top + 1) == 0xFFFFFF;
    }

    @Test
    public void breakReminderComesAfterItsMinutes() throws Exception {
        assertEquals(30, Game.breakMinutes);
        // Thirty minutes and one second back makes the reminder already due.
        long due = System.currentTimeMillis() - 30 * 60000L - 1000;
        Game.lastBreak = due;
        // The reminder is expected to move lastBreak on by exactly one interval from its old
        // value.
        Harness.waitFor("the reminder", () -> Game.lastBreak == due + 30 * 60000L);
        Harness.waitFor("its message", () -> message(ReaderUtil.popupHeight));
    }

    @Test
    public void idleQuitWarnsThenEndsTheMidlet() throws Exception {
        assertEquals(10, Game.idleQuitMinutes);
        // A two-line box is five pixels plus two line heights.
        int twoLines = 5 + Game.font.lineHeight * 2;
        Game.lastKeyTime = System.currentTimeMillis() - 10 * 60000L - 1000;
        Harness.waitFor("the warning", () -> message(twoLines));
        // The warning alone must not end the MIDlet; pushing the last key ten more seconds back is
        // what lets it end.
        Thread.sleep(1000);
        assertNotNull(MIDlet1.instance);
        Game.lastKeyTime -= 10000;
        Harness.waitFor("the MIDlet to end", () -> MIDlet1.instance == null);
    }
}
