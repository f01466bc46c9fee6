/*
 * Turns Report calls into a CSV temp file. open picks the file, addHeader collects column names,
 * and the first cell builds the CSVWriter from those names, so headers go in before any row. Cells
 * fill a map keyed by header in order, and a full row is written only when the next cell arrives,
 * which leaves create to write the last row and close the writer. The layout and drawing members
 * have no effect.
 */
package com.dorsatec.utils.report;

import com.dorsatec.utils.Temp;
import com.dorsatec.utils.csv.CSVWriter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVReport implements Report {
  private static final Logger log = LoggerFactory.getLogger(PdfReport.class);

  private List<String> headers = new ArrayList<String>();
  private Map<String, String> row = new HashMap<String, String>();
  /**
   * Index of the next header to fill; it equals headers.size() once a row is complete and drops
   * back to zero when that row is written.
   */
  private int currentColumn;
  private File file;
  private CSVWriter csvWriter;

  @Override
  public void open() {
    try {
      file = Temp.file("csv");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The width is ignored; only the header text becomes a column.
   */
  @Override
  public void addHeader(String header, int width) {
    headers.add(header);
  }

  public void addHeader(Text header, int width) {
    headers.add(header.getText());
  }

  public void init() {
    try {
      String[] array = new String[headers.size()];
      // Needs open() first so that file is set; the writer takes the header names as they stand at
      // this point.
      csvWriter = new CSVWriter(file, headers.toArray(array));
      csvWriter.setQualifier("\"");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Needs the writer, so call init() before this; init itself resets the qualifier to a double
   * quote.
   */
  public void setQualifier(String qualifier) {
    csvWriter.setQualifier(qualifier);
  }

  public void setDelimiter(String delimiter) {
    csvWriter.setDelimiter(delimiter);
  }

  public void addRow(Text... values) {
    for (Text val : values) {
      try {
        // Null values become empty cells so that later values stay under their own headers.
        addCell(val == null ? "" : val.getText());
      } catch (Exception e) {
        throw new RuntimeException();
      }
    }
  }

  @Override
  public void addRow(Object... values) {
    for (Object val : values) {
      try {
        addCell(val == null ? "" : val.toString());
      } catch (Exception e) {
        throw new RuntimeException();
      }
    }
  }

  public void finishTable() {

  }

  public void flush() {
  }


  public void addCell(Object val) throws IOException {
    if (csvWriter == null) {
      init();
    }
    // Rows end by count, not by call: with headers A and B, addRow(1, 2, 3) fills A=1 and B=2,
    // then the third cell writes that row and starts a new one with A=3.
    if (currentColumn == headers.size()) {
      currentColumn = 0;
      csvWriter.write(row);
      row.clear();
    }
    // Only true when there are no headers, in which case the value is dropped.
    if (headers.size() == currentColumn) {
      return;
    }
    row.put(headers.get(currentColumn), val == null ? "" : val.toString());
    currentColumn++;
  }

  public void addCell(Text t) {
    if (csvWriter == null) {
      init();
    }
    try {
      addCell(t == null ? "" : t.getText());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public File create() {
    // Needs the writer from init or a first cell; otherwise the failure comes back wrapped in a
    // RuntimeException.
    try {
      // addCell only writes a row once the next one starts, so the last row is still pending
      if (!row.isEmpty()) {
        csvWriter.write(row);
        row.clear();
      }
      csvWriter.close();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return file;
  }

  /**
   * The layout getters give fixed answers: black for colours, true for fit-to-page and landscape,
   * zero for sizes and positions.
   */
  public String getFont() {
    return "";
  }

  @Override
  public void setFont(String font) {

  }

  @Override
  public float getTableWidth() {
    return 0;
  }

  @Override
  public void setTableWidth(float tableWidth) {

  }

  @Override
  public Color getHeaderColor() {
    return Color.BLACK;
  }

  @Override
  public void setHeaderColor(Color headerColor) {

  }

  @Override
  public Color getBorderColor() {
    return Color.BLACK;
  }

  @Override
  public void setBorderColor(Color borderColor) {

  }

  public boolean isFitTableToPage() {
    return true;
  }

  public void setFitTableToPage(boolean fitTableToPage) {

  }

  public boolean isLandscape() {
    return true;
  }

  public void setLandscape(boolean landscape) {

  }

  public float getMargins() {
    return 0;
  }

  @Override
  public void setMargins(float margins) {

  }

  public void setMargins(float left, float right, float top, float bottom) {

  }

  public float getMarginLeft() {
    return 0;
  }

  public void setMarginLeft(float marginLeft) {

  }

  public float getMarginRight() {
    return 0;
  }

  public void setMarginRight(float marginRight) {

  }

  public float getMarginTop() {
    return 0;
  }

  public void setMarginTop(float marginTop) {

  }

  public float getMarginBottom() {
    return 0;
  }

  public void setMarginBottom(float marginBottom) {

  }

  public float getCellPadding() {
    return 0;
  }

  public void setCellPadding(float cellpadding) {

  }

  public float getBorderWidth() {
    return 0;
  }

  public void setBorderWidth(float borderWidth) {

  }

  public float getFontSize() {
    return 0;
  }

  @Override
  public void setFontSize(float fontSize) {

  }

  public void addAbsoluteText(float x, float y, float width, float height, int maxNumberOfLines, float fontSize, float leading, Text... text) {

  }

  @Override
  public void addText(Text... text) {

  }

  public void addText(float x, float y, Text t) {

  }

  public void addText(float x, float y, Text t, float width) {

  }

  public void addBox(float x, float y, float width, float height, float lineWidth, Color color) {

  }

  @Override
  public void addSpace(final int amount) {

  }

  @Override
  public void addLine() {

  }

  public void addLine(float x, float y, float width, float lineWidth) {

  }

  public float getX() {
    return 0;
  }

  public float getY() {
    return 0;
  }


}
