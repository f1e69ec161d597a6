/*
 * Checks start-up: the toolbar menu has its three items, and all four tabs have icons and pages
 * that create their views. The settings, loco and turntable dialogs must also open from their
 * controls. shows looks through a fragment's manager for a dialog of the given class that has a
 * view.
 */
package com.sytazo.staerzsx_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Rig {

    static boolean shows(Fragment f, Class<?> dialog) {
        for (Fragment d : f.getFragmentManager().getFragments())
            if (dialog.isInstance(d) && d.getView() != null) return true;
        return false;
    }

    @Test
    public void startShowsToolbarTabsPagesAndDialogs() throws Exception {
        launch("");
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals(3, menu.size());
        assertNotNull(menu.findItem(R.id.StopGo));
        assertNotNull(menu.findItem(R.id.connState));
        assertNotNull(menu.findItem(R.id.action_settings));
        assertEquals(4, main.tabLayout.getTabCount());
        // Each waitFor with a condition that is always true idles the looper once, enough for the
        // selected page to create its view.
        for (int i = 3; i >= 0; i--) {
            assertNotNull(main.tabLayout.getTabAt(i).getIcon());
            main.tabLayout.getTabAt(i).select();
            // The page array is rebuilt on each pass, since a page's field is set only once its
            // tab has been selected.
            waitFor("page " + i, () -> true);
            Fragment[] pages = {main.lokControlTab, main.sxSchaltTab, main.sxMonitorTab, main.dsTab};
            assertNotNull(pages[i].getView());
        }

        shadowOf(main).clickMenuItem(R.id.action_settings);
        waitFor("settings dialog", () -> main.dialog.getView() != null);
        main.dialog.dismiss();
        main.lokControlTab.lokAddrSelect.performClick();
        // The loco dialog is found through the loco tab's fragment manager, not through the
        // activity's fields.
        waitFor("loco dialog", () -> shows(main.lokControlTab, LokSettingDialog.class));
        main.tabLayout.getTabAt(3).select();
        waitFor("page 3", () -> true);
        main.dsTab.dsEdit.performClick();
        waitFor("turntable dialog", () -> shows(main.dsTab, DSSettingDialog.class));
    }
}
