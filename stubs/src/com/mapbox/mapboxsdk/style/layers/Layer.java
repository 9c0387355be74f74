// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A style layer: its id, source and source layer, the properties and filter set on it, and its
 * zoom range.
 */
public abstract class Layer {
  private final String id;
  private final String sourceId;
  private String sourceLayer = "";
  private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
  private Expression filter;
  private float minZoom = 0f;
  private float maxZoom = 24f;

  protected Layer(String id, String sourceId) {
    this.id = id;
    this.sourceId = sourceId;
  }

  public String getId() {
    return id;
  }

  public String getSourceId() {
    return sourceId;
  }

  public String getSourceLayer() {
    return sourceLayer;
  }

  public void setSourceLayer(String sourceLayer) {
    this.sourceLayer = sourceLayer;
  }

  public void setProperties(PropertyValue<?>... properties) {
    for (PropertyValue<?> property : properties) {
      this.properties.put(property.name, property);
    }
  }

  @SuppressWarnings("unchecked")
  protected <T> PropertyValue<T> getProperty(String name) {
    PropertyValue<?> property = properties.get(name);
    return property != null ? (PropertyValue<T>) property : new PropertyValue<>(name, null);
  }

  public PropertyValue<String> getVisibility() {
    PropertyValue<String> visibility = getProperty("visibility");
    return visibility.isNull() ? new LayoutPropertyValue<>("visibility", Property.VISIBLE) : visibility;
  }

  public void setFilter(Expression filter) {
    this.filter = filter;
  }

  public Expression getFilter() {
    return filter;
  }

  public float getMinZoom() {
    return minZoom;
  }

  public void setMinZoom(float zoom) {
    minZoom = zoom;
  }

  public float getMaxZoom() {
    return maxZoom;
  }

  public void setMaxZoom(float zoom) {
    maxZoom = zoom;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + id + ", " + sourceId + ", " + properties.values()
      + (filter != null ? ", filter " + filter : "") + ")";
  }
}
