// Stand-in for the com.holub UI library, which no registry serves: it holds only what JFTrace calls.
package com.holub.tools;

import java.io.PrintStream;

public class Std {
  /** The stream for error messages: standard error. */
  public static PrintStream err() {
    return System.err;
  }
}
