// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), which no registry serves: only the
// members the app calls. It keeps what the app sets and calls its callbacks; it draws no map.
package com.mapbox.mapboxsdk.style.expressions;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A style expression kept as its operator and arguments; toArray() and toString() give the
 * style-spec JSON form, e.g. ["==", ["get", "index"], 1].
 */
public class Expression {
  private final String operator;
  private final Expression[] arguments;

  public Expression(String operator, Expression... arguments) {
    this.operator = operator;
    this.arguments = arguments;
  }

  public String getOperator() {
    return operator;
  }

  public Expression[] getArguments() {
    return arguments;
  }

  public Object[] toArray() {
    List<Object> array = new ArrayList<>();
    array.add(operator);
    if (arguments != null) {
      for (Expression argument : arguments) {
        if (argument instanceof ExpressionLiteral) {
          array.add(((ExpressionLiteral) argument).toValue());
        } else {
          array.add(argument.toArray());
        }
      }
    }
    return array.toArray();
  }

  @Override
  public String toString() {
    return toJson(toArray());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Expression && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  private static String toJson(Object value) {
    if (value instanceof Object[]) {
      StringBuilder builder = new StringBuilder("[");
      Object[] array = (Object[]) value;
      for (int i = 0; i < array.length; i++) {
        if (i > 0) {
          builder.append(", ");
        }
        builder.append(toJson(array[i]));
      }
      return builder.append("]").toString();
    }
    if (value instanceof String) {
      return "\"" + value + "\"";
    }
    return String.valueOf(value);
  }

  public static Expression literal(Number number) {
    return new ExpressionLiteral(number);
  }

  public static Expression literal(String string) {
    return new ExpressionLiteral(string);
  }

  public static Expression literal(boolean bool) {
    return new ExpressionLiteral(bool);
  }

  public static Expression literal(Object object) {
    if (object instanceof Expression) {
      return (Expression) object;
    }
    return new ExpressionLiteral(object);
  }

  public static Expression get(String key) {
    return new Expression("get", literal(key));
  }

  public static Expression eq(Expression compareOne, Expression compareTwo) {
    return new Expression("==", compareOne, compareTwo);
  }

  public static Expression eq(Expression compareOne, String compareTwo) {
    return eq(compareOne, literal(compareTwo));
  }

  public static Expression eq(Expression compareOne, Number compareTwo) {
    return eq(compareOne, literal(compareTwo));
  }

  public static Expression eq(Expression compareOne, boolean compareTwo) {
    return eq(compareOne, literal(compareTwo));
  }

  public static Expression all(Expression... input) {
    return new Expression("all", input);
  }

  public static Expression color(int color) {
    // The channels become an rgba expression, so opaque red gives ["rgba", 255, 0, 0, 1.0]. The
    // SDK instead wraps an rgba(...) colour string in to-color, so the JSON of the two differs.
    return new Expression("rgba", literal(Color.red(color)), literal(Color.green(color)),
      literal(Color.blue(color)), literal(Color.alpha(color) / 255.0f));
  }

  public static Expression rgb(Number red, Number green, Number blue) {
    return new Expression("rgb", literal(red), literal(green), literal(blue));
  }

  public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
    List<Expression> arguments = new ArrayList<>();
    arguments.add(input);
    arguments.add(defaultOutput);
    for (Stop stop : stops) {
      arguments.add(literal(stop.value));
      arguments.add(literal(stop.output));
    }
    return new Expression("step", arguments.toArray(new Expression[0]));
  }

  public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
    List<Expression> arguments = new ArrayList<>();
    arguments.add(interpolation);
    arguments.add(number);
    for (Stop stop : stops) {
      arguments.add(literal(stop.value));
      arguments.add(literal(stop.output));
    }
    return new Expression("interpolate", arguments.toArray(new Expression[0]));
  }

  public static Interpolator linear() {
    return new Interpolator("linear");
  }

  public static Stop stop(Object stop, Object value) {
    return new Stop(stop, value);
  }

  public static class Stop {
    private final Object value;
    private final Object output;

    public Stop(Object value, Object output) {
      this.value = value;
      this.output = output;
    }
  }

  public static class Interpolator extends Expression {
    Interpolator(String operator, Expression... arguments) {
      super(operator, arguments);
    }
  }

  public static class ExpressionLiteral extends Expression {
    private final Object literal;

    public ExpressionLiteral(Object object) {
      super("literal");
      this.literal = object;
    }

    public Object toValue() {
      return literal;
    }

    @Override
    public Object[] toArray() {
      return new Object[] {"literal", literal};
    }

    @Override
    public String toString() {
      return Expression.toJson(literal instanceof Object[] ? new Object[] {"literal", literal} : literal);
    }
  }
}
