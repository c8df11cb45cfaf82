package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens on this machine for the browser process. Each connection is one channel: it starts with
 * a hello of the channel id and type, the channel is registered and the listeners are told, and
 * then the channel is acknowledged. A closed connection unregisters its channel.
 */
public class IPC {

  private static final Logger logger = LoggerProvider.getBrowserLogger();

  private final ServerSocket serverSocket;
  private final Map<String, Channel> channels = new ConcurrentHashMap<>();
  private final List<IPCChannelListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Listens on a free port of this machine.
   */
  public IPC() throws IOException {
    this(0);
  }

  public IPC(int port) throws IOException {
    serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::accept, "IPC Acceptor");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /**
   * The browser channel of the given id, or null.
   */
  public Channel getChannel(int channelId) {
    return channels.get(key(channelId, ChannelType.BROWSER));
  }

  /**
   * The renderer channel with the same id as the given channel, or null.
   */
  public Channel findRenderChannel(Channel channel) {
    return channels.get(key(channel.getChannelId(), ChannelType.RENDER));
  }

  public void addIPCChannelListener(IPCChannelListener listener) {
    listeners.add(listener);
  }

  public void removeIPCChannelListener(IPCChannelListener listener) {
    listeners.remove(listener);
  }

  public void close() throws IOException {
    serverSocket.close();
    for (Channel channel : channels.values()) {
      channel.close();
    }
  }

  private static String key(int channelId, ChannelType type) {
    return channelId + ":" + type;
  }

  private void accept() {
    while (!serverSocket.isClosed()) {
      try {
        final Socket socket = serverSocket.accept();
        Thread opener = new Thread(() -> open(socket), "IPC Channel Opener");
        opener.setDaemon(true);
        opener.start();
      } catch (IOException e) {
        logger.log(Level.FINE, "IPC stopped accepting", e);
      }
    }
  }

  private void open(Socket socket) {
    try {
      DataInputStream hello = new DataInputStream(socket.getInputStream());
      int channelId = hello.readInt();
      ChannelType type = ChannelType.values()[hello.readInt()];
      final Channel channel = new Channel(socket, channelId, type);
      final String key = key(channelId, type);
      channels.put(key, channel);
      for (IPCChannelListener listener : listeners) {
        listener.onChannelAdded(channel);
      }
      channel.start(() -> {
        channels.remove(key, channel);
        for (IPCChannelListener listener : listeners) {
          listener.onChannelRemoved(channel);
        }
      });
    } catch (IOException | RuntimeException e) {
      logger.log(Level.WARNING, "Unable to open a channel", e);
      try {
        socket.close();
      } catch (IOException ignored) {
        // the connection is dropped either way
      }
    }
  }
}
