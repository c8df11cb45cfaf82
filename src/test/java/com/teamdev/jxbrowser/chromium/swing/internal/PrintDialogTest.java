/*
 * Opens the Swing print dialog on a PrintDialogModel and checks that it shows the model's values
 * and writes edits back when closed. All dialog work runs on the Swing event thread through onEdt,
 * which rethrows on the test thread anything thrown there, so assertions made inside it fail the
 * test. The dialog's controls are read by private field name through reflection, and its buttons
 * are found by their text in the component tree. The PDF test runs a side thread that approves any
 * file chooser that shows up while Print is handled.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.chromium.PageMargins;
import com.teamdev.jxbrowser.chromium.PrintJob;
import com.teamdev.jxbrowser.chromium.internal.PrintDialogModel;
import com.teamdev.jxbrowser.chromium.internal.PrintDialogModel.CloseStatus;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the print dialog on a model without showing the dialog itself.
 */
class PrintDialogTest {

  @Test
  void showsTheModelAndWritesChangesBack() throws Throwable {
    // Three copies, pages 2 to 5, black and white, landscape; the first block of assertions
    // expects each value in the matching control.
    PrintDialogModel model = new PrintDialogModel(PrintJob.DocumentType.HTML);
    model.setCopies(3);
    model.printPageRanges(2, 5);
    model.setColorMode(false);
    model.setLandscape(true);
    onEdt(() -> {
      PrintDialog dialog = new PrintDialog(null, model);
      assertEquals(3, this.<JSpinner>field(dialog, "copiesSpinner").getValue());
      assertTrue(this.<JRadioButton>field(dialog, "pageRangeRadio").isSelected());
      assertEquals(2, this.<JSpinner>field(dialog, "fromSpinner").getValue());
      assertEquals(5, this.<JSpinner>field(dialog, "toSpinner").getValue());
      assertEquals("Black and White", this.<JComboBox>field(dialog, "colorCombo").getSelectedItem());
      assertEquals("Landscape", this.<JComboBox>field(dialog, "orientationCombo").getSelectedItem());

      // Every control is changed before Print, and the assertions after onEdt read the new values
      // from the model, so the dialog must write them back on Print.
      this.<JSpinner>field(dialog, "copiesSpinner").setValue(4);
      this.<JSpinner>field(dialog, "fromSpinner").setValue(3);
      this.<JSpinner>field(dialog, "toSpinner").setValue(7);
      this.<JComboBox>field(dialog, "colorCombo").setSelectedItem("Color");
      this.<JComboBox>field(dialog, "orientationCombo").setSelectedItem("Portrait");
      model.setPrinterName("Printer"); // a real printer, whatever this machine has
      button(dialog, "Print").doClick();
    });
    assertEquals(4, model.getCopies());
    assertEquals(3, model.getPrintPageRange().getFrom());
    assertEquals(7, model.getPrintPageRange().getTo());
    assertTrue(model.isColorMode());
    assertFalse(model.isLandscape());
    assertEquals(CloseStatus.PRINT, model.getCloseStatus());

    // A fresh dialog on the same model, closed with Cancel, replaces the PRINT close status with
    // CANCEL.
    onEdt(() -> button(new PrintDialog(null, model), "Cancel").doClick());
    assertEquals(CloseStatus.CANCEL, model.getCloseStatus());
  }

  @Test
  void customMarginsSurviveOpeningTheDialog() throws Throwable {
    PrintDialogModel model = new PrintDialogModel(PrintJob.DocumentType.HTML);
    // The arguments are in top, right, bottom, left order, as the joined string shows; building
    // and disposing the dialog must leave them unchanged.
    model.setCustomMargins(10, 20, 30, 40);
    onEdt(() -> new PrintDialog(null, model).dispose());
    PageMargins margins = model.getCustomMargins();
    assertEquals("10 20 30 40", margins.getTop() + " " + margins.getRight() + " "
        + margins.getBottom() + " " + margins.getLeft());
  }

  @Test
  void savingAsPdfAddsTheExtension(@TempDir Path dir) throws Throwable {
    PrintDialogModel model = new PrintDialogModel(PrintJob.DocumentType.PDF);
    model.setPrinterName("Save as PDF");
    // Approves every showing file chooser until the test ends.
    Thread approver = new Thread(() -> {
      while (true) {
        // Looks for a showing dialog whose first content component is a JFileChooser.
        for (Window window : Window.getWindows()) {
          if (window instanceof JDialog && window.isShowing()
              && ((JDialog) window).getContentPane().getComponentCount() > 0
              && ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser) {
            JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
            // Selection and approval run through invokeLater, on the Swing event thread; later
            // rounds of the loop may queue them again while the chooser is still showing.
            SwingUtilities.invokeLater(() -> {
              chooser.setSelectedFile(dir.resolve("report").toFile());
              chooser.approveSelection();
            });
          }
        }
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          // Interrupting the sleep is how the test stops this thread once Print has been handled.
          return;
        }
      }
    });
    approver.start();
    onEdt(() -> button(new PrintDialog(null, model), "Print").doClick());
    approver.interrupt();
    // The chosen file is report, without an extension, and the model is expected to hold
    // report.pdf in the same directory.
    assertEquals(dir.resolve("report.pdf").toString(), model.getPDFFilePath());
    assertEquals(CloseStatus.PRINT, model.getCloseStatus());
  }

  /**
   * Runs the body with invokeAndWait and keeps what it throws, so a failure on the event thread is
   * rethrown here rather than staying on that thread.
   */
  private static void onEdt(Executable body) throws Throwable {
    Throwable[] error = new Throwable[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        body.execute();
      } catch (Throwable t) {
        error[0] = t;
      }
    });
    if (error[0] != null) {
      throw error[0];
    }
  }

  @SuppressWarnings("unchecked")
  private <T> T field(PrintDialog dialog, String name) throws ReflectiveOperationException {
    // getDeclaredField finds only fields declared by PrintDialog itself, not by its superclasses,
    // and throws when no field has that name.
    Field field = PrintDialog.class.getDeclaredField(name);
    field.setAccessible(true);
    return (T) field.get(dialog);
  }

  /**
   * Depth-first search of the component tree for the first JButton with exactly that text,
   * returning null when none matches.
   */
  private static JButton button(Container container, String text) {
    for (Component child : container.getComponents()) {
      if (child instanceof JButton && text.equals(((JButton) child).getText())) {
        return (JButton) child;
      }
      if (child instanceof Container) {
        JButton button = button((Container) child, text);
        if (button != null) {
          return button;
        }
      }
    }
    return null;
  }
}
