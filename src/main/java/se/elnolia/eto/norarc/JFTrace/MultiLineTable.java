package se.elnolia.eto.norarc.JFTrace;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A table whose rows are as tall as their tallest cell, kept per row in the table's row heights.
 */
public class MultiLineTable extends JTable {
  /** Rows 0 to sizedRows - 1 have their heights. */
  private int sizedRows = 0;

  public MultiLineTable(TableModel dm) {
    super(dm);
  }

  public void tableChanged(TableModelEvent e) {
    super.tableChanged(e);
    // Insert events may arrive after more rows were added, so every row from the event's first
    // one on is measured again.
    sizedRows = Math.min(sizedRows, Math.max(e.getFirstRow(), 0));
    // A delete leaves nothing to measure; a change of columns first comes from JTable's
    // constructor, before the renderers exist.
    if (e.getType() == TableModelEvent.DELETE || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
      return;
    }
    for (; sizedRows < getRowCount(); sizedRows++) {
      int height = getRowHeight();
      for (int col = 0; col < getColumnCount(); col++) {
        Component c = prepareRenderer(getCellRenderer(sizedRows, col), sizedRows, col);
        height = Math.max(height, c.getPreferredSize().height);
      }
      if (height != getRowHeight(sizedRows)) {
        setRowHeight(sizedRows, height);
      }
    }
  }
}
