// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Web Mercator with 512-pixel tiles (in dp), north up, around the camera target placed at the
 * centre of the padded viewport.
 */
public class Projection {
  private final MapboxMap mapboxMap;

  Projection(MapboxMap mapboxMap) {
    this.mapboxMap = mapboxMap;
  }

  static double mercatorX(double longitude) {
    return (longitude + 180.0) / 360.0;
  }

  static double mercatorY(double latitude) {
    double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
    return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
  }

  private double worldSize(CameraPosition camera) {
    return 512.0 * Math.pow(2.0, camera.zoom) * mapboxMap.getPixelRatio();
  }

  private PointF center() {
    int[] padding = mapboxMap.getPadding();
    return new PointF(
      padding[0] + (mapboxMap.getWidth() - padding[0] - padding[2]) / 2f,
      padding[1] + (mapboxMap.getHeight() - padding[1] - padding[3]) / 2f);
  }

  public PointF toScreenLocation(LatLng location) {
    CameraPosition camera = mapboxMap.getCameraPosition();
    double world = worldSize(camera);
    PointF center = center();
    return new PointF(
      (float) (center.x + (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * world),
      (float) (center.y + (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * world));
  }

  public LatLng fromScreenLocation(PointF point) {
    CameraPosition camera = mapboxMap.getCameraPosition();
    double world = worldSize(camera);
    PointF center = center();
    double x = mercatorX(camera.target.getLongitude()) + (point.x - center.x) / world;
    double y = mercatorY(camera.target.getLatitude()) + (point.y - center.y) / world;
    double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    return new LatLng(latitude, x * 360.0 - 180.0);
  }
}
