// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded style: its URI and the sources, layers (in drawing order, bottom first) and images
 * that the app adds.
 */
public class Style {
  private final String uri;
  private final List<Source> sources = new ArrayList<>();
  private final List<Layer> layers = new ArrayList<>();
  private final Map<String, Bitmap> images = new HashMap<>();

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  Style(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }

  public List<Source> getSources() {
    return new ArrayList<>(sources);
  }

  public Source getSource(String id) {
    for (Source source : sources) {
      if (source.getId().equals(id)) {
        return source;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public <T extends Source> T getSourceAs(String sourceId) {
    return (T) getSource(sourceId);
  }

  public void addSource(Source source) {
    sources.add(source);
  }

  public boolean removeSource(String sourceId) {
    return sources.remove(getSource(sourceId));
  }

  public boolean removeSource(Source source) {
    return sources.remove(source);
  }

  public List<Layer> getLayers() {
    return new ArrayList<>(layers);
  }

  public Layer getLayer(String id) {
    for (Layer layer : layers) {
      if (layer.getId().equals(id)) {
        return layer;
      }
    }
    return null;
  }

  public void addLayer(Layer layer) {
    layers.add(layer);
  }

  public void addLayerBelow(Layer layer, String below) {
    int index = layers.indexOf(getLayer(below));
    layers.add(index >= 0 ? index : layers.size(), layer);
  }

  public void addLayerAbove(Layer layer, String above) {
    int index = layers.indexOf(getLayer(above));
    layers.add(index >= 0 ? index + 1 : layers.size(), layer);
  }

  public boolean removeLayer(String layerId) {
    return layers.remove(getLayer(layerId));
  }

  public boolean removeLayer(Layer layer) {
    return layers.remove(layer);
  }

  public void addImage(String name, Bitmap image) {
    addImage(name, image, false);
  }

  public void addImage(String name, Bitmap bitmap, boolean sdf) {
    images.put(name, bitmap);
  }

  public Bitmap getImage(String id) {
    return images.get(id);
  }
}
