/*
 * Robolectric tests of the launcher's side jobs: its options menu, the settings and feature
 * screens, the server message with its article, the rate prompt and speech setup. Each test
 * launches through TestHome between TestHome.start() and stop(), and many read IEDatabaseHandler
 * or GlobalVars directly to check what a screen changed. Screens opened by a click are followed
 * with TestHome.next, and late results are awaited with TestHome.idleUntil and a timeout in
 * milliseconds.
 */
package com.welrelio.ie101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrelio.ie101Model.IEDatabaseHandler;
import com.welrelio.ie101Model.IETest;
import com.welrelio.ie101V1.BubbleMessage;
import com.welrelio.ie101V1.DoATestActivity;
import com.welrelio.ie101V1.IESettingsActivity;
import com.welrelio.ie101V1.OnlineFeedbackActivity;
import com.welrelio.ie101V1.TestListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    @Before
    public void setUp() throws Exception {
        TestHome.start();
    }

    @After
    public void tearDown() {
        TestHome.stop();
    }

    // the launcher's menu
    @Test
    public void launcherMenuOpensEachScreenAndExits() {
        MainLauncherActivity launcher = TestHome.launch();
        Menu menu = new RoboMenu(launcher);
        assertTrue(launcher.onCreateOptionsMenu(menu));
        // The menu has four items: three each open a screen, checked through the started intent's
        // class name, and exit finishes the launcher.
        assertEquals(4, menu.size());
        int[] ids = {R.id.menu_main_take_a_test, R.id.menu_main_review, R.id.menu_main_settings};
        Class<?>[] screens = {TestListActivity.class, OnlineFeedbackActivity.class, IESettingsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            assertNotNull(menu.findItem(ids[i]));
            assertTrue(shadowOf(launcher).clickMenuItem(ids[i]));
            assertEquals(screens[i].getName(),
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
        // Asserting false first means the later true can only come from the exit item.
        assertFalse(launcher.isFinishing());
        assertNotNull(menu.findItem(R.id.menu_main_exit));
        shadowOf(launcher).clickMenuItem(R.id.menu_main_exit);
        assertTrue(launcher.isFinishing());
    }

    // settings and the feature pages
    @Test
    public void settingsResetsProgressAndShowsFeaturePages() {
        MainLauncherActivity launcher = TestHome.launch();
        IEDatabaseHandler db = new IEDatabaseHandler(launcher);
        db.markTestDonePractising("IE02");
        // The test is marked done directly in the database so the reset has something to undo.
        assertEquals(1, db.getTest("IE02").DoneProcessing);
        launcher.findViewById(R.id.buttonMainSettings).performClick();
        IESettingsActivity settings = TestHome.next(launcher, IESettingsActivity.class);

        settings.findViewById(R.id.buttonSettingsReset).performClick();
        assertEquals(0, db.getTest("IE02").DoneProcessing);
        db.close();
        assertEquals(settings.getString(R.string.settings_reset_done), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.buttonSettingsWhatsNew).performClick();
        NewFeatureActivity features = TestHome.next(settings, NewFeatureActivity.class);
        ViewPager pager = features.findViewById(R.id.viewPagerNewFeatures);
        assertEquals(2, pager.getAdapter().getCount());
        String[] names = {features.getString(R.string.feature1_name), features.getString(R.string.feature2_name)};
        String[] texts = {features.getString(R.string.feature1_description), features.getString(R.string.feature2_description)};
        int[] images = {R.drawable.feature1, R.drawable.feature2};
        for (int i = 0; i < 2; i++) {
            pager.setCurrentItem(i);
            // Each page is read by index with getChildAt, which needs the pager to have created
            // both pages; the drawable's resource id ties the image to its feature.
            View page = pager.getChildAt(i);
            assertEquals(names[i], ((TextView) page.findViewById(R.id.textViewFeatureName)).getText().toString());
            assertEquals(texts[i], ((TextView) page.findViewById(R.id.textViewFeatureDescription)).getText().toString());
            ImageView image = page.findViewById(R.id.imageViewFeature);
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }

        // Up in settings finishes the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    // the server message and its article
    @Test
    public void tappingTheServerMessageOpensTheArticleAndCloseHidesIt() {
        MainLauncherActivity launcher = TestHome.launch();
        final TextView message = launcher.findViewById(R.id.textViewMainMessage);
        assertTrue(TestHome.idleUntil(5000, () -> message.getVisibility() == View.VISIBLE));
        // Tapping the message must open IEArticleActivity loaded with the article address.
        message.performClick();
        IEArticleActivity article = TestHome.next(launcher, IEArticleActivity.class);
        WebView web = article.findViewById(R.id.webViewArticle);
        // The article sits under samples/news.html on the same host and port as gBaseURL.
        String url = "http://127.0.0.1:8101/samples/news.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a link inside the page stays in the view
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "?p=2"));
        // The shadow records the link as the last loaded URL, which shows the client loaded it in
        // this same view.
        assertEquals(url + "?p=2", shadowOf(web).getLastLoadedUrl());
        shadowOf(article).clickMenuItem(android.R.id.home);
        assertTrue(article.isFinishing());

        // Back on the launcher, the close control hides both the message and itself.
        View close = launcher.findViewById(R.id.textViewMainMessageClose);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
    }

    // rate prompt: on runs 10 and 30; Cancel keeps it coming, OK records the review and ends it
    @Test
    public void ratePromptOnTenthRunUntilReviewed() {
        MainLauncherActivity launcher = TestHome.launch();
        IEDatabaseHandler db = new IEDatabaseHandler(launcher);
        // A count of 9 makes the next launch the tenth run, which shows the prompt; Cancel closes
        // it without marking the app reviewed.
        db.updateNumTimesAppHasRun(9);
        TestHome.launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.button_review_dialog_cancel).performClick();
        assertFalse(prompt.isShowing());
        assertFalse(db.hasAppReviewed());

        // 29 makes the next launch run 30, the second prompt; OK opens this package's store page
        // with ACTION_VIEW and records the review.
        db.updateNumTimesAppHasRun(29);
        launcher = TestHome.launch();
        prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.button_review_dialog_OK).performClick();
        assertFalse(prompt.isShowing());
        Intent market = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.welrelio.ie101", market.getDataString());
        assertTrue(db.hasAppReviewed());

        // Once reviewed, run 30 again shows no new dialog, so the latest dialog is still the one
        // closed above.
        db.updateNumTimesAppHasRun(29);
        TestHome.launch();
        assertSame(prompt, ShadowDialog.getLatestDialog());
        db.close();
    }

    // speech setup: voice data check, engine, English voice or the install offer
    @Test
    public void speechSetupChecksVoiceDataAndPicksEnglishVoice() {
        // Registering an activity for ACTION_CHECK_TTS_DATA lets the launcher find a voice checker
        // and start it for a result.
        ResolveInfo checker = new ResolveInfo();
        checker.activityInfo = new ActivityInfo();
        checker.activityInfo.packageName = "com.example.tts";
        checker.activityInfo.name = "CheckVoiceData";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), checker);

        MainLauncherActivity launcher = TestHome.launch();
        Intent check = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // Answering with CHECK_VOICE_DATA_PASS makes the launcher create the speech engine in
        // gTTS.
        shadowOf(launcher).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        assertNotNull(GlobalVars.gTTS);

        // an engine with no English voice: the install is offered
        shadowOf(GlobalVars.gTTS).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The init listener is fired by hand; with no language registered as available, setup
        // fails and offers to install voice data.
        assertFalse(GlobalVars.gIsTTSOK);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("Yes, install it", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Once UK English is available, the same init succeeds, sets gIsTTSOK and selects
        // Locale.UK.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        shadowOf(GlobalVars.gTTS).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(GlobalVars.gIsTTSOK);
        assertEquals(Locale.UK, shadowOf(GlobalVars.gTTS).getCurrentLanguage());
    }

    // speech setup: no engine at all, the warning shows and a test runs without speech
    @Test
    public void withoutSpeechEngineTheTestGoesOnSilently() {
        MainLauncherActivity launcher = TestHome.launch();
        // With no checker activity registered, the launcher warns by toast and starts nothing.
        assertTrue(ShadowToast.showedToast(
                "WARNING: The App may NOT run properly because Text To Speech Engine is not available. Please install one and restart the app."));
        assertNull(shadowOf(launcher).getNextStartedActivity());

        launcher.findViewById(R.id.buttonMainDoATest).performClick();
        TestListActivity list = TestHome.next(launcher, TestListActivity.class);
        ListView tests = list.findViewById(R.id.listViewTests);
        int row = 0;
        // The row is found by TestID, so the list's order does not matter.
        while (!"IE02".equals(((IETest) tests.getItemAtPosition(row)).TestID))
            row++;
        shadowOf(tests).performItemClick(row);
        DoATestActivity test = TestHome.next(list, DoATestActivity.class);
        // DoATestActivity must also start nothing and warn with its own toast when there is no
        // engine.
        assertNull(shadowOf(test).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast("Warning: No Text to Speech Engine found. IE Speaking needs a Text to "
                + "Speech Engine installed to work properly."));

        test.findViewById(R.id.buttonDoATestDetailsStart).performClick();
        final ListView bubbles = test.findViewById(R.id.listViewDoATest);
        // After Start, the first bubble must appear within 2 seconds and be a question (left
        // false) even though gTTS stays null.
        assertTrue(TestHome.idleUntil(2000, () -> bubbles.getAdapter().getCount() > 0));
        assertFalse(((BubbleMessage) bubbles.getAdapter().getItem(0)).left);
        assertNull(GlobalVars.gTTS);
        test.findViewById(R.id.buttonDoATestDetailsStart).performClick(); // Stop
    }
}
