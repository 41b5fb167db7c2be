/*
 * Lets the user choose a connectivity preference with a snapping SeekBar and a row of two or three
 * SliderButtons, shows a short or long description of the chosen option in a TextSwitcher, and
 * turns auto-connect on or off with a CheckBox. onStart calls constructUI, which does its work
 * only once per inflated view. It maps the current Connect preference to a slider mode, picks the
 * three-button layout if LTE has ever been seen or policy asks for it, and hands over to
 * createSlider. createSlider builds the buttons, the progress stops and the listeners. Dragging or
 * setSliderPosition moves the SeekBar, and only progress values that land exactly on a stop write
 * a new preference through Connect. The selected-button index lives in a static field, so every
 * instance of the fragment shares it.
 */
package com.ixvirio.curator.fragments;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixvirio.connectsdk.Connect;
import com.ixvirio.curator.ConnectivityPreference;
import com.ixvirio.curator.R;
import com.ixvirio.curator.Slideable;
import com.ixvirio.curator.SliderButton;

import java.util.ArrayList;

/**
 * Serves as the factory for the description TextSwitcher and is passed to each SliderButton as its
 * Slideable.
 */
public class SliderScreenFragment extends Fragment implements ViewSwitcher.ViewFactory, Slideable {

    private static final String TAG = "SliderScreenFragment";
    /**
     * Name of the private SharedPreferences file that holds the ever-seen-LTE flag; LTE_STATE is
     * its boolean key.
     */
    private static final String PREFERENCES = "sliderscreen";
    private static final String LTE_STATE = "sliderscreen-lte-state";

    /**
     * Item id of the one options-menu entry, matched in onOptionsItemSelected.
     */
    private static final int MENU_ID_SETTINGS = 1;

    private TextSwitcher m_descriptionTextSwitcher;
    private SeekBar m_slider;
    private CheckBox m_abcEnableCB = null;
    /**
     * Length in milliseconds of the snap-on-release animation and of animated setSliderPosition
     * calls.
     */
    private final int ANIMATION_DURATION = 500;
    /**
     * Progress value of each slider stop, left to right, where index i is also the button index.
     * It holds one more entry than m_intermediatePosition, e.g. [0, 50, 100] for three buttons.
     */
    private ArrayList<Integer> m_sliderProgress;
    /**
     * Entry i is the boundary between stops i and i+1 and is used to snap on release, e.g. [25,
     * 75] for three buttons.
     */
    private ArrayList<Integer> m_intermediatePosition; // mid points between
                                                       // actual
                                                       // positions
    private ArrayList<SliderButton> m_button = new ArrayList<SliderButton>();
    /**
     * Starts at -1, so the first stop reached always writes a preference, while repeated events at
     * the same stop are skipped.
     */
    private int m_lastSliderMode = -1; // last slider position applied to the
                                       // connectivity preference
    private boolean m_initialized;
    /**
     * m_initialized becomes true once createSlider has finished and guards the setFactory call;
     * m_constructed becomes true once constructUI has built this view's UI. onCreateView and
     * onDestroy clear both.
     */
    private boolean m_constructed = false;
    /**
     * Index of the highlighted button. Because it is static it outlives this instance and is
     * shared by all of them; it starts at 0 and may not fit the current button list, which
     * toggleSelectedTo checks before using it.
     */
    private static int msLastSelectedButton;
    /**
     * True picks the three-button layout (Wi-Fi, best performance, LTE) and false the two-button
     * layout; constructUI sets it before createSlider reads it.
     */
    private boolean m_useLTELayout;

