package com.pelnotro.mirrorScope.controller.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.path.android.jobqueue.JobManager;
import com.pelnotro.mirrorScope.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J17: the upload service and the upload job. */
@RunWith(RobolectricTestRunner.class)
public class UploadAgainTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private JsonObject serverImage(String pathMark) {
        return driver.server.scanImages.stream()
                .filter(i -> i.get("pathologyMark").getAsString().equals(pathMark)).findFirst().orElse(null);
    }

    @Test
    public void theServiceAndTheJobUploadTheirFile() throws Exception {
        File file = new File(driver.app.getFilesDir(), "tile.jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        driver.app.startService(new Intent(driver.app, UpLoadFileService.class).putExtra("pathMark", "svc")
                .putExtra("doctorId", "1").putExtra("imageMd5", "md5").putExtra("imageIndex", "1")
                .putExtra("filePath", file.getPath()));
        driver.waitUntil("service upload", () -> serverImage("svc") != null);
        assertEquals("1", serverImage("svc").get("imageIndex").getAsString());

        JobManager jobManager = new JobManager(driver.app);
        jobManager.addJob(new UpLoadFileJob("job", "1", "md5", "2", file.getPath()));
        driver.waitUntil("job upload", () -> serverImage("job") != null);
        assertEquals("2", serverImage("job").get("imageIndex").getAsString());
        jobManager.stop();
    }
}
