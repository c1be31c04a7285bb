/*
 * Runs as one JUnit test that opens the splash screen with a launcher intent, lets it route, and
 * draws each screen it reaches into a numbered PNG under target/screens. When the email system
 * property is set, it types that value and the password property, or an empty one, into the login
 * form. It then polls up to 15 seconds for the next activity and waits for the home list to fill
 * before the last shot. Without that property it stops after the second screen.
 */
package com.lorrenix.proapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.activities.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): launches the app as the launcher does, against the backend
 * stand-in, follows the screens it opens and saves a PNG of each into target/screens/. With
 * -Demail and -Dpassword it logs in on the login screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    /**
     * Counts saved screens; it is incremented before formatting, so the first file is named
     * 01-SplashScreenActivity.png and names sort in capture order.
     */
    private int shots;

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 1080 by 1920 so it has that size when
        // drawn; otherwise it may be unsized and draw nothing into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " -> " + file);
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        show(splash);
        // Lets the splash screen's delayed routing run before its started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity login = launch(shadowOf(splash).getNextStartedActivity());
        show(login);
        String email = System.getProperty("email");
        if (email == null) {
            return;
        }
        ((EditText) login.findViewById(R.id.al_et_email)).setText(email);
        ((EditText) login.findViewById(R.id.al_et_password)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.al_btn_login).performClick();
        Intent next = null;
        long end = System.currentTimeMillis() + 15000;
        // Each pass runs the queued main-looper tasks so the login result can start an activity,
        // then sleeps 20 ms so background work can go on, until an intent appears or 15000 ms
        // pass.
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
            Thread.sleep(20);
        }
        // No activity was started in time, so the login screen is saved with its error text and
        // the test returns without failing.
        if (next == null) {
            show(login);
            System.out.println("Login failed: " + ((android.widget.TextView) login.findViewById(R.id.al_error_message)).getText());
            return;
        }
        Activity home = launch(next);
        RecyclerView list = home.findViewById(R.id.fh_recycler_view);
        // The printed count includes header rows, so this only waits for any row to exist; the
        // extra second after it lets later posts settle before the shot.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(home);
        System.out.println("Active jobs list rows (jobs and headers): " + list.getAdapter().getItemCount());
    }
}
