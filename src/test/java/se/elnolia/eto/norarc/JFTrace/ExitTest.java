/*
 * Checks that both ways of leaving the program end its JVM. Each test starts this class's main in
 * a child java process, which opens a trace from the history and then leaves either by the Exit
 * button or by a window-closing event. If the program does not end the process itself, main's
 * finally block exits with STILL_RUNNING after a ten-second wait, so that code marks a failure.
 */
package se.elnolia.eto.norarc.JFTrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.Test;

/** Exit and closing the main window end the program, run here in a JVM of its own. */
public class ExitTest extends GuiTest {
  static final int STILL_RUNNING = 3;

  /** Starts the program, opens args[1] from the history and exits by args[0]. */
  public static void main(String[] args) throws Exception {
    try {
      INI.delete();
      SetnGetProperties.writePrivateProfileString("Tracefile", "0", args[1], INI.getPath());
      new Thread(() -> TraceGUI.main(args)).start();
      JFrame frame = window(JFrame.class, w -> "JFTrace".equals(w.getTitle()));
      click(frame, args[1]);
      if (args[0].equals("button")) {
        click(frame, "Exit");
      } else {
        edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
      }
      Thread.sleep(10000);
    } finally {
      System.exit(STILL_RUNNING);
    }
  }

  /**
   * Runs the child with the same java and class path, passing how to exit and the trace path, and
   * waits at most 60 seconds for its exit code.
   */
  int run(String how) throws Exception {
    File f = trace("a.jft", SAMPLE);
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), ExitTest.class.getName(), how, f.getPath())
        .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.txt")).start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    return p.exitValue();
  }

  @Test
  public void exitButtonEndsTheProgram() throws Exception {
    assertEquals(0, run("button"));
  }

  @Test
  public void closingTheMainWindowEndsTheProgram() throws Exception {
    assertNotEquals(STILL_RUNNING, run("close"));
  }
}
