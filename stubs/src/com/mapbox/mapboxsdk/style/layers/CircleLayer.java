// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {
  public CircleLayer(String layerId, String sourceId) {
    super(layerId, sourceId);
  }

  public CircleLayer withProperties(PropertyValue<?>... properties) {
    setProperties(properties);
    return this;
  }
}
