/*
 * Stand-in for the browser process. The real one is a separate engine program that renders pages;
 * it is not rebuilt here. This small program plays its part of the IPC so that the library's own
 * code runs end to end: it connects the channels, prints every message it receives with its
 * fields, does the engine's part for what it receives, and sends the messages typed on its
 * standard input.
 */
package com.teamdev.jxbrowser.chromium.stub;

import com.teamdev.jxbrowser.chromium.ResultCode;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.JSNewObjectMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Usage: {@code BrowserProcessStandIn <port> <channel id>...}. Commands on standard input:
 * <pre>
 * post &lt;channel id&gt; &lt;MessageSimpleName&gt; field=value...   posts and prints the answer
 * send &lt;channel id&gt; &lt;MessageSimpleName&gt; field=value...   sends without waiting
 * close &lt;channel id&gt;                                          closes that channel
 * </pre>
 * A rectangle field takes {@code x,y,width,height}.
 */
public class BrowserProcessStandIn {

  private static final String MESSAGE_PACKAGE = Message.class.getPackage().getName() + '.';

  private final int port;
  private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
  private final AtomicLong lastObjectPtr = new AtomicLong();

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
}
