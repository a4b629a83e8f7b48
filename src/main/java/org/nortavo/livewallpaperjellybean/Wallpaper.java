/*
 * Runs the jelly bean wallpaper: onCreateEngine builds a JellyBeanEngine over the package-named
 * private preferences, and that engine creates a JellyBeanRenderer and feeds it the stored
 * options, the battery level from a broadcast receiver and a tilt coefficient from the orientation
 * sensor. Sensor listeners are registered in onCreate and onResume and removed in onPause and
 * onDestroy, and display must be set by registerListeners before any orientation event is read.
 * Accelerometer and magnetic readings are combined into smoothed yaw, pitch and roll, horizontal
 * swipes change the renderer's speed, and preference changes reach the renderer through queued
 * runnables.
 */
package org.nortavo.livewallpaperjellybean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.BaseWallpaper;

public class Wallpaper extends BaseWallpaper {
    @Override
    public Engine onCreateEngine() {
        return new JellyBeanEngine(getSharedPreferences(getPackageName(), MODE_PRIVATE));
    }

    /**
     * Engine that owns the sensor listeners, the battery receiver and touch handling, and passes
     * their results to the renderer created in getRenderer.
     */
    public class JellyBeanEngine extends WallpaperEngine implements SensorEventListener {
        /**
         * Reused by computeOrientation on every magnetic event instead of allocating;
         * getOrientation fills only the first three of the four orientation slots, with yaw, pitch
         * and roll in radians.
         */
        private float[]  m_rotationMatrix = new float[16];
        private float[]  m_remappedR      = new float[16];
        private float[]  m_orientation    = new float[4];
        /**
         * Latest copies of the sensor values, null until the first event of each type; orientation
         * is computed only once both exist.
         */
        float[] m_lastAccels;
        float[] m_lastMagFields;
        SensorManager m_sensorManager;
        float[] m_prevPitch     = new float[AVERAGE_BUFFER];
        float   m_lastPitch     = 0;
        float   m_lastYaw       = 0;
        int     m_pitchIndex    = 0;
        float[] m_prevRoll      = new float[AVERAGE_BUFFER];
        float   m_lastRoll      = 0;
        int     m_rollIndex     = 0;

        private float m_tiltCentreX = 0;
        private float m_tiltCentreY = 0;
        private float m_tiltCentreZ = 0;

        /**
         * One smoothing filter each for yaw, pitch and roll, in that order.
         */
        Filter[] m_filters = {new Filter(), new Filter(), new Filter()};

        static final int AVERAGE_BUFFER = 30;
        /**
         * Touch position and time at ACTION_DOWN, compared at ACTION_UP to detect a swipe.
         */
        private float prevX;
        private float prevY;
        private long  lastTouchTime;
        private BroadcastReceiver batteryReceiver;


        public JellyBeanEngine(SharedPreferences preferences) {
            super(preferences);
        }

        @Override
        protected Boolean useAA() {
            return true;
        }

