/*
 * Parses a line-based trace text stream into six-column transition records and passes each
 * finished record to the current Filter, which decides whether a copy is added to the table model.
 * setInput and one of the filter setters must run before run(), which reads inStream, searchStr
 * and filter. All parsing state (line, match, outputStr, lineno) lives in fields that run() shares
 * with inside_transition. Every line read is echoed to the trace output stream, and the end of
 * input closes that stream and throws EOFException, which is the only normal way run() ends.
 */
package se.elnolia.eto.norarc.JFTrace;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;
import gnu.regexp.RESyntax;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class FilterProcess implements Runnable {
  
 static String timestamp = new String("[0-9]+");
 static String sep = new String(": *");

 static String hex_number = new String("[0-9A-Fa-f]+");
 static String decimal_number = new String("[0-9]+");

 static String java_identifier = new String("[A-Za-z0-9_\\$]+");
 /**
  * Matches an identifier, an at sign and a hex number, for example Worker@1f3a.
  */
 static String java_ext_identifier = new String(java_identifier+"@"+hex_number); 
 /* Allows <classname>@<pointer>. */

 static String transition_number = new String(decimal_number);

 /**
  * Any run of printable ASCII from space to tilde, possibly empty, so content groups may capture
  * nothing.
  */
 static String message_content = new String("[ -~]*");

 static String newline = "\n";
 static String state_machine_id = new String(java_ext_identifier);

 static String state_name = new String("[A-Za-z0-9_\\$^]+");
 static String current_state = new String(state_name);

 static String next_state = new String(state_name);
 static String message_name = new String(java_ext_identifier);
 static String date = new String(
  "[0-9]{4}" + "-"+
  "[0-9]{2}" + "-"+
  "[0-9]{2}" + " "+
  "[0-9]{2}" + ":"+
  "[0-9]{2}" + ":"+
  "[0-9]{2}" + "."+
  "[0-9]+"   
 );

 /**
  * The date is group 1, which run() passes to the viewer; the parentheses group and are not
  * literal text.
  */
 static String header = new String(
  "JFTrace" + " " + "(" + date + ") " + 
  "JFTrace" + sep
 );

 /**
  * Groups are 1 state machine id, 2 current state, 3 message name and 4 content; none of the
  * embedded patterns add groups. For "Input: 3: Sm@1f: Idle: Msg@2a: hello" they capture "Sm@1f",
  * "Idle", "Msg@2a" and "hello".
  */
 static String input_event = new String(
  "Input"  + sep + transition_number + sep
  + "("+ state_machine_id + ")"   + sep 
  + "("+ current_state    + ")"   + sep
  + "("+ message_name     + ")"   + sep 
  + "("+ message_content  + ")"
 );

 static String default_transition = new String(
  "Default Transition" + sep + transition_number
 );

 static String save_transition = new String(
  "Save" + sep + transition_number
 );

 static String mediator_name = new String(
  java_identifier
 );

 static String output_event = new String(
  "Output" + sep + transition_number + sep
  + "("+ mediator_name    + ")"  + sep
  + "("+ message_name     + ")"  + sep
  + "("+ message_content  + ")"
 );

 static String new_state_machine = new String(java_ext_identifier);
 static String create_event = new String(
  "New SM" + sep + transition_number + sep
  + "("+ new_state_machine + ")"
 );

 static String free_text = new String(
  message_content
 );

 static String user_task = new String(
  "Task" + sep + transition_number + sep
  + "("+ free_text + ")"
 );

 /**
  * Group 1 is the chosen alternative, so the state name is group 2.
  */
 static String next_state_event = new String(
  "(Next state|Same state)" + sep + transition_number + sep
  + "("+ next_state + ")"
 );

 /**
  * The only pattern anchored to the line start; group 1 is the leading number used as column 0.
  */
 static String trans_rec_start = new String(
  "^(" + timestamp + ")" + sep         
 );

 /**
  * Compiled once at class load; compileStr yields null if a pattern fails.
  */
 static RE headerRE = compileStr(header);
 static RE createEventRE = compileStr(create_event);
 static RE transRecStartRE = compileStr(trans_rec_start);
 static RE inputEventRE = compileStr(input_event);
 static RE defaultTransRE = compileStr(default_transition);
 static RE saveTransRE = compileStr(save_transition);
 static RE outputEventRE = compileStr(output_event);
 static RE userTaskRE = compileStr(user_task);
 static RE nextStateRE = compileStr(next_state_event);

 REMatch match;
 String line;
 StringBuffer outputStr = new StringBuffer("");
 String timeStampStr = "";
 String nameofInput = "";
 String[] searchStr = null;
 JTextArea logWindow = null;
 InputStream inStream = null;
 int lineno = 0;
 /**
  * False from the moment an input line is parsed until a filter adds a row; read at end of input.
  */
 boolean allInputDisplayed = true;
 Filter filter = null;
 boolean input_changed = false; 
 boolean filter_changed = false;
 PrintStream _traceout = null; 
 TraceTableModel tablemodel;
 TraceViewer traceViewer;

 /**
  * traceout receives a copy of every line that readLine reads.
  */
 public FilterProcess(JTextArea logWindow,TraceViewer traceViewer,
  TraceTableModel tablemodel, PrintStream traceout) {

  _traceout = traceout;
  this.logWindow = logWindow;
  this.tablemodel = tablemodel;
  this.traceViewer = traceViewer;
 }

 public void setInput(InputStream inStream, String nameofInput) { 
  this.inStream = inStream;
  this.nameofInput = nameofInput;
  input_changed = true;
 }

 /**
  * Filter objects read searchStr from this outer instance on each call, so the new strings affect
  * the filter already in use by run() at once, before it switches at a record boundary.
  */
 public void setSubMatchFilter(String[] searchStr) {
  this.searchStr = searchStr;
  filter = new SubMatchFilter();
  filter_changed = true;
 }

 /**
  * Compiles every non-null search string; on the first failure the previous strings and filter are
  * restored, an old regular-expression filter recompiles from the restored strings, and false is
  * returned.
  */
 public boolean setRegularExpFilter(String[] searchStr) {
  String[] oldsearchStr = this.searchStr;
  Filter oldFilter = filter; 
  
  this.searchStr = searchStr;
  filter = new RegularExpFilter();
  if (((RegularExpFilter)filter).compileREPatternOK()) {
   filter_changed = true;
   return true;
  }

  else {  // Revert to old filter and regexp pattern
   this.searchStr = oldsearchStr;
   filter = oldFilter;
   if (oldFilter instanceof RegularExpFilter) {
    ((RegularExpFilter)oldFilter).compileREPatternOK();
   }
   return false;
  }
 }

 /** Actual filter process routine.
  It includes an infinite loop to retrieve input actively.
 */

 public void run() {

  BufferedReader _inReader = 
   new BufferedReader(new InputStreamReader(inStream));

  boolean inside_transition_seen = false,
          next_state_seen = false;
  // A local copy, so a filter change takes effect only between records.
  Filter _filter = filter;
  filter_changed = false;
  input_changed = false;
  lineno = 0;

  // JFTrace Transition Records
  String[] colStrs = new String[tablemodel.columnCount];

  try {
   // If the first line is not a header, the same line is next tested as a create event.
   line = readLine(_inReader);  // header = line
   match = headerRE.getMatch(line);

   if (match != null) {
    traceViewer.setHeaderStr(match.toString(1), nameofInput);
    SwingUtilities.invokeLater(traceViewer);
    line = readLine(_inReader);
   }

   // Leading create lines each become a row with transition number "0" and "New <id>" in column 1.
   while ((match = createEventRE.getMatch(line)) != null) {
    colStrs[0] = "0"; // createEvent is considered "transition number" 0
    colStrs[1] = "New " + match.toString(1);

    colStrs[2] = "";
    colStrs[3] = "";
    colStrs[4] = "";
    colStrs[5] = ""; //nextState

    _filter.filterRecord(colStrs,1);
    line = readLine(_inReader);
   }

   // Ends only through an exception thrown while reading.
   for (;;) {
    if ((match=transRecStartRE.getMatch(line)) != null) {
     colStrs[0] = match.toString(1);

     if ((match = inputEventRE.getMatch(line)) != null) {
      colStrs[1] = match.toString(1);
      colStrs[2] = match.toString(2);

      // Column 3 is the message name, plus a space and the content when there is any: "Msg@2a" and
      // "hello" give "Msg@2a hello".
      if (match.toString(4).length() == 0) 
       colStrs[3] = match.toString(3); 
      else
       colStrs[3] = match.toString(3) + " " + match.toString(4);

      colStrs[4] = "";
      colStrs[5] = ""; //nextState 

      allInputDisplayed = false;
      line = readLine(_inReader);
 
      // Wrap inside transitions in the field to display outside
      outputStr.setLength(0);
      inside_transition_seen = false;
       // Consumes consecutive Output, New SM and Task lines, updating column 4 after each one, and
       // stops at the first other line, which is left in line.
       while (inside_transition(match)) {
        colStrs[4] = outputStr.toString();
        inside_transition_seen = true;
        line = readLine(_inReader);
       }

      next_state_seen = false;
      // Emits the row here; the branch below then only skips the error handling.
      if ((match = nextStateRE.getMatch(line)) != null) {
       next_state_seen = true;
       colStrs[5] = match.toString(2);
       _filter.filterRecord(colStrs,1);
      }

      // Treat unfinished transition and missing end line differently

      if (!next_state_seen && inside_transition_seen) {
       // A transition with inner lines but no next-state line is emitted with an error marker.
       outputStr.append("### Error in transition ###\n");
       colStrs[4] = outputStr.toString();
       _filter.filterRecord(colStrs,1);

       // This line will be treated next, find start of record
       logWindow.append("Assumption: Probably unfinished transition record\n");
       System.err.println("Error: Unfinished transition, ");
       // The current line is not consumed, so the loop retries it as the start of a record.
       continue;
      }

      else if (next_state_seen) { // Do nothing
      }
  
      else if ((match = saveTransRE.getMatch(line)) != null) {
       // Save and Default lines are only looked for when no inner lines were seen, since that case
       // is handled above.
       colStrs[5] = "Saved";
       _filter.filterRecord(colStrs,1);
      }

      else if ((match = defaultTransRE.getMatch(line)) != null) {
       colStrs[5] = "Default transition";
       _filter.filterRecord(colStrs,1);
      }

      else {
       // Any other line ends the record with an error marker and is then retried as a record
       // start.
       outputStr.append("### Error in transition ###\n");
       colStrs[4] = outputStr.toString();
       _filter.filterRecord(colStrs,1);

       // This line will be treated next, find start of transition record
       logWindow.append("Transition record not completed before line " + 
       lineno + ":" + line + "\n");
       System.err.println("Transition record not completed: " + lineno);
       continue;
      }

      // Only the paths that ended a record properly reach this read.
      line = readLine(_inReader);
      // Setting filter is done at end of loop, so that it is active
      // immediately for the next record
      if (filter_changed) {
       _filter = filter;
       filter_changed = false;
      }
     }

     else {
      // A numbered line that is not an input event is reported and skipped.
      logWindow.append("Error: Missing input event at line " + lineno + 
      ":" + line + "\n");
      line = readLine(_inReader);
     }
    }

    else {
     // Lines without a leading number are reported and skipped until a record start appears.
     logWindow.append("Error: Missing timestamp at line " + lineno + ":" + line + 
     "\n");
     line = readLine(_inReader);
    }
   }
  } 

  catch(EOFException eof) {
   // A record parsed since the last added row is offered to the filter once more, with whatever
   // columns it holds at that point.
   if (!allInputDisplayed)
    _filter.filterRecord(colStrs,1);
   System.err.println("Exception EOFException: " +  eof);
  }
  catch(IllegalArgumentException iae) {
  }
 }

 /**
  * Counts each line, so lineno is the 1-based number of the line just read and error messages
  * point to it. A read error or end of stream closes the trace output and becomes EOFException.
  */
 private String readLine(BufferedReader inReader) 
 throws EOFException {
  String s = "";

  try {
   s = inReader.readLine();
  } 
  catch(IOException ioe) {
   _traceout.close();
   System.err.println("Exception IOException in FilterProcess: " +  ioe);
   throw new EOFException();
  }

  if (s == null) {
   _traceout.close();
   throw new EOFException("End of file...");
  }

  else {
   _traceout.println(s);
   lineno++;
   return s;
  }
 }

 /**
  * Tests the field line, not its parameter, and appends one text line to outputStr per match. An
  * output line adds "Output <message> <content>" from groups 2 and 3, leaving out the mediator in
  * group 1.
  */
 private boolean inside_transition(REMatch match) {
  if ((match = outputEventRE.getMatch(line)) != null) {
   outputStr.append("Output " + match.toString(2) + " " + match.toString(3) + "\n");
  }

  else if ((match = createEventRE.getMatch(line)) != null) {
   outputStr.append("New " + match.toString(1) + "\n");
  }

  else if ((match = userTaskRE.getMatch(line)) != null) {
   outputStr.append("Task " + match.toString(1) + "\n");
  }

  else
   return false;

  return true;
 }

 class ParsingException extends Exception {
  public ParsingException(String s) { 
   super(s);
  }
 }

 /**
  * Uses POSIX extended syntax with REG_DOT_NEWLINE. On a compile error it shows a modal dialog and
  * returns null; compileREPatternOK checks for that null.
  */
 protected static RE compileStr(String sb) {
  RE retValue = null;

  try {
   retValue = new RE(sb, RE.REG_DOT_NEWLINE,
     new RESyntax(RESyntax.RE_SYNTAX_POSIX_EXTENDED).set(RESyntax.RE_PURE_GROUPING));
  } 
  catch (REException ev) {
   System.err.println("Error: Expression could not be parsed!");
   JOptionPane.showMessageDialog(new JFrame(),
       "Error: Expression could not be parsed!\n"+sb+"\n" + ev,
       "Compiling error",
       JOptionPane.ERROR_MESSAGE);
  }
  catch (IllegalArgumentException ev) {
   System.err.println("Error: Illegal argument!");
   JOptionPane.showMessageDialog(new JFrame(),
       "Error: Illegal argument!\n" + ev,
       "Compiling error",
       JOptionPane.ERROR_MESSAGE);
  }
  catch(NullPointerException ev) {
   System.err.println("Error: The pattern was null!");
   JOptionPane.showMessageDialog(new JFrame(),
       "Error: The pattern was null!\n" + ev,
       "Compiling error",
       JOptionPane.ERROR_MESSAGE);
  }
  
  return retValue;
 }
 
 /** Each trace record is split in the fields specified in the top of this class.
   * tr_recStrs contains the fields as a String array, where tr_recStrs[x]
   * corresponds to field no x in the table. Note how substring description is made.
   */

 class SubMatchFilter extends Filter {

  /**
   * Columns 1 to 5 are checked, never column 0; an empty search string sets no condition,
   * otherwise the string must occur, case-sensitively, somewhere in the column. Searching "Idle"
   * in "SmIdle" tries positions 0 to 2 and matches at 2. The first column that fails rejects the
   * record.
   */
  void filterRecord(String[] tr_recStrs, int rowLines) {
   int len = 0;
   int count = 0;
   boolean fieldmatch = false;

   for (int i=1; i<=5; i++) {
    len = searchStr[i].length();
    count = tr_recStrs[i].length(); 
    fieldmatch = false;
  
    if (len != 0) {
     // When the search string is longer than the field, no position is tried and the column fails.
     for (int j=0; j+len<=count; j++) { // Try all possible substring positions
      if (tr_recStrs[i].regionMatches(j,searchStr[i],0,len)) {
       fieldmatch = true;
       break;
      }
     }

     // Missing a field match, don't put it in the table.
     if (!fieldmatch) {
      return;
     }
    }
   }

   // A new array is needed because run() reuses colStrs for every record.
   String[] selected_row = new String[tablemodel.columnCount];  
   selected_row[0] = new String(tr_recStrs[0]);
   selected_row[1] = new String(tr_recStrs[1]);
   selected_row[2] = new String(tr_recStrs[2]);
   selected_row[3] = new String(tr_recStrs[3]);
   selected_row[4] = new String(tr_recStrs[4]);
   selected_row[5] = new String(tr_recStrs[5]);
   tablemodel.update(selected_row);
   // The model's run is queued on the Swing event thread after the row is added.
   SwingUtilities.invokeLater(tablemodel);
   allInputDisplayed = true;
  }
 }

 class RegularExpFilter extends Filter {

  private RE[] searchPtn = null;

  public boolean compileREPatternOK() {
   // Null entries are skipped and leave their pattern null. It stops at the first failure, so
   // later patterns stay uncompiled.
   searchPtn = new RE[searchStr.length];
   int max = searchPtn.length;
   for (int i=0;i<max;i++) {
    if (searchStr[i] != null){
     searchPtn[i] = compileStr(searchStr[i]);
     if (searchPtn[i] == null) {
      return false;
     }
    }
   }
   return true;
  }

  /** Each trace record is split in the fields specified in the top of this class.
   * tr_recStrs contains the fields as a String array, where tr_recStrs[x]
   * corresponds to field no x in the table. Note how substring description is made.
   */

  void filterRecord(String[] tr_recStrs, int rowLines) {

   // Each column with a non-empty search string must satisfy its compiled pattern, or the record
   // is dropped.
   if (searchStr[1].length() != 0 && !searchPtn[1].isMatch(tr_recStrs[1]))
    return;

   if (searchStr[2].length() != 0 && !searchPtn[2].isMatch(tr_recStrs[2]))
    return;

   if (searchStr[3].length() != 0 && !searchPtn[3].isMatch(tr_recStrs[3]))
    return;

   if (searchStr[4].length() != 0 && !searchPtn[4].isMatch(tr_recStrs[4]))
    return;

   if (searchStr[5].length() != 0 && !searchPtn[5].isMatch(tr_recStrs[5]))
    return;

   // Field match, so put it in the table.
   String[] selected_row = new String[tablemodel.columnCount];  
   selected_row[0] = new String(tr_recStrs[0]);
   selected_row[1] = new String(tr_recStrs[1]);
   selected_row[2] = new String(tr_recStrs[2]);
   selected_row[3] = new String(tr_recStrs[3]);
   selected_row[4] = new String(tr_recStrs[4]);
   selected_row[5] = new String(tr_recStrs[5]);
   tablemodel.update(selected_row);
   SwingUtilities.invokeLater(tablemodel);
   allInputDisplayed = true;
  }
 }
}
