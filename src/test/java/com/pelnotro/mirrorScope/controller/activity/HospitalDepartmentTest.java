/*
 * Exercises the hospital and department pickers: each test logs in as the demo doctor, opens a
 * screen by Intent, and reads or taps its list views. The assertions check both the server object
 * d.server and the doctor kept in MyPreference. To drive the hospital screen, openHospitalsIn
 * enables one provider on Robolectric's LocationManager and scripts the Geocoder of the
 * LocationService the screen registered. It then simulates a fix, so the screen loads that
 * locality's hospitals. One test checks the city table in DataBaseManager directly. rows, label,
 * clickRow and pullUp read and drive whichever hospital or city list is in front.
 */
package com.pelnotro.mirrorScope.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.City;
import com.pelnotro.mirrorScope.bean.Doctor;
import com.pelnotro.mirrorScope.bean.Hospital;
import com.pelnotro.mirrorScope.controller.service.LocationService;
import com.pelnotro.mirrorScope.db.DataBaseManager;
import com.pelnotro.mirrorScope.utils.MyPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The hospital (locate, list, search, page, pick a city and a hospital, add another) and the
 * departments, through the real screens against the stand-in; then the rules they rest on.
 * The screens are started by Intent after logging in as the demo doctor.
 */
@RunWith(RobolectricTestRunner.class)
public class HospitalDepartmentTest {

    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
        // Every test starts logged in as the demo doctor, whose hospital id 10003 the department
        // test expects to stay unchanged.
        d.loginAsDemo();
    }

    @After
    public void tearDown() {
        d.stop();
    }

    @Test
    public void hospitalScreenLocatesSearchesAndPicksAnotherCitysHospital() {
        openHospitalsIn("杭州市");
        // The " | "-joined strings assert texts shown next to each other: the city header with its
        // switch link, and the first group label above its first hospital.
        assertTrue(d.texts().contains("当前城市 | 杭州市 | 切换城市"));
        assertTrue(d.texts().contains("三甲医院 | 浙江省人民医院"));

        d.type(R.id.include_hospital_search_middle_et, "儿童");
        // Search results come back from the server, so the test polls until exactly one row is
        // left.
        d.waitUntil("search result", () -> rows().size() == 1);
        assertEquals("杭州市儿童医院", rows().get(0));
        d.click(R.id.include_hospital_search_cancel);
        // Cancelling the search restores the city's full first page of 20 rows.
        d.waitUntil("whole city again", () -> rows().size() == 20);

        d.click(R.id.activity_hospital_listview_location_rl);
        d.waitFor(SettingsHospitalCityListViewActivity.class);
        d.waitForText("江苏省");
        // City picking takes two screens, province then city, and it ends on the hospital list for
        // the chosen city.
        clickRow(R.id.activity_hospital_city_listview, "江苏省");
        d.waitFor(SettingsHospitalCitySecondLevelListViewActivity.class);
        d.waitForText("无锡市");
        clickRow(R.id.activity_hospital_city_listview, "南京市");
        d.waitFor(SettingsHospitalListViewActivity.class);
        d.waitUntil("南京's hospitals", () -> rows().contains("南京市第一医院"));
        // The chosen city's hospitals are listed in this fixed order.
        assertEquals(List.of("江苏省人民医院", "南京市第一医院", "南京市鼓楼区人民医院"), rows());

        clickRow(R.id.activity_hospital_listview, "南京市第一医院");
        d.waitFor(MedicalListViewActivity.class);
        // Picking a hospital updates the doctor's hospId on the server as well as the doctor
        // stored in MyPreference.
        assertEquals("20002", d.server.doctors.get("1").get("hospId").getAsString());
        Hospital stored = MyPreference.getInstance(d.app).getDoctor().getHospital();
        assertEquals("20002", stored.getHospitalId());
        assertEquals("南京市第一医院", stored.getHospitalName());
    }

    @Test
    public void cityWithNoHospitalOffersAddOtherWhichAddsAndPicksIt() {
        // Only GPS is enabled, so openHospitalsIn simulates a GPS fix; locating must still work
        // with network location off.
        provider = LocationManager.GPS_PROVIDER; // network location off
        openHospitalsIn("杭州市");
        // a keyword stays active: the new city's empty search offers "add other" too
        d.type(R.id.include_hospital_search_middle_et, "人民");
        // The keyword is typed before switching cities, so the search is still active when the
        // list for 宁波市 loads.
        d.waitUntil("search result", () -> rows().contains("西湖区人民医院"));
        d.click(R.id.activity_hospital_listview_location_rl);
        d.waitForText("浙江省");
        clickRow(R.id.activity_hospital_city_listview, "浙江省");
        d.waitForText("宁波市");
        clickRow(R.id.activity_hospital_city_listview, "宁波市");
        d.waitFor(SettingsHospitalListViewActivity.class);
        // No hospital in 宁波市 matches the keyword, so the empty view with the add link is shown.
        d.waitForText("添加其他医院");

        d.click(R.id.activity_hospital_notdata_add_tv);
        d.waitFor(SettingsHospitalAddOtherActivity.class);
        d.type(R.id.activity_settings_hospital_add_other_hospital_value_tv, "宁波市第一医院");
        d.clickText("提交");
        d.waitFor(MedicalListViewActivity.class);

        JsonObject added = null;
        // The new hospital's id is assigned by the server, so it is found by name; if two
        // hospitals share the name, the last one wins.
        for (JsonObject h : d.server.hospitals.values()) {
            if (h.get("hospitalName").getAsString().equals("宁波市第一医院")) {
                added = h;
            }
        }
        // The added hospital carries the code of the city it was added in.
        assertEquals("330200", added.get("cityCode").getAsString());
        String id = added.get("hospitalId").getAsString();
        assertEquals(id, d.server.doctors.get("1").get("hospId").getAsString());
        Hospital stored = MyPreference.getInstance(d.app).getDoctor().getHospital();
        assertEquals(id, stored.getHospitalId());
        assertEquals("宁波市第一医院", stored.getHospitalName());
        // in the city it was added in (宁波市 is id 3 in the city table), not the doctor's old one
        assertEquals("3", stored.getCity().getCityId());
    }

    @Test
    public void departmentsFirstLevelThenSecondLevelPick() {
        d.start(new Intent(d.app, SettingsDepartmentsListViewActivity.class));
        d.waitForText("病理科");
        // The first-level list shows each department with a ">" marker leading to its second
        // level.
        assertTrue(d.texts().contains("内科 | > | 外科 | > | 病理科"));
        clickRow(R.id.activity_departments_listview, "外科");
        d.waitFor(SettingsDepartmentsSecondLevelListViewActivity.class);
        d.waitForText("骨科");
        assertTrue(d.texts().contains("普外科 | 骨科"));
        // The second level lists only the children of the chosen department, so its parent 内科 is
        // absent.
        assertFalse(d.texts().contains("内科"));

        clickRow(R.id.activity_departments_secondlevel_listview, "骨科");
        d.waitFor(MedicalListViewActivity.class);
        JsonObject doctor = d.server.doctors.get("1");
        assertEquals("202", doctor.get("depId").getAsString());
        assertEquals("骨科", doctor.get("depName").getAsString());
        // the department update leaves the doctor's hospital as it was
        assertEquals("10003", doctor.get("hospId").getAsString());
        Doctor stored = MyPreference.getInstance(d.app).getDoctor();
        // The stored department id is an int, while the server holds the same value as a string.
        assertEquals(202, stored.getDepartment().getDepartmentId());
        assertEquals("骨科", stored.getDepartment().getDepartmentName());
    }

    @Test
    public void cityTableIsSeededOnceAndQueriedByLevelParentAndName() {
        DataBaseManager dbm = DataBaseManager.getInstance(d.app);
        // Seeding runs in the background, so the test polls until three provinces exist.
        d.waitUntil("seeded", () -> dbm.getPro().size() == 3);
        // a later getInstance (as each city screen makes) finds the table filled and adds nothing
        DataBaseManager.getInstance(d.app);
        // The idle gives a second seeding, if one ran, time to add rows before the counts below.
        d.idle(300);

        assertEquals(List.of("广东省", "江苏省", "浙江省"), names(dbm.getPro()));
        // getSubCity takes a parent code; 330000 is 浙江省's code, the parent of its three cities.
        assertEquals(List.of("宁波市", "杭州市", "温州市"), names(dbm.getSubCity("330000")));
        City hangzhou = dbm.getCityBycityName("杭州市");
        assertEquals("330100", hangzhou.getCityCode());
        assertEquals("330000", hangzhou.getCityParentCode());
        assertEquals("2", hangzhou.getCityLevel());
        // A name absent from the table gives null rather than an exception.
        assertNull(dbm.getCityBycityName("北京市"));
        // seeded once: 3 provinces and 7 cities, each once
        int rows = 0;
        for (City p : dbm.getPro()) {
            // Each province counts itself plus its children: 3 provinces and 7 cities give 10, and
            // a repeated seeding would give 20.
            rows += 1 + dbm.getSubCity(p.getCityCode()).size();
        }
        assertEquals(10, rows);
    }

    @Test
    public void hospitalListDropsOtherGroupsByOrderNoAndPages() {
        openHospitalsIn("杭州市");
        ListView list = d.view(R.id.activity_hospital_listview);
        // The first page holds 20 rows.
        assertEquals(20, list.getCount());
        // the first row and the first row of orderNo 30000 or more carry the group labels
        assertEquals("三甲医院", label(list, 0));
        // Row 10 is the first with orderNo of 30000 or more, so it and row 0 are the only rows
        // here that show a label.
        assertEquals("非三甲医院", label(list, 10));
        assertNull(label(list, 9));
        assertNull(label(list, 11));

        pullUp(list);
        // The second page is awaited, then an idle lets any further rows land before the exact
        // count.
        d.waitUntil("second page", () -> list.getCount() > 20);
        d.idle(300);
        // 25 in the city, "其他" left out
        assertEquals(24, list.getCount());
        assertFalse(rows().contains("其他"));
        // Position 20 is the first row of the second page.
        assertEquals("淳安县人民医院", ((Hospital) list.getItemAtPosition(20)).getHospitalName());

        // A third pull finds no more rows, so the count stays 24.
        pullUp(list);
        d.idle(500);
        assertEquals(24, list.getCount());
    }

    @Test
    public void typingReplacesTheRowsWithTheLastKeywordsOnly() {
        openHospitalsIn("杭州市");
        ListView list = d.view(R.id.activity_hospital_listview);
        pullUp(list);
        d.waitUntil("second page", () -> list.getCount() == 24);

        // two keystrokes while the stand-in is busy, and the finger drags the list between them
        synchronized (d.server) {
            // While the server's lock is held, the app's search requests wait, so both keystrokes
            // and the drag happen before either search is answered; only the results for the last
            // keyword may remain.
            d.type(R.id.include_hospital_search_middle_et, "儿");
            d.pull(R.id.activity_hospital_listview, true);
            d.type(R.id.include_hospital_search_middle_et, "儿童");
        }
        d.waitUntil("search result", () -> !rows().isEmpty());
        d.idle(500);
        assertEquals(List.of("杭州市儿童医院"), rows());
    }

    // ---- helpers ----

    private String provider = LocationManager.NETWORK_PROVIDER;

    /** Starts the hospital screen with Robolectric's location (by provider alone) and geocoder giving this city. */
    private void openHospitalsIn(String locality) {
        // The permission is granted before the screen starts, so it can register for location
        // updates.
        shadowOf(d.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one provider is enabled, chosen by the provider field, which a test may set
        // before calling this.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, provider.equals(LocationManager.NETWORK_PROVIDER));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, provider.equals(LocationManager.GPS_PROVIDER));
        d.start(new Intent(d.app, SettingsHospitalListViewActivity.class));
        // The screen shows this text while it waits for a fix, and the fix is only simulated once
        // the screen is up.
        d.waitForText("正在定位...");

        // The screen's LocationService is taken as the first listener registered with the
        // LocationManager.
        LocationService service = (LocationService) shadowOf(lm).getLocationUpdateListeners().get(0);
        Address address = new Address(Locale.CHINA);
        address.setLocality(locality);
        // The shadow geocoder returns this one address, so the locality alone decides the city,
        // whatever the coordinates.
        shadowOf(geocoderOf(service)).setFromLocation(Collections.singletonList(address));
        Location location = new Location(provider);
        location.setLatitude(30.27);
        location.setLongitude(120.15);
        location.setTime(System.currentTimeMillis());
        // The fix gets the current wall and elapsed-realtime times, so it counts as a recent
        // location.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        // Hospitals come from the server after the fix, so the test waits until any row is shown.
        d.waitUntil("hospitals of " + locality, () -> rows().size() > 0);
    }

    private static Geocoder geocoderOf(LocationService service) {
        try {
            // The geocoder field is private, so it is read by reflection; a missing field surfaces
            // as IllegalStateException.
            Field f = LocationService.class.getDeclaredField("geocoder");
            f.setAccessible(true);
            return (Geocoder) f.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hospital names in the list, in order. */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Reads the activity in front and returns an empty list when it has no shown hospital
        // list, so waitUntil can poll across screen changes.
        ListView list = d.front().findViewById(R.id.activity_hospital_listview);
        if (list != null && list.isShown()) {
            // The adapter is read rather than child views, so rows scrolled off screen count too.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                names.add(((Hospital) list.getAdapter().getItem(i)).getHospitalName());
            }
        }
        return names;
    }

    /** The group label drawn on a row, or null when it is hidden. */
    private static String label(ListView list, int position) {
        // A fresh row is built with no recycled view, so its label depends on the position alone.
        View row = list.getAdapter().getView(position, null, list);
        TextView tv = row.findViewById(R.id.activity_hospital_listview_item_topthree_tv);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    /** Taps the shown row holding the text. */
    private void clickRow(int listId, String text) {
        ListView list = d.view(listId);
        // Only rows currently laid out are searched; a row scrolled off screen is not found and
        // the method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (holds(row, text)) {
                int position = list.getPositionForView(row);
                // performItemClick calls the list's item click listener the way a tap would.
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                d.idle(50);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + d.texts());
    }

    private static boolean holds(View v, String text) {
        // contentEquals compares the view's CharSequence text without converting it to a String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        // Searches child views depth first, so text anywhere inside a row's layout matches.
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (holds(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Scrolls the hospital list to its end and pulls up. */
    private void pullUp(ListView list) {
        // Selecting the last row scrolls the list to its end, so pulling up asks for the next
        // page.
        list.setSelection(list.getCount() - 1);
        d.idle(50);
        d.pull(R.id.activity_hospital_listview_pflayout, false);
    }

    private static List<String> names(List<City> cities) {
        List<String> names = new ArrayList<>();
        for (City c : cities) {
            names.add(c.getCityName());
        }
        return names;
    }
}
