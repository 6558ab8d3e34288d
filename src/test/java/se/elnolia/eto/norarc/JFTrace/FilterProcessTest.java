/*
 * Tests parsing and filtering in two ways. Through the main window, Apply Filter opens a Filtered
 * Trace viewer. Directly, the test feeds a FilterProcess a trace stream and reads the
 * TraceTableModel it fills. Each record becomes one row of six columns, faulty lines go to the log
 * text area, and the substring and regular-expression filters decide which rows are kept.
 */
package se.elnolia.eto.norarc.JFTrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

/** Apply Filter, and the parsing and filtering it runs through FilterProcess. */
public class FilterProcessTest extends GuiTest {
  /**
   * An empty pattern for each of the six columns, which keeps every record, the header's row
   * included.
   */
  static final String[] NONE = {"", "", "", "", "", ""};

  TraceTableModel model = new TraceTableModel();
  JTextArea log = new JTextArea();
  TraceViewer viewer;
  FilterProcess process;

  /**
   * Runs the process on the calling thread, so the model is full when this returns; the name
   * passed here becomes part of the viewer title.
   */
  void parse(String trace) {
    process.setInput(new ByteArrayInputStream(trace.getBytes()), "input");
    process.run();
  }

  /**
   * The viewer is built on the event thread, and the process's print stream writes into a buffer
   * that is never read.
   */
  FilterProcess process() throws Exception {
    viewer = call(() -> new TraceViewer(model, new TraceCopyFile()));
    return process = new FilterProcess(log, viewer, model, new PrintStream(new ByteArrayOutputStream()));
  }

  List<String> rows(int col) {
    List<String> values = new ArrayList<String>();
    for (int row = 0; row < model.getRowCount(); row++) {
      values.add((String) model.getValueAt(row, col));
    }
    return values;
  }

