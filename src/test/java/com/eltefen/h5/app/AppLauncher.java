package com.eltefen.h5.app;

import android.view.View;
import android.widget.TextView;

import com.eltefen.h5.app.ui.MainActivityV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host for a try of the app (not a test): starts the stand-in backend, opens the app under
 * Robolectric as a user would, and prints what the screen shows. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MainActivityV2 activity = AppTestSupport.startApp();
        System.out.println("bottom bar: " + (activity.findViewById(R.id.bottom_bar).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // Each pair holds a tab's container and its label. Only the visible containers are
        // clicked.
        int[][] tabs = {{R.id.rl_tab01, R.id.tv_tab01}, {R.id.rl_tab02, R.id.tv_tab02}, {R.id.rl_tab03, R.id.tv_tab03},
                {R.id.rl_tab04, R.id.tv_tab04}, {R.id.rl_tab05, R.id.tv_tab05}};
        for (int[] tab : tabs) {
            if (activity.findViewById(tab[0]).getVisibility() == View.VISIBLE) {
                activity.findViewById(tab[0]).performClick();
                // Lets the tab switch and the page load run on the main looper before the URL is
                // read.
                AppTestSupport.idle(100);
                System.out.println("tab " + ((TextView) activity.findViewById(tab[1])).getText()
                        + ": " + shadowOf(AppTestSupport.shownPage(activity)).getLastLoadedUrl());
            }
        }
    }
}
