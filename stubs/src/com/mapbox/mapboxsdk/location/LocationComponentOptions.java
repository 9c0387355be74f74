// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
  private final boolean pulseEnabled;

  LocationComponentOptions(boolean pulseEnabled) {
    this.pulseEnabled = pulseEnabled;
  }

  public boolean pulseEnabled() {
    return pulseEnabled;
  }

  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    private boolean pulseEnabled;

    Builder() {
    }

    public Builder pulseEnabled(boolean pulseEnabled) {
      this.pulseEnabled = pulseEnabled;
      return this;
    }

    public LocationComponentOptions build() {
      return new LocationComponentOptions(pulseEnabled);
    }
  }
}
