package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.ixvirio.connectsdk.Connect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The connectivity slider (job 3): its buttons and checkbox write Connect's settings; the
 * description follows the chosen button.
 */
@RunWith(RobolectricTestRunner.class)
public class SliderScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void tap(ViewGroup buttons, int index) {
        buttons.getChildAt(index).performClick();
        // The slider animates to the button's position and writes the preference when it lands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The description texts in the switcher. Robolectric's ViewAnimator shadow keeps its own
     * displayed index apart from the one setText writes by, so both children are read.
     */
    private static String description(FragmentActivity host) {
        TextSwitcher switcher = (TextSwitcher) host.findViewById(R.id.slider_description);
        return ((TextView) switcher.getChildAt(0)).getText() + "|" + ((TextView) switcher.getChildAt(1)).getText();
    }

    @Test
    public void buttonsSetTheConnectivityPreference() {
        FragmentActivity host = CuratorTestSupport.host("slider-page");
        ViewGroup buttons = (ViewGroup) host.findViewById(R.id.slider_buttons);

        tap(buttons, 0);
        assertEquals(ConnectivityPreference.getConnectivityPreference(app,
                ConnectivityPreference.Cpref.PREFER_WIFI), Connect.getConnectivityPreference(app), 0.0);
        assertTrue(description(host).contains(app.getString(R.string.slider_description_prefer_wifi)));
        assertFalse(description(host).contains(app.getString(R.string.slider_description_best_performance)));

        tap(buttons, 1);
        assertEquals(ConnectivityPreference.getConnectivityPreference(app,
                ConnectivityPreference.Cpref.BALANCED), Connect.getConnectivityPreference(app), 0.0);
        assertTrue(description(host).contains(app.getString(R.string.slider_description_best_performance)));

        // A tap on the description while the slider rests between positions keeps the text.
        ((SeekBar) host.findViewById(R.id.slider_seekbar)).setProgress(25);
        host.findViewById(R.id.slider_description).performClick();
        assertTrue(description(host).contains(app.getString(R.string.slider_description_best_performance)));
    }

    @Test
    public void checkboxSetsAutoConnect() {
        FragmentActivity host = CuratorTestSupport.host("slider-page");
        CheckBox autoConnect = (CheckBox) host.findViewById(R.id.slider_checkbox);
        boolean before = Connect.getAutoConnectEnabled(app);
        assertEquals(before, autoConnect.isChecked());

        autoConnect.performClick();

        assertEquals(!before, Connect.getAutoConnectEnabled(app));
    }
}
