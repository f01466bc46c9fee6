/*
 * Contract for building a report: open it, add headers and rows, text, lines and spaces, set
 * layout and style, then create returns the finished file.
 */
package com.dorsatec.utils.report;

import java.awt.Color;
import java.io.File;

public interface Report {
  void open();

  void addHeader(String header, int width);

  void addRow(Object... values);

  File create();

  float getTableWidth();

  void setTableWidth(float tableWidth);

  Color getHeaderColor();

  void setHeaderColor(Color headerColor);

  Color getBorderColor();

  void setBorderColor(Color borderColor);

  void addText(final Text... text);

  void addLine();

  void addSpace(final int amount);

  void setMargins(float margins);

  void setFont(String font);

  void setFontSize(float fontSize);
}
