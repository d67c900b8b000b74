/*
 * Checks GlobalApp's helpers directly: duration formatting, parsing of its timestamp strings, and
 * how a CSV row is appended to a log file edited outside the app.
 */
package com.talsaza.internetconnectionalert;

import static com.talsaza.internetconnectionalert.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The rules that the elapsed times and the CSV log rest on. */
@RunWith(RobolectricTestRunner.class)
public class GlobalAppRulesTest {

    /**
     * 90061500 = 86400000 + 3600000 + 60000 + 1500, formatted as days:hours:minutes:seconds.
     */
    @Test
    public void elapsedTimeRoundsHalfASecondUp() {
        // 1 day, 1 hour, 1 minute and 1.5 s
        assertEquals("1:01:01:02", GlobalApp.convertMillis(90061500L));
    }

    @Test
    public void timestampsRoundTripAndBadOnesCountAsZero() {
        SystemClock.setCurrentTimeMillis(1797520830400L);
        // getNow() keeps whole seconds, so the 400 ms of the set clock are lost on the round trip.
        assertEquals(1797520830000L, GlobalApp.calculateElapsedTimeFromTimeStamp(GlobalApp.getNow(), false));
        assertEquals(24 * 3600 * 1000L, GlobalApp.calculateElapsedTimeFromTimeStamp("2020-01-02 00:00:00", false)
                - GlobalApp.calculateElapsedTimeFromTimeStamp("2020-01-01 00:00:00", false));
        // Empty or unparsable stamps give 0 rather than throwing.
        assertEquals(0, GlobalApp.calculateElapsedTimeFromTimeStamp("", true));
        assertEquals(0, GlobalApp.calculateElapsedTimeFromTimeStamp("yesterday", false));
    }

    @Test
    public void csvRowGoesOnItsOwnLineWhenTheLastLineHasNoEnd() throws Exception {
        launchMainScreen();
        File log = new File(GlobalApp.getLogFileExternalFolderPath(string(R.string.log_file_name)));
        log.getParentFile().mkdirs();
        // There is no newline after the last line, so a row written straight on would join that
        // line.
        Files.write(log.toPath(), "timestamp,event\nedited by hand".getBytes(StandardCharsets.UTF_8));

        GlobalApp.setLogConnectionEvent(string(R.string.msg_internet_lost));
        GlobalApp.appendLogFileExternalFolder(string(R.string.log_file_name), true, false);

        List<String> lines = csvLog();
        // The result is the header, the hand-edited line intact, and the new row on a line of its
        // own.
        assertEquals(3, lines.size());
        assertEquals("edited by hand", lines.get(1));
        assertTrue(lines.get(2), lines.get(2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,Internet lost,.*"));
    }
}
