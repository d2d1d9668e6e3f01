package com.pelnotro.mirrorScope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * The start command (see README): the backend stand-in on this machine, then the app from its
 * launcher under Robolectric. Each screen that comes to the front is printed with its visible
 * texts and drawn to target/screens/. Optional steps act as the user:
 * -Dsteps="tap:activity_login_demo_bt;type:activity_login_username_et=139...;tap:确定;hold:<id or text>;wait:3000;back"
 * tap:<id>#<n> (the n-th shown view with that id, from 0: a tile of a grid), and pictures:<n> (the camera, or
 * the picture picker with n pictures, answers).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // Robolectric's camera: one, facing back
        AppDriver d = new AppDriver(Integer.getInteger("port", 8080), System.getProperty("seed", AppDriver.SEED));
        System.out.println("stub server on http://127.0.0.1:" + d.server.port() + "/");
        shadowOf(d.app).grantPermissions(Manifest.permission.CAMERA); // granted at the prompt
        d.printScreens = true;
        d.screenshots = true;
        d.launch();
        d.idle(Long.getLong("runMs", 8000));
        d.printChanges();
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("-> " + step);
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            if (step.startsWith("tap:") && arg.contains("#")) {
                String[] at = arg.split("#");
                d.tap(d.nth(d.app.getResources().getIdentifier(at[0], "id", d.app.getPackageName()), Integer.parseInt(at[1])));
            } else if (step.startsWith("tap:")) {
                int id = d.app.getResources().getIdentifier(arg, "id", d.app.getPackageName());
                if (id != 0) {
                    d.click(id);
                } else {
                    d.clickText(arg);
                }
            } else if (step.startsWith("hold:")) {
                int id = d.app.getResources().getIdentifier(arg, "id", d.app.getPackageName());
                d.hold(id != 0 ? d.view(id) : d.textView(arg));
            } else if (step.startsWith("type:")) {
                String[] kv = arg.split("=", 2);
                d.type(d.app.getResources().getIdentifier(kv[0], "id", d.app.getPackageName()), kv[1]);
            } else if (step.startsWith("wait:")) {
                d.idle(Long.parseLong(arg));
            } else if (step.startsWith("pictures:")) {
                d.answerPictures(Integer.parseInt(arg));
            } else if (step.equals("back")) {
                d.back();
            }
            d.idle(3000);
            d.printChanges();
        }
        d.stop();
    }
}
