/*
 * Stand-in for the browser process. The real one is a separate engine program that renders pages;
 * it is not rebuilt here. This small program plays its part of the IPC so that the library's own
 * code runs end to end: it connects the channels, prints every message it receives with its
 * fields, does the engine's part for what it receives, and sends the messages typed on its
 * standard input.
 */
package com.teamdev.jxbrowser.chromium.stub;

import com.teamdev.jxbrowser.chromium.ResultCode;
import com.teamdev.jxbrowser.chromium.internal.MouseEventType;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardMouseMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.JSNewObjectMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnPaintMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnShowPopupWidgetMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.SetBoundsMessage;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Usage: {@code BrowserProcessStandIn <port> <channel id>...}. Commands on standard input:
 * <pre>
 * post &lt;channel id&gt; &lt;MessageSimpleName&gt; field=value...   posts and prints the answer
 * send &lt;channel id&gt; &lt;MessageSimpleName&gt; field=value...   sends without waiting
 * close &lt;channel id&gt;                                          closes that channel
 * popup &lt;channel id&gt; &lt;popup channel id&gt; x y w h   shows a popup widget
 * </pre>
 * A rectangle field takes {@code x,y,width,height}. Views are painted into shared-memory files:
 * a plain frame on each SetBoundsMessage, a small mark where a forwarded mouse press lands.
 */
public class BrowserProcessStandIn {

  private static final String MESSAGE_PACKAGE = Message.class.getPackage().getName() + '.';

  private final int port;
  private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
  private final AtomicLong lastObjectPtr = new AtomicLong();
  private final Map<Integer, Frame> frames = new ConcurrentHashMap<>();

  BrowserProcessStandIn(int port) {
    this.port = port;
  }

