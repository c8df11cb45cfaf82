/*
 * Builds a modal Swing print-settings dialog whose controls read from and write to a shared
 * PrintDialogModel. The constructor lays out a two-column grid of labels and controls, and
 * attaches a listener to each control that pushes every change straight into the model. Only after
 * all controls and listeners exist does it seed the controls from the model, so the seeding can
 * fire those listeners and write the values back. When the model's document type is PDF, the
 * layout, margins and three page options are left out, and their fields stay null. Print and
 * Cancel each record a close status on the model and dispose the dialog.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.PageMargins;
import com.teamdev.jxbrowser.chromium.PageRange;
import com.teamdev.jxbrowser.chromium.PaperSize;
import com.teamdev.jxbrowser.chromium.PrintJob;
import com.teamdev.jxbrowser.chromium.internal.Environment;
import com.teamdev.jxbrowser.chromium.internal.ExtensionFilter;
import com.teamdev.jxbrowser.chromium.internal.PrintDialogModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds no result of its own: the settings live in the model, and the caller reads the model's
 * close status after the modal dialog returns.
 */
public class PrintDialog extends JDialog {

  /**
   * Shared by every listener below and used for both the initial values and every later change.
   */
  private final PrintDialogModel model;

  /**
   * Gap in pixels used for label insets, struts and the margin grid: 0 on Mac and 8 elsewhere.
   */
  private final int margin;
  /**
   * Fixed at construction, and it decides which controls exist. The fields for orientation,
   * headers and footers, background graphics, selection only, margins and the four margin spinners
   * are created only when this is false.
   */
  private final boolean pdfMode;

  private JComboBox printerCombo;
  private JComboBox orientationCombo;
  private JComboBox colorCombo;
  private JComboBox paperSizeCombo;
  private JSpinner copiesSpinner;
  private JRadioButton allPagesRadio;
  private JRadioButton pageRangeRadio;
  private JSpinner fromSpinner;
  private JSpinner toSpinner;
  private JCheckBox headersFootersCheckBox;
  private JCheckBox backgroundGraphicsCheckBox;
  private JCheckBox selectionOnlyCheckBox;
  private JCheckBox twoSidedCheckBox;
  private JComboBox marginsCombo;
  private JSpinner topSpinner;
  private JSpinner leftSpinner;
  private JSpinner rightSpinner;
  private JSpinner bottomSpinner;

  public PrintDialog(Window owner, final PrintDialogModel model) {
    super(owner);
    this.model = model;

    // On Mac every strut and inset built from margin collapses to zero, so the rows sit flush.
    margin = Environment.isMac() ? 0 : 8;
    pdfMode = model.getDocumentType() == PrintJob.DocumentType.PDF;

    setTitle("Print");
    // Modal, so showing the dialog blocks the caller until one of the buttons disposes it.
    setModal(true);

    JPanel contentPane = new JPanel();
    contentPane.setLayout(new BorderLayout());

    {
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());

      // Column 0 holds labels on even rows and struts of height margin on odd rows. Rows 2 and 14
      // are kept free for the Layout and Margins labels, which are added later only outside PDF
      // mode. Column 1 holds the matching controls in the same rows.
      panel.add(new JLabel("Printer name:", JLabel.RIGHT), new GridBagConstraints(0, 0, 1, 1, 0, 0,
          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, margin), 1, 1));

