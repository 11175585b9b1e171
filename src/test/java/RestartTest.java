/*
 * Runs FirstRun in a child JVM to set the status bar, a place and bookmark 2 and leave through
 * Exit, then starts the MIDlet on the same folder and checks that all three come back and the
 * bitmap font stays.
 */
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

/** Options, the book's place and its bookmarks come back after a run that ended with Exit. */
public class RestartTest {

    @Test
    public void optionsPlaceAndBookmarksComeBackAfterExit() throws Exception {
        File home = FirstRun.run("exit");
        int place = Integer.parseInt(new String(Files.readAllBytes(new File(home, "place.txt").toPath())));
        assertTrue(place > 0);
        Harness.start(home);
        assertEquals(1, Game.statusPosition);
        assertEquals(place, Game.currentPosition);
        assertTrue("no crash marker: the bitmap font stays", Harness.layout() instanceof BitmapFont);
        Harness.press(Harness.RIGHT_SOFT);
        assertTrue(Game.menuItems[3].endsWith("2*"));
        // Only bookmark 2 was set, so row 2 has no star.
        assertFalse(Game.menuItems[2].endsWith("*"));
    }
}
