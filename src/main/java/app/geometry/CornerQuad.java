/*
 * Holds four mutable corner points and computes the angle at one vertex between the rays to two
 * other points, the test used for right-angled corners.
 */
package app.geometry;

import android.graphics.Point;

/**
 * The four corners of a document found in the camera preview.
 */
public class CornerQuad {
    public final Point topLeft = new Point();
    public final Point topRight = new Point();
    public final Point bottomLeft = new Point();
    public final Point bottomRight = new Point();

    /**
     * The angle at vertex between the rays to a and b, in degrees.
     */
    public static double angle(Point vertex, Point a, Point b) {
        double angleA = Math.atan2(a.y - vertex.y, a.x - vertex.x);
        double angleB = Math.atan2(b.y - vertex.y, b.x - vertex.x);
        // Folds the difference into 0–180. For rays at 170° and −170°, the raw difference of 340
        // becomes 20.
        double degrees = Math.abs(Math.toDegrees(angleA - angleB));
        return degrees > 180 ? 360 - degrees : degrees;
    }
}
