package com.welrelio.ie101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.welrelio.ie101Model.IEDatabaseHandler;
import com.welrelio.ie101Model.IETest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private MainLauncherActivity launcher;
    private IEDatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        // start resets the globals, copies the stub data and begins serving before any launcher
        // exists, so each test begins from the same state.
        TestHome.start();
        launcher = TestHome.launch();
        // The same handler is reused after the database file is deleted in the first test, so it
        // must reopen the file the relaunch recreates.
        db = new IEDatabaseHandler(launcher);
    }

    @After
    public void tearDown() {
        // Closed before the server stops so no database handle outlives the test.
        db.close();
        TestHome.stop();
    }

    @Test
    public void launchCopiesTheDatabaseOnlyWhenMissingAndPicksTheHighestRate() {
        // Robolectric's default recorder accepts 44100 Hz, so the launcher keeps that rate.
        assertEquals(44100, GlobalVars.gSampleRate);
        assertEquals(4, db.getListOfTests().size());
        // The done mark survives the relaunch, which shows that launch did not overwrite an
        // existing database file.
        db.markTestDonePractising("IE02");
        TestHome.launch();
        assertEquals(1, db.getTest("IE02").DoneProcessing);

        // The handler is closed first; deleteDatabase returns true only when the file existed and
        // was removed.
        db.close();
        assertTrue(launcher.deleteDatabase("ie101.sqlite"));
        // With the file gone, launch copies the database again: four tests, with IE02 back to not
        // done.
        TestHome.launch();
        assertEquals(4, db.getListOfTests().size());
        assertEquals(0, db.getTest("IE02").DoneProcessing);
    }

    /** A device whose recorder cannot take 44100 Hz. */
    @Implements(AudioRecord.class)
    public static class No44100 {
        /**
         * Replaces AudioRecord's native buffer-size query so that 44100 Hz returns a negative
         * error code and every other rate returns 4096 bytes.
         */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return rate == 44100 ? -2 : 4096;
        }
    }

    @Test
    @Config(shadows = No44100.class)
    public void launchSkipsAnUnusableRate() {
        // With 44100 Hz refused, the launcher settles on 22050 Hz instead.
        assertEquals(22050, GlobalVars.gSampleRate);
    }

    @Test
    public void cursorWalksTheQuestionsAndTimesReadBack() {
        IETest test = db.getTest("IE02");
        // getTest does not fill Questions, so they are loaded separately before the cursor is
        // used.
        test.Questions = db.getQuestionsOfTest("IE02");
        assertEquals(3, test.Questions.size());
        // The cursor starts at -1, so the first nextQuestion call returns question 0, and each
        // later call returns the next one.
        assertEquals(-1, test.CurrentQuestionIndex);
        for (int i = 0; i < 3; i++)
            assertSame(test.Questions.get(i), test.nextQuestion());
        // Past the end it keeps returning null rather than wrapping round.
        assertNull(test.nextQuestion());
        assertNull(test.nextQuestion());

        assertNull(test.TestTime);
        // Both marks are written to the database, so a freshly read IETest sees the times and the
        // done flag.
        test.markStartTime(launcher);
        test.markDonePractising(launcher);
        IETest again = db.getTest("IE02");
        assertNotNull(again.TestTime);
        assertNotNull(again.TestEndTime);
        assertEquals(1, again.DoneProcessing);
        assertTrue(again.hasDone());
    }

    @Test
    public void sharedAndDownloadedStatesOutliveTheObject() {
        // Two separate objects for the same test: a flag set through one and read through the
        // other must be stored outside the object, per test ID.
        IETest one = db.getTest("IE02");
        IETest other = db.getTest("IE02");
        assertFalse(other.hasUploaded());
        one.uploadFinished();
        assertTrue(other.hasUploaded());
        // The flag is per test: IE01 stays unmarked.
        assertFalse(db.getTest("IE01").hasUploaded());
        other.RemoveUploadedInfo();
        assertFalse(one.hasUploaded());

        assertFalse(other.hasDownloadedAnswers());
        one.DoneDownload();
        assertTrue(other.hasDownloadedAnswers());
        assertFalse(db.getTest("IE01").hasDownloadedAnswers());
    }
}
