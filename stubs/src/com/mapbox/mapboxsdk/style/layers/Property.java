// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
  public static final String VISIBLE = "visible";
  public static final String NONE = "none";

  public static final String LINE_CAP_ROUND = "round";
  public static final String LINE_JOIN_ROUND = "round";

  public static final String SYMBOL_PLACEMENT_POINT = "point";
  public static final String SYMBOL_PLACEMENT_LINE = "line";

  public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";

  public static final String ICON_TRANSLATE_ANCHOR_MAP = "map";
  public static final String ICON_TRANSLATE_ANCHOR_VIEWPORT = "viewport";

  private Property() {
  }
}
