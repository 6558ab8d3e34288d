package se.elnolia.eto.norarc.JFTrace;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Convenience class for using file filters in JFileChooser.
 */
public class JFfile extends FileFilter {
  private String _description = null;
  private String _extension = null;
    
 
  /**
   * Constructor.
   * @param extension is the file ending this filter matches (without dot).
   * @param description is a human-readable string describing the filter.
   */
  public JFfile(String extension, String description) {
    _description = description;
    // Stored with the dot and lowercased, so accept() ignores case: "TXT" accepts both "a.txt" and
    // "B.Txt".
    _extension = "." + extension.toLowerCase(); // always in lower case!
  } 

  /**Checks if a file is accepted or not by our filter.*/
  public boolean accept(File pathname) {
    boolean accepted = false;

    if(pathname == null) {
      accepted = false;
    }
    else if(pathname.isDirectory()) {  /*Accept all directories*/
      accepted = true;
    }
    else if (pathname.getName().toLowerCase().endsWith(_extension)) {
      accepted = true;
    }
    return accepted;
  }
     
  public String getDescription() {
    return _description;
  }
}
