// Stand-in for the com.holub UI library, which no registry serves: it holds only what JFTrace calls.
package com.holub.ui;

import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/** A window whose menu bar other objects add menus and items to, and later take them away. */
public interface Menu_site {
  void add_menu(Object requester, JMenu menu);

  /** Adds item to the menu whose component name is to_this_menu. */
  void add_line_item(Object requester, JMenuItem item, String to_this_menu);

  /** Takes away every menu and item that requester added. */
  void remove_my_menus(Object requester);

  /** The work of a Menu_site, on the menu bar of one frame. */
  class Implementation implements Menu_site {
    private final JFrame frame;
    private final Map<Object, List<JComponent>> added = new HashMap<Object, List<JComponent>>();

    public Implementation(JFrame frame) {
      this.frame = frame;
    }

    public void add_menu(Object requester, JMenu menu) {
      JMenuBar bar = frame.getJMenuBar();
      if (bar == null) {
        bar = new JMenuBar();
        frame.setJMenuBar(bar);
      }
      if (menu.getParent() != bar) {
        bar.add(menu);
        addedBy(requester).add(menu);
      }
    }

    public void add_line_item(Object requester, JMenuItem item, String to_this_menu) {
      JMenuBar bar = frame.getJMenuBar();
      for (int i = 0; bar != null && i < bar.getMenuCount(); i++) {
        JMenu menu = bar.getMenu(i);
        if (menu != null && to_this_menu.equals(menu.getName())) {
          menu.add(item);
          addedBy(requester).add(item);
          return;
        }
      }
    }

    public void remove_my_menus(Object requester) {
      List<JComponent> mine = added.remove(requester);
      if (mine == null) {
        return;
      }
      for (JComponent c : mine) {
        Container parent = c.getParent();
        if (parent != null) {
          parent.remove(c);
        }
      }
      frame.getJMenuBar().revalidate();
      frame.getJMenuBar().repaint();
    }

    private List<JComponent> addedBy(Object requester) {
      List<JComponent> mine = added.get(requester);
      if (mine == null) {
        mine = new ArrayList<JComponent>();
        added.put(requester, mine);
      }
      return mine;
    }
  }
}
