/*
 * Robolectric tests that drive LordarelActivity through its lifecycle controller and fake input,
 * then read back what it did from three places: the messages the Unity stub logs under the tag
 * "Unity", the static padState() array, and Robolectric shadows of started intents, haptics, locks
 * and the back dispatcher. Each test builds a fresh controller and calls start() once. Events go
 * through dispatchKeyEvent, dispatchTouchEvent and dispatchGenericMotionEvent, so the activity's
 * own dispatch overrides run. Pad state and pad mode are static and outlive the activity, so
 * resetPad clears them after every test.
 */
package com.lordarel.rimworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static android.view.InputDevice.*;
import static android.view.MotionEvent.*;
import static com.lordarel.rimworld.LordarelActivity.padState;
import static com.lordarel.rimworld.LordarelActivity.setPadMode;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LordarelActivityTest {
    /**
     * Gives each test its own files, deleted after it, for the zips the picker tests hand back.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Built fresh in build() but not started, so a test can change the application before start()
     * runs onCreate.
     */
    private ActivityController<LordarelActivity> controller;
    /**
     * Set only by start(); resetPad uses it, so every test must call start() before it ends.
     */
    private LordarelActivity a;

    @Before
    public void build() {
        controller = Robolectric.buildActivity(LordarelActivity.class);
    }

    /** Creates, starts and resumes the activity as Android does; a test may set the app up first. */
    private LordarelActivity start() {
        return a = controller.setup().get();
    }

    @After
    public void resetPad() {
        // Pad state is static: release what the tests press and centre the axes.
        setPadMode(true);
        // Pad mode is on during these releases so that a BACK up is taken as pad button 11, as
        // padBackInPadModeIsButtonElevenAndFallbackLeavesIt shows, instead of being handled as a
        // back key.
        for (int k : new int[] { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK })
            release(k, SOURCE_GAMEPAD);
        // A stick event with no axis pairs reports every axis as 0.
        a.dispatchGenericMotionEvent(stick());
        setPadMode(false);
    }

    /** What the game has received, as "method(message)". */
    private static List<String> sent() {
        List<String> out = new ArrayList<>();
        // Strips the gameObject prefix the stub adds, so entries read method(message) in call
        // order.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Unity")) out.add(i.msg.replace("MobileAndroidBridge.", ""));
        return out;
    }

    private static KeyEvent key(int action, int code, int source, int flags) {
        // Arguments are downTime, eventTime, action, code, repeat 0, meta 0, device 1, scancode 0,
        // flags and source; only the FLAG_FALLBACK check passes non-zero flags.
        return new KeyEvent(0, 0, action, code, 0, 0, 1, 0, flags, source);
    }

    private boolean press(int code, int source) {
        return a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, code, source, 0));
    }

    private boolean release(int code, int source) {
        return a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, code, source, 0));
    }

    /** One pointer at (x, y) with the given axis values as pairs {axis, value, ...}. */
    private static MotionEvent motion(int action, int tool, int source, int buttons, float x, float y, float... axes) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = tool;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        // Axes come as flat {axis, value} pairs, so each axis id is cast back from float and an
        // odd-length list would fail at axes[i + 1].
        for (int i = 0; i < axes.length; i += 2) c.setAxisValue((int) axes[i], axes[i + 1]);
        // Device id is 7, the same id the range test gives its pad; x and y precision are 1, and
        // meta, edge flags and flags are 0.
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { p },
                new MotionEvent.PointerCoords[] { c }, 0, buttons, 1, 1, 7, 0, source, 0);
    }

    private static MotionEvent mouse(int action, int buttons) {
        // Mouse events sit at (5, 5) in screen coordinates, which the right-click test turns into
        // fractions of the player view.
        return motion(action, TOOL_TYPE_MOUSE, SOURCE_MOUSE, buttons, 5, 5);
    }

    private static MotionEvent finger(int action) {
        return motion(action, TOOL_TYPE_FINGER, SOURCE_TOUCHSCREEN, 0, 5, 5);
    }

    private static MotionEvent stick(float... axes) {
        // Joystick moves carry position (0, 0); only the axis pairs matter.
        return motion(ACTION_MOVE, TOOL_TYPE_UNKNOWN, SOURCE_JOYSTICK, 0, 0, 0, axes);
    }

    private void answerPick(Intent data) throws InterruptedException {
        // Answers the picker intent that pickModZip started with RESULT_OK; the call also removes
        // it from the started-for-result queue.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        // The copy runs on a thread named ModImport; joining it makes the file and the message
        // exist before the test checks them, and a thread that has already ended is not listed.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("ModImport")) t.join();
    }

    private File[] imports() {
        // Lists only the cache files whose names start with mod-import-.
        return a.getCacheDir().listFiles((dir, name) -> name.startsWith("mod-import-"));
    }

    // ── the jobs ────────────────────────────────────────────────────────────

    @Test
    public void launchAsksForLandscapeAndShowsThePlayer() {
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Forcing portrait and then cycling pause and resume shows that the landscape request is
        // made again by resume time, not only at creation.
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertTrue(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
    }

    @Test
    public void modImportCopiesThePickedZipIntoTheCache() throws Exception {
        start().pickModZip();
        IntentForResult pick = shadowOf(a).peekNextStartedActivityForResult();
        assertEquals(261, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertArrayEquals(new String[] { "application/zip", "application/x-zip-compressed" },
                pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        File zip = tmp.newFile("mod.zip");
        // The bytes start with the ZIP local-file signature; the test checks only that the copy is
        // byte-for-byte and that the single message carries the copy's absolute path.
        byte[] bytes = "PK\3\4 a mod".getBytes();
        Files.write(zip.toPath(), bytes);
        answerPick(new Intent().setData(Uri.fromFile(zip)));
        File[] out = imports();
        assertEquals(1, out.length);
        assertEquals(List.of("OnModZip(" + out[0].getAbsolutePath() + ")"), sent());
        assertArrayEquals(bytes, Files.readAllBytes(out[0].toPath()));
    }

    @Test
    public void restartRelaunchesAsANewTaskAndFinishesBeforeTheProcessEnds() {
        start();
        boolean[] finishedAtExit = new boolean[1];
        SecurityManager old = System.getSecurityManager();
        // Turns System.exit into a SecurityException so the test JVM survives; checkPermission is
        // left empty so that no other check, including restoring the old manager, is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) {
                // Records isFinishing at the moment of exit, which proves finish() ran before the
                // process would end.
                finishedAtExit[0] = a.isFinishing();
                throw new SecurityException("exit " + status);
            }
        });
        try {
            a.restartApp();
            // Reached only if restartApp returns without calling System.exit.
            fail("the process did not end");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LordarelActivity.class.getName(), i.getComponent().getClassName());
        int task = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        // The mask requires both CLEAR_TASK and NEW_TASK and allows any other flags.
        assertEquals(task, i.getFlags() & task);
        assertTrue(finishedAtExit[0]);
    }

    @Test
    public void lanAddressesListsUpNonLoopbackIpv4Interfaces() throws Exception {
        List<String> want = new ArrayList<>();
        // Builds the expected string from the host JVM's own interfaces, so the result depends on
        // the machine; each entry is address/prefix/broadcast/name, with the broadcast empty when
        // null, joined with ';' in enumeration order.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) continue;
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                if (!(ia.getAddress() instanceof Inet4Address)) continue;
                want.add(ia.getAddress().getHostAddress() + "/" + ia.getNetworkPrefixLength() + "/"
                        + (ia.getBroadcast() == null ? "" : ia.getBroadcast().getHostAddress()) + "/" + ni.getName());
            }
        }
        assertEquals(String.join(";", want), start().lanAddresses());
    }

    @Test
    public void lanListenHoldsTheMulticastLockUntilOneRelease() throws Exception {
        start().lanListen(true);
        // The lock itself: Robolectric's lock count adds up acquisitions even when not reference-counted.
        Field f = LordarelActivity.class.getDeclaredField("lanLock");
        f.setAccessible(true);
        WifiManager.MulticastLock lock = (WifiManager.MulticastLock) f.get(a);
        assertTrue(lock.isHeld());
        a.lanListen(true);
        // Two acquisitions followed by one release must leave the lock unheld, so a repeated
        // lanListen(true) must not stack holds that one lanListen(false) cannot undo.
        a.lanListen(false);
        assertFalse(lock.isHeld());
    }

    @Test
    public void hapticLongPressOnTheDecorView() {
        start().hapticLongPress();
        assertEquals(HapticFeedbackConstants.LONG_PRESS,
                shadowOf(a.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void pointerKindIsReportedOnlyOnAChange() {
        start();
        // The kind is -1 before any pointer event, 0 after a finger and 1 after a mouse.
        assertEquals(-1, a.getPointerKind());
        a.dispatchTouchEvent(finger(ACTION_DOWN));
        // The UP from the same finger changes nothing, so no second touch message is sent.
        a.dispatchTouchEvent(finger(ACTION_UP));
        assertEquals(0, a.getPointerKind());
        a.dispatchGenericMotionEvent(mouse(ACTION_HOVER_MOVE, 0));
        // An unknown tool type keeps the last kind.
        a.dispatchTouchEvent(motion(ACTION_DOWN, TOOL_TYPE_UNKNOWN, 0, 0, 5, 5));
        assertEquals(1, a.getPointerKind());
        assertEquals(List.of("OnPointerKind(touch)", "OnPointerKind(mouse)"), sent());
    }

    @Test
    public void mouseWheelAndOneRightClickPerHoldReachTheGame() {
        // The padding shifts the player away from the window origin, so the expected values prove
        // that coordinates are taken relative to the player view.
        start().findViewById(android.R.id.content).setPadding(40, 20, 0, 0);
        // Runs the pending layout so the player has its size and screen position.
        shadowOf(Looper.getMainLooper()).idle();
        View player = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        int[] at = new int[2];
        player.getLocationOnScreen(at);
        // Worked: x at half the width and y at a quarter of the height give 0.5 and 0.25 in
        // OnMouseWheel; AXIS_HSCROLL 2 passes as 2.0 and AXIS_VSCROLL 1 arrives negated as -1.0.
        float x = at[0] + player.getWidth() / 2f, y = at[1] + player.getHeight() / 4f;
        assertTrue(a.dispatchGenericMotionEvent(motion(ACTION_SCROLL, TOOL_TYPE_MOUSE, SOURCE_MOUSE, 0, x, y,
                AXIS_HSCROLL, 2, AXIS_VSCROLL, 1)));
        MotionEvent press = mouse(ACTION_BUTTON_PRESS, BUTTON_SECONDARY);
        press.setActionButton(BUTTON_SECONDARY);
        assertTrue(a.dispatchGenericMotionEvent(press));
        // The BUTTON_PRESS and the DOWN of the same hold together yield a single OnMouseRight.
        assertTrue(a.dispatchTouchEvent(mouse(ACTION_DOWN, BUTTON_SECONDARY)));
        // Motion is consumed while the secondary button is held, unless the primary is down too.
        assertTrue(a.dispatchTouchEvent(mouse(ACTION_MOVE, BUTTON_SECONDARY)));
        assertFalse(a.dispatchTouchEvent(mouse(ACTION_MOVE, BUTTON_SECONDARY | BUTTON_PRIMARY)));
        assertTrue(a.dispatchTouchEvent(mouse(ACTION_UP, 0)));
        // Hover after the release is not consumed.
        assertFalse(a.dispatchGenericMotionEvent(mouse(ACTION_HOVER_MOVE, 0)));
        // The right click is at screen (5, 5), so its fields are (5 - left) / width and (5 - top)
        // / height, which the padding makes negative, followed by 0.0 and 0.0.
        assertEquals(List.of("OnPointerKind(mouse)", "OnMouseWheel(0.5;0.25;2.0;-1.0)", "OnMouseRight("
                + (5f - at[0]) / player.getWidth() + ";" + (5f - at[1]) / player.getHeight() + ";0.0;0.0)"), sent());
    }

    @Test
    public void padKeysAndSticksFillPadStateAndPadModeConsumesThem() {
        start();
        // Outside pad mode the press still updates padState but is not consumed, so it returns
        // false.
        assertFalse(press(KeyEvent.KEYCODE_BUTTON_A, SOURCE_GAMEPAD));
        assertEquals(1f, padState()[0], 0);
        release(KeyEvent.KEYCODE_BUTTON_A, SOURCE_GAMEPAD);
        assertEquals(0f, padState()[0], 0);
        setPadMode(true);
        assertTrue(press(KeyEvent.KEYCODE_BUTTON_A, SOURCE_GAMEPAD));
        assertEquals(1f, padState()[0], 0);
        // Without a known range the deadzone is 0.1; the hat counts past ±0.5.
        a.dispatchGenericMotionEvent(stick(AXIS_X, 0.1f, AXIS_Y, -0.11f, AXIS_RX, 0.25f, AXIS_RY, 1,
                AXIS_HAT_X, 0.5f, AXIS_HAT_Y, -0.6f));
        float[] s = padState();
        // Here s[16] to s[19] carry X, Y, RX and RY because the device has no ranges; the range
        // test shows the right stick moving to Z and RZ when the pad has them.
        assertArrayEquals(new float[] { 0, -0.11f, 0.25f, 1, 1, 0, 0 },
                new float[] { s[16], s[17], s[18], s[19], s[12], s[13], s[15] }, 0);
    }

    @Test
    public void backKeyOnBackPressedAndTheBackCallbackSendOnSystemBack() {
        // Opt the app into API 33+ back callbacks, as a manifest's enableOnBackInvokedCallback would.
        RuntimeEnvironment.getApplication().getApplicationInfo().privateFlagsExt |=
                ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK;
        start();
        assertTrue(press(KeyEvent.KEYCODE_BACK, SOURCE_KEYBOARD));
        assertTrue(release(KeyEvent.KEYCODE_BACK, SOURCE_KEYBOARD));
        a.onBackPressed();
        WindowOnBackInvokedDispatcher d = a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // The top callback is the activity's own, above the default one that Activity registers.
        OnBackInvokedCallback ours = d.getTopCallback();
        // A class name starting with the activity's marks the callback as the activity's own
        // nested or anonymous class.
        assertTrue(ours.getClass().getName().startsWith(LordarelActivity.class.getName()));
        ours.onBackInvoked();
        // The key down and up together give one message, onBackPressed gives one and the callback
        // gives one, and none of them finishes the activity.
        assertEquals(List.of("OnSystemBack()", "OnSystemBack()", "OnSystemBack()"), sent());
        assertFalse(a.isFinishing());
        // onDestroy unregisters it before the window (and with it every callback) goes.
        Object[] atDestroy = { ours };
        // A dynamic proxy answers every lifecycle callback with null, which suits their void
        // methods; only onActivityDestroyed records the dispatcher's top callback at that moment.
        a.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, args) -> {
                    if (m.getName().equals("onActivityDestroyed")) atDestroy[0] = d.getTopCallback();
                    return null;
                }));
        controller.pause().stop().destroy();
        // By the time onActivityDestroyed fires, the top callback is no longer the activity's.
        assertNotSame(ours, atDestroy[0]);
    }

    // ── the rules the jobs rest on ──────────────────────────────────────────

    @Test
    public void modImportIgnoresCancelOtherRequestsAndEmptyResults() throws Exception {
        start();
        File zip = tmp.newFile("mod.zip");
        Intent data = new Intent().setData(Uri.fromFile(zip));
        // Four results that must each be ignored: cancelled, request code 262, null data, and an
        // Intent with no data URI.
        shadowOf(a).callOnActivityResult(261, Activity.RESULT_CANCELED, data);
        shadowOf(a).callOnActivityResult(262, Activity.RESULT_OK, data);
        shadowOf(a).callOnActivityResult(261, Activity.RESULT_OK, null);
        shadowOf(a).callOnActivityResult(261, Activity.RESULT_OK, new Intent());
        // No ModImport thread may be running; the empty message list and the empty cache also
        // cover a thread that ended quickly.
        for (Thread t : Thread.getAllStackTraces().keySet()) assertFalse(t.getName().equals("ModImport"));
        assertEquals(List.of(), sent());
        assertEquals(0, imports().length);
    }

    @Test
    public void modImportOfAnUnreadableDocumentSendsOnModErrorAndLeavesNoFile() throws Exception {
        Uri doc = Uri.parse("content://documents/broken.zip");
        start().pickModZip();
        shadowOf(a.getContentResolver()).registerInputStream(doc, new InputStream() {
            int n;
            @Override public int read() throws IOException {
                // Yields ten bytes before failing, so the error comes mid-copy, after part of the
                // file could have been written.
                if (n++ < 10) return 'x';
                throw new IOException("unreadable");
            }
        });
        answerPick(new Intent().setData(doc));
        assertEquals(1, sent().size());
        // The message must end with the IOException's text; the first argument prints the actual
        // message when the check fails.
        assertTrue(sent().get(0), sent().get(0).matches("OnModError\\(.*unreadable\\)"));
        // No mod-import- file survives the failed copy.
        assertEquals(0, imports().length);
    }

    @Test
    public void touchIsNeverBridgedAsAMouse() {
        start().dispatchTouchEvent(finger(ACTION_DOWN));
        // Neither a finger scroll nor a finger with BUTTON_SECONDARY set may produce wheel or
        // right-click messages; only the pointer-kind change is sent.
        a.dispatchGenericMotionEvent(motion(ACTION_SCROLL, TOOL_TYPE_FINGER, SOURCE_TOUCHSCREEN, 0, 5, 5, AXIS_VSCROLL, 1));
        a.dispatchTouchEvent(motion(ACTION_DOWN, TOOL_TYPE_FINGER, SOURCE_TOUCHSCREEN, BUTTON_SECONDARY, 5, 5));
        assertEquals(List.of("OnPointerKind(touch)"), sent());
    }

    @Test
    public void mouseBackRightAfterARightClickIsSwallowed() {
        start().dispatchTouchEvent(mouse(ACTION_DOWN, BUTTON_SECONDARY));
        a.dispatchTouchEvent(mouse(ACTION_UP, 0));
        // Of the two mouse BACK releases, 200 ms and 300 ms after the right click, exactly one
        // reaches the game as OnMouseSecondary; s.get(0) is the mouse pointer-kind message.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        release(KeyEvent.KEYCODE_BACK, SOURCE_MOUSE);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        release(KeyEvent.KEYCODE_BACK, SOURCE_MOUSE);
        List<String> s = sent();
        assertTrue(s.get(1).startsWith("OnMouseRight("));
        assertEquals(List.of("OnMouseSecondary()"), s.subList(2, s.size()));
    }

    @Test
    public void padBackInPadModeIsButtonElevenAndFallbackLeavesIt() {
        start();
        setPadMode(true);
        assertTrue(press(KeyEvent.KEYCODE_BACK, SOURCE_GAMEPAD));
        assertEquals(1f, padState()[11], 0);
        // A FLAG_FALLBACK up is consumed but leaves button 11 held; only the real up releases it.
        assertTrue(a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, SOURCE_GAMEPAD, KeyEvent.FLAG_FALLBACK)));
        assertEquals(1f, padState()[11], 0);
        release(KeyEvent.KEYCODE_BACK, SOURCE_GAMEPAD);
        assertEquals(0f, padState()[11], 0);
        // In pad mode the BACK key never reaches the game.
        assertEquals(List.of(), sent());
    }

    @Test
    public void dpadCenterSharesButtonZeroAndMenuButtonTen() {
        start();
        // Pad mode is off here, yet both presses still land in padState: DPAD_CENTER from a DPAD
        // source shares index 0 with BUTTON_A, and MENU sets 10.
        press(KeyEvent.KEYCODE_DPAD_CENTER, SOURCE_DPAD);
        press(KeyEvent.KEYCODE_MENU, SOURCE_GAMEPAD);
        assertArrayEquals(new float[] { 1, 1 }, new float[] { padState()[0], padState()[10] }, 0);
    }

    @Test
    public void padRangesGiveFlatDeadzonesRightStickOnZAndRemappedTriggers() {
        start();
        // With no pad registered, padName() is null.
        assertNull(LordarelActivity.padName());
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Test Pad").setSources(SOURCE_GAMEPAD | SOURCE_JOYSTICK)
                .addMotionRange(AXIS_X, SOURCE_JOYSTICK, -1, 1, 0.2f, 0, 0)
                .addMotionRange(AXIS_Z, SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(AXIS_RZ, SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(AXIS_RX, SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(AXIS_RY, SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        // Plug the pad in where InputDevice.getDeviceIds() and getDevice() look.
        SparseArray<InputDevice> devices = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDevices");
        devices.put(7, pad);
        assertEquals("Test Pad", LordarelActivity.padName());
        MotionEvent move = stick(AXIS_X, 0.15f, AXIS_Z, 0.5f, AXIS_RZ, -0.5f, AXIS_RX, 0, AXIS_RY, -1);
        // Attaches the pad to the event through its shadow, so the event carries the pad's motion
        // ranges.
        shadowOf(move).setDevice(pad);
        a.dispatchGenericMotionEvent(move);
        float[] s = padState();
        // Worked: X 0.15 is inside the pad's flat of 0.2 and reads 0 at s[16]; Z 0.5 and RZ -0.5
        // fill s[18] and s[19]; RX 0 and RY -1 come out at s[6] and s[7] as 0.5 and 0, as a
        // mapping from -1..1 onto 0..1 gives.
        assertArrayEquals(new float[] { 0.5f, 0, 0, 0.5f, -0.5f },
                new float[] { s[6], s[7], s[16], s[18], s[19] }, 0);
    }
}
