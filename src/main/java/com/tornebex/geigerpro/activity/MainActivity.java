/*
 * Runs the main measuring screen for a Geiger sensor that is reached through the headset jack. A
 * headset-plug broadcast marks the sensor as connected or disconnected, and the first connection
 * starts self-configuration. The start button toggles measurement on and off. The sensor callbacks
 * onMeasured and onSelfConfigurated only post codes to uiHandler, and its handleMessage runs the
 * icon animation, the calibration steps and ServiceLoop. ServiceLoop reads each sample, updates
 * the count, timer, dose and CPM, and flashes a red cover whenever the count changes. Stop_Process
 * can be reached from the button, a disconnect or an expired countdown; it stops the sensor and
 * draws the final icon and color bar from the last dose.
 */
package com.tornebex.geigerpro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornebex.geigerpro.Preference;
import com.tornebex.geigerpro.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kr.ftlab.lib.DataInfo;
import kr.ftlab.lib.SmartSensor;
import kr.ftlab.lib.SmartSensorEventListener;

/**
 * Registered in onCreate as the SmartSensor listener. Shared flags such as isStartStatus,
 * isSensorConnect and isFirstMeasurementStart decide which handler messages and button clicks take
 * effect.
 */
public class MainActivity extends BaseActivity implements SmartSensorEventListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Device selector passed to mSensor.selectDevice. It is not a uiHandler message code, even
     * though it has the same value 5 as ICON_MOTION_3.
     */
    private static final int GEIGER_PRO = 5;
    /**
     * Message codes for uiHandler. They must stay distinct because handleMessage switches on
     * msg.what. ICON_MOTION_1 to 3 chain into each other once a second.
     */
    private static final int ICON_MOTION_1 = 3;
    private static final int ICON_MOTION_2 = 4;
    private static final int ICON_MOTION_3 = 5;
    private static final int BACK_KEY = 2;
    private static final int START_COLOR_BAR_MOTION = 7;
    private static final int HIDE_COVER_VIEW = 8;
    private static final int STOP_ICON_MOTION = 6;
    private static final int START_CALIBRATION = 10;
    private static final int COMPLETED_CALIBRATION = 11;
    private static final int ON_MEASURING = 12;
    /**
     * Static, so the two-second back-press window is shared by every instance. The first back
     * press sets it, and the BACK_KEY message clears it.
     */
    private static boolean BACK_KEY_CLOSE = false;

    private DataInfo mInfo;
    private SmartSensor mSensor = null;
    /**
     * Holds the activity only weakly, so messages still queued, such as the one-second icon steps,
     * do not keep a finished activity alive.
     */
    private static class UiHandler extends Handler {
        private final WeakReference<MainActivity> mActivity; 

        public UiHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the activity has been collected is dropped here.
            MainActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
    private final UiHandler uiHandler = new UiHandler(this);
    
    /**
     * Last dose from ServiceLoop. Stop_Process and STOP_ICON_MOTION build the final icon and color
     * bar from it, and it keeps its value from one measurement to the next.
     */
    private float f_SivertValue = 0;

    private Button btnStart;
    /**
     * False from processCalibration until COMPLETED_CALIBRATION. While it is false, ON_MEASURING
     * samples are ignored.
     */
    private boolean isFinishAutoCalibration = true;
    private TextView tvTimer;
    private TextView tvCount;
    private TextView tvSV;
    private TextView tvCPM;
    private TextView debugModeVmin;

    private AlertDialog.Builder measurementStopAlert;

    private ImageView iv_measurement_icon;
    private ImageView iv_icon_left;
    private ImageView iv_icon_center;
    private ImageView iv_icon_right;

    /**
     * Must match ivColorBarID in length (18). onCreate indexes the ID array by this array's
     * length, and the color-bar sweep uses length*2 steps.
     */
    private ImageView[] ivColorBar = new ImageView[18];
    private int[] ivColorBarID = {R.id.iv_color_1, R.id.iv_color_2, R.id.iv_color_3, R.id.iv_color_4, R.id.iv_color_5
            , R.id.iv_color_6, R.id.iv_color_7, R.id.iv_color_8, R.id.iv_color_9, R.id.iv_color_10, R.id.iv_color_11
            , R.id.iv_color_12, R.id.iv_color_13, R.id.iv_color_14, R.id.iv_color_15, R.id.iv_color_16
            , R.id.iv_color_17, R.id.iv_color_18};
    /**
     * Sweep step from 0 to 35. Steps 0 to 17 fill the bars upward, and steps 18 to 35 empty them
     * from the top.
     */
    private int colorBarIdx;

    private ImageView ivBottomLogo;
    private TextView tvBottomMeasuringText;
    /**
     * Keeps the connect toast to one per connection. A disconnect resets it.
     */
    private boolean isToastMsgShow = false;
    /**
     * Set only when run_InitStart actually starts the sensor. After that, starts skip the 3-second
     * preparation, ON_MEASURING samples are processed, and a disconnect triggers Stop_Process.
     */
    private boolean isFirstMeasurementStart = false;

    private Animation anim;
    private ProgressDialog progress;

    private MediaPlayer mediaPlayer;
    private View vRedCover;
    /**
     * Reset at every mSensor.start(), and setTimerText measures elapsed time from it.
     */
    private long startTime = 0;
    private AlertDialog checkBoxDialog;
    private CheckBox cbAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        setActivityType(Activity.MAIN.ordinal());
        super.onCreate(savedInstanceState);
        setCustomActionBar();

        // This activity is both the context and the listener, so sensor callbacks arrive in
        // onMeasured and onSelfConfigurated.
        mSensor = new SmartSensor(this, this);
        mSensor.selectDevice(GEIGER_PRO);      // For GEIGER device selecting

        btnStart = findViewById(R.id.button_on);
        tvTimer = findViewById(R.id.textTimer);
        tvCount = findViewById(R.id.textTotalCount);
        tvSV = findViewById(R.id.textSV);
        tvCPM = findViewById(R.id.textCPM);

        iv_measurement_icon = findViewById(R.id.iv_measurement_icon);
        iv_icon_left = findViewById(R.id.iv_icon_safe);
        iv_icon_center = findViewById(R.id.iv_icon_warning);
        iv_icon_right = findViewById(R.id.iv_icon_careful);

        ivBottomLogo = findViewById(R.id.logo);
        tvBottomMeasuringText = findViewById(R.id.startMsg);

        tvBottomMeasuringText.setVisibility(View.INVISIBLE);

        // Binds each bar view in order, so index 0 is the lowest band and index 17 the highest.
        for(int i=0; i<ivColorBar.length; i++) {
            ivColorBar[i] = findViewById(ivColorBarID[i]);
        }

        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Start_Process(); 
           }
        });

        LayoutInflater inflate = LayoutInflater.from(this);
        // Full-window overlay added above the content and hidden at first. ServiceLoop shows it
        // for 500 ms on each count change.
        vRedCover = inflate.inflate(R.layout.over_layout, null);
        LinearLayout.LayoutParams paramlinear = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        getWindow().addContentView(vRedCover, paramlinear);
        vRedCover.setVisibility(View.INVISIBLE);

        progress = new ProgressDialog(this);

        View checkboxViewAlert = inflate.inflate(R.layout.alertdialog_checkbox, null);
        cbAlert = checkboxViewAlert.findViewById(R.id.checkbox);

        AlertDialog.Builder checkBoxAlert = new AlertDialog.Builder(this);
        checkBoxAlert.setTitle(getString(R.string.alertNotice));
        checkBoxAlert.setView(checkboxViewAlert);
        checkBoxAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Suppression is saved only when the box is checked. Otherwise the notice can show
                // again at launch, after calibration or on a disconnect.
                if(cbAlert.isChecked())
                    Preference.getInstance().putBoolean(Preference.DO_NOT_SHOW_ALERT_CHECK_BOX, true);
            }
        });
        checkBoxDialog = checkBoxAlert.create();

        // Kept as a builder, so each Stop_Process call creates and shows a new dialog.
        measurementStopAlert = new AlertDialog.Builder(this);
        measurementStopAlert.setTitle(getString(R.string.alertNotice));
        measurementStopAlert.setMessage(getString(R.string.measurementComplete));
        measurementStopAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Rotation for the bottom logo that repeats without end until Stop_Process cancels it.
        // Fill-after keeps the last frame.
        anim = AnimationUtils.loadAnimation(this , R.anim.rotate);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);

        progress.setTitle(getString(R.string.alertNotice));
        progress.setMessage(getString(R.string.preparingForGeiger));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot close it before run_InitStart checks whether it is
        // still showing.
        progress.setCancelable(false);

        //Preference Init
        if(Preference.getInstance().getBoolean(Preference.INIT_SETTING)) {
            Preference.getInstance().putBoolean(Preference.INIT_SETTING, false);
        }

        // On launches after the first calibration has been flagged, the notice is shown at startup
        // unless the user opted out.
        if(Preference.getInstance().getBoolean(Preference.INIT_CALIBRATION)
                && !Preference.getInstance().getBoolean(Preference.DO_NOT_SHOW_ALERT_CHECK_BOX))
            checkBoxDialog.show();

        // Plugging or unplugging the sensor arrives as a headset-plug broadcast, handled by
        // mHeadSetConnectReceiver until onDestroy unregisters it.
        IntentFilter intflt = new IntentFilter();
        intflt.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mHeadSetConnectReceiver, intflt);
   }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // Two back presses within 2000 ms are needed to exit. The first press shows a toast and
        // arms BACK_KEY_CLOSE, and the delayed BACK_KEY message disarms it.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(!BACK_KEY_CLOSE) {
                Toast.makeText(this, R.string.btnBackFinish, Toast.LENGTH_SHORT).show();
                BACK_KEY_CLOSE = true;
                uiHandler.sendEmptyMessageDelayed(BACK_KEY, 2000);
            } else {
                finish();
                // Ends the whole process, not just this activity.
                System.exit(0);
            }
        } else {
            // Every other key goes to the default handling, and its result is returned.
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        // Once the activity has been restarted, the next onUserLeaveHint, such as pressing Home,
        // finishes it and ends the process.
        HOME_KEY_CLOSE = true;      
        Log.d(TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        
        // Routes audio to the speaker only when sound is enabled. It is checked on every resume,
        // so a changed setting takes effect on return.
        if(Preference.getInstance().getBoolean(Preference.IS_SOUND_ON)){
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setSpeakerphoneOn(false);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mHeadSetConnectReceiver);
        uiHandler.removeMessages(START_COLOR_BAR_MOTION);
        // A pending first start or a queued sample would otherwise reach the released sensor.
        uiHandler.removeCallbacks(run_InitStart);
        uiHandler.removeMessages(ON_MEASURING);
        // Queued rather than run directly. When handled, it removes any pending ICON_MOTION steps.
        uiHandler.sendEmptyMessage(STOP_ICON_MOTION);
        isStartStatus = false;
        // Stopped and then nulled. Stop_Process checks for null, so a later call skips the sensor.
        mSensor.stop();
        mSensor = null;
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d(TAG, "onUserLeaveHint");
        if(HOME_KEY_CLOSE) {
            Log.d(TAG, "Home key System.exit");
            finish();
            System.exit(0);
        }
        super.onUserLeaveHint();
    }
    
    /**
     * The intent's "state" extra drives all of this: 0 means the plug was removed and 1 means it
     * was inserted. Any other value, or a missing extra, is ignored.
     */
    BroadcastReceiver mHeadSetConnectReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        Log.d(TAG, "Sensor is not connect.");
                        // Set false before Stop_Process, so Stop_Process skips the completion
                        // alert during a disconnect.
                        isSensorConnect = false;
                        if(isFirstMeasurementStart)
                            Stop_Process();
                        isToastMsgShow = false;
                        btnStart.setEnabled(false);

                        // Before the first calibration has been flagged, unplugging shows the
                        // notice unless the user opted out or it is already showing.
                        if(!Preference.getInstance().getBoolean(Preference.INIT_CALIBRATION)
                                && !Preference.getInstance().getBoolean(Preference.DO_NOT_SHOW_ALERT_CHECK_BOX)
                                && !checkBoxDialog.isShowing())
                            checkBoxDialog.show();

                        Toast.makeText(MainActivity.this, R.string.GeigerConnect, Toast.LENGTH_SHORT).show();
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        Log.d(TAG, "Sensor is connect.");
                        isSensorConnect = true;
                        btnStart.setEnabled(true);
                        if(!isToastMsgShow) {
                            Toast.makeText(MainActivity.this, R.string.GeigerConnected, Toast.LENGTH_SHORT).show();
                            isToastMsgShow = true;
                        }

                        // On the first connection ever, the flag is written before calibration is
                        // scheduled, so later plugs do not repeat it. Calibration starts 300 ms
                        // later through START_CALIBRATION.
                        if(!Preference.getInstance().getBoolean(Preference.INIT_CALIBRATION)) {
                            Preference.getInstance().putBoolean(Preference.INIT_CALIBRATION, true);
                            uiHandler.sendEmptyMessageDelayed(START_CALIBRATION, 300);
                        }

                        // A pending calibration request first stops any running measurement, then
                        // queues calibration the same way, and finally clears the request.
                        if(Preference.isClickCalibrationButton) {
                            if(isStartStatus) {
                                Stop_Process();
                                uiHandler.sendEmptyMessageDelayed(START_CALIBRATION, 300);
                            } else {
                                uiHandler.sendEmptyMessageDelayed(START_CALIBRATION, 300);
                            }
                            Preference.isClickCalibrationButton = false;
                        }

                    }
                }
            }
        }
    };

    /**
     * Delayed first start, posted 3000 ms after the first Start_Process while the preparation
     * dialog is showing.
     */
    private Runnable run_InitStart = new Runnable() {

        public void run() {
            // Proceeds only while the preparation dialog is still up.
            if(progress.isShowing()) {
                progress.dismiss();
                tvBottomMeasuringText.setVisibility(View.VISIBLE);
                isFirstMeasurementStart = true;
                mSensor.start();
                startTime = System.currentTimeMillis();
                ivBottomLogo.startAnimation(anim);
                uiHandler.sendEmptyMessage(ICON_MOTION_1);
                // The sweep begins 100 ms after the first icon step.
                uiHandler.sendEmptyMessageDelayed(START_COLOR_BAR_MOTION, 100);
                Toast.makeText(getApplicationContext(), getString(R.string.startGeiger), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Messages from runColorBarMotion carry runnableColorBar as their callback, so they skip
     * handleMessage. Only the empty messages from displayResultColorBar reach it.
     */
    private Handler colorBarHandler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.what carries the bar index posted by displayResultColorBar, so it must stay
            // within 0..17.
            ivColorBar[msg.what].setVisibility(View.VISIBLE);
        }
    };

    private Runnable runnableColorBar = new Runnable() {
        public void run() {
            // Wraps after 36 steps. On the hide side, bar index is 35 - colorBarIdx: step 18 hides
            // bar 17 and step 35 hides bar 0.
            if(colorBarIdx == ivColorBar.length * 2) {
                colorBarIdx = 0;
            }

            if(colorBarIdx >= 0 && colorBarIdx < ivColorBar.length) {
                ivColorBar[colorBarIdx].setVisibility(View.VISIBLE);
            } else {
                ivColorBar[ivColorBar.length*2 - (colorBarIdx+1)].setVisibility(View.INVISIBLE);
            }
            colorBarIdx++;
        }
    };


    /**
     * Picks the icon by dose band: 0.020–0.4 is safe, above 0.4 up to 10 is warning, above 10 up
     * to 1000 is careful. For example, 0.15 gives safe and 0.5 gives warning. A value outside
     * 0.020–1000 leaves the previous image in place.
     */
    private void displayResultIcon(float f_value) {
        if(f_value >= 0.020f && f_value <= 0.4f) {
            iv_measurement_icon.setImageResource(R.drawable.safe_icon);
        }else if(f_value > 0.4f && f_value <= 10f) {
            iv_measurement_icon.setImageResource(R.drawable.warning_icon);
        }else if(f_value > 10f && f_value <= 1000f) {
            iv_measurement_icon.setImageResource(R.drawable.careful_icon);
        }
    }

    /**
     * UiHandler Handle Message
     */
    private void handleMessage(Message msg) {
        // Runs on uiHandler. Every delayed step in the screen comes back through this switch, so
        // it is the single point where state flags change after a delay.
        switch (msg.what) {
            case BACK_KEY:
                BACK_KEY_CLOSE = false;
                break;

            case ICON_MOTION_1:
                iv_icon_left.setImageResource(R.drawable.icon_3);
                iv_icon_center.setImageResource(R.drawable.icon_1);
                iv_icon_right.setImageResource(R.drawable.icon_2);
                // The loop ICON_MOTION_1 → 2 → 3 → 1 shifts the three images one view per second
                // until STOP_ICON_MOTION removes the pending steps.
                uiHandler.sendEmptyMessageDelayed(ICON_MOTION_2, 1000);
                break;

            case ICON_MOTION_2:
                iv_icon_left.setImageResource(R.drawable.icon_2);
                iv_icon_center.setImageResource(R.drawable.icon_3);
                iv_icon_right.setImageResource(R.drawable.icon_1);
                uiHandler.sendEmptyMessageDelayed(ICON_MOTION_3, 1000);
                break;

            case ICON_MOTION_3:
                iv_icon_left.setImageResource(R.drawable.icon_1);
                iv_icon_center.setImageResource(R.drawable.icon_2);
                iv_icon_right.setImageResource(R.drawable.icon_3);
                uiHandler.sendEmptyMessageDelayed(ICON_MOTION_1, 1000);
                break;

            case STOP_ICON_MOTION:
                uiHandler.removeMessages(ICON_MOTION_1);
                uiHandler.removeMessages(ICON_MOTION_2);
                uiHandler.removeMessages(ICON_MOTION_3);
                // Highlights the center icon for the dose band. The lower bound here is 0.0, not
                // 0.020 as in displayResultIcon, so a dose below 0.020 still gets the safe
                // highlight. A dose above 1000 leaves the last motion frame.
                if(f_SivertValue >= 0.0f && f_SivertValue <= 0.4) {
                    iv_icon_center.setImageResource(R.drawable.icon_1_2);
                    iv_icon_left.setImageResource(R.drawable.icon_2);
                    iv_icon_right.setImageResource(R.drawable.icon_3);
                }else if(f_SivertValue > 0.4 && f_SivertValue <= 10.f) {
                    iv_icon_center.setImageResource(R.drawable.icon_2_2);
                    iv_icon_left.setImageResource(R.drawable.icon_1);
                    iv_icon_right.setImageResource(R.drawable.icon_3);
                }else if(f_SivertValue > 10.f && f_SivertValue <= 1000.f) {
                    iv_icon_center.setImageResource(R.drawable.icon_3_2);
                    iv_icon_left.setImageResource(R.drawable.icon_1);
                    iv_icon_right.setImageResource(R.drawable.icon_2);
                }

                break;

            case START_COLOR_BAR_MOTION:
                runColorBarMotion();
                break;

            case HIDE_COVER_VIEW:
                vRedCover.setVisibility(View.INVISIBLE);
                break;

            case START_CALIBRATION:
                processCalibration();
                break;

            case COMPLETED_CALIBRATION:
                // Ends calibration: the button becomes usable again, later samples are accepted,
                // and the notice shows unless suppressed.
                isStartStatus = false;
                Preference.isClickCalibrationButton = false;
                isFinishAutoCalibration = true;
                btnStart.setEnabled(true);
                if(!Preference.getInstance().getBoolean(Preference.DO_NOT_SHOW_ALERT_CHECK_BOX))
                    checkBoxDialog.show();
                Toast.makeText(this, R.string.btnClickStart, Toast.LENGTH_SHORT).show();
                break;

            case ON_MEASURING:
                Log.e(TAG, "ON_MEASURING");
                // A sample is handled only after calibration has finished and the first
                // measurement has truly started. Otherwise it is dropped.
                if(isFinishAutoCalibration && isFirstMeasurementStart)
                    ServiceLoop();
                break;
        }
    }

    private void runColorBarMotion() {
        Log.d(TAG, "runColorBarMotion");
        // Reschedules itself after one full sweep of 100 ms × 18 × 2 = 3600 ms, so the sweep loops
        // until START_COLOR_BAR_MOTION is removed.
        uiHandler.sendEmptyMessageDelayed(START_COLOR_BAR_MOTION, 100*ivColorBar.length*2);
        for(int i=0; i<ivColorBar.length*2; i++) {
            // Each of the 36 posts moves colorBarIdx forward by one. removeCallbacks in
            // Stop_Process drops any post that has not run yet.
            colorBarHandler.postDelayed(runnableColorBar, i*100);
        }
        
    }

    /**
     * Lights bars 0 to k-1, one every 100 ms, where k from 1 to 18 is the dose band. Bands 1–6
     * split 0.020–0.4, bands 7–12 split 0.4–10, and bands 13–18 split 10–1000. For example, 0.1
     * falls in (0.083, 0.146], so k = 2 and bars 0 and 1 appear at 0 and 100 ms. Below 0.020 or
     * above 1000, no band matches and no bar lights.
     */
    private void displayResultColorBar(float f_value) { 
        Log.i(TAG, "SivertValue : " + f_value);
        for(int i=0; i<ivColorBar.length; i++) {
            if(f_value >= 0.020f && f_value <= 0.083f) {
                // return leaves the whole method once i reaches the band's bar count.
                if(i >= 1) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 0.083f && f_value <= 0.146f) {
                if(i >= 2) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 0.146f && f_value <= 0.209f) {
                if(i >= 3) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 0.209f && f_value <= 0.272f) {
                if(i >= 4) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 0.272f && f_value <= 0.335f) {
                if(i >= 5) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 0.335f && f_value <= 0.4f) {
                if(i >= 6) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 0.4f && f_value <= 2.0f) {
                if(i >= 7) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 2.0f && f_value <= 3.6f) {
                if(i >= 8) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 3.6f && f_value <= 5.2f) {
                if(i >= 9) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 5.2f && f_value <= 6.8f) {
                if(i >= 10) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 6.8f && f_value <= 8.4f) {
                if(i >= 11) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 8.4f && f_value <= 10.0f) {
                if(i >= 12) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 10.0f && f_value <= 175.0f) {
                if(i >= 13) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 175.0f && f_value <= 340.0f) {
                if(i >= 14) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 340.0f && f_value <= 505.0f) {
                if(i >= 15) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 505.0f && f_value <= 670.0f) {
                if(i >= 16) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 670.0f && f_value <= 835.0f) {
                if(i >= 17) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }else if(f_value > 835.0f && f_value <= 1000.0f) {
                if(i >= 18) return;
                colorBarHandler.sendEmptyMessageDelayed(i, i*100);
            }
        }
    }

    private void setInvisibleColorBar() {
        for(ImageView view : ivColorBar) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Geiger CAL (auto)
     */
    private void processCalibration() {
        Log.d(TAG, "processCalibration");
        // Samples are ignored and the button is disabled until onSelfConfigurated posts
        // COMPLETED_CALIBRATION.
        isFinishAutoCalibration = false;
        btnStart.setEnabled(false);
        mSensor.registerSelfConfiguration();
    }

    /**
     * Callback Methods for SmartSensor Listener
     */
    @Override
    public void onMeasured() {
        Log.i(TAG,"onMeasured");
        // Only queues a message. The sample itself is read later in ServiceLoop.
        uiHandler.sendEmptyMessage(ON_MEASURING);
    }

    @Override
    public void onSelfConfigurated() {
        Log.i(TAG, "onSelfConfigurated");
        // Passed to uiHandler so the UI updates run in handleMessage.
        uiHandler.sendEmptyMessage(COMPLETED_CALIBRATION);
    }

    /**
     * Geiger 동작
     */
    private void Start_Process(){
        // The same button toggles: a click while measuring stops the measurement.
        if(isStartStatus) {
            Stop_Process();
        } else {
            Log.d(TAG, "Start");

            // Without a connected sensor, the click does nothing.
            if(isSensorConnect) {
                iv_measurement_icon.setVisibility(View.INVISIBLE);
                tvSV.setText("-");
                tvCPM.setText("-");
                btnStart.setBackgroundResource(R.drawable.btn_on);

                isStartStatus = true;
                isCountDownModeStop = false;
                // In countdown mode, the icon stays hidden until Stop_Process, because ServiceLoop
                // updates it only when COUNTDOWN_MIN is 0.
                if(Preference.getInstance().getInt(Preference.COUNTDOWN_MIN) == 0)
                    iv_measurement_icon.setVisibility(View.VISIBLE);

                // Clears the bars left from the previous result before the sweep starts.
                if(ivColorBar[0].isShown()) {
                    setInvisibleColorBar();
                }

                // The first start waits 3 s behind the preparation dialog. Later starts begin at
                // once.
                if(!isFirstMeasurementStart) {
                    progress.show();
                    uiHandler.postDelayed(run_InitStart, 3000);
                } else {
                    uiHandler.sendEmptyMessage(ICON_MOTION_1);
                    uiHandler.sendEmptyMessage(START_COLOR_BAR_MOTION);
                    tvBottomMeasuringText.setVisibility(View.VISIBLE);
                    ivBottomLogo.startAnimation(anim);
                    mSensor.start();
                    startTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Geiger 멈춤
     */
    private void Stop_Process(){
        Log.i(TAG, "Stop_Process()");

        // Removes queued samples first, so none reaches ServiceLoop after the sensor has stopped.
        uiHandler.removeMessages(ON_MEASURING);

        curCount = 0;
        prevCount = 0;
        if(mediaPlayer != null) {
            mediaPlayer.stop();
        }

        if(mSensor != null) {
            mSensor.stop();
        }
        // Shows the strings kept from the last sample. In countdown mode, this is the first time
        // they appear.
        tvSV.setText(strSivert_Value);
        tvCPM.setText(strCPM_Value);

        iv_measurement_icon.setVisibility(View.VISIBLE);

        vRedCover.setVisibility(View.INVISIBLE);
        tvBottomMeasuringText.setVisibility(View.INVISIBLE);

        // Stops the sweep from rescheduling itself and freezes the icon motion.
        uiHandler.removeMessages(START_COLOR_BAR_MOTION);
        uiHandler.sendEmptyMessage(STOP_ICON_MOTION);
        isStartStatus = false;
        btnStart.setBackgroundResource(R.drawable.btn_off);
        colorBarIdx = 0;
        // Must come before setInvisibleColorBar, or pending sweep steps would turn bars back on.
        colorBarHandler.removeCallbacks(runnableColorBar);
        setInvisibleColorBar();
        displayResultIcon(f_SivertValue);
        // Drawn after clearing, from the last stored dose.
        displayResultColorBar(f_SivertValue);

        if(anim != null) {
            anim.cancel();
        }
        
        // Skipped after a disconnect, because isSensorConnect is already false, or when stopping
        // for a requested calibration.
        if(isSensorConnect && !Preference.isClickCalibrationButton)
            measurementStopAlert.show();
    }

    private void setTimerText() {
        // Elapsed seconds since start. startTime is set each time mSensor.start() is called, so the
        // timer restarts per measurement.
        long measuredTime = (System.currentTimeMillis() - startTime)/1000;
        Log.i(TAG, "Measured Time : " + measuredTime + " sec");

        // Example: COUNTDOWN_MIN 2 gives 120 s. After 75 s, the remaining 45 s shows as "00:00:45"
        // and the elapsed time as "00:01:15". Hours wrap at 24.
        int settingTime = Preference.getInstance().getInt(Preference.COUNTDOWN_MIN)*60;
        long remainTime = Math.max(0, settingTime - measuredTime);
        int ss = ((int) remainTime) % 60;
        int mm = ((int) remainTime) / 60 % 60;
        int hh = ((int) remainTime) / 60 / 60 % 24;
        strReverseMeasureTime = String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss);

        ss = ((int) measuredTime) % 60;
        mm = ((int) measuredTime) / 60 % 60;
        hh = ((int) measuredTime) / 60 / 60 % 24;
        strMeasureTime = String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss);

        if(Preference.getInstance().getInt(Preference.COUNTDOWN_MIN) == 0) {
            tvTimer.setText(strMeasureTime);
        } else {
            tvTimer.setText(strReverseMeasureTime);
            // Stops at the first sample once no time remains, also when samples skip the 00:00:00
            // second.
            if(remainTime == 0) {
                Stop_Process();
                isCountDownModeStop = true;
            }
        }
    }

    /**
     * Geiger Geiger COUNT 계속 측정
     */
    private void ServiceLoop() {

        Log.e(TAG, "ServiceLoop");
        // Reads the sensor's current snapshot once and uses it for every field below.
        mInfo = mSensor.getDataInfo();

        curCount = mInfo.GE_Count;
        tvCount.setText(String.valueOf(curCount));

        // setTimerText may call Stop_Process when a countdown ends. In that case the final result
        // is drawn from the previous sample's f_SivertValue, and the rest of this method still
        // runs for this sample.
        setTimerText();

        // Any change in the total count since the last sample triggers the sound and the red flash
        // once, however large the step.
        if(prevCount != curCount){
            if(Preference.getInstance().getBoolean(Preference.IS_SOUND_ON)) {
                try
                {
                    AssetFileDescriptor afd = getApplicationContext().getAssets().openFd("sonar_2sec.wav");
                    // A new player is created per count change. The previous one is released, so
                    // only the latest one is kept for Stop_Process to stop.
                    if(mediaPlayer != null)
                        mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // Plays on the ring stream, so the ring volume controls it.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
                catch(Exception e)
                {
                    // A failed playback is logged and skipped, and the flash below still happens.
                    e.printStackTrace();
                }
            }
            
            //Flag Event 추가
            prevCount = curCount;
            // Shown for 500 ms, then HIDE_COVER_VIEW hides it again.
            vRedCover.setVisibility(View.VISIBLE);
            uiHandler.sendEmptyMessageDelayed(HIDE_COVER_VIEW, 500);
        }

        f_SivertValue = mInfo.GE_uSv;
        // For example, a dose of 0.1234 becomes "0.12" and a CPM of 12.34 becomes "12.3".
        strSivert_Value = String.format(Locale.US, "%3.2f", f_SivertValue);
        strCPM_Value = String.format(Locale.US, "%3.1f", mInfo.GE_CPM);

        // Only continuous mode updates the display live. In countdown mode the values wait for
        // Stop_Process.
        if(Preference.getInstance().getInt(Preference.COUNTDOWN_MIN) == 0) {
            tvSV.setText(strSivert_Value);
            tvCPM.setText(strCPM_Value);
            displayResultIcon(f_SivertValue);
        } 
   }
}
