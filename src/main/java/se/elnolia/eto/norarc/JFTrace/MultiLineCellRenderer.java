package se.elnolia.eto.norarc.JFTrace;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Shows each line of a cell's text on a line of its own.
 */
public class MultiLineCellRenderer extends JTextArea implements TableCellRenderer {

  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
    String text = (value == null) ? "" : value.toString();
    // A closing line break starts no line of its own.
    if (text.endsWith("\n")) {
      text = text.substring(0, text.length() - 1);
    }
    setText(text);
    setFont(table.getFont());
    setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
    setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    return this;
  }
}
