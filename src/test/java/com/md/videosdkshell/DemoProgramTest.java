/*
 * Launches host.Host in a separate Java process with a short script: start the demo, save a
 * screenshot, tap exit, then try a second screenshot. It reads the combined output and checks the
 * exit code and that the unInit log line directly follows the exit tap. The second screenshot must
 * never appear, because exit ended the process before reaching it.
 */
package com.md.videosdkshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Runs the demo's start command in its own JVM, since its exit button ends the program. */
public class DemoProgramTest {
    @Test
    public void firstScreenIsSavedAndExitUnInitsAndEndsTheProgram() throws Exception {
        File first = new File("target/shots/demo-first.png");
        File never = new File("target/shots/demo-after-exit.png");
        // Deleting both files first keeps files left over from an earlier run from deciding either
        // check.
        first.delete();
        never.delete();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Dmaven.repo.local=" + System.getProperty("maven.repo.local"),
                "-cp", System.getProperty("java.class.path"), "host.Host",
                "demo", "shot " + first, "exit", "shot " + never).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("> tap exit\nVideoSdk: unInit"));
        assertTrue(Files.size(first.toPath()) > 0);
        assertFalse(out, never.exists());
    }
}
