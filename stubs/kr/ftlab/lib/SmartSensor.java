// Stand-in for the sensor library kr.ftlab.lib, which no registry serves: counts the Geiger sensor's
// clicks on the headset jack's microphone line, read through android.media.AudioRecord.
package kr.ftlab.lib;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class SmartSensor {
    /** The device type this library measures: the Geiger sensor. */
    private static final int GEIGER = 5;
    /** µSv/h for one count per minute. */
    private static final float USV_PER_CPM = 0.0057f;
    /** The lowest click threshold, above the line's own noise. */
    private static final int THRESHOLD_FLOOR = 2000;
    private static final int SAMPLE_RATE = 44100;

    private final SmartSensorEventListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final short[] buffer = new short[SAMPLE_RATE];
    private final DataInfo info = new DataInfo();
    private int device;
    private int threshold = THRESHOLD_FLOOR;
    private AudioRecord recorder;
    private boolean high;
    private long startTime;

    private final Runnable tick = new Runnable() {
        public void run() {
            int read = recorder.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
            for (int i = 0; i < read; i++) {
                boolean above = buffer[i] > threshold;
                if (above && !high) {
                    info.GE_Count++;
                }
                high = above;
            }
            info.GE_CPM = info.GE_Count * 60000f / (SystemClock.uptimeMillis() - startTime);
            info.GE_uSv = info.GE_CPM * USV_PER_CPM;
            listener.onMeasured();
            handler.postDelayed(this, 1000);
        }
    };

    public SmartSensor(Context context, SmartSensorEventListener listener) {
        this.listener = listener;
    }

    public void selectDevice(int device) {
        this.device = device;
    }

    public void start() {
        if (device != GEIGER) {
            return;
        }
        info.GE_Count = 0;
        info.GE_CPM = 0;
        info.GE_uSv = 0;
        high = false;
        recorder = openRecorder();
        startTime = SystemClock.uptimeMillis();
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    public void registerSelfConfiguration() {
        final AudioRecord calibration = openRecorder();
        handler.postDelayed(new Runnable() {
            public void run() {
                int read = calibration.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
                int level = 0;
                for (int i = 0; i < read; i++) {
                    level = Math.max(level, Math.abs(buffer[i]));
                }
                calibration.stop();
                calibration.release();
                threshold = Math.max(THRESHOLD_FLOOR, level * 2);
                listener.onSelfConfigurated();
            }
        }, 1000);
    }

    public DataInfo getDataInfo() {
        return info;
    }

    private static AudioRecord openRecorder() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, SAMPLE_RATE * 2));
        record.startRecording();
        return record;
    }
}
