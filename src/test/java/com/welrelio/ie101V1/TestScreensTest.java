package com.welrelio.ie101V1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welrelio.ie101.GlobalVars;
import com.welrelio.ie101.IEStoreActivity;
import com.welrelio.ie101.R;
import com.welrelio.ie101.TestHome;
import com.welrelio.ie101Model.IEDatabaseHandler;
import com.welrelio.ie101Model.IEQuestion;
import com.welrelio.ie101Model.IETest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test list, do a test, model answers and sample answers, against the IE Home stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
    /**
     * Players in creation order, so index 0 is the first player the test creates and size() gives
     * the index of the next.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHome.start();
        // The listener is registered per test, so the list only gathers players from that test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        TestHome.stop();
    }

    @Test
    public void listShowsServerInfoAndOpensTestOrStore() throws Exception {
        // the server holds one shared answer set for IE02
        File up = new File(TestHome.data, "uploads/1");
        // An upload folder with info, one answer and a done marker is what the list counts as one
        // online answer for IE02.
        up.mkdirs();
        write(new File(up, "info.txt"), "Ann_1\nIE02\n");
        write(new File(up, "answer_10.m4a"), "x");
        write(new File(up, "done"), "");

        TestListActivity list = TestHome.openTestList();
        ListView lv = list.findViewById(R.id.listViewTests);
        assertEquals(4, lv.getCount());
        // Server info arrives after the list shows, so the test waits for it before reading the
        // rows.
        assertTrue(TestHome.idleUntil(5000, () -> row(lv, "IE01", R.id.textViewTestStatus).contains("Model answers")));
        assertEquals("Quick Test", row(lv, "IE02", R.id.textViewTestName));
        assertEquals("Daily routine", row(lv, "IE02", R.id.textViewTestTopics));
        assertEquals("Home town and work / A place you like to visit", row(lv, "IE01", R.id.textViewTestTopics));
        assertEquals("Not done | 1 online answers", row(lv, "IE02", R.id.textViewTestStatus));
        assertEquals("Locked", row(lv, "IE03", R.id.textViewTestStatus));

        // The position is looked up by test ID rather than assumed, and the row id passed is 0.
        lv.performItemClick(null, pos(lv, "IE02"), 0);
        Intent test = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(DoATestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("IE02", test.getStringExtra("TestID"));
        // The count shown on the row travels to the test screen as an extra.
        assertEquals(1, test.getIntExtra("NumOnlineAnswers", -1));

        // Clicking the locked row opens the store instead of a test, with PartNo 4 as an extra.
        lv.performItemClick(null, pos(lv, "IE03"), 0);
        Intent store = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(IEStoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(4, store.getIntExtra("PartNo", -1));
    }

    @Test
    public void quickTestAsksRecordsResumesEndsAndPlaysAnswers() throws Exception {
        DoATestActivity t = openTest("IE02");
        Button start = t.findViewById(R.id.buttonDoATestDetailsStart);
        TextView index = t.findViewById(R.id.textViewDoATestQuestion);
        ListView lv = t.findViewById(R.id.listViewDoATest);
        IEQuestion q2 = t.mTest.Questions.get(1), q3 = t.mTest.Questions.get(2);
        String speak = "[SPEAK NOW. Recording...]";

        start.performClick();
        // After Start the screen moves on by itself to Q2 and shows the recording prompt as the
        // last bubble.
        assertTrue(TestHome.idleUntil(3000, () -> "Q2".contentEquals(index.getText()) && speak.equals(last(lv))));
        start.performClick(); // Stop
        // A zero timeout runs the main looper once before the state is read.
        TestHome.idleUntil(0, () -> true);
        assertEquals("Start", start.getText().toString());
        start.performClick();
        // Starting a stopped test asks whether to resume or restart; the positive button resumes
        // at the question that was stopped.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restart", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Resume asks Q2 again
        TestHome.idleUntil(0, () -> true);
        assertEquals("Q2", index.getText().toString());
        // Resuming asks Q2 again without repeating its bubbles, so the list still holds three
        // items.
        assertEquals(3, lv.getCount());
        assertEquals(speak, last(lv));
        long t0 = System.currentTimeMillis();
        // t0 is taken just before the answer file appears, and the elapsed time is measured from
        // there.
        write(new File(q2.getWaveFilePath4Test()), "mic"); // as the microphone would

        // Q2 (3 s) stops on its time-out, before the 4.8 s of silence would stop it
        assertTrue(TestHome.idleUntil(6000, () -> "Q3".contentEquals(index.getText()) && speak.equals(last(lv))));
        // Under 4600 ms since t0 shows the 3 s time-out ended Q2, not the 4.8 s silence rule.
        assertTrue(System.currentTimeMillis() - t0 < 4600);
        assertEquals("[4s recorded]", item(lv, 2).text);
        write(new File(q3.getWaveFilePath4Test()), "mic");
        // Q3 (20 s) stops on silence, then the test ends
        assertTrue(TestHome.idleUntil(9000, () -> "Close".contentEquals(start.getText())));

        IEDatabaseHandler db = new IEDatabaseHandler(t);
        IETest done = db.getTest("IE02");
        db.close();
        // The end of the test is written to the database and reported to the list as RESULT_OK.
        assertEquals(1, done.DoneProcessing);
        assertNotNull(done.TestEndTime);
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        // IE02 offers no model answers, so that button stays hidden.
        assertEquals(View.GONE, t.findViewById(R.id.buttonDoATestAnswers).getVisibility());
        // questions with a playable bubble per answer file
        assertEquals(5, lv.getCount());
        assertFalse(item(lv, 1).left);
        assertEquals(q2.getWaveFilePath4Test(), item(lv, 2).waveFileName);
        assertEquals(q3.getWaveFilePath4Test(), item(lv, 4).waveFileName);
        // Gives the shadow player a 3000 ms length for this file so it can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(q2.getWaveFilePath4Test()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Button play = rowView(lv, 2).findViewById(R.id.buttonBubblePlay);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("Play", play.getText().toString());
        play.performClick();
        assertTrue(players.get(0).isPlaying());
        // The row is rebuilt after each click, because the button label and the progress bar
        // change with playback state.
        play = rowView(lv, 2).findViewById(R.id.buttonBubblePlay);
        assertEquals("Stop", play.getText().toString());
        assertEquals(View.VISIBLE, rowView(lv, 2).findViewById(R.id.progressBarBubble).getVisibility());
        play.performClick();
        assertFalse(players.get(0).isPlaying());
        assertEquals("Play", ((Button) rowView(lv, 2).findViewById(R.id.buttonBubblePlay)).getText().toString());
        assertEquals(View.GONE, rowView(lv, 2).findViewById(R.id.progressBarBubble).getVisibility());
    }

    @Test
    public void part2PreparationMinuteIsShownNotRecorded() throws Exception {
        DoATestActivity t = openTest("IE01");
        ListView lv = t.findViewById(R.id.listViewDoATest);
        // Index 4 as the stopping point makes Resume ask the fifth item, Q5.
        t.mTest.CurrentQuestionIndex = 4; // stopped at the 60 s Part 2 item
        t.findViewById(R.id.buttonDoATestDetailsStart).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHome.idleUntil(0, () -> true);
        assertEquals("Q5", ((TextView) t.findViewById(R.id.textViewDoATestQuestion)).getText().toString());
        // The preparation minute adds only a notice bubble and no recording prompt.
        assertEquals(2, lv.getCount());
        assertEquals("[1 minute preparation]", last(lv));
        // Stopped so the test does not keep running into later questions.
        t.findViewById(R.id.buttonDoATestDetailsStart).performClick(); // Stop
    }

    @Test
    public void modelAnswersShowDisclaimerOnceThenSampleScreen() throws Exception {
        DoATestActivity t = openTest("IE01");
        Button answers = t.findViewById(R.id.buttonDoATestAnswers);
        assertTrue(TestHome.idleUntil(5000, () -> answers.getVisibility() == View.VISIBLE));
        answers.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.buttonDisclaimOK).performClick();
        assertFalse(d.isShowing());
        IEDatabaseHandler db = new IEDatabaseHandler(t);
        // Agreeing stores the flag, and the sample screen starts with the test ID.
        assertEquals(1, db.NeedNotShowModelAnswerDisclaim());
        db.close();
        Intent samples = shadowOf(t).getNextStartedActivity();
        assertEquals(SampleTestActivity.class.getName(), samples.getComponent().getClassName());
        assertEquals("IE01", samples.getStringExtra("TestID"));

        answers.performClick();
        // The second click reuses the same dialog object without showing it and goes straight to
        // the sample screen.
        assertSame(d, ShadowDialog.getLatestDialog());
        assertFalse(d.isShowing());
        assertEquals(SampleTestActivity.class.getName(),
                shadowOf(t).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testSpeaksOnAfterModelAnswersScreen() throws Exception {
        // A real TextToSpeech is placed in the global, which resetGlobals otherwise leaves null,
        // so the screen takes its speaking path.
        GlobalVars.gTTS = new TextToSpeech(RuntimeEnvironment.getApplication(), null);
        ActivityController<DoATestActivity> c = openTestScreen("IE01");
        DoATestActivity t = c.get();
        Button answers = t.findViewById(R.id.buttonDoATestAnswers);
        assertTrue(TestHome.idleUntil(5000, () -> answers.getVisibility() == View.VISIBLE));
        IEDatabaseHandler db = new IEDatabaseHandler(t);
        db.updateModelAnswerDisclaim();
        db.close();
        answers.performClick();
        // The lifecycle calls follow a phone's order when opening another screen and coming back:
        // the test pauses, the sample screen is created, the test stops; then the sample pauses,
        // the test restarts and resumes, and the sample is stopped and destroyed.
        c.pause();
        ActivityController<SampleTestActivity> s =
                Robolectric.buildActivity(SampleTestActivity.class, shadowOf(t).getNextStartedActivity()).setup();
        c.stop();
        s.pause();                                   // back to the test
        c.restart().resume();
        s.stop().destroy();

        // After coming back, starting the test must still reach Q2's recording prompt.
        t.btnStart.performClick();
        ListView lv = t.findViewById(R.id.listViewDoATest);
        TextView index = t.findViewById(R.id.textViewDoATestQuestion);
        assertTrue(TestHome.idleUntil(3000, () -> "Q2".contentEquals(index.getText())
                && "[SPEAK NOW. Recording...]".equals(last(lv))));
        t.btnStart.performClick();                   // Stop
    }

    @Test
    public void sampleAnswersDownloadReplayAndList() throws Exception {
        DoATestActivity t = openTest("IE01");
        Button answers = t.findViewById(R.id.buttonDoATestAnswers);
        assertTrue(TestHome.idleUntil(5000, () -> answers.getVisibility() == View.VISIBLE));
        IEDatabaseHandler db = new IEDatabaseHandler(t);
        // With the disclaimer marked as seen, the click opens the sample screen directly.
        db.updateModelAnswerDisclaim(); // disclaimer seen before
        List<IEQuestion> qs = db.getQuestionsOfTestSample("IE01");
        db.close();
        answers.performClick();
        SampleTestActivity s = TestHome.next(t, SampleTestActivity.class);
        Button download = s.findViewById(R.id.buttonDownloadTestSampleDetails);
        Button start = s.findViewById(R.id.buttonSampleStart);
        Button show = s.findViewById(R.id.buttonSampleShowQuestions);
        ListView lv = s.findViewById(R.id.listViewSampleDetails);
        // Start stays hidden until the samples are downloaded.
        assertEquals(View.GONE, start.getVisibility());

        download.performClick();
        Button abort = ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogDownloadSampleClose);
        assertEquals("Abort", abort.getText().toString());
        // Aborting leaves start hidden through the 1.5 s wait, and download stays available.
        abort.performClick();
        assertFalse(TestHome.idleUntil(1500, () -> start.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, download.getVisibility());

        download.performClick();
        // A full download swaps the download button for start and show-questions.
        assertTrue(TestHome.idleUntil(10000, () -> start.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, download.getVisibility());
        assertEquals(View.VISIBLE, show.getVisibility());
        List<String> scripts = new ArrayList<>();
        for (IEQuestion q : qs) {
            // Questions with no time and the 60 s Part 2 preparation items have no sample audio,
            // so they are skipped.
            if (q.MaxTimeAllowed == 0 || (q.Section == 2 && q.MaxTimeAllowed == 60))
                continue;
            // Server sample names take the form IE01_section_ID, for example IE01_1_3 for section
            // 1, question 3.
            String name = "IE01_" + q.Section + "_" + q.ID;
            String mp3 = t.mTest.getModelSoundFilePath(q.Section, String.valueOf(q.ID));
            // Downloaded audio and scripts must match the server's files byte for byte.
            assertArrayEquals(read(new File(TestHome.data, "samples/" + name + ".mp3")), read(new File(mp3)));
            assertArrayEquals(read(new File(TestHome.data, "samples/" + name + ".txt")),
                    read(new File(t.mTest.getModelTextFilePath(q.Section, String.valueOf(q.ID)))));
            // Each sample gets a 1000 ms length so playback can run to its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(1000, 0));
            scripts.add(new String(read(new File(mp3.replace(".mp3", ".txt"))), "UTF-8").trim());
        }
        // Six questions in IE01 have sample answers.
        assertEquals(6, scripts.size());

        // each question, then its sample answer played to its end
        start.performClick();
        assertEquals("Stop", start.getText().toString());
        long end = System.currentTimeMillis() + 10000;
        while (!"Close".contentEquals(start.getText()) && System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock on by 250 ms each pass, which playback to a 1000 ms
            // end needs; a plain idle only runs tasks that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        assertEquals("Close", start.getText().toString());
        // One leading item plus a question and an answer script for each of six samples: 1 + 2 * 6
        // = 13.
        assertEquals(13, lv.getCount());
        for (int i = 0; i < 6; i++) {
            // Question bubbles sit at odd positions on the right, and each script follows at the
            // next even position.
            assertFalse(item(lv, 1 + 2 * i).left);
            assertEquals(scripts.get(i), item(lv, 2 + 2 * i).text);
        }

        show.performClick();
        // Show questions relists the samples without the leading item, 12 rows, and re-enables its
        // button when done.
        assertTrue(TestHome.idleUntil(5000, () -> show.isEnabled() && lv.getCount() == 12));
        assertEquals(scripts.get(0), item(lv, 1).text);
        // The next player created will sit at this index, so the check finds the one this click
        // made.
        int played = players.size();
        rowView(lv, 1).findViewById(R.id.buttonBubblePlay).performClick();
        assertTrue(players.get(played).isPlaying());
        assertEquals(View.VISIBLE, rowView(lv, 1).findViewById(R.id.progressBarBubble).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private DoATestActivity openTest(String id) {
        return openTestScreen(id).get();
    }

    /**
     * Returns the controller rather than the activity so a test can drive the lifecycle itself.
     */
    private ActivityController<DoATestActivity> openTestScreen(String id) {
        TestListActivity list = TestHome.openTestList();
        ListView lv = list.findViewById(R.id.listViewTests);
        lv.performItemClick(null, pos(lv, id), 0);
        Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DoATestActivity.class, i).setup();
    }

    private static int pos(ListView lv, String testId) {
        for (int i = 0; i < lv.getCount(); i++)
            if (((IETest) lv.getItemAtPosition(i)).TestID.equals(testId))
                return i;
        // A missing test ID fails the test at once instead of returning a bad position.
        throw new AssertionError("no row for " + testId);
    }

    private static String row(ListView lv, String testId, int viewId) {
        return ((TextView) rowView(lv, pos(lv, testId)).findViewById(viewId)).getText().toString();
    }

    private static View rowView(ListView lv, int pos) {
        // A null convert view makes the adapter build a fresh row that shows current state.
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static BubbleMessage item(ListView lv, int pos) {
        return (BubbleMessage) lv.getItemAtPosition(pos);
    }

    private static String last(ListView lv) {
        // Null on an empty list, so waits on the last bubble stay false rather than throwing.
        return lv.getCount() == 0 ? null : item(lv, lv.getCount() - 1).text;
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }
}
