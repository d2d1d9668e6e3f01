/*
 * Checks two things the scanning screen depends on, under Robolectric with one registered camera:
 * the SDK's pause and stage rules, and the scanning DB's queries. The SDK test drives a single
 * session in a fixed order: reset, scan, forced pause, tracking, shot, refused completion, pause,
 * completion. It advances the main looper by hand so each step's callbacks have run before the
 * next assertion. The DB test inserts four rows and counts what each query returns.
 */
package com.pelnotro.mirrorScope.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;

import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.db.ScanningDBAdapter;
import com.valdadex.swsi.SWSIInterface.SWSIInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules the scanning jobs rest on: the SDK's pause and stage rules, the scanning DB's queries. */
@RunWith(RobolectricTestRunner.class)
public class ScanningRulesTest {

    /**
     * Moves the main looper's clock forward by ms and runs everything posted up to then; the SDK's
     * callbacks only fire inside these calls.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sdkPausesOnTheLastViewAndChangesMagnificationOnlyWhenPaused() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Binds the SDK to camera 0 with JPEG frames at 320x240; every later SDK call in this test
        // runs on that session.
        SWSIInterface.SInit(Camera.open(0), 0, ImageFormat.JPEG, 320, 240);
        List<Integer> codes = new ArrayList<>();
        // One-element arrays let the lambdas, which may only capture effectively final locals,
        // still count and collect.
        int[] tiles = {0};
        List<Object> answers = new ArrayList<>();

        SWSIInterface.reset();
        // Set before scanning starts, so the whole scan runs at 100; the completion check below
        // expects 100 for every tile.
        SWSIInterface.switchMagnification(100);
        SWSIInterface.startScanning((is, ints, floats, img, minimap) -> {
            codes.add(ints[0]);
            if (img != null) {
                tiles[0]++;
            }
        });
        idle(100);
        // The failure message prints the whole code sequence seen in the first 100 ms.
        assertTrue(codes.toString(), codes.contains(3) && codes.contains(4));
        SWSIInterface.switchMagnification(400); // running: ignored
        SWSIInterface.pauseByForce(false, (is, ints, floats, img, minimap) -> answers.add(is));
        idle(20);
        // The forced pause answers exactly once, with true as its first argument.
        assertEquals(List.of(true), answers);
        assertEquals(8, (int) codes.get(codes.size() - 1)); // paused on the last view, which is saved too
        // Snapshot of the frame count; any growth over the next 100 ms would mean frames still
        // arrive while suspended.
        int frames = codes.size();
        idle(100);
        assertEquals(frames, codes.size()); // suspended: no frames

        List<Integer> track = new ArrayList<>();
        SWSIInterface.startTrackingAndSingleShot((is, ints, floats, img, minimap) -> track.add(ints[0]));
        idle(30);
        // While tracking, every frame reports 104 and at least one frame has arrived.
        assertTrue(track.toString(), !track.isEmpty() && track.stream().allMatch(c -> c == 104));
        SWSIInterface.takeShot((is, ints, floats, img, minimap) -> answers.add(ints[0] + ":" + (img != null)));
        idle(20);
        assertEquals("105:true", answers.get(1)); // the next frame is the shot
        SWSIInterface.completeAndRecordResults((is, ints, floats, img, minimap) -> answers.add("early"));
        // Completion asked during tracking never calls back, so answers still holds only the pause
        // answer and the shot.
        assertEquals(2, answers.size()); // refused while tracking
        SWSIInterface.pauseByForce(true, (is, ints, floats, img, minimap) -> answers.add(is));
        idle(20);
        assertEquals(true, answers.get(2));

        byte[][] result = new byte[1][];
        int[] count = {0};
        SWSIInterface.completeAndRecordResults((is, ints, floats, img, minimap) -> {
            count[0] = ints[0];
            result[0] = img;
        });
        // The reported count equals the scanning frames that carried an image; the single shot
        // went to another callback and is not in tiles.
        assertEquals(tiles[0], count[0]);
        assertNotNull(result[0]);
        // 8 bytes per tile: with 5 tiles the stream is 40 bytes and bytes 4, 12, 20, 28 and 36 are
        // checked.
        assertEquals(8 * tiles[0], result[0].length);
        for (int i = 0; i < tiles[0]; i++) {
            assertEquals(100, result[0][8 * i + 4]); // every tile at the scan's magnification
        }
    }

    @Test
    public void dbFindsRowsByPathMarkKindAndStatus() {
        ScanningDBAdapter db = MirrorApplication.scanningDBAdapter.open();
        db.insertImage("A", "1", "m1", "1", "/a1", "1", "100", "false");
        db.insertImage("A", "1", "m2", "2", "/a2", "1", "100", "true");
        db.insertImage("A", "1", "m3", "1", "/a3", "2", "400", "false");
        db.insertImage("B", "1", "m4", "1", "/b1", "1", "40", "false");
        assertEquals(3, db.getAllImagesByPathMark("A").getCount());
        // Rows of mark A whose sixth argument is "1" (/a1, /a2) count as scanning, and the one
        // with "2" (/a3) as a shot.
        assertEquals(2, db.getAllImagesByPathMarkAndScanning("A").getCount());
        assertEquals(1, db.getAllImagesByPathMarkAndSHOT("A").getCount());
        // Status "false" rows across both marks: /a1, /a3 and /b1.
        assertEquals(3, db.getAllImagesByStatus("false").getCount());
        db.updateImageByFilePath("/a1", "true");
        assertEquals(2, db.getAllImagesByStatus("false").getCount());
        // The cursor is read without moving it; column 5 holds the file path, and the test expects
        // /a3 there, not /b1.
        assertEquals("/a3", db.getAllImagesByStatus("false").getString(5));
        db.close();
    }
}
