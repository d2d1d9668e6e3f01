package com.pelnotro.mirrorScope.camera;

import android.database.Cursor;

import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.controller.activity.PhotoPanoramaActivity;

import java.util.ArrayList;
import java.util.List;

/** The user's way from the home to the scan screen, and the scanning DB's rows as the tests read them. */
public final class Steps {

    private Steps() {
    }

    /** Home "panorama", the magnification typed in, start: the scan screen. */
    public static ScanningActivity openScan(AppDriver driver, String rate) {
        driver.click(R.id.activity_main_listview_panorama_bt);
        driver.waitFor(PhotoPanoramaActivity.class);
        driver.type(R.id.activity_photo_panorama_input_ett, rate);
        driver.click(R.id.activity_photo_panorama_confirm_bt);
        return driver.waitFor(ScanningActivity.class);
    }

    /** Shutter, at least four tiles, shutter again: the scan pauses and asks for single shots. */
    public static void scanFourTiles(AppDriver driver, ScanningActivity scan) {
        driver.click(R.id.photos_iv);
        driver.waitUntil("four tiles", () -> scan.i_left >= 4);
        driver.click(R.id.photos_iv);
        driver.waitForText("是否进入高倍单张拍摄");
    }

    /** Rows of the scanning DB: {filePath, scanningOrShot, rate, status, imageIndex}. */
    public static List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        MirrorApplication.scanningDBAdapter.open();
        Cursor c = MirrorApplication.scanningDBAdapter.getAllImages();
        while (c.moveToNext()) {
            rows.add(new String[] {c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(4)});
        }
        c.close();
        MirrorApplication.scanningDBAdapter.close();
        return rows;
    }

    public static boolean allRows(String status) {
        List<String[]> rows = rows();
        return !rows.isEmpty() && rows.stream().allMatch(r -> r[3].equals(status));
    }
}
