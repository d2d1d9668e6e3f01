/*
 * Drives the settings, personal info and certificate screens through an AppDriver that starts
 * every test logged in as the demo doctor, then asserts on the screens, on the data held by
 * d.server and on the doctor stored in MyPreference. Outside apps are played by the driver: share,
 * gallery and camera intents are recorded as Outside entries and answered with reply, or through
 * the activity shadow after a recreate. jpeg copies a seed picture wherever a camera or gallery
 * would write; waitAvatarChangedFrom polls the server and the stored doctor for a new avatar;
 * waitShown polls the image loader's memory cache. One test swaps the configured host for a local
 * HttpServer and restores it in finally.
 */
package com.pelnotro.mirrorScope.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.Doctor;
import com.pelnotro.mirrorScope.camera.AlbumItemAtyForJs;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.utils.MyPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings (summary, share, about, contact us, log out), personal info (avatar from the gallery
 * and the camera, name, sex, birthday, hospital and department rows) and the certificate (started
 * by Intent), through the real screens against the stand-in; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A path relative to the working directory; every picture the camera or gallery hands back is
     * a copy of this file.
     */
    private static final String SEED_JPEG = "stubs/server/files/seed/slide1.jpg";

    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
        // Every test begins logged in as the demo doctor.
        d.loginAsDemo();
    }

    @After
    public void tearDown() {
        d.stop();
    }

    @Test
    public void settingsShowsProfileSharesShowsAboutAndContactAndLogsOut() throws Exception {
        openSettings();
        assertTrue(d.texts().contains("设置 | 演示医生 | 杭州市第一人民医院 | 临床病理 | 关于应用 | 联系我们 | 退出登录"));
        // The stored avatar must reach the image loader's cache, so the header picture was loaded.
        waitShown("seed/avatar_doctor.png");

        // without WeChat only the message shows
        d.click(R.id.include_settings_header_share);
        d.clickText("微信好友");
        d.waitForText("微信客户端没有安装");
        d.clickText("确定");
        // No intent left the app while the share target package was missing.
        assertTrue(d.outside.isEmpty());

        // with WeChat the logo and the text go to it
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a package of that name in the shadow package manager is enough for the app
        // to send the share.
        shadowOf(d.app.getPackageManager()).installPackage(weChat);
        d.click(R.id.include_settings_header_share);
        d.clickText("微信好友");
        d.waitUntil("share intent", () -> d.lastOutside() != null);
        Intent share = d.lastOutside().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm", share.getPackage());
        // The share text starts with the logged-in doctor's display name.
        assertEquals("演示医生向你推荐了泰瑞镜下\n显微镜的忠实伴侣，为数字化而生\n"
                + "http://a.app.qq.com/o/simple.jsp?pkgname=com.pelnotro.mirrorScope#opened",
                share.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture sent with the share is a written, non-empty file.
        assertTrue(new File(picture.getPath()).length() > 0);

        d.click(R.id.activity_settings_about_app_ll);
        d.waitFor(SettingsAboutAppActivity.class);
        assertTrue(d.texts().contains("关于应用 | mirrorScope 镜下 | 当前版本 | 1.0.0"));
        // The header's left icon returns to settings; contact us below uses the left text instead,
        // so both are covered.
        d.click(R.id.include_settings_header_left_iv);

        d.waitFor(SettingsActivity.class);
        d.click(R.id.activity_settings_contact_us_ll);
        d.waitFor(SettingsContactUsActivity.class);
        assertTrue(d.texts().contains("联系我们 | 客服电话 | 400-000-0000"));
        d.click(R.id.include_settings_header_left_tv);

        d.waitFor(SettingsActivity.class);
        d.click(R.id.activity_settings_eixt_ll);
        d.waitForText("是否确定退出登录?");
        d.clickText("确定");
        d.waitFor(LoginActivity.class);
        // the saved login is gone: a new start stops at the login screen
        assertFalse(MyPreference.getInstance(d.app).getLoginSuccess());
        // Log out clears both the login flag and the saved password.
        assertEquals("", MyPreference.getInstance(d.app).getPwd());
        // Closing every screen and launching again must stop at login; the idle gives a saved
        // login time to move on to the home if it were still there.
        MirrorApplication.getInstance().exit();
        d.pump();
        d.launch();
        d.waitFor(LoginActivity.class);
        d.idle(1000);
        assertTrue(d.front() instanceof LoginActivity);
    }

    @Test
    public void personalInfoChangesAvatarNameSexAndBirthday() throws Exception {
        // With the permission granted the camera choice sends its intent without asking first.
        shadowOf(d.app).grantPermissions(Manifest.permission.CAMERA);
        openSettings();
        d.click(R.id.activity_settings_personalInfo_ll);
        d.waitFor(SettingsPersonalInfoActivity.class);

        // the gallery hands back the picked picture's Uri
        d.click(R.id.activity_settings_personal_info_head_rl);
        d.clickText("相册");
        AppDriver.Outside gallery = d.lastOutside();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The driver answers the pick with one picture; the app uploads it and both the server and
        // the stored doctor get the new path.
        d.answerPictures(1);
        String fromGallery = waitAvatarChangedFrom("seed/avatar_doctor.png");
        waitShown(fromGallery);

        // the camera writes to the file it was given
        d.click(R.id.activity_settings_personal_info_head_rl);
        d.clickText("相机");
        AppDriver.Outside camera = d.lastOutside();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera gets an output Uri; the test writes a JPEG there before replying with no
        // data, as a camera app does.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(output.getPath()));
        d.reply(camera, Activity.RESULT_OK, null);
        String fromCamera = waitAvatarChangedFrom(fromGallery);
        waitShown(fromCamera);

        d.click(R.id.activity_settings_personal_info_userName_ll);
        d.waitFor(SettingsPersonalInfoUpdateName.class);
        d.type(R.id.activity_settings_personal_updatename_tv, "李明");
        d.clickText("提交");
        d.waitFor(SettingsPersonalInfoActivity.class);

        d.click(R.id.activity_settings_personal_info_sex_ll);
        d.waitFor(SettingsPersonalInfoUpdateSex.class);
        d.click(R.id.activity_settings_personal_updateSex_woman_rl);
        d.clickText("提交");
        d.waitFor(SettingsPersonalInfoActivity.class);

        d.click(R.id.activity_settings_personal_info_birthday_ll);
        d.waitFor(SettingsPersonalInfoUpdateBirthday.class);
        d.click(R.id.activity_settings_personal_updatebirthday_value_tv);
        ((NumberPicker) d.view(R.id.pickerview_year)).setValue(1985);
        ((NumberPicker) d.view(R.id.pickerview_month)).setValue(7);
        ((NumberPicker) d.view(R.id.pickerview_day)).setValue(9);
        d.click(R.id.pickerview_submit);
        d.clickText("提交");
        d.waitFor(SettingsPersonalInfoActivity.class);
        assertTrue(d.texts().contains("姓名 | 李明 | 性别 | 女 | 生日 | 1985-07-09"));

        JsonObject onServer = d.server.doctors.get("1");
        assertEquals(fromCamera, onServer.get("avatar").getAsString());
        assertEquals("李明", onServer.get("name").getAsString());
        // Choosing the woman row stores sex "1" on the server, which the screen shows as 女.
        assertEquals("1", onServer.get("sex").getAsString());
        assertEquals("1985-07-09", onServer.get("birthday").getAsString());

        // the hospital and department rows open their screens
        d.click(R.id.activity_settings_personal_info_hospital_ll);
        d.waitFor(SettingsHospitalListViewActivity.class);
        d.back();
        d.waitFor(SettingsPersonalInfoActivity.class);
        d.click(R.id.activity_settings_personal_info_department_ll);
        d.waitFor(SettingsDepartmentsListViewActivity.class);
        d.waitForText("病理科");
        d.back();
        d.waitFor(SettingsPersonalInfoActivity.class);

        // back on the settings screen the changes show
        d.back();
        d.waitFor(SettingsActivity.class);
        assertTrue(d.texts().contains("设置 | 李明 | 杭州市第一人民医院"));
        waitShown(fromCamera);
    }

    @Test
    public void certificatePicturesAreAddedViewedDeletedAndSubmitted() throws Exception {
        shadowOf(d.app).grantPermissions(Manifest.permission.CAMERA);
        d.start(new Intent(d.app, VerificationActivity.class));
        GridView grid = d.view(R.id.activity_verification_gridview);

        // The add tile plus two pictures gives 3 tiles.
        pickFromGallery(grid, jpeg(new File(d.app.getCacheDir(), "a.jpg")), jpeg(new File(d.app.getCacheDir(), "b.jpg")));
        assertEquals(3, grid.getCount());

        // Tile 0 is always the add tile.
        tapTile(grid, 0);
        d.clickText("相机");
        AppDriver.Outside camera = d.lastOutside();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File shot = jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        d.reply(camera, Activity.RESULT_OK, null);
        // The camera shot is added after the gallery pictures, as tile 3.
        assertEquals(4, grid.getCount());

        // see one: the viewer gets every picture and the tapped one
        tapTile(grid, 3);
        AlbumItemAtyForJs viewer = d.waitFor(AlbumItemAtyForJs.class);
        assertEquals("file://" + shot.getPath(), viewer.getIntent().getStringExtra("selectPath"));
        assertEquals(3, viewer.getIntent().getStringArrayListExtra("pathList").size());
        d.back();
        d.waitFor(VerificationActivity.class);

        // delete the first picture
        d.idle(100);
        // Child 1 is the first picture; its delete icon asks for confirmation before removing it.
        grid.getChildAt(1).findViewById(R.id.activity_medical_gridview_item_imageview_delete).performClick();
        d.idle(50);
        d.clickText("确定");
        assertEquals(3, grid.getCount());

        d.click(R.id.activity_verification_finish_bt);
        d.waitFor(MedicalListViewActivity.class);
        // Each uploaded picture gets a path under "specify/" on the server, and the doctor's
        // pictures field lists them joined by commas.
        String[] certificate = d.server.doctors.get("1").get("pictures").getAsString().split(",");
        assertEquals(2, certificate.length);
        for (String path : certificate) {
            assertTrue(path, path.startsWith("specify/") && d.server.files.containsKey(path));
        }
        // status 1 (not yet verified) becomes 2 (under review), on the stand-in and stored
        assertEquals("2", d.server.doctors.get("1").get("status").getAsString());
        assertEquals(2, MyPreference.getInstance(d.app).getDoctor().getDoctorStatus());
        // Both the status inside the stored doctor and the separately stored status must be
        // updated.
        assertEquals(2, MyPreference.getInstance(d.app).getDoctorStatus());
    }

    @Test
    public void certificateLeavesAVerifiedDoctorVerifiedAndNotEditable() throws Exception {
        Doctor doctor = MyPreference.getInstance(d.app).getDoctor();
        doctor.setDoctorStatus(3);
        MyPreference.getInstance(d.app).setDoctor(doctor);
        // Server edits from the test thread take the server's lock.
        synchronized (d.server) {
            d.server.doctors.get("1").addProperty("status", "3");
        }

        d.start(new Intent(d.app, VerificationActivity.class));
        GridView grid = d.view(R.id.activity_verification_gridview);
        pickFromGallery(grid, jpeg(new File(d.app.getCacheDir(), "c.jpg")));
        d.click(R.id.activity_verification_finish_bt);
        d.waitFor(MedicalListViewActivity.class);
        // Submitting pictures while verified (status 3) must not turn the status back to under
        // review.
        assertEquals(3, MyPreference.getInstance(d.app).getDoctor().getDoctorStatus());

        // a verified doctor's name, sex and birthday cannot be changed
        openSettings();
        d.click(R.id.activity_settings_personalInfo_ll);
        d.waitFor(SettingsPersonalInfoActivity.class);
        assertEquals(View.INVISIBLE, d.view(R.id.include_settings_personal_info_userName_arrow).getVisibility());
        // performClick returns false when the row has no click listener, so the name row opens
        // nothing.
        assertFalse(d.view(R.id.activity_settings_personal_info_userName_ll).performClick());
    }

    @Test
    public void profileUpdateKeepsTheOtherStoredFields() throws Exception {
        Doctor before = MyPreference.getInstance(d.app).getDoctor();
        // Opened directly; after submit the screen finishes and the home underneath comes to the
        // front.
        d.start(new Intent(d.app, SettingsPersonalInfoUpdateSex.class));
        d.click(R.id.activity_settings_personal_updateSex_woman_rl);
        d.clickText("提交");
        d.waitFor(MedicalListViewActivity.class);

        Doctor after = MyPreference.getInstance(d.app).getDoctor();
        assertEquals("1", after.getDoctorSex());
        // Every other stored field, including the nested hospital, city, department and enterprise
        // hospital ids, must come back unchanged after only the sex changed.
        assertEquals(Arrays.asList(before.getDoctorId(), before.getDoctorName(), before.getDoctorTeleno(),
                before.getDoctorBirthday(), before.getDoctorAvatar(), before.getDoctorStatus(), before.getRoleCode(),
                before.getIsEnterprise(), before.getHospital().getHospitalId(), before.getHospital().getHospitalName(),
                before.getHospital().getCity().getCityId(), before.getDepartment().getDepartmentId(),
                before.getDepartment().getDepartmentName(), before.geteHospital().getHospitalId()),
                Arrays.asList(after.getDoctorId(), after.getDoctorName(), after.getDoctorTeleno(),
                        after.getDoctorBirthday(), after.getDoctorAvatar(), after.getDoctorStatus(), after.getRoleCode(),
                        after.getIsEnterprise(), after.getHospital().getHospitalId(), after.getHospital().getHospitalName(),
                        after.getHospital().getCity().getCityId(), after.getDepartment().getDepartmentId(),
                        after.getDepartment().getDepartmentName(), after.geteHospital().getHospitalId()));
        // the whole record was sent back: the stand-in keeps its other fields too
        JsonObject onServer = d.server.doctors.get("1");
        assertEquals("1", onServer.get("sex").getAsString());
        assertEquals("演示医生", onServer.get("name").getAsString());
        assertEquals("10003", onServer.get("hospId").getAsString());
        assertEquals("301", onServer.get("depId").getAsString());
        assertEquals("1", onServer.get("status").getAsString());
    }

    @Test
    public void pictureFromAMissingFileOrForARecreatedScreen() throws Exception {
        shadowOf(d.app).grantPermissions(Manifest.permission.CAMERA);
        openSettings();
        d.click(R.id.activity_settings_personalInfo_ll);
        d.waitFor(SettingsPersonalInfoActivity.class);

        // a gallery picture whose file is not there: nothing is sent and no spinner stays up
        d.click(R.id.activity_settings_personal_info_head_rl);
        d.clickText("相册");
        // A result Uri pointing at a file that was never written.
        d.reply(d.lastOutside(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(d.app.getCacheDir(), "gone.jpg"))));
        // No dialog is left open, so no upload spinner was started.
        assertNull(d.dialog());

        // the system recreates the screen while the camera is in front: its picture still goes up
        d.click(R.id.activity_settings_personal_info_head_rl);
        d.clickText("相机");
        answerCameraAfterRecreate(d.lastOutside());
        waitAvatarChangedFrom("seed/avatar_doctor.png");

        // the certificate screen: a camera that wrote nothing adds no picture, a recreated screen keeps the shot
        d.start(new Intent(d.app, VerificationActivity.class));
        tapTile(d.view(R.id.activity_verification_gridview), 0);
        d.clickText("相机");
        // The camera answered without writing its output file, so only the add tile remains.
        d.reply(d.lastOutside(), Activity.RESULT_OK, null);
        assertEquals(1, ((GridView) d.view(R.id.activity_verification_gridview)).getCount());
        tapTile(d.view(R.id.activity_verification_gridview), 0);
        d.clickText("相机");
        answerCameraAfterRecreate(d.lastOutside());
        // After a recreate the new screen instance still adds the shot written to the earlier
        // output path.
        assertEquals(2, ((GridView) d.view(R.id.activity_verification_gridview)).getCount());
    }

    @Test
    public void nameUpdateAnsweredWithoutACodeShowsTheFailure() throws Exception {
        // Port 0 lets the system pick a free port; every path answers 200 with an empty
        // returnObject and no code field.
        HttpServer noCode = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noCode.createContext("/", ex -> {
            byte[] body = "{\"returnObject\":\"\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        noCode.start();
        // The configured host is read from a shared map, so the old value is saved to be put back
        // in finally.
        String hostname = MyConfig.getConfigMap().get("hostname");
        try {
            d.start(new Intent(d.app, SettingsPersonalInfoUpdateName.class));
            d.type(R.id.activity_settings_personal_updatename_tv, "李明");
            // Switched after the screen has started, so only the submit request goes to the local
            // server.
            MyConfig.getConfigMap().put("hostname", "http://127.0.0.1:" + noCode.getAddress().getPort() + "/");
            d.clickText("提交");
            d.waitForText("请求失败");
            // A failed update leaves the stored doctor's name unchanged.
            assertEquals("演示医生", MyPreference.getInstance(d.app).getDoctor().getDoctorName());
        } finally {
            // Restored even when an assertion fails, so later requests go back to the driver's
            // server.
            MyConfig.getConfigMap().put("hostname", hostname);
            noCode.stop(0);
        }
    }

    @Test
    public void certificateRefusedOnceIsSubmittedOnTheNextTap() throws Exception {
        d.start(new Intent(d.app, VerificationActivity.class));
        pickFromGallery(d.view(R.id.activity_verification_gridview), jpeg(new File(d.app.getCacheDir(), "d.jpg")));
        JsonObject doctor;
        synchronized (d.server) {
            // Removing the doctor from the server under its lock makes the first submit fail.
            doctor = d.server.doctors.remove("1");
        }
        d.click(R.id.activity_verification_finish_bt);
        // The failure shows a dialog whose 确定 button closes it.
        d.waitForText("确定");
        d.clickText("确定");
        synchronized (d.server) {
            d.server.doctors.put("1", doctor);
        }

        d.click(R.id.activity_verification_finish_bt);
        d.waitFor(MedicalListViewActivity.class);
        // With one picture the field holds a single path with no comma.
        String path = d.server.doctors.get("1").get("pictures").getAsString();
        assertTrue(path, path.startsWith("specify/") && d.server.files.containsKey(path));
    }

    // ---- helpers ----

    /** The system recreates the front screen while the camera is in front; then the camera writes its picture and answers. */
    private void answerCameraAfterRecreate(AppDriver.Outside camera) throws Exception {
        // The front screen is destroyed and rebuilt while the camera intent is still outstanding.
        d.front().recreate();
        d.idle(50);
        // The output path is read from the intent sent before the recreate, as the camera app
        // would keep it.
        jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result is delivered to the new instance with the original request code, so that
        // instance must find the output file without help from the old one.
        shadowOf(d.front()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        d.idle(50);
    }

    private void openSettings() {
        d.click(R.id.include_main_header_set);
        d.waitFor(SettingsActivity.class);
    }

    /** A small JPEG written where the camera or the gallery would put it. */
    private static File jpeg(File file) throws Exception {
        // Creates missing parent folders, such as the camera's output folder.
        file.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a test write the same path twice.
        Files.copy(new File(SEED_JPEG).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** Waits until the stand-in holds a new avatar for the demo doctor, and the stored doctor has it too. */
    private String waitAvatarChangedFrom(String old) {
        // Waits for both the server and the stored doctor, since they are updated at different
        // moments.
        d.waitUntil("new avatar", () -> !old.equals(d.server.doctors.get("1").get("avatar").getAsString())
                && !old.equals(MyPreference.getInstance(d.app).getDoctor().getDoctorAvatar()));
        String avatar = d.server.doctors.get("1").get("avatar").getAsString();
        // A new avatar is stored under "avatar/" and its file must exist on the server.
        assertTrue(avatar, avatar.startsWith("avatar/") && d.server.files.containsKey(avatar));
        assertEquals(avatar, MyPreference.getInstance(d.app).getDoctor().getDoctorAvatar());
        return avatar;
    }

    /** Waits until the image loader has shown the stored picture (it is in its memory cache). */
    private void waitShown(String path) {
        // Memory cache keys are the image url followed by "_" and the target size, so a prefix
        // match on the url plus "_" finds the picture at any size.
        String url = MyConfig.getUrlByName("download") + "?path=" + path + "_";
        d.waitUntil("picture " + path + " shown", () -> {
            for (String key : ImageLoader.getInstance().getMemoryCache().keys()) {
                if (key.startsWith(url)) {
                    return true;
                }
            }
            return false;
        });
    }

    private void tapTile(GridView grid, int position) {
        // The position doubles as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        d.idle(50);
    }

    /** The add tile, 相册, and the picker hands back these files. */
    private void pickFromGallery(GridView grid, File... files) {
        tapTile(grid, 0);
        d.clickText("相册");
        AppDriver.Outside picker = d.lastOutside();
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        // The picker's answer carries the chosen file paths as the "SELECTED_PHOTOS" string list.
        d.reply(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
    }
}
