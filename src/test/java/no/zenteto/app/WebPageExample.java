package no.zenteto.app;

import androidx.work.WorkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: plays the web page's part. It starts the app and reads the file named by the
 * system property example.input a line at a time: a bridge message is posted to the app and the reply
 * that reaches the page is printed; the line "sync" runs the scheduled sync work now, if there is one.
 * It asserts nothing, and the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageExample {
    @Test
    public void playTheWebPage() throws Exception {
        AppHarness app = new AppHarness();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")))) {
            if (line.trim().equals("sync")) {
                WorkInfo work = app.runScheduledSync();
                System.out.println("sync: " + (work == null ? "no sync is scheduled"
                        : "ran; the work is " + work.getState() + ", run attempts " + work.getRunAttemptCount()));
            } else if (!line.isBlank()) {
                System.out.println(line + "\n  -> " + app.post(line));
            }
        }
    }
}
