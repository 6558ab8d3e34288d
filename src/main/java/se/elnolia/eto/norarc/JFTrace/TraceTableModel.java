package se.elnolia.eto.norarc.JFTrace;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for trace rows. update only stores a row, while run reports every row added since
 * its last report to listeners and scrolls to the last row, which needs setReftoAutoScroll to
 * have been called first.
 */
public class TraceTableModel
  extends AbstractTableModel
  implements Runnable {

  // table header
  final String[] columnNames = { "Time", "State Machine", "Current State", "Input", "Transition Behaviour", "Next State"};

  // constants for column number
  public static final int COL_TIME = 0;
  public static final int COL_SM = 1;
  public static final int COL_CURR_STATE = 2;
  public static final int COL_INPUT = 3;
  public static final int COL_OUTPUT = 4;
  public static final int COL_NEXT_STATE = 5;
  // reference to JTable
  JTable table = null;
  // the row data, one String[] per row
  Vector rows = new Vector();
  // number of rows
  int rowCount = 0;
  // number of rows reported to listeners
  int reportedRows = 0;
  // number of columns
  int columnCount = columnNames.length;

  /**
   * Returns the name of the column at columnIndex.
   */
  public String getColumnName(int col) {
    return columnNames[col];
  } //getColumnName

  /**
   * Returns the number of rows in this data table.
   */
  public int getRowCount() {
    return this.rowCount;
  } //getRowCount()

  /**
   * Returns the number of columns in this data table.
   */
  public int getColumnCount() {
    return this.columnCount;
  } //getColumnCount()

  /**
   * Returns the value for the cell at (row, col), or an empty
   * string if the column is out of range.
   */
  public Object getValueAt(int row, int col) {
    try {
      // Vector.elementAt throws ArrayIndexOutOfBoundsException for a bad row, so a bad row, a bad
      // column or a short row array all give "".
      String[] tmpstrs = (String[])rows.elementAt(row);
      return tmpstrs[col];
    } catch (java.lang.ArrayIndexOutOfBoundsException aiobe) {
      return "";
    }
  } //getValueAt

  /*
   * Edits are ignored.
   */
  public void setValueAt(Object value, int row, int col) {
  } //setValueAt

  /**
   * Cells report editable, but setValueAt discards any edit.
   */
  public boolean isCellEditable(int row, int col) {
    return true;
  }

  // reference that is used for autmatic scroll
  public void setReftoAutoScroll(JTable table) {
    this.table = table;
  } //setReftoAutoScroll

  // a row is added
  public void update(String[] rowItems) {
    // rowCount moves together with rows, and run reports the rows up to rowCount - 1.
    rows.addElement(rowItems);
    rowCount++;
  } //update

  public void update(String[] rowItems, int height) {
    update(rowItems);
  }

  public void run() {
    // update listeners of the rows added since the last report; several may have come at once
    int count = rowCount;
    if (count > reportedRows)
      fireTableRowsInserted(reportedRows, count - 1);
    reportedRows = count;

    // hack to automatically scroll to last added row
      table.setSize(table.getWidth(), Integer.MAX_VALUE);
    // Scrolls to the last row. With an empty table rowCount - 1 is -1.
    table.scrollRectToVisible(table.getCellRect(rowCount - 1, 0, true));
  }

  public void deleteDataInTable() {
    // drop all rows and update listeners
      rows = new Vector();
    // The rows reported to listeners, 0 to reportedRows - 1, go; an empty table has none to report.
    if (reportedRows > 0)
      fireTableRowsDeleted( 0, reportedRows - 1 );
    rowCount = 0;
    reportedRows = 0;
    System.gc();
  } //deleteDataInTable
} //TraceTableModel
