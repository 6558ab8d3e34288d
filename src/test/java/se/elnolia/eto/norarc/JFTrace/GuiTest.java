package se.elnolia.eto.norarc.JFTrace;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the program and drives its windows; every window is closed after each test. */
public abstract class GuiTest {
  static final File INI = new File("C:\\temp\\JFTrace.ini");

  static final String SAMPLE = "JFTrace 2001-05-03 12:00:00.123 JFTrace: start\n"
      + "New SM: 0: Phone@1a2b\n"
      + "1000: Input: 1: Phone@1a2b: Idle: OffHook@55aa:\n"
      + "Output: 1: Mediator1: Dial@66bb: 555-1234\n"
      + "Next state: 1: Dialing\n"
      + "1010: Input: 2: Switch@3c4d: Ready: Dial@66bb: 555-1234\n"
      + "New SM: 2: Call@77cc\n"
      + "Task: 2: connect line\n"
      + "Same state: 2: Ready\n"
      + "1020: Input: 3: Phone@1a2b: Dialing: Timeout@88dd:\n"
      + "Save: 3\n"
      + "1030: Input: 4: Switch@3c4d: Ready: Hangup@99ee:\n"
      + "Default Transition: 4\n";

  /** An unfinished record, a stray line, a record with no input, one with no ending, one open at the end. */
  static final String ERRORS = "JFTrace 2001-05-03 12:00:00.123 JFTrace: start\n"
      + "1000: Input: 1: Phone@1a2b: Idle: OffHook@55aa:\n"
      + "Output: 1: Mediator1: Dial@66bb: 555-1234\n"
      + "1010: Input: 2: Switch@3c4d: Ready: Dial@66bb:\n"
      + "Next state: 2: Ready\n"
      + "garbage line\n"
      + "1020: Output: 3: M: X@1:\n"
      + "1030: Input: 4: Phone@1a2b: Idle: Y@2:\n"
      + "1040: Input: 5: Phone@1a2b: Idle: Z@3:\n"
      + "Output: 5: M: W@4: w\n";

  /** What the event thread threw during a test, which fails it. */
  static final List<Throwable> THROWN = new CopyOnWriteArrayList<Throwable>();

  static {
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
      e.printStackTrace();
      if (EventQueue.isDispatchThread()) {
        THROWN.add(e);
      }
    });
  }

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  TraceGUI gui;
  TraceDaemon daemon;

  /** Starts the program as TraceGUI.main does, with only these inputs in the settings file. */
  void start(String... history) throws Exception {
    INI.delete();
    for (int i = 0; i < history.length; i++) {
      SetnGetProperties.writePrivateProfileString("Tracefile", "" + i, history[i], INI.getPath());
    }
    edt(() -> {
      gui = new TraceGUI("JFTrace");
      daemon = new TraceDaemon(gui);
    });
  }

  /** Starts with f in the history, opens it from there and applies the State Machine filter. */
  JFrame applyFilter(File f, String stateMachine) throws Exception {
    start(f.getPath());
    click(gui, f.getPath());
    edt(() -> all(gui, JTextField.class).get(0).setText(stateMachine));
    click(gui, "Apply Filter");
    return viewer();
  }

  File trace(String name, String text) throws IOException {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), text.getBytes());
    return f;
  }

  @Before
  public void forgetThrown() {
    THROWN.clear();
  }

  @After
  public void closeWindows() throws Exception {
    edt(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
    if (!THROWN.isEmpty()) {
      throw new AssertionError(THROWN.size() + " thrown on the event thread", THROWN.get(0));
    }
  }

  static void edt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /** Runs on the event thread without waiting, for a click that opens a modal dialog. */
  static void later(Runnable r) {
    SwingUtilities.invokeLater(r);
  }

  static <T> T call(Callable<T> c) throws Exception {
    List<T> result = new ArrayList<T>();
    edt(() -> {
      try {
        result.add(c.call());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return result.get(0);
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 400 && !call(condition::getAsBoolean); i++) {
      Thread.sleep(50);
    }
    assertTrue(call(condition::getAsBoolean));
  }

  static <T extends Component> List<T> all(Component root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
        : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
    for (Component c : children) {
      found.addAll(all(c, type));
    }
    return found;
  }

  /** The button or menu item of this text, or null. */
  static AbstractButton button(Component root, String text) {
    for (AbstractButton b : all(root, AbstractButton.class)) {
      if (text.equals(b.getText())) {
        return b;
      }
    }
    return null;
  }

  static void click(Component root, String text) throws Exception {
    waitFor(() -> button(root, text) != null);
    edt(() -> button(root, text).doClick());
  }

  /** The texts of a menu's items, "-" for a separator. */
  static List<String> items(JFrame frame, int menu) throws Exception {
    return call(() -> {
      List<String> texts = new ArrayList<String>();
      for (Component c : frame.getJMenuBar().getMenu(menu).getMenuComponents()) {
        texts.add(c instanceof JMenuItem ? ((JMenuItem) c).getText() : "-");
      }
      return texts;
    });
  }

  static <T extends Window> T window(Class<T> type, Predicate<T> p) throws Exception {
    List<T> found = new ArrayList<T>();
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing() && p.test(type.cast(w))) {
          return found.add(type.cast(w));
        }
      }
      return false;
    });
    return found.get(0);
  }

  /** Waits for the message dialog of this title, closes it and gives its message. */
  static String dialog(String title) throws Exception {
    JDialog d = window(JDialog.class, w -> title.equals(w.getTitle()));
    String message = call(() -> all(d, JOptionPane.class).get(0).getMessage().toString());
    edt(d::dispose);
    return message;
  }

  /** The open file chooser. */
  static JFileChooser chooser() throws Exception {
    return all(window(JDialog.class, w -> !all(w, JFileChooser.class).isEmpty()), JFileChooser.class).get(0);
  }

  /** Answers the open file chooser with f and gives the chooser. */
  static JFileChooser choose(File f) throws Exception {
    JFileChooser fc = chooser();
    edt(() -> {
      fc.setSelectedFile(f);
      fc.approveSelection();
    });
    return fc;
  }

  static JFrame viewer() throws Exception {
    return window(JFrame.class, w -> w.getTitle().startsWith("Filtered Trace"));
  }

  /** Waits until the table shows rows of these times in order, each at its place and as tall as its lines. */
  static void waitForRows(JTable table, List<String> times) throws Exception {
    int col = TraceTableModel.COL_OUTPUT;
    waitFor(() -> {
      for (int row = 0; row < times.size(); row++) {
        Rectangle cell = table.getCellRect(row, col, true);
        int lines = table.prepareRenderer(table.getCellRenderer(row, col), row, col).getPreferredSize().height;
        if (!times.get(row).equals(table.getValueAt(row, 0)) || cell.height < lines
            || table.rowAtPoint(new Point(cell.x, cell.y + cell.height / 2)) != row) {
          return false;
        }
      }
      return table.getRowCount() == times.size();
    });
  }

  static JTable table(JFrame viewer) {
    return all(viewer, JTable.class).get(0);
  }
}
