/*
 * Links one native JavaScript context, identified by a pointer and a frame ID, to a message
 * channel, and keeps a registry of Java objects that script code can reach by numeric ID. Java
 * objects get IDs through getObjectId, or through toJSExpression and wrapObjectAsString, which all
 * call registerObject to fill maps keyed by the same ID. The inner dispatcher listens on the
 * channel, finds the object by ID, and then calls a method, reads a field or writes a field by
 * reflection. It writes the result or error text back into the incoming message. An object whose
 * class has any public @JSAccessible member is restricted to annotated members, while other
 * objects expose all public members. After dispose the listener is detached, the maps are emptied
 * and getChannel throws.
 */
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.DisposeEvent;
import com.teamdev.jxbrowser.chromium.events.DisposeListener;
import com.teamdev.jxbrowser.chromium.internal.EventQueueHelper;
import com.teamdev.jxbrowser.chromium.internal.ReflectionUtil;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.JSNewObjectMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageType;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnInvokeJSJavaMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnRequestJSPropertyMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnUpdateJSPropertyMessage;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents <i>JavaScript</i> context of a frame.
 *
 * <p>
 * With <b>JSContext</b> you can perform the following actions:
 * </p>
 *
 * <ul>
 * <li>Create <b>JavaScript</b> objects;</li>
 * <li>Track <b>JSContext</b> disposing.</li>
 * </ul>
 */
public class JSContext {

  /**
   * Used only to report exceptions thrown by dispose listeners.
   */
  private static final Logger logger = LoggerProvider.getBrowserLogger();
  /**
   * Native handle of the context; it is sent in createObject, matched against each incoming
   * message so the dispatcher handles only its own traffic, and is part of equals and hashCode.
   */
  private final long contextPtr;
  /**
   * Raw frame ID; getFrameId hides it behind -1 for the main frame, while getRawFrameId always
   * returns it.
   */
  private final long frameId;
  private final long worldId;
  private final Channel channel;
  private final boolean isMainFrame;
  private final ChannelListener channelListener;
  /**
   * A copy-on-write list, so adding or removing listeners never disturbs an iteration already in
   * progress.
   */
  private final List<DisposeListener<JSContext>> disposeListeners;
  /**
   * Maps each registered ID to its Java object; all three maps share these IDs and are cleared
   * together on dispose.
   */
  private final Map<Long, Object> objects;
  private final Map<Long, Boolean> objectAccessFlags;
  /**
   * Owner of an ID as a pair of owner context pointer and owner ID string; only getObjectId fills
   * it, and releaseObject and ID reuse depend on it.
   */
  private final Map<Long, Map.Entry<Long, String>> objectOwners;
  /**
   * Set once by dispose and never cleared; getChannel checks it.
   */
  private boolean disposed;
  /**
   * Last ID handed out; registerObject pre-increments it, so IDs start at 1, only grow and are not
   * reset by dispose.
   */
  private long lastObjectId;
  private EventQueueHelper eventQueue;

  /**
   * A null channel is tolerated here, in which case no messages are dispatched to this context.
   */
  JSContext(final Channel channel, final long frameId, final long worldId, final long ptr,
          final boolean isMainFrame) {
    this.channel = channel;
    this.frameId = frameId;
    this.worldId = worldId;
    contextPtr = ptr;
    this.isMainFrame = isMainFrame;
    disposeListeners = new CopyOnWriteArrayList<DisposeListener<JSContext>>();
    objects = new HashMap<Long, Object>();
    objectAccessFlags = new HashMap<Long, Boolean>();
    objectOwners = new HashMap<Long, Map.Entry<Long, String>>();
    channelListener = new ChannelMessageDispatcher();
    // Produces a thread name such as "JSContext[ptr = 42, frameId = 7] Events Thread", so each
    // context's event thread can be told apart.
    eventQueue = new EventQueueHelper(String.format(
            "JSContext[ptr = %d, frameId = %d] Events Thread", contextPtr, this.frameId));
    // The queue is started here and stopped at the end of dispose, so it lives exactly as long as
    // the context.
    eventQueue.initialize();
    if (channel != null) {
      channel.addChannelListener(channelListener);
    }
  }

