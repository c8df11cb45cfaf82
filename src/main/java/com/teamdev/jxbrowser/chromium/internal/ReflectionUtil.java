package com.teamdev.jxbrowser.chromium.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds members by name in a class and its superclasses.
 */
public final class ReflectionUtil {

  private ReflectionUtil() {
  }

  /**
   * A public method with the given name, or null.
   */
  public static Method findPublicMethodByName(final Class<?> clazz, final String name) {
    for (final Method method : clazz.getMethods()) {
      if (method.getName().equals(name)) {
        return method;
      }
    }
    return null;
  }

  /**
   * A public field with the given name, or null.
   */
  public static Field findPublicFieldByName(final Class<?> clazz, final String name) {
    for (final Field field : clazz.getFields()) {
      if (field.getName().equals(name)) {
        return field;
      }
    }
    return null;
  }

  /**
   * A field of any access with the given name, or null.
   */
  public static Field findFieldByName(final Class<?> clazz, final String name) {
    for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
      for (final Field field : type.getDeclaredFields()) {
        if (field.getName().equals(name)) {
          return field;
        }
      }
    }
    return null;
  }
}
