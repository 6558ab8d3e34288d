/*
 * Shows a trace table model in a Swing window, with multi-line renderers on the input and output
 * columns, a Table menu that saves the trace copy file or prints the table, and a View menu with
 * one checkbox per column to hide or show it. The constructor builds the frame, menus and scroll
 * pane; setHeaderStr only stores the date and input name, which run later puts into the frame
 * title, so setHeaderStr must be called before run. Saving and printing each start on a new thread
 * from their menu listeners. Printing scales the table down to page width and breaks pages between
 * whole rows.
 */
package se.elnolia.eto.norarc.JFTrace;

import com.holub.ui.User_interface;

import gnu.regexp.REMatch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TraceViewer implements User_interface, Runnable, Printable{
   final JTable table;
   REMatch[] matches;
   MultiLineCellRenderer multiLineCR = new MultiLineCellRenderer();
   JFrame frame = null;
   /**
    * Prefix of the frame title; run appends the input name and the date to it.
    */
   String titleStr = "Filtered Trace from ";
   String nameofInput = "";
   /**
    * Stays null until setHeaderStr is called, so running run before that puts the text "null" into
    * the title.
    */
   String dateStr = null;
   JMenuBar menuBar = new JMenuBar();
   /**
    * Shared with ColumnView, which removes and re-adds columns here, so indices into it shift
    * while columns are hidden.
    */
   public TableColumnModel tcm = null;
   TraceTableModel dm = null;
   /**
    * Source of the bytes saveTable writes out; the saved file is a byte copy of this, not a
    * rendering of the table rows.
    */
   TraceCopyFile tracecopyfile = null;

   public TraceViewer(TraceTableModel dm, TraceCopyFile tcf) {
      tracecopyfile = tcf;
      frame = new JFrame(titleStr); 
      this.dm = dm;
      table = new MultiLineTable(dm);
      table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      tcm = table.getColumnModel();
      tcm.getColumn(TraceTableModel.COL_TIME).setWidth(100);
      tcm.getColumn(TraceTableModel.COL_INPUT).setCellRenderer(multiLineCR);
      tcm.getColumn(TraceTableModel.COL_OUTPUT).setCellRenderer(multiLineCR);
      // Must come after dm and tcm are set, because the View menu reads the model's column names
      // and count and looks up columns in tcm.
      addMenuBar();
      
      JScrollPane scrollPane = new JScrollPane();
      scrollPane.setAutoscrolls(true);
      table.setPreferredScrollableViewportSize(new Dimension(1000,600));
      table.getTableHeader().setUpdateTableInRealTime(true);      
      JViewport vport = scrollPane.getViewport();
      // Makes the table the viewport's view, so the scroll pane scrolls it and shows its header.
      vport.add(table);
      
      vport.putClientProperty("EnableWindowBlit", new Boolean(true));
      dm.setReftoAutoScroll(table);
      
      frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
      frame.pack();
      frame.show();
   }

   /**
    * Only stores the values; the visible title changes when run is executed.
    */
   public void setHeaderStr(String dateStr, String nameofInput) {
      this.dateStr = dateStr;
      this.nameofInput = nameofInput;
   }
   
   /**
    * Builds the title from the stored parts; as a Runnable it can be handed to a thread or event
    * queue by the caller.
    */
   public void run() {
      frame.setTitle(titleStr + nameofInput + " at " + dateStr);
   }

   /**
    * Returns null for every attribute and read-only flag.
    */
   public JComponent visual_proxy(String attribute,
                                  boolean is_read_only) {
      
      return null;
   }

   
   
   private void addMenuBar() {     
      frame.getContentPane().add(menuBar);  // add a menubar to the frame
      frame.setJMenuBar(menuBar);           // set its menu bar
            
      JMenu tblMenu = new JMenu("Table");                
      tblMenu.setMnemonic('t');
      JMenuItem saveTable = new JMenuItem("Save to File");
      saveTable.setMnemonic('s');
      
      ActionListener saveTableLst = new ActionListener() {
		 	public void actionPerformed(ActionEvent e){        					
            	// A fresh thread per click keeps the file chooser and the byte copy out of the
            	// listener call; two clicks start two independent saves.
            	Thread saveToFileThread = new Thread() {
            		public void run() {
            			saveTable();
            		}
            	};
            	saveToFileThread.start();
		 	}
		};
	
		saveTable.addActionListener(saveTableLst);
		tblMenu.add(saveTable);
      
      JMenuItem printItem = new JMenuItem("Print Table");
      printItem.setMnemonic('p');
      
      ActionListener tblPrint = new ActionListener() {
      	public void actionPerformed(ActionEvent e){        					
      		Thread printThread = new Thread() {
            	public void run() {
            		printTable();
            	}
      		};
      		printThread.start();
      	}
      };
      
      printItem.addActionListener(tblPrint);
      tblMenu.add(printItem);
      menuBar.add(tblMenu);
      
      JMenu view = new JMenu("View"); // user view options
      view.setMnemonic('v');                
      // Runs from the constructor before any column is hidden, so column i of tcm still matches
      // model column i and its name.
      for (int i=0; i < dm.columnCount; i++) {
         JCheckBoxMenuItem colItem = new JCheckBoxMenuItem(dm.columnNames[i]);
         colItem.setSelected(true);
         TableColumn col = tcm.getColumn(i);
         // The listener keeps the TableColumn object rather than its index, so toggling still
         // finds the right column after others were removed.
         colItem.addActionListener(new ColumnView(col));
         view.add(colItem);
         
         
      }// for col   
     
      menuBar.add(view);
   }
   
  public void saveTable()
   {
      String cwd = System.getProperty("user.dir");
      JFileChooser fc = new JFileChooser(cwd);
      JFrame tableFrame = new JFrame("Choose save file");
      JFfile filefilter = new JFfile ("jft","JavaFrame trace file (*.jft)" );
      fc.setFileFilter(filefilter);
      if (fc.showSaveDialog(tableFrame) == JFileChooser.APPROVE_OPTION)
      {
         File logFile = fc.getSelectedFile();
         
         // The extension is added only under the trace filter and only when the name has no dot:
         // "run1" becomes "run1.jft", while "run1.txt" is kept as is.
         if (fc.getFileFilter() instanceof JFfile) {
           if (logFile.getName().lastIndexOf(".")== -1)
             logFile = new File(logFile.getPath() + ".jft");
         }
         try {
           // Creating the file first matters because canWrite is false for a file that does not
           // exist yet; if the file already exists this does nothing and the check below still
           // applies.
           logFile.createNewFile();
         } catch (IOException ioe) {
           System.out.println(ioe);
         }
         if(logFile != null && !logFile.isDirectory() && logFile.canWrite())
         {
           FileOutputStream fos = null;
           try {              
              frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));                         
              fos = new FileOutputStream(logFile);
              FileInputStream tracecopyfis = tracecopyfile.getReadStream();              
              byte[] buf = new byte[1024];
              
              int i=0;
              // read returns how many bytes it filled, so only that many are written; the final
              // chunk is usually shorter than 1024.
              while( (i=tracecopyfis.read(buf)) != -1 )
              {
                 fos.write(buf, 0, i);
              }              
              fos.close();
              frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              JOptionPane.showMessageDialog(new JFrame(), "Saving of " + logFile + " finished",
                   "Completed", javax.swing.JOptionPane.INFORMATION_MESSAGE );
            } catch (FileNotFoundException fnfe) {
              System.out.println(fnfe);
            } catch (IOException ioe) {
              System.out.println(ioe);
              try {
                fos.close();
              } catch (IOException cioe) {
              }
              frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              JOptionPane.showMessageDialog(new JFrame(), "Saving of " + logFile + " failed:\n" + ioe,
                   "Error", javax.swing.JOptionPane.ERROR_MESSAGE );
            }
         }
         else if (logFile != null)
         {
            // Reached when the chosen path is a directory or not writable; the dialog appears only
            // in the not-writable case.
            System.out.println("Can write to logfile: "+logFile.canWrite());
            if (!logFile.canWrite()) {
              JOptionPane.showMessageDialog(new JFrame(), "Sorry, cannot save to this file: "+
                                            logFile + "Try to choose a new one.",
                                            "OOOOPS! What kind of file is this?",
                                            javax.swing.JOptionPane.WARNING_MESSAGE );
            }
         }
      }
   }

   public void printTable()
   {      
      try {
      	PrinterJob prnJob = PrinterJob.getPrinterJob();	
      	// If the page dialog is cancelled the default page it was given comes back, so printing
      	// can still continue with the default format.
      	PageFormat pf = prnJob.pageDialog(prnJob.defaultPage());
      	prnJob.setPrintable(this, pf);
      	// Cancelling the print dialog ends the method without printing; otherwise print() is
      	// called back once per page index until it reports no such page.
      	if(!prnJob.printDialog())
      		return;
      	prnJob.print();
      }
      catch (PrinterException pe){
      	pe.printStackTrace();
      }
   }   
   /**
	* method print()
	* implemented of Printable.print interface
    */
   public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		Graphics2D g2 = (Graphics2D)graphics;
		g2.setColor(Color.black);
  
		int fontHeight = g2.getFontMetrics().getHeight();
        int fontDesent = g2.getFontMetrics().getDescent();
        
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        
        // One font line is reserved at the bottom of the imageable area for the page number and
        // the rule above it.
        double pageHeight = pageFormat.getImageableHeight() - fontHeight;
        double pageWidth = pageFormat.getImageableWidth();
        double tableWidth = table.getColumnModel().getTotalColumnWidth();
        double scale = 1;
        // The table is only ever shrunk: a 1500-wide table on a 500-wide page gets scale 1/3,
        // while a narrower table prints at full size.
        if(tableWidth >= pageWidth)
        	scale  = pageWidth/tableWidth;
        
        double headerHeightOnPage = table.getTableHeader().getHeight()*scale;
        double tableWidthOnPage = tableWidth*scale;
        
        // Page numbers are shown from 1; the baseline sits in the reserved strip below the line
        // drawn next.
        g2.drawString("Page: "+(pageIndex+1), (int)pageWidth/2-35, (int)(pageHeight + fontHeight - fontDesent));
        
        g2.drawLine(0, (int)Math.ceil(pageHeight), (int)Math.ceil(pageWidth), (int)Math.ceil(pageHeight));
        
        
       int startRowPos = 0;
       int row = 0;
       int vpos = 0;
       int page = 0;
       int endRowPos = 0;
       int rowMargin = table.getRowMargin();
       // Row space per page in unscaled table pixels, e.g. 686 printable height at scale 0.5 gives
       // 1372, minus a 20-pixel header leaves 1352.
       int tableHeight = (int)Math.ceil(pageHeight/scale - table.getTableHeader().getHeight());
       // Page breaks are recomputed from row 0 on every call; starting at -1, each pass fills one
       // page with whole rows, so after the loop startRowPos and endRowPos bound the rows of
       // pageIndex.
       for(page = -1;page < pageIndex && row < table.getRowCount(); page++) { 
       	startRowPos = vpos;
       	while(row < table.getRowCount() &&
       			(vpos + table.getRowHeight(row) + rowMargin) <= (tableHeight + startRowPos)) {
       		vpos += (table.getRowHeight(row) + rowMargin);
       		row ++;
       	}
       	endRowPos = vpos;
       }
       // If the rows ran out before reaching pageIndex, the loop stopped early with page below
       // pageIndex.
       if(pageIndex > page) {
       	return Printable.NO_SUCH_PAGE;
       }       
       // paint current page       
       // moveDown table header
       g2.translate (0, headerHeightOnPage);
       // move up table that start row postion is at top
       g2.translate (0, -(startRowPos*scale));
       // graphics will be clip to paper between start_row_pos and end_row_pos;
       g2.setClip(0, (int)Math.ceil(startRowPos*scale), (int)Math.ceil(tableWidthOnPage),(int)Math.ceil((endRowPos-startRowPos-rowMargin)*scale));
       // Clip and translations above are in page units; scaling afterwards makes the table paint
       // in its own unscaled coordinates.
       g2.scale (scale, scale);
       // Paints the whole table; the clip limits the visible part to this page's rows, leaving out
       // the last row margin.
       table.paint (g2);
       // restore scale
       g2.scale (1/scale, 1/scale);
       // undo the start row offset
       g2.translate (0, startRowPos*scale);
       // move back to the original position, and paint table header      
       g2.translate (0, -headerHeightOnPage);
       // After undoing the scale and offsets, the header is painted at the top of the imageable
       // area, clipped to its scaled size.
       g2.setClip (0, 0, (int)Math.ceil(tableWidthOnPage), (int)Math.ceil(headerHeightOnPage));
       g2.scale(scale, scale);
       table.getTableHeader ().paint(g2);
       System.gc();
       
       return Printable.PAGE_EXISTS;
   }
   
   
   /**
    * Hides or shows one column in the shared column model when its View menu checkbox is toggled.
    */
   class ColumnView implements ActionListener {
      protected TableColumn col;
      
      public ColumnView(TableColumn col)  {
         this.col = col;
      }
      
      public void actionPerformed(ActionEvent e)  {
         JCheckBoxMenuItem colItem = (JCheckBoxMenuItem)e.getSource();
         // Disappear or Appear table columns 
         if (colItem.isSelected()) {
            // add [i+1]:nd column
            tcm.addColumn(col);
         }
         else {
            // remove [i+1]:nd column
            tcm.removeColumn(col);
         }
         // A whole-table change event makes the table refresh all rows against the changed set of
         // columns.
         table.tableChanged(new TableModelEvent(dm));
         table.repaint();
      } 
   }   
      
}// class TraceViewer
