package com.pelnotro.mirrorScope.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.utils.MyPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (splash, guide, login or auto-login) and the newer version offered. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
    }

    @After
    public void tearDown() {
        d.stop();
    }

    /** Ends every screen, as when the app is closed, and starts it again from the launcher. */
    private void restart() {
        MirrorApplication.getInstance().exit();
        d.pump();
        d.launch();
    }

    @Test
    public void firstRunShowsGuideThenLoginAndLaterStartsLogInByThemselves() throws Exception {
        d.launch();
        assertTrue(d.front() instanceof LoadingActivity);
        d.waitFor(GuideActivity.class);
        d.waitFor(LoginActivity.class);
        assertFalse(MyPreference.getInstance(d.app).getIsFirst());

        d.click(com.pelnotro.mirrorScope.R.id.activity_login_demo_bt);
        d.waitFor(MedicalListViewActivity.class);

        // a later start logs in with the saved phone and password
        restart();
        d.waitFor(MedicalListViewActivity.class);

        // the saved password is refused now: the message, then the login screen
        synchronized (d.server) {
            d.server.doctors.get("1").addProperty("password", "0");
        }
        restart();
        d.waitForText("密码错误");
        d.clickText("确定");
        d.waitFor(LoginActivity.class);
    }

    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        d.guideSeen();
        synchronized (d.server) {
            d.server.version.addProperty("version", "1.0.10");
            d.server.version.addProperty("description", "新增远程会诊");
        }
        d.launch();
        d.waitForText("新增远程会诊");
        d.clickText("下载");
        DownloadManager dm = (DownloadManager) d.app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("apk/mirrorScope.apk"));
        d.waitFor(LoginActivity.class);
    }

    @Test
    public void versionsAreComparedNumberByNumber() throws Exception {
        d.guideSeen();
        // the app is 1.0.0: only a higher number in some place is newer
        String[][] cases = {{"1.0.0", "no"}, {"0.9.12", "no"}, {"1.0", "no"}, {"1.0.0.1", "yes"}, {"2", "yes"}};
        for (String[] c : cases) {
            synchronized (d.server) {
                d.server.version.addProperty("version", c[0]);
            }
            d.launch();
            d.waitUntil("the check of " + c[0], () -> d.dialog() != null || d.front() instanceof LoginActivity);
            assertEquals(c[0], c[1].equals("yes"), d.texts().contains("新版本升级"));
            MirrorApplication.getInstance().exit();
            d.pump();
            if (d.dialog() != null) {
                d.dialog().dismiss();
            }
        }
    }
}
