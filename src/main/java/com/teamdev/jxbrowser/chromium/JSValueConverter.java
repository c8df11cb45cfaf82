package com.teamdev.jxbrowser.chromium;

import java.util.ArrayList;
import java.util.List;

/**
 * One JavaScript value on the wire, the one text format that both ends read: a type letter, a
 * colon and its text ({@code n:2.5}, {@code b:true}, {@code s:text}, {@code j:<Java object id>},
 * {@code f:<callback id>}, {@code o:<JavaScript object pointer>}), or {@code null} or
 * {@code undefined}. An array is its values, each prefixed by its length and a colon
 * ({@code 5:n:2.56:s:text}).
 */
public final class JSValueConverter {

  static final String NULL = "null";
  static final String UNDEFINED = "undefined";
  static final String NUMBER = "n";
  static final String BOOLEAN = "b";
  static final String STRING = "s";
  static final String JAVA_OBJECT = "j";
  static final String FUNCTION = "f";
  static final String JS_OBJECT = "o";

  final String type;
  final String value;

  private JSValueConverter(final String type, final Object value) {
    this.type = type;
    this.value = value == null ? null : value.toString();
  }

  /**
   * The JavaScript form of a number, boolean, string, character, {@link JSObject} or null; null
   * for any other Java value.
   */
  public static JSValueConverter find(final Object object) {
    if (object == null) {
      return new JSValueConverter(NULL, null);
    }
    if (object instanceof Number) {
      return new JSValueConverter(NUMBER, ((Number) object).doubleValue());
    }
    if (object instanceof Boolean) {
      return new JSValueConverter(BOOLEAN, object);
    }
    if (object instanceof String || object instanceof Character) {
      return new JSValueConverter(STRING, object);
    }
    if (object instanceof JSObject) {
      return new JSValueConverter(JS_OBJECT, ((JSObject) object).objectPtr);
    }
    return null;
  }

  /**
   * A reference to the registered Java object of the given id.
   */
  public static JSValueConverter getById(final long objectId) {
    return new JSValueConverter(JAVA_OBJECT, objectId);
  }

  /**
   * A JavaScript function that calls the registered {@link JSFunctionCallback} of the given id.
   */
  public static JSValueConverter asFunction(final long callbackId) {
    return new JSValueConverter(FUNCTION, callbackId);
  }

  public static String serializeArray(final JSValueConverter[] values) {
    final StringBuilder text = new StringBuilder();
    for (final JSValueConverter value : values) {
      final String valueText = value.value == null ? value.type : value.type + ':' + value.value;
      text.append(valueText.length()).append(':').append(valueText);
    }
    return text.toString();
  }

  /**
   * Reads an array of values; null reads as no values.
   */
  public static List<JSValueConverter> parseArray(final String text) {
    final List<JSValueConverter> values = new ArrayList<JSValueConverter>();
    int start = 0;
    while (text != null && start < text.length()) {
      final int colon = text.indexOf(':', start);
      final int end = colon + 1 + Integer.parseInt(text.substring(start, colon));
      final String valueText = text.substring(colon + 1, end);
      final int typeEnd = valueText.indexOf(':');
      values.add(typeEnd < 0 ? new JSValueConverter(valueText, null)
              : new JSValueConverter(valueText.substring(0, typeEnd), valueText.substring(typeEnd + 1)));
      start = end;
    }
    return values;
  }

  /**
   * Reads the one value of an array.
   */
  public static JSValueConverter parse(final String text) {
    return parseArray(text).get(0);
  }
}
