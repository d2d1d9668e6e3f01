/*
 * Drives the app's record screens end to end under Robolectric through an AppDriver: the patient
 * grid's refresh, paging and delete; record details with the picture viewer, report creation and
 * saving a picture; choosing remote experts across departments; which report buttons show for a
 * record and a role; and back from a new record's details. Each test gets its own driver in setUp
 * and stops it in tearDown. Tests edit the records, groups and experts held by driver.server
 * before or during a flow, then assert both on the joined screen texts and on that server data.
 * The private helpers read adapters and visible rows, fetch web pages over HTTP and read server
 * values under the server's lock.
 */
package com.pelnotro.mirrorScope.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.Doctor;
import com.pelnotro.mirrorScope.bean.MedicalResultList;
import com.pelnotro.mirrorScope.bean.MedicalSecondResultList;
import com.pelnotro.mirrorScope.camera.AlbumItemAtyForJs;
import com.pelnotro.mirrorScope.utils.DateUtil;
import com.pelnotro.mirrorScope.utils.MyPreference;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Records: a patient's records, record details with reports and pictures, remote experts. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * Created anew before each test and stopped after it, so each test starts from its own driver
     * and server data.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private int adapterCount(int listId) {
        AdapterView<?> list = driver.view(listId);
        // A list whose first response has not arrived yet has no adapter; counting it as 0 lets
        // waitUntil poll it instead of throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The view (by id) inside the row at position of a list or grid on screen. */
    private View inRow(int listId, int position, int id) {
        AdapterView<?> list = driver.view(listId);
        // Only rows currently on screen have child views, so the position is shifted by the first
        // visible position; callers must scroll the row into view first, or getChildAt gives null
        // and findViewById throws.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    /** The record ids in a list (home) or grid (a patient's records). */
    private List<String> recordIds(int listId) {
        AdapterView<?> list = driver.view(listId);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Home list items are MedicalResultList and grid items MedicalSecondResultList; any
            // other item type fails the cast.
            ids.add(item instanceof MedicalResultList ? ((MedicalResultList) item).getRecordId()
                    : ((MedicalSecondResultList) item).getRecordId());
        }
        return ids;
    }

    /** GETs the page as the WebView would; returns its HTML. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Fails with the url as message unless the answer is 200, so a broken page shows up here
        // rather than as missing text later.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // Decoded as UTF-8 so the Chinese text checks on the page match.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The web page screen now in front: checks that it loads the url it was given, and returns the url. */
    private String webPage(String title) {
        WebViewActivity web = driver.waitFor(WebViewActivity.class);
        String url = web.getIntent().getStringExtra("url");
        assertEquals(title, web.getIntent().getStringExtra("title"));
        assertTrue(driver.texts().contains(title));
        // The WebView shadow records the last url passed to loadUrl without rendering it, so this
        // proves the screen loaded exactly the url it was given; fetch then requests that url
        // itself to see the page.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.activity_webview)).getLastLoadedUrl());
        return url;
    }

    /** A value of a record on the stand-in, read under its lock. */
    private String stored(JsonObject record, String key) {
        // Called from waitUntil conditions while the app works, so it takes the same lock on the
        // server object that the tests take around their own server edits.
        synchronized (driver.server) {
            return record.get(key).getAsString();
        }
    }

    /** Scrolls the patient's grid to its end and pulls up. */
    private void pullUpGrid() {
        AdapterView<?> grid = driver.view(R.id.activity_main_gridview);
        // Selecting the last item scrolls the grid to its end so the pull counts as a pull up at
        // the bottom; the short idle lets the layout settle first.
        grid.setSelection(grid.getCount() - 1);
        driver.idle(50);
        // false asks for a pull up (next page); the refresh in the first test passes true for a
        // pull down.
        driver.pull(R.id.activity_main_gridview_PtrClassicFrameLayout, false);
    }

    private boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return driver.view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void patientRecordsRefreshPageOpenAndDelete() throws Exception {
        driver.loginAsDemo();
        // 张三 has 12 records of the demo doctor
        driver.click(R.id.activity_main_listview_item_patient_ll);
        driver.waitFor(MedicalGridViewActivity.class);
        // The demo patient has 12 records and the first page holds 10, so paging goes 10, then 2
        // more, then an empty page.
        driver.waitUntil("first page", () -> adapterCount(R.id.activity_main_gridview) == 10);
        // driver.texts() joins the visible texts with " | ", so this checks the header and the
        // patient's name, sex and age in order.
        assertTrue(driver.texts().startsWith("返回 | 张三 | 张三 | 男 | 45岁"));

        // a refresh shows what changed on the stand-in
        driver.server.records.get(recordIds(R.id.activity_main_gridview).get(0)).addProperty("processStatus", 5);
        driver.pull(R.id.activity_main_gridview_PtrClassicFrameLayout, true);
        driver.waitUntil("refreshed", () -> "已批复".contentEquals(((TextView) inRow(R.id.activity_main_gridview, 0,
                R.id.activity_main_gridview_item_main_report_tv)).getText()));
        // A refresh replaces the first page rather than appending to it, so the count stays 10.
        assertEquals(10, adapterCount(R.id.activity_main_gridview));

        // pull up: the second page; again: an empty page, nothing changes
        PtrFrameLayout frame = driver.view(R.id.activity_main_gridview_PtrClassicFrameLayout);
        pullUpGrid();
        driver.waitUntil("second page", () -> adapterCount(R.id.activity_main_gridview) == 12);
        pullUpGrid();
        // An empty page changes nothing on screen, so the wait keys on the frame no longer
        // refreshing and the activity's log line for a null response.
        driver.waitUntil("empty page", () -> !frame.isRefreshing() && ShadowLog.getLogsForTag("MedicalGridViewActivity")
                .stream().anyMatch(l -> l.msg.equals("getAllByTypeByPt request get response is null")));
        assertEquals(12, adapterCount(R.id.activity_main_gridview));

        // open one, back to the grid
        AdapterView<?> grid = driver.view(R.id.activity_main_gridview);
        // Scrolling back to the top makes row 0 a visible child again for inRow.
        grid.setSelection(0);
        driver.idle(50);
        // Ids taken before opening a record, so the details intent and the later delete can be
        // checked against this order.
        List<String> before = recordIds(R.id.activity_main_gridview);
        driver.tap(inRow(R.id.activity_main_gridview, 0, R.id.activity_main_gridview_item_main_time_tv));
        MedicalDetailsActivity details = driver.waitFor(MedicalDetailsActivity.class);
        // The tapped row's record id reaches the details screen as the "recordId" extra.
        assertEquals(before.get(0), details.getIntent().getStringExtra("recordId"));
        driver.waitForText("腺体排列规则");
        driver.back();
        driver.waitFor(MedicalGridViewActivity.class);

        // long-press the second record, delete: gone on the stand-in and from the grid, the others stay
        String deleted = before.get(1);
        // A long press opens the menu that offers "删除".
        driver.hold(inRow(R.id.activity_main_gridview, 1, R.id.activity_main_gridview_item_main_time_tv));
        driver.clickText("删除");
        driver.waitUntil("deleted", () -> recordIds(R.id.activity_main_gridview).size() == 11);
        assertFalse(driver.server.records.containsKey(deleted));
        List<String> after = new ArrayList<>(before);
        after.remove(deleted);
        // after is before minus the deleted id, so the remaining records must keep their order.
        assertEquals(after, recordIds(R.id.activity_main_gridview));

        // back: the home reloads without it
        driver.back();
        driver.waitFor(MedicalListViewActivity.class);
        // The home list must reload on return and no longer hold the deleted id.
        driver.waitUntil("home reloaded", () -> adapterCount(R.id.activity_main_listview) > 0
                && !recordIds(R.id.activity_main_listview).contains(deleted));
    }

    @Test
    public void recordDetailsViewerReportsAndSavePicture() throws Exception {
        // the newest record (the home's first row) gets three pictures besides its combined picture
        JsonObject record = driver.server.records.get("1");
        // Comma-separated picture paths, set before login so the first load of the details already
        // carries them.
        record.addProperty("medicalPictures", "seed/slide1.jpg,seed/slide2.jpg,seed/slide3.jpg");
        driver.loginAsDemo();
        driver.tap(inRow(R.id.activity_main_listview, 0, R.id.activity_main_listview_item_time_tv));
        driver.waitFor(MedicalDetailsActivity.class);
        driver.waitForText("腺体排列规则，未见明显异型。");
        String texts = driver.texts();
        // The expected date is formatted from medicalDate milliseconds with the same DateUtil
        // call, so the check follows whatever format and time zone the screen uses.
        String date = DateUtil.getDayNameAndMinute(new Date(record.get("medicalDate").getAsLong()));
        for (String t : new String[] {"张三 | 男 | 45岁", "杭州市第一人民医院", "临床病理", "演示医生", date,
                "检查类型 | 病理切片", "扫描倍率 | 100x", "全景图"}) {
            assertTrue(t + " in " + texts, texts.contains(t));
        }
        // The grid shows the three medicalPictures; the combined picture is shown in a separate
        // block further down.
        driver.waitUntil("pictures", () -> adapterCount(R.id.activity_medical_details_gridview) == 3);

        // the viewer starts at the tapped picture and pages through all three
        inRow(R.id.activity_medical_details_gridview, 1, R.id.activity_medical_details_gridview_item_imageview).performClick();
        driver.idle(50);
        AlbumItemAtyForJs viewer = driver.waitFor(AlbumItemAtyForJs.class);
        ViewPager pager = viewer.findViewById(R.id.activity_album_item_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // pathList holds one download url per picture in medicalPictures order, each ending in
        // ?path=<picture>&scale=0.
        assertTrue(viewer.getIntent().getStringArrayListExtra("pathList").get(2).endsWith("?path=seed/slide3.jpg&scale=0"));
        pager.setCurrentItem(2);
        driver.idle(50);
        assertEquals(2, pager.getCurrentItem());
        driver.back();
        driver.waitFor(MedicalDetailsActivity.class);

        // tick the first and the last picture, create the report (the browser loads the page)
        ((CheckBox) inRow(R.id.activity_medical_details_gridview, 0, R.id.activity_medical_details_gridview_item_choosed)).performClick();
        ((CheckBox) inRow(R.id.activity_medical_details_gridview, 2, R.id.activity_medical_details_gridview_item_choosed)).performClick();
        driver.clickText("出报告");
        // webPage checks the page's title and url; fetch then expects the created page to say
        // "报告已生成".
        assertTrue(fetch(webPage("出报告")).contains("报告已生成"));
        // The server stores the ticked pictures in grid order: positions 0 and 2 give slide1 and
        // slide3, joined by a comma.
        assertEquals("seed/slide1.jpg,seed/slide3.jpg", record.getAsJsonObject("report").get("images").getAsString());
        driver.back();

        // details refreshes: only "查看报告", which shows the report
        driver.waitFor(MedicalDetailsActivity.class);
        driver.waitUntil("查看报告", () -> shown(R.id.activity_medical_details_check_report_bt));
        // Once a report exists only the check-report button shows; the create-report button is
        // hidden.
        assertFalse(shown(R.id.activity_medical_details_reports_bt));
        driver.clickText("查看报告");
        String report = fetch(webPage("查看报告"));
        // The report page must carry "报告时间" and a ticked picture.
        assertTrue(report, report.contains("报告时间") && report.contains("seed/slide3.jpg"));
        record.addProperty("medicalIsRead", "0"); // the stand-in sets it again when details asks
        driver.back();
        driver.waitFor(MedicalDetailsActivity.class);
        PtrFrameLayout frame = driver.view(R.id.activity_medical_details_ptr);
        // The server's flag flipping back to "1" proves the details screen asked again, and the
        // frame no longer refreshing means the new data is on screen.
        driver.waitUntil("details refreshed", () -> "1".equals(stored(record, "medicalIsRead"))
                && !frame.isRefreshing());
        driver.idle(50);

        // long-press the combined picture, save it to the album
        LinearLayout otherInfo = driver.view(R.id.activity_medical_details_otherinfo);
        // Stays null if no child of the info block holds the image grid, and then hold fails.
        View combined = null;
        for (int i = 0; i < otherInfo.getChildCount(); i++) {
            AdapterView<?> images = otherInfo.getChildAt(i).findViewById(R.id.activity_medical_details_chilren_image_gridview);
            if (images != null) {
                // The combined picture is the first cell of that grid; when several children hold
                // one, the last one found wins.
                combined = images.getChildAt(0).findViewById(R.id.activity_medical_details_gridview_item_imageview);
            }
        }
        driver.hold(combined);
        driver.clickText("保存图片到相册");
        assertTrue(driver.front() instanceof MedicalDetailsActivity); // the press opened nothing else
        // Saved pictures go to mirrorScope/pelnotroImages under external storage; exactly one file
        // is expected because only this save writes there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "mirrorScope/pelnotroImages").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertEquals("保存图片成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteExpertsChosenAcrossDepartments() throws Exception {
        // 王建国 works in both departments here: a tick in one shows in the other
        driver.server.groups.get(1).getAsJsonArray("doctorIds").add("2");
        // Doctor id 1 is the logged-in demo doctor, so this department offers nobody to choose.
        driver.server.groups.add(new Gson().fromJson( // a department of the doctor alone
                "{groupName: '皮肤科', hospitalName: '浙江省人民医院', doctorIds: ['1']}", JsonObject.class));
        driver.loginAsDemo();
        driver.tap(inRow(R.id.activity_main_listview, 0, R.id.activity_main_listview_item_time_tv));
        driver.waitFor(MedicalDetailsActivity.class);
        driver.waitUntil("远程专家", () -> shown(R.id.activity_medical_details_remote_bt));
        driver.clickText("远程专家");
        driver.waitFor(ChooseGroupsActivity.class);
        driver.waitForText("眼科");
        assertTrue(driver.texts().contains("浙江省人民医院 | 病理科 | 3 | 眼科 | 3"));

        // nobody to choose there: 全选, 确定 and back still work
        driver.clickText("皮肤科");
        driver.waitFor(ChooseDoctorsListViewActivity.class);
        // Select all with an empty list must not fail.
        driver.click(R.id.activity_choose_doctors_rl);
        driver.clickText("确定");
        driver.waitFor(ChooseDoctorsGridViewActivity.class);
        driver.back();
        driver.waitFor(ChooseDoctorsListViewActivity.class);
        driver.back();
        driver.waitFor(ChooseGroupsActivity.class);

        driver.clickText("病理科");
        driver.waitFor(ChooseDoctorsListViewActivity.class);
        driver.clickText("王建国");
        // The doctor shared by both departments is row 0 in this department.
        assertTrue(((CheckBox) inRow(R.id.activity_choose_doctors_listview, 0, R.id.activity_choose_doctors_item_cb)).isChecked());
        driver.back();

        driver.waitFor(ChooseGroupsActivity.class);
        driver.clickText("眼科");
        driver.waitFor(ChooseDoctorsListViewActivity.class);
        assertTrue(driver.texts(), driver.texts().contains("眼科 | 确定 | 全选 | 赵敏 | 孙伟 | 王建国 |"));
        // In the other department the same doctor is row 2 and arrives already ticked, so ticks
        // are kept per doctor across departments.
        assertTrue(((CheckBox) inRow(R.id.activity_choose_doctors_listview, 2, R.id.activity_choose_doctors_item_cb)).isChecked());
        // Select all stays unticked while only one of the three rows is ticked; clicking its row
        // then ticks all.
        assertFalse(((CheckBox) driver.view(R.id.activity_choose_doctors_cb)).isChecked());
        driver.click(R.id.activity_choose_doctors_rl);
        assertTrue(((CheckBox) driver.view(R.id.activity_choose_doctors_cb)).isChecked());

        // review: each chosen doctor once; back keeps the ticks
        driver.clickText("确定");
        driver.waitFor(ChooseDoctorsGridViewActivity.class);
        // The doctor in two departments appears once, first, because it was chosen first.
        assertTrue(driver.texts(), driver.texts().contains("申请远程 | 确认 | 王建国 | 赵敏 | 孙伟"));
        driver.back();
        driver.waitFor(ChooseDoctorsListViewActivity.class);
        for (int i = 0; i < 3; i++) {
            assertTrue(((CheckBox) inRow(R.id.activity_choose_doctors_listview, i, R.id.activity_choose_doctors_item_cb)).isChecked());
        }

        // confirm: the stand-in holds the doctors for the record; details refreshes, the home row follows
        driver.clickText("确定");
        driver.waitFor(ChooseDoctorsGridViewActivity.class);
        JsonObject record = driver.server.records.get("1");
        record.addProperty("medicalIsRead", "0"); // the stand-in sets it again when details asks
        driver.clickText("确认");
        driver.waitFor(MedicalDetailsActivity.class);
        // The server holds the chosen doctor ids for record "1" in this order.
        assertEquals(Arrays.asList("2", "5", "6"), driver.server.experts.get("1"));
        PtrFrameLayout frame = driver.view(R.id.activity_medical_details_ptr);
        driver.waitUntil("details refreshed", () -> "1".equals(stored(record, "medicalIsRead"))
                && !frame.isRefreshing());
        // Once experts are assigned the remote-experts button is hidden.
        assertFalse(shown(R.id.activity_medical_details_remote_bt));
        driver.back();
        driver.waitFor(MedicalListViewActivity.class);
        // The home row's status label follows the assignment.
        driver.waitUntil("row status", () -> "待会诊".contentEquals(((TextView) inRow(R.id.activity_main_listview, 0,
                R.id.activity_main_listview_item_report_tv)).getText()));
    }

    /** The report buttons by reportStatus, assignee, isEnterprise, isBase and the doctor's role. */
    @Test
    public void reportButtonsFollowTheRecordAndTheRole() throws Exception {
        driver.loginAsDemo();
        JsonObject record = driver.server.records.get("1");
        // reportStatus, assignee, isEnterprise, isBase, roleCode -> 查看报告, 远程专家, 出报告
        Object[][] cases = {
                {1, "1", 1, 1, "ROLE_YS,ROLE_JCYS", true, false, false},
                {0, "1", 0, 1, "ROLE_YS,ROLE_JCYS", false, false, true},
                {0, "1", 1, 1, "ROLE_YS,ROLE_JCYS", false, true, true},
                {0, "1", 1, 1, "ROLE_YS", false, false, false},
                {0, "1", 1, 0, "ROLE_YS", false, false, true},
                {0, "2", 0, 1, "ROLE_YS,ROLE_JCYS", false, false, false},
        };
        // Each case edits record "1" on the server and the stored doctor's role, then opens the
        // details afresh so both are read anew; for example the third case shows 远程专家 and 出报告,
        // dropping ROLE_JCYS in the fourth hides both, isBase 0 in the fifth brings 出报告 back, and
        // assignee "2" in the last hides all three.
        for (Object[] c : cases) {
            record.addProperty("reportStatus", (Integer) c[0]);
            record.addProperty("assignee", (String) c[1]);
            record.addProperty("isEnterprise", (Integer) c[2]);
            record.addProperty("isBase", (Integer) c[3]);
            // The role is read from the stored doctor in preferences, so it is changed there and
            // not on the server.
            Doctor doctor = MyPreference.getInstance(driver.app).getDoctor();
            doctor.setRoleCode((String) c[4]);
            MyPreference.getInstance(driver.app).setDoctor(doctor);

            driver.start(new Intent(driver.app, MedicalDetailsActivity.class).putExtra("recordId", "1"));
            driver.waitForText("腺体排列规则");
            // The whole case row is the assertion message, so a failure names the case.
            String which = Arrays.toString(c);
            assertEquals(which, c[5], shown(R.id.activity_medical_details_check_report_bt));
            assertEquals(which, c[6], shown(R.id.activity_medical_details_remote_bt));
            assertEquals(which, c[7], shown(R.id.activity_medical_details_reports_bt));
            // Back to the home after each case so every case starts from the same screens.
            driver.back();
            driver.waitFor(MedicalListViewActivity.class);
        }
    }

    /** Back from the details of a new record: every recorded screen closes, the new home stays. */
    @Test
    public void newRecordDetailsBackLeavesTheNewHome() throws Exception {
        // loginAsDemo returns the home screen that is in front after login.
        Activity oldHome = driver.loginAsDemo();
        driver.start(new Intent(driver.app, MedicalDetailsActivity.class)
                .putExtra("recordId", "1").putExtra("isNewMedical", true));
        driver.waitForText("腺体排列规则");
        driver.front().onBackPressed();
        // pump runs the posted work right away, so the new home starts before any idle time
        // passes.
        driver.pump(); // the new home starts at once, as on a fast device
        Activity home = driver.front();
        driver.idle(500);
        assertNotSame(oldHome, home);
        assertTrue(oldHome.isFinishing());
        assertFalse(home.isFinishing());
        // The new home must still be the front screen after the idle, so nothing closes it later.
        assertTrue(driver.front() == home);
        driver.waitUntil("home list", () -> adapterCount(R.id.activity_main_listview) > 0);
    }
}