        @Override
        protected BaseRenderer getRenderer() {
            // The battery receiver captures this renderer, so each broadcast updates the instance
            // returned here.
            final JellyBeanRenderer r = new JellyBeanRenderer(getApplicationContext(), Wallpaper.this);
            r.setResources(getResources());
            batteryReceiver = new BroadcastReceiver() {
                int scale = -1;
                int level = -1;
                @Override
                public void onReceive(Context context, Intent intent) {
                    level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // Fraction of full charge, e.g. level 45 of scale 100 gives 0.45; the clamps
                    // keep it within 0 to 1, so a missing level of -1 with scale 100 gives -0.01
                    // and becomes 0.
                    float batteryLevel = level / (float)scale;

                    if(batteryLevel < 0)    {
                        batteryLevel = 0;
                    }
                    if(batteryLevel > 1) {
                        batteryLevel = 1;
                    }

                    r.setBatteryLevel(batteryLevel);
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // The battery broadcast is sticky, so the current level arrives right after
            // registering, not only on the next change. It is unregistered in onDestroy.
            registerReceiver(batteryReceiver, filter);

            // Pushes the stored options into the new renderer once; later edits arrive through
            // onSharedPreferenceChanged.
            r.setIndicate(Prefs.getBattery(mPreferences));
            r.setTilt(Prefs.getTilt(mPreferences));
            r.setBgColor(Prefs.getBgColor(mPreferences));
            r.setAccelerometer(Prefs.getAccelerometer(mPreferences));

            return r;
        }

        public void onResume() {
            super.onResume();
            registerListeners();
        }

        public void onPause() {
            super.onPause();
            unregisterListeners();
        }

        /**
         * Removes the battery receiver registered in getRenderer, besides the sensor listeners.
         */
        public void onDestroy() {
            super.onDestroy();
            unregisterListeners();
            unregisterReceiver(batteryReceiver);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // The sensor manager must exist before registerListeners, which both onCreate and
            // onResume call.
            m_sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            registerListeners();
        }

        private Display display;
        private void registerListeners() {
            // display is assigned here and read by onSensorChanged, so orientation events can only
            // be handled after the first registration.
            display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // All three sensors report to this engine at game rate; onSensorChanged tells them
            // apart by sensor type.
            m_sensorManager.registerListener(this, m_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            m_sensorManager.registerListener(this, m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            m_sensorManager.registerListener(this, m_sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_GAME);
        }

        private void unregisterListeners() {
            m_sensorManager.unregisterListener(this);
        }

        /**
         * Moving average over the last ten values, kept in a circular buffer.
         */
        private class Filter {
            static final int AVERAGE_BUFFER = 10;
            float[] m_arr = new float[AVERAGE_BUFFER];
            int     m_idx       = 0;

            public float append(float f) {
                // Write then advance, wrapping to 0 after slot 9, so the oldest value is
                // overwritten next.
                m_arr[m_idx++] = f;
                if(m_idx == AVERAGE_BUFFER) {
                    m_idx = 0;
                }

                return avg();
            }

            public float avg() {
                float sum = 0;
                for(float f : m_arr) {
                    sum += f;
                }
                // Always divides by ten, so before ten samples arrive the empty zero slots pull
                // the result toward 0: one sample of 20 yields 2.
                return sum / AVERAGE_BUFFER;
            }
        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accel(event);
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mag(event);
            }

            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // The orientation sensor reports pitch in values[1] and roll in values[2], in
                // degrees.
                float pitch = event.values[1];
                float roll  = event.values[2];

                // Per screen rotation, the axis that tilts the screen is clamped to one sign and
                // divided by 90 to form a coefficient: in ROTATION_0 a pitch of -45 gives 0.5,
                // while any positive pitch gives 0.
                if (display.getRotation() == Surface.ROTATION_0) {
                    if(pitch > 0) {
                        pitch = 0;
                    }
                    ((JellyBeanRenderer)renderer).setOrientationCoeffY(Math.abs(pitch) / 90);
                }
                if (display.getRotation() == Surface.ROTATION_180) {
                    if(pitch < 0) {
                        pitch = 0;
                    }
                    ((JellyBeanRenderer)renderer).setOrientationCoeffY(Math.abs(pitch) / 90);
                }
                // In landscape the roll axis is used instead; ROTATION_270 keeps only negative
                // roll and ROTATION_90 only positive roll.
                if (display.getRotation() == Surface.ROTATION_270) {
                    if(roll > 0) {
                        roll = 0;
                    }
                    ((JellyBeanRenderer)renderer).setOrientationCoeffY(Math.abs(roll) / 90);
                }
                if (display.getRotation() == Surface.ROTATION_90) {
                    if(roll < 0) {
                        roll = 0;
                    }
                    ((JellyBeanRenderer)renderer).setOrientationCoeffY(Math.abs(roll) / 90);
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        private void accel(SensorEvent event) {
            // Allocated on the first event; only the first three values are kept.
            if (m_lastAccels == null) {
                m_lastAccels = new float[3];
            }

            System.arraycopy(event.values, 0, m_lastAccels, 0, 3);
        }


        private void mag(SensorEvent event) {
            if (m_lastMagFields == null) {
                m_lastMagFields = new float[3];
            }

            System.arraycopy(event.values, 0, m_lastMagFields, 0, 3);

            // Orientation needs both readings, so nothing is computed until an accelerometer event
            // has arrived; a magnetic event is the only trigger.
            if (m_lastAccels != null) {
                computeOrientation();
            }
        }

        private void computeOrientation() {
            // getRotationMatrix returns false when it cannot build a matrix from the readings, and
            // the previous smoothed values are then kept.
            if (SensorManager.getRotationMatrix(m_rotationMatrix, null, m_lastMagFields, m_lastAccels)) {
                SensorManager.getOrientation(m_rotationMatrix, m_orientation);

                // radians to degrees
                float yaw   = m_orientation[0] * 57.2957795f;
                float pitch = m_orientation[1] * 57.2957795f;
                float roll  = m_orientation[2] * 57.2957795f;

                // Each angle goes through its own ten-sample filter, so one reading moves the
                // stored average by a tenth of its difference from the value it replaces.
                m_lastYaw   = m_filters[0].append(yaw);
                m_lastPitch = m_filters[1].append(pitch);
                m_lastRoll  = m_filters[2].append(roll);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Outside preview a yOffset of exactly 0 is treated as the centre 0.5; the preview
            // centres both axes.
            if(!this.isPreview()) {
                if(yOffset == 0) {
                    renderer.setYOffset(0.5f);
                }
                else {
                    renderer.setYOffset(yOffset);
                }
            }
            else {
                renderer.setYOffset(0.5f);
                renderer.setXOffset(0.5f);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
            // A swipe is ACTION_DOWN followed by ACTION_UP; intermediate moves are ignored.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                prevX = event.getX();
                prevY = event.getY();
                lastTouchTime = System.currentTimeMillis();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float touchDeltaX = event.getX() - prevX;
                float touchDeltaY = event.getY() - prevY;
                // Counts only if horizontal travel exceeds 30 px, |dx/dy| exceeds 0.5 and the
                // gesture took under 700 ms: dx 120 with dy 40 gives 3 and passes, dx 40 with dy
                // 100 gives 0.4 and fails, and a purely horizontal swipe makes dy 0 and the ratio
                // infinite, which passes.
                if (Math.abs(touchDeltaX) > 30) {
                    float coeff = touchDeltaX / touchDeltaY;

                    if(Math.abs(coeff) > 0.5f && System.currentTimeMillis() - lastTouchTime < 700) {
                        ((JellyBeanRenderer)renderer).changeSpeed(touchDeltaX);
                    }
                }
            }
        }

        /**
         * Each matching key queues a Runnable that reads the value from mPreferences when it runs,
         * not when the change is reported; keys not listed here, such as the interactive option,
         * are ignored.
         */
        public void onSharedPreferenceChanged(SharedPreferences preferences, final String key) {
            if(key.equals(Prefs.OPT_BATTERY)) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((JellyBeanRenderer)renderer).setIndicate(Prefs.getBattery(mPreferences));
                    }
                });
            }
            if(key.equals(Prefs.OPT_TILT)) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((JellyBeanRenderer)renderer).setTilt(Prefs.getTilt(mPreferences));
                    }
                });
            }
            if(key.equals(Prefs.OPT_BGCOLOR)) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((JellyBeanRenderer)renderer).setBgColor(Prefs.getBgColor(mPreferences));
                    }
                });
            }
            if(key.equals(Prefs.OPT_ACCELEROMETER)) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        ((JellyBeanRenderer)renderer).setAccelerometer(Prefs.getAccelerometer(mPreferences));
                    }
                });
            }
        }
    }
}
