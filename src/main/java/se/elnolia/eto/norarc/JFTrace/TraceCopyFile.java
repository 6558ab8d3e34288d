package se.elnolia.eto.norarc.JFTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Creates a temporary file that holds a copy of the trace data.
 * The data is written through the TraceCopyPrintStream and read back
 * through a separate input stream.
 */

public class TraceCopyFile {
  /**
   * One shared instance; the temp file is static as well, so every access uses the same file.
   */
  private static TraceCopyFile _tracecopyfile = null;
  private static File _file = null;
  FileOutputStream _tcout = null;
  PrintStream _tcpout = null;
  FileInputStream _fis = null;

  public TraceCopyFile instance() {
    // Delete the trace file of the existing instance, which a new instance with a new file replaces
    if (_tracecopyfile != null) {
      _tracecopyfile.closeStream();
      if (!_file.delete()) {
        System.err.println("Couldn't delete tracefile");
      }
    }
    _tracecopyfile = new TraceCopyFile();
    return _tracecopyfile;
  }

  protected TraceCopyFile() {
    try {
      // Named trc*.jftmp in the default temp directory and removed when the JVM exits; on failure
      // _file is null.
      _file = File.createTempFile("trc",".jftmp");
      _file.deleteOnExit();
    } catch(IOException ioe) {
      System.err.println(ioe);
      _file = null;
    }
  }

  public PrintStream getTraceCopyPrintStream() {
    if (_tcpout == null) {
      try {
        _tcout = new FileOutputStream(_file);
        // Autoflush makes each println reach the file, so the read stream sees it.
        _tcpout = new PrintStream(_tcout, true);
      } catch(FileNotFoundException fnfe) {
        System.err.println(fnfe);
      }
    }
    return _tcpout;
  }

  public FileInputStream getReadStream() {
    // Closing and reopening makes every caller read from the start of the file.
    try {
      if (_fis != null) {
        _fis.close();
        _fis = null;
      }
    } catch(IOException ioe) {
      System.err.println("Close: "+ioe);
    }

    if (_fis == null) {
      try {
        _fis = new FileInputStream(_file);
      } catch(FileNotFoundException fnfe) {
        System.err.println("GetReadStream: "+fnfe);
      }
    }
    return _fis;
  }

  public void closeStream() {
    try {
      if (_tcpout != null)
        _tcpout.close();
      if (_tcout != null)
        _tcout.close();
      if (_fis != null)
        _fis.close();
    } catch(IOException ioe) {
      System.err.println("Close: "+ioe);
    }
  }
}
