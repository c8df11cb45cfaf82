/*
 * Exercises JSContext over a real IPC connection. Each test gets a fresh IPC, a browser-side
 * channel connected to its port, and the library-side channel caught as it is added; a JSContext
 * is built on that library channel. The browser end answers new-object requests itself. The
 * helpers post invoke, read and update messages from the browser end, and the tests check the
 * answer's return value or error text.
 */
package com.teamdev.jxbrowser.chromium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelAdapter;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.JSNewObjectMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnInvokeJSJavaMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnRequestJSPropertyMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnUpdateJSPropertyMessage;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * JavaScript in the browser process reaching Java objects through a JSContext, over a real IPC.
 */
@Timeout(20)
class JSContextTest {

  /**
   * This is the context pointer used in every message. The fake browser answers createObject with
   * this times 100, so 7 gives 700.
   */
  private static final long CONTEXT = 7;

  private IPC ipc;
  private Channel library;
  private Channel browser;
  private JSContext context;
  /**
   * JUnit makes a new test instance for each method by default, so each test starts with a fresh
   * Plain whose count is 0.
   */
  private final Plain plain = new Plain();

  public static class Plain {
    public int count;
    public String name = "plain";
    int hidden;

    public int add(int a, long b) {
      return a + (int) b;
    }
  }

  public static class Guarded {
    public String secret = "secret";

    @JSAccessible
    public String open() {
      return "open";
    }

    private String open(String reason) {
      return reason;
    }

    public String closed() {
      return "closed";
    }
  }

  @BeforeEach
  void connect() throws Exception {
    ipc = new IPC();
    CompletableFuture<Channel> added = new CompletableFuture<>();
    // The listener is registered before Channel.connect, so the library-side channel's added event
    // cannot fire before anyone is listening for it.
    ipc.addIPCChannelListener(new IPCChannelAdapter() {
      @Override
      public void onChannelAdded(Channel channel) {
        added.complete(channel);
      }
    });
    browser = Channel.connect(ipc.getPort(), 1, ChannelType.BROWSER);
    // Answers new-object requests as the browser process does.
    browser.addChannelListener(message -> {
      if (message instanceof JSNewObjectMessage) {
        JSNewObjectMessage newObject = (JSNewObjectMessage) message;
        // A zero context pointer gets the bad-context error code. Any other pointer p gets object
        // pointer p*100, for example 7 becomes 700.
        if (newObject.contextPtr == 0) {
          newObject.errorCode = ResultCode.JSOBJECT_OPERATION_BADCONTEXT.getCode();
        } else {
          newObject.objectPtr = newObject.contextPtr * 100;
        }
      }
    });
    // This waits up to 5 seconds for the library end of the connection.
    library = added.get(5, TimeUnit.SECONDS);
    context = new JSContext(library, 1, 0, CONTEXT, true);
  }

  @AfterEach
  void close() throws Exception {
    browser.close();
    ipc.close();
  }

  private OnInvokeJSJavaMessage invoke(Object object, String method, Object... args) {
    OnInvokeJSJavaMessage message = new OnInvokeJSJavaMessage();
    message.contextPtr = CONTEXT;
    // getObjectId registers the object under the context with the name "test" and returns the id
    // that the message refers to it by.
    message.javaObjectId = context.getObjectId(CONTEXT, "test", object);
    message.methodName = method;
    // Each argument is turned into its JS wire form by the converter that find picks for its Java
    // type.
    message.parameters = JSValueConverter.serializeArray(
        Arrays.stream(args).map(JSValueConverter::find).toArray(JSValueConverter[]::new));
    return browser.post(message);
  }

  private String write(Object object, String field, Object value) {
    OnUpdateJSPropertyMessage message = new OnUpdateJSPropertyMessage();
    message.contextPtr = CONTEXT;
    message.javaObjectId = context.getObjectId(CONTEXT, "test", object);
    message.propertyName = field;
    message.propertyValue = JSValueConverter.serializeArray(
        new JSValueConverter[]{JSValueConverter.find(value)});
    return browser.post(message).errorMessage;
  }

  private OnRequestJSPropertyMessage read(Object object, String property) {
    OnRequestJSPropertyMessage message = new OnRequestJSPropertyMessage();
    message.contextPtr = CONTEXT;
    message.javaObjectId = context.getObjectId(CONTEXT, "test", object);
    message.propertyName = property;
    return browser.post(message);
  }

  private Object value(String wire) {
    // This parses a returned wire value and converts it back to a Java object within this context.
    return JavaValueConverter.toJava(JSValueConverter.parse(wire), context);
  }

