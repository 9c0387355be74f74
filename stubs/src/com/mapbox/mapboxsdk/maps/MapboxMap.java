// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView: its style, camera, padding, settings, location component and listeners.
 * A camera change calls the move-started and move listeners at once and the idle listeners from
 * the main looper; setStyle loads the style from the main looper and then calls onStyleLoaded.
 */
public final class MapboxMap {
  private static final double MAX_ZOOM = 25.5;

  private final MapView mapView;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final UiSettings uiSettings = new UiSettings();
  private final Projection projection = new Projection(this);
  private final LocationComponent locationComponent = new LocationComponent(this);
  private final int[] padding = new int[4];
  private final List<OnMapClickListener> onMapClickListeners = new ArrayList<>();
  private final List<OnMapLongClickListener> onMapLongClickListeners = new ArrayList<>();
  private final List<OnCameraMoveStartedListener> onCameraMoveStartedListeners = new ArrayList<>();
  private final List<OnCameraMoveListener> onCameraMoveListeners = new ArrayList<>();
  private final List<OnCameraIdleListener> onCameraIdleListeners = new ArrayList<>();
  private CameraPosition cameraPosition = CameraPosition.DEFAULT;
  private Style style;
  private double maxPitch = 60.0;

  public interface OnMapClickListener {
    boolean onMapClick(LatLng point);
  }

  public interface OnMapLongClickListener {
    boolean onMapLongClick(LatLng point);
  }

  public interface OnCameraMoveStartedListener {
    int REASON_API_GESTURE = 1;
    int REASON_DEVELOPER_ANIMATION = 2;
    int REASON_API_ANIMATION = 3;

    void onCameraMoveStarted(int reason);
  }

  public interface OnCameraMoveListener {
    void onCameraMove();
  }

  public interface OnCameraIdleListener {
    void onCameraIdle();
  }

  MapboxMap(MapView mapView) {
    this.mapView = mapView;
  }

  int getWidth() {
    return mapView.getWidth();
  }

  int getHeight() {
    return mapView.getHeight();
  }

  float getPixelRatio() {
    return mapView.getResources().getDisplayMetrics().density;
  }

  int[] getPadding() {
    return padding;
  }

  // Style

  public void setStyle(String uri) {
    setStyle(uri, null);
  }

  public void setStyle(String uri, final Style.OnStyleLoaded callback) {
    style = null;
    final Style loading = new Style(uri);
    handler.post(() -> {
      style = loading;
      if (callback != null) {
        callback.onStyleLoaded(loading);
      }
    });
  }

  /** A destroyed map has no style, and a style still loading never arrives. */
  void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    style = null;
  }

  /** The style once it has loaded, else null. */
  public Style getStyle() {
    return style;
  }

  // Camera

  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }

  public void setCameraPosition(CameraPosition cameraPosition) {
    moveCamera(mapboxMap -> cameraPosition);
  }

  public void moveCamera(CameraUpdate update) {
    CameraPosition position = update.getCameraPosition(this);
    if (position == null) {
      return;
    }
    for (OnCameraMoveStartedListener listener : new ArrayList<>(onCameraMoveStartedListeners)) {
      listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }
    CameraPosition.Builder builder = new CameraPosition.Builder(cameraPosition);
    if (position.target != null) {
      builder.target(position.target);
    }
    if (position.zoom >= 0) {
      builder.zoom(Math.min(position.zoom, MAX_ZOOM));
    }
    if (position.tilt >= 0) {
      builder.tilt(Math.min(position.tilt, maxPitch));
    }
    if (position.bearing >= 0) {
      builder.bearing(position.bearing);
    }
    cameraPosition = builder.build();
    for (OnCameraMoveListener listener : new ArrayList<>(onCameraMoveListeners)) {
      listener.onCameraMove();
    }
    handler.post(() -> {
      for (OnCameraIdleListener listener : new ArrayList<>(onCameraIdleListeners)) {
        listener.onCameraIdle();
      }
    });
  }

  /** Moves at once: this stand-in does not animate. */
  public void animateCamera(CameraUpdate update) {
    moveCamera(update);
  }

  /**
   * The camera that fits the geometry's bounds into the map view less the padding (left, top,
   * right, bottom), or null for a geometry without coordinates.
   */
  public CameraPosition getCameraForGeometry(Geometry geometry, int[] padding, double bearing, double tilt) {
    double[] bbox = TurfMeasurement.bbox(geometry);
    if (Double.isInfinite(bbox[0]) || Double.isNaN(bbox[0])) {
      return null;
    }
    double west = Projection.mercatorX(bbox[0]);
    double east = Projection.mercatorX(bbox[2]);
    double south = Projection.mercatorY(bbox[1]);
    double north = Projection.mercatorY(bbox[3]);
    double width = Math.max(1, getWidth() - padding[0] - padding[2]) / getPixelRatio();
    double height = Math.max(1, getHeight() - padding[1] - padding[3]) / getPixelRatio();
    double zoom = Math.min(
      Math.log(width / (512.0 * Math.max(east - west, 1e-12))) / Math.log(2),
      Math.log(height / (512.0 * Math.max(south - north, 1e-12))) / Math.log(2));
    double centerY = (north + south) / 2;
    double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centerY))));
    return new CameraPosition.Builder()
      .target(new LatLng(latitude, (bbox[0] + bbox[2]) / 2))
      .zoom(Math.max(0, Math.min(zoom, MAX_ZOOM)))
      .bearing(bearing)
      .tilt(tilt)
      .build();
  }

  public void setPadding(int left, int top, int right, int bottom) {
    padding[0] = left;
    padding[1] = top;
    padding[2] = right;
    padding[3] = bottom;
  }

  public void setMaxPitchPreference(double maxPitch) {
    this.maxPitch = maxPitch;
  }

  public Projection getProjection() {
    return projection;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public LocationComponent getLocationComponent() {
    return locationComponent;
  }

  // Listeners

  public void addOnMapClickListener(OnMapClickListener listener) {
    onMapClickListeners.add(listener);
  }

  public void addOnMapLongClickListener(OnMapLongClickListener listener) {
    onMapLongClickListeners.add(listener);
  }

  public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
    onCameraMoveStartedListeners.add(listener);
  }

  public void addOnCameraMoveListener(OnCameraMoveListener listener) {
    onCameraMoveListeners.add(listener);
  }

  public void addOnCameraIdleListener(OnCameraIdleListener listener) {
    onCameraIdleListeners.add(listener);
  }

  /** A tap on the map view at this screen point: the click listeners in turn until one consumes it. */
  boolean onTap(PointF point) {
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapClickListener listener : new ArrayList<>(onMapClickListeners)) {
      if (listener.onMapClick(latLng)) {
        return true;
      }
    }
    return false;
  }

  /** A long press on the map view at this screen point. */
  boolean onLongPress(PointF point) {
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapLongClickListener listener : new ArrayList<>(onMapLongClickListeners)) {
      if (listener.onMapLongClick(latLng)) {
        return true;
      }
    }
    return false;
  }
}
