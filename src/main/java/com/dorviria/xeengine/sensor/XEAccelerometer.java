/*
 * Feeds device motion into the native engine. Accelerometer readings arrive at this object's
 * onSensorChanged, are remapped for the screen orientation and rotation, and are posted with their
 * timestamp to nativeOnSensorChanged. Gyroscope and rotation-vector readings go to the inner
 * QuaternionSensorEventListener, which runs them through the shared static
 * ImprovedOrientationSensorProvider and posts the resulting quaternion to nativeSensorQuatUpdate.
 * Both paths post only while the engine is running, as single tasks in their own category. The
 * enable and interval methods register listeners, disable unregisters them, and release drops the
 * references.
 */
package com.dorviria.xeengine.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEDirector;

/**
 * 加速器传感器相关
 */
public class XEAccelerometer implements SensorEventListener {

	private static final String TAG = "jni_xeengine";

	private static final int SENSOR_DELAY_DEFAULT = SensorManager.SENSOR_DELAY_UI;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor sensorGyro, sensorRotation; // 陀螺仪，旋转向量
	private Context mContext;
	/**
	 * Static, so it is shared with the inner listener and replaced by each new instance; the
	 * listener drops events while it is null after release.
	 */
	private static ImprovedOrientationSensorProvider provider;
	private QuaternionSensorEventListener sensorEventListener;
	/**
	 * Read once at construction from the display's rotation; a nonzero value turns on the axis
	 * swaps in onSensorChanged.
	 */
	private int mNaturalOrientation; // 物理自然方向，设置pad横竖屏的标志

	public XEAccelerometer(Context context) {
		mContext = context.getApplicationContext();
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			provider = new ImprovedOrientationSensorProvider(mSensorManager);
			sensorGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			sensorRotation = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

		}
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			mNaturalOrientation = wm.getDefaultDisplay().getOrientation();
		}
	}

	public void enableAccelerometer(boolean val) {
		if (val) {
			if (mSensorManager != null) {
				mSensorManager.registerListener(this, mAccelerometer,
						SENSOR_DELAY_DEFAULT);
			}
		} else {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(this, mAccelerometer);
			}
		}
	}

	public void enableCompass(boolean enabled) {
		if (enabled) {
			// Created lazily and then kept, so enableCompass and setCompassInterval share one
			// listener instance.
			if (sensorEventListener == null) {
				sensorEventListener = new QuaternionSensorEventListener();
			}
			if (sensorGyro != null) {
				mSensorManager.registerListener(sensorEventListener,
						sensorGyro, SENSOR_DELAY_DEFAULT);
			}
			if (sensorRotation != null) {
				mSensorManager.registerListener(sensorEventListener,
						sensorRotation, SENSOR_DELAY_DEFAULT);
			}
		} else {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(sensorEventListener,
						sensorGyro);
				mSensorManager.unregisterListener(sensorEventListener,
						sensorRotation);
			}
		}
	}

	public void setAccelerometerInterval(float interval) {
		// The interval is in seconds, while registerListener takes a sampling period in
		// microseconds, so 0.02 becomes 20000.
		mSensorManager.registerListener(this, mAccelerometer,
				(int) (interval * 1000000));
	}

	/**
	 * Same conversion as setAccelerometerInterval, for the compass's two sensors.
	 */
	public void setCompassInterval(float interval) {
		if (sensorEventListener == null) {
			sensorEventListener = new QuaternionSensorEventListener();
		}
		mSensorManager.registerListener(sensorEventListener, sensorGyro,
				(int) (interval * 1000000));
		mSensorManager.registerListener(sensorEventListener, sensorRotation,
				(int) (interval * 1000000));
	}

	public void disable() {
		if (mSensorManager != null) {
			// Unregisters this object from every sensor; the compass listener is discarded, so the
			// next enable creates a fresh one.
			mSensorManager.unregisterListener(this);
			if (sensorEventListener != null) {
				mSensorManager.unregisterListener(sensorEventListener,
						sensorGyro);
				mSensorManager.unregisterListener(sensorEventListener,
						sensorRotation);
				sensorEventListener = null;
			}
		}
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onSensorChanged(final SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0];
			float y = event.values[1];
			final float z = event.values[2];
			int rotation = 0;

			Configuration conf = mContext.getResources().getConfiguration();
			// When the startup rotation is nonzero, landscape maps (x, y) to (-y, x) and portrait
			// maps it to (y, -x); e.g. (1, 2) becomes (-2, 1) in landscape.
			if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE
					&& mNaturalOrientation != 0) {
				float tmp = x;
				x = -y;
				y = tmp;
			} else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT
					&& mNaturalOrientation != 0) {
				float tmp = x;
				x = y;
				y = -tmp;
			}

			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				rotation = wm.getDefaultDisplay().getRotation();
			}

			// A display turned 180 or 270 degrees flips both axes, e.g. (-2, 1) becomes (2, -1).
			if (rotation == Surface.ROTATION_180
					|| rotation == Surface.ROTATION_270) {
				x = -x;
				y = -y;
			}

			final float finalX = x;
			final float finalY = y;
			// The framework reuses the event object, so its timestamp is read before queueing.
			final long timestamp = event.timestamp;
			if (XE3DEngine.getInstance().isRunning()) {
				// Posted at PRIORITY_SINGLE under category "SensorTask2", which sets these tasks
				// apart from the quaternion tasks in "SensorTask".
				XE3DEngine.getInstance().queueEvent(new XEDirector.SingleTaskRunnable() {
					@Override
					public String category() {
						return "SensorTask2";
					}

					@Override
					public void run() {

						nativeOnSensorChanged(finalX, finalY, z,
								timestamp);
					}
				}, XEDirector.PRIORITY_SINGLE);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void release() {
		// Only drops references and does not unregister, so disable must come first, as
		// XESensorHelper.release does.
		mContext = null;
		mSensorManager = null;
		mAccelerometer = null;
		sensorGyro = null;
		sensorRotation = null;
		provider = null;
		sensorEventListener = null;
	}

	public class QuaternionSensorEventListener implements SensorEventListener {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The running check is made before the provider is fed and is made again just before
			// queueing.
			if (!XE3DEngine.getInstance().isRunning()) {
				return;
			}
			if (provider == null)
				return;

			provider.onSensorChanged(event);
			// A new Quaternion is made per event, so each queued task keeps its own values.
			final Quaternion quaternion = new Quaternion();
			provider.getQuaternion(quaternion);

			if (!XE3DEngine.getInstance().isRunning()) {
				return;
			}
			XE3DEngine.getInstance().queueEvent(new XEDirector.SingleTaskRunnable() {
				@Override
				public String category() {
					return "SensorTask";
				}

				@Override
				public void run() {
					// Z is negated on its way to native; W, X and Y pass through unchanged.
					nativeSensorQuatUpdate(quaternion.getW(),
							quaternion.getX(), quaternion.getY(),
							-quaternion.getZ());
				}
			}, XEDirector.PRIORITY_SINGLE);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	private static native void nativeOnSensorChanged(float x, float y, float z,
			long timestamp);

	private static native void nativeSensorQuatUpdate(float w, float x,
			float y, float z);
}
