// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.geojson.Geometry;

public class OfflineGeometryRegionDefinition implements OfflineRegionDefinition {
  private final String styleURL;
  private final Geometry geometry;
  private final double minZoom;
  private final double maxZoom;
  private final float pixelRatio;

  public OfflineGeometryRegionDefinition(String styleURL, Geometry geometry, double minZoom, double maxZoom,
                                         float pixelRatio) {
    this.styleURL = styleURL;
    this.geometry = geometry;
    this.minZoom = minZoom;
    this.maxZoom = maxZoom;
    this.pixelRatio = pixelRatio;
  }

  @Override
  public String getStyleURL() {
    return styleURL;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  @Override
  public double getMinZoom() {
    return minZoom;
  }

  @Override
  public double getMaxZoom() {
    return maxZoom;
  }

  @Override
  public float getPixelRatio() {
    return pixelRatio;
  }
}
