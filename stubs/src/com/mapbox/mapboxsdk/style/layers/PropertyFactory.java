// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.style.layers;

import android.graphics.Color;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.Locale;

/**
 * Builds the named property values that a layer's setProperties stores by name, so a later value
 * with the same name replaces an earlier one. Each method wraps its argument unchanged in a
 * LayoutPropertyValue or PaintPropertyValue named after the style property. The int colour
 * overloads are the exception: they first turn the packed colour into an rgba string through
 * colorToRgbaString.
 */
public final class PropertyFactory {
  private PropertyFactory() {
  }

  /** Colours are kept as the style spec writes them, e.g. "rgba(255, 0, 0, 1.0)". */
  static String colorToRgbaString(int color) {
    return String.format(Locale.US, "rgba(%d, %d, %d, %s)",
      Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255.0f);
  }

  public static PropertyValue<String> visibility(String value) {
    return new LayoutPropertyValue<>("visibility", value);
  }

  public static PropertyValue<String> lineColor(int value) {
    return new PaintPropertyValue<>("line-color", colorToRgbaString(value));
  }

  public static PropertyValue<Expression> lineColor(Expression expression) {
    return new PaintPropertyValue<>("line-color", expression);
  }

  public static PropertyValue<Float> lineWidth(Float value) {
    return new PaintPropertyValue<>("line-width", value);
  }

  public static PropertyValue<String> lineCap(String value) {
    return new LayoutPropertyValue<>("line-cap", value);
  }

  public static PropertyValue<String> lineJoin(String value) {
    return new LayoutPropertyValue<>("line-join", value);
  }

  public static PropertyValue<Float[]> lineDasharray(Float[] value) {
    return new PaintPropertyValue<>("line-dasharray", value);
  }

  public static PropertyValue<String> textColor(int value) {
    return new PaintPropertyValue<>("text-color", colorToRgbaString(value));
  }

  public static PropertyValue<String> textField(String value) {
    return new LayoutPropertyValue<>("text-field", value);
  }

  public static PropertyValue<String[]> textFont(String[] value) {
    return new LayoutPropertyValue<>("text-font", value);
  }

  public static PropertyValue<Float> textSize(Float value) {
    return new LayoutPropertyValue<>("text-size", value);
  }

  public static PropertyValue<Boolean> textAllowOverlap(Boolean value) {
    return new LayoutPropertyValue<>("text-allow-overlap", value);
  }

  public static PropertyValue<Float> textOpacity(Float value) {
    return new PaintPropertyValue<>("text-opacity", value);
  }

  public static PropertyValue<String> iconImage(String value) {
    return new LayoutPropertyValue<>("icon-image", value);
  }

  public static PropertyValue<Expression> iconRotate(Expression value) {
    return new LayoutPropertyValue<>("icon-rotate", value);
  }

  public static PropertyValue<Float> iconSize(Float value) {
    return new LayoutPropertyValue<>("icon-size", value);
  }

  public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
    return new LayoutPropertyValue<>("icon-allow-overlap", value);
  }

  public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
    return new LayoutPropertyValue<>("icon-ignore-placement", value);
  }

  public static PropertyValue<String> iconRotationAlignment(String value) {
    return new LayoutPropertyValue<>("icon-rotation-alignment", value);
  }

  public static PropertyValue<String> iconTranslateAnchor(String value) {
    return new PaintPropertyValue<>("icon-translate-anchor", value);
  }

  public static PropertyValue<String> symbolPlacement(String value) {
    return new LayoutPropertyValue<>("symbol-placement", value);
  }

  public static PropertyValue<Float> symbolSpacing(Float value) {
    return new LayoutPropertyValue<>("symbol-spacing", value);
  }

  public static PropertyValue<String> circleColor(int value) {
    return new PaintPropertyValue<>("circle-color", colorToRgbaString(value));
  }

  public static PropertyValue<Float> circleRadius(Float value) {
    return new PaintPropertyValue<>("circle-radius", value);
  }

  public static PropertyValue<Float> rasterOpacity(Float value) {
    return new PaintPropertyValue<>("raster-opacity", value);
  }
}
