/*
 * Robolectric tests that start MainActivity while every licence check is refused, then drive the
 * activation overlay through its controls and check its status text, the stored preferences, the
 * clipboard, the dial intent and the menu's licence dialog. startChecked gives each test a freshly
 * started activity, optionally under a different package name, which turns the overlay into manual
 * code entry. It returns only once the start's check has ended and left a status. texts and click
 * find controls by their visible text, the way a user sees them. The static PackageCheck.checked
 * flag is shared state: freshProcess clears it before each test, and tests set it to stand for a
 * check that is still running.
 */
package com.lantavan.xyhonecad;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.drawing.ActivationView;
import app.drawing.PackageCheck;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.ShadowNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The licence overlay's jobs (issue 11): every check is refused, so the overlay stays. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {
    /**
     * The status the refused online check leaves on the overlay; tests wait for it to know that a
     * check has finished.
     */
    static final String REFUSED = "服务器授权校验失败，请稍后重试";
    final Application app = RuntimeEnvironment.getApplication();

    /** A native core that refuses with the answer the test sets (never "OK"); it replaces Native.INSTANCE's shadow. */
    public static class RefusingNative extends ShadowNative {
        /**
         * Static so the instance installed by reflection and the test body share it; it outlives a
         * test, so eachRefusalGetsItsOwnMessage clears it first.
         */
        static String answer;

        @Override
        public String licenseCheck(String license, String deviceCode, long now) {
            // Ignores the licence, device code and time, so each case's message depends only on
            // the answer set by the test.
            return answer;
        }
    }

    @Before
    public void freshProcess() {
        // The flag is static and survives from test to test in one JVM; if a test left it true,
        // startChecked would wait for !checked forever.
        PackageCheck.checked.set(false);
    }

    /** Starts the app (under another package name when given) and waits for the start's licence check. */
    MainActivity startChecked(String packageName) {
        // Every test starts a new activity on the same Native.INSTANCE, so it is released before
        // each start.
        Native.INSTANCE.release();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        if (packageName != null) {
            Context base = controller.get().getBaseContext();
            // Replaces the activity's base context by reflection before setup() runs the
            // lifecycle, so onCreate already sees the other package name; doing it after setup
            // would come too late for the overlay's layout choice.
            ReflectionHelpers.setField(controller.get(), "mBase", new ContextWrapper(base) {
                @Override
                public String getPackageName() {
                    return packageName;
                }
            });
        }
        MainActivity activity = controller.setup().get();
        // Both conditions are needed: a non-empty status alone could appear before the check ends,
        // and !checked alone is already true before the check starts.
        AppHarness.await("start check", () -> !PackageCheck.checked.get() && status(activity).length() > 0);
        return activity;
    }

    static String status(MainActivity activity) {
        return activity.activationPanel.statusView.getText().toString();
    }

    /** The visible texts under view, in screen order, with their views. */
    static Map<String, View> texts(View view) {
        // LinkedHashMap keeps depth-first (screen) order, and putIfAbsent keeps the first view
        // when two views show the same text.
        Map<String, View> out = new LinkedHashMap<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.putIfAbsent(((TextView) view).getText().toString(), view);
        }
        // The instanceof test in the loop condition makes a plain view end the walk with no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i)).forEach(out::putIfAbsent);
        }
        return out;
    }

    static void click(View root, String text) {
        // Asserting first gives a named failure instead of a NullPointerException from the lookup
        // below, which walks the tree again.
        assertTrue("no control " + text, texts(root).containsKey(text));
        texts(root).get(text).performClick();
    }

    SharedPreferences prefs() {
        // The "xyhone" private preferences, where the tests read back the stored licence keys
        // "license" and "online_license".
        return app.getSharedPreferences("xyhone", 0);
    }

    @Test
    public void overlayOnStartShowsThisDevicesCodeAndTheOnlineTrial() {
        // Fixing ANDROID_ID makes deviceId predictable; the expected device code is then derived
        // from it by the same native call instead of being hard-coded.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a71be0d4e55");
        MainActivity activity = startChecked(null);
        ActivationView panel = activity.activationPanel;
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("9f3c2a71be0d4e55", activity.deviceId());
        List<String> shown = new ArrayList<>(texts(panel).keySet());
        assertTrue(shown.contains(Native.INSTANCE.licenseDeviceCode("9f3c2a71be0d4e55")));
        assertTrue(shown.containsAll(List.of("联网激活 / 刷新", "检查软件更新", "复制", "联系李先生 · 12345678900")));
        // In screen order, the hint text directly follows the "激活" heading, so the element after
        // it is the hint.
        assertTrue(shown.get(shown.indexOf("激活") + 1).startsWith("首次联网自动开通六个月试用"));
        // With the app's own package name there is no code field; only online activation is
        // offered.
        assertNull(panel.codeInput);
        // The start's check was refused: its message is on the overlay.
        assertEquals(REFUSED, status(activity));
    }

    @Test
    public void onlineRefreshAndTheQuarterHourLoopAreRefusedAndTheOverlayStays() {
        MainActivity activity = startChecked(null);
        ActivationView panel = activity.activationPanel;
        // Clearing the status lets the wait below see the refusal from this click rather than the
        // one left by the start.
        panel.statusView.setText("");
        click(panel, "联网激活 / 刷新");
        AppHarness.await("refusal", () -> REFUSED.equals(status(activity)));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A refused check stores no online licence.
        assertNull(prefs().getString("online_license", null));
        // A check already running is not started again.
        PackageCheck.checked.set(true);
        panel.statusView.setText("");
        click(panel, "联网激活 / 刷新");
        AppHarness.settle(300);
        assertEquals("", status(activity));
        PackageCheck.checked.set(false);
        // The re-check runs by itself 15 minutes after the last one, not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        AppHarness.settle(300);
        assertEquals("", status(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppHarness.await("15-minute check", () -> REFUSED.equals(status(activity)));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void codeEntryOnAnotherPackageShowsEachMessage() {
        // Any other package name switches the overlay to manual code entry with paste and activate
        // buttons.
        MainActivity activity = startChecked("com.lantavan.xyhonecad.copy");
        ActivationView panel = activity.activationPanel;
        List<String> shown = new ArrayList<>(texts(panel).keySet());
        assertTrue(shown.containsAll(List.of("粘贴", "激 活", "复制")));
        assertFalse(shown.contains("联网激活 / 刷新"));
        assertTrue(shown.get(shown.indexOf("激活") + 1).startsWith("本软件需激活后使用"));
        click(panel, "激 活");
        // Activating with an empty field is refused before any check, with its own prompt.
        assertEquals("请先填入激活码", status(activity));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Spaces and a newline around the pasted code are trimmed away; a blank clip below leaves
        // the field as it was.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "  XY7-QK2-PL9 \n"));
        click(panel, "粘贴");
        assertEquals("XY7-QK2-PL9", panel.codeInput.getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText("code", " \n"));
        click(panel, "粘贴");
        assertEquals("XY7-QK2-PL9", panel.codeInput.getText().toString());
        click(panel, "激 活");
        // A wrong code's message quotes the panel's licence code so the user can compare it;
        // nothing is saved and the overlay stays.
        assertEquals("激活码不正确（请核对是否为本设备码 " + panel.licenseCode + " 签发的）", status(activity));
        assertNull(prefs().getString("license", null));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void eachRefusalGetsItsOwnMessage() {
        RefusingNative.answer = null;
        // Robolectric keeps an instrumented object's shadow in the __robo_data__ field; swapping
        // it routes licenseCheck to RefusingNative, and the finally block puts the original back
        // for later tests.
        Object shadow = ReflectionHelpers.getField(Native.INSTANCE, "__robo_data__");
        ReflectionHelpers.setField(Native.INSTANCE, "__robo_data__", new RefusingNative());
        try {
            refusals();
        } finally {
            ReflectionHelpers.setField(Native.INSTANCE, "__robo_data__", shadow);
        }
    }

    void refusals() {
        MainActivity activity = startChecked("com.lantavan.xyhonecad.copy");
        ActivationView panel = activity.activationPanel;
        // A code is filled in so that each click reaches the native check instead of the
        // empty-field prompt.
        panel.codeInput.setText("XY7-QK2-PL9");
        // Each pair is a native answer and the status it must produce; the EXPIRED answer carries
        // a tab-separated date that reappears in the message, and null gets the wrong-code
        // message.
        String[][] cases = {
                {"EXPIRED\t2026-03-31", "这个激活码已于 2026-03-31 过期，请联系我们重新获取"},
                {"CLOCK", "手机时间被调早了，请把系统时间改回正确后再试"},
                {"DISABLED", "此设备已停用，请联系我们"},
                {"OFFLINE", "请联网刷新授权"},
                {null, "激活码不正确（请核对是否为本设备码 " + panel.licenseCode + " 签发的）"},
        };
        for (String[] c : cases) {
            RefusingNative.answer = c[0];
            click(panel, "激 活");
            // The answer is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], status(activity));
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Online: a clock set back has its own message.
        RefusingNative.answer = "CLOCK";
        // checkActivation(true) runs the online check; there, a clock set back has a different
        // text from the offline CLOCK case above.
        activity.checkActivation(true);
        AppHarness.await("clock message", () -> "请校准手机系统时间后重试".equals(status(activity)));
        // A licence the server sent that is not valid is kept, but never lifts the overlay by itself.
        RefusingNative.answer = "OFFLINE";
        activity.checkActivation(true);
        // The server's licence is written to online_license even though the OFFLINE answer refuses
        // it; refreshActivation below must still leave the overlay up.
        AppHarness.await("stored", () -> prefs().getString("online_license", null) != null);
        activity.refreshActivation();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void copyDeviceCodeWithAStoredLicenceThatDoesNotVerify() {
        // commit() writes synchronously, so both stored licences exist before the activity starts.
        prefs().edit().putString("online_license", "XY7-QK2-PL9").putString("license", "XY7-QK2-PL9").commit();
        MainActivity activity = startChecked(null);
        assertEquals(View.VISIBLE, activity.activationPanel.getVisibility());
        click(activity.activationPanel, "复制");
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("设备码", clip.getDescription().getLabel().toString());
        assertEquals(activity.activationPanel.deviceCode, clip.getItemAt(0).getText().toString());
        assertEquals("设备码已复制，发给我们即可", status(activity));
    }

    @Test
    public void phoneSupportDialsOrShowsTheNumber() {
        MainActivity activity = startChecked(null);
        click(activity.activationPanel, "联系李先生 · 12345678900");
        // The first click starts a dial intent for the support number.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345678900", dial.getDataString());
        // With activity checks on, Robolectric refuses to start an intent that nothing resolves,
        // so the second click takes the fallback and shows the number in the status instead.
        shadowOf(app).checkActivities(true);
        click(activity.activationPanel, "联系李先生 · 12345678900");
        assertEquals("联系电话：12345678900（张先生）", status(activity));
    }

    @Test
    public void licenceDialogFromTheMenuRefreshes() {
        MainActivity activity = startChecked(null);
        // Hiding the overlay and clearing the status makes the menu reachable and shows that both
        // the status and the overlay come back because of the dialog's action.
        activity.activationPanel.setVisibility(View.GONE);
        activity.activationPanel.statusView.setText("");
        click(activity.getWindow().getDecorView(), "授权");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("序元3D · 联网授权", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("设备码：" + Native.INSTANCE.licenseDeviceCode(activity.deviceId()) + "\n尚未激活\n"));
        assertEquals("检查更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("关闭", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The neutral button runs the refresh; its refusal brings the hidden overlay back to
        // VISIBLE.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHarness.await("refusal", () -> REFUSED.equals(status(activity)));
        assertEquals(View.VISIBLE, activity.activationPanel.getVisibility());
    }
}
