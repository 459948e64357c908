// Stand-in for the Google Maps class of this name: a marker that the map holds and shows.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    /**
     * The title, snippet and draggable flag are fixed once the marker is built, whereas Google
     * Maps markers also have setTitle, setSnippet and setDraggable.
     */
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private final boolean draggable;
    private final Runnable onChange;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.draggable = options.draggable;
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    public boolean isDraggable() {
        return draggable;
    }
}
