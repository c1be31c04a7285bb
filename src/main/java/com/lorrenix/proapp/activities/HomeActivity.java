/*
 * Main screen: a navigation drawer plus one container whose fragments are stacked by add, hide and
 * show instead of being replaced. Each fragment's simple class name is its tag, and
 * createdFragmentsClasses and shownFragmentClass track the stack. A fresh start adds
 * ActiveJobsFragment, and a recreation rebuilds the tracking from the fragments the manager
 * restored. Deep-link extras from the launch intent reach the home fragment after a short delay. A
 * second delayed task may prompt for notification permission, which leads either to the system
 * request or to the app's notification settings.
 */
package com.lorrenix.proapp.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.fragments.ActiveJobsFragment;
import com.lorrenix.proapp.fragments.HomeFragment;
import com.lorrenix.proapp.fragments.NavigationDrawerFragment;
import com.lorrenix.proapp.prefs.ProPrefs;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class HomeActivity extends AppCompatActivity {
    /**
     * Milliseconds before the notification permission check runs.
     */
    private static final int DIALOG_DELAY = 1000;
    /**
     * Milliseconds before the deep link is handed on. commit() is asynchronous, so the home
     * fragment added in the same onCreate is not yet findable by tag.
     */
    private static final int DELAY_URL = 500;

    /**
     * The fragment shown first, and the only one that receives deep links and reloads in onStart.
     */
    private static final Class<? extends Fragment> HOME_FRAGMENT = ActiveJobsFragment.class;

    private DrawerLayout drawerLayout;
    private NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Every class added to the container; bringFragmentToTop hides all of these except its target.
     */
    private List<Class<? extends Fragment>> createdFragmentsClasses = new ArrayList<>();
    private Class<? extends Fragment> shownFragmentClass;

    // - Notification Permissions
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // A denial shows the dialog again; by then the rationale flag may send the user to
                // settings.
                if (!isGranted) {
                    showNotificationPermissionDialog();
                }
            });

    //-----------------------------------------------------------------------------//
    // MARK: - Lifecycle
    //-----------------------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Find views
        drawerLayout = findViewById(R.id.ah_drawer_layout);

        // - Drawer
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.ah_navigation_drawer_fragment);
        // Gives the drawer fragment the DrawerLayout it needs to control the drawer.
        navigationDrawerFragment.setDrawerLayout(findViewById(R.id.ah_drawer_layout));

        // Open initial fragment. After recreation the restored fragments are tracked instead.
        if (savedInstanceState == null) {
            addFragment(HOME_FRAGMENT);
        } else {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Only fragments in the content container count, which leaves out the drawer
                // fragment. The one not hidden becomes shownFragmentClass, which onStart
                // dereferences.
                if (fragment.getId() == R.id.ah_fragment_container) {
                    createdFragmentsClasses.add(fragment.getClass());
                    if (!fragment.isHidden()) shownFragmentClass = fragment.getClass();
                }
            }
        }

        handleIntent(getIntent());

        // Show notification dialog if needed
        new Handler().postDelayed(this::checkNotificationPermissions, DIALOG_DELAY);
    }

    @Override
    protected void onStart() {
        // Read before super.onStart(). The home fragment reloads only when this is false and the
        // home fragment is the one shown.
        boolean foreground = ((ProApp) getApplication()).isForeground();

        super.onStart();

        // Reload data on resume
        if (shownFragmentClass.equals(HOME_FRAGMENT) && !foreground) {
            ActiveJobsFragment fragment = (ActiveJobsFragment) getSupportFragmentManager()
                    .findFragmentByTag(HOME_FRAGMENT.getSimpleName());
            // The cast holds because HOME_FRAGMENT is ActiveJobsFragment and tags are simple class
            // names.
            fragment.reloadOnResume();
        }
    }

    //-----------------------------------------------------------------------------//
    // MARK: - App Links
    //-----------------------------------------------------------------------------//

    private void handleIntent(Intent intent) {
        if (intent != null) {
            String confirmationNumber = intent.getStringExtra("confirmation_number");
            String action = intent.getStringExtra("app_link_action");
            // Missing extras reach handleDeepLink as null strings and job id -1.
            int jobRequestId = intent.getIntExtra("job_request_id", -1);

            // Pass the deep link to the home fragment after a delay
            new Handler().postDelayed(() -> {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(HOME_FRAGMENT.getSimpleName());
                // instanceof also rejects null when the home fragment is not found when the task
                // runs.
                if (fragment instanceof ActiveJobsFragment) {
                    ((ActiveJobsFragment) fragment).handleDeepLink(confirmationNumber, jobRequestId, action);
                }
            }, DELAY_URL);
        }
    }

    //-----------------------------------------------------------------------------//
    // MARK: - Public
    //-----------------------------------------------------------------------------//

    public void openFragment(Class<? extends Fragment> fragmentClass) {
        // Tags are simple class names, so each class has at most one instance in the container.
        if (getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName()) != null) {
            // Just bring to the top
            bringFragmentToTop(fragmentClass);
        } else {
            // Create fragment
            addFragment(fragmentClass);
        }
    }

    //-----------------------------------------------------------------------------//
    // MARK: - Private
    //-----------------------------------------------------------------------------//

    private void addFragment(Class<? extends Fragment> fragmentClass) {
        try {
            // Create fragment
            Fragment fragment = fragmentClass.newInstance();

            // Add fragment to container, hiding the one shown so far
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Null only before the very first add, when nothing needs hiding.
            if (shownFragmentClass != null) {
                transaction.hide(getSupportFragmentManager().findFragmentByTag(shownFragmentClass.getSimpleName()));
            }
            transaction.add(R.id.ah_fragment_container, fragment, fragmentClass.getSimpleName());
            transaction.show(fragment);
            transaction.commit();

            // Updated as soon as commit is queued, so later calls see the new state before the
            // transaction runs.
            this.shownFragmentClass = fragmentClass;
            this.createdFragmentsClasses.add(fragmentClass);
        } catch (InstantiationException | IllegalAccessException e) {
            Timber.e(e, "Error when adding %s", fragmentClass.getName());
        }
    }

    private void bringFragmentToTop(Class<? extends Fragment> fragmentClass) {
        // Reopening the fragment already shown commits no transaction and skips the data reload
        // below.
        if (fragmentClass.equals(shownFragmentClass)) {
            // Do nothing
            return;
        }

        // Hide all fragments except the one being shown
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every other tracked fragment is hidden, including ones already hidden, so exactly one
        // stays visible.
        for (Class<? extends Fragment> clazz : createdFragmentsClasses) {
            if (!fragmentClass.equals(clazz)) {
                transaction.hide(getSupportFragmentManager().findFragmentByTag(clazz.getSimpleName()));
            }
        }

        // Show one to be viewed
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
        // Fragments of type HomeFragment reload their data each time they are brought back.
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).loadData();
        }

        transaction.show(fragment);
        transaction.commit();

        this.shownFragmentClass = fragmentClass;
    }

    public void openNavigationDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    //-----------------------------------------------------------------------------//
    // MARK: - Notification Permissions
    //-----------------------------------------------------------------------------//

    private void checkNotificationPermissions() {
        // Prompts only on API 33 and up, where posting notifications is a runtime permission, when
        // notifications are off and when ProPrefs allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !NotificationManagerCompat.from(this).areNotificationsEnabled()
                && ProPrefs.shouldShowNotificationPermission()) {
            showNotificationPermissionDialog();
        }
    }

    /**
     * Opens the system notification settings page for this app's package.
     */
    private void openNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    private void showNotificationPermissionDialog() {
        // When this is true, the message and the action button switch to opening settings;
        // otherwise the action launches the system permission request.
        boolean goToSettings = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);

        // Show pop-up
        SuperPopupDialog dialog = new SuperPopupDialog(this);
        dialog.setIcon(R.drawable.ic_notification_permission);
        dialog.setTitle(R.string.notification_dialog_title);
        dialog.setMessage(goToSettings ? R.string.notification_dialog_message_with_settings
                : R.string.notification_dialog_message);

        dialog.setActionButton(R.string.notification_dialog_action, d -> {
            if (goToSettings) {
                // Open app settings
                openNotificationSettings();
            } else {
                // Request permissions
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
            d.dismiss();
        });

        dialog.setSecondaryButton(R.string.notification_dialog_dismiss, d -> d.dismiss());
        dialog.show();

        // Remember that the dialog has been shown
        ProPrefs.putNotificationPermissionDialogShown();
    }
}
