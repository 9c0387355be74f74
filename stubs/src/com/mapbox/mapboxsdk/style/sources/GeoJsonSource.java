// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the options and the last GeoJSON set on it; querySourceFeatures hands the features back.
 */
public class GeoJsonSource extends Source {
  private final GeoJsonOptions options;
  private FeatureCollection featureCollection = FeatureCollection.fromFeatures(new ArrayList<Feature>());

  public GeoJsonSource(String id) {
    this(id, (FeatureCollection) null, null);
  }

  public GeoJsonSource(String id, FeatureCollection features) {
    this(id, features, null);
  }

  public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
    super(id);
    this.options = options;
    if (features != null) {
      setGeoJson(features);
    }
  }

  public GeoJsonOptions getOptions() {
    return options;
  }

  public void setGeoJson(FeatureCollection featureCollection) {
    this.featureCollection = featureCollection;
  }

  public void setGeoJson(Feature feature) {
    setGeoJson(FeatureCollection.fromFeature(feature));
  }

  public void setGeoJson(Geometry geometry) {
    setGeoJson(FeatureCollection.fromFeature(Feature.fromGeometry(geometry)));
  }

  /** The features last set; the filter is not evaluated by this stand-in. */
  public List<Feature> querySourceFeatures(Expression filter) {
    List<Feature> features = featureCollection.features();
    return features != null ? new ArrayList<>(features) : Collections.<Feature>emptyList();
  }
}