  @Test
  void createsObjectInBrowserProcess() {
    assertEquals(CONTEXT * 100, context.createObject().objectPtr);
    // A context whose pointer is 0 makes the fake browser return the bad-context code, and
    // createObject turns that into IllegalStateException.
    JSContext gone = new JSContext(library, 2, 0, 0, false);
    assertThrows(IllegalStateException.class, gone::createObject);
  }

  @Test
  void callsMethodWithNumbersConvertedToParameterTypes() {
    context.toJSExpression(plain);
    // The two JS numbers arrive as doubles and are converted to add's int and long parameters. The
    // int result 5 comes back as the JS number 5.0.
    OnInvokeJSJavaMessage answer = invoke(plain, "add", 2.0, 3.0);
    assertNull(answer.errorMessage);
    assertEquals(5.0, value(answer.returnValue));
  }

  @Test
  void accessibleObjectRefusesUnannotatedMethodAndField() {
    Guarded guarded = new Guarded();
    // The annotated open() answers, and the unannotated closed() is refused even though it is
    // public.
    assertEquals("open", value(invoke(guarded, "open").returnValue));
    assertEquals("SecurityException: cannot access methods without @JSAccessible annotation.",
        invoke(guarded, "closed").errorMessage);
    OnRequestJSPropertyMessage secret = read(guarded, "secret");
    // A refused field read carries no value, only the error text.
    assertNull(secret.returnValue);
    assertEquals("SecurityException: cannot access field without @JSAccessible annotation.",
        secret.errorMessage);
  }

  @Test
  void exposesArrayLengthAndElements() {
    Object[] array = {"a", "b", "c"};
    // On an array, "length" and an index string such as "1" act as members, giving 3.0 and "b".
    assertEquals(3.0, value(invoke(array, "length").returnValue));
    assertEquals("b", value(invoke(array, "1").returnValue));
  }

  @Test
  void callsFunctionCallback() {
    JSFunctionCallback twice = args -> (Double) args[0] * 2;
    // The callback is reached through the member "call": 4.0 doubled gives 8.0.
    assertEquals(8.0, value(invoke(twice, "call", 4.0).returnValue));
  }

  @Test
  void reportsMissingMethodWithSignature() {
    // The error names the Java types of the given arguments, String and Double, since no add takes
    // them.
    assertEquals("NoSuchMethodException: " + Plain.class.getName()
        + ".add(java.lang.String, java.lang.Double)", invoke(plain, "add", "x", 1.0).errorMessage);
  }

  @Test
  void readsFieldAndReportsMissingProperty() {
    OnRequestJSPropertyMessage answer = read(plain, "name");
    // isField tells the browser that name resolved to a field rather than a method.
    assertTrue(answer.isField);
    assertEquals("plain", value(answer.returnValue));
    assertEquals("Neither public field nor method named 'nope' exists in the "
        + Plain.class.getName() + " Java object.", read(plain, "nope").errorMessage);
  }

  @Test
  void writesIntFieldFromNumberOnlyInItsOwnContext() {
    Plain other = new Plain();
    // A second Plain is registered under context 8. Writing count through context 7 sets plain's
    // count to 7 from the number 7.0 and leaves the other object at 0.
    new JSContext(library, 1, 0, CONTEXT + 1, true).getObjectId(CONTEXT + 1, "test", other);
    assertNull(write(plain, "count", 7.0));
    assertEquals(7, plain.count);
    assertEquals(0, other.count);
  }

  @Test
  void refusesNullIntoPrimitiveAndNonPublicField() {
    // Writing null into an int field is refused. Writing into a field that is not public is
    // refused as well.
    assertEquals("Unable to write null to primitive type field of " + Plain.class.getName()
        + ".count", write(plain, "count", null));
    assertEquals("'hidden' field is not public in object " + Plain.class.getName(),
        write(plain, "hidden", 1.0));
  }

  @Test
  void disposeTellsListenersOnceAndStopsAnswering() {
    AtomicInteger told = new AtomicInteger();
    context.addDisposeListener(event -> told.incrementAndGet());
    context.dispose();
    // The second dispose must not notify the listener again.
    context.dispose();
    assertEquals(1, told.get());
    // After dispose the context still answers, but with neither a return value nor an error, and
    // createObject throws.
    OnInvokeJSJavaMessage answer = invoke(plain, "add", 2.0, 3.0);
    assertNull(answer.returnValue);
    assertNull(answer.errorMessage);
    assertThrows(IllegalStateException.class, context::createObject);
  }
}