  @Test
  public void applyFilterListsMatchesAndLogsErrors() throws Exception {
    File f = trace("errors.jft", ERRORS);
    JFrame viewer = applyFilter(f, "Phone");
    JTable table = table(viewer);
    waitFor(() -> table.getRowCount() == 3);
    String title = "Filtered Trace from " + f.getPath() + " at 2001-05-03 12:00:00.123";
    // The title joins the file path with the start stamp taken from the trace's first line.
    waitFor(() -> viewer.getTitle().equals(title));
    assertEquals("1040", call(() -> table.getValueAt(2, 0)));

    JTextArea log = all(gui, JTextArea.class).get(0);
    String line6 = "Error: Missing timestamp at line 6:garbage line\n";
    waitFor(() -> log.getText().contains(line6));
    // Applied again after its window was closed, the trace shows in a new window of its own title.
    edt(() -> viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING)));
    click(gui, "Apply Filter");
    JFrame reopened = viewer();
    waitFor(() -> reopened.getTitle().equals(title));
    // A second Apply Filter parses the file again, so the line-6 error appears twice in the same
    // single log area.
    waitFor(() -> log.getText().indexOf(line6) != log.getText().lastIndexOf(line6));
    assertEquals(1, all(gui, JTextArea.class).size());
  }

  @Test
  public void regularExpressionMustMatchWholeColumn() throws Exception {
    File f = trace("a.jft", SAMPLE);
    start(f.getPath());
    click(gui, f.getPath());
    edt(() -> {
      all(gui, JCheckBox.class).get(0).setSelected(true);
      all(gui, JTextField.class).get(0).setText("(");
    });
    // The click runs without waiting because the compile error opens a modal dialog; once that
    // dialog is closed, the table shows no rows.
    later(() -> button(gui, "Apply Filter").doClick());
    dialog("Compiling error");
    JTable table = table(viewer());
    assertEquals(0, call(table::getRowCount).intValue());
    edt(() -> all(gui, JTextField.class).get(0).setText("Sw.*"));
    // Sw.* must match the whole State Machine value, and only the two Switch rows do.
    click(gui, "Apply Filter");
    waitFor(() -> table.getRowCount() == 2);
    assertEquals("1030", call(() -> table.getValueAt(1, 0)));
  }

  @Test
  public void recordsEndingsAndHeader() throws Exception {
    process().setSubMatchFilter(NONE);
    parse(SAMPLE);
    assertEquals(Arrays.asList("0", "1000", "1010", "1020", "1030"), rows(0));
    // The header's New SM line makes a row with time 0 and only its State Machine filled. Output,
    // Task and in-record New SM lines join the behaviour column, with the mediator dropped from
    // Output. The ending line (Next state, Same state, Save, Default Transition) fills the last
    // column.
    assertEquals(Arrays.asList("New Phone@1a2b", "Phone@1a2b", "Switch@3c4d", "Phone@1a2b", "Switch@3c4d"), rows(1));
    assertEquals(Arrays.asList("", "Idle", "Ready", "Dialing", "Ready"), rows(2));
    assertEquals(Arrays.asList("", "OffHook@55aa", "Dial@66bb 555-1234", "Timeout@88dd", "Hangup@99ee"), rows(3));
    assertEquals(Arrays.asList("", "Output Dial@66bb 555-1234\n", "New Call@77cc\nTask connect line\n", "", ""), rows(4));
    assertEquals(Arrays.asList("", "Dialing", "Ready", "Saved", "Default transition"), rows(5));
    // Waits for the event thread, where the viewer title is set, before reading it.
    edt(() -> {});
    assertEquals("Filtered Trace from input at 2001-05-03 12:00:00.123", viewer.frame.getTitle());
  }

  @Test
  public void faultyRecordsAreFlaggedAndLoggedByLine() throws Exception {
    process().setSubMatchFilter(NONE);
    parse(ERRORS);
    String error = "### Error in transition ###\n";
    assertEquals(Arrays.asList("1000", "1010", "1030", "1040"), rows(0));
    // Records 1000 and 1030 have no ending line, so each gets the error marker and an empty next
    // state. Record 1020 has no Input and is dropped. Record 1040, still open when the input ends,
    // keeps its output without a marker.
    assertEquals(Arrays.asList("Output Dial@66bb 555-1234\n" + error, "", error, "Output W@4 w\n"), rows(4));
    assertEquals(Arrays.asList("", "Ready", "", ""), rows(5));
    String logged = "Log\n"
        + "Assumption: Probably unfinished transition record\n"
        + "Error: Missing timestamp at line 6:garbage line\n"
        + "Error: Missing input event at line 7:1020: Output: 3: M: X@1:\n"
        + "Transition record not completed before line 9:1040: Input: 5: Phone@1a2b: Idle: Z@3:\n";
    log.setText("Log\n");
    parse(ERRORS);
    assertEquals(logged, log.getText());
  }

  @Test
  public void substringFilterNeedsEveryField() throws Exception {
    // Every non-empty field must occur in its column. Phone and Dial keep only 1000, whose next
    // state is Dialing; 1020 is also a Phone row but ends in Saved.
    process().setSubMatchFilter(new String[] {"", "Phone", "", "", "", "Dial"});
    parse(SAMPLE);
    assertEquals(Arrays.asList("1000"), rows(0));
  }

  @Test
  public void regularExpressionFilterAndItsErrors() throws Exception {
    // A plain Phone pattern keeps no row because it must match the whole State Machine value, and
    // the model is left empty.
    assertTrue(process().setRegularExpFilter(new String[] {"", "Phone", "", "", "", ""}));
    parse(SAMPLE);
    assertEquals(0, model.getRowCount());

    // Phone@ plus hex digits, together with Dialing or Saved, selects 1000 and 1020.
    assertTrue(process.setRegularExpFilter(new String[] {"", "Phone@[0-9a-f]+", "", "", "", "(Dialing|Saved)"}));
    boolean[] accepted = {true};
    // The faulty pattern is set on another thread because the Compiling error dialog is modal. The
    // call returns false, and the next parse shows the earlier patterns still apply.
    Thread t = new Thread(() -> accepted[0] = process.setRegularExpFilter(new String[] {"", "[", "", "", "", ""}));
    t.start();
    dialog("Compiling error");
    t.join();
    assertFalse(accepted[0]);
    parse(SAMPLE);
    assertEquals(Arrays.asList("1000", "1020"), rows(0));
  }
}
