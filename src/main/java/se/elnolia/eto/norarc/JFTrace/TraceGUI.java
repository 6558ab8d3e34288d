/*
 * Main application window that takes part as a menu site, passing menu additions and removals to
 * an Implementation helper that tracks them per requesting object. Property reads and writes go to
 * the static SetnGetProperties methods, which work on one fixed INI-style file path. main builds
 * the window and a TraceDaemon that fills its menus, then blocks the main thread.
 */
package se.elnolia.eto.norarc.JFTrace;

import com.holub.ui.Menu_site;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/** 
 * The main window. Also a menu site in it's own right
 */ 

public class TraceGUI extends JFrame implements Menu_site {
  /**
   * Shown in the About dialog built by TraceDaemon.
   */
  static String          version = "2.6";
  final Implementation   support = new Implementation(this);
  private SetnGetProperties properties = new SetnGetProperties();
  private String propertyFile = "C:\\temp\\JFTrace.ini";

  public TraceGUI(String title) {
    super(title);
    setSize(400,200);
    addWindowListener(
      new WindowAdapter(){
        public void windowClosing(WindowEvent e){
          // Closing the window ends the whole process with exit status 1.
          System.exit(1);
          }
      }
    );
    this.show();
  }

  public void add_menu(Object requester, JMenu item) {  support.add_menu(requester, item);  }
  public void add_line_item(Object requester,JMenuItem item, String to_this_menu) {
    support.add_line_item(requester, item, to_this_menu);
  }
  public void remove_my_menus(Object requester) { support.remove_my_menus(requester); }
  /**
   * Returns false when the file cannot be read or written or the rewritten copy cannot replace it.
   */
  public boolean writeProperty(String sectionName, String keyName, String valueString){
    return SetnGetProperties.writePrivateProfileString(sectionName, keyName, valueString, propertyFile);
  }
  /**
   * Returns defaultString when the section or key is absent or the file cannot be opened.
   */
  public String  getProperty(String sectionName, String keyName, String defaultString){
    return SetnGetProperties.getPrivateProfileString(sectionName, keyName, defaultString, propertyFile);
  }

  public static void main (String[] args){
    TraceGUI traceGUI = new TraceGUI("JFTrace");
    new TraceDaemon(traceGUI);
    try{
      // The main thread waits on the frame's monitor while the Swing event thread runs the user
      // interface.
      synchronized (traceGUI){
        traceGUI.wait();
      }
    }catch(InterruptedException e){}
  }
}
