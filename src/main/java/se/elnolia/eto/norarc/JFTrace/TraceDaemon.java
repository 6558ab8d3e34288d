/*
 * Builds the File and Help menus on the main window and routes each chosen trace input, a file or
 * a listening socket port, to a single TraceLog that is created on first use. Up to eight recent
 * inputs are kept in the "Tracefile" property section under keys "0" to "7". A file is stored as
 * its path and a socket as "Port: n". Each new choice moves to the front of that list, the list is
 * written back, and the menus are removed and rebuilt so the history menu items match it.
 */
package se.elnolia.eto.norarc.JFTrace;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TraceDaemon {

  /**
   * Size of the history list; it caps both the menu entries and the property keys read and
   * written.
   */
  private static int maxNoOfHistFiles = 8;
  /**
   * Filled by showInputMethods; when fewer than eight entries are stored, the slot after the last
   * real one holds the "Default" marker returned for a missing key.
   */
  private String [] recentFile = new String[maxNoOfHistFiles];
  private String defaultSocketPort="54321";
  private TraceGUI parent = null;
  private TraceLog traceLog = null;
  /**
   * Created once per daemon; every socket choice reuses it.
   */
  private ConnectionServer portServ = null;

  public TraceDaemon(TraceGUI parent){
    this.parent = parent;
    portServ = new ConnectionServer(parent);
    showInputMethods();
    parent.pack();
    parent.setSize(400,200);
    parent.show();
  }

  /**
   * Called again after each history change, right after removeMenues, so every menu here is
   * registered with this object as requester and can be removed as a group.
   */
  public void showInputMethods(){

    // Create some menu items
    JMenu file_menu = new JMenu("File");

    parent.add_menu(this, file_menu);
    file_menu.setName("FileMenu");

    JMenuItem open_file = new JMenuItem("Open File");
    parent.add_menu(this, file_menu);
    file_menu.add(open_file);
    open_file.addActionListener(new OpenFileListener());

    parent.add_menu(this,file_menu);
    JMenuItem open_socket = new JMenuItem("Open Input Socket");
    open_socket.addActionListener(new SocketInputListener());
    parent.add_line_item(this, open_socket, "FileMenu");

    file_menu.addSeparator();
    // Get most recently used files from history file
    FileInputListener fileInpListener = new FileInputListener();
    // Reading stops at the first missing key, so history keys must run without gaps from "0";
    // entries after a gap are never shown.
    for(int i=0;i<maxNoOfHistFiles;i++){
      recentFile[i] = parent.getProperty("Tracefile", Integer.toString(i),"Default");
      if(recentFile[i].equals("Default")){
        break;
      }
      // The menu text is the stored string, which FileInputListener reads back as the action
      // command to tell a port from a file.
      JMenuItem recent_file = new JMenuItem(recentFile[i]);
      parent.add_line_item(this, recent_file, "FileMenu");
      recent_file.addActionListener(fileInpListener);
    }
    JMenu help = new JMenu("Help");
    help.setName("HelpMenu");
    JMenuItem help_about = new JMenuItem("About");
    ActionListener help_listener = new ActionListener(){
      public void actionPerformed(ActionEvent e){
        if(e.getActionCommand().compareTo("About")==0){
          JOptionPane.showMessageDialog(new JFrame(),
                 "JFTrace version "+TraceGUI.version+"\n"
               + "Copyright (c) Example Corp 2000-2001    All Rights Reserved",
                 "About", JOptionPane.INFORMATION_MESSAGE);
        }
      }
    };
    help_about.addActionListener(help_listener);
    parent.add_menu(this,help);
    parent.add_line_item(this,help_about,"HelpMenu");
  }

  public void removeMenues(){
    parent.remove_my_menus(this);
  }

  // Listener class for holding actionListener for top menu element Open File
  class OpenFileListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        // Default file dialog, to input log file.
        // prompt the user to enter file name
        // Create a file chooser
        String cwd = System.getProperty("user.dir");
        // The chooser starts in the process's working directory.
        JFileChooser fc = new JFileChooser(cwd);
        JFrame tableFrame = new JFrame("Choose trace file");
        JFfile filefilter = new JFfile("jft","JavaFrame trace file (*.jft)");
        fc.setFileFilter(filefilter);

        // Now open chooser
        if(fc.showOpenDialog(tableFrame) == JFileChooser.APPROVE_OPTION){
          File logFile = fc.getSelectedFile();
          System.out.println("File selected:"+logFile);

          // The file enters the history before it is handed to the TraceLog.
          insertMenuFileEntry(logFile.toString());

          // Only one TraceLog exists; later choices switch its input instead of opening another.
          if(traceLog == null){
            traceLog = new TraceLog(parent, logFile);
          }else{
            traceLog.setFileInput(logFile);
          }
        }
      }
  }

  // Listener class for holding actionListener for history file menu elements
  class FileInputListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        // History entries starting with "Port: " were stored by the port dialog; substring(6)
        // removes that six-character prefix, so "Port: 54321" gives port 54321.
        if(e.getActionCommand().startsWith("Port: ")){ // InputSocket
          if(traceLog == null){
            traceLog = new TraceLog(parent);
          }
          traceLog.setNoInputSocket();
          portServ.listenForConnection(traceLog,new Integer(e.getActionCommand().substring(6)));
          insertMenuFileEntry(e.getActionCommand());
        }else{                                                          // File
          // The stream only checks that the file still exists and is closed at once; TraceLog gets
          // the File itself. If the file is gone, getInputStream shows an error and the history is
          // left unchanged.
          InputStream is = getInputStream(e.getActionCommand());
          if(is != null){
            try{
              is.close();
            }catch(IOException ioe){
            }
            if(traceLog == null){
              traceLog = new TraceLog(parent, new File(e.getActionCommand()));
            }else{
              traceLog.setFileInput(new File(e.getActionCommand()));
            }
            insertMenuFileEntry(e.getActionCommand());
          }
        }
      }
  }

  // Listener class for holding actionListener for top menu element Open Input Socket
  class SocketInputListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        SelectPortDialog selectPortDialog = new SelectPortDialog(TraceDaemon.this);
        selectPortDialog.pack();
        selectPortDialog.show();
      }
  }

  /**
   * Being a static nested class, it reaches the daemon's fields through the owner it is given.
   */
  static class SelectPortDialog extends JFrame {
    final TraceDaemon owner;
    public SelectPortDialog(TraceDaemon owner) {
      this.owner = owner;
      this.setTitle("Select Socket Input Port Number");
      this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          setVisible(false);
          dispose();
        }
      });
      // Create dialog panels
      JPanel contentPanel = new JPanel(new BorderLayout());
      JPanel hiPanel = new JPanel(new FlowLayout());
      JPanel loPanel = new JPanel(new FlowLayout());
      this.setContentPane(contentPanel);
      // Add panels
      contentPanel.add(hiPanel,"Center");
      contentPanel.add(loPanel,"South");
      contentPanel.setPreferredSize(new Dimension(300,100));
      // Add element i panels
      JLabel text = new JLabel("Accept or type new input socket port number");
      hiPanel.add(text);
      final JComboBox combo = new JComboBox();
      hiPanel.add(combo);
      JButton ok = new JButton("Ok");
      loPanel.add(ok);
      JButton cancel = new JButton("Cancel");
      loPanel.add(cancel);
      // A port saved earlier under section "InputSocket", key "0" is offered first; otherwise the
      // default port is shown.
      String sockNoStr = owner.parent.getProperty("InputSocket", "0", "Default");
      if(!sockNoStr.equals("Default")){
        combo.addItem(sockNoStr);
      }else{
        combo.addItem(owner.defaultSocketPort);
      }
      combo.setEditable(true);

      cancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setVisible(false);
          dispose();
        }
      });

      // The combo box is editable, so the selected item may be typed text. Pressing Ok or
      // confirming in the combo box runs this same listener. A non-numeric entry shows an error,
      // and in both cases the dialog closes.
      ActionListener actListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          String socketNo = (String)combo.getSelectedItem();
          try{
            Integer port = new Integer(socketNo);
            setPortNumber(port);
            owner.insertMenuFileEntry("Port: "+socketNo);
          }catch(NumberFormatException nfe){
          JOptionPane.showMessageDialog(new JFrame(),
            nfe.toString()+"\nYou have to type a number indicating the portnumber for incoming connections",
                  "Error", JOptionPane.ERROR_MESSAGE);
          }
          SelectPortDialog.this.setVisible(false);
          SelectPortDialog.this.dispose();
        }
      };
      ok.addActionListener(actListener);
      combo.addActionListener(actListener);
    }
    /**
     * The port is saved before listening starts, so the next dialog offers it again.
     */
    public void setPortNumber(final Integer port){
      owner.parent.writeProperty("InputSocket", "0", port.toString());
      if(owner.traceLog == null){
        owner.traceLog = new TraceLog(owner.parent);
      }
      owner.traceLog.setNoInputSocket();
      owner.portServ.listenForConnection(owner.traceLog,port);
    }
  }// End of class selectPortDialog

  // Get input stream
  public InputStream getInputStream(String file){
    // Returns null, after telling the user, when the file cannot be opened; callers must check for
    // null.
    InputStream is = null;
    try{
      is = new FileInputStream(file);
    }catch(FileNotFoundException ev){
          System.out.println("Sorry, your selected file have disappeared!");
          JOptionPane.showMessageDialog(new JFrame(),
                ev.toString()+"\nSorry, your selected file have disappeared!\nPlease, choose a new one.",
                "Error", JOptionPane.ERROR_MESSAGE);
    }
    return is;
  }

  // Insert newly added input method selection to the menu of inputmethods in topmenu.
  final void insertMenuFileEntry(String filename){
    // New list with the chosen entry first and the old entries shifted down, stopping at a
    // duplicate of the chosen entry. Example: old [a, b, c, "Default"] and b chosen gives
    // new[0]=b, new[1]=a, and the loop stops at i=1 where b matches.
    int i=0;
    String [] newRecentFile = new String[maxNoOfHistFiles];
    newRecentFile[i] = filename;
    while( i<(maxNoOfHistFiles-1) && (recentFile[i]!=null) && (newRecentFile[0].compareTo(recentFile[i])!=0)){
      newRecentFile[i+1] = recentFile[i];
      i++;
    }
    // Continuing the example, i becomes 2 and c and "Default" are copied to the same slots, giving
    // [b, a, c, "Default"]. When the entry was not in the list and the list was full, the last old
    // entry is dropped.
    if((recentFile[i]!=null) && (newRecentFile[0].compareTo(recentFile[i])==0)){    // Selected file is already in the list
      // Don't copy that element to index [i+1] in the new list
      i=i+1; // Skip that list element, continue copying.
      while((i<maxNoOfHistFiles)&&(recentFile[i]!=null)){
        newRecentFile[i] = recentFile[i];
        i++;
      }
    }
    recentFile = newRecentFile;
    // All elements are in newRecentFile. Write them to initfile.
    for(int j=0; j<maxNoOfHistFiles; j++){
      if(recentFile[j].compareTo("Default") !=0){
        if(parent.writeProperty("Tracefile", Integer.toString(j), recentFile[j]) == false){
          System.err.println("Error: Could not write property");
        }
      }else{
        break;
      }
    }
    // The menus are rebuilt from the property file, so the rebuilt history reflects what was
    // actually written.
    this.removeMenues();
    this.showInputMethods();
    parent.pack();
    parent.show();
  }

}
