// Stand-in for the com.holub UI library, which no registry serves: it holds only what JFTrace calls.
package com.holub.ui;

import javax.swing.JComponent;

/** An object that hands a Form the component to show for one of its attributes. */
public interface User_interface {
  /** Returns the component for attribute, or null when there is none. */
  JComponent visual_proxy(String attribute, boolean is_read_only);
}
