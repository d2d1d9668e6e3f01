/*
 * Drives MedicalNewActivity, opened from the home after a demo login with camera permission
 * granted. Typing a phone looks up the patient, pickers set sex, age unit and check type, and the
 * grid collects pictures through outgoing intents that AppDriver records and answers. The first
 * test goes all the way to a saved record, its details screen and the refreshed home. The second
 * hits each form check and failing upload, comparing the server's record and file counts before
 * and after. Pictures are uploaded before the record is created, so a failed or refused upload
 * leaves no record.
 */
package com.pelnotro.mirrorScope.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.MedicalPicturesList;
import com.pelnotro.mirrorScope.bean.MedicalResultList;
import com.pelnotro.mirrorScope.camera.AlbumItemAtyForJs;
import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.pickerview.OptionsPickerView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new record from the home, through the real screen and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewRecordTest {
    private AppDriver d;
    /**
     * Tile 0 of the grid is the add tile and the pictures follow it, so the count is the number of
     * pictures plus one.
     */
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
        // Camera permission is granted up front, so choosing 相机 sends the capture intent without a
        // permission prompt.
        shadowOf(d.app).grantPermissions(Manifest.permission.CAMERA);
        d.loginAsDemo();
        d.click(R.id.activity_main_listview_new_bt);
        d.waitFor(MedicalNewActivity.class);
        grid = d.view(R.id.activity_medical_new_gridview);
    }

    @After
    public void tearDown() {
        d.stop();
    }

    private String text(int id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    /** Types a phone number and waits for its lookup. */
    private void phone(String number) {
        d.type(R.id.activity_medical_new_phoneNumber_value_tv, number);
        // No dialog open is taken to mean the lookup has finished.
        d.waitUntil("lookup", () -> d.dialog() == null);
    }

    /** Opens a picker row (the check types may load first) and confirms the item at index. */
    private void pick(int row, int index) {
        d.click(row);
        // The picker is awaited as the dialog, since the check types may load before it appears.
        d.waitUntil("picker", () -> d.dialog() instanceof OptionsPickerView);
        ((NumberPicker) d.view(R.id.pickerview_options1)).setValue(index);
        d.click(R.id.pickerview_submit);
    }

    private void tapTile(int position) {
        // The grid's item click listener receives the position as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        d.idle(50);
    }

    /** The add tile, 相册: the system's picker hands back two pictures. */
    private void twoFromGallery() throws Exception {
        tapTile(0);
        d.clickText("相册");
        assertEquals(Intent.ACTION_GET_CONTENT, d.lastOutside().intent.getAction());
        // Two pictures are handed back as the result of the recorded gallery intent.
        d.answerPictures(2);
    }

    @Test
    public void newRecordWithLookupPickersAndPictures() throws Exception {
        assertTrue(d.texts(), d.texts().contains("杭州市第一人民医院"));
        // a known phone fills the patient; after clearing, an unknown one leaves the fields for typing
        phone("13700000001");
        assertEquals("张三|男|45|岁", text(R.id.activity_medical_new_userName_value_tv) + "|"
                + text(R.id.activity_medical_new_sex_value_tv) + "|" + text(R.id.activity_medical_new_age_value_tv)
                + "|" + text(R.id.activity_medical_new_age_type_tv));
        d.click(R.id.activity_medical_new_phoneNumber_cancel);
        d.click(R.id.activity_medical_new_userName_cancel);
        d.type(R.id.activity_medical_new_age_value_tv, "");
        // Patient 2's age is blanked on the server, so the lookup fills the name but leaves age
        // empty.
        d.server.patients.get("2").addProperty("age", ""); // saved without an age
        phone("13700000002");
        assertEquals("李四|", text(R.id.activity_medical_new_userName_value_tv) + "|"
                + text(R.id.activity_medical_new_age_value_tv));
        d.click(R.id.activity_medical_new_phoneNumber_cancel);
        d.click(R.id.activity_medical_new_userName_cancel);
        phone("13800000009");
        // An unknown number leaves both name and age empty for typing.
        assertEquals("", text(R.id.activity_medical_new_userName_value_tv) + text(R.id.activity_medical_new_age_value_tv));
        d.type(R.id.activity_medical_new_userName_value_tv, "王五");
        d.type(R.id.activity_medical_new_age_value_tv, "6");
        pick(R.id.activity_medical_new_sex_rl, 1);
        pick(R.id.activity_medical_new_age_rl, 1);
        pick(R.id.activity_medical_new_checktype_rl, 2);
        assertEquals("女|月|眼底照相", text(R.id.activity_medical_new_sex_value_tv) + "|"
                + text(R.id.activity_medical_new_age_type_tv) + "|" + text(R.id.activity_medical_new_checktype_value_tv));

        // two from the gallery, one from the camera; view one, delete the first
        twoFromGallery();
        tapTile(0);
        d.clickText("相机");
        AppDriver.Outside camera = d.lastOutside();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The path the camera intent was told to write to; the viewer must open exactly this
        // picture.
        String shot = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        d.answerPictures(1);
        // Three pictures plus the add tile.
        assertEquals(4, grid.getCount());
        tapTile(3);
        AlbumItemAtyForJs viewer = d.waitFor(AlbumItemAtyForJs.class);
        assertEquals("file://" + shot, viewer.getIntent().getStringExtra("selectPath"));
        // pathList holds only the three pictures, not the add tile.
        assertEquals(3, viewer.getIntent().getStringArrayListExtra("pathList").size());
        d.back();
        d.waitFor(MedicalNewActivity.class);
        d.idle(100);
        // Position 1 is the first picture; its delete icon asks for confirmation before the tile
        // goes.
        grid.getChildAt(1).findViewById(R.id.activity_medical_gridview_item_imageview_delete).performClick();
        d.idle(50);
        d.clickText("确定");
        assertEquals(3, grid.getCount());

        // 完成: the pictures go up, the record is made (with a new patient) and its details open
        int records = d.server.records.size();
        d.click(R.id.activity_medical_new_finish_bt);
        MedicalDetailsActivity details = d.waitFor(MedicalDetailsActivity.class);
        d.waitForText("王五");
        assertTrue(d.texts(), d.texts().contains("王五 | 女 | 6月"));
        // Exactly one record is added.
        assertEquals(records + 1, d.server.records.size());
        String recordId = details.getIntent().getStringExtra("recordId");
        JsonObject record = d.server.records.get(recordId);
        JsonObject patient = d.server.patients.get(record.get("patientId").getAsString());
        assertEquals("13800000009", patient.get("teleNo").getAsString());
        // The check type picked at index 2 is saved as medicalType 3.
        assertEquals("3", record.get("medicalType").getAsString());
        String[] pictures = record.get("medicalPictures").getAsString().split(",");
        // Two paths are saved, since one of the three pictures was deleted.
        assertEquals(2, pictures.length);
        for (String p : pictures) {
            // Each path is under medicalrecord/ and was uploaded to the server's files.
            assertTrue(p, p.startsWith("medicalrecord/") && d.server.files.containsKey(p));
        }

        // back: a new home that lists the record first
        d.back();
        ListView list = d.waitFor(MedicalListViewActivity.class).findViewById(R.id.activity_main_listview);
        // The home list is refreshed, and the test polls until the new record is the first item.
        d.waitUntil("listed", () -> list.getCount() > 0
                && recordId.equals(((MedicalResultList) list.getAdapter().getItem(0)).getRecordId()));
    }

    /** Taps 完成 and expects this message, with nothing sent. */
    private void refused(String message) {
        int records = d.server.records.size();
        int files = d.server.files.size();
        d.click(R.id.activity_medical_new_finish_bt);
        d.waitForText(message);
        d.clickText("确定");
        // The idle lets any stray request land before the counts are compared.
        d.idle(200);
        assertEquals(records, d.server.records.size());
        assertEquals(files, d.server.files.size());
    }

    @Test
    public void formChecksAndAllPicturesUploadedBeforeTheRecord() throws Exception {
        phone("13700000001"); // 张三, whose number is then changed and cleared
        pick(R.id.activity_medical_new_checktype_rl, 0);
        // A check type is set but no picture has been added yet, so the picture rule is the one
        // that fails.
        refused("至少上传一张图片");
        twoFromGallery();
        // Seven digits fail the phone format check on 完成.
        d.type(R.id.activity_medical_new_phoneNumber_value_tv, "1380000");
        refused("手机号格式不对");
        d.type(R.id.activity_medical_new_phoneNumber_value_tv, "");
        d.type(R.id.activity_medical_new_age_value_tv, "1234");
        // An age of more than 3 digits is refused while it is typed, not only on 完成.
        d.waitForText("年龄格式错误"); // while typing: more than 3 digits
        d.clickText("确定");
        // "012" passes while typing, since no dialog opens, but the leading zero is refused on 完成.
        d.type(R.id.activity_medical_new_age_value_tv, "012");
        assertEquals(null, d.dialog());
        refused("年龄格式错误"); // on 完成: a leading 0

        // a picture gone from disk fails the upload: no record
        d.type(R.id.activity_medical_new_age_value_tv, "30");
        File picture = new File(((MedicalPicturesList) grid.getAdapter().getItem(1)).getImagePath().substring(7));
        assertTrue(picture.delete());
        int records = d.server.records.size();
        int files = d.server.files.size();
        d.click(R.id.activity_medical_new_finish_bt);
        d.waitForText("上传文件失败");
        d.clickText("确定");
        // The other picture still uploads and adds one file, but no record follows.
        d.waitUntil("the other upload", () -> d.server.files.size() == files + 1);
        d.idle(100);
        // The missing picture is written back, so later uploads can send it.
        AppDriver.seedJpeg(picture);

        // an upload refused: no record; 完成 again sends every picture, then the record
        String route = MyConfig.getConfigMap().get("medicalUpload");
        // The upload route is pointed at another endpoint, which answers with a missing-parameter
        // refusal; the saved route is put back afterwards.
        MyConfig.getConfigMap().put("medicalUpload", "uploadCertificate");
        d.click(R.id.activity_medical_new_finish_bt);
        d.waitForText("缺少必要参数");
        d.clickText("确定");
        d.idle(500);
        if (d.dialog() != null) { // the other picture's upload may be refused too
            d.clickText("确定");
        }
        // After the refused uploads the record count is unchanged.
        assertEquals(records, d.server.records.size());
        MyConfig.getConfigMap().put("medicalUpload", route);
        // With the route restored, 完成 sends every picture again, then the record.
        d.click(R.id.activity_medical_new_finish_bt);
        MedicalDetailsActivity details = d.waitFor(MedicalDetailsActivity.class);
        assertEquals(records + 1, d.server.records.size());
        JsonObject record = d.server.records.get(details.getIntent().getStringExtra("recordId"));
        // The phone was changed and cleared, so the record is not tied to patient 1, 张三.
        assertTrue(!record.get("patientId").getAsString().equals("1"));
        String[] pictures = record.get("medicalPictures").getAsString().split(",");
        // Both remaining pictures are saved, and each one exists in the server's files.
        assertEquals(2, pictures.length);
        for (String p : pictures) {
            assertTrue(p, d.server.files.containsKey(p));
        }
    }
}
