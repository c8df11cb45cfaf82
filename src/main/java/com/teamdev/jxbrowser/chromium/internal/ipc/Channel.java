package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One TCP connection between the library and the browser process. The same class serves both
 * ends. Each message travels as a request number and the serialized message: 0 for a message that
 * is only sent, a positive number for a posted one, whose answer comes back under the negated
 * number. A reader thread hands each incoming message to the listeners in turn and then writes a
 * posted message back as its answer.
 */
public class Channel {

  private static final Logger logger = LoggerProvider.getBrowserLogger();

  private final Socket socket;
  private final int channelId;
  private final ChannelType type;
  private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Integer, CompletableFuture<Message>> answers = new ConcurrentHashMap<>();
  private final AtomicInteger lastRequest = new AtomicInteger();
  private ObjectOutputStream out;
  private ObjectInputStream in;
  private Runnable onClosed;
  private volatile boolean closed;

  Channel(Socket socket, int channelId, ChannelType type) {
    this.socket = socket;
    this.channelId = channelId;
    this.type = type;
  }

  /**
   * Connects a channel of the given id and type to the IPC listening on this machine's port, as
   * the browser process does, and returns once the IPC has acknowledged it.
   */
  public static Channel connect(int port, int channelId, ChannelType type) throws IOException {
    Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
    DataOutputStream hello = new DataOutputStream(socket.getOutputStream());
    hello.writeInt(channelId);
    hello.writeInt(type.ordinal());
    hello.flush();
    Channel channel = new Channel(socket, channelId, type);
    channel.start(null);
    return channel;
  }

  /**
   * Writes this end's stream header, waits for the other end's, which is the acknowledgement, and
   * starts reading.
   */
  void start(Runnable onClosed) throws IOException {
    this.onClosed = onClosed;
    // Buffered, so the stream header, which is the acknowledgement, leaves only once out is set.
    out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    out.flush();
    in = new ObjectInputStream(socket.getInputStream());
    Thread reader = new Thread(this::read, "Channel " + channelId + " " + type + " Reader");
    reader.setDaemon(true);
    reader.start();
  }

  public int getChannelId() {
    return channelId;
  }

  public ChannelType getType() {
    return type;
  }

  public boolean isClosed() {
    return closed;
  }

  public void addChannelListener(ChannelListener listener) {
    listeners.add(listener);
  }

  public void removeChannelListener(ChannelListener listener) {
    listeners.remove(listener);
  }

  /**
   * Writes the message and returns at once. Does nothing on a closed channel.
   */
  public void send(Message message) {
    write(0, message);
  }

  /**
   * Writes the message and waits for the other end's answer: the same message with its answer
   * fields filled.
   *
   * @throws IllegalStateException when the channel is or becomes closed before the answer.
   */
  @SuppressWarnings("unchecked")
  public <T extends Message> T post(T message) {
    int request = lastRequest.incrementAndGet();
    CompletableFuture<Message> answer = new CompletableFuture<>();
    answers.put(request, answer);
    if (closed) {
      answers.remove(request);
      throw new IllegalStateException("Channel " + channelId + " is closed.");
    }
    write(request, message);
    try {
      return (T) answer.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    } catch (ExecutionException e) {
      throw new IllegalStateException("Channel " + channelId + " is closed.", e.getCause());
    } finally {
      answers.remove(request);
    }
  }

  public void close() {
    try {
      socket.close();
    } catch (IOException e) {
      logger.log(Level.FINE, "Closing channel " + channelId, e);
    }
  }

  private void write(int request, Message message) {
    if (closed) {
      return;
    }
    try {
      synchronized (out) {
        out.writeInt(request);
        out.writeObject(message);
        out.reset();
        out.flush();
      }
    } catch (IOException e) {
      logger.log(Level.FINE, "Writing to channel " + channelId, e);
      close();
    }
  }

  private void read() {
    try {
      while (true) {
        int request = in.readInt();
        Message message = (Message) in.readObject();
        if (request < 0) {
          CompletableFuture<Message> answer = answers.get(-request);
          if (answer != null) {
            answer.complete(message);
          }
          continue;
        }
        for (ChannelListener listener : listeners) {
          try {
            listener.onMessageReceived(message);
          } catch (Exception e) {
            logger.log(Level.SEVERE, "A ChannelListener has thrown exception: ", e);
          }
        }
        if (request > 0) {
          write(-request, message);
        }
      }
    } catch (IOException | ClassNotFoundException e) {
      closed = true;
      close();
      IllegalStateException closedError = new IllegalStateException("Channel closed.");
      answers.values().forEach(answer -> answer.completeExceptionally(closedError));
      if (onClosed != null) {
        onClosed.run();
      }
    }
  }
}
