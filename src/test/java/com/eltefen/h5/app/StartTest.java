package com.eltefen.h5.app;

import android.webkit.WebView;
import android.widget.TextView;

import com.eltefen.h5.app.ui.MainActivityV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsStoredTabs() throws Exception {
        MainActivityV2 activity = AppTestSupport.startApp();
        assertEquals("首页", ((TextView) activity.findViewById(R.id.tv_tab01)).getText().toString());
        WebView page = AppTestSupport.shownPage(activity);
        assertEquals(AppTestSupport.backend().url() + "/page/home", shadowOf(page).getLastLoadedUrl());
        AppTestSupport.h5CallApp(page, "{\"type\":\"2\",\"command\":\"getSaveData\",\"idflag\":\"g1\",\"data\":{\"loginUrl\":\"\"}}");
        System.out.println(AppTestSupport.awaitAppCallH5(page, "g1"));
    }
}
