/*
 * Drives socket input from end to end. The Open Input Socket dialog offers a port, and choosing
 * one makes the program listen on it; a client's bytes then become rows in the Filtered Trace
 * table as they arrive. The port also goes into the File menu history and the settings file. A
 * non-numeric port raises an error dialog and leaves the history as it was, and a port held by
 * another socket can be chosen again once it is freed.
 */
package se.elnolia.eto.norarc.JFTrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.Test;

/** Socket input: the port dialog, the listening server and rows parsed as they arrive. */
public class ConnectionServerTest extends GuiTest {

  /**
   * Opens the port dialog from the main window and checks the port its combo box offers first; the
   * caller then picks a port by selecting an item on the event thread.
   */
  JComboBox<?> portDialog(String offered) throws Exception {
    click(gui, "Open Input Socket");
    JFrame dialog = window(JFrame.class, w -> "Select Socket Input Port Number".equals(w.getTitle()));
    JComboBox<?> combo = all(dialog, JComboBox.class).get(0);
    assertEquals(offered, call(combo::getSelectedItem));
    return combo;
  }

  @Test
  public void clientTraceIsParsedAsItArrives() throws Exception {
    start();
    int port = TraceDaemonTest.freePort();
    JComboBox<?> combo = portDialog("54321");
    edt(() -> combo.setSelectedItem("" + port)); // typed, then Enter
    assertFalse(call(() -> button(gui, "Apply Filter").isEnabled()));

    // Apply Filter is enabled only once a client is connected. The trace is sent in three slices,
    // split before the 1010 and 1020 records. Pressing Clear Table after the first two rows means
    // only rows from 1010 on are expected afterwards.
    try (Socket client = new Socket("127.0.0.1", port)) {
      waitFor(() -> button(gui, "Apply Filter").isEnabled());
      click(gui, "Apply Filter");
      JTable table = table(viewer());
      OutputStream out = client.getOutputStream();
      out.write(SAMPLE.substring(0, SAMPLE.indexOf("1010:")).getBytes());
      waitForRows(table, Arrays.asList("0", "1000"));
      click(gui, "Clear Table");
      out.write(SAMPLE.substring(SAMPLE.indexOf("1010:"), SAMPLE.indexOf("1020:")).getBytes());
      waitForRows(table, Arrays.asList("1010"));
      out.write(SAMPLE.substring(SAMPLE.indexOf("1020:")).getBytes());
      waitForRows(table, Arrays.asList("1010", "1020", "1030"));
    }
    // The history starts at index 3, after Open File, Open Input Socket and the separator.
    assertEquals("Port: " + port, items(gui, 0).get(3));
    assertTrue(new String(Files.readAllBytes(INI.toPath())).contains("[InputSocket]\r\n0=" + port + "\r\n"));

    JComboBox<?> again = portDialog("" + port);
    later(() -> again.setSelectedItem("abc"));
    assertTrue(dialog("Error").contains("You have to type a number"));
    assertEquals(4, items(gui, 0).size());

    // A port in use is logged; once it is free, choosing it again binds it.
    int busy = TraceDaemonTest.freePort();
    try (ServerSocket other = new ServerSocket(busy)) {
      JComboBox<?> inUse = portDialog("" + port);
      edt(() -> inUse.setSelectedItem("" + busy));
    }
    JComboBox<?> free = portDialog("" + busy);
    edt(() -> free.setSelectedItem("" + busy));
    try (Socket client = new Socket("127.0.0.1", busy)) {
      waitFor(() -> button(gui, "Apply Filter").isEnabled());
    }
  }
}
