package com.wellarix.soundboxblecontrol_android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.wellarix.ble.BleDeviceHandler;
import com.wellarix.ble.core.handler.DeviceHandlerBase;
import com.wellarix.ble2.BleManager;
import com.wellarix.soundboxblecontrol_android.activity.BaseBleActivity;
import com.wellarix.soundboxblecontrol_android.music.MusicManager;
import com.wellarix.standin.SpeakerStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * Shared test set-up: each test starts with fresh app singletons and the speaker stand-in in
 * range; helpers run the main looper and open the activities the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected SpeakerStandIn speaker;

    @Before
    public void freshApp() throws Exception {
        // Static singletons outlive a test inside Robolectric's sandbox.
        clearStatic(EventBus.class, "defaultInstance", null);
        clearStatic(BaseApplication.class, "instance", null);
        clearStatic(DeviceHandlerBase.class, "instance", null);
        clearStatic(MusicManager.class, "instance", null);
        clearStatic(BaseBleActivity.class, "lastActionTime", 0L);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        speaker = new SpeakerStandIn();
    }

    /**
     * Connects the speaker as the home screen does after a scan, and lets the app ask its
     * functions and stations (two seconds after connecting).
     */
    protected void connectSpeaker() {
        BleManager.getInstance().initialize(app, new BleDeviceHandler());
        BleManager.getInstance().connect(SpeakerStandIn.ADDRESS);
        idleFor(2100);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Opens the activity that `from` started last, as the system would.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /**
     * Clicks the view showing this text that reacts to clicks (for buttons without an id).
     */
    protected static void clickText(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
        }
        org.junit.Assert.fail("no button " + activity.getString(textId));
    }

    private static void clearStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
