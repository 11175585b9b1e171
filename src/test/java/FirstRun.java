import java.io.File;
import java.nio.file.Files;

/**
 * The run before a restart, in a JVM of its own: "exit" changes the status bar, moves two pages
 * on, sets bookmark 2 there and leaves through the main menu's Exit, writing the place it left
 * to place.txt; "halt" stops the JVM on the first page without ending the MIDlet.
 */
public class FirstRun {

    public static void main(String[] args) throws Exception {
        File home = new File(args[0]);
        Harness.start(home);
        if (args[1].equals("halt")) {
            // Halting skips the MIDlet's end and the JVM's shutdown hooks, so only what was
            // written on start remains; the exit value 0 keeps run() from failing.
            Runtime.getRuntime().halt(0);
        }
        Harness.options(2);
        Harness.choose(1);
        Harness.choose(1);
        Harness.toPage();
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.RIGHT_SOFT);
        Harness.choose(3);
        // Written while still on the marked page, so the parent can compare it with the place the
        // restart restores.
        Files.write(new File(home, "place.txt").toPath(), String.valueOf(Game.currentPosition).getBytes());
        Harness.press(Harness.LEFT_SOFT);
        Harness.choose(5);
        // System.exit must wait until the MIDlet has ended, or what it saves on Exit may be cut
        // short.
        Harness.waitFor("the MIDlet to end", () -> MIDlet1.instance == null);
        System.exit(0);
    }

    /** Runs this class in a new JVM on the test class path and waits for it. */
    static File run(String mode) throws Exception {
        File home = Files.createTempDirectory("reader").toFile();
        // Surefire puts the test class path in its own property; outside Surefire the JVM's class
        // path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", classPath, "FirstRun", home.getPath(), mode)
                .redirectErrorStream(true).redirectOutput(new File(home, "first-run.log")).start();
        // A child still running after 60 s, or ending non-zero, fails the test with its log, and
        // is killed so it cannot outlive the test.
        if (!child.waitFor(60, java.util.concurrent.TimeUnit.SECONDS) || child.exitValue() != 0) {
            child.destroyForcibly();
            throw new AssertionError("the first run failed: " + new String(Files.readAllBytes(new File(home, "first-run.log").toPath())));
        }
        return home;
    }
}
