package com.telrezo.rotation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import com.telrezo.rotation.head.tracker.filter.OrientationFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadTrackingTest {

    private static final long SECOND = 1000000000L;

    /** The 4x4 column-major rotation by radians about (x, y, z), as android.opengl.Matrix makes it. */
    private static float[] turn(double radians, float x, float y, float z) {
        float[] m = new float[16];
        Matrix.setRotateM(m, 0, (float) Math.toDegrees(radians), x, y, z);
        return m;
    }

    private static float[] floats(double[] d) {
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++) {
            f[i] = (float) d[i];
        }
        return f;
    }

    @Test
    public void trackerTurnsWithTheGyroscopeAndStops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accel);
        sensors.addSensor(gyro);

        HeadRotationTracker tracker = new HeadRotationTracker(app);
        tracker.start();
        SensorEventListener listener = tracker.listener;
        Thread loop = tracker.sensorLooper.getThread();
        assertTrue(sensors.hasListener(listener, accel));
        assertTrue(sensors.hasListener(listener, gyro));

        // 1 rad/s about the device's x axis for half a second; at rest gravity reads straight up.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setValues(new float[]{0, 0, 9.8f}).setTimestamp(0).build());
        for (long t : new long[]{SECOND, SECOND * 3 / 2}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                    .setValues(new float[]{1, 0, 0}).setTimestamp(t).build());
        }
        float[] result = new float[16];
        tracker.getRotationMatrix(result, 0);

        // The half radian plus the look-ahead at the last rate, and the time since the last event.
        double angle = headTurn(result, 0);
        assertTrue("angle " + angle, angle >= 0.5 + 1 / 30.0 - 1e-4 && angle < 1.5);

        // At an offset into a longer array: the same turn there, a little later, the values before it kept.
        float[] at = new float[21];
        at[4] = 42;
        tracker.getRotationMatrix(at, 5);
        assertEquals(42, at[4], 0);
        double later = headTurn(at, 5);
        assertTrue("angle " + later, later >= angle && later < 1.5);

        try {
            tracker.getRotationMatrix(new float[15], 0);
            fail("a short array was filled");
        } catch (IllegalArgumentException expected) {
        }

        tracker.stop();
        assertFalse(sensors.hasListener(listener));
        loop.join(5000);
        assertFalse("sensor loop still running", loop.isAlive());
    }

    /**
     * Takes the fixed base rotation off the matrix at offset. What is left must be a turn about the
     * tracker's y axis (the device's x remapped); its angle is returned.
     */
    private static double headTurn(float[] m, int offset) {
        float[] base = new float[16], baseT = new float[16], head = new float[16];
        Matrix.setRotateEulerM(base, 0, -90, 0, 0);
        Matrix.transposeM(baseT, 0, base, 0);
        Matrix.multiplyMM(head, 0, m, offset, baseT, 0);
        assertEquals(1, head[5], 1e-4);
        return Math.atan2(-head[8], head[0]);
    }

    @Test
    public void gyroscopeIntegratesOverTimeAndPredictsByTheLastRate() {
        OrientationFilter filter = new OrientationFilter();
        // The first sample only sets the clock, however late it comes.
        filter.processGyroscope(new float[]{0, 0, 1}, 10 * SECOND);
        assertArrayEquals(turn(0, 0, 0, 1), floats(filter.getPredictedRotation(0)), 1e-6f);
        // Half a second at 1 rad/s about z: R turns 0.5 rad; the result is R transposed.
        filter.processGyroscope(new float[]{0, 0, 1}, 10 * SECOND + SECOND / 2);
        assertArrayEquals(turn(-0.5, 0, 0, 1), floats(filter.getPredictedRotation(0)), 1e-5f);
        // A quarter second ahead at the last rate, without moving R itself.
        assertArrayEquals(turn(-0.75, 0, 0, 1), floats(filter.getPredictedRotation(0.25)), 1e-5f);
        assertArrayEquals(turn(-0.5, 0, 0, 1), floats(filter.getPredictedRotation(0)), 1e-5f);
        // A quarter second at 2 rad/s about x then applies in the turned frame.
        filter.processGyroscope(new float[]{2, 0, 0}, 10 * SECOND + SECOND * 3 / 4);
        float[] expected = new float[16];
        Matrix.multiplyMM(expected, 0, turn(-0.5, 1, 0, 0), 0, turn(-0.5, 0, 0, 1), 0);
        assertArrayEquals(expected, floats(filter.getPredictedRotation(0)), 1e-5f);

        filter.reset();
        assertArrayEquals(turn(0, 0, 0, 1), floats(filter.getPredictedRotation(1)), 1e-6f);
    }

    @Test
    public void accelerometerPullsTheTiltTowardMeasuredGravity() {
        OrientationFilter filter = new OrientationFilter();
        // Device tilted 0.2 rad about y: gravity reads (sin, 0, cos), in any unit.
        float[] up = {(float) Math.sin(0.2) * 9.8f, 0, (float) Math.cos(0.2) * 9.8f};
        filter.processAccelerometer(up, 0);
        // One sample removes 1% of the error: the filter's up (third row of R) is 0.198 rad off.
        assertEquals(0.198, angleToMeasured(filter, up), 1e-5);
        for (int i = 0; i < 1000; i++) {
            filter.processAccelerometer(up, i);
        }
        assertEquals(0, angleToMeasured(filter, up), 1e-4);
        // A zero reading (free fall) leaves the orientation as it is.
        double[] before = filter.getPredictedRotation(0).clone();
        filter.processAccelerometer(new float[]{0, 0, 0}, 0);
        assertArrayEquals(before, filter.getPredictedRotation(0), 0);
    }

    private static double angleToMeasured(OrientationFilter filter, float[] m) {
        double[] p = filter.getPredictedRotation(0);
        // Column 2 of the result (R transposed) is row 2 of R: the up direction in the device frame.
        double cx = p[9] * m[2] - p[10] * m[1], cy = p[10] * m[0] - p[8] * m[2], cz = p[8] * m[1] - p[9] * m[0];
        return Math.atan2(Math.sqrt(cx * cx + cy * cy + cz * cz), p[8] * m[0] + p[9] * m[1] + p[10] * m[2]);
    }
}
