// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class PropertyValue<T> {
  public final String name;
  public final T value;

  public PropertyValue(String name, T value) {
    this.name = name;
    this.value = value;
  }

  public boolean isNull() {
    return value == null;
  }

  public boolean isExpression() {
    return value instanceof Expression;
  }

  public Expression getExpression() {
    return isExpression() ? (Expression) value : null;
  }

  public boolean isValue() {
    return !isNull() && !isExpression();
  }

  public T getValue() {
    return isValue() ? value : null;
  }

  @Override
  public String toString() {
    return name + ": " + value;
  }
}
