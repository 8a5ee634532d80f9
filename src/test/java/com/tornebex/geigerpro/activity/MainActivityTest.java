/*
 * Drives MainActivity under Robolectric against a fake audio line and checks how the screen
 * responds to the sensor being plugged and unplugged, to calibration, to starting, running and
 * stopping a measurement, and to the notice, back and home keys. setUp installs the fake line.
 * Each read of it returns a flat level with `clicks` spikes, so a test sets the count by changing
 * clicks before it idles. Time moves only through idle, which steps the main looper. Sticky plug
 * broadcasts set the jack state either before or after launch. The activity's private methods and
 * fields are reached by reflection through call and set.
 */
package com.tornebex.geigerpro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornebex.geigerpro.Preference;
import com.tornebex.geigerpro.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Clicks the sensor gives in each read of its audio line. */
    private int clicks;
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Every sample sits at 300, well under the 2000 floor the sensor uses as its
                // lowest threshold. A calibration read of this line gives 300 * 2 = 600, so the
                // threshold stays at 2000.
                Arrays.fill(data, offset, offset + size, (short) 300);
                for (int i = 0; i < clicks; i++) {
                    // The spikes are 100 samples apart with 300 between them, so each one is a
                    // separate rising edge and one read counts exactly `clicks`.
                    data[offset + i * 100] = 12000;
                }
                // Reporting the full size means each one-second sensor tick handles one whole
                // buffer.
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Both flags are static and the tests set them, so they are cleared to keep one test's
        // value from reaching the next.
        BaseActivity.HOME_KEY_CLOSE = false;
        Preference.isClickCalibrationButton = false;
    }

    /**
     * Runs the main looper for the given time in 10 ms steps, and 1 ms more for the frame that
     * lets the messages posted behind a layout run. Frames are paused so that the spinning logo
     * does not move the clock.
     */
    private void idle(long millis) {
        // millis is rounded up to whole 10 ms steps. idle(0) runs none of them and only the final
        // 1 ms step.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private void plug(int state) {
        // The broadcast is sticky, so a receiver registered after this call still gets the last
        // state; launchCalibrated relies on this by plugging before launching. State 1 means
        // plugged in and 0 means unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle(0);
    }

    private void launch() {
        // setup runs create, start, post-create, resume and visible, so the layout and action bar
        // exist when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
    }

    /** Launches with the sensor plugged in, first calibration done and the notice opted out. */
    private void launchCalibrated() {
        // commit writes synchronously, so both values are in place before launch reads them.
        prefs.edit().putBoolean(Preference.INIT_CALIBRATION, true)
                .putBoolean(Preference.DO_NOT_SHOW_ALERT_CHECK_BOX, true).commit();
        plug(1);
        launch();
    }

    private void startMeasuring() {
        button().performClick();
        // 3000 ms covers the preparation delay that the start test shows before measuring begins.
        idle(3000);
    }

    private Button button() {
        return activity.findViewById(R.id.button_on);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Drawables are compared by the resource id Robolectric recorded when each was created,
        // not by their pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private AlertDialog notice() {
        // The notice is told apart from other dialogs by the checkbox view it holds. Only a
        // showing dialog counts, so a dismissed notice gives null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.checkbox) != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private boolean completionShown() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Only the most recent alert is checked, so a later alert with another message hides an
        // earlier completion alert.
        return alert != null && alert.isShowing()
                && app.getString(R.string.measurementComplete).equals(shadowOf(alert).getMessage());
    }

    private int visibleBars() {
        int visible = 0;
        for (int i = 1; i <= 18; i++) {
            // The 18 bars are looked up by their names, iv_color_1 to iv_color_18.
            int id = app.getResources().getIdentifier("iv_color_" + i, "id", app.getPackageName());
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                visible++;
            }
        }
        return visible;
    }

    private Object call(String name, Object... args) throws Exception {
        // This takes the first declared method with a matching name and ignores parameter types.
        // invoke unboxes a Float argument for a float parameter.
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(activity, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void set(String name, Object value) throws Exception {
        // Only fields declared on MainActivity itself are found; fields inherited from
        // BaseActivity are not.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(activity, value);
    }

    @Test
    public void launch_showsMainScreenWithCustomActionBarAndNoticeAfterFirstCalibration() {
        // Calibration is done but the opt-out is not set, so the notice is expected right after
        // launch.
        prefs.edit().putBoolean(Preference.INIT_CALIBRATION, true).commit();
        plug(1);
        launch();

        assertTrue(button().isEnabled());
        assertEquals(app.getString(R.string.app_name),
                ((TextView) activity.getActionBar().getCustomView()).getText().toString());
        assertNotNull(notice());
    }

    @Test
    public void plugIn_enablesStartAndToastsConnectedOnceUntilUnplug() {
        launchCalibrated();
        assertTrue(button().isEnabled());
        assertEquals(app.getString(R.string.GeigerConnected), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();

        plug(1);
        // A second plug-in with no unplug in between must not toast again.
        assertEquals(toasts, ShadowToast.shownToastCount());

        plug(0);
        plug(1);
        // The unplug toasts once and the new plug-in toasts once more, which makes two.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.GeigerConnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplug_stopsMeasurementWithoutCompletionAlertOnceAfterPauseAndResume() {
        launchCalibrated();
        startMeasuring();
        // Pausing and resuming first checks that one unplug still gives exactly one toast.
        controller.pause().resume();
        int toasts = ShadowToast.shownToastCount();

        plug(0);

        assertFalse(activity.isStartStatus);
        assertFalse(button().isEnabled());
        assertFalse(completionShown());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.GeigerConnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplug_beforeFirstCalibration_showsNoticeAndStartDoesNothing() {
        launch();
        plug(0);

        assertFalse(button().isEnabled());
        assertNotNull(notice());
        assertEquals(app.getString(R.string.GeigerConnect), ShadowToast.getTextOfLatestToast());
        button().performClick();
        idle(3000);
        assertFalse(activity.isStartStatus);
        // The notice is the only dialog ever shown, so pressing start opened no preparation
        // dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void firstConnection_calibratesThenEnablesStartWithNoticeAndToast() {
        plug(1);
        launch();
        assertTrue(prefs.getBoolean(Preference.INIT_CALIBRATION, false));
        // The sensor posts its calibration read 1000 ms after calibration starts, so at 300 ms
        // start is still off and no notice shows. At 1300 ms in all, calibration is past.
        idle(300);
        assertFalse(button().isEnabled());
        assertNull(notice());

        idle(1000);
        assertTrue(button().isEnabled());
        assertNotNull(notice());
        assertEquals(app.getString(R.string.btnClickStart), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recalibrationRequest_stopsMeasurementCalibratesAndClearsFlag() {
        launchCalibrated();
        startMeasuring();
        // The request is raised during a measurement, and the next plug-in event acts on it.
        Preference.isClickCalibrationButton = true;

        plug(1);
        assertFalse(activity.isStartStatus);
        assertFalse(completionShown());
        idle(300);
        assertFalse(button().isEnabled());

        idle(1000);
        assertTrue(button().isEnabled());
        assertFalse(Preference.isClickCalibrationButton);
    }

    @Test
    public void start_firstPressPreparesThreeSecondsThenMeasures_laterPressStartsAtOnce() {
        launchCalibrated();
        button().performClick();
        // Right after the first press, the latest dialog is the preparation progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // At 2900 ms of the 3000 ms preparation, the start message is still hidden.
        idle(2900);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startMsg).getVisibility());

        idle(100);
        assertFalse(progress.isShowing());
        assertEquals(app.getString(R.string.startGeiger), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startMsg).getVisibility());
        assertNotNull(activity.findViewById(R.id.logo).getAnimation());
        assertEquals(R.drawable.icon_1, image(R.id.iv_icon_warning));
        // One sensor tick later, the timer reads one second and the icon has moved from icon_1 to
        // icon_3.
        idle(1000);
        assertEquals("00:00:01", text(R.id.textTimer));
        assertEquals(R.drawable.icon_3, image(R.id.iv_icon_warning));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_color_9).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_color_18).getVisibility());

        // The first press stops the measurement and the second starts it again. Preparation has
        // been done once already, so no progress dialog opens.
        button().performClick();
        button().performClick();
        assertTrue(activity.isStartStatus);
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startMsg).getVisibility());
    }

    @Test
    public void liveValues_showCountTimeDoseCpmAndResultIcon() {
        launchCalibrated();
        clicks = 2;
        startMeasuring();
        // Trace: two clicks per read over two reads gives a count of 4. CPM is 4 * 60000 / 2000 ms
        // = 120, and 120 * 0.0057 = 0.684 µSv/h, which shows as 0.68.
        idle(2000);

        assertEquals("4", text(R.id.textTotalCount));
        assertEquals("00:00:02", text(R.id.textTimer));
        assertEquals("0.68", text(R.id.textSV));
        assertEquals("120.0", text(R.id.textCPM));
        assertEquals(R.drawable.warning_icon, image(R.id.iv_measurement_icon));
    }

    @Test
    public void countChange_flashesRedCoverAndPlaysToneWithSound() throws Exception {
        prefs.edit().putBoolean(Preference.IS_SOUND_ON, true).commit();
        // The transform builds a key from the asset's offset. This lets the media info registered
        // next match the player's data source, which can then prepare with a 2000 ms duration.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("sonar_2sec.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Each player the activity creates is collected, so the list size counts the tones
        // started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launchCalibrated();
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        startMeasuring();
        // The red cover is taken as the second child of the content frame.
        View red = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);

        clicks = 1;
        // One new click in the next read changes the count. That flashes the cover and starts one
        // tone.
        idle(1000);
        assertEquals(View.VISIBLE, red.getVisibility());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        idle(500);
        assertEquals(View.INVISIBLE, red.getVisibility());

        clicks = 0;
        // With no new click the count stays the same, so the cover does not flash and no player is
        // created.
        idle(500);
        assertEquals(View.INVISIBLE, red.getVisibility());
        assertEquals(1, players.size());

        clicks = 1;
        idle(1000);
        assertEquals(2, players.size());
        // The next change creates a second player, and by then the first has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void stop_showsFinalValuesResultIconsBarsAndCompletionAlert() {
        launchCalibrated();
        clicks = 2;
        startMeasuring();
        idle(1000);

        button().performClick();
        // Two more seconds pass after the stop, yet the values stay those of the one measured
        // second: 2 clicks in 1000 ms gives 120 CPM and 0.684 µSv/h.
        idle(2000);
        assertFalse(activity.isStartStatus);
        assertEquals("0.68", text(R.id.textSV));
        assertEquals("120.0", text(R.id.textCPM));
        assertEquals(R.drawable.warning_icon, image(R.id.iv_measurement_icon));
        assertEquals(R.drawable.icon_2_2, image(R.id.iv_icon_warning));
        // 0.684 lies between the 0.41 and 10 edges in doseRules, which give 7 and 12 bars. Here 7
        // bars are expected.
        assertEquals(7, visibleBars());
        assertTrue(completionShown());
    }

    @Test
    public void countdown_hidesLiveValuesAndStopsItselfAtZero() {
        prefs.edit().putInt(Preference.COUNTDOWN_MIN, 1).commit();
        launchCalibrated();
        clicks = 1;
        startMeasuring();
        idle(30000);
        assertEquals("00:00:30", text(R.id.textTimer));
        // In countdown mode the dose keeps its '-' placeholder, and the timer shows the time left:
        // 60 s - 30 s = 00:00:30.
        assertEquals("-", text(R.id.textSV));

        idle(30000);
        assertFalse(activity.isStartStatus);
        assertTrue(activity.isCountDownModeStop);
        assertEquals("00:00:00", text(R.id.textTimer));
        // The run stops itself at zero. 60 clicks over 60000 ms gives 60 CPM.
        assertEquals("60.0", text(R.id.textCPM));
        assertTrue(completionShown());
    }

    @Test
    public void noticeDialog_checkedOkStoresOptOut_uncheckedOkDoesNot() {
        prefs.edit().putBoolean(Preference.INIT_CALIBRATION, true).commit();
        launch();
        // Pressing OK with the box left clear stores no opt-out, so the next launch shows the
        // notice again.
        notice().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(prefs.getBoolean(Preference.DO_NOT_SHOW_ALERT_CHECK_BOX, false));

        launch();
        ((CheckBox) notice().findViewById(R.id.checkbox)).setChecked(true);
        notice().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(prefs.getBoolean(Preference.DO_NOT_SHOW_ALERT_CHECK_BOX, false));

        launch();
        // After the opt-out, the notice no longer shows on launch.
        assertNull(notice());
    }

    @Test
    public void backKey_firstPressToastsAndArmsForTwoSeconds() {
        launchCalibrated();
        int toasts = ShadowToast.shownToastCount();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.getString(R.string.btnBackFinish), ShadowToast.getTextOfLatestToast());
        // Once 2000 ms have passed the arm has lapsed, so the second press toasts again and does
        // not finish the activity.
        idle(2000);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        idle(2000);
    }

    @Test
    public void homeKey_armedOnlyAfterReturningToTheApp() {
        launchCalibrated();
        // Leaving and stopping do not set the flag on their own; only coming back through restart
        // does.
        controller.pause().userLeaving().stop();
        assertFalse(BaseActivity.HOME_KEY_CLOSE);

        controller.restart();
        assertTrue(BaseActivity.HOME_KEY_CLOSE);
    }

    @Test
    public void destroy_stopsSensorUnregistersReceiverIconMotionAndPendingStartAndSample() {
        launchCalibrated();
        button().performClick();
        // The activity is destroyed before the 3000 ms preparation ends. Idling past that point
        // must run without error.
        controller.pause().stop().destroy();
        idle(3000);

        launch();
        clicks = 1;
        startMeasuring();
        idle(1000);
        activity.onMeasured();
        controller.pause().stop().destroy();
        idle(0);
        int icon = image(R.id.iv_icon_warning);
        int toasts = ShadowToast.shownToastCount();

        // After destroy, an unplug and five more seconds must change nothing. The count stays at
        // the single click read in the one measured second, the icon is unchanged, no toast
        // appears and no receiver remains registered.
        plug(0);
        idle(5000);
        assertEquals("1", text(R.id.textTotalCount));
        assertEquals(icon, image(R.id.iv_icon_warning));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void doseRules_resultIconBandsAndBarCountsAtTheirEdges() throws Exception {
        launchCalibrated();
        // Each pair is a dose in µSv/h and the bar count expected for it, taken on both sides of
        // each edge. Doses above 1000 show no bar.
        float[][] bars = {{0.019f, 0}, {0.02f, 1}, {0.083f, 1}, {0.1f, 2}, {0.4f, 6}, {0.41f, 7}, {10f, 12},
                {10.1f, 13}, {835f, 17}, {835.1f, 18}, {1000f, 18}, {1000.1f, 0}};
        for (float[] bar : bars) {
            // The bars are hidden first so each case starts from none. The 2000 ms idle lets any
            // posted bar steps run before the bars are counted.
            call("setInvisibleColorBar");
            call("displayResultColorBar", bar[0]);
            idle(2000);
            assertEquals("dose " + bar[0], (int) bar[1], visibleBars());
        }

        // The careful icon is expected below 0.02 and above 10, the safe icon from 0.02 to 0.4,
        // and the warning icon from 0.41 to 10.
        Object[][] icons = {{0.4f, R.drawable.safe_icon}, {0.41f, R.drawable.warning_icon},
                {10f, R.drawable.warning_icon}, {10.1f, R.drawable.careful_icon}, {1000f, R.drawable.careful_icon},
                {1000.1f, R.drawable.careful_icon}, {0.01f, R.drawable.careful_icon}, {0.02f, R.drawable.safe_icon}};
        for (Object[] icon : icons) {
            call("displayResultIcon", icon[0]);
            assertEquals("dose " + icon[0], icon[1], image(R.id.iv_measurement_icon));
        }
    }

    @Test
    public void timerText_elapsedWrapsHoursAndCountdownClampsAndStopsPastZero() throws Exception {
        launchCalibrated();
        set("startTime", ShadowSystem.currentTimeMillis() - (25 * 3600 + 62) * 1000L);
        // 25 h 62 s of elapsed time shows as 01:01:02, because the hours wrap past 24.
        call("setTimerText");
        assertEquals("01:01:02", text(R.id.textTimer));

        prefs.edit().putInt(Preference.COUNTDOWN_MIN, 5).commit();
        set("startTime", ShadowSystem.currentTimeMillis() - 61000);
        // A 5 minute countdown with 61 s elapsed leaves 300 - 61 = 239 s, which shows as 00:03:59.
        call("setTimerText");
        assertEquals("00:03:59", text(R.id.textTimer));
        assertFalse(activity.isCountDownModeStop);

        set("startTime", ShadowSystem.currentTimeMillis() - 301500);
        // 301.5 s is past the 300 s end, so the text clamps at zero and the stop flag is set.
        call("setTimerText");
        assertEquals("00:00:00", text(R.id.textTimer));
        assertTrue(activity.isCountDownModeStop);
    }
}
