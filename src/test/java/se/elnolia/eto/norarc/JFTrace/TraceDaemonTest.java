/*
 * Tests the main window. The program is started either by TraceGUI.main or by GuiTest.start. The
 * tests check the fixed File menu items, the About dialog, the filter form that opening a file
 * builds, and the File menu history, which is also saved under the Tracefile section of the
 * settings file. History entries reopen files or ports, move to the top when used, and the list
 * keeps eight of them.
 */
package se.elnolia.eto.norarc.JFTrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/** The main window: its start, menus, inputs, history and filter form. */
public class TraceDaemonTest extends GuiTest {

  @Test
  public void mainOpensWindowWithFileAndHelpMenus() throws Exception {
    INI.delete();
    SetnGetProperties.writePrivateProfileString("Tracefile", "0", "/old/trace.jft", INI.getPath());
    // Runs main on a daemon thread so that thread does not keep the test JVM alive.
    Thread main = new Thread(() -> TraceGUI.main(new String[0]));
    main.setDaemon(true);
    main.start();
    JFrame frame = window(JFrame.class, w -> "JFTrace".equals(w.getTitle()));
    assertEquals(Arrays.asList("Open File", "Open Input Socket", "-", "/old/trace.jft"), items(frame, 0));
    assertEquals("Help", call(() -> frame.getJMenuBar().getMenu(1).getText()));

    later(() -> button(frame, "About").doClick());
    assertTrue(dialog("About").startsWith("JFTrace version 2.6"));
  }

  @Test
  public void openFileFillsFormAndHistory() throws Exception {
    start("/old/trace.jft");
    File f = trace("a.jft", SAMPLE);
    later(() -> button(gui, "Open File").doClick());
    JFileChooser fc = choose(f);
    assertTrue(fc.getFileFilter().getDescription().contains("*.jft"));

    // The form is built only after a file is chosen: five text fields, one for each filter column
    // except Time.
    waitFor(() -> all(gui, JTextField.class).size() == 5);
    List<String> labels = new ArrayList<String>();
    for (JLabel l : all(gui, JLabel.class)) {
      labels.add(l.getText());
    }
    assertEquals(Arrays.asList("Specify trace filter", "State Machine:", "Current State:",
        "Input Message:", "Trans. Behavior:", "Next State:"), labels);
    assertEquals("Use regular expression", all(gui, JCheckBox.class).get(0).getText());
    for (String b : new String[] {"Apply Filter", "Clear Table", "Clear Form", "Exit"}) {
      button(gui, b);
    }
    // The history starts at index 3, after the two open items and the separator, and the new file
    // goes above the older one.
    assertEquals(Arrays.asList(f.getPath(), "/old/trace.jft"), items(gui, 0).subList(3, 5));
    assertTrue(new String(Files.readAllBytes(INI.toPath())).contains("[Tracefile]\r\n0=" + f.getPath() + "\r\n"));
  }

  @Test
  public void historyReopensFilesAndPorts() throws Exception {
    File a = trace("a.jft", SAMPLE);
    File gone = trace("gone.jft", SAMPLE);
    int port = freePort();
    start(gone.getPath(), a.getPath(), "Port: " + port);
    // The file is removed after start, so its entry is still listed; choosing it shows an error
    // and leaves the order unchanged.
    gone.delete();

    later(() -> button(gui, gone.getPath()).doClick());
    assertTrue(dialog("Error").contains("Sorry, your selected file have disappeared!"));
    assertEquals(Arrays.asList(gone.getPath(), a.getPath(), "Port: " + port), items(gui, 0).subList(3, 6));

    // Choosing a port entry moves it to the top, and choosing the file next moves the file above
    // it.
    click(gui, "Port: " + port);
    assertEquals(Arrays.asList("Port: " + port, gone.getPath(), a.getPath()), items(gui, 0).subList(3, 6));
    // A file chosen after a port can be filtered at once.
    click(gui, a.getPath());
    assertEquals(Arrays.asList(a.getPath(), "Port: " + port, gone.getPath()), items(gui, 0).subList(3, 6));
    click(gui, "Apply Filter");
    JFrame viewer = viewer();
    waitFor(() -> viewer.getTitle().startsWith("Filtered Trace from " + a.getPath()));
    // The connection succeeds, so the port chosen from history is still being listened on after
    // the file was opened.
    new Socket("127.0.0.1", port).close();
  }

  @Test
  public void historyKeepsEightNewestFirst() throws Exception {
    start();
    edt(() -> {
      for (int i = 1; i <= 9; i++) {
        daemon.insertMenuFileEntry("f" + i);
      }
      // f5 is inserted a second time, which moves it to the top without a duplicate. The nine
      // earlier inserts were capped at eight, so f1 has dropped out. That leaves eight entries and
      // 11 menu items in all.
      daemon.insertMenuFileEntry("f5");
    });
    assertEquals(Arrays.asList("f5", "f9", "f8", "f7", "f6", "f4", "f3", "f2"),
        items(gui, 0).subList(3, 11));
    assertEquals(11, items(gui, 0).size());
  }

  @Test
  public void clearTableAndClearForm() throws Exception {
    File a = trace("a.jft", SAMPLE);
    JFrame viewer = applyFilter(a, "Phone");
    waitFor(() -> table(viewer).getRowCount() == 3);

    // Clear Table empties the viewer's table; a second press on the empty table throws nothing,
    // and Clear Form blanks every text field.
    click(gui, "Clear Table");
    assertEquals(0, call(() -> table(viewer).getRowCount()).intValue());
    click(gui, "Clear Table");
    click(gui, "Clear Form");
    for (JTextField field : all(gui, JTextField.class)) {
      assertEquals("", field.getText());
    }
  }

  /**
   * Binding port 0 lets the system pick a free port; the socket is closed so the program can bind
   * that number itself.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}
