package com.lordarel.rimworld;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LordarelActivity extends UnityPlayerActivity {

    private static final int MOD_ZIP = 261;

    /**
     * Opens the document picker for a mod .zip. Runs on the UI thread; the result arrives in
     * onActivityResult.
     */
    public void pickModZip() {
        runOnUiThread(() -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[] { "application/zip", "application/x-zip-compressed" });
            startActivityForResult(i, MOD_ZIP);
        });
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // super runs first so other request codes are still handled. Cancel or an empty result
        // ends silently.
        if (req != MOD_ZIP || res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        // Copy the picked content into a cache file on a worker thread and hand its path to
        // Unity. Anything over 512 MB is rejected with an error instead of a truncated file.
        new Thread(() -> {
            final long MAX = 512L * 1024 * 1024;
            // nanoTime keeps names distinct between imports.
            File out = new File(getCacheDir(), "mod-import-" + System.nanoTime() + ".zip");
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] b = new byte[65536];
                long total = 0;
                int n;
                while ((n = in.read(b)) != -1) {
                    total += n;
                    // The check runs before the write, so the cache file never grows past MAX.
                    // Exactly 512 MB (536,870,912 bytes) still passes, because only a larger total
                    // throws.
                    if (total > MAX) throw new IOException("ZIP превышает 512 МБ");
                    fos.write(b, 0, n);
                }
                UnityPlayer.UnitySendMessage("MobileAndroidBridge", "OnModZip", out.getAbsolutePath());
            } catch (Exception e) {
                // Every failure, including the size cap and an unreadable uri, removes the partial
                // file before OnModError is sent. On success this code keeps the file.
                out.delete();
                UnityPlayer.UnitySendMessage("MobileAndroidBridge", "OnModError", "Ошибка импорта: " + e.getMessage());
            }
        }, "ModImport").start();
    }

    public void restartApp() {
        runOnUiThread(() -> {
            Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Falls back to this activity when the package has no launch intent.
            if (i == null) i = new Intent(this, LordarelActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finishAffinity();
            // The process ends only after the relaunch has been requested. Reversing these steps
            // would exit before the new task is started.
            Runtime.getRuntime().exit(0);
        });
    }

    private WifiManager.MulticastLock lanLock;

    /**
     * Every up non-loopback IPv4 interface as "ip/prefix/broadcast/name", ';'-separated.
     */
    public String lanAddresses() {
        StringBuilder sb = new StringBuilder();
        try {
            // Any failure, including a null interface list, ends the scan and returns what was
            // gathered so far.
            for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (java.net.InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (!(ia.getAddress() instanceof java.net.Inet4Address)) continue;
                    java.net.InetAddress b = ia.getBroadcast();
                    if (sb.length() > 0) sb.append(';');
                    sb.append(ia.getAddress().getHostAddress()).append('/')
                      .append(ia.getNetworkPrefixLength()).append('/')
                      .append(b == null ? "" : b.getHostAddress()).append('/')
                      .append(ni.getName());
                }
            }
        } catch (Exception e) { Log.w("LordarelLan", "lanAddresses", e); }
        return sb.toString();
    }

    /**
     * Acquire/release the Wi-Fi multicast lock so broadcast and multicast LAN packets reach
     * the app.
     */
    public void lanListen(boolean on) {
        try {
            if (on) {
                if (lanLock == null) {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    lanLock = wm.createMulticastLock("lordarel-lan");
                    // Not reference-counted, so repeated lanListen(true) calls are undone by a
                    // single release.
                    lanLock.setReferenceCounted(false);
                }
                lanLock.acquire();
            } else if (lanLock != null && lanLock.isHeld()) {
                lanLock.release();
            }
        } catch (Exception e) { Log.w("LordarelLan", "lanListen", e); }
    }

    /** Long-press haptic feedback, on the UI thread. */
    public void hapticLongPress() {
        runOnUiThread(() -> getWindow().getDecorView()
                .performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS));
    }

    // ── input kind ──────────────────────────────────────────────────────────

    // -1 unknown · 0 touch · 1 mouse.
    private int pointerKind = -1;

    private void notePointer(MotionEvent e) {
        if (e.getPointerCount() == 0) return;
        int t = e.getToolType(0);
        // The mouse test comes first, so a mouse source wins over any tool type.
        int kind = (t == MotionEvent.TOOL_TYPE_MOUSE || e.isFromSource(InputDevice.SOURCE_MOUSE)) ? 1
                 : (t == MotionEvent.TOOL_TYPE_FINGER || t == MotionEvent.TOOL_TYPE_STYLUS || t == MotionEvent.TOOL_TYPE_ERASER) ? 0
                 : -1;
        // Unknown tool types keep the last kind, and Unity hears only actual changes.
        if (kind < 0 || kind == pointerKind) return;
        pointerKind = kind;
        UnityPlayer.UnitySendMessage("MobileAndroidBridge", "OnPointerKind", kind == 1 ? "mouse" : "touch");
    }

    public int getPointerKind() { return pointerKind; }

    // ── mouse → Unity bridge ───────────────────────────────────────────────
    private long lastSecondaryAt;
    private boolean secondaryHeld;

    private boolean bridgeMouse(MotionEvent e) {
        // Only mouse mode is bridged; touch always falls through.
        if (pointerKind != 1) return false;
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_SCROLL) {
            // Vertical scroll is sent negated; horizontal is sent unchanged.
            sendMouse(e, e.getAxisValue(MotionEvent.AXIS_HSCROLL), -e.getAxisValue(MotionEvent.AXIS_VSCROLL), "OnMouseWheel");
            return true;
        }
        // A secondary click can arrive both as BUTTON_PRESS and as a DOWN carrying the button
        // state; secondaryHeld turns the pair into one OnMouseRight.
        boolean press = (a == MotionEvent.ACTION_BUTTON_PRESS && e.getActionButton() == MotionEvent.BUTTON_SECONDARY)
                     || (a == MotionEvent.ACTION_DOWN && (e.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0);
        // UP or CANCEL while held also counts as a release, so a missing BUTTON_RELEASE cannot
        // leave secondaryHeld stuck true.
        boolean release = (a == MotionEvent.ACTION_BUTTON_RELEASE && e.getActionButton() == MotionEvent.BUTTON_SECONDARY)
                       || ((a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) && secondaryHeld);
        if (press) {
            if (!secondaryHeld) { // report one right-click per hold
                secondaryHeld = true;
                lastSecondaryAt = SystemClock.uptimeMillis();
                sendMouse(e, 0, 0, "OnMouseRight");
            }
            return true;
        }
        // Release also stamps lastSecondaryAt, so a mouse BACK arriving up to 250 ms after the
        // button comes up is still suppressed.
        if (release) { secondaryHeld = false; lastSecondaryAt = SystemClock.uptimeMillis(); return true; }
        // While our secondary button is held, consume the motion unless the primary button
        // is down too.
        return secondaryHeld && (e.getButtonState() & MotionEvent.BUTTON_PRIMARY) == 0;
    }

    private void sendMouse(MotionEvent e, float dx, float dy, String msg) {
        // Raw coordinates are in screen space, so subtract the player's on-screen location
        // and normalize by its size.
        // Example: raw x 600, player at x 100, width 1000 gives 0.5. Math.max(1, ...) avoids
        // dividing by zero while the view has no size. The payload is "x;y;dx;dy".
        int[] loc = new int[2];
        mUnityPlayer.getLocationOnScreen(loc);
        UnityPlayer.UnitySendMessage("MobileAndroidBridge", msg,
                ((e.getRawX() - loc[0]) / Math.max(1, mUnityPlayer.getWidth())) + ";"
              + ((e.getRawY() - loc[1]) / Math.max(1, mUnityPlayer.getHeight())) + ";" + dx + ";" + dy);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        notePointer(e);
        if (bridgeMouse(e)) return true;
        return super.dispatchTouchEvent(e);
    }

    // ── controller ──────────────────────────────────────────────────────────
    // Controller state is recorded here and polled by Unity through padState().
    private static final float[] pad = new float[20];     // 0-15 buttons, 16-19 stick axes
    /**
     * These fields are static, so every instance shares the same pad state.
     */
    private static final boolean[] padKeys = new boolean[16];
    private static float triggerL, triggerR, hatX, hatY;
    private static volatile boolean padMode;

    // Buttons 0-15 as 0/1 with the triggers and hat folded in, then the stick axes 16-19.
    public static float[] padState() {
        // Returns a fresh copy taken under the lock, so callers never see a half-written update or
        // the live arrays.
        synchronized (pad) {
            float[] o = new float[pad.length];
            for (int i = 0; i < 16; i++) o[i] = padKeys[i] ? 1.0f : 0.0f;
            // An analog trigger and its digital key share a slot; the larger value wins.
            o[6] = Math.max(o[6], triggerL);
            o[7] = Math.max(o[7], triggerR);
            // A hat counts as pressed past ±0.5. Negative Y maps to index 12 and positive Y to 13.
            if (hatY < -0.5f) o[12] = 1.0f;
            if (hatY >  0.5f) o[13] = 1.0f;
            if (hatX < -0.5f) o[14] = 1.0f;
            if (hatX >  0.5f) o[15] = 1.0f;
            for (int i = 16; i < 20; i++) o[i] = pad[i];
            return o;
        }
    }
    public static void setPadMode(boolean v) { padMode = v; }
    // Name of the first physical gamepad or joystick, or null when there is none.
    public static String padName() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual() || !isPad(d.getSources())) continue;
            boolean joystick = d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null;
            // hasKeys answers per requested key; [0] is the answer for BUTTON_A.
            boolean gamepad = d.hasKeys(KeyEvent.KEYCODE_BUTTON_A)[0];
            if (joystick || gamepad) return d.getName();
        }
        return null;
    }
    private static boolean notePadKey(KeyEvent e) {
        // DPAD-only sources are accepted too, so d-pad keys from non-pad devices also fill
        // padKeys.
        if (!isPad(e.getSource()) && (e.getSource() & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD) return false;
        int i = padIndex(e.getKeyCode());
        if (i < 0) return false;
        if (e.getAction() == KeyEvent.ACTION_DOWN) synchronized (pad) { padKeys[i] = true; }
        else if (e.getAction() == KeyEvent.ACTION_UP) synchronized (pad) { padKeys[i] = false; }
        return true;
    }
    private static boolean has(InputDevice d, int axis, int source) {
        return d != null && d.getMotionRange(axis, source) != null;
    }
    private static float trigger(MotionEvent e, InputDevice d, int axis) {
        float a = e.getAxisValue(axis);
        InputDevice.MotionRange r = d == null ? null : d.getMotionRange(axis, e.getSource());
        // A range that starts near -1 is remapped to 0..1. For example, raw -1 becomes 0 and raw 0
        // becomes 0.5, then the value is clamped.
        if (r != null && r.getMin() < -0.5f) a = (a + 1f) * 0.5f; // some pads idle at -1
        return Math.max(0f, Math.min(1f, a));
    }
    // Deadzone: the axis' flat range, at least 0.05; 0.1 when the range is unknown.
    private static float stick(MotionEvent e, InputDevice d, int axis) {
        float a = e.getAxisValue(axis);
        InputDevice.MotionRange r = d == null ? null : d.getMotionRange(axis, e.getSource());
        // Example: flat 0.02 gives a deadzone of 0.05, so 0.04 reads as 0. Values past the
        // deadzone pass through unscaled.
        float dz = r == null ? 0.1f : Math.max(r.getFlat(), 0.05f);
        return Math.abs(a) <= dz ? 0f : a;
    }

    private static void notePadMotion(MotionEvent e) {
        // Only ACTION_MOVE updates the axes. The hat is stored raw and thresholded in padState().
        if (!isPad(e.getSource()) || e.getActionMasked() != MotionEvent.ACTION_MOVE) return;
        InputDevice d = e.getDevice();
        int s = e.getSource();
        // Right stick on Z/RZ when both exist, otherwise on RX/RY. Triggers come from
        // LTRIGGER/RTRIGGER and BRAKE/GAS (the larger wins), or from RX/RY when the right
        // stick uses Z/RZ.
        boolean secondStick = has(d, MotionEvent.AXIS_Z, s) && has(d, MotionEvent.AXIS_RZ, s);
        // Dedicated trigger axes take precedence over borrowing RX/RY. With neither present, both
        // triggers read 0.
        boolean dedicatedTriggers = has(d, MotionEvent.AXIS_LTRIGGER, s) || has(d, MotionEvent.AXIS_BRAKE, s);
        synchronized (pad) {
            pad[16] = stick(e, d, MotionEvent.AXIS_X);
            pad[17] = stick(e, d, MotionEvent.AXIS_Y);
            pad[18] = stick(e, d, secondStick ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX);
            pad[19] = stick(e, d, secondStick ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY);
            if (dedicatedTriggers) {
                triggerL = Math.max(trigger(e, d, MotionEvent.AXIS_LTRIGGER),
                                    trigger(e, d, MotionEvent.AXIS_BRAKE));
                triggerR = Math.max(trigger(e, d, MotionEvent.AXIS_RTRIGGER),
                                    trigger(e, d, MotionEvent.AXIS_GAS));
            } else if (secondStick && has(d, MotionEvent.AXIS_RX, s)) {
                triggerL = trigger(e, d, MotionEvent.AXIS_RX);
                triggerR = trigger(e, d, MotionEvent.AXIS_RY);
            } else { triggerL = triggerR = 0f; }
            hatX = e.getAxisValue(MotionEvent.AXIS_HAT_X);
            hatY = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // Pad motion is recorded even when the mouse bridge consumes the event. notePointer runs
        // before bridgeMouse, so a switch to mouse already applies to this event.
        notePadMotion(e);
        notePointer(e);
        if (bridgeMouse(e)) return true;
        return super.dispatchGenericMotionEvent(e);
    }

    // ── back button ─────────────────────────────────────────────────────────
    // System back from every path (key, legacy onBackPressed, OnBackInvokedCallback on
    // API 33+) is forwarded to Unity as OnSystemBack.
    private OnBackInvokedCallback backCallback;
    private void sendBack() { UnityPlayer.UnitySendMessage("MobileAndroidBridge", "OnSystemBack", ""); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Landscape is requested before super.onCreate and again on every resume.
        ensureLandscape();
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = this::sendBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
    }
    private void ensureLandscape() {
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        ensureLandscape(); // re-apply in case the orientation was changed while paused
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // notePadKey always records the key state, but the key is consumed only in pad mode.
        // Otherwise it still reaches super.
        if (notePadKey(e) && padMode) return true; // in pad mode, pad keys only feed padState()
        // A pad's BACK in pad mode is button 11; fallback events are ignored.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && padMode && isPad(e.getSource())) {
            // Fallback BACK events leave button 11 unchanged but are still consumed.
            if ((e.getFlags() & KeyEvent.FLAG_FALLBACK) == 0)
                synchronized (pad) { padKeys[11] = e.getAction() == KeyEvent.ACTION_DOWN; }
            return true;
        }
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // BACK from a mouse is its secondary button; unless it directly follows a
            // right-click already reported by bridgeMouse, it goes to Unity as OnMouseSecondary.
            boolean mouse = (e.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
            if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) {
                if (mouse) {
                    // 250 ms window: if a right-click was reported at t=1000 and this BACK arrives
                    // at t=1100, the gap of 100 ms suppresses the duplicate.
                    if (SystemClock.uptimeMillis() - lastSecondaryAt > 250)
                        UnityPlayer.UnitySendMessage("MobileAndroidBridge", "OnMouseSecondary", "");
                } else {
                    sendBack();
                }
            }
            // Every BACK event, including DOWN, stops here, so super never sees BACK.
            return true;
        }
        return super.dispatchKeyEvent(e);
    }
    /**
     * super is not called, so system back never finishes the activity by itself.
     */
    @Override public void onBackPressed() { sendBack(); }
    @Override
    protected void onDestroy() {
        // Unregisters the same callback registered in onCreate, under the same API check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        super.onDestroy();
    }

    // Gamepad or joystick source.
    private static boolean isPad(int source) {
        // Each mask must match in full, not merely share a bit.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    // Key code to padState() button index, -1 when the key is not a pad button.
    private static int padIndex(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_L1: return 4;
            case KeyEvent.KEYCODE_BUTTON_R1: return 5;
            case KeyEvent.KEYCODE_BUTTON_L2: return 6;
            case KeyEvent.KEYCODE_BUTTON_R2: return 7;
            case KeyEvent.KEYCODE_DPAD_UP:    return 12;
            case KeyEvent.KEYCODE_DPAD_DOWN:  return 13;
            case KeyEvent.KEYCODE_DPAD_LEFT:  return 14;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 15;
            default: break;
        }
        // DPAD_CENTER shares index 0 with A, and MENU shares index 10 with START.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) return 0;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) return 1;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_X) return 2;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) return 3;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL) return 8;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) return 9;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_START || keyCode == KeyEvent.KEYCODE_MENU) return 10;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) return 11;
        return -1;
    }
}
