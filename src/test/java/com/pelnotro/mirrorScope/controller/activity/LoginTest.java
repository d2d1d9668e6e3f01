/*
 * Checks the login screen's input rules and its server refusals, each answered by a message
 * dialog. It also checks that the demo button logs in and keeps the doctor in MyPreference.
 */
package com.pelnotro.mirrorScope.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.bean.Doctor;
import com.pelnotro.mirrorScope.utils.MyPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in, with its input checks. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
        d.guideSeen().launch();
        d.waitFor(LoginActivity.class);
    }

    @After
    public void tearDown() {
        d.stop();
    }

    /**
     * Each attempt waits for its message and dismisses it with 确定, so the next attempt starts with
     * no dialog open.
     */
    private void login(String phone, String password, String message) {
        d.type(R.id.activity_login_username_et, phone);
        d.type(R.id.activity_login_password_et, password);
        d.click(R.id.activity_login_bt);
        d.waitForText(message);
        d.clickText("确定");
    }

    @Test
    public void badInputAndRefusedLoginsShowTheirMessages() {
        // Both phones fail the format check: one has ten digits, the other begins with 166.
        login("1390000000", "123456", "手机号格式不对");
        login("16600000000", "123456", "手机号格式不对");
        // Five characters, or a symbol, break the rule of 6 to 16 letters or digits.
        login("13900000001", "12345", "请输入正确的密码(6至16位字母或数字)");
        login("13900000001", "12345@", "请输入正确的密码(6至16位字母或数字)");
        // Well-formed input reaches the server's answers: a known number with a wrong password,
        // then a number with no account.
        login("13900000001", "1234567", "密码错误");
        login("13811112222", "123456", "该手机号未注册");
        // After every refusal the app is still on the login screen.
        assertTrue(d.front() instanceof LoginActivity);
    }

    @Test
    public void demoButtonLogsInAndKeepsTheDoctor() {
        d.click(R.id.activity_login_demo_bt);
        d.waitFor(MedicalListViewActivity.class);
        MyPreference pref = MyPreference.getInstance(d.app);
        // The login flag, the doctor id and the doctor bean all come from the demo account.
        assertTrue(pref.getLoginSuccess());
        Doctor doctor = pref.getDoctor();
        assertEquals("1", pref.getDoctorId());
        assertEquals("13900000000", doctor.getDoctorTeleno());
        assertEquals("杭州市第一人民医院", doctor.getHospital().getHospitalName());
        assertEquals(301, doctor.getDepartment().getDepartmentId());
    }
}
