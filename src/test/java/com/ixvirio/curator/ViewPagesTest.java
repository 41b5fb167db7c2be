/*
 * Broadcasts Connect's UpdateUIViewPages with page names and checks the fragment class names that
 * OffloaderUtils stores. pages sends the intent only to this package and drains the looper so the
 * receiver has finished before the asserts.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvirio.curator.fragments.DataScreenFragment;
import com.ixvirio.curator.fragments.SliderScreenFragment;
import com.ixvirio.curator.fragments.StaticScreenFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page list (job 2): Connect's UpdateUIViewPages broadcast becomes the pages' class names. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resetting the flag means getPagesPrefsChanged reports only this test's broadcast.
        OffloaderUtils.clearPagesPrefsChanged();
    }

    private void pages(String... names) {
        Intent update = new Intent("com.ixvirio.connectsdk.UpdateUIViewPages");
        update.setPackage(app.getPackageName());
        // The names travel as a String array extra.
        update.putExtra("view-pager-pages", names);
        app.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageNamesBecomeFragmentClasses() {
        pages("slider-page", "data-page");

        assertTrue(OffloaderUtils.getPagesPrefsChanged());
        // Order is kept: the slider page, then the data page.
        assertArrayEquals(new String[] { SliderScreenFragment.class.getName(), DataScreenFragment.class.getName() },
                OffloaderUtils.loadPagesArray(app));
    }

    @Test
    public void aListWithAnUnknownPageKeepsTheStoredOne() {
        pages("static-page");
        // A list with one name the app does not know leaves the earlier stored list, with a single
        // entry, in place.
        pages("static-page", "no-such-page");

        assertArrayEquals(new String[] { StaticScreenFragment.class.getName() }, OffloaderUtils.loadPagesArray(app));
    }
}
