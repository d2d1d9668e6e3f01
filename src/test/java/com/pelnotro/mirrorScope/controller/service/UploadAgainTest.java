package com.pelnotro.mirrorScope.controller.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.path.android.jobqueue.JobManager;
import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.camera.ScanningActivity;
import com.pelnotro.mirrorScope.camera.Steps;
import com.pelnotro.mirrorScope.utils.MyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Images left unsent are sent again; the upload service and the upload job. */
@RunWith(RobolectricTestRunner.class)
public class UploadAgainTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private JsonObject serverImage(String pathMark) {
        synchronized (driver.server) {
            return driver.server.scanImages.stream()
                    .filter(i -> i.get("pathologyMark").getAsString().equals(pathMark)).findFirst().orElse(null);
        }
    }

    /** The active network changes (null: none) and the system says so. */
    private void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setDefaultNetworkActive(info != null);
        driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        driver.idle(20);
    }

    @Test
    public void tilesTakenOfflineAreSentWhenTheNetworkIsBack() throws Exception {
        driver.loginAsDemo();
        network(null);
        ScanningActivity scan = Steps.openScan(driver, "100");
        Steps.scanFourTiles(driver, scan);
        driver.idle(500);
        List<String[]> rows = Steps.rows();
        assertTrue(Steps.allRows("false"));
        assertTrue(rows.stream().allMatch(r -> new File(r[0]).exists()));
        assertTrue(driver.server.scanImages.isEmpty());

        driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the system says it twice
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        driver.waitUntil("sent again", () -> Steps.allRows("true"));
        driver.idle(200);
        assertEquals(rows.size(), driver.server.scanImages.size());
        assertTrue(rows.stream().noneMatch(r -> new File(r[0]).exists()));
    }

    @Test
    public void theServiceAndTheJobUploadTheirFile() throws Exception {
        File file = new File(driver.app.getFilesDir(), "tile.jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        ServiceController<UpLoadFileService> service = Robolectric.buildService(UpLoadFileService.class).create();
        for (String mark : new String[] {"svc", "svc2"}) { // started again before the first upload
            service.withIntent(new Intent(driver.app, UpLoadFileService.class).putExtra("pathMark", mark)
                    .putExtra("doctorId", "1").putExtra("imageMd5", "md5").putExtra("imageIndex", "1")
                    .putExtra("filePath", file.getPath())).startCommand(0, 1);
        }
        driver.waitUntil("service uploads", () -> serverImage("svc") != null && serverImage("svc2") != null);
        assertEquals("1", serverImage("svc").get("imageIndex").getAsString());

        // the job's first request is refused (HTTP 404): the queue runs it again
        JobManager jobManager = new JobManager(driver.app);
        String route = MyConfig.getConfigMap().get("uploadPathImg");
        MyConfig.getConfigMap().put("uploadPathImg", "web/none");
        synchronized (driver.server) {
            jobManager.addJob(new UpLoadFileJob("job", "1", "md5", "2", file.getPath()));
            Thread.sleep(1000); // the request waits for the stand-in
            MyConfig.getConfigMap().put("uploadPathImg", route);
        }
        driver.waitUntil("job upload", () -> serverImage("job") != null);
        assertEquals("2", serverImage("job").get("imageIndex").getAsString());
        jobManager.stop();
    }
}
