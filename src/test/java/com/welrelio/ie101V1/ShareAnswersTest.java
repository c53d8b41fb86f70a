package com.welrelio.ie101V1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrelio.ie101.GlobalVars;
import com.welrelio.ie101.R;
import com.welrelio.ie101.TestHome;
import com.welrelio.ie101Model.IEDatabaseHandler;
import com.welrelio.ie101Model.IEQuestion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareAnswersTest {

    /**
     * Kept after openTest so the first test can hand DoATestActivity's result back to the same
     * list later.
     */
    TestListActivity list;
    Intent toTest;

    @Before
    public void setUp() throws Exception {
        TestHome.start();
    }

    @After
    public void tearDown() {
        TestHome.stop();
    }

    // launcher -> Do a test -> list -> row
    DoATestActivity openTest(int row) {
        list = TestHome.openTestList();
        ListView lv = list.findViewById(R.id.listViewTests);
        // Row index is both position and id; the list starts DoATestActivity for a result, and
        // that intent builds the screen.
        lv.performItemClick(null, row, row);
        toTest = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DoATestActivity.class, toTest).setup().get();
    }

    /** The launcher, with Ann_5 registered and the terms of use agreed. */
    static Activity launchAsAnn5() {
        // Launching first lets the launcher set up the database before the terms flag and user row
        // are written; later launchers in openTest see them.
        Activity first = TestHome.launch();
        IEDatabaseHandler db = new IEDatabaseHandler(first);
        db.TOUAgreed();
        db.createUser("Ann", "5", "Ann_5");
        db.close();
        return first;
    }

    static Dialog click(int id) {
        // Acts on whichever dialog was shown last, so callers must click only after the expected
        // dialog has opened.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        return d;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static void write(IEQuestion q) throws Exception {
        // Stands in for the recorder: writes "voice of " plus the question ID at the answer path,
        // which the upload check later looks for.
        Files.write(new File(q.getWaveFilePath4Test()).toPath(), ("voice of " + q.ID).getBytes("UTF-8"));
    }

    @Test
    public void shareDoneQuickTestThroughTermsAndName() throws Exception {
        final DoATestActivity a = openTest(0);      // IE02 Quick Test
        assertEquals("IE02", a.mTest.TestID);
        a.btnStart.performClick();
        for (final IEQuestion q : a.mTest.Questions) {
            // Only timed questions are recorded; waiting until the screen reaches q keeps each
            // file from being written before its turn.
            if (q.MaxTimeAllowed > 0) {             // the microphone writes the answer
                assertTrue(TestHome.idleUntil(8000, () -> a.currentQuestion == q));
                write(q);
            }
        }
        // The start button reading Close marks the end of the test.
        assertTrue(TestHome.idleUntil(10000, () -> a.btnStart.getText().toString().equals("Close")));

        Button share = a.findViewById(R.id.buttonDoATestUpload);
        share.performClick();
        // The terms dialog comes first, and agreeing is stored before the registration dialog
        // appears.
        click(R.id.buttonTermsOfUseOK);
        IEDatabaseHandler db = new IEDatabaseHandler(a);
        assertTrue(db.hasTOUShown());
        Dialog reg = ShadowDialog.getLatestDialog();
        EditText name = reg.findViewById(R.id.editTextUserRegistrationName);
        // Empty, too short and hyphenated names are each refused with the same status, and the
        // dialog stays open.
        for (String bad : new String[] { "", "Jo", "Ann-Lee" }) {
            name.setText(bad);
            click(R.id.buttonUserRegistrationOK);
            assertEquals("Please enter a valid name", text(reg, R.id.textViewUserRegistrationStatus));
            assertTrue(reg.isShowing());
        }
        name.setText("Ann Lee");
        click(R.id.buttonUserRegistrationOK);
        // The accepted name is stored with a suffix after an underscore, both in the global and in
        // the database.
        assertTrue(GlobalVars.gUserName.startsWith("Ann Lee_"));
        assertEquals(GlobalVars.gUserName, db.getUserName());
        db.close();
        assertTrue(TestHome.idleUntil(8000, () -> share.getText().toString().equals("Shared")));
        // On a fresh data copy this is the first upload, so it lands in uploads/1 with the user
        // and test ID as two lines of info.txt and one answer_ID.m4a per recorded question.
        File upload = new File(TestHome.data, "uploads/1");
        assertEquals(GlobalVars.gUserName + "\nIE02\n",
                new String(Files.readAllBytes(new File(upload, "info.txt").toPath()), "UTF-8"));
        for (IEQuestion q : a.mTest.Questions)
            if (q.MaxTimeAllowed > 0)
                assertTrue(Files.readAllLines(new File(upload, "answer_" + q.ID + ".m4a").toPath())
                        .contains("voice of " + q.ID));

        // back on the list, the test counts the shared answers from the server
        shadowOf(list).receiveResult(toTest, shadowOf(a).getResultCode(), null);
        final ListView lv = list.findViewById(R.id.listViewTests);
        // After the result reaches the list, row 0 reloads its status from the server, which now
        // counts this share.
        assertTrue(TestHome.idleUntil(5000, () -> ((TextView) list.mAdapter.getView(0, null, lv)
                .findViewById(R.id.textViewTestStatus)).getText().toString().contains("1 online answers")));

        // the server refuses a second share of the same test
        a.mTest.RemoveUploadedInfo();
        // With the local shared flag cleared the button tries again; the server refuses, and the
        // app still allows viewing without uploading.
        share.performClick();
        final Dialog up = ShadowDialog.getLatestDialog();
        assertTrue(TestHome.idleUntil(5000, () -> text(up, R.id.textViewDialogUploadStatus)
                .equals("You have already shared this test")));
        assertTrue(GlobalVars.gCanViewWithoutUpload);
    }

    @Test
    public void onlineAnswersRemindThenShowServerPageAfterSharing() throws Exception {
        Activity first = launchAsAnn5();
        // Marks IE02 done and writes its answers directly, so the test need not be run.
        new IEDatabaseHandler(first).getTest("IE02").markDonePractising(first);
        for (IEQuestion q : new IEDatabaseHandler(first).getQuestionsOfTest("IE02"))
            if (q.MaxTimeAllowed > 0)
                write(q);

        DoATestActivity a = openTest(0);
        Button online = a.findViewById(R.id.buttonDoATestOnlineAnswers);
        online.performClick();
        // Before sharing, the online-answers button shows the upload reminder; Share now starts
        // the upload at once.
        click(R.id.buttonUploadRemindNow);          // upload reminder: Share now
        final Button share = a.findViewById(R.id.buttonDoATestUpload);
        assertTrue(TestHome.idleUntil(8000, () -> share.getText().toString().equals("Shared")));

        online.performClick();
        // Once shared, the same button opens the review screen, whose URL carries the user name
        // and test code as query parameters.
        OnlineTestReviewActivity r = TestHome.next(a, OnlineTestReviewActivity.class);
        String url = shadowOf(r.myWebView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(GlobalVars.gListTestURL + "?username=Ann_5&testcode=IE02&"));
        String page = TestHome.fetch(url);
        assertTrue(page, page.contains("<h3>Ann</h3>"));
        assertTrue(page, page.contains("answers/1/answer_10.m4a") && page.contains("answers/1/answer_11.m4a"));
        assertTrue(TestHome.imageFailsAndPageStays(r.myWebView));
    }

    @Test
    public void shareRefusedForUndoneOrUnrecordedTest() throws Exception {
        Activity first = launchAsAnn5();
        // Row 1 is IE01, never done, so sharing shows the record reminder instead of uploading.
        DoATestActivity a = openTest(1);            // IE01, not done
        a.findViewById(R.id.buttonDoATestUpload).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && d.findViewById(R.id.buttonDialogRecordRemindClose) != null);

        // IE02 done, but its 20 s answer was never recorded
        new IEDatabaseHandler(first).getTest("IE02").markDonePractising(first);
        // Only the answer at index 1 is written; the other timed answer stays missing.
        write(new IEDatabaseHandler(first).getQuestionsOfTest("IE02").get(1));
        DoATestActivity b = openTest(0);
        final Button share = b.findViewById(R.id.buttonDoATestUpload);
        share.performClick();
        final Dialog up = ShadowDialog.getLatestDialog();
        assertTrue(TestHome.idleUntil(5000, () -> text(up, R.id.textViewDialogUploadStatus)
                .equals("Error uploading: your test has not recorded properly!")));
        // The refused upload leaves the button on its original label.
        assertEquals("Share Answers", share.getText().toString());
    }
}
