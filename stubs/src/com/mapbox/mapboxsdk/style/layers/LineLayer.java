// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
  public LineLayer(String layerId, String sourceId) {
    super(layerId, sourceId);
  }

  public LineLayer withProperties(PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }

  public PropertyValue<String> getLineColor() {
    return getProperty("line-color");
  }

  public PropertyValue<Float> getLineWidth() {
    return getProperty("line-width");
  }

  public PropertyValue<String> getLineCap() {
    return getProperty("line-cap");
  }

  public PropertyValue<String> getLineJoin() {
    return getProperty("line-join");
  }

  public PropertyValue<String> getLineGradient() {
    return getProperty("line-gradient");
  }
}
