// Stand-in for the com.holub UI library, which no registry serves: it holds only what JFTrace calls.
package com.holub.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel of components at fixed positions. Slots are registered per class name and attribute;
 * attach asks an object of that class for the component of each of its slots.
 */
public class Form extends JPanel {
  /** Keyed by class name and attribute, so registering a slot again replaces it. */
  private final Map<String, Slot> slots = new LinkedHashMap<String, Slot>();
  /** The component each slot shows, by the same key. */
  private final Map<String, JComponent> placed = new HashMap<String, JComponent>();

  private static class Slot {
    final String class_name;
    final String attribute;
    final Rectangle where;
    final boolean is_read_only;

    Slot(String class_name, String attribute, Rectangle where, boolean is_read_only) {
      this.class_name = class_name;
      this.attribute = attribute;
      this.where = where;
      this.is_read_only = is_read_only;
    }
  }

  public Form() {
    super(null);
  }

  /** Places a fixed component. Adding a component that is already here moves it. */
  public void add_field(JComponent c, Rectangle where) {
    c.setBounds(where);
    add(c);
  }

  public void add_field(String class_name, String attribute, Rectangle where, boolean is_read_only) {
    slots.put(class_name + "#" + attribute, new Slot(class_name, attribute, where, is_read_only));
  }

  /** Each slot of o's class gets o's component, in place of the one an earlier attach gave it. */
  public void attach(User_interface o) {
    for (Map.Entry<String, Slot> entry : slots.entrySet()) {
      Slot slot = entry.getValue();
      if (slot.class_name.equals(o.getClass().getName())) {
        JComponent old = placed.remove(entry.getKey());
        if (old != null) {
          remove(old);
        }
        JComponent proxy = o.visual_proxy(slot.attribute, slot.is_read_only);
        if (proxy != null) {
          add_field(proxy, slot.where);
          placed.put(entry.getKey(), proxy);
        }
      }
    }
  }

  /** Large enough for every placed component. */
  public Dimension getPreferredSize() {
    Dimension size = new Dimension();
    for (Component c : getComponents()) {
      size.width = Math.max(size.width, c.getX() + c.getWidth());
      size.height = Math.max(size.height, c.getY() + c.getHeight());
    }
    return size;
  }
}
