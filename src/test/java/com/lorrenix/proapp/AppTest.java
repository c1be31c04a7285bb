package com.lorrenix.proapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.lorrenix.proapp.backend.BackendStandIn;
import com.lorrenix.proapp.entities.requests.LoginRequest;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Base of the job tests: the backend stand-in is (re)loaded from its seed before each test, and
 * Retrofit hands its callbacks to the main looper as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String EMAIL = "alex@northside.example";
    public static final String PASSWORD = "Service2024!";

    static {
        try {
            BackendStandIn.start();
            // Retrofit picks its Android platform (callbacks on the main thread) by the VM's name.
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform");
            System.setProperty("java.vm.name", vm);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void reloadBackend() throws Exception {
        BackendStandIn.start();
    }

    /**
     * Lets the calls a test left in flight answer within that test: an answer posted while the next
     * test sets up runs before Android is there again.
     */
    @After
    public void finishCalls() throws Exception {
        waitFor(AppTest::callsDone);
    }

    /** No call of the app's clients is running and the main looper has nothing left to run. */
    public static boolean callsDone() {
        try {
            for (String name : new String[]{"retrofit", "googleRetrofit", "spellcheckerRetrofit"}) {
                Field field = ServiceBuilder.class.getDeclaredField(name);
                field.setAccessible(true);
                Dispatcher calls = ((OkHttpClient) ((Retrofit) field.get(ServiceBuilder.getInstance())).callFactory()).dispatcher();
                if (calls.runningCallsCount() > 0) return false;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Logs in as LoginActivity does: the cookie (through the interceptor) and the servicer are stored. */
    protected static void logIn(String email, String password) throws Exception {
        ProPrefs.putServicer(ServiceBuilder.getTechnicianWS().login(new LoginRequest(email, password)).execute().body());
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A finger's tap on the centre of the field's right-hand icon, once the field is laid out. */
    public static void tapRightIcon(EditText field) {
        waitFor(() -> field.getWidth() > 0);
        float x = field.getWidth() - field.getPaddingRight() - field.getCompoundDrawables()[2].getBounds().width() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, field.getHeight() / 2f, 0));
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Builds and shows the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
