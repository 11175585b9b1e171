import org.junit.Test;

import static org.junit.Assert.*;

/** A run that did not end leaves the crash marker, and the next start falls back to a system font. */
public class CrashTest {

    @Test
    public void aCrashMarkerFallsBackToASystemFont() throws Exception {
        // The first run halts on the first page, so the MIDlet never ends and its crash marker
        // stays.
        Harness.start(FirstRun.run("halt"));
        assertEquals(5, Game.fontStyle);
        TextRenderer layout = Harness.layout();
        assertTrue(layout instanceof SystemFontRenderer);
        assertEquals(5, layout.hash);
    }
}
