package com.teamdev.jxbrowser.chromium.internal;

import com.teamdev.jxbrowser.chromium.PageMargins;
import com.teamdev.jxbrowser.chromium.PageRange;
import com.teamdev.jxbrowser.chromium.PaperSize;
import com.teamdev.jxbrowser.chromium.PrintJob;

import java.util.Collections;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * The print settings that the print dialog shows and writes, with how the dialog was closed and
 * the file chosen for "Save as PDF". It starts on the default printer, or on "Save as PDF" when
 * the platform has no printer.
 */
public class PrintDialogModel {

  public enum CloseStatus {
    PRINT,
    CANCEL
  }

  private static final String SAVE_AS_PDF = "Save as PDF";

  private final PrintJob.DocumentType documentType;
  private String printerName;
  private boolean colorMode = true;
  private PaperSize paperSize = PaperSize.A4;
  private int copies = 1;
  private PageRange pageRange;
  private boolean headersAndFooters;
  private boolean backgroundGraphics;
  private boolean selectionOnly;
  private boolean twoSided;
  private boolean landscape;
  private PageMargins customMargins;
  private String pdfFilePath;
  private CloseStatus closeStatus = CloseStatus.CANCEL;

  public PrintDialogModel(PrintJob.DocumentType documentType) {
    this.documentType = documentType;
    PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
    printerName = printService != null ? printService.getName() : SAVE_AS_PDF;
  }

  public PrintJob.DocumentType getDocumentType() {
    return documentType;
  }

  public String getPrinterName() {
    return printerName;
  }

  public void setPrinterName(String printerName) {
    this.printerName = printerName;
  }

  /**
   * True when "Save as PDF" is the chosen printer.
   */
  public boolean isPrintToPDF() {
    return SAVE_AS_PDF.equals(printerName);
  }

  public boolean isColorMode() {
    return colorMode;
  }

  public void setColorMode(boolean colorMode) {
    this.colorMode = colorMode;
  }

  public PaperSize getPaperSize() {
    return paperSize;
  }

  public void setPaperSize(PaperSize paperSize) {
    this.paperSize = paperSize;
  }

  public int getCopies() {
    return copies;
  }

  public void setCopies(int copies) {
    this.copies = copies;
  }

  /**
   * True unless a page range was chosen.
   */
  public boolean isPrintAllPages() {
    return pageRange == null;
  }

  public void printAllPages() {
    pageRange = null;
  }

  /**
   * The chosen page range, or null when all pages are printed.
   */
  public PageRange getPrintPageRange() {
    return pageRange;
  }

  public void printPageRanges(int from, int to) {
    pageRange = new PageRange(from, to);
  }

  public boolean isPrintHeadersAndFooters() {
    return headersAndFooters;
  }

  public void printHeadersAndFooters(boolean print) {
    headersAndFooters = print;
  }

  public boolean isPrintBackgroundGraphics() {
    return backgroundGraphics;
  }

  public void printBackgroundGraphics(boolean print) {
    backgroundGraphics = print;
  }

  public boolean isPrintSelectionOnly() {
    return selectionOnly;
  }

  public void printSelectionOnly(boolean print) {
    selectionOnly = print;
  }

  public boolean isPrintTwoSided() {
    return twoSided;
  }

  public void printTwoSided(boolean print) {
    twoSided = print;
  }

  public boolean isLandscape() {
    return landscape;
  }

  public void setLandscape(boolean landscape) {
    this.landscape = landscape;
  }

  public boolean isCustomMarginsEnabled() {
    return customMargins != null;
  }

  /**
   * The custom margins, or null when the default margins are used.
   */
  public PageMargins getCustomMargins() {
    return customMargins;
  }

  public void setCustomMargins(int top, int right, int bottom, int left) {
    customMargins = new PageMargins(top, right, bottom, left);
  }

  /**
   * Sets the custom margins; null turns custom margins off.
   */
  public void setCustomMargins(PageMargins margins) {
    customMargins = margins;
  }

  /**
   * The file types that the "Save as PDF" dialog offers.
   */
  public List<ExtensionFilter> getSaveDialogExtensionFilters() {
    return Collections.singletonList(new ExtensionFilter("PDF (*.pdf)", "pdf"));
  }

  public String getPDFFilePath() {
    return pdfFilePath;
  }

  public void setPDFFilePath(String pdfFilePath) {
    this.pdfFilePath = pdfFilePath;
  }

  /**
   * How the dialog was closed; CANCEL until Print is pressed.
   */
  public CloseStatus getCloseStatus() {
    return closeStatus;
  }

  public void setCloseStatus(CloseStatus closeStatus) {
    this.closeStatus = closeStatus;
  }

  @Override
  public String toString() {
    return "closeStatus=" + closeStatus + ", printer=" + printerName + ", pdfFilePath=" + pdfFilePath
        + ", color=" + colorMode + ", paperSize=" + paperSize + ", copies=" + copies
        + ", pages=" + (pageRange == null ? "all" : pageRange.getFrom() + "-" + pageRange.getTo())
        + ", headersAndFooters=" + headersAndFooters + ", backgroundGraphics=" + backgroundGraphics
        + ", selectionOnly=" + selectionOnly + ", twoSided=" + twoSided + ", landscape=" + landscape
        + ", margins=" + (customMargins == null ? "default" : customMargins.getTop() + " "
        + customMargins.getRight() + " " + customMargins.getBottom() + " " + customMargins.getLeft());
  }
}
