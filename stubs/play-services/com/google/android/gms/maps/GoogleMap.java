// Stand-in for the Google Maps map (the renderer is not rebuilt): it keeps the markers, circles,
// map type and camera that the app sets, moves the camera and calls the app's listeners, and shows
// all of it as rows of text at the bottom of the view of its SupportMapFragment, below the panels
// that the app lays over the map. A draggable marker's row is dragged with a touch.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final String[] MAP_TYPE_NAMES = {"none", "normal", "satellite", "terrain", "hybrid"};

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerDragListener markerDragListener;
    private LinearLayout view;
    private Marker dragged;
    private float downX;
    private float downY;
    private LatLng downPosition;
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            render();
        }
    };

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        render();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(camera);
        render();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** The stand-in has nothing to animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        render();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, redraw);
        circles.add(circle);
        render();
        return circle;
    }

    /**
     * getMarkers and getCircles exist only in this stub and return its own lists; the Google Maps
     * GoogleMap has neither method.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        render();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** The view that SupportMapFragment shows: a header row, then a row per marker and circle. */
    View createView(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.BOTTOM);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The map's own view takes the drag, since each move redraws the rows.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return drag(event);
            }
        });
        render();
        return view;
    }

    /** Down on a draggable marker's row starts a drag, each move places the marker, up ends it. */
    private boolean drag(MotionEvent event) {
        // A drag starts on touch down in this stub, whereas Google Maps starts a marker drag only
        // after a long press.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragged = null;
            for (int i = 0; i < view.getChildCount(); i++) {
                View row = view.getChildAt(i);
                if (row.getTag() instanceof Marker && event.getY() >= row.getTop()
                        && event.getY() < row.getBottom()) {
                    dragged = (Marker) row.getTag();
                }
            }
            if (dragged == null) {
                return false;
            }
            downX = event.getX();
            downY = event.getY();
            downPosition = dragged.getPosition();
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragStart(dragged);
            }
            return true;
        }
        if (dragged == null) {
            return false;
        }
        Marker marker = dragged;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Web Mercator: at zoom z the world is 256 * 2^z dp wide and high.
            float dpPerPixel = 1 / view.getResources().getDisplayMetrics().density;
            double world = 256 * Math.pow(2, camera.zoom);
            double x = (downPosition.longitude + 180) / 360 * world + (event.getX() - downX) * dpPerPixel;
            double lat = Math.toRadians(downPosition.latitude);
            double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world
                    + (event.getY() - downY) * dpPerPixel;
            marker.setPosition(new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))),
                    x / world * 360 - 180));
            if (markerDragListener != null) {
                markerDragListener.onMarkerDrag(marker);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragged = null;
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragEnd(marker);
            }
        }
        return true;
    }

    private void render() {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        view.removeAllViews();
        view.addView(row(context, "Map (" + MAP_TYPE_NAMES[mapType] + "), camera " + camera.target
                + " zoom " + camera.zoom, null));
        for (final Marker marker : markers) {
            TextView row = row(context, "Marker " + marker.getTitle() + " / " + marker.getSnippet()
                    + " at " + marker.getPosition(), icon(context, marker.getIcon()));
            // Rows of draggable markers get no click listener, so tapping one never calls
            // onMarkerClick here; in Google Maps, draggable markers can still be clicked.
            if (marker.isDraggable()) {
                row.setTag(marker);
            } else {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (markerClickListener != null) {
                            // The listener's return value is ignored here. When it returns false
                            // or no listener is set, Google Maps moves the camera to the marker
                            // and opens its info window, which this stub never does.
                            markerClickListener.onMarkerClick(marker);
                        }
                    }
                });
            }
            view.addView(row);
        }
        for (Circle circle : circles) {
            TextView row = row(context, "Circle " + Math.round(circle.getRadius()) + " m around "
                    + circle.getCenter(), null);
            row.setBackgroundColor(circle.getFillColor());
            view.addView(row);
        }
    }

    private static TextView row(Context context, String text, Drawable icon) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(Color.BLACK);
        row.setPadding(8, 8, 8, 8);
        row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        return row;
    }

    private static Drawable icon(Context context, BitmapDescriptor descriptor) {
        if (descriptor.getBitmap() != null) {
            return new BitmapDrawable(context.getResources(), descriptor.getBitmap());
        }
        return descriptor.getResourceId() != 0 ? context.getResources().getDrawable(descriptor.getResourceId()) : null;
    }
}
