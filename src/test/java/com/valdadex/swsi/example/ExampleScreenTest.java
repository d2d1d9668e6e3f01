package com.valdadex.swsi.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The SDK's example screen, driven through its buttons, the SDK and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExampleScreenTest {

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

    @Test
    public void scanPauseResumeTrackShotFillComplete() throws Exception {
        MaincameraActivity a = driver.start(MaincameraActivity.class);
        File out = sdkOutputFolder();
        TextView status = a.findViewById(R.string.cube_views_load_more_click_to_load_more);
        ProgressBar progress = a.findViewById(R.string.cube_views_load_more_loaded_no_more);
        ImageView minimap = a.findViewById(R.string.cube_photo_can_not_use_camera);

        clickText("CamTest");
        clickText("100x");
        clickText("Scan");
        driver.waitUntil("a tile", () -> "New View Scanned!".equals(status.getText().toString()));
        assertTrue(progress.getProgress() > 0);
        assertNotNull(minimap.getDrawable());
        clickText("Pause");
        driver.waitUntil("paused", () -> "Last view OK! Paused.".equals(status.getText().toString()));
        clickText("Resume");
        driver.idle(30);
        assertTrue(status.getText().toString().startsWith("Moving...") || "New View Scanned!".equals(status.getText().toString()));
        clickText("pause");
        driver.waitUntil("paused again", () -> "Paused".contentEquals(((TextView) a.findViewById(R.string.cube_views_load_more_error)).getText()));
        clickText("400x");
        clickText("Shot"); // taken at once while the engine is paused; tracking still starts after it
        clickText("Track");
        driver.waitUntil("tracking", () -> "Tracking steadily".equals(status.getText().toString()));
        clickText("Shot");
        driver.waitUntil("shot", () -> Arrays.stream(out.list()).anyMatch(n -> n.endsWith("_local.jpg")));
        clickText("Fill");
        // the stand-in's bounds: a square centred in the view
        android.view.View preview = ((android.view.ViewGroup) a.findViewById(R.string.cube_views_load_more_loaded_empty)).getChildAt(0);
        assertTrue(preview.getWidth() > 0);
        assertEquals(preview.getWidth(), preview.getHeight());
        clickText("Pause");
        driver.waitUntil("paused tracking", () -> "Last view OK! Paused.".equals(status.getText().toString()));
        clickText("Complete");

        List<String> saved = Arrays.asList(out.list());
        assertTrue(saved.toString(), saved.contains("IMG_000_scan.jpg"));
        assertTrue(saved.toString(), saved.contains("infoCoarse.bin"));
        // the stand-in's result: a little-endian tile count, then index and magnification per tile
        int scanned = (int) saved.stream().filter(n -> n.endsWith("_scan.jpg")).count();
        byte[] info = java.nio.file.Files.readAllBytes(new File(out, "infoCoarse.bin").toPath());
        assertEquals(8 * scanned, info.length);
        assertEquals(100, info[4]);

        // idle again: a shot is taken at once, also after the fill made while tracking
        clickText("Shot");
        assertEquals(2, Arrays.stream(out.list()).filter(n -> n.endsWith("_single.jpg")).count());
    }

    private void clickText(String text) {
        driver.clickText(text);
    }

    /** The SDK writes its files to DCIM/test of the external storage it saw first; a phone has DCIM. */
    static File sdkOutputFolder() throws Exception {
        Field scv = Class.forName("com.valdadex.swsi.core.SWSI_core").getDeclaredField("scv");
        scv.setAccessible(true);
        Object core = scv.get(null);
        Field path = core.getClass().getDeclaredField("outputPath");
        path.setAccessible(true);
        File folder = new File((String) path.get(core));
        folder.mkdirs();
        for (File f : folder.listFiles()) {
            f.delete();
        }
        return folder;
    }
}