      panel.add(Box.createVerticalStrut(margin), new GridBagConstraints(0, 1, 1, 1, 1, 0,
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

      panel.add(Box.createVerticalStrut(margin), new GridBagConstraints(0, 3, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

      panel.add(new JLabel("Color:", JLabel.RIGHT), new GridBagConstraints(0, 4, 1, 1, 0, 0,
        GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, margin), 1, 1));

      panel.add(Box.createVerticalStrut(margin), new GridBagConstraints(0, 5, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

      panel.add(new JLabel("Paper size:", JLabel.RIGHT), new GridBagConstraints(0, 6, 1, 1, 0, 0,
        GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, margin), 1, 1));

      panel.add(Box.createVerticalStrut(margin), new GridBagConstraints(0, 7, 1, 1, 1, 0,
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

      panel.add(new JLabel("Copies:", JLabel.RIGHT), new GridBagConstraints(0, 8, 1, 1, 0, 0,
        GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, margin), 1, 1));

      panel.add(Box.createVerticalStrut(margin), new GridBagConstraints(0, 9, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

      // The top inset of 11 moves this label down toward the first radio button, which sits below
      // the pages panel's 8-pixel empty border.
      panel.add(new JLabel("Pages:", JLabel.RIGHT), new GridBagConstraints(0, 10, 1, 1, 0, 0,
        GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(11, 0, 0, margin), 1, 1));

      panel.add(Box.createVerticalStrut(margin), new GridBagConstraints(0, 11, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

      panel.add(new JLabel("Options:", JLabel.RIGHT), new GridBagConstraints(0, 12, 1, 1, 0, 0,
        GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(11, 0, 0, margin), 1, 1));

      panel.add(Box.createVerticalStrut(margin), new GridBagConstraints(0, 13, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

      // Must run before the seeding near the end of the constructor, because createPrinterCombo is
      // what assigns the printerCombo field.
      panel.add(createPrinterCombo(), new GridBagConstraints(1, 0, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

      colorCombo = new JComboBox(new String[] {"Color", "Black and White"});
      colorCombo.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent event) {
          // The listener reads the current selection rather than the event item. A deselect
          // followed by a select therefore writes the same value twice, which leaves the model
          // correct.
          model.setColorMode(colorCombo.getSelectedItem().equals("Color"));
        }
      });
      colorCombo.setBorder(BorderFactory.createEmptyBorder());
      panel.add(colorCombo, new GridBagConstraints(1, 4, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1));

      paperSizeCombo = new JComboBox(PaperSize.values());
      paperSizeCombo.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent event) {
          // This listener uses event.getItem() and ignores the state. On a change, JComboBox fires
          // DESELECTED for the old size before SELECTED for the new one, so the model receives the
          // old value and then the new one, and ends on the new one.
          model.setPaperSize((PaperSize) event.getItem());
        }
      });
      paperSizeCombo.setBorder(BorderFactory.createEmptyBorder());
      panel.add(paperSizeCombo, new GridBagConstraints(1, 6, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1));

      copiesSpinner = new JSpinner();
      copiesSpinner.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          model.setCopies((Integer) copiesSpinner.getValue());
        }
      });
      // Copies range from 1 to 100 in steps of 1 and start at 1. The listener above reads the
      // spinner's value whenever a change is fired.
      copiesSpinner.setModel(new SpinnerNumberModel(1, 1, 100, 1));
      panel.add(copiesSpinner, new GridBagConstraints(1, 8, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1));

      {
        // Both page spinners start at 1 with a maximum of 100. Each minimum size is pinned to its
        // preferred size before the maxima are removed below, which leaves only the lower bound of
        // 1.
        SpinnerNumberModel fromSpinnerModel = new SpinnerNumberModel(1, 1, 100, 1);
        fromSpinner = new JSpinner(fromSpinnerModel);
        fromSpinner.setMinimumSize(fromSpinner.getPreferredSize());

        SpinnerNumberModel toSpinnerModel = new SpinnerNumberModel(1, 1, 100, 1);
        toSpinner = new JSpinner(toSpinnerModel);
        toSpinner.setMinimumSize(toSpinner.getPreferredSize());

        fromSpinnerModel.setMaximum(null);
        toSpinnerModel.setMaximum(null);

        // Shared by both spinners. Any change sends both values to the model as they stand, with
        // no ordering between them: from 3 and to 1 reach the model as 3 and 1. Programmatic
        // setValue calls also fire it, including the seeding near the end of the constructor.
        ChangeListener pageRangeChangeListener = new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent event) {
            Integer fromPage = (Integer) fromSpinner.getValue();
            Integer toPage = (Integer) toSpinner.getValue();
            model.printPageRanges(fromPage, toPage);
          }
        };

        fromSpinner.addChangeListener(pageRangeChangeListener);
        toSpinner.addChangeListener(pageRangeChangeListener);

        // Disabled until the range radio is selected; the range radio's listener toggles them.
        fromSpinner.setEnabled(false);
        toSpinner.setEnabled(false);

        JPanel fromToPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        fromToPanel.add(new JLabel("From:"));
        fromToPanel.add(Box.createHorizontalStrut(margin));
        fromToPanel.add(fromSpinner);
        fromToPanel.add(Box.createHorizontalStrut(8));
        fromToPanel.add(new JLabel("To:"));
        fromToPanel.add(Box.createHorizontalStrut(margin));
        fromToPanel.add(toSpinner);

        allPagesRadio = new JRadioButton("All", true);
        allPagesRadio.addItemListener(new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent event) {
            // Acts only on selection. Leaving All is handled by the range radio's listener, which
            // fires for the other half of the same switch.
            if (allPagesRadio.isSelected()) {
              model.printAllPages();
            }
          }
        });

        pageRangeRadio = new JRadioButton("");
        pageRangeRadio.addItemListener(new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent event) {
            // Runs on both select and deselect. ButtonGroup deselects the old button before
            // selecting the new one. Choosing All therefore first sends the spinner range from
            // here, and then the All listener calls printAllPages, which is the last word.
            // Choosing the range enables the spinners and sends the range.
            fromSpinner.setEnabled(pageRangeRadio.isSelected());
            toSpinner.setEnabled(pageRangeRadio.isSelected());
            Integer fromPage = (Integer) fromSpinner.getValue();
            Integer toPage = (Integer) toSpinner.getValue();
            model.printPageRanges(fromPage, toPage);
          }
        });

        // The group makes the two radios mutually exclusive, which produces the paired deselect
        // and select events that the two listeners rely on.
        ButtonGroup pageRangeButtonGroup = new ButtonGroup();
        pageRangeButtonGroup.add(allPagesRadio);
        pageRangeButtonGroup.add(pageRangeRadio);

        JPanel pagesPanel = new JPanel(new GridBagLayout());
        pagesPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        pagesPanel.add(allPagesRadio, new GridBagConstraints(0, 0, 2, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));
        pagesPanel.add(pageRangeRadio, new GridBagConstraints(0, 1, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));
        pagesPanel.add(fromToPanel, new GridBagConstraints(1, 1, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));

        panel.add(pagesPanel, new GridBagConstraints(1, 10, 1, 1, 0, 0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1));
      }

      {
        JPanel optionsPanel = new JPanel();
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.PAGE_AXIS));

        // These three check boxes exist only outside PDF mode. The seeding later is guarded by the
        // same flag, so their null fields are never touched in PDF mode.
        if (!pdfMode) {
          headersFootersCheckBox = new JCheckBox("Headers and footers");
          headersFootersCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
              model.printHeadersAndFooters(headersFootersCheckBox.isSelected());
            }
          });
          optionsPanel.add(headersFootersCheckBox);

          backgroundGraphicsCheckBox = new JCheckBox("Background graphics");
          backgroundGraphicsCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
              model.printBackgroundGraphics(backgroundGraphicsCheckBox.isSelected());
            }
          });
          optionsPanel.add(backgroundGraphicsCheckBox);

          selectionOnlyCheckBox = new JCheckBox("Selection only");
          selectionOnlyCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
              model.printSelectionOnly(selectionOnlyCheckBox.isSelected());
            }
          });
          optionsPanel.add(selectionOnlyCheckBox);
        }

        // Two-sided is offered in both modes, so it is created and seeded unconditionally.
        twoSidedCheckBox = new JCheckBox("Two-sided");
        twoSidedCheckBox.addItemListener(new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent event) {
            model.printTwoSided(twoSidedCheckBox.isSelected());
          }
        });
        optionsPanel.add(twoSidedCheckBox);
        panel.add(optionsPanel, new GridBagConstraints(1, 12, 1, 1, 0, 0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1));
      }

      if (!pdfMode) {
        // The trailing argument is the position in the container's component list. The grid cell
        // comes from the constraints, and row 2 was left empty for this label.
        panel.add(new JLabel("Layout:", JLabel.RIGHT), new GridBagConstraints(0, 2, 1, 1, 0, 0,
          GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, margin), 1, 1), 2);

        panel.add(new JLabel("Margins:", JLabel.RIGHT), new GridBagConstraints(0, 14, 1, 1, 0, 0,
            GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(11, 0, 0, margin), 1, 1),
          7);

        orientationCombo = new JComboBox(new String[] {"Portrait", "Landscape"});
        orientationCombo.addItemListener(new ItemListener() {
          @Override
          public void itemStateChanged(ItemEvent event) {
            // Like the color combo, this reads the selected item, so the model's landscape flag is
            // true only when "Landscape" is shown.
            model.setLandscape(orientationCombo.getSelectedItem().equals("Landscape"));
          }
        });
        orientationCombo.setBorder(BorderFactory.createEmptyBorder());
        panel.add(orientationCombo, new GridBagConstraints(1, 2, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1), 2);

          // Each margin runs from 0 to 100 in steps of 1 and starts at 0.
          topSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
          bottomSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
          leftSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
          rightSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));

          // Writes only while the model already has custom margins enabled, so editing a spinner
          // under "Default" changes nothing in the model. Values are passed in the order top,
          // right, bottom, left.
          final ChangeListener marginSpinnerListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
              if (model.isCustomMarginsEnabled()) {
                int top = (Integer) topSpinner.getValue();
                int bottom = (Integer) bottomSpinner.getValue();
                int left = (Integer) leftSpinner.getValue();
                int right = (Integer) rightSpinner.getValue();
                model.setCustomMargins(top, right, bottom, left);
              }
            }
          };
          topSpinner.addChangeListener(marginSpinnerListener);
          bottomSpinner.addChangeListener(marginSpinnerListener);
          leftSpinner.addChangeListener(marginSpinnerListener);
          rightSpinner.addChangeListener(marginSpinnerListener);

          // A 2 by 4 grid: the first row is Top and Bottom, the second is Left and Right, each
          // label followed by its spinner. The grid is hidden until "Custom" is chosen.
          final JPanel marginsSpinnersPanel = new JPanel(new GridLayout(2, 4, margin, margin));
          marginsSpinnersPanel.setVisible(false);
          marginsSpinnersPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 8));
          marginsSpinnersPanel.add(new JLabel("Top:", JLabel.RIGHT));
          marginsSpinnersPanel.add(topSpinner);
          marginsSpinnersPanel.add(new JLabel("Bottom:", JLabel.RIGHT));
          marginsSpinnersPanel.add(bottomSpinner);
          marginsSpinnersPanel.add(new JLabel("Left:", JLabel.RIGHT));
          marginsSpinnersPanel.add(leftSpinner);
          marginsSpinnersPanel.add(new JLabel("Right:", JLabel.RIGHT));
          marginsSpinnersPanel.add(rightSpinner);

          marginsCombo = new JComboBox(new String[] {"Default", "Custom"});
          marginsCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
              // Choosing "Custom" writes the margins the spinners show. Choosing "Default" clears
              // custom margins with null.
              boolean isCustom = marginsCombo.getSelectedItem().equals("Custom");
              marginsSpinnersPanel.setVisible(isCustom);
              if (isCustom) {
                model.setCustomMargins((Integer) topSpinner.getValue(), (Integer) rightSpinner.getValue(),
                  (Integer) bottomSpinner.getValue(), (Integer) leftSpinner.getValue());
              } else {
                model.setCustomMargins(null);
              }
              // Showing or hiding the spinner grid changes the preferred size. validate and pack
              // relayout the dialog and resize it to fit.
              validate();
              pack();
            }
          });
          marginsCombo.setBorder(BorderFactory.createEmptyBorder());
          JPanel marginsPanel = new JPanel();
          marginsPanel.setLayout(new GridBagLayout());
          marginsPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
          marginsPanel.add(marginsCombo,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1));
          marginsPanel.add(marginsSpinnersPanel,
            new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
              GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1));
          panel.add(marginsPanel, new GridBagConstraints(1, 14, 1, 1, 0, 0,
              GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 1, 1), 7);
      }

      // The only cell with a vertical weight. It takes any extra height, so the rows above stay
      // packed at the top.
      panel.add(Box.createVerticalGlue(), new GridBagConstraints(0, 15, 1, 1, 0, 1,
        GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 1, 1));

      contentPane.add(panel, BorderLayout.CENTER);
    }

    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    {
      final JButton printButton = new JButton("Print");
      printButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
          // The PDF path asks for a file first. If the save dialog is cancelled, the print dialog
          // stays open and no close status is set.
          if (model.isPrintToPDF()) {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Save as PDF");
            // The accept-all filter stays off unless the model supplies a filter whose first
            // extension is "*".
            fileChooser.setAcceptAllFileFilterUsed(false);

            List<ExtensionFilter> extensionFilters = model.getSaveDialogExtensionFilters();
            for (ExtensionFilter ef : extensionFilters) {
              // Only the first extension is checked, so each filter must have at least one
              // extension. Every other filter becomes a FileNameExtensionFilter and is made
              // current, so the last one added is selected when the chooser opens.
              boolean allFilesFilter = "*".equals(ef.getExtensions().get(0));
              if (allFilesFilter) {
                fileChooser.setAcceptAllFileFilterUsed(true);
              } else {
                List<String> extensions = ef.getExtensions();
                FileFilter fileFilter = new FileNameExtensionFilter(ef.getDescription(),
                        extensions.toArray(new String[extensions.size()]));
                fileChooser.addChoosableFileFilter(fileFilter);
                fileChooser.setFileFilter(fileFilter);
              }
            }

            int result = fileChooser.showSaveDialog(PrintDialog.this);
            if (result == JFileChooser.APPROVE_OPTION) {
              String filename = fileChooser.getSelectedFile().getAbsolutePath();
              FileFilter chosenFilter = fileChooser.getFileFilter();
              if (chosenFilter instanceof FileNameExtensionFilter) {
                String[] extensions = ((FileNameExtensionFilter) chosenFilter).getExtensions();
                if (extensions.length > 0) {
                  // The first extension of the chosen filter is appended when it is missing. With
                  // filter extensions {"pdf"}, "report" becomes "report.pdf" and "report.pdf"
                  // stays as it is. The match is case-sensitive, so "report.PDF" becomes
                  // "report.PDF.pdf".
                  String defaultFileExtension = "." + extensions[0];
                  if (!filename.endsWith(defaultFileExtension)) {
                    filename = filename + defaultFileExtension;
                  }
                }
              }
              // The file path is stored before the PRINT status, so a caller that sees PRINT in
              // PDF mode also has the path.
              model.setPDFFilePath(filename);
              model.setCloseStatus(PrintDialogModel.CloseStatus.PRINT);
              PrintDialog.this.setVisible(false);
              PrintDialog.this.dispose();
            }
          } else {
            // A real printer needs no file, so Print closes the dialog at once with status PRINT.
            model.setCloseStatus(PrintDialogModel.CloseStatus.PRINT);
            PrintDialog.this.setVisible(false);
            PrintDialog.this.dispose();
          }
        }
      });
      // Makes Print the root pane's default button, so Enter triggers it. This is deferred to a
      // later event-dispatch cycle, after the constructor returns.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          getRootPane().setDefaultButton(printButton);
        }
      });
      buttonsPanel.add(printButton);

      buttonsPanel.add(Box.createHorizontalStrut(margin));

      JButton cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
          // Records CANCEL; no other model setting is reverted, so changes the listeners already
          // made stay in the model.
          model.setCloseStatus(PrintDialogModel.CloseStatus.CANCEL);
          PrintDialog.this.setVisible(false);
          PrintDialog.this.dispose();
        }
      });
      buttonsPanel.add(cancelButton);
    }

    buttonsPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
    contentPane.add(buttonsPanel, BorderLayout.SOUTH);

    contentPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

    setContentPane(contentPane);

    // Seeding starts here. Because the listeners are already attached, each selection that changes
    // a control writes its value back to the model. For a non-editable combo, a name that is not
    // in the list leaves the selection unchanged.
    String modelSelectedPrinterName = model.getPrinterName();
    if (!modelSelectedPrinterName.isEmpty()) {
      printerCombo.setSelectedItem(modelSelectedPrinterName);
    } else {
      // The count is at least 1, because createPrinterCombo always appends the "Save as PDF"
      // entry.
      int count = printerCombo.getItemCount();
      if (count > 0) {
        printerCombo.setSelectedIndex(0);
      }
    }

    // The model's boolean is mapped back to the combo's display strings, which must match the
    // literals used in the list and in the listener.
    String modelColor = model.isColorMode() ? "Color" : "Black and White";
    colorCombo.setSelectedItem(modelColor);

    paperSizeCombo.setSelectedItem(model.getPaperSize());

    copiesSpinner.setValue(model.getCopies());

    // The spinners are filled before the radios are switched. This way the range radio's listener,
    // and the spinners' own listener, send the seeded range rather than the defaults of 1 and 1.
    boolean modelPrintAllPages = model.isPrintAllPages();
    if (!modelPrintAllPages) {
      PageRange modelPageRange = model.getPrintPageRange();
      fromSpinner.setValue(modelPageRange.getFrom());
      toSpinner.setValue(modelPageRange.getTo());
    }
    // Setting both radios explicitly lets the ButtonGroup fire the listeners that enable or
    // disable the spinners and record all-pages or range mode.
    allPagesRadio.setSelected(modelPrintAllPages);
    pageRangeRadio.setSelected(!modelPrintAllPages);

    twoSidedCheckBox.setSelected(model.isPrintTwoSided());

    if (!pdfMode) {
      String modelOrientation = model.isLandscape() ? "Landscape" : "Portrait";
      orientationCombo.setSelectedItem(modelOrientation);

      headersFootersCheckBox.setSelected(model.isPrintHeadersAndFooters());
      backgroundGraphicsCheckBox.setSelected(model.isPrintBackgroundGraphics());
      selectionOnlyCheckBox.setSelected(model.isPrintSelectionOnly());

      // The spinners are filled before the combo is switched to "Custom". Switching the combo then
      // writes the spinners' margins to the model.
      boolean customMarginsEnabled = model.isCustomMarginsEnabled();
      if (customMarginsEnabled) {
        PageMargins modelPageMargins = model.getCustomMargins();
        topSpinner.setValue(modelPageMargins.getTop());
        leftSpinner.setValue(modelPageMargins.getLeft());
        rightSpinner.setValue(modelPageMargins.getRight());
        bottomSpinner.setValue(modelPageMargins.getBottom());
      }
      // "Default" is the combo's first item and is selected from construction, so seeding
      // "Default" normally fires no event and leaves the model's margins as they are.
      marginsCombo.setSelectedItem(customMarginsEnabled ? "Custom" : "Default");
    }
  }

  /**
   * Lists every print service known to the Java print API, with no flavor or attribute filter, and
   * adds the PDF entry after them. It assigns the printerCombo field as a side effect, which the
   * constructor's seeding depends on, and returns the combo for layout.
   */
  private Component createPrinterCombo() {
    PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
    List<String> printerNames = new ArrayList<String>();
    for (PrintService ps : printServices) {
      printerNames.add(ps.getName());
    }
    // Add the "Save as PDF" entry after the system printers
    printerNames.add("Save as PDF");

    printerCombo = new JComboBox(printerNames.toArray(new String[printerNames.size()]));
    printerCombo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent event) {
        // event.getItem() ignores the state: on a change the model receives the old name on
        // DESELECTED and the new one on SELECTED, and ends on the new one.
        model.setPrinterName(event.getItem().toString());
      }
    });
    printerCombo.setBorder(BorderFactory.createEmptyBorder());
    // The display width is sized from a 20-character prototype string rather than from the longest
    // printer name. Longer names are clipped in the closed combo.
    printerCombo.setPrototypeDisplayValue("12345678901234567890");
    return printerCombo;
  }
}
