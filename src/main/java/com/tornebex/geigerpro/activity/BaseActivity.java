package com.tornebex.geigerpro.activity;

import android.app.ActionBar;
import android.os.Bundle;

import com.tornebex.geigerpro.Preference;
import com.tornebex.geigerpro.R;

/**
 * The screens' common part: the layout of each screen type, the custom action bar and the
 * measuring state.
 */
public class BaseActivity extends android.app.Activity {

    public enum Activity {
        MAIN
    }

    /**
     * Indexed by activityType, so this order must match the enum: MAIN is 0.
     */
    private static final int[] LAYOUTS = {R.layout.activity_main};

    /**
     * Set once the app has come back to the front. A home press then ends the process.
     */
    protected static boolean HOME_KEY_CLOSE = false;

    protected boolean isStartStatus = false;
    protected boolean isSensorConnect = false;
    protected boolean isCountDownModeStop = false;
    protected int curCount = 0;
    protected int prevCount = 0;
    protected String strSivert_Value = "-";
    protected String strCPM_Value = "-";
    protected String strMeasureTime;
    protected String strReverseMeasureTime;

    private int activityType;

    /**
     * Must be called before super.onCreate, which picks the layout from this value; left unset it
     * stays 0.
     */
    protected void setActivityType(int type) {
        activityType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create, so getInstance is set before any subclass reads a setting.
        Preference.init(this);
        setContentView(LAYOUTS[activityType]);
    }

    protected void setCustomActionBar() {
        // Needs a theme with an action bar; without one getActionBar gives null.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_actionbar);
    }
}
