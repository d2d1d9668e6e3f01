package com.pelnotro.mirrorScope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotro.mirrorScope.utils.MyConfig;
import com.pelnotro.mirrorScope.utils.MyPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric as a user would: starts the backend stand-in, launches the
 * launcher activity, follows the activities the app starts and finishes (delivering results),
 * starts the services it starts, and idles the main looper while the stand-in answers. Used by
 * the tests and by the start command (StartApp).
 */
public class AppDriver {
    public static final String SEED = "stubs/server/seed.json";

    public final StubServer server;
    public final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private String shownScreen = "";
    private String shownTexts = "";
    private int screenCount = 0;
    /** Print each screen that comes to the front (texts, and a PNG under target/screens). */
    public boolean printScreens = false;
    public boolean screenshots = false;

    /** An intent for another app (camera, picker, share, installer), and who asked. */
    public static final class Outside {
        public final Intent intent;
        public final int requestCode;
        public final Activity from;

        Outside(Intent intent, int requestCode, Activity from) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.from = from;
        }
    }

    public final List<Outside> outside = new ArrayList<>();

    /** The other app answers: its result goes back to the activity that asked. */
    public void reply(Outside o, int resultCode, Intent data) {
        outside.remove(o);
        shadowOf(o.from).callOnActivityResult(o.requestCode, resultCode, data);
        idle(50);
    }

    public Outside lastOutside() {
        return outside.isEmpty() ? null : outside.get(outside.size() - 1);
    }

    /** The last camera or picture picker answers: the camera writes a JPEG where it was told, a picker of several hands back n new ones, a gallery one. */
    public void answerPictures(int n) throws Exception {
        Outside o = lastOutside();
        Uri output = o.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            seedJpeg(new File(output.getPath()));
            reply(o, Activity.RESULT_OK, null);
            return;
        }
        ClipData clip = null;
        for (int i = 0; i < n; i++) {
            Uri uri = Uri.fromFile(seedJpeg(new File(app.getCacheDir(), "gallery/" + System.nanoTime() + ".jpg")));
            if (clip == null) {
                clip = ClipData.newRawUri(null, uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent data = new Intent();
        if (o.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            data.setClipData(clip);
        } else {
            data.setData(clip.getItemAt(0).getUri());
        }
        reply(o, Activity.RESULT_OK, data);
    }

    /** A copy of a seed picture of the stand-in. */
    public static File seedJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File("stubs/server/files/seed/slide1.jpg").toPath(), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry parent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry parent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
        }
    }

    public AppDriver(int port, String seed) throws Exception {
        server = StubServer.start(port, seed);
        app = RuntimeEnvironment.getApplication();
        resetStatics();
        // the app's settings point at this machine; use the stand-in's port
        for (Map.Entry<String, String> e : MyConfig.getConfigMap().entrySet()) {
            e.setValue(e.getValue().replaceFirst("^http://127\\.0\\.0\\.1:\\d+/", "http://127.0.0.1:" + server.port() + "/"));
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public AppDriver() throws Exception {
        this(0, SEED);
    }

    /** Singletons that keep the previous test's context or data are dropped. */
    private static void resetStatics() throws Exception {
        String[][] fields = {
                {"com.pelnotro.mirrorScope.utils.MyPreference", "mHaierPreference"},
                {"com.pelnotro.mirrorScope.model.LoginModel", "model"},
                {"com.pelnotro.mirrorScope.model.MedicalModel", "model"},
                {"com.pelnotro.mirrorScope.model.SettingsModel", "model"},
                {"com.pelnotro.mirrorScope.model.FileModel", "model"},
                {"com.pelnotro.mirrorScope.model.AdModel", "model"},
                {"com.pelnotro.mirrorScope.utils.ScanningImageUpLoading", "scanningImageUpLoading"},
        };
        for (String[] f : fields) {
            try {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                if (Modifier.isStatic(field.getModifiers())) {
                    field.set(null, null);
                }
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                // not in the build yet
            }
        }
    }

    public void stop() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        stack.clear();
        server.stop();
    }

    /** Starts the activity that the manifest declares as MAIN/LAUNCHER. */
    public AppDriver launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        start(main, null, -1);
        idle(50);
        return this;
    }

    /** Starts an activity directly, as another app or a notification would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        start(intent, front() == null ? null : top(), -1);
        idle(50);
        return (T) front();
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(app, cls));
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Entry parent, int requestCode) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (parent != null && !parent.controller.get().isFinishing()) {
                parent.controller.pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(new Entry(c, parent, requestCode));
            c.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity front() {
        Entry e = top();
        return e == null ? null : e.controller.get();
    }

    /** Follows started activities and services and finished activities until nothing changes. */
    public void pump() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Entry top = top();
            // started by the front activity, or by the application (its requestCode is -1)
            ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            if (started != null) {
                Intent intent = started.intent;
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(intent, top, started.requestCode);
                } else {
                    outside.add(new Outside(intent, started.requestCode, top == null ? null : top.controller.get()));
                }
                changed = true;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                Activity a = e.controller.get();
                if (a.isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    ShadowActivity sa = shadowOf(a);
                    int resultCode = sa.getResultCode();
                    Intent data = sa.getResultIntent();
                    e.controller.pause().stop().destroy();
                    if (e.parent != null && e.requestCode >= 0 && stack.contains(e.parent)) {
                        shadowOf(e.parent.controller.get()).callOnActivityResult(e.requestCode, resultCode, data);
                    }
                    if (wasTop && top() != null) {
                        top().controller.resume();
                    }
                    changed = true;
                }
            }
        }
        showScreen();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets virtual time pass in small steps, giving the stand-in real time to answer. */
    public void idle(long virtualMs) {
        for (long t = 0; t < virtualMs; t += 10) {
            step();
        }
    }

    private void step() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        pump();
    }

    /** Idles until the condition holds; fails after the given real time. */
    public void waitUntil(String what, BooleanSupplier condition, long realTimeoutMs) {
        long end = System.currentTimeMillis() + realTimeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + texts());
            }
            step();
        }
    }

    public void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 15000);
    }

    /** Waits until the front activity is of the given class. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls) {
        waitUntil(cls.getSimpleName(), () -> cls.isInstance(front()));
        return (T) front();
    }

    /** Waits until the text shows on screen (activity or dialog). */
    public void waitForText(String text) {
        waitUntil("text " + text, () -> texts().contains(text));
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Views are looked up in the showing dialog first, then in the front activity. */
    @SuppressWarnings("unchecked")
    public <V extends View> V view(int id) {
        Dialog d = dialog();
        View v = d == null ? null : d.findViewById(id);
        if (v == null) {
            v = front().findViewById(id);
        }
        if (v == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + front());
        }
        return (V) v;
    }

    public void click(int id) {
        View v = view(id);
        // a check box toggles without a click listener
        if (!v.performClick() && !(v instanceof Checkable)) {
            throw new AssertionError("view " + app.getResources().getResourceEntryName(id) + " took no click");
        }
        idle(50);
    }

    public void type(int id, String text) {
        EditText e = view(id);
        e.setText(text);
        idle(20);
    }

    /** Taps the visible view whose text is the given text (dialog first). */
    public void clickText(String text) {
        tap(textView(text));
    }

    /** The visible view whose text is the given text (dialog first). */
    public View textView(String text) {
        View v = null;
        Dialog d = dialog();
        if (d != null) {
            v = findText(d.getWindow().getDecorView(), text);
        }
        if (v == null) {
            v = findText(front().getWindow().getDecorView(), text);
        }
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts());
        }
        return v;
    }

    /** The n-th (from 0) shown view with this id on the front screen, e.g. a tile of a grid. */
    public View nth(int id, int n) {
        List<View> found = new ArrayList<>();
        collectById(front().getWindow().getDecorView(), id, found);
        if (n >= found.size()) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " #" + n);
        }
        return found.get(n);
    }

    private static void collectById(View v, int id, List<View> found) {
        if (!v.isShown()) {
            return;
        }
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectById(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    /** Taps a view as a finger would: its first clickable ancestor, or the list row it lies in. */
    public void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable() || c.hasOnClickListeners()) {
                c.performClick();
                break;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.performItemClick(c, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        idle(50);
    }

    /** Long-presses a view as a finger would: the first ancestor that takes long presses, or its list row. */
    public void hold(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isLongClickable()) { // down, held past the long-press time, up
                long t = SystemClock.uptimeMillis();
                c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
                idle(ViewConfiguration.getLongPressTimeout() + 200);
                c.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
                break;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int position = list.getPositionForView(c);
                list.getOnItemLongClickListener().onItemLongClick(list, c, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        idle(50);
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A vertical drag on the view: down pulls to refresh, up pulls to load more. */
    public void pull(int id, boolean down) {
        View v = view(id);
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float from = down ? v.getHeight() / 4f : v.getHeight() * 3 / 4f;
        float to = down ? from + 250 : from - 250;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, to, 0));
        idle(50);
    }

    /** The guide was seen before: the launcher goes on to the login screen or the auto-login. */
    public AppDriver guideSeen() throws Exception {
        MyPreference.getInstance(app).setIsFirst(false);
        MyPreference.getInstance(app).setVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        return this;
    }

    /** From the launcher through the real login screen with the demo button, to the loaded home. */
    public Activity loginAsDemo() throws Exception {
        guideSeen().launch();
        waitUntil("login screen", () -> front() != null && front().getClass().getSimpleName().equals("LoginActivity"));
        click(R.id.activity_login_demo_bt);
        waitUntil("home", () -> front().getClass().getSimpleName().equals("MedicalListViewActivity"));
        waitUntil("records", () -> ((ListView) front().findViewById(R.id.activity_main_listview)).getCount() > 0);
        return front();
    }

    public void back() {
        front().onBackPressed();
        idle(50);
    }

    /** The visible texts of the front screen, with the showing dialog's texts after them. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        if (front() != null) {
            collect(front().getWindow().getDecorView(), sb);
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append(" || ");
            collect(d.getWindow().getDecorView(), sb);
        }
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) {
                sb.append(t).append(" | ");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    private void showScreen() {
        if (!printScreens || front() == null) {
            return;
        }
        Dialog d = dialog();
        String screen = front().getClass().getSimpleName() + (d == null ? "" : " + " + d.getClass().getSimpleName());
        if (screen.equals(shownScreen)) {
            return;
        }
        shownScreen = screen;
        printScreen(screen);
    }

    /** Prints the front screen again if its texts changed since it was last printed. */
    public void printChanges() {
        if (printScreens && front() != null && !texts().equals(shownTexts)) {
            printScreen(shownScreen);
        }
    }

    private void printScreen(String screen) {
        screenCount++;
        shownTexts = texts();
        System.out.println("== " + screen);
        System.out.println("   " + shownTexts);
        if (screenshots) {
            screenshot(String.format("target/screens/%02d-%s.png", screenCount, screen.replace(" + ", "+")));
        }
    }

    /** Draws the front activity (and the showing dialog over it) into a PNG. */
    public void screenshot(String path) {
        try {
            View root = front().getWindow().getDecorView();
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            Dialog d = dialog();
            if (d != null) {
                View dv = d.getWindow().getDecorView();
                canvas.save();
                canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   (" + path + ")");
        } catch (Exception | LinkageError e) {
            System.out.println("   (no picture: " + e + ")");
        }
    }
}
