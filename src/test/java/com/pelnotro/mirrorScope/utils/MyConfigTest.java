package com.pelnotro.mirrorScope.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings file read at start: each URL is its host joined with the key's path. */
@RunWith(RobolectricTestRunner.class)
public class MyConfigTest {

    @Test
    public void urlsJoinTheirHostAndPath() {
        MyConfig.reSetConfigTAG(RuntimeEnvironment.getApplication(), null);
        assertEquals("http://127.0.0.1:8080/login_url", MyConfig.getUrlByName("login_url"));
        assertEquals("http://127.0.0.1:8080/file/download", MyConfig.getUrlByName("download"));
        assertEquals("http://127.0.0.1:8080/uploadPathImg",
                MyConfig.getUrlByHostAndName("medical_hostname", "uploadPathImg"));
        assertEquals("http://127.0.0.1:8080/web/", MyConfig.getShareUrlByName("shareDoctorWeb"));
    }
}
