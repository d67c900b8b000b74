package com.talsaza.internetconnectionalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void appOpensItsMainScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.talsaza.internetconnectionalert", StatisticsActivity.class.getName());
        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Internet Connection Alert", toolbar.getTitle());
        assertEquals(3, toolbar.getMenu().size());
        assertNotNull(activity.findViewById(R.id.fab));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Looping alarm warning", shadowOf(dialog).getTitle());
    }
}
