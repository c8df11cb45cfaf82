package com.teamdev.jxbrowser.chromium;

/**
 * Turns JavaScript values from the wire into Java values.
 */
public final class JavaValueConverter {

  private JavaValueConverter() {
  }

  /**
   * A number becomes a Double, a boolean a Boolean, a string a String, null and undefined null, a
   * Java object or callback reference the registered object, and a JavaScript object a
   * {@link JSObject}.
   */
  public static Object toJava(final JSValueConverter value, final JSContext context) {
    switch (value.type) {
      case JSValueConverter.NULL:
      case JSValueConverter.UNDEFINED:
        return null;
      case JSValueConverter.NUMBER:
        return Double.valueOf(value.value);
      case JSValueConverter.BOOLEAN:
        return Boolean.valueOf(value.value);
      case JSValueConverter.STRING:
        return value.value;
      case JSValueConverter.JAVA_OBJECT:
      case JSValueConverter.FUNCTION:
        return context.getObject(Long.parseLong(value.value));
      case JSValueConverter.JS_OBJECT:
        return new JSObject(Long.parseLong(value.value), context);
      default:
        throw new IllegalArgumentException("Unknown JavaScript value type: " + value.type);
    }
  }

  public static JSValue toJSValue(final JSValueConverter value, final JSContext context) {
    return new JSValue(toJava(value, context), JSValueConverter.UNDEFINED.equals(value.type));
  }
}
