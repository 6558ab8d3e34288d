/*
 * Builds a trace-filter panel inside the main window from a shared Form that is laid out once by
 * the static block, and runs a background filtering thread from it. When the form is attached it
 * gets each named component through visual_proxy, which binds text fields to five Documents and
 * creates the buttons and check box. setupListeners must run after that, because it reads the
 * button fields. Input comes from a socket or a file. Apply Filter hands that stream, the field
 * texts and the regex choice to a FilterProcess and starts it on its own thread, which fills the
 * TraceTableModel shown by a TraceViewer.
 */
package se.elnolia.eto.norarc.JFTrace;

import com.holub.tools.Std;
import com.holub.tools.debug.D;
import com.holub.ui.Form;
import com.holub.ui.User_interface;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Serves as the form's attribute source and owns the input stream, table model and pump thread
 * that the Apply Filter listener works with.
 */
public class TraceLog
  implements User_interface {

  public JFrame frame;
  // Text fields
  Document stateMachine = new PlainDocument();
  /**
   * Each Document backs the JTextField built for it in visual_proxy, so typing in the field edits
   * the text that toString and the filter read.
   */
  Document currentState = new PlainDocument();
  Document inputMsg = new PlainDocument();
  Document transBehavior = new PlainDocument();
  Document nextState = new PlainDocument();
  /**
   * Static, so every TraceLog instance shares one Form and its layout; the static block fills it
   * once when the class loads, before any constructor calls displayMe.
   */
  private static Form form = new Form();
  /**
   * These stay null until visual_proxy creates them, so setupListeners and the setEnabled calls
   * depend on the form having been attached first.
   */
  private JButton applyFilterButton;
  private JButton clearTableButton;
  private JButton exitButton;
  private JButton clearFormButton;
  private JCheckBox reCheckBox;
  /**
   * The same model goes to the TraceViewer and to FilterProcess, so Clear Table and a file rerun
   * empty the rows the viewer shows.
   */
  TraceTableModel tablemodel = new TraceTableModel();
  TraceViewer traceViewer = null;
  /**
   * Holds the last filtering thread; a new one is started only when this is null or no longer
   * alive.
   */
  Thread rowPump = null;
  /**
   * Set by setInputSocket or setFileInput; it is null when the chosen file could not be opened.
   */
  private InputStream inStream = null;
  /**
   * Label passed with the stream to FilterProcess: a file path, or the socket's remote address
   * followed by its local port.
   */
  private String nameofInput = "";
  /**
   * Kept so a fully read file can be reopened from its start on the next Apply Filter click.
   */
  private File inputFile = null;
  TraceCopyFile traceCopyFile = new TraceCopyFile();

  /******************************************************************/
  /******************** User_interface implementation ***************/
  // User_interface implementation
  public JComponent visual_proxy(String attribute, boolean is_read_only) {
    JComponent proxy = null;
    // Each branch accepts only non-read-only requests; text fields are built on the existing
    // Document, with no initial text and zero columns.
    if (attribute.equals("stateMachine") && !is_read_only) {
      proxy = new JTextField(this.stateMachine, null, 0);
    } else if (attribute.equals("currentState") && !is_read_only) {
      proxy = new JTextField(this.currentState, null, 0);
    } else if (attribute.equals("inputMsg") && !is_read_only) {
      proxy = new JTextField(this.inputMsg, null, 0);
    } else if (attribute.equals("transBehavior") && !is_read_only) {
      proxy = new JTextField(this.transBehavior, null, 0);
    } else if (attribute.equals("nextState") && !is_read_only) {
      proxy = new JTextField(this.nextState, null, 0);
    } else if (attribute.equals("applyFilterButton") && !is_read_only) {
      // The created component is both stored in its field and returned, so setupListeners can
      // reach the same button the form shows.
      proxy = applyFilterButton = new JButton("Apply Filter");
    } else if (attribute.equals("clearTableButton") && !is_read_only) {
      proxy = clearTableButton = new JButton("Clear Table");
    } else if (attribute.equals("exitButton") && !is_read_only) {
      proxy = exitButton = new JButton("Exit");
    } else if (attribute.equals("clearButton") && !is_read_only) {
      proxy = clearFormButton = new JButton("Clear Form");
    }
    else if (attribute.equals("reCheckBox") && !is_read_only) {
      proxy = reCheckBox = new JCheckBox("Use regular expression");
    }
    else {
      // Unknown names and any read-only request fall through to here and return null.
      Std.err().println("Illegal attribute requested");
    }
    return proxy;
  }

  /**
   * Returns the current filter field values as a
   * human-readable string; empty fields show as "n/a".
   */

  public String toString() {
    try {
        // An empty field reads as "n/a"; for example, with only the state machine field holding
        // Foo, the result begins "StateMachine=Foo, Current State=n/a".
        String sm_value = stateMachine.getLength() == 0 ? "n/a" : stateMachine.getText(0, stateMachine.getLength());
        String currstate_value = currentState.getLength() == 0 ? "n/a" : currentState.getText(0, currentState.getLength());
        String inputsig_value = inputMsg.getLength() == 0 ? "n/a" : inputMsg.getText(0, inputMsg.getLength());
        String outputsig_value = transBehavior.getLength() == 0 ? "n/a" : transBehavior.getText(0, transBehavior.getLength());
        String nextstate_value = nextState.getLength() == 0 ? "n/a": nextState.getText(0, nextState.getLength());

        return "StateMachine=" + sm_value
        + ", Current State=" + currstate_value
        + ", Input signal=" + inputsig_value
        + ", Output signal=" + outputsig_value
        + ", Next state="   + nextstate_value;
    } catch (BadLocationException e){
        // Every read spans 0 to the Document's current length, so this case is treated as an
        // internal failure and raised as an Error rather than a checked exception.
        throw new Error("Internal error, bad location in field name");
    } //try
  } //toString()
  /******************************************************************/
  /******************** User_interface implementation -end ***************/


  /*****************************************************/
  /************ Constructor ****************************/
  /*****************************************************/

  public TraceLog(TraceGUI frame) {
    D.ebug_disable();
    this.frame = frame;
    // displayMe must come first, because it attaches the form that creates the buttons
    // setupListeners then dereferences.
    displayMe(frame);
    setupListeners();
    // No input exists yet, so filtering stays off until setInputSocket or setFileInput enables the
    // button.
    applyFilterButton.setEnabled(false);
  }

  public TraceLog(TraceGUI frame, File inputFile) {
    D.ebug_disable();
    this.frame = frame;
    displayMe(frame);
    setupListeners();
    // Opens the file and enables Apply Filter straight away.
    setFileInput(inputFile);
  }

  /***********************************/
  /*** socket methods ***/
  /***********************************/

  public void setInputSocket(Socket socket) {
      try {
          inStream = new DataInputStream(socket.getInputStream());
      } catch (IOException ioe) {
          // On failure the button is disabled, and inStream and nameofInput keep their earlier
          // values.
          applyFilterButton.setEnabled(false);
          System.out.println("IOException:" + ioe.toString());
          return;
      }
      // Uses the remote address but the local port of the socket.
      nameofInput = "" + socket.getInetAddress() + ":" + socket.getLocalPort();
      applyFilterButton.setEnabled(true);
      frame.toFront();
  }

  public void setNoInputSocket() {
    // Only disables the button; inStream is left as it was.
    applyFilterButton.setEnabled(false);
  }

  /***********************************/
  /*** File methods ***/
  /***********************************/

  public void setFileInput(File inputFile) {
    this.nameofInput = inputFile.toString();
    // Gets null if the file is gone; the button is still enabled, and a later click then takes the
    // socket branch because null is not a FileInputStream.
    this.inStream = this.getFileInputStream(inputFile);
    this.inputFile = inputFile;
    applyFilterButton.setEnabled(true);
  }

  /***************************************/
  /***** create and visualize graphics ***/
  /***************************************/

  private void displayMe(final TraceGUI frame) {
    this.addMyMenues(frame);
    // Attaching is the step after which the component fields set by visual_proxy are expected to
    // be filled.
    form.attach(this);
    // The shared form itself becomes the content added to the frame.
    JComponent complete_form = create_initialization_form(form);
    frame.getContentPane().add( complete_form );
    frame.pack();
    // show it
    frame.show();
  }

  private void addMyMenues(final TraceGUI mainWindow) {
  }

  /*******************************************************/
  /********************** Private methods ****************/
  /*******************************************************/

  /* Creates a new FileInputStream of the given file,
  * or returns null and shows an error dialog if it is missing
  */
  private FileInputStream getFileInputStream(File inputFile) {
    try {
      return new FileInputStream(inputFile);
    } catch (FileNotFoundException ev) {
      System.out.println("Sorry, your selected file have disappeared!");
      JOptionPane.showMessageDialog(new JFrame(),
                        ev.toString() + "\n"
                        + "Sorry, your selected file have disappeared!\n" +
                        "Please, choose a new one.",
                        "Error", JOptionPane.ERROR_MESSAGE);
      // Callers receive null after the dialog, with no exception.
      return null;
    }
  }
  /*******************************************************/
  /********************** Listeners **********************/
  /*******************************************************/

  private void setupListeners() {
    // One listener object is created here, so its searchProc and log window persist across all
    // clicks.
    applyFilterButton.addActionListener(new applyFilterButtonListener());
    clearTableButton.addActionListener(
      // Anonymous inner-class listener
      new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tablemodel.deleteDataInTable();
        System.gc();
      }
    });
    clearFormButton.addActionListener(
      // Anonymous inner-class listener
      new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          // Removing 0 to the full length empties each field, so toString then shows "n/a" and the
          // filter strings become empty.
          stateMachine.remove(0, stateMachine.getLength());
          currentState.remove(0, currentState.getLength());
          inputMsg.remove(0, inputMsg.getLength());
          transBehavior.remove(0, transBehavior.getLength());
          nextState.remove(0, nextState.getLength());
        } catch (BadLocationException ev) {
            System.out.println("Clear Form: Some portion of the removal range was not a valid part of the document.");
            JOptionPane.showMessageDialog(new JFrame(),
                        ev + "\n"
                        + "ClearForm: Some portion of the removal range was not a valid part of the document.",
                        "Error", JOptionPane.ERROR_MESSAGE);
        }
        System.gc();
      }
    });
    exitButton.addActionListener(
      // Anonymous inner-class listener
      new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The copy file's stream is closed before the JVM exits.
        traceCopyFile.closeStream();
        System.exit(0);
      }
    });
    // Closing the main window takes the same path as the Exit button.
    frame.addWindowListener(
      new WindowAdapter(){
        public void windowClosing(WindowEvent e) {
          traceCopyFile.closeStream();
          System.exit(0);
        }
    });
  }

  /**
   * Returns its argument unchanged, so the form is added to the frame as it is.
   */
  protected JComponent create_initialization_form( JComponent base_class_attributes ) {
      return base_class_attributes;
  } //create_initialization_form

  /**************************************************************/
  /********************* AUTOMATIC INITILIZATION FORM ***********/
  /**************************************************************/
  static {
    // Rectangles are x, y, width, height; the rows step 30 pixels down, with labels 100 wide at x
    // 0 and fields 320 wide at x 100, so each row spans 420 pixels.
    form.add_field(new JLabel("Specify trace filter"), new Rectangle(150, 0, 150, 20));

    // row 1
    form.add_field(new JLabel("State Machine:"), new Rectangle(0, 30, 100, 20));
    // Every attribute name registered here must match a branch of visual_proxy, or that slot
    // receives null.
    form.add_field(TraceLog.class.getName(), "stateMachine", new Rectangle(100, 30, 320, 20), false);

    // row 2
    form.add_field(new JLabel("Current State:"), new Rectangle(0, 60, 100, 20));
    form.add_field(TraceLog.class.getName(), "currentState", new Rectangle(100, 60, 320, 20), false);

    // row 3
    form.add_field(new JLabel("Input Message:"), new Rectangle(0, 90, 100, 20));
    form.add_field(TraceLog.class.getName(), "inputMsg", new Rectangle(100, 90, 320, 20), false);

    // row 4
    form.add_field(new JLabel("Trans. Behavior:"), new Rectangle(0, 120, 100, 20));
    form.add_field(TraceLog.class.getName(), "transBehavior", new Rectangle(100, 120, 320, 20), false);

    // row 5
    form.add_field(new JLabel("Next State:"), new Rectangle(0, 150, 100, 20));
    form.add_field(TraceLog.class.getName(), "nextState", new Rectangle(100, 150, 320, 20), false);

    // check box button
    form.add_field(TraceLog.class.getName(), "reCheckBox", new Rectangle(100, 180, 300, 40), false);

    // row 6
    form.add_field(TraceLog.class.getName(), "applyFilterButton", new Rectangle(0, 250, 100, 40), false);
    form.add_field(TraceLog.class.getName(), "clearTableButton", new Rectangle(110, 250, 100, 40), false);
    // Registered as "clearButton", the name visual_proxy maps to clearFormButton.
    form.add_field(TraceLog.class.getName(), "clearButton", new Rectangle(220, 250, 100, 40), false);
    form.add_field(TraceLog.class.getName(), "exitButton", new Rectangle(330, 250, 90, 40), false);
  }

  /*******************************************************************/
  /********************* Listeners -start ****************************/
  /*******************************************************************/

  class applyFilterButtonListener implements ActionListener, User_interface {
    /**
     * Built and filled by this listener's own visual_proxy; FilterProcess receives it when it is
     * created.
     */
    public JTextArea logWindow = null;
    private JScrollPane scrollpaneLogWindow = null;
    private FilterProcess searchProc = null;

    // Must implement for an ActionListener
    public void actionPerformed(ActionEvent e) {

      // Each click registers the log window again and reattaches the form; visual_proxy returns
      // the same scroll pane after the first time, so earlier log text stays.
      form.add_field(applyFilterButtonListener.class.getName(), "logWindow", new Rectangle(0, 300, 420, 250), false);
      form.attach(this);
      frame.getContentPane().add(form);
      frame.pack();
      // show it
      frame.show();

      // The viewer is created lazily, with one listener. Closing it clears the reference and the
      // table, so the next click opens a fresh one.
      if(traceViewer == null) {
        // The viewer gets the shared table model and copy file, and shows the rows FilterProcess
        // adds.
        traceViewer = new TraceViewer(tablemodel, traceCopyFile);
        traceViewer.frame.addWindowListener(
        new WindowAdapter() { // anonymous inner class
          public void windowClosing(WindowEvent e){
            traceViewer = null;
            tablemodel.deleteDataInTable();
          } //windowClosing
        } //WindowAdapter
        );
      }

      if (searchProc == null) {
        // Created once per listener, with the log window that exists at that moment.
        searchProc = new FilterProcess(logWindow, traceViewer, tablemodel, traceCopyFile.getTraceCopyPrintStream());
      }
      // The viewer may have been closed and opened anew since, so the open one gets the header.
      searchProc.traceViewer = traceViewer;

      // Only a file stream is checked for exhaustion; a socket stream, or a null from a vanished
      // file, goes to the else branch.
      if(inStream instanceof FileInputStream) {
        try {
          // Zero available bytes is taken to mean a previous run read the whole file, so it is
          // reopened from the start into an emptied table.
          if (inStream.available()==0) {
            inStream.close();
            inStream = getFileInputStream(inputFile);
            tablemodel.deleteDataInTable();
          }
          searchProc.setInput(inStream, nameofInput);
        } catch (IOException ioe) {
          System.err.println("Open of file failed:" + ioe);
        }
      } else { // socket stream
        // While a pump thread is alive it keeps its current stream; only the filter settings below
        // change.
        if ((rowPump == null) || !rowPump.isAlive()) {
            searchProc.setInput(inStream, nameofInput);
         }
      }

      try {
        int size = 0;
        // Index 0 stays empty, so the five field texts sit at indices 1 to 5, in the order of
        // TraceTableModel's columns COL_SM to COL_NEXT_STATE.
        String[] filterStrs = {
             "",
             ((size = stateMachine.getLength()) != 0 )? stateMachine.getText(0, size) : "",
             ((size = currentState.getLength()) != 0 )? currentState.getText(0, size) : "",
             ((size = inputMsg.getLength()) != 0 )? inputMsg.getText(0, size) : "",
             ((size = transBehavior.getLength()) != 0 )? transBehavior.getText(0, size) : "",
             ((size = nextState.getLength()) != 0 ) ? nextState.getText(0, size) : ""};
        if(reCheckBox.isSelected()) {
          // A false result ends the click before any thread is started.
          if (searchProc.setRegularExpFilter(filterStrs) == false) {
            return;
          }
        } else {
          searchProc.setSubMatchFilter(filterStrs);
        }
      } catch (BadLocationException ev){
          // After this error the method goes on and may start the pump with the filter set
          // earlier.
          JOptionPane.showMessageDialog(new JFrame(), ev + "\nError: Some portion of the given range was not a valid part of the document!", "getText error", JOptionPane.ERROR_MESSAGE);
          System.err.println("Error: Some portion of the given range was not a valid part of the document!");
      } //try


      // Only one pump runs at a time; a click during a run only updates the filter and the viewer
      // reference.
      if((rowPump == null) || !rowPump.isAlive()) {
        rowPump = new Thread(searchProc);    // put parsing in a new thread
        // A new Thread inherits the priority of the thread that creates it, here the one handling
        // the click, so the pump runs one level below that.
        rowPump.setPriority(rowPump.getPriority() - 1); // ensure we don't starve the GUI
        rowPump.start();
      }
    } //actionPerformed


  /******************************************************************/
  /******************** User_interface implementation ***************/
  /******************************************************************/

    public JComponent visual_proxy(String attribute, boolean is_read_only) {
      JComponent proxy = null;
      if (attribute.equals("logWindow") && !is_read_only) {
        // The text area and its scroll pane are created once, so every later request returns the
        // same pane with its text.
        if (this.logWindow == null) {
          this.logWindow = new JTextArea();
          logWindow.setEditable(false);
          logWindow.append("Log window"+"\n");
          this.scrollpaneLogWindow = new JScrollPane(this.logWindow);
        }
        proxy = this.scrollpaneLogWindow;
      } else {
        // Only "logWindow" is known here; any other name, or a read-only request, yields null.
        Std.err().println("Illegal attribute requested");
      }
      return proxy;
    } //visual_proxy

  /**
   * Returns the contents of the log window as a string.
   */

    public String toString() {
        // Needs visual_proxy to have built logWindow first.
        return "LogWindow=" + logWindow.getText();
    } //toString()
  /******************************************************************/
  /******************** User_interface implementation -end **********/
  /******************************************************************/

  } // applyFilterButtonListener
  /*****************************************************************/
  /********************* Listeners -end ***************************/
  /*****************************************************************/
}  //TraceLog
