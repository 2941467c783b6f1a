/*
 * Holds a geographic fix: latitude and longitude fixed at construction, optional altitude and
 * accuracies that are NaN when unknown, and a capture time. Scripts see it as a read-only value of
 * the LOCATION primitive type. getAdjustedAccuracy derives a ranking accuracy that widens the
 * horizontal accuracy for non-GPS fixes and for age, and isBetterThan compares two fixes on that
 * derived value.
 */
package com.brinorio.data;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.Type;

public class Location implements Evaluable {
    private double latitude;
    private double longitude;
    private float altitude;
    private float horizontalAccuracy;
    private float verticalAccuracy;
    private long timestamp;
    private boolean gps;

    public Location(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy) {
        // Stamps the fix with the current time.
        this(latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, System.currentTimeMillis());
    }

    public Location(double latitude, double longitude, float altitude, float horizontalAccuracy, float verticalAccuracy, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        // A timestamp in the future is clamped to now, so a fix built here starts with an age of
        // zero or more; setTimestamp stores its value as given.
        this.timestamp = Math.min(timestamp, System.currentTimeMillis());
    }

    public Location(double latitude, double longitude, float horizontalAccuracy) {
        // Altitude and vertical accuracy are unknown (NaN).
        this(latitude, longitude, Float.NaN, horizontalAccuracy, Float.NaN);
    }

    public Location(double latitude, double longitude) {
        // With no horizontal accuracy, getAdjustedAccuracy returns NaN for this fix.
        this(latitude, longitude, Float.NaN);
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setHorizontalAccuracy(float horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    /**
     * A non-GPS fix has its accuracy doubled, then one unit is added per second of age: a non-GPS
     * fix with accuracy 10 taken 5 seconds ago gives 10*2 + 5 = 25. A NaN accuracy stays NaN.
     */
    public float getAdjustedAccuracy() {
        float accuracy = getHorizontalAccuracy();
        if (!Float.isNaN(accuracy)) {
            if (!isGps()) {
                accuracy *= 2;
            }
            accuracy += (System.currentTimeMillis() - getTimestamp()) / 1000f;
        }
        return accuracy;
    }

    /**
     * A null other, or one with an unknown adjusted accuracy, always loses to this fix; otherwise
     * this fix wins only with a known and strictly smaller adjusted accuracy, so ties favour the
     * other fix.
     */
    public boolean isBetterThan(Location other) {
        boolean better = true;
        if (other != null) {
            float ourAccuracy = getAdjustedAccuracy();
            float otherAccuracy = other.getAdjustedAccuracy();
            if (!Float.isNaN(otherAccuracy)) {
                better = !Float.isNaN(ourAccuracy) && ourAccuracy < otherAccuracy;
            }
        }
        return better;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public void setVerticalAccuracy(float verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isGps() {
        return gps;
    }

    @Override
    public String toString() {
        return "(" + latitude + "," + longitude + " ~" + horizontalAccuracy + ")";
    }

    /**
     * Script reads go through get, so the same names and float narrowing apply.
     */
    @Override
    public Object evaluate(String attributeName) {
        return get(attributeName);
    }

    @Override
    public Type getType() {
        return Primitive.LOCATION;
    }

    /**
     * Script assignments are refused; set does the same.
     */
    @Override
    public void evaluate(String name, Object value) throws ScriptError {
        throw new ScriptError("Locations attributes read-only");
    }

    /**
     * Latitude and longitude are narrowed to float for scripts; any other name, including
     * timestamp, yields null.
     */
    @Override
    public Object get(String name) {
        if (name.equals("latitude")) {
            return (float) latitude;
        } else if (name.equals("longitude")) {
            return (float) longitude;
        } else if (name.equals("altitude")) {
            return altitude;
        } else if (name.equals("horizontal_accuracy")) {
            return horizontalAccuracy;
        } else if (name.equals("vertical_accuracy")) {
            return verticalAccuracy;
        } else {
            return null;
        }
    }

    @Override
    public void set(String name, Object value) throws ScriptError {
        throw new ScriptError("Locations attributes read-only");
    }

    /**
     * Defers to the LOCATION type's own writability rules.
     */
    @Override
    public boolean isWritable(String fieldName) {
        return getType().isWritable(fieldName);
    }
}
