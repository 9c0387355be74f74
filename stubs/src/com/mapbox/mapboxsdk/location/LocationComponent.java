// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * The user location puck: keeps its options, modes and last location. In a tracking camera mode
 * a location update moves the map's camera to it (and to its bearing in TRACKING_GPS).
 */
public final class LocationComponent {
  private final MapboxMap mapboxMap;
  private LocationComponentActivationOptions activationOptions;
  private boolean enabled;
  private int cameraMode = CameraMode.NONE;
  private int renderMode = RenderMode.NORMAL;
  private int maxAnimationFps = Integer.MAX_VALUE;
  private Location lastKnownLocation;

  public LocationComponent(MapboxMap mapboxMap) {
    this.mapboxMap = mapboxMap;
  }

  /**
   * Mapbox throws from the other methods until the component is activated; this stub checks
   * activation nowhere.
   */
  public void activateLocationComponent(LocationComponentActivationOptions activationOptions) {
    this.activationOptions = activationOptions;
  }

  public boolean isLocationComponentActivated() {
    return activationOptions != null;
  }

  public void setLocationComponentEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isLocationComponentEnabled() {
    return enabled;
  }

  public int getCameraMode() {
    return cameraMode;
  }

  public void setCameraMode(@CameraMode.Mode int cameraMode) {
    setCameraMode(cameraMode, 0, null, null, null, null);
  }

  /**
   * This stub ignores transitionDuration: it moves the camera at once and calls the listener's
   * finished callback before returning, where Mapbox animates the move.
   */
  public void setCameraMode(@CameraMode.Mode int cameraMode, long transitionDuration, Double zoom,
                            Double bearing, Double tilt, OnLocationCameraTransitionListener listener) {
    this.cameraMode = cameraMode;
    if (isTracking() && lastKnownLocation != null) {
      CameraPosition.Builder builder = new CameraPosition.Builder()
        .target(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
      if (zoom != null) {
        builder.zoom(zoom);
      }
      if (bearing != null) {
        builder.bearing(bearing);
      }
      if (tilt != null) {
        builder.tilt(tilt);
      }
      mapboxMap.setCameraPosition(builder.build());
    }
    if (listener != null) {
      listener.onLocationCameraTransitionFinished(cameraMode);
    }
  }

  public int getRenderMode() {
    return renderMode;
  }

  public void setRenderMode(@RenderMode.Mode int renderMode) {
    this.renderMode = renderMode;
  }

  /**
   * This stub only stores the value and animates nothing, unlike Mapbox, which caps the puck's
   * animation at this rate.
   */
  public void setMaxAnimationFps(int maxAnimationFps) {
    this.maxAnimationFps = maxAnimationFps;
  }

  public Location getLastKnownLocation() {
    return lastKnownLocation;
  }

  public void forceLocationUpdate(Location location) {
    lastKnownLocation = location;
    if (location != null && isTracking()) {
      CameraPosition.Builder builder = new CameraPosition.Builder()
        .target(new LatLng(location.getLatitude(), location.getLongitude()));
      if (cameraMode == CameraMode.TRACKING_GPS && location.hasBearing()) {
        builder.bearing(location.getBearing());
      }
      mapboxMap.setCameraPosition(builder.build());
    }
  }

  private boolean isTracking() {
    return cameraMode == CameraMode.TRACKING || cameraMode == CameraMode.TRACKING_COMPASS
      || cameraMode == CameraMode.TRACKING_GPS || cameraMode == CameraMode.TRACKING_GPS_NORTH;
  }
}
