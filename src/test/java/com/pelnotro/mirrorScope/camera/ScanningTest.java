/*
 * End-to-end runs of the panorama scan under Robolectric: each test starts from a demo login
 * through AppDriver, goes from the home through the magnification screen into ScanningActivity,
 * and then checks the scanning DB and the stub server's uploads. The first follows a scan to a
 * saved record and its details screen. The second covers single shots at a higher rate, an upload
 * route that keeps failing, the full-view toggle and leaving the scan. setUp registers a camera
 * before the driver logs in, and tearDown stops the driver after every test.
 */
package com.pelnotro.mirrorScope.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.controller.activity.MedicalDetailsActivity;
import com.pelnotro.mirrorScope.controller.activity.PhotoPanoramaActivity;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.utils.MyPreference;
import com.pelnotro.mirrorScope.view.TestCameraProgressDialog;
import com.pelnotro.pickerview.OptionsPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The panorama scan from the home, through the scan screen, the SDK and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        driver = new AppDriver();
        driver.loginAsDemo();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /**
     * Filters the stub server's received images by their "kind" field: "tile" for scan tiles,
     * "shot" for single shots.
     */
    private List<JsonObject> serverImages(String kind) {
        return driver.server.scanImages.stream().filter(i -> i.get("kind").getAsString().equals(kind))
                .collect(Collectors.toList());
    }

    @Test
    public void scanUploadsTilesThenTheResultAndOpensTheNewRecord() throws Exception {
        driver.click(R.id.activity_main_listview_panorama_bt);
        driver.waitFor(PhotoPanoramaActivity.class);
        driver.type(R.id.activity_photo_panorama_input_ett, "1001");
        driver.click(R.id.activity_photo_panorama_confirm_bt);
        // 1001 is one over the 1000 limit, so a toast appears and the screen stays in front.
        assertEquals("扫描倍率不能大于1000倍", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.front() instanceof PhotoPanoramaActivity);
        driver.click(R.id.activity_photo_panorama_option_ll);
        driver.idle(500);
        // Picking the 100 option from the opened list writes "100" into the input.
        driver.click(R.id.activity_photo_panorama_100_ll);
        assertEquals("100", ((TextView) driver.view(R.id.activity_photo_panorama_input_ett)).getText().toString());
        driver.click(R.id.activity_photo_panorama_confirm_bt);
        ScanningActivity scan = driver.waitFor(ScanningActivity.class);

        // first run: the camera test (Robolectric's camera gives no raw data: JPEG, not optimised)
        MyPreference pref = MyPreference.getInstance(driver.app);
        assertEquals(ImageFormat.JPEG, pref.getFormatCode());
        assertEquals(320, pref.getScanImgWidth());
        assertFalse(pref.getIsSupportScanning());
        // get() fails the test if no camera-test dialog was shown.
        Dialog test = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TestCameraProgressDialog)
                .findFirst().get();
        assertEquals("由于手机底层驱动不支持优化,扫描速度受限会偏慢!",
                ((TextView) test.findViewById(R.id.view_test_camera_progress_dialog_msg)).getText().toString());

        driver.clickText("是"); // upload over mobile data
        Steps.scanFourTiles(driver, scan);
        // allRows is false on an empty DB, so this wait cannot pass before any tile row exists.
        driver.waitUntil("tiles uploaded", () -> Steps.allRows("true"));
        List<String[]> rows = Steps.rows();
        // One DB row per tile the scan screen counted.
        assertEquals(scan.i_left, rows.size());
        for (String[] row : rows) {
            assertEquals("1", row[1]);
            assertEquals("100", row[2]);
            // A tile's local file is gone once it is uploaded.
            assertFalse(new File(row[0]).exists());
        }
        List<JsonObject> tiles = serverImages("tile");
        assertEquals(rows.size(), tiles.size());
        String pathMark = tiles.get(0).get("pathologyMark").getAsString();
        // Every tile shares one pathology mark and the logged-in doctor's id.
        assertTrue(tiles.stream().allMatch(t -> t.get("pathologyMark").getAsString().equals(pathMark)
                && t.get("doctorId").getAsString().equals(pref.getDoctor().getDoctorId())));

        driver.clickText("否"); // no single shots: the result goes up, the new record opens
        driver.waitUntil("new record", () -> driver.front().getClass().getSimpleName().equals("MedicalNewActivity"));
        Bundle extras = driver.front().getIntent().getExtras();
        assertTrue(extras.getBoolean("isScanning"));
        assertEquals(pathMark, extras.getString("pathMark"));
        assertEquals(100, extras.getInt("scanningRate"));
        String configInfo = extras.getString("configInfo");
        assertTrue(configInfo, configInfo.startsWith("pathology/"));
        // the SDK's result stream: index and magnification of each tile
        assertEquals(8 * scan.i_left, Files.readAllBytes(driver.server.files.get(configInfo)).length);

        // a picture added and deleted again: the scan still counts as the picture
        GridView grid = (GridView) driver.view(R.id.activity_medical_new_gridview);
        // Tapping item 0 and choosing 相册 adds one answered picture; deleting the grid's third
        // child brings the count back to 2.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        driver.clickText("相册");
        driver.answerPictures(1);
        driver.idle(100);
        grid.getChildAt(2).findViewById(R.id.activity_medical_gridview_item_imageview_delete).performClick();
        driver.clickText("确定");
        assertEquals(2, grid.getCount());

        // 完成 (the scan counts as the picture): the record carries the scan's counts and configInfo
        driver.click(R.id.activity_medical_new_checktype_rl);
        // The check type picker opens as a dialog; submit keeps its shown option.
        driver.waitUntil("check types", () -> driver.dialog() instanceof OptionsPickerView);
        driver.click(R.id.pickerview_submit);
        driver.click(R.id.activity_medical_new_finish_bt);
        MedicalDetailsActivity details = driver.waitFor(MedicalDetailsActivity.class);
        JsonObject record = driver.server.records.get(details.getIntent().getStringExtra("recordId"));
        // Expected in order: create type 1, rate 100, photo count equal to the tile rows, 0 HD
        // shots, and the scan's configInfo and pathMark.
        assertEquals(Arrays.asList("1", "100", String.valueOf(rows.size()), "0", configInfo, pathMark),
                Stream.of("createType", "scanRate", "photoCount", "hdCount", "configInfo", "pathMark")
                        .map(k -> record.get(k).getAsString()).collect(Collectors.toList()));
        driver.waitForText("扫描张数");
        assertTrue(driver.texts(), driver.texts().contains("扫描倍率 | 100x | 扫描张数 | " + rows.size() + " | 高清张数 | 0"));
    }

    @Test
    public void singleShotsAtAnotherRateFullViewAndLeaving() {
        ScanningActivity scan = Steps.openScan(driver, "100");
        driver.clickText("是");
        Steps.scanFourTiles(driver, scan);
        driver.clickText("是"); // single shots
        assertEquals("拍照", ((TextView) driver.view(R.id.ms_camera_tv)).getText().toString());

        // 40x is below the scan's 100x, so it is refused.
        driver.click(R.id.ms_40x_tvw);
        assertEquals("拍摄倍率不能小于扫描倍率", ShadowToast.getTextOfLatestToast());
        driver.type(R.id.ms_camera_bottom_viewpager_rate_ett, "1001");
        driver.click(R.id.ms_camera_bottom_viewpager_confirm_btn);
        assertEquals("扫描倍率不能大于1000倍", ShadowToast.getTextOfLatestToast());

        // Choosing 400x starts a 20-second window to switch the microscope, and the shutter area
        // is hidden until it ends.
        driver.click(R.id.ms_400x_tvw);
        driver.waitForText("请在20秒内将显微镜倍率切换到400X");
        assertEquals(View.GONE, driver.view(R.id.ms_photos_rlt).getVisibility());
        // Lets the whole 20-second window run out before 完成 is tapped.
        driver.idle(20000);
        driver.clickText("完成");
        assertEquals(View.VISIBLE, driver.view(R.id.ms_photos_rlt).getVisibility());
        assertEquals("400X", ((TextView) driver.view(R.id.ms_rate_tvw)).getText().toString());

        // the upload refused at the HTTP level: one retry at a time, every 100 ms, until it goes
        String route = MyConfig.getConfigMap().get("uploadPathDetailImg");
        MyConfig.getConfigMap().put("uploadPathDetailImg", "web/none");
        driver.click(R.id.photos_iv);
        driver.idle(1000);
        long tries = ShadowLog.getLogsForTag(ScanningActivity.TAG).stream()
                .filter(l -> l.msg.equals("上传病理高倍率图片失败")).count();
        // With a retry every 100 ms, 1000 ms allows the first try plus 10 retries, so at most 11
        // failures; at least one proves the route failed.
        assertTrue(tries + " tries", tries > 0 && tries <= 11);
        MyConfig.getConfigMap().put("uploadPathDetailImg", route);
        // Waits for exactly one shot on the server and for a DB row of kind "2" whose status is
        // true.
        driver.waitUntil("shot uploaded", () -> serverImages("shot").size() == 1
                && Steps.rows().stream().anyMatch(r -> r[1].equals("2") && r[3].equals("true")));
        JsonObject shot = serverImages("shot").get(0);
        assertEquals("400", shot.get("scanRate").getAsString());
        // The shot carries 400 and is the first single shot, index 1.
        assertEquals("1", shot.get("imageIndex").getAsString());

        View preview = scan.mContainer.mCameraView;
        int width = preview.getWidth();
        driver.click(R.id.switchover_iv); // full view: the stand-in's centred square
        // Full view makes the preview square, so its width equals its height.
        assertEquals(preview.getHeight(), preview.getWidth());
        driver.click(R.id.switchover_iv);
        // A second tap puts the original width back.
        assertEquals(width, preview.getWidth());

        driver.back();
        // Confirming the abandon question returns to the magnification screen.
        driver.clickText("确定"); // 是否放弃此次拍摄?
        driver.waitFor(PhotoPanoramaActivity.class);
    }
}
