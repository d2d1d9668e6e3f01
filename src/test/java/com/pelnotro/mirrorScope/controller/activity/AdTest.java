/*
 * Checks that an explicit login brings up the server's ad dialog, and that tapping the ad opens a
 * WebViewActivity for its page and raises its open count on the server. It also checks that a
 * later launch, which logs in by itself, shows no dialog.
 */
package com.pelnotro.mirrorScope.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After login the home shows the server's ad; the auto-login at a start shows none. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
    }

    @After
    public void tearDown() {
        d.stop();
    }

    @Test
    public void loginShowsTheAdWhichOpensItsPage() throws Exception {
        d.loginAsDemo();
        // The ad arrives after login, so the test waits for a dialog instead of checking at once.
        d.waitUntil("the ad", () -> d.dialog() != null);
        d.click(R.id.activity_main_ad_iv);
        WebViewActivity page = d.waitFor(WebViewActivity.class);
        assertTrue(page.getIntent().getStringExtra("url").endsWith("web/ad1"));
        synchronized (d.server) {
            assertEquals(1, d.server.ads.get("1").get("openCount").getAsInt());
        }

        // the next start logs in by itself: no ad
        MirrorApplication.getInstance().exit();
        // Runs pending work so the exit has finished before the app is launched again.
        d.pump();
        d.launch();
        d.waitFor(MedicalListViewActivity.class);
        // Two seconds of idling give a late ad time to appear before asserting there is none.
        d.idle(2000);
        assertNull(d.dialog());
    }
}