  /**
   * Recursively checks whether some @JSAccessible annotations are used on
   * public methods or fields of specified class and its super classes.
   *
   * @param clazz The specified <i>Class</i> instance.
   * @return Whether some @JSAccessible annotations are used.
   */
  private static boolean hasAccessibleMember(final Class<?> clazz) {

    // Find methods using @JSAccessible annotation
    for (final Method method : clazz.getDeclaredMethods()) {
      // Only public members count, and getDeclaredMethods leaves inherited methods out, so
      // superclasses are covered by the recursion below.
      if (Modifier.isPublic(method.getModifiers())) {
        if (method.isAnnotationPresent(JSAccessible.class)) {
          return true;
        }
      }
    }

    // Find fields using @JSAccessible annotation
    for (final Field field : clazz.getDeclaredFields()) {
      if (Modifier.isPublic(field.getModifiers())) {
        if (field.isAnnotationPresent(JSAccessible.class)) {
          return true;
        }
      }
    }

    // Recursively check all super classes
    final Class<?> superClass = clazz.getSuperclass();
    // Recursion climbs superclasses until Object, whose superclass is null; implemented interfaces
    // are not visited.
    if (superClass != null) {
      if (hasAccessibleMember(superClass)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Formats a list of method arguments typed as Java classes.
   *
   * @param parameterTypes An array of types for which a signature should be
   * created.
   * @return Formatted method signature.
   */
  private static String formatSignature(final Class<?>[] parameterTypes) {
    // Builds text such as "(java.lang.String, null)" for {String.class, null}, or "()" for a null
    // or empty array; the dispatcher uses it in NoSuchMethodException messages.
    final StringBuilder signature = new StringBuilder();
    signature.append('(');
    if (parameterTypes != null) {
      for (int i = 0; i < parameterTypes.length; i++) {
        if (i > 0) {
          signature.append(", ");
        }
        final Class<?> parameterType = parameterTypes[i];
        signature.append(parameterType == null ? "null" : parameterType.getName());
      }
    }
    signature.append(')');
    return signature.toString();
  }

  /**
   * Returns ID of frame in which this context is created, or -1 for the main
   * frame.
   *
   * @return ID of frame in which this context is created.
   */
  public long getFrameId() {
    // A main-frame context reports -1 even though its raw frame ID is kept for equals and
    // hashCode.
    return isMainFrame ? -1 : frameId;
  }

  final long getRawFrameId() {
    return frameId;
  }

  /**
   * Returns ID of world in which this context is created.
   *
   * @return ID of world in which this context is created.
   */
  public long getWorldId() {
    return worldId;
  }

  /**
   * Creates a new <b>JavaScript</b> object.
   *
   * @return New instance of <b>JSObject</b>.
   * @throws IllegalStateException if this context is not valid or already
   * disposed.
   */
  public JSObject createObject() {
    // getChannel throws IllegalStateException before anything is sent if this context is already
    // disposed.
    final JSNewObjectMessage message = new JSNewObjectMessage();
    message.contextPtr = contextPtr;
    final JSNewObjectMessage response = getChannel().post(
            message);
    // Only the bad-context code is turned into an exception; the response's object pointer is
    // wrapped as is otherwise.
    if (response.errorCode == ResultCode.JSOBJECT_OPERATION_BADCONTEXT.getCode()) {
      throw new IllegalStateException("JSContext is not valid or already disposed.");
    }
    return new JSObject(response.objectPtr, this);
  }

  /**
   * Checks whether this object is disposed.
   *
   * @return Whether this object is disposed.
   */
  public boolean isDisposed() {
    return disposed;
  }

  /**
   * Adds a new <b>DisposeListener&lt;JSContext&gt;</b> to listen to
   * disposing of this <b>JSContext</b>, unless it is already added.
   *
   * @param listener The listener to be added.
   */
  public void addDisposeListener(final DisposeListener<JSContext> listener) {
    // The contains check keeps one registration per listener as judged by its equals, so adding
    // twice still yields one notification.
    if (!disposeListeners.contains(listener)) {
      disposeListeners.add(listener);
    }
  }

  /**
   * Removes a previously added <b>DisposeListener&lt;JSContext&gt;</b>.
   *
   * @param listener The listener to be removed.
   */
  public void removeDisposeListener(final DisposeListener<JSContext> listener) {
    disposeListeners.remove(listener);
  }

  /**
   * Returns currently added <b>DisposeListener&lt;JSContext&gt;</b>
   * instances.
   *
   * @return A copy of the list of added listeners.
   */
  public List<DisposeListener<JSContext>> getDisposeListeners() {
    // Because this is a snapshot, dispose can notify listeners that remove themselves from the
    // list during their callback.
    return new ArrayList<DisposeListener<JSContext>>(disposeListeners);
  }

  final EventQueueHelper getEventQueue() {
    return eventQueue;
  }

  /**
   * Repeated calls do nothing after the first. The flag is set first, so any channel access from a
   * listener fails fast, and the channel listener is removed before the maps are cleared, so no
   * message can look up an object mid-teardown.
   */
  final void dispose() {
    if (isDisposed()) {
      return;
    }
    disposed = true;
    if (channel != null) {
      channel.removeChannelListener(channelListener);
    }
    objects.clear();
    objectAccessFlags.clear();
    objectOwners.clear();
    final DisposeEvent<JSContext> disposeEvent = new DisposeEvent<JSContext>(
            this);
    // Iterates a snapshot; an exception from one listener is logged and the remaining listeners
    // are still notified.
    for (final DisposeListener<JSContext> disposeListener : getDisposeListeners()) {
      try {
        disposeListener.onDisposed(disposeEvent);
      } catch (Exception ex) {
        logger.log(Level.SEVERE,
                "Unexpected exception in DisposeListener<JSContext>.onDisposed() event.", ex);
      }
    }
    // The event queue is stopped only after every listener has run.
    eventQueue.uninitialize();
  }

  final long getContextPtr() {
    return contextPtr;
  }

  /**
   * Single guard for all channel use inside this class and the objects that hold this context.
   */
  final Channel getChannel() {
    if (isDisposed()) {
      throw new IllegalStateException("JSContext is already disposed.");
    }
    return channel;
  }

  /**
   * Reuses an ID when an equal object is already registered for the same owner pair; otherwise
   * registers the object again. Example: object A first seen for owner (10, "x") gets ID 3, a
   * second call with (10, "x") returns 3, and a call with (11, "x") gives A a new ID 4. Objects
   * registered through wrapObjectAsString have no owner entry and never match here.
   */
  final long getObjectId(final long ownerContextPtr, final String ownerId, final Object object) {

    // Search existing link between Java object and ID of JavaScript object
    for (final Map.Entry<Long, Object> objectEntry : objects.entrySet()) {
      if (objectEntry.getValue().equals(object)) {
        final Long actualObjectId = objectEntry.getKey();
        final Map.Entry<Long, String> ownerEntry = objectOwners.get(actualObjectId);
        if (ownerEntry != null && ownerEntry.getKey().equals(ownerContextPtr)
                && ownerEntry.getValue().equals(ownerId)) {
          return actualObjectId;
        }
      }
    }

    // Register Java object and assign new unique ID
    final boolean isAccessible = isAccessibleObject(object);
    final long newObjectId = registerObject(object, isAccessible);
    objectOwners.put(newObjectId, new AbstractMap.SimpleEntry<Long, String>(ownerContextPtr, ownerId));
    return newObjectId;
  }

  /**
   * Removes at most one registration, the first one found for the owner pair in HashMap order,
   * from all three maps. The method returns right after the removals, so the map is never iterated
   * again after being changed, and it returns false when no ID has that owner.
   */
  final boolean releaseObject(final long ownerContextPtr, final String ownerId) {
    for (final Map.Entry<Long, Map.Entry<Long, String>> ownerEntry : objectOwners.entrySet()) {
      final Map.Entry<Long, String> owner = ownerEntry.getValue();
      if (owner.getKey().equals(ownerContextPtr) && owner.getValue().equals(ownerId)) {
        objects.remove(ownerEntry.getKey());
        objectAccessFlags.remove(ownerEntry.getKey());
        objectOwners.remove(ownerEntry.getKey());
        return true;
      }
    }
    return false;
  }

  private long registerObject(final Object object, final boolean isAccessible) {
    // Pre-increment makes the first ID 1, so 0 is never assigned.
    final long objectId = ++lastObjectId;
    objects.put(objectId, object);
    objectAccessFlags.put(objectId, isAccessible);
    return objectId;
  }

  /**
   * A null object is treated as unrestricted.
   */
  private static boolean isAccessibleObject(final Object object) {
    return object != null && hasAccessibleMember(object.getClass());
  }

  /**
   * Lets the dispatcher skip Object.getClass, so a script call named getClass never reaches it;
   * other methods named getClass are not affected.
   */
  private static boolean isObjectGetClass(final Method method) {
    return method.getDeclaringClass().equals(Object.class)
            && "getClass".equals(method.getName());
  }

  /**
   * Unboxes the stored flag; callers first confirm through getObject that the ID is registered.
   */
  private boolean isObjectAccessible(final long objectId) {
    return objectAccessFlags.get(objectId);
  }

  final Object getObject(final long objectId) {
    return objects.get(objectId);
  }

  /**
   * Identity rests on the context pointer and the raw frame ID only; world ID and the main-frame
   * flag are ignored.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof JSContext)) {
      return false;
    }
    final JSContext jsContext = (JSContext) obj;
    if (contextPtr != jsContext.contextPtr) {
      return false;
    }
    if (frameId == jsContext.frameId) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each long into an int the usual way, using the same two fields as equals, so equal
    // contexts hash alike.
    int result = (int) (contextPtr ^ (contextPtr >>> 32));
    result = 31 * result + (int) (frameId ^ (frameId >>> 32));
    return result;
  }

  /**
   * The access restriction of the serialized value comes from the object's own class.
   */
  final String toJSExpression(final Object object) {
    return wrapObjectAsString(object, isAccessibleObject(object));
  }

  /**
   * Values that JSValueConverter.find cannot represent directly are registered and referenced by
   * ID. asAccessible lets a method result inherit its source object's restriction: a plain object
   * returned from a restricted object is registered as restricted, so its unannotated members stay
   * blocked. Each call registers a new ID, even for an object already in the map.
   */
  private String wrapObjectAsString(final Object object, final boolean asAccessible) {
    JSValueConverter value = JSValueConverter.find(object);
    if (value == null) {
      final boolean isAccessible = isAccessibleObject(object) || asAccessible;
      final long objectId = registerObject(object, isAccessible);
      value = JSValueConverter.getById(objectId);
      // A JSFunctionCallback is referenced as a function rather than a plain object, so script
      // code can call it directly.
      if (object instanceof JSFunctionCallback) {
        value = JSValueConverter.asFunction(objectId);
      }
    }
    // The expression is always a serialized one-element array.
    return JSValueConverter.serializeArray(new JSValueConverter[]{value});
  }

  /**
   * Channel message dispatcher is responsible for dispatching messages that
   * access Java objects of this context.
   */
  final class ChannelMessageDispatcher implements ChannelListener {

    /**
     * Results are written into fields of the incoming message (returnValue, errorMessage, isField)
     * rather than returned. Each branch also compares the message's context pointer with this one,
     * so a channel shared by several contexts only reaches the right dispatcher.
     */
    @Override
    public final void onMessageReceived(final Message message) {
      final MessageType type = message.getType();

      // Handles a script call of a Java method, an array element or length, or a function
      // callback.
      if (type.equals(MessageType.OnInvokeJSJavaEvent)
              && contextPtr == ((OnInvokeJSJavaMessage) message).contextPtr) {
        final OnInvokeJSJavaMessage invokeJSJavaMessage = (OnInvokeJSJavaMessage) message;
        final long javaObjectId = invokeJSJavaMessage.javaObjectId;
        final Object javaObject = getObject(javaObjectId);
        // An ID that was never registered, or was released or cleared by dispose, resolves to null
        // here.
        if (javaObject == null) {
          invokeJSJavaMessage.errorMessage
                  = "No Java objects are associated with the given JavaScript property.";
          return;
        }
        final boolean isAccessible = isObjectAccessible(javaObjectId);
        try {
          // Arguments arrive as one serialized array and are converted to Java values against this
          // context.
          final List<JSValueConverter> arguments = JSValueConverter.parseArray(
                  invokeJSJavaMessage.parameters);
          final Object[] javaArguments = new Object[arguments.size()];
          for (int i = 0; i < arguments.size(); i++) {
            javaArguments[i] = JavaValueConverter.toJava(
                    arguments.get(i), JSContext.this);
          }

          // Java arrays expose their 'length' and their elements by index.
          if (javaObject instanceof Object[]) {
            // Here the method name holds either "length" or an index: "2" returns array[2], and
            // "length" returns array.length as an Integer. A non-numeric or out-of-range name
            // throws and is reported by the generic catch below. Primitive arrays are not Object[]
            // and fall through to reflection.
            final Object[] array = (Object[]) javaObject;
            final String propertyName = invokeJSJavaMessage.methodName;
            if (!"length".equals(propertyName)) {
              invokeJSJavaMessage.returnValue = toJSExpression(array[Integer.valueOf(
                      propertyName).intValue()]);
              return;
            } else {
              invokeJSJavaMessage.returnValue = toJSExpression(Integer.valueOf(
                      array.length));
              return;
            }
          } else {
            // A callback is invoked with all converted arguments whatever method name was sent,
            // and its result is serialized with its own class's accessibility.
            if (javaObject instanceof JSFunctionCallback) {
              final Object callbackResult = ((JSFunctionCallback) javaObject).invoke(javaArguments);
              invokeJSJavaMessage.returnValue = toJSExpression(
                      callbackResult);
              return;
            }
          }

          // Detect parameter types required for method invoking
          Class[] parameterTypes = new Class[javaArguments.length];
          for (int i = 0; i < javaArguments.length; i++) {
            final Object argument = javaArguments[i];
            parameterTypes[i] = argument != null ? argument.getClass() : Object.class;
          }
          final String methodName = invokeJSJavaMessage.methodName;
          boolean nonPublicMethodFound = false;
          final Class<?> clazz = javaObject.getClass();
          // Gathers declared methods of the class and every superclass, including non-public ones,
          // so a non-public match can be reported; interface default methods are not gathered.
          // HashSet order means that when several overloads fit, which one is tried first is not
          // fixed.
          final Set<Method> methods = new HashSet<Method>(Arrays.asList(clazz.getDeclaredMethods()));
          Class<?> superClass = clazz;
          while ((superClass = superClass.getSuperclass()) != null) {
            methods.addAll(Arrays.asList(superClass.getDeclaredMethods()));
          }
          final Iterator<Method> iterator = methods.iterator();
          while (iterator.hasNext()) {
            final Method method = iterator.next();
            // Public methods with the requested name are tried; a same-named non-public one only
            // sets the flag.
            if (methodName.equals(method.getName()) && !isObjectGetClass(method)) {
              if (Modifier.isPublic(method.getModifiers())) {
                // Try to invoke method only with the following requirements:
                // 1) number of formal parameters is equal to number of actual parameters
                final Class[] methodFormalParameters = method.getParameterTypes();
                // Only overloads with the same number of parameters as arguments are considered.
                if (methodFormalParameters.length == parameterTypes.length) {
                  // 2) check formal methods parameters types and try to convert
                  // some supported types
                  final List<Object> convertedParameters = new ArrayList<Object>();
                  final List<Class> convertedParameterTypes = new ArrayList<Class>();
                  // An argument that cannot be converted to the formal type adds nothing to the
                  // converted list, so its length falls short and the check after the loop rejects
                  // this overload.
                  for (int i = 0; i < methodFormalParameters.length; i++) {
                    final Object parameter = javaArguments[i];
                    final Class actualParameterType = methodFormalParameters[i];
                    // Perform conversion of actual parameters to formal parameters type
                    // when signature does't match immediately.
                    if (parameter == null) {
                      convertedParameters.add(null);
                    } else {

                      // Check formal types

                      // Parameter already matches the formal type.
                      if (actualParameterType.isInstance(parameter)) {
                        convertedParameters.add(parameter);
                      } // Number-typed parameter
                      // Autoboxing
                      else if (parameter instanceof Number) {
                        if (actualParameterType.equals(Byte.class)
                                || actualParameterType.equals(byte.class)) {
                          convertedParameters.add(Byte.valueOf(((Number) parameter).byteValue()));
                        } else if (actualParameterType.equals(Short.class)
                                || actualParameterType.equals(short.class)) {
                          convertedParameters.add(Short.valueOf(((Number) parameter).shortValue()));
                        } else if (actualParameterType.equals(Integer.class)
                                || actualParameterType.equals(int.class)) {
                          convertedParameters.add(Integer.valueOf(((Number) parameter).intValue()));
                        } else if (actualParameterType.equals(Long.class)
                                || actualParameterType.equals(long.class)) {
                          convertedParameters.add(Long.valueOf(((Number) parameter).longValue()));
                        } else if (actualParameterType.equals(Float.class)
                                || actualParameterType.equals(float.class)) {
                          convertedParameters.add(Float.valueOf(((Number) parameter).floatValue()));
                        } else if (actualParameterType.equals(Double.class)
                                || actualParameterType.equals(double.class)) {
                          convertedParameters.add(Double.valueOf(((Number) parameter).doubleValue()));
                        } else if (actualParameterType.equals(Number.class)) {
                          convertedParameters.add(parameter);
                        }
                      } // Boolean-typed parameter
                      else if (parameter instanceof Boolean) {
                        // A Boolean only fits a Boolean or boolean formal here; an Object formal
                        // was already accepted by the isInstance test above.
                        if (actualParameterType.equals(Boolean.class)
                                || actualParameterType.equals(boolean.class)) {
                          convertedParameters.add(parameter);
                        }
                      } // String-typed parameter
                      else if (parameter instanceof String) {
                        // Char-typed parameter receives the first character of
                        // a non-empty string.
                        if ((actualParameterType.equals(Character.class)
                                || actualParameterType.equals(char.class)) && !((String) parameter).
                                isEmpty()) {
                          // "abc" passed to a char parameter becomes 'a'; an empty string is not
                          // converted and so rejects this overload.
                          final char[] chars = ((String) parameter).toCharArray();
                          convertedParameters.add(Character.valueOf(chars[0]));
                        }

                        // String-typed parameter or Object-typed can handle string
                        // parameter.
                        if (actualParameterType.equals(String.class)
                                || actualParameterType.equals(Object.class)) {
                          convertedParameters.add(parameter);
                        }
                      }
                    }
                    // A formal type is recorded for every position, so the converted values list
                    // alone decides whether the overload fits.
                    convertedParameterTypes.add(actualParameterType);
                  }

                  // Feed back converted parameters and their types
                  if (convertedParameters.size() == javaArguments.length
                          && convertedParameterTypes.size() == parameterTypes.length) {
                    // The overwritten arguments are used only for this overload, since this block
                    // always returns.
                    for (int i = 0; i < javaArguments.length; i++) {
                      javaArguments[i] = convertedParameters.get(i);
                    }
                    for (int i = 0; i < parameterTypes.length; i++) {
                      parameterTypes[i] = convertedParameterTypes.get(i);
                    }

                    // Only when all these conditions are followed, we can try to
                    // invoke actual method.
                    if (!isAccessible || method.isAnnotationPresent(
                            JSAccessible.class)) {
                      // An exception thrown by the target method arrives wrapped in
                      // InvocationTargetException and is reported through its cause's message.
                      final Object result = method.invoke(javaObject, javaArguments);
                      // Void methods leave returnValue unset; other results are wrapped with the
                      // source object's restriction passed on.
                      if (!method.getReturnType().equals(
                              Void.TYPE)) {
                        invokeJSJavaMessage.returnValue = wrapObjectAsString(result, isAccessible);
                      }
                    } else {
                      invokeJSJavaMessage.errorMessage
                              = "SecurityException: cannot access methods without @JSAccessible annotation.";
                    }
                    // Stops at the first overload whose arguments all convert, whether it was
                    // invoked or refused.
                    return;
                  }
                }
              } else {
                nonPublicMethodFound = true;
              }
            }
          }
          // A non-public method is reported only when no public overload of that name fit.
          if (nonPublicMethodFound) {
            throw new IllegalAccessException("Call to non-public method is not supported");
          }

          // no methods found for dispatching
          throw new NoSuchMethodException(clazz.getName() + '.' + methodName + formatSignature(
                  parameterTypes));
        } // Trying to reflect exceptions into JavaScript
        catch (NoSuchMethodException exception) {
          // Each caught exception becomes error text for the script side instead of propagating
          // into the channel; the last catch also covers conversion and array-index failures.
          invokeJSJavaMessage.errorMessage = "NoSuchMethodException: " + exception.
                  getMessage();
        } catch (IllegalAccessException exception) {
          invokeJSJavaMessage.errorMessage = "IllegalAccessException: " + exception.
                  getMessage();
        } catch (InvocationTargetException exception) {
          final Throwable cause = exception.getCause();
          invokeJSJavaMessage.errorMessage = "InvocationTargetException: "
                  + (cause != null ? cause.getMessage() : exception.getMessage());
        } catch (Exception exception) {
          invokeJSJavaMessage.errorMessage = exception.getClass().getName() + ": " + exception.
                  getMessage();
        }
        return;
      }
      // Handles a script read of a property on a registered Java object.
      if (type.equals(MessageType.OnRequestJSProperty)) {
        final OnRequestJSPropertyMessage onRequestJSPropertyMessage
                = (OnRequestJSPropertyMessage) message;
        if (contextPtr == onRequestJSPropertyMessage.contextPtr) {

          // Searching for requested property within this object
          final Object javaObject = getObject(onRequestJSPropertyMessage.javaObjectId);
          final String fieldName = onRequestJSPropertyMessage.propertyName;
          if (javaObject == null) {
            onRequestJSPropertyMessage.errorMessage
                    = "No Java objects are associated with the given JavaScript property.";
            return;
          }
          // An empty property name is rejected before any reflection lookup.
          if (fieldName.isEmpty()) {
            onRequestJSPropertyMessage.errorMessage
                    = "Looking for field without providing expected field name.";
            return;
          }

          // Given property can be represented by field or method
          // 1) search for method
          // 2) search for field and return its value
          // 3) if nothing - return fail condition
          final Class<?> javaObjectClass = javaObject.getClass();

          // Special condition when we try to access array length property.
          if (javaObjectClass.isArray() && fieldName.equals("length")) {

          } else {
            // A field is looked up only when no public method has that name, so a method takes
            // precedence over a same-named field.
            if (ReflectionUtil.findPublicMethodByName(javaObjectClass, fieldName) == null) {
              final Field field = ReflectionUtil.findPublicFieldByName(javaObjectClass, fieldName);
              if (field != null) {

                // Java's field represents JavaScript's property
                if (isObjectAccessible(onRequestJSPropertyMessage.javaObjectId)
                        && !field.isAnnotationPresent(JSAccessible.class)) {
                  onRequestJSPropertyMessage.errorMessage = "SecurityException: cannot access field without @JSAccessible annotation.";
                  return;
                }
                try {
                  // Return field value
                  final Object fieldValue = field.get(javaObject);
                  // isField tells the receiver that the property resolved to a field value rather
                  // than a method.
                  onRequestJSPropertyMessage.isField = true;
                  // Unlike method results, a field value is serialized with its own class's
                  // accessibility, not the source object's.
                  onRequestJSPropertyMessage.returnValue = toJSExpression(
                          fieldValue);
                  return;
                } catch (IllegalAccessException exc) {
                  onRequestJSPropertyMessage.errorMessage
                          = "Unable to read field value of " + javaObjectClass.getName() + '.'
                          + field.getName() + " due to " + exc.getLocalizedMessage();
                  return;
                }
              } else {
                // Reached when the name matches neither a public method nor a public field.
                onRequestJSPropertyMessage.errorMessage
                        = "Neither public field nor method named '" + fieldName + "' exists in the "
                        + javaObjectClass.getName() + " Java object.";
                return;
              }
            }
          }
        }
      } else {
        // Handles a script write to a property on a registered Java object.
        if (type.equals(MessageType.OnUpdateJSProperty)
                && contextPtr == ((OnUpdateJSPropertyMessage) message).contextPtr) {
          final OnUpdateJSPropertyMessage onUpdateJSPropertyMessage
                  = (OnUpdateJSPropertyMessage) message;
          final long objectId = onUpdateJSPropertyMessage.javaObjectId;
          final Object object = getObject(objectId);
          final String fieldName = onUpdateJSPropertyMessage.propertyName;
          final String errorStringPrefix;
          if (object == null) {
            onUpdateJSPropertyMessage.errorMessage
                    = "No Java objects are associated with the given JavaScript property.";
            return;
          }
          if (fieldName.isEmpty()) {
            onUpdateJSPropertyMessage.errorMessage
                    = "Looking for field without providing expected field name.";
            return;
          }

          // Searching for requested property
          final Class<?> objectClass = object.getClass();
          // A non-public field found here is rejected below with its own message instead of a
          // generic not-found error.
          final Field field = ReflectionUtil.findFieldByName(objectClass, fieldName);
          if (field != null) {

            if (!Modifier.isPublic(field.getModifiers())) {
              onUpdateJSPropertyMessage.errorMessage = "'" + fieldName
                      + "' field is not public in object " + objectClass.getName();
              return;
            }

            // Check whether JavaScript code is able to update property of
            // corresponding Java object.
            if (isObjectAccessible(objectId) && !field.isAnnotationPresent(JSAccessible.class)) {
              onUpdateJSPropertyMessage.errorMessage = "SecurityException: cannot access field without @JSAccessible annotation.";
            } else {
              // Try to update field
              errorStringPrefix = "Unable to write " + onUpdateJSPropertyMessage.
                      propertyValue + " value to field of " + object.getClass().getName() + '.'
                      + field.getName() + ". Type conversion not supported.";
              try {
                final Object fieldValue;
                // The raw converter value feeds the generic conversion, while the JSValue view
                // gives typed access to numbers.
                final JSValueConverter value = JSValueConverter.parse(onUpdateJSPropertyMessage.
                        propertyValue);
                final Class<?> fieldType = field.getType();
                final JSValue jsValue = JavaValueConverter.toJSValue(value, JSContext.this);

                // Numeric fields take the JavaScript number converted to their type
                if (!(jsValue.isNull()
                        || jsValue.isUndefined())) {
                  // Field of long type
                  if (fieldType.equals(Long.TYPE) || fieldType.equals(Long.class)) {
                    fieldValue = Long.valueOf(jsValue.asNumber().getLong());
                  } else {
                    // Field of integer type
                    if (fieldType.equals(Integer.TYPE)
                            || fieldType.equals(Integer.class)) {
                      fieldValue = Integer.valueOf(jsValue.asNumber().getInteger());
                    } else {
                      // Field of byte type
                      if (fieldType.equals(Byte.TYPE)
                              || fieldType.equals(Byte.class)) {
                        fieldValue = Byte.valueOf(jsValue.asNumber().getByte());
                      } else {
                        // Field of short type
                        if (fieldType.equals(Short.TYPE)
                                || fieldType.equals(Short.class)) {
                          fieldValue = Short.valueOf(jsValue.asNumber().getShort());
                        } else {
                          // Field of float type
                          if (fieldType.equals(Float.TYPE)
                                  || fieldType.equals(Float.class)) {
                            fieldValue = Float.valueOf(jsValue.asNumber().getFloat());
                          } else {
                            fieldValue = JavaValueConverter.toJava(value, JSContext.this);
                          }
                        }
                      }
                    }
                  }
                } else {
                  // Null and undefined always go through the generic conversion, whatever the
                  // field type.
                  fieldValue = JavaValueConverter.toJava(value, JSContext.this);
                }

                // A null result cannot go into a primitive field, so it is reported instead of
                // being handed to Field.set.
                if (fieldValue == null && field.getType().isPrimitive()) {
                  onUpdateJSPropertyMessage.errorMessage
                          = "Unable to write null to primitive type field of " + object.getClass().
                          getName() + '.' + field.getName();
                } else {
                  // Field.set throws IllegalArgumentException when the value does not fit the
                  // field type, which is caught below.
                  field.set(object, fieldValue);
                }
              } catch (IllegalAccessException e) {
                onUpdateJSPropertyMessage.errorMessage = "IllegalAccessException: Unable to write "
                        + onUpdateJSPropertyMessage.propertyValue + " value to field of " + object.
                        getClass().
                        getName() + '.' + field.getName() + " due to " + e.getLocalizedMessage();
              } catch (IllegalStateException e) {
                onUpdateJSPropertyMessage.errorMessage = errorStringPrefix + e.
                        getLocalizedMessage();
              } catch (IllegalArgumentException e) {
                onUpdateJSPropertyMessage.errorMessage = errorStringPrefix + e.
                        getLocalizedMessage();
              }
            }
          } else {
            // When no field exists, a same-named public method gets a clearer error than the plain
            // not-found message.
            if (ReflectionUtil.findPublicMethodByName(objectClass, fieldName) != null) {
              onUpdateJSPropertyMessage.errorMessage = String.format(
                      "No public field named '%1$s' is found in object " + objectClass.getName()
                      + ". '%1$s' is method and cannot be set.",
                      fieldName);
            } else {
              onUpdateJSPropertyMessage.errorMessage
                      = "NoSuchFieldException: No public field named '" + fieldName
                      + "' is found in object " + objectClass.getName();
            }
          }
        }
      }
    }
  }
}
