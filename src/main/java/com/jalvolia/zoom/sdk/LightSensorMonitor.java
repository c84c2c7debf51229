/*
 * Detects a too-dark scene from two sources, the ambient light sensor and the mean brightness of
 * pending camera frames, and calls Callback.onTooDark when a dark reading is not followed by a
 * bright one within 200 ms. start registers the sensor listener after 50 ms and starts a poll
 * timer; both paths call scheduleDarknessCheck when dark and cancel the pending check when bright.
 * Each sensor event resets darkCount and each poll increments it, so frames are analysed only with
 * no sensor or after two polls without sensor events. stop unregisters, cancels both timers and
 * drops the callback, and runs right after onTooDark.
 */
package com.jalvolia.zoom.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

final class LightSensorMonitor implements SensorEventListener {

    interface Callback {

        void onTooDark();

    }

    private Callback callback;

    private SensorManager sensorManager;

    private Sensor lightSensor;

    private Timer pollTimer;

    private Timer darkTimer;

    private boolean stopped;

    private boolean registered;

    private int darkCount;

    private ProcessingController processor;

    public LightSensorMonitor(Context context) {

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without a light sensor; start then relies on frame polling alone.
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        stopped = false;
        registered = false;
        darkCount = 0;
    }

    public final void start(final Callback callback, ProcessingController processor) {

        this.callback = callback;
        this.processor = processor;

        final LightSensorMonitor monitor = this;

        if (this.lightSensor != null) {

            // new Handler() binds to the calling thread's Looper, so start must run on a thread
            // that has one; registered becomes true at once, before this delayed registration
            // runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    monitor.sensorManager.registerListener(monitor, monitor.lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }, 50);

            registered = true;
        }

        TimerTask pollTask = new TimerTask() {
            @Override
            public final void run() {

                darkCount += 1;

                if (processor == null) {
                    return;
                }

                // Reduces to registered && darkCount <= 1: with a sensor, the first poll after a
                // sensor event is skipped and the second analyses a frame.
                if (registered && (!registered || darkCount <= 1)) {
                    return;
                }

                ProcessingController.FrameData frameData = processor.getPendingFrame();

                if (frameData == null) {
                    return;
                }

                // Get frameData.
                byte[] imgBuf = frameData.imageData;
                int imgWidth = frameData.width;
                int imgHeight = frameData.height;

                int imgPxSum = 0;
                float imgRowSum = 0f;

                // Only the first width*height bytes are read, every fourth one: a 640x480 frame
                // gives 307200 bytes and 76800 samples, which equals sampleCount.
                int imgPxTotal = imgWidth * imgHeight;

                // Sample every fourth byte.
                int sample = 4;

                int sampleCount = imgPxTotal / sample;

                // Iterate through the image, sample pixels and compute brightness level.
                for (int i = 1; i <= imgPxTotal; i += sample) {

                    // Get pixel value.
                    int px = (int) imgBuf[i - 1] & 0xFF;

                    imgPxSum += px;

                    // Because i never exceeds imgPxTotal, this branch runs only for frames of at
                    // least 8421504 bytes; smaller frames give the plain mean of the samples.
                    if (i % 8421504 == 0) {
                        float degree = ((float)imgPxSum/(float)sampleCount);

                        imgRowSum += degree;
                        imgPxSum = 0;
                    }
                }

                // Example: 76800 samples all equal to 60 give 4608000 / 76800 = 60, below 75, so a
                // darkness check is scheduled.
                float full = (float) imgPxSum/(float)sampleCount;
                imgRowSum += full;

                // Get brightness level by averaging values.
                long brightness = (long) imgRowSum;

                if (brightness < 75L) {
                    scheduleDarknessCheck();
                } else if (darkTimer != null) {
                    darkTimer.cancel();
                    darkTimer = null;
                }
            }
        };

        pollTimer = new Timer();
        // First poll after 500 ms, then one every 1000 ms.
        pollTimer.scheduleAtFixedRate(pollTask, 500, 1000);
    }

    /**
     * Keeps at most one pending check, so further dark readings do not restart the 200 ms window;
     * when it fires it calls onTooDark and then stop, which ends monitoring.
     */
    private void scheduleDarknessCheck() {

        if (darkTimer != null) {
            return;
        }

        darkTimer = new Timer();

        final LightSensorMonitor monitor = this;

        darkTimer.schedule(new TimerTask() {
            @Override
            public final void run() {

                if (monitor.callback == null) {
                    return;
                }

                monitor.callback.onTooDark();
                monitor.stop();
            }
        }, 200);
    }

    /**
     * Clearing lightSensor makes a repeated stop skip unregistering; the unregister call runs on
     * THREAD_POOL_EXECUTOR rather than on the caller's thread.
     */
    final void stop() {

        stopped = true;

        if (lightSensor != null) {

            final Sensor sensor = lightSensor;
            lightSensor = null;

            final LightSensorMonitor monitor = this;

            class Unregister implements Runnable {

                @Override
                public void run() {
                    monitor.sensorManager.unregisterListener(monitor, sensor);
                }
            }

            new RunnableTask(new Unregister()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (darkTimer != null) {
            darkTimer.cancel();
            darkTimer = null;
        }

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        // A darkness check already running sees null here and returns without calling back.
        callback = null;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {

        // Sensor events delivered before the unregister task runs are ignored once stopped.
        if (stopped) {
            return;
        }

        // A sensor event shows the sensor is delivering, which suppresses frame analysis on the
        // next poll.
        darkCount = 0;

        // For TYPE_LIGHT, values[0] is illuminance in lux; below 3 lux counts as dark.
        if (event.values[0] < 3.0F) {
            scheduleDarknessCheck();
        } else if (darkTimer != null) {
            darkTimer.cancel();
            darkTimer = null;
        }

    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
