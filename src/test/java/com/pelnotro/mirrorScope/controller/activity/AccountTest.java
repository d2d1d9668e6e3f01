/*
 * Drives the login screen through two flows that each need an SMS code: registering a new account
 * and resetting a password. Each test starts on LoginActivity, asks for a code, and reads the code
 * from the server object d.server. It then types that code into the form and proves the result by
 * logging in and by reading the doctor the server stored. The app's own threads also use the
 * server's maps, so every read of them is wrapped in synchronized on d.server.
 */
package com.pelnotro.mirrorScope.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;
import com.pelnotro.mirrorScope.AppDriver;
import com.pelnotro.mirrorScope.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register and reset a forgotten password, each with a code sent by SMS. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PHONE = "13512345678";
    /**
     * A fresh driver is made in setUp for each test and stopped in tearDown.
     */
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
        // guideSeen() is chained before launch(), and the test then expects LoginActivity as the
        // first screen.
        d.guideSeen().launch();
        d.waitFor(LoginActivity.class);
    }

    @After
    public void tearDown() {
        d.stop();
    }

    private String sentCode(String phone) {
        // The code appears only once the app's request has reached the server, so containsKey is
        // polled under the server's lock rather than read once.
        d.waitUntil("the SMS code", () -> {
            synchronized (d.server) {
                return d.server.codes.containsKey(phone);
            }
        });
        synchronized (d.server) {
            // The key was seen above, so this second locked read returns the recorded code rather
            // than null.
            return d.server.codes.get(phone);
        }
    }

    /**
     * Fills both fields and submits without waiting, so callers wait for the next screen or
     * message themselves.
     */
    private void login(String phone, String password) {
        d.type(R.id.activity_login_username_et, phone);
        d.type(R.id.activity_login_password_et, password);
        d.click(R.id.activity_login_bt);
    }

    /** Name, sex and a birthday from the picker, then "注册". */
    private void fillDetails() {
        // Both calls come after the register confirm button, so waiting here makes each one start
        // on the details screen.
        d.waitFor(RegisterDetailsActivity.class);
        d.type(R.id.activity_register_details_info_phoneNumber_et, "王医生");
        d.click(R.id.activity_register_details_info_sex_woman_ll);
        // Opens the date picker; the values 1980, 6 and 15 are stored by the server as
        // "1980-06-15", as the first test asserts.
        d.click(R.id.activity_register_details_info_birthday_et);
        ((NumberPicker) d.view(R.id.pickerview_year)).setValue(1980);
        ((NumberPicker) d.view(R.id.pickerview_month)).setValue(6);
        ((NumberPicker) d.view(R.id.pickerview_day)).setValue(15);
        // The picker is submitted before the confirm button so that the birthday field already
        // holds the date.
        d.click(R.id.pickerview_submit);
        d.click(R.id.activity_register_details_info_confirm_bt);
    }

    @Test
    public void registerWithTheSentCodeThenLogIn() {
        d.click(R.id.activity_login_register_tv);
        d.waitFor(RegisterActivity.class);
        d.click(R.id.activity_register_userAgreement_commit_tv);
        d.waitFor(RegisterUserAgreementActivity.class);
        WebView web = d.view(R.id.activity_register_user_agreement_webview);
        // Robolectric's WebView shadow reports the last URL loaded, here the bundled agreement
        // page.
        assertEquals("file:///android_asset/user.html", shadowOf(web).getLastLoadedUrl());
        d.click(R.id.include_register_header_left_tv);
        d.waitFor(RegisterActivity.class);

        d.type(R.id.activity_register_phoneNumber_et, PHONE);
        d.click(R.id.activity_register_getVerification_tv);
        String code = sentCode(PHONE);
        d.type(R.id.activity_register_password_et, "abc12345");

        // a wrong code is refused when the account is created
        d.type(R.id.activity_register_verification_et, code.equals("000000") ? "111111" : "000000");
        d.click(R.id.activity_register_confirm_bt);
        // The code is only judged after the details form is sent, so the refusal message is
        // awaited after fillDetails.
        fillDetails();
        d.waitForText("验证码错误或已失效");
        d.clickText("确定");
        // Going back from the details screen returns to RegisterActivity with its fields still
        // filled, so only the code is typed again.
        d.back();
        d.waitFor(RegisterActivity.class);

        d.type(R.id.activity_register_verification_et, code);
        d.click(R.id.activity_register_confirm_bt);
        fillDetails();
        d.waitForText("注册成功");
        d.clickText("确定");
        d.waitFor(LoginActivity.class);

        synchronized (d.server) {
            // findFirst().get() throws if no stored doctor has this phone; sex "1" is the woman
            // option picked in fillDetails.
            JsonObject doctor = d.server.doctors.values().stream()
                    .filter(o -> PHONE.equals(o.get("phone").getAsString())).findFirst().get();
            assertEquals("王医生", doctor.get("name").getAsString());
            assertEquals("1", doctor.get("sex").getAsString());
            assertEquals("1980-06-15", doctor.get("birthday").getAsString());
        }
        // Reaching the record list with the new password shows the account works.
        login(PHONE, "abc12345");
        d.waitFor(MedicalListViewActivity.class);
    }

    @Test
    public void resetPasswordWithTheSentCode() {
        d.click(R.id.activity_login_forgetPassword_tv);
        d.waitFor(ForgetPasswordActivity.class);
        d.type(R.id.activity_forget_password_phoneNumber_et, "13900000001");
        d.click(R.id.activity_forget_password_getVerification_et);
        String code = sentCode("13900000001");
        d.type(R.id.activity_forget_password_verification_et, code);
        d.type(R.id.activity_forget_password_password_et, "newpass88");
        d.click(R.id.activity_forget_password_confirm_bt);
        d.waitForText("重置密码成功");
        d.clickText("确定");
        d.waitFor(LoginActivity.class);

        // The old password 123456 must now be refused, and only the new one gets past login.
        login("13900000001", "123456");
        d.waitForText("密码错误");
        d.clickText("确定");
        login("13900000001", "newpass88");
        d.waitFor(MedicalListViewActivity.class);
        assertTrue(d.front() instanceof MedicalListViewActivity);
    }
}
