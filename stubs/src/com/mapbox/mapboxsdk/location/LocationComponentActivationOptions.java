// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {
  private final Context context;
  private final Style style;
  private final LocationComponentOptions locationComponentOptions;
  private final boolean useDefaultLocationEngine;

  LocationComponentActivationOptions(Builder builder) {
    context = builder.context;
    style = builder.style;
    locationComponentOptions = builder.locationComponentOptions;
    useDefaultLocationEngine = builder.useDefaultLocationEngine;
  }

  public static Builder builder(Context context, Style fullyLoadedMapStyle) {
    return new Builder(context, fullyLoadedMapStyle);
  }

  public Context context() {
    return context;
  }

  public Style style() {
    return style;
  }

  public LocationComponentOptions locationComponentOptions() {
    return locationComponentOptions;
  }

  public boolean useDefaultLocationEngine() {
    return useDefaultLocationEngine;
  }

  public static class Builder {
    private final Context context;
    private final Style style;
    private LocationComponentOptions locationComponentOptions;
    private boolean useDefaultLocationEngine = true;

    Builder(Context context, Style style) {
      this.context = context;
      this.style = style;
    }

    public Builder locationComponentOptions(LocationComponentOptions locationComponentOptions) {
      this.locationComponentOptions = locationComponentOptions;
      return this;
    }

    public Builder useDefaultLocationEngine(boolean useDefaultLocationEngine) {
      this.useDefaultLocationEngine = useDefaultLocationEngine;
      return this;
    }

    /**
     * This stub builds without checking the style, where Mapbox throws if the style is not fully
     * loaded.
     */
    public LocationComponentActivationOptions build() {
      return new LocationComponentActivationOptions(this);
    }
  }
}
