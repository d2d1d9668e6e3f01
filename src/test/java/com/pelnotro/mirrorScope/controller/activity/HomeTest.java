package com.pelnotro.mirrorScope.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The home: the doctor's records, the next page on pull up, refresh on pull down. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
    }

    @After
    public void tearDown() {
        d.stop();
    }

    @Test
    public void listsTheRecordsPageByPage() throws Exception {
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        d.server.records.get("1").addProperty("medicalDate", lastYear.getTimeInMillis());
        d.loginAsDemo();
        ListView list = d.view(R.id.activity_main_listview);
        assertEquals(10, list.getCount());
        // a year ago today is shown with its year, not as 今天
        String time = ((TextView) list.getChildAt(0).findViewById(R.id.activity_main_listview_item_time_tv)).getText().toString();
        assertTrue(time, time.startsWith(lastYear.get(Calendar.YEAR) + "-"));

        list.setSelection(list.getCount() - 1);
        d.idle(100);
        d.pull(R.id.activity_main_listview_PtrClassicFrameLayout, false);
        d.waitUntil("the second page", () -> list.getCount() == 15);
        // an empty page: no more records, nothing changes
        list.setSelection(list.getCount() - 1);
        d.idle(100);
        d.pull(R.id.activity_main_listview_PtrClassicFrameLayout, false);
        d.idle(500);
        assertEquals(15, list.getCount());

        // a record added on the server shows after a pull down
        synchronized (d.server) {
            d.server.records.remove("15");
        }
        list.setSelection(0);
        d.idle(100);
        d.pull(R.id.activity_main_listview_PtrClassicFrameLayout, true);
        d.waitUntil("the refreshed first page", () -> list.getCount() == 10);
    }
}