  public static void main(String[] args) throws IOException {
    BrowserProcessStandIn standIn = new BrowserProcessStandIn(Integer.parseInt(args[0]));
    for (int i = 1; i < args.length; i++) {
      standIn.connect(Integer.parseInt(args[i]));
    }
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = input.readLine()) != null; ) {
      try {
        standIn.execute(line.trim());
      } catch (Exception e) {
        System.out.println("error: " + e);
      }
    }
  }

  /**
   * Connects the browser channel of the given id and its renderer channel.
   */
  Channel connect(int channelId) throws IOException {
    Channel channel = Channel.connect(port, channelId, ChannelType.BROWSER);
    channel.addChannelListener(message -> onMessage(channel, message));
    channels.put(channelId, channel);
    Channel render = Channel.connect(port, channelId, ChannelType.RENDER);
    render.addChannelListener(message -> onMessage(render, message));
    System.out.println("connected channel " + channelId);
    return channel;
  }

  private void onMessage(Channel channel, Message message) {
    System.out.println(channel.getChannelId() + " " + channel.getType() + " received "
        + describe(message));
    if (message instanceof JSNewObjectMessage) {
      JSNewObjectMessage newObject = (JSNewObjectMessage) message;
      if (newObject.contextPtr == 0) {
        newObject.errorCode = ResultCode.JSOBJECT_OPERATION_BADCONTEXT.getCode();
      } else {
        newObject.objectPtr = lastObjectPtr.incrementAndGet();
      }
    }
    paint(channel, message);
  }

  /**
   * Paints a plain frame of the new size on SetBoundsMessage and a small mark where a forwarded
   * mouse press lands, and sends an OnPaintMessage for what changed.
   */
  private void paint(Channel channel, Message message) {
    try {
      if (message instanceof SetBoundsMessage) {
        Rectangle bounds = ((SetBoundsMessage) message).bounds;
        paintFrame(channel, bounds.width, bounds.height);
      } else if (message instanceof ForwardMouseMessage
          && ((ForwardMouseMessage) message).eventType == MouseEventType.PRESS.ordinal()) {
        ForwardMouseMessage press = (ForwardMouseMessage) message;
        Frame frame = frames.get(channel.getChannelId());
        if (frame != null) {
          Rectangle mark = new Rectangle(press.x - 2, press.y - 2, 5, 5)
              .intersection(new Rectangle(frame.width, frame.height));
          fill(frame, mark, 0xFF000000);
          sendPaint(channel, frame, mark);
        }
      }
    } catch (IOException e) {
      System.out.println("error: " + e);
    }
  }

  private void paintFrame(Channel channel, int width, int height) throws IOException {
    Frame old = frames.get(channel.getChannelId());
    Path path = old != null ? old.path : Files.createTempFile("frame" + channel.getChannelId(), "");
    path.toFile().deleteOnExit();
    Frame frame = new Frame(path, width, height);
    frames.put(channel.getChannelId(), frame);
    fill(frame, new Rectangle(width, height), 0xFFF0F0F0);
    sendPaint(channel, frame, new Rectangle(width, height));
  }

  /**
   * Fills the rectangle of the frame's file with the colour, given as ARGB: written little-endian,
   * its bytes are in ByteBgraPre order. The file only grows, so a view still reading a larger
   * frame never reads past its end.
   */
  private static void fill(Frame frame, Rectangle rect, int argb) throws IOException {
    try (FileChannel file = FileChannel.open(frame.path, StandardOpenOption.READ,
        StandardOpenOption.WRITE)) {
      long size = Math.max(file.size(), (long) frame.width * frame.height * 4);
      MappedByteBuffer pixels = file.map(FileChannel.MapMode.READ_WRITE, 0, size);
      pixels.order(ByteOrder.LITTLE_ENDIAN);
      for (int y = rect.y; y < rect.y + rect.height; y++) {
        for (int x = rect.x; x < rect.x + rect.width; x++) {
          pixels.putInt((y * frame.width + x) * 4, argb);
        }
      }
    }
  }

  private static void sendPaint(Channel channel, Frame frame, Rectangle rect) {
    OnPaintMessage paint = new OnPaintMessage();
    paint.pid = ProcessHandle.current().pid();
    paint.sharedMemoryCapacity = frame.width * frame.height * 4;
    paint.clientWidth = frame.width;
    paint.clientHeight = frame.height;
    paint.rectX = rect.x;
    paint.rectY = rect.y;
    paint.rectWidth = rect.width;
    paint.rectHeight = rect.height;
    paint.memoryFilePath = frame.path.toString();
    paint.deviceScaleFactor = 1;
    channel.send(paint);
  }

  /**
   * Connects the popup channel, has the view of the channel show it at the bounds (relative to
   * that view) and paints it.
   */
  private void popup(int channelId, int popupId, Rectangle bounds) throws IOException {
    Channel popup = connect(popupId);
    OnShowPopupWidgetMessage message = new OnShowPopupWidgetMessage();
    message.channelId = popupId;
    message.popupBounds = bounds;
    message.deviceScaleFactor = 1;
    channels.get(channelId).post(message);
    paintFrame(popup, bounds.width, bounds.height);
    System.out.println("showed popup " + popupId);
  }

  void execute(String line) throws Exception {
    String[] words = line.split("\\s+");
    switch (words[0]) {
      case "post":
      case "send":
        Channel channel = channels.get(Integer.parseInt(words[1]));
        Message message = (Message) Class.forName(MESSAGE_PACKAGE + words[2])
            .getConstructor().newInstance();
        for (int i = 3; i < words.length; i++) {
          int equals = words[i].indexOf('=');
          setField(message, words[i].substring(0, equals), words[i].substring(equals + 1));
        }
        if (words[0].equals("post")) {
          System.out.println("answer " + describe(channel.post(message)));
        } else {
          channel.send(message);
          System.out.println("sent " + describe(message));
        }
        break;
      case "close":
        channels.remove(Integer.parseInt(words[1])).close();
        System.out.println("closed channel " + words[1]);
        break;
      case "popup":
        popup(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
            new Rectangle(Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                Integer.parseInt(words[5]), Integer.parseInt(words[6])));
        break;
      case "":
        break;
      default:
        System.out.println("unknown command: " + words[0]);
    }
  }

  private static void setField(Message message, String name, String text) throws Exception {
    Field field = message.getClass().getField(name);
    Class<?> type = field.getType();
    Object value;
    if (type == int.class) {
      value = Integer.valueOf(text);
    } else if (type == long.class) {
      value = Long.valueOf(text);
    } else if (type == double.class) {
      value = Double.valueOf(text);
    } else if (type == boolean.class) {
      value = Boolean.valueOf(text);
    } else if (type == char.class) {
      value = text.charAt(0);
    } else if (type == Rectangle.class) {
      String[] parts = text.split(",");
      value = new Rectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
          Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
    } else {
      value = text;
    }
    field.set(message, value);
  }

  static String describe(Message message) {
    StringBuilder text = new StringBuilder(message.getClass().getSimpleName()).append(" {");
    String separator = "";
    for (Field field : message.getClass().getFields()) {
      if (Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      Object value;
      try {
        value = field.get(message);
      } catch (IllegalAccessException e) {
        value = e;
      }
      if (value instanceof byte[]) {
        value = ((byte[]) value).length + " bytes";
      } else if (value instanceof Rectangle) {
        Rectangle r = (Rectangle) value;
        value = r.x + "," + r.y + "," + r.width + "," + r.height;
      }
      text.append(separator).append(field.getName()).append('=').append(value);
      separator = ", ";
    }
    return text.append('}').toString();
  }

  /**
   * A view's frame: the shared-memory file and the size painted in it.
   */
  private static final class Frame {

    final Path path;
    final int width;
    final int height;

    Frame(Path path, int width, int height) {
      this.path = path;
      this.width = width;
      this.height = height;
    }
  }
}
