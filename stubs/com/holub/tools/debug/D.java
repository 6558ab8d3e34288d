// Stand-in for the com.holub UI library, which no registry serves: it holds only what JFTrace calls.
package com.holub.tools.debug;

/** The library's debug switch. */
public class D {
  /** Switches debug output off; this stand-in writes none, so there is nothing to switch. */
  public static void ebug_disable() {
  }
}
