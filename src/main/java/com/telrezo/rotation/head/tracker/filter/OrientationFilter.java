package com.telrezo.rotation.head.tracker.filter;

/**
 * Complementary orientation filter: gyroscope rates are integrated into the orientation, and each
 * accelerometer sample pulls its tilt a small step toward the measured gravity.
 *
 * The orientation R is a 3x3 rotation matrix, row-major, that maps device-frame vectors to
 * world-frame vectors (v_world = R v_device); reset() makes it the identity. The world frame has +z
 * up, against gravity; its heading is the device's heading at reset, since nothing corrects yaw.
 * Gyroscope rates are rad/s about the device x, y, z axes, timestamps are nanoseconds, and an
 * accelerometer at rest reads the up direction (any unit). getPredictedRotation returns R
 * transposed (world to device) as a 4x4 column-major matrix for android.opengl.Matrix.
 *
 * Not thread-safe; the caller locks around it.
 */
public class OrientationFilter {
    private static final double NANOS_TO_SECONDS = 1.0 / 1000000000.0;
    /**
     * Fraction of the tilt error removed per accelerometer sample; at 200 Hz the error falls to
     * 1/e in about 0.5 s.
     */
    private static final double ACCEL_GAIN = 0.01;

    private final double[] rotation = new double[9];
    // Last gyroscope rates, used for prediction.
    private final double[] rate = new double[3];
    private long lastGyroTimestampNs;
    private boolean hasGyroTimestamp;

    // Scratch space for rotate() and getPredictedRotation().
    private final double[] step = new double[9];
    private final double[] product = new double[9];
    /** Returned by getPredictedRotation and overwritten by the next call. */
    private final double[] predicted = new double[16];

    public OrientationFilter() {
        reset();
    }

    /** Identity orientation, zero rate, and no gyroscope sample seen. */
    public void reset() {
        for (int i = 0; i < 9; ++i) {
            rotation[i] = i % 4 == 0 ? 1 : 0;
        }
        rate[0] = rate[1] = rate[2] = 0;
        hasGyroTimestamp = false;
    }

    /** Turns R by the rates over the time since the previous sample; the first only sets the time. */
    public void processGyroscope(float[] rates, long timestampNs) {
        rate[0] = rates[0];
        rate[1] = rates[1];
        rate[2] = rates[2];
        if (hasGyroTimestamp) {
            double dt = (timestampNs - lastGyroTimestampNs) * NANOS_TO_SECONDS;
            rotate(rotation, rate[0] * dt, rate[1] * dt, rate[2] * dt, rotation);
            orthonormalize();
        }
        lastGyroTimestampNs = timestampNs;
        hasGyroTimestamp = true;
    }

    /**
     * Turns R a fraction ACCEL_GAIN of the way toward making its up direction match the reading.
     * The timestamp is not used; the gain is per sample.
     */
    public void processAccelerometer(float[] accel, long timestampNs) {
        double norm = Math.sqrt(accel[0] * accel[0] + accel[1] * accel[1] + accel[2] * accel[2]);
        if (norm == 0) {
            return;
        }
        double mx = accel[0] / norm, my = accel[1] / norm, mz = accel[2] / norm;
        // Predicted up in device coordinates: R^T (0, 0, 1), the third row of R.
        double ux = rotation[6], uy = rotation[7], uz = rotation[8];
        // Turning about m x u carries m toward u, so R times that turn has its up moved toward m.
        double ax = my * uz - mz * uy, ay = mz * ux - mx * uz, az = mx * uy - my * ux;
        double sin = Math.sqrt(ax * ax + ay * ay + az * az);
        // Aligned, or exactly opposite with no unique axis: leave R as it is.
        if (sin == 0) {
            return;
        }
        double angle = Math.atan2(sin, mx * ux + my * uy + mz * uz);
        double k = ACCEL_GAIN * angle / sin;
        rotate(rotation, ax * k, ay * k, az * k, rotation);
        orthonormalize();
    }

    /** R advanced by the last rates times secondsAhead, transposed, as a 4x4 column-major matrix. */
    public double[] getPredictedRotation(double secondsAhead) {
        rotate(rotation, rate[0] * secondsAhead, rate[1] * secondsAhead, rate[2] * secondsAhead, product);
        // Column c of the transpose is row c of the row-major product.
        for (int c = 0; c < 3; ++c) {
            for (int r = 0; r < 3; ++r) {
                predicted[4 * c + r] = product[3 * c + r];
            }
        }
        // The other entries of the fourth row and column stay 0.
        predicted[15] = 1;
        return predicted;
    }

    /**
     * out = in x (rotation by |v| radians about v), built with Rodrigues' formula. in and out may
     * be the same array.
     */
    private void rotate(double[] in, double vx, double vy, double vz, double[] out) {
        double angle = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (angle == 0) {
            System.arraycopy(in, 0, out, 0, 9);
            return;
        }
        double kx = vx / angle, ky = vy / angle, kz = vz / angle;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        // cos I + sin [k]x + (1 - cos) k k^T, row-major.
        step[0] = c + kx * kx * t;
        step[1] = kx * ky * t - kz * s;
        step[2] = kx * kz * t + ky * s;
        step[3] = ky * kx * t + kz * s;
        step[4] = c + ky * ky * t;
        step[5] = ky * kz * t - kx * s;
        step[6] = kz * kx * t - ky * s;
        step[7] = kz * ky * t + kx * s;
        step[8] = c + kz * kz * t;
        double[] target = in == out ? product : out;
        for (int r = 0; r < 3; ++r) {
            for (int col = 0; col < 3; ++col) {
                target[3 * r + col] = in[3 * r] * step[col] + in[3 * r + 1] * step[3 + col]
                        + in[3 * r + 2] * step[6 + col];
            }
        }
        if (target != out) {
            System.arraycopy(target, 0, out, 0, 9);
        }
    }

    /** Gram-Schmidt on the rows of R, with the third row rebuilt as row0 x row1 (right-handed). */
    private void orthonormalize() {
        double[] m = rotation;
        double n = Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
        m[0] /= n;
        m[1] /= n;
        m[2] /= n;
        double d = m[0] * m[3] + m[1] * m[4] + m[2] * m[5];
        m[3] -= d * m[0];
        m[4] -= d * m[1];
        m[5] -= d * m[2];
        n = Math.sqrt(m[3] * m[3] + m[4] * m[4] + m[5] * m[5]);
        m[3] /= n;
        m[4] /= n;
        m[5] /= n;
        m[6] = m[1] * m[5] - m[2] * m[4];
        m[7] = m[2] * m[3] - m[0] * m[5];
        m[8] = m[0] * m[4] - m[1] * m[3];
    }
}
