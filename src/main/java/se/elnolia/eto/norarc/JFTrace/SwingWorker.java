package se.elnolia.eto.norarc.JFTrace;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a thread of its own, then finished() on the event-dispatch thread.
 * get() waits for construct() and gives its value.
 */
public abstract class SwingWorker {
  private Thread thread = null;
  private Object value = null;

  public abstract Object construct();

  public void finished() {
  }

  public void start() {
    thread = new Thread() {
      public void run() {
        value = construct();
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            finished();
          }
        });
      }
    };
    thread.start();
  }

  /**
   * Waits until construct() has returned; null if the wait is interrupted.
   */
  public Object get() {
    try {
      thread.join();
    } catch (InterruptedException e) {
      return null;
    }
    return value;
  }
}
