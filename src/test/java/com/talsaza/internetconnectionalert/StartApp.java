/*
 * Launches the main screen under Robolectric and prints what it shows: the toolbar title, each
 * menu item with its enabled state, and the latest alert dialog if one is showing. It asserts
 * nothing and serves only to look at the start.
 */
package com.talsaza.internetconnectionalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric: Android's launcher intent opens StatisticsActivity, and
 * what the main screen shows is printed.  Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StatisticsActivity activity = AppTestSupport.launchMainScreen().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        // Menu items are read in their menu order, each printed with whether it is enabled.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("Menu: " + item.getTitle() + (item.isEnabled() ? " (enabled)" : " (disabled)"));
        }
        // The latest dialog may be null when none was shown, and it is printed only while still
        // showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }
}
