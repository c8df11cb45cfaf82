package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.internal.PrintDialogModel;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelAdapter;
import com.teamdev.jxbrowser.chromium.javafx.internal.HeavyWeightWidget;
import com.teamdev.jxbrowser.chromium.javafx.internal.LightWeightWidgetView;
import com.teamdev.jxbrowser.chromium.swing.internal.PrintDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

/**
 * Starts the library against the browser-process stand-in: an IPC, the stand-in as a child process
 * on channels 1 and 2, a window with a lightweight view on channel 1 and a heavyweight widget on
 * channel 2, a JavaScript context on channel 1 with a sample Java object, and a button that opens
 * the print dialog. The stand-in reads its commands from this console.
 */
public class Example {

  /**
   * The Java object that the stand-in's post commands call.
   */
  public static class Sample {

    public String greeting = "Hello";

    public String greet(String name) {
      return greeting + ", " + name + "!";
    }
  }

  public static void main(String[] args) throws Exception {
    final IPC ipc = new IPC();
    // Channels 1 and 2, each with its renderer channel. The stand-in listens on a channel before
    // it connects the next one, so all four being added means it listens on all of them.
    final CountDownLatch connected = new CountDownLatch(4);
    ipc.addIPCChannelListener(new IPCChannelAdapter() {
      @Override
      public void onChannelAdded(Channel channel) {
        connected.countDown();
      }
    });
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    final Process standIn = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        "com.teamdev.jxbrowser.chromium.stub.BrowserProcessStandIn",
        String.valueOf(ipc.getPort()), "1", "2").inheritIO().start();
    Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
    connected.await();

    final Channel viewChannel = ipc.getChannel(1);
    final JSContext context = new JSContext(viewChannel, 1, 0, 1, true);
    context.addDisposeListener(event -> System.out.println("JSContext disposed"));
    ipc.addIPCChannelListener(new IPCChannelAdapter() {
      @Override
      public void onChannelRemoved(Channel channel) {
        if (channel == viewChannel) {
          context.dispose();
        }
      }
    });
    System.out.println("createObject() gave object pointer " + context.createObject().objectPtr);
    long sampleId = context.getObjectId(context.getContextPtr(), "sample", new Sample());
    System.out.println("context pointer " + context.getContextPtr() + ", sample object id "
        + sampleId);

    Platform.startup(() -> {
      LightWeightWidgetView view = new LightWeightWidgetView(ipc, viewChannel);
      HeavyWeightWidget widget = new HeavyWeightWidget(ipc, ipc.getChannel(2)) {
      };
      view.setKeyEventsHandler(event -> print("view", event));
      view.setMouseEventsHandler(event -> print("view", event));
      view.setScrollEventsHandler(event -> print("view", event));
      widget.setKeyEventsHandler(event -> print("widget", event));
      widget.setMouseEventsHandler(event -> print("widget", event));
      widget.setScrollEventsHandler(event -> print("widget", event));

      Button print = new Button("Print...");
      print.setOnAction(event -> SwingUtilities.invokeLater(() -> {
        PrintDialogModel model = new PrintDialogModel(PrintJob.DocumentType.HTML);
        PrintDialog dialog = new PrintDialog(null, model);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        System.out.println("print dialog closed: " + model);
      }));
      TabPane tabs = new TabPane(new Tab("Lightweight view", view),
          new Tab("Heavyweight widget", widget));
      Stage stage = new Stage();
      stage.setTitle("Browser view example");
      stage.setScene(new Scene(new BorderPane(tabs, print, null, null, null), 640, 480));
      stage.setOnCloseRequest(event -> System.exit(0));
      stage.show();
    });
  }

  private static boolean print(String node, Event event) {
    System.out.println(node + " got " + event.getEventType());
    return false;
  }
}
