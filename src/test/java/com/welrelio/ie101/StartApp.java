package com.welrelio.ie101;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): plays the host's part. Starts the IE Home stand-in on loopback, opens the
 * launcher, waits for the server's reply and prints what the launcher shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHome.start();
        try {
            MainLauncherActivity launcher = TestHome.launch();
            TextView message = launcher.findViewById(R.id.textViewMainMessage);
            TestHome.idleUntil(10000, () -> message.getVisibility() == View.VISIBLE);
            TextView badge = launcher.findViewById(R.id.textViewMainNumFeedback);
            System.out.println("== " + launcher.getTitle() + " ==");
            for (int id : new int[] {R.id.buttonMainDoATest, R.id.buttonMainReview, R.id.buttonMainSettings})
                System.out.println("[" + ((TextView) launcher.findViewById(id)).getText() + "]");
            System.out.println("Server message: " + (message.getVisibility() == View.VISIBLE ? message.getText() : "(none)"));
            System.out.println("Unseen feedback badge: " + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "(hidden: none unseen)"));
        } finally {
            TestHome.stop();
        }
    }
}
