/*
 * Checks a first launch: both data folders exist, the test list holds four tests, the server
 * message appears within 5 seconds and the feedback badge stays hidden. After
 * TestHome.userWithFeedback, a new launch must show the badge with 2.
 */
package com.welrelio.ie101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrelio.ie101V1.TestListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        TestHome.start();
    }

    @After
    public void tearDown() {
        TestHome.stop();
    }

    @Test
    public void freshLaunchPreparesDataAndShowsServerMessageAndBadge() throws Exception {
        MainLauncherActivity first = TestHome.launch();
        // The folders are checked straight after launch, before any other screen is opened.
        assertTrue(new File(GlobalVars.gTestDataFolder).isDirectory());
        assertTrue(new File(GlobalVars.gPracticeDataFolder).isDirectory());
        first.findViewById(R.id.buttonMainDoATest).performClick();
        TestListActivity list = TestHome.next(first, TestListActivity.class);
        assertEquals(4, ((ListView) list.findViewById(R.id.listViewTests)).getAdapter().getCount());
        final TextView message = first.findViewById(R.id.textViewMainMessage);
        // The message is polled for up to 5 seconds, while the list count above is read at once.
        assertTrue(TestHome.idleUntil(5000, () -> message.getVisibility() == View.VISIBLE));
        assertEquals("New tests are coming soon", message.getText().toString());
        TextView badge = first.findViewById(R.id.textViewMainNumFeedback);
        assertEquals(View.GONE, badge.getVisibility());

        TestHome.userWithFeedback(first);

        MainLauncherActivity next = TestHome.launch();
        final TextView badge2 = next.findViewById(R.id.textViewMainNumFeedback);
        assertTrue(TestHome.idleUntil(5000, () -> badge2.getVisibility() == View.VISIBLE));
        assertEquals("2", badge2.getText().toString());
    }
}
