// Stand-in for the Google Maps class of this name: a circle (radius in meters) that the map holds
// and shows.
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;
    private int fillColor;
    /**
     * The stroke color is fixed once the circle is built, whereas Google Maps circles also have
     * setStrokeColor.
     */
    private final int strokeColor;
    private final Runnable onChange;

    public Circle(CircleOptions options, Runnable onChange) {
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.onChange = onChange;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        onChange.run();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        onChange.run();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        onChange.run();
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
