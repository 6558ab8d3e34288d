/*
 * Tests the Filtered Trace viewer, partly through the main window and partly on a TraceViewer
 * built directly over a model the test fills itself. It covers saving the trace that was read to a
 * .jft file and reporting a failed save, and paging the table for printing. It also covers row
 * heights that follow multi-line cells through column hiding and clearing, a long trace whose rows
 * all arrive in order, the model's empty cells, and the .jft file filter.
 */
package se.elnolia.eto.norarc.JFTrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.Test;

/** The Filtered Trace window: saving, printing, column views and multi-line rows. */
public class TraceViewerTest extends GuiTest {
  TraceTableModel model = new TraceTableModel();

  /** Adds rows as FilterProcess does: stored at once, reported on the event thread. */
  void add(String... transitions) throws Exception {
    for (String t : transitions) {
      // update stores the row at once. Passing the model to later queues it as a Runnable that
      // reports the change, and the empty edt call returns only after every queued report has run.
      model.update(new String[] {"1", "Sm@1", "Idle", "In@2", t, "Next"});
      later(model);
    }
    edt(() -> {});
  }

  @Test
  public void saveToFileWritesTheTraceRead() throws Exception {
    File f = trace("a.jft", SAMPLE);
    JTable table = table(applyFilter(f, ""));
    // An empty State Machine filter keeps all five rows, the header's included.
    waitFor(() -> table.getRowCount() == 5);

    click(viewer(), "Save to File");
    File saved = new File(tmp.getRoot(), "saved");
    choose(saved);
    // The .jft extension is added to the chosen name, and the saved file equals the trace text
    // byte for byte.
    assertEquals("Saving of " + saved + ".jft finished", dialog("Completed"));
    assertEquals(SAMPLE, new String(Files.readAllBytes(new File(saved + ".jft").toPath())));

    // A write that fails, as on a full disk, is reported and the cursor comes back.
    JFrame frame = viewer();
    click(frame, "Save to File");
    JFileChooser fc = chooser();
    // With the all-files filter chosen, the save keeps the chosen name as given, which the failure
    // message shows.
    edt(() -> fc.setFileFilter(fc.getAcceptAllFileFilter()));
    choose(new File("/dev/full"));
    assertTrue(dialog("Error").startsWith("Saving of /dev/full failed"));
    assertEquals(Cursor.DEFAULT_CURSOR, call(() -> frame.getCursor().getType()).intValue());
  }

  @Test
  public void printPagesTheTable() throws Exception {
    TraceViewer viewer = call(() -> new TraceViewer(model, new TraceCopyFile()));
    add("", "", "");
    PageFormat page = new PageFormat();
    BufferedImage image = new BufferedImage(700, 900, BufferedImage.TYPE_INT_RGB);
    // The default page fits all three one-line rows, so only page 0 exists.
    assertEquals(Printable.PAGE_EXISTS, viewer.print(image.createGraphics(), page, 0));
    assertEquals(Printable.NO_SUCH_PAGE, viewer.print(image.createGraphics(), page, 1));

    Paper paper = new Paper();
    paper.setImageableArea(0, 0, 600, 45); // one row a page
    page.setPaper(paper);
    // With one row on each page, three rows give pages 0 to 2.
    assertEquals(Printable.PAGE_EXISTS, viewer.print(image.createGraphics(), page, 2));
    assertEquals(Printable.NO_SUCH_PAGE, viewer.print(image.createGraphics(), page, 3));
  }

  @Test
  public void rowsFitTheirLinesThroughClearAndColumnViews() throws Exception {
    TraceViewer viewer = call(() -> new TraceViewer(model, new TraceCopyFile()));
    JTable table = viewer.table;
    // Rows with empty or one-line behaviour get the same height; the two-line cell makes its row
    // exactly as tall as its renderer asks.
    add("", "Output A@1 a\n", "Output A@1 a\nTask t\n");
    int[] heights = call(() -> new int[] {table.getRowHeight(0), table.getRowHeight(1), table.getRowHeight(2)});
    assertEquals(heights[0], heights[1]);
    assertTrue(heights[2] > heights[1]);
    assertEquals(heights[2], call(() -> table.prepareRenderer(table.getCellRenderer(2, 4), 2, 4)
        .getPreferredSize().height).intValue());

    // Clicking Input hides that column, and clicking it again brings it back at the end; the third
    // row keeps its height through both changes.
    click(viewer.frame, "Input");
    assertEquals(Arrays.asList("Time", "State Machine", "Current State", "Transition Behaviour", "Next State"), columns(table));
    click(viewer.frame, "Input");
    assertEquals(Arrays.asList("Time", "State Machine", "Current State", "Transition Behaviour", "Next State", "Input"), columns(table));
    assertEquals(heights[2], call(() -> table.getRowHeight(2)).intValue());

    edt(model::deleteDataInTable);
    assertEquals(0, call(table::getRowCount).intValue());
    // After clearing, the row added at index 0 is measured afresh and takes the two-line height.
    add("Output A@1 a\nTask t\n");
    assertEquals(heights[2], call(() -> table.getRowHeight(0)).intValue());
  }

  @Test
  public void everyRowOfALongTraceShowsInOrder() throws Exception {
    StringBuilder trace = new StringBuilder("JFTrace 2001-05-03 12:00:00.123 JFTrace: start\n");
    List<String> times = new ArrayList<String>();
    // Every third record has two behaviour lines, so tall and short rows alternate over 300
    // records; waitForRows checks each row's time, position and height.
    for (int i = 1; i <= 300; i++) {
      trace.append(i + ": Input: " + i + ": Sm@1: Idle: In@2:\n");
      if (i % 3 == 0) {
        trace.append("Output: " + i + ": M: Out@3: o\nTask: " + i + ": t\n");
      }
      trace.append("Next state: " + i + ": Idle\n");
      times.add("" + i);
    }
    waitForRows(table(applyFilter(trace("long.jft", trace.toString()), "")), times);
  }

  static List<String> columns(JTable table) throws Exception {
    return call(() -> {
      List<String> names = new ArrayList<String>();
      for (int i = 0; i < table.getColumnCount(); i++) {
        names.add(table.getColumnName(i));
      }
      return names;
    });
  }

  @Test
  public void cellsOutsideTheRowsAreEmpty() {
    // A row with only two values: reading past its stored values, or past the last row, gives an
    // empty string.
    model.update(new String[] {"1", "Sm@1"});
    assertEquals("", model.getValueAt(0, 4));
    assertEquals("", model.getValueAt(1, 0));
  }

  @Test
  public void traceFileFilterTakesJftInAnyCaseAndFolders() throws Exception {
    // The filter takes the extension in any case and accepts folders, but rejects other endings
    // and null.
    JFfile filter = new JFfile("jft", "JavaFrame trace file (*.jft)");
    assertTrue(filter.accept(new File("a.JFT")));
    assertFalse(filter.accept(new File("a.jft.txt")));
    assertTrue(filter.accept(tmp.getRoot()));
    assertFalse(filter.accept(null));
  }
}
