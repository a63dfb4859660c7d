/*
 * One home list entry: a title, an ExportResult target, a fixed visibility flag and a selection
 * flag that can change.
 */
package com.dorrato.dgncamera.home;

public final class HomeEntry {
  public final ExportResult target;
  public final String title;
  public final boolean visible;
  public boolean selected;

  public HomeEntry(boolean bl, String str, ExportResult target) {
    this.visible = bl;
    this.title = str;
    this.target = target;
  }
}