    public SliderScreenFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        hotspotLog(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the settings item is never added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hotspotLog(TAG, "onActivityCreated");
        final Activity activity = getActivity();
        // Only before Honeycomb, and only when the resource flag is set, the app icon is shown at
        // the left of the window title.
        if (getResources().getBoolean(
                com.ixvirio.curator.R.bool.ds_display_app_logo_in_title_all_platforms)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
            Window window = activity.getWindow();
            window.requestFeature(Window.FEATURE_LEFT_ICON);
            window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                    com.ixvirio.curator.R.drawable.ds_app_icon);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        hotspotLog(TAG, "onCreateView");
        // A new view is being inflated, so both flags are cleared and the next onStart builds the
        // UI on it.
        m_initialized = false;
        m_constructed = false;
        return inflater.inflate(com.ixvirio.curator.R.layout.offloader_slider_screen, container,
                false);
    }

    @Override
    public void onStart() {
        super.onStart();
        hotspotLog(TAG, Log.INFO, "onStart");
        // onStart comes after onCreateView, so getView is non-null inside constructUI.
        constructUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        hotspotLog(TAG, Log.INFO, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hotspotLog(TAG, Log.INFO, "onDestroy");
        m_initialized = false;
        m_constructed = false;
    }

    // --------------//
    // viewFactory //
    // --------------//
    @Override
    public View makeView() {
        // The TextSwitcher calls this through setFactory to create its two child views, each a
        // plain TextView with 14sp text.
        hotspotLog(TAG, "makeView");
        TextView t = new TextView(getActivity());
        t.setTextSize(14f);
        return t;
    }

    /**
     * Uses neither argument and only makes the slider, button row and description visible.
     */
    void positionSliderByName(int switcherPosition, String switcherName) {
        setVisibility(View.VISIBLE);
    }

    /**
     * activity needs a special-purpose slider. create it and make sure there is
     * a UI for setting the radio & db state.
     */
    private synchronized void constructUI() {

        // onStart runs each time the fragment becomes visible, but the UI is built once per
        // view. m_constructed is cleared in onCreateView and onDestroy.
        if (m_constructed == true) {
            return;
        }

        FragmentActivity activity = getActivity();

        double wifiValue = ConnectivityPreference.getConnectivityPreference(activity,
                ConnectivityPreference.Cpref.PREFER_WIFI);
        double mobile = ConnectivityPreference.getConnectivityPreference(activity,
                ConnectivityPreference.Cpref.PREFER_MOBILE);
        double currentPreference = Connect.getConnectivityPreference(activity);
        // Maps the current preference to a slider position by exact double comparison: the
        // prefer-Wi-Fi value gives 0, the prefer-mobile value gives 2, and anything else gives 1.
        int mode = 0;
        if (currentPreference == wifiValue) {
            mode = 0;
        } else if (currentPreference == mobile) {
            mode = 2;
        } else {
            mode = 1;
        }

        hotspotLog(TAG, "CONSTRUCTING UI last mode = " + mode);

        View v = getView();

        // These views come from the layout inflated in onCreateView and are replaced each time the
        // view is rebuilt.
        m_slider = (SeekBar) v.findViewById(com.ixvirio.curator.R.id.slider_seekbar);
        m_abcEnableCB = (CheckBox) v
                .findViewById(com.ixvirio.curator.R.id.slider_checkbox);
        m_descriptionTextSwitcher = (TextSwitcher) v
                .findViewById(com.ixvirio.curator.R.id.slider_description);

        // A tap shows the long description of the button at the current progress. Between stops
        // progress2position returns -1, and showFullTextDescription then does nothing.
        m_descriptionTextSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = m_slider.getProgress();
                int pos = progress2position(progress);
                hotspotLog(TAG, "On click listener progress=" + progress + " position=" + pos);
                showFullTextDescription(pos, true);
            }
        });


        // Read from policy with -1 as the default and only passed on to positionSliderByName.
        int value = Connect.getPolicy(activity).getValueInteger(
                activity, "intelligent-network-selection-mode-choice", -1);

        m_slider.setEnabled(true);
        
        hotspotLog(TAG, "MODE_CHOICE_DYNAMIC_UNTIL_LTE");
            
        // Check to see if we are currently on LTE or if we
        // have ever been on LTE.
        m_useLTELayout = getEverSeenLTEState(activity);
        // This code stores only a true result, so once the flag is set the three-button layout
        // keeps being used even when the device is no longer on LTE.
        if (m_useLTELayout == false) {
            // see if we are now
            m_useLTELayout = Connect.isLte(activity);
            if (m_useLTELayout == true) {
                setEverSeenLTEState(activity, m_useLTELayout);
            }
        }

        // createSlider reads m_useLTELayout, so the LTE check above has to come first.
        createSlider(mode);
        setVisibility(View.VISIBLE);
        positionSliderByName(value, "");

        m_abcEnableCB.setEnabled(true);
        // The box starts from Connect's stored auto-connect setting; createSlider installs the
        // click listener that writes it back.
        boolean enabled = Connect.getAutoConnectEnabled(activity);
        m_abcEnableCB.setChecked(enabled);

        // Set last, so an exception above leaves the flag false and the next onStart tries again.
        m_constructed = true;
    }

    /**
     * Acts only on VISIBLE and GONE, and both make the slider, the button row and the description
     * visible; any other value changes nothing.
     */
    private void setVisibility(int vis) {
        if ((vis == View.VISIBLE) || (vis == View.GONE)) {
            m_slider.setVisibility(View.VISIBLE);
            ((ViewGroup) getView().findViewById(com.ixvirio.curator.R.id.slider_buttons))
                    .setVisibility(View.VISIBLE);
            m_descriptionTextSwitcher.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the slider positions by computing evenly space positions over the
     * range. Adds a set of ints to m_sliderProgress.
     * 
     * @param numSliderPositions how many options are on the slider
     * @param sliderleft where to put the left most option
     * @param sliderright where to put the right most option
     */
    void createSliderProgress(int numSliderPositions, int sliderleft, int sliderright) {

        // numSliderPositions must be at least 2, because the step divides by numSliderPositions -
        // 1.
        m_sliderProgress = new ArrayList<Integer>();

        /**
         * create a collection of indents on the slider that the user can move
         * the touch indicator. always keep sliderleft as the center of the far
         * left indentation.
         */
        m_intermediatePosition = new ArrayList<Integer>();
        // The loop stops before reaching sliderwidth, which is then appended as the last stop, so
        // the list always ends at sliderright - sliderleft.
        int sliderwidth = (sliderright - sliderleft);
        // For (2, 15, 100) the width is 85 and the step is (100 - 30) / 1 = 70. The loop adds stop
        // 15 with midpoint (15 + 15 + 70) / 2 = 50, ends at 85, and 85 is appended, giving stops
        // [15, 85] and midpoints [50]. For (3, 0, 100) the step is 50, giving stops [0, 50, 100]
        // and midpoints [25, 75].
        int xoffset = ((sliderright - sliderleft * 2) / (numSliderPositions - 1));
        int lasti;

        for (lasti = sliderleft; // start position
                lasti < sliderwidth; // width of slider bar
                lasti += xoffset) {

            m_sliderProgress.add(lasti);
            // Midpoint between this stop and the next, rounded down by integer division.
            int inter = lasti + lasti + xoffset;
            inter = (inter / 2);
            m_intermediatePosition.add(inter);
            hotspotLog(TAG, "created position " + lasti + "inter " + inter);
        }

        // Set the right side of the slider to the last available position
        m_sliderProgress.add(sliderwidth);
    }

    /**
     * if a mode is selected hilite the button. reflect the current slider mode
     * with a description and checkbox selected state
     */
    private void createSlider(int lastSelectedButton) {

        // preference names for the buttons
        String[] pin_values = {
                "prefer-wifi",
                "prefer-wifi",
                "balanced",
                "prefer-cellular"
        };

        ViewGroup buttons = (ViewGroup) getView().findViewById(
                com.ixvirio.curator.R.id.slider_buttons);
        int buttonPosition = 0;
        // The list is rebuilt on every call, so buttonPosition below starts at 0.
        m_button.clear();

        // connectivity preference values for the slider positions
        Activity activity = getActivity();
        double wifiValue = ConnectivityPreference.getConnectivityPreference(activity,
                ConnectivityPreference.Cpref.PREFER_WIFI);
        double abc = ConnectivityPreference.getConnectivityPreference(activity,
                ConnectivityPreference.Cpref.BALANCED);
        double mobile = ConnectivityPreference.getConnectivityPreference(activity,
                ConnectivityPreference.Cpref.PREFER_MOBILE);

        buttonPosition = m_button.size();

        // Remove all views that have been drawn before.
        try {
            // Removes buttons left from an earlier build so repeated calls do not stack them; a
            // failure is only logged.
            buttons.removeViews(0, buttons.getChildCount());
            hotspotLog(TAG, "Clearing the view group");
        } catch (Exception e) {
            hotspotLog(TAG, "Something went wrong clearing the slider buttons: " + e.toString());
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point p = new Point();
        // getSize needs API 13. On older platforms only the width is filled in, and the width is
        // the only part used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(p);
        } else {
            p.x = display.getWidth();
        }
        // Each button gets half the display width in the two-button layout and a third in the
        // three-button layout, e.g. 720 px gives 360 or 240.
        int twoButtonWidth = p.x / 2;
        int buttonWidth = p.x / 3;

        // set up the ABC or 3 button descriptions
        if (m_useLTELayout == false) {
            hotspotLog(TAG, "3G Mode ............");
            SliderButton btn;
            // WIFI provided services button
            btn = new SliderButton(activity, this,
                    buttonPosition,
                    31, twoButtonWidth,
                    getResources().getString(com.ixvirio.curator.R.string.slider_prefer_wifi_text),
                    getResources().getString(
                            com.ixvirio.curator.R.string.slider_description_prefer_wifi),
                    getResources().getString(
                            com.ixvirio.curator.R.string.slider_full_description_prefer_wifi),
                    pin_values[0],
                    this.getResources().getDrawable(com.ixvirio.curator.R.drawable.icon_wifi),
                    this.getResources()
                            .getDrawable(com.ixvirio.curator.R.drawable.icon_wifi_active),
                    true);
            // The index in m_button matches the slider position that progress2position returns and
            // that onProgressChanged uses.
            m_button.add(buttonPosition, btn);
            buttons.addView(btn, buttonPosition);

            // ABC button
            buttonPosition++;
            btn = new SliderButton(activity, this,
                    buttonPosition, 32,
                    twoButtonWidth,
                    getResources().getString(com.ixvirio.curator.R.string.slider_best_performance_text),
                    getResources().getString(
                            com.ixvirio.curator.R.string.slider_description_best_performance),
                    getResources().getString(
                            com.ixvirio.curator.R.string.slider_full_description_best_performance_3G),
                    pin_values[1],
                    this.getResources().getDrawable(com.ixvirio.curator.R.drawable.icon_abc),
                    this.getResources()
                            .getDrawable(com.ixvirio.curator.R.drawable.icon_abc_active),
                    true);
            m_button.add(buttonPosition, btn);
            buttons.addView(btn, buttonPosition);

            // set up two buttons 0,1
            hotspotLog(TAG, "Button Collection has " + m_button.size() + "Items - expect 2");
            int buttonleft = 15;
            int buttonright = 100;
            createSliderProgress(2, buttonleft, buttonright);

        } else {
            // Three-button layout: Wi-Fi, best performance and LTE, using pin values 1 to 3, with
            // stops [0, 50, 100].
            hotspotLog(TAG, "4G Mode ............");
            SliderButton btn;

            // WIFI provided services button
            btn = new SliderButton(activity, this,
                    buttonPosition,
                    41, buttonWidth,
                    getResources().getString(com.ixvirio.curator.R.string.slider_prefer_wifi_text),
                    getResources().getString(
                            com.ixvirio.curator.R.string.slider_description_prefer_wifi),
                    getResources().getString(
                            com.ixvirio.curator.R.string.slider_full_description_prefer_wifi),
                    pin_values[1],
                    this.getResources().getDrawable(com.ixvirio.curator.R.drawable.icon_wifi),
                    this.getResources()
                            .getDrawable(com.ixvirio.curator.R.drawable.icon_wifi_active),
                    true);
            m_button.add(buttonPosition, btn);
            buttons.addView(btn, buttonPosition);

            // ABC button
            buttonPosition++;
            btn = new SliderButton(activity, this,
                    buttonPosition, 42,
                    buttonWidth,
                    getResources().getString(com.ixvirio.curator.R.string.slider_best_performance_text),
                    getResources().getString(
                            com.ixvirio.curator.R.string.slider_description_best_performance),
                    getResources().getString(
                            com.ixvirio.curator.R.string.slider_full_description_best_performance),
                    pin_values[2],
                    this.getResources().getDrawable(com.ixvirio.curator.R.drawable.icon_abc),
                    this.getResources()
                            .getDrawable(com.ixvirio.curator.R.drawable.icon_abc_active),
                    false);
            m_button.add(buttonPosition, btn);
            buttons.addView(btn, buttonPosition);

            // LTE button
            buttonPosition++;
            btn = new SliderButton(activity, this,
                    buttonPosition, 43,
                    buttonWidth,
                    getResources().getString(com.ixvirio.curator.R.string.slider_prefer_lte_text),
                    getResources().getString(
                            com.ixvirio.curator.R.string.slider_description_prefer_lte),
                    getResources()
                            .getString(
                                    com.ixvirio.curator.R.string.slider_full_description_prefer_lte),
                    pin_values[3],
                    this.getResources().getDrawable(com.ixvirio.curator.R.drawable.icon_lte),
                    this.getResources().getDrawable(com.ixvirio.curator.R.drawable.icon_lte_active),
                    false);
            m_button.add(buttonPosition, btn);
            buttons.addView(btn, buttonPosition);

            // set up three buttons 0,1,2
            hotspotLog(TAG, "Button Collection has " + m_button.size() + "Items - expect 3");
            int buttonleft = 0;
            int buttonright = 100;
            createSliderProgress(3, buttonleft, buttonright);
        }

        setVisibility(View.VISIBLE);

        // Make sure the text switcher factory is only set once
        if (m_initialized == false) {
            m_descriptionTextSwitcher.setFactory(this);
        }
        // These fades run each time the switcher's text is changed through setText.
        Animation in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        m_descriptionTextSwitcher.setInAnimation(in);
        m_descriptionTextSwitcher.setOutAnimation(out);

        hotspotLog(TAG, "Number of Buttons = " + m_button.size());
        hotspotLog(TAG, "Slider Max = " + m_slider.getMax());

        // setup the slider progress to where the connect library states
        int index = progress2position(m_slider.getProgress());
        SliderButton lastButton;
        try {
            // Picks the button for the restored mode. A negative mode uses button 0, and a mode
            // past the end also falls back to button 0, which is what happens for mode 2 in the
            // two-button layout.
            if (lastSelectedButton < m_button.size()) {
                lastButton = m_button.get(lastSelectedButton < 0 ? 0 : lastSelectedButton);
            } else {
                // something is wrong
                lastButton = m_button.get(0);
            }

            // Moves the slider to the restored mode's stop unless it is already there. The freshly
            // built SeekBar has no change listener yet, so this does not write the preference
            // back.
            if (index != lastSelectedButton) {
                hotspotLog(TAG, "Setting Progress");
                m_slider.setProgress(position2progress(lastSelectedButton));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            lastButton = m_button.get(0);
        }
        hotspotLog(TAG, "last mode was :" + lastButton.index);
        // select highlights the button without updating msLastSelectedButton. setDescription then
        // goes through toggleSelectedTo, which unselects the recorded button and records this one.
        lastButton.select();
        hotspotLog(TAG, "last mode was :" + lastButton.index);
        setDescription(lastButton.index);

        getActivity().getBaseContext();
        m_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

                // Only exact stop values map to a position; values between stops, met while
                // dragging or animating, give -1 and are ignored.
                int pos = progress2position(progress);
                hotspotLog(TAG, Log.VERBOSE, "position = " + pos + "progress = " + progress);

                if (pos == -1) {
                    return;
                }

                // dragging around in the slider may create positions that exist
                // in the view, but not in the m_button collection.
                if (pos >= m_button.size()) {
                    hotspotLog(TAG, Log.VERBOSE,
                            "Slider position " + pos + " exceeds buttons" + m_button.size());
                    return;
                }

                // The description follows the slider only while the auto-connect box is checked.
                if (m_abcEnableCB.isChecked()) {
                    setDescription(pos);
                }

                // Position 0 writes the prefer-Wi-Fi value, 1 the balanced value and anything else
                // prefer-mobile. The three values were read when createSlider ran and are captured
                // by this listener.
                if (m_lastSliderMode != pos) {
                    hotspotLog(TAG, "Slider progress " + progress + "from " + m_lastSliderMode
                            + " to " + pos);

                    double pval = mobile;
                    if (pos == 0) {
                        pval = wifiValue;
                    } else if (pos == 1) {
                        pval = abc;
                    }
                    Connect.setConnectivityPreference(activity, pval);

                    m_lastSliderMode = pos;
                    hotspotLog(TAG, "pos = " + pval);
                } else {
                    hotspotLog(TAG,
                            "setOnSeekBarChangeListener: choice same as last = " + pos);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                hotspotLog(TAG, "Start tracking slide bar");
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // snap to the position whose range contains the progress
                int progress = m_slider.getProgress();
                int i;
                // Finds the first midpoint above the progress. If there is none, i ends at
                // m_intermediatePosition.size(), the index of the last stop, because the stop list
                // is one longer. With midpoints [25, 75], progress 60 snaps to stop 1 (50) and 90
                // snaps to stop 2 (100).
                for (i = 0; i < m_intermediatePosition.size(); i++) {
                    if ((progress < m_intermediatePosition.get(i))) {
                        break;
                    }
                }

                // Either way the slider ends on an exact stop, which fires onProgressChanged and
                // applies that stop's preference.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    animateSeekbar(progress, m_sliderProgress.get(i), ANIMATION_DURATION);
                } else {
                    m_slider.setProgress(m_sliderProgress.get(i));
                }

                hotspotLog(TAG, "Stop tracking slide bar = " + i + "  progress =" +
                        progress);
            }

        });

        // Records that the switcher factory is set, so a later createSlider on this view does not
        // set it again.
        m_initialized = true;

        // Each click writes the box's new checked state to Connect's auto-connect setting.
        m_abcEnableCB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on clicks, depending on whether it's now
                // checked
                if (((CheckBox) v).isChecked()) {
                    Connect.setAutoConnectEnabled(activity, true);
                } else {
                    Connect.setAutoConnectEnabled(activity, false);
                }
            }
        });
    }

    /**
     * @param progress slider progress value
     * @return index of the slider position with that progress, or -1
     */
    private int progress2position(int progress) {

        // Linear search for an exact match: with stops [0, 50, 100], progress 50 gives 1 and
        // progress 49 gives -1.
        int pos = -1;
        boolean found = false;

        for (pos = 0; pos < m_sliderProgress.size(); pos++) {
            if (progress == m_sliderProgress.get(pos)) {
                found = true;
                break;
            }
        }

        if (found == true) {
            return pos;
        } else {
            return -1;
        }

    }


    /**
     * @param pos index of a slider position
     * @return the slider progress value for that position
     */
    private int position2progress(int pos) {

        // Positions outside the stop list map to fixed values: negative ones to 1, and indexes
        // past the last stop to 99.
        if (pos < 0) {
            return 1;
        } else if (pos >= m_sliderProgress.size()) {
            return 99;
        } else {
            return m_sliderProgress.get(pos);
        }
    }

    @Override
    public void setSliderPosition(int pos, boolean animate) {

        hotspotLog(TAG, Log.VERBOSE, "Set slider position to " + pos
                + ((animate == true) ? " with animation" : " without aninmation"));

        // The new progress fires onProgressChanged, so landing on a stop also sets the
        // connectivity preference. Animation is used only on Honeycomb and later, where
        // ValueAnimator exists.
        int progress = position2progress(pos);
        if ((animate == true) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            animateSeekbar(m_slider.getProgress(), progress, ANIMATION_DURATION);
        } else {
            m_slider.setProgress(progress);
        }
    }

    /**
     * ValueAnimator needs API 11, so callers check the SDK level first, as setSliderPosition and
     * onStopTrackingTouch both do.
     */
    @SuppressLint("NewApi")
    // This will be called from API 11 and up only
    private void animateSeekbar(int from, int to, long duration) {
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.setDuration(duration);

        // Every frame sets the progress and fires onProgressChanged, so a frame that lands exactly
        // on a stop along the way, such as 50 between 0 and 100, can also write a preference.
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                m_slider.setProgress(value);
            }
        });

        anim.start();
    }

    private void toggleSelectedTo(int pos) {

        // Moves the highlight to button pos and ignores a pos outside the list. The previous index
        // is unselected only if it fits the current list.
        if (pos < 0) {
            return;
        }

        if (pos >= m_button.size()) {
            return;
        }

        if ((msLastSelectedButton >= 0) && (msLastSelectedButton < m_button.size())) {
            m_button.get(msLastSelectedButton).unselect();
        }
        msLastSelectedButton = pos;
        m_button.get(msLastSelectedButton).select();
    }

    /**
     * Shows an abbreviated description with an underlined "read more" part.
     * 
     * @param pos index of the button
     */
    private void showTextDescription(int pos, boolean animated) {

        // Both range checks return before any selection change.
        if (pos >= m_button.size()) {
            return;
        }

        if (pos < 0) {
            return;
        }

        String description = m_button.get(pos).shortDescription;
        toggleSelectedTo(pos);
        // Length of the short text, which is where the appended read-more text starts; for a
        // 20-character description the underline runs from index 20 to the end.
        int substrlimit = description.length();

        // An empty short description leaves the shown text unchanged, although the button above is
        // still selected.
        if (substrlimit > 0) {
            // add "tap for more" with an under line to the short description.
            description += getString(com.ixvirio.curator.R.string.slider_read_more_msg);
            SpannableString ss = new SpannableString(description);
            ss.setSpan(new UnderlineSpan(), substrlimit, description.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Makes the whole string white, including the underlined part.
            ss.setSpan(new ForegroundColorSpan(0xffffffff), 0, description.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (animated == true) {
                // TextSwitcher.setText puts the text in the hidden child and switches to it, so
                // the fades run in both branches.
                m_descriptionTextSwitcher.setText(ss);
            } else {
                m_descriptionTextSwitcher.setText(ss);
            }
        }
    }

    /**
     * allows sticky buttons to persist highlighting between multiple
     * selections. Shows a complete description that doesn't have underline.
     * 
     * @param pos index of selected button
     */
    private void showFullTextDescription(int pos, boolean animated) {

        if ((pos < 0) || (pos >= m_button.size())) {
            return;
        }

        // Keeps the previous index so it can be restored if a lookup throws.
        int lastButton = msLastSelectedButton;
        try {
            if (lastButton >= 0) {
                m_button.get(lastButton).unselect();
            }
            msLastSelectedButton = pos;
            m_button.get(msLastSelectedButton).select();

            // The long description is shown without the read-more suffix or underline.
            String description = m_button.get(pos).longDescription;
            SpannableString ss = new SpannableString(description);
            ss.setSpan(new ForegroundColorSpan(0xffffffff), 0, description.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (animated == true) {
                m_descriptionTextSwitcher.setText(ss);
            } else {
                m_descriptionTextSwitcher.setText(ss);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            msLastSelectedButton = lastButton;
        }
    }

    /**
     * setAlpha and animate need API 11 and 12 and the NewApi lint check is suppressed, so the SDK
     * level must be checked before calling. The text starts fully transparent and fades to opaque
     * over 300 ms.
     */
    @SuppressLint("NewApi")
    void fadeIn(TextView txt) {
        txt.clearAnimation();
        txt.setAlpha(0.0f);
        txt.setVisibility(View.VISIBLE);
        txt.animate()
                .alpha(1.0f)
                .setDuration(300L)
                .setListener(null);
    }

    /**
     * Fades to transparent over 300 ms without changing visibility; it has the same API-level
     * precondition as fadeIn.
     */
    @SuppressLint("NewApi")
    void fadeOut(TextView txt) {
        txt.clearAnimation();
        txt.animate()
                .alpha(0.0f)
                .setDuration(300L)
                .setListener(null);
    }

    private void setDescription(int which) {
        // Always shows the short description with the read-more suffix and moves the highlight to
        // that button.
        showTextDescription(which, true);
    }

    /**
     * Enables or disables the slider and all of its buttons.
     */
    private void enableSlider(boolean enabled) {

        // Disables or enables the SeekBar and then each button in m_button.
        m_slider.setEnabled(enabled);

        for (SliderButton b : m_button) {
            b.setEnabled(enabled);
        }
    }

    protected void setupOptionsMenu(Menu menu) {
        // Clears every item in the menu, not only this fragment's, and then adds the settings
        // entry with its icon.
        menu.clear();
        menu.add(Menu.NONE, MENU_ID_SETTINGS, Menu.NONE,
                com.ixvirio.curator.R.string.menu_settings).setIcon(
                com.ixvirio.curator.R.drawable.settings);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        hotspotLog(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // The activity title is set each time the menu is created.
        getActivity().setTitle(getResources().getString(R.string.slider_fragment_title));

        if (menu != null) {
            // Removes any earlier settings item before setupOptionsMenu clears the menu and adds
            // it again.
            menu.removeItem(MENU_ID_SETTINGS);
        }
        setupOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hotspotLog(TAG, "onOptionsItemSelected: item = " + item.toString());

        boolean result = true;
        switch (item.getItemId()) {

            case MENU_ID_SETTINGS: {
                // Starts the settings activity named by a string resource, within this app's
                // package, in a new task.
                Intent settings = new Intent();
                settings.setClassName(getActivity().getPackageName(),
                        getString(com.ixvirio.curator.R.string.settings_activity_class));
                settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settings);
                hotspotLog(TAG, "Started settings activity");
                break;
            }

            default: {
                hotspotLog(TAG, "Unknown options menu choice");
                // Other items go to the default handling, and its result is returned.
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    public static void setEverSeenLTEState(Context context, boolean ever_lte) {

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LTE_STATE, ever_lte);
        editor.apply();
    }

    public static boolean getEverSeenLTEState(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The policy's three-button-mode setting overrides the stored flag and also stores true,
        // so a device keeps the three-button layout even if the policy is later turned off.
        if (Connect.getPolicy(context).getValueBoolean(context, "three-button-mode", false)) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(LTE_STATE, true);
            e.apply();
            return true;
        }
        else
            return prefs.getBoolean(LTE_STATE, false);
    }
}
