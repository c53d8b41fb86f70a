/*
 * Robolectric tests of two flows: reviewing feedback from the launcher, and the in-app store
 * reached by tapping a locked test. TestHome.start() runs before and TestHome.stop() after each
 * test. The feedback test follows the Review intent into OnlineFeedbackActivity and checks the
 * loaded page; the store test checks that a failed purchase changes nothing and an owned product
 * unlocks every test. tearDown clears the owned purchases so they can't leak into the next test.
 */
package com.welrelio.ie101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.welrelio.ie101.billing.IabHelper;
import com.welrelio.ie101Model.IEDatabaseHandler;
import com.welrelio.ie101V1.OnlineFeedbackActivity;
import com.welrelio.ie101V1.TestListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class FeedbackAndStoreTest {

    @Before
    public void setUp() throws Exception {
        TestHome.start();
    }

    @After
    public void tearDown() {
        IabHelper.clearOwnedForTest();
        TestHome.stop();
    }

    @Test
    public void reviewShowsFeedbackPageAndClearsBadge() throws Exception {
        Activity first = TestHome.launch();
        // A second launcher is built after the user gets feedback, and the test waits up to 5
        // seconds for its badge to turn visible.
        TestHome.userWithFeedback(first);

        ActivityController<MainLauncherActivity> c = Robolectric.buildActivity(MainLauncherActivity.class).setup();
        MainLauncherActivity launcher = c.get();
        final TextView badge = launcher.findViewById(R.id.textViewMainNumFeedback);
        assertTrue(TestHome.idleUntil(5000, () -> badge.getVisibility() == View.VISIBLE));
        launcher.findViewById(R.id.buttonMainReview).performClick();
        Intent toFeedback = shadowOf(launcher).getNextStartedActivity();
        // The launcher is paused and stopped as if the feedback screen covered it, so
        // restart().resume() later replays the return to it.
        c.pause().stop();
        OnlineFeedbackActivity f = Robolectric.buildActivity(OnlineFeedbackActivity.class, toFeedback).setup().get();
        WebView web = f.findViewById(R.id.webViewOnlineFeedback);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must carry the user name and viewed=1; whatever follows the next & is not
        // checked.
        assertTrue(url, url.startsWith(GlobalVars.gFeedbackURL + "TestFeedback101?username=Ann_1&viewed=1&"));
        String page = TestHome.fetch(url);
        assertTrue(page, page.contains("<li>Good fluency</li>"));
        assertTrue(page, page.contains("<li><b class=\"new\">new</b> Watch your tenses</li>"));
        assertTrue(page, page.contains("<li><b class=\"new\">new</b> Nice range</li>"));
        // A failed image load must leave the feedback page in place.
        assertTrue(TestHome.imageFailsAndPageStays(web));

        c.restart().resume();                        // back on the launcher
        // Back on the launcher, the badge must hide and its text reset to 0 within 5 seconds.
        assertTrue(TestHome.idleUntil(5000, () -> badge.getVisibility() == View.GONE));
        assertEquals("0", badge.getText().toString());
    }

    // launcher -> Do a test -> list -> a locked test opens the store
    static IEStoreActivity openStore() {
        TestListActivity list = TestHome.openTestList();
        ListView lv = list.findViewById(R.id.listViewTests);
        // Position 2 is IE03, a locked test; tapping it must start the store for a result with
        // PartNo 4.
        lv.performItemClick(null, 2, 2);             // IE03, locked
        Intent toStore = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(4, toStore.getIntExtra("PartNo", 0));
        return Robolectric.buildActivity(IEStoreActivity.class, toStore).setup().get();
    }

    @Test
    public void storeBuyFailsUnpaidAndOwnedPurchaseUnlocks() throws Exception {
        final IEStoreActivity store = openStore();
        TextView num = store.findViewById(R.id.textViewStoreTestNumUnlock);
        assertEquals("2 tests will be unlocked", num.getText().toString());
        final Button buy = store.findViewById(R.id.buttonStoreBuyTest);
        assertTrue(TestHome.idleUntil(3000, () -> buy.isEnabled()));
        buy.performClick();
        // The wait covers Buy staying disabled until the store is ready; an unpaid purchase must
        // show the failure toast and leave two tests locked with the free app id.
        assertTrue(TestHome.idleUntil(3000,
                () -> "Purchase could not be completed".equals(ShadowToast.getTextOfLatestToast())));
        IEDatabaseHandler db = new IEDatabaseHandler(store);
        assertEquals(2, db.getNumTestsLocked());
        assertEquals(GlobalVars.gAPP_FREE, GlobalVars.gAppID);
        // A click now must show the retry toast and leave both buttons enabled, and Done then
        // returns RESULT_CANCELED since nothing was bought.
        store.mHelper.dispose();                     // the store went away: Buy can't start
        buy.performClick();
        assertEquals("Cannot connect to our store. Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
        assertTrue(buy.isEnabled() && store.findViewById(R.id.buttonStoreDone).isEnabled());
        store.findViewById(R.id.buttonStoreDone).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());

        // With the product reported as owned, a new store shows Unlocked, all four tests become
        // enabled, the app id turns unlocked, and Done returns RESULT_OK and finishes.
        IabHelper.setOwnedForTest("com.welrelio.ie101.alltests");
        final IEStoreActivity owned = openStore();
        final Button buy2 = owned.findViewById(R.id.buttonStoreBuyTest);
        assertTrue(TestHome.idleUntil(3000, () -> buy2.getText().toString().equals("Unlocked")));
        assertEquals(0, db.getNumTestsLocked());
        assertEquals(4, db.getListOfTests().stream().filter(t -> t.isTestEnabled()).count());
        assertEquals(GlobalVars.gAPP_UNLOCKED, GlobalVars.gAppID);
        owned.findViewById(R.id.buttonStoreDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(owned).getResultCode());
        assertTrue(owned.isFinishing());
        db.close();
    }
}
