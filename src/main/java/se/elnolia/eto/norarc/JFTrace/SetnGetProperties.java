package se.elnolia.eto.norarc.JFTrace;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads and writes key=value lines grouped under [section] headers in a text file. Section and key
 * names match case-insensitively. The arguments of the last call stay in the static fields.
 */
public class SetnGetProperties {
  public static String fileName;
  public static String secName;
  public static String keyName;
  public static String addStr;
  public static String defStr;
  public static RandomAccessFile  raf;
  public static RandomAccessFile tFile;

  /**
   * Rewrites fn through a temporary copy. Every line is copied, except that a matching key's line
   * becomes key=as. A missing key is added after the section's last key. A missing section is
   * appended with the key at the end. Returns whether the copy was renamed to fn.
   */
  public static boolean writePrivateProfileString(String sn, String kn,
                                                  String as, String fn) {
    // Fill required fields
    fileName = fn;
    secName  = sn;
    keyName  = kn;
    addStr   = as;
    String temp="";
    String str;
    boolean flag=false;

    String fn1 = "c:\\temp\\JFTrace.lck";

    int no;

    try
    {
      File f = new File(fn1);
      // "rw" mode does not truncate, so an old copy is removed first; otherwise its leftover tail
      // would outlast the new content.
      if(f.exists())
      {
        f.delete();
      }

      // "rw" creates fn if it is missing, so a new file ends up holding just the section and key.
      raf = new RandomAccessFile(fn,"rw");
      tFile = new RandomAccessFile(fn1,"rw");
      str = raf.readLine();

      while (str != null)
      {
        // Copies each line of the old file to the temporary file
        tFile.writeBytes(str + "\r\n");
        str = str.trim();

        // Look for the requested section header
        if(str.startsWith("[") && str.endsWith("]"))
        {
          if(str.substring(1,str.length()-1).equalsIgnoreCase(secName))
          {
            // The header line was already copied at the top of the loop; key lines of this section
            // are written below instead.
            str = raf.readLine();

            while (str != null)	// Read all the keys in the section
            {
              if(!str.trim().startsWith("["))
              {
                str = str.trim();
                no = str.indexOf('=');
                // A line without '=', such as a comment or an empty line, names no key.
                temp = (no < 0) ? "" : str.substring(0,no);

                if(temp.equalsIgnoreCase(keyName))
                {
                  temp = temp + "=" + addStr + "\r\n";
                  tFile.writeBytes(temp);
                  flag=true;
                }
                else
                {
                  tFile.writeBytes(str + "\r\n");
                }
                str = raf.readLine();
              }
              else
              {
                // Next section header is copied by the outer loop
                break;
              }
            }
            // flag stays set after the first matching section, so a later section with the same
            // name gets no extra key.
            if(!flag) // Key is not found in the Section
            {
              temp = keyName + "=" + addStr + "\r\n";
              tFile.writeBytes(temp);
              System.out.println("It could not find Keyname");
              flag=true;
            }
          }
          else
          {
            str = raf.readLine();
          }
        }
        else
        {
          str = raf.readLine();
        }
      }
      // flag is true once any matching section was seen, so this runs only when none was.
      if(!flag) // Section is not found
      {
        tFile.writeBytes("[" + secName + "]" + "\r\n");
        temp = keyName + "=" + addStr + "\r\n";
        tFile.writeBytes(temp);
        System.out.println("It couldn't find " + secName);
      }
      tFile.close();	// Closes the temporary file
      raf.close();
    }
    catch(IOException e)
    {
      // The old file is kept and the partial copy is not renamed over it.
      try
      {
        if (tFile != null) tFile.close();
        if (raf != null) raf.close();
      }
      catch(IOException ce)
      {
      }
      return false;
    }
                // deletes old initialization file
    File f1 = new File(fileName);
    File f2 = new File(fn1);
    if (!f1.delete())
    {
      System.out.println("It could not delete"+fileName);
    }
    // Renames the temporary file to old file name
    flag = f2.renameTo(new File(fileName));
    return flag;
  }

  /**
   * Returns the text after the first '=' of a matching key, or ds if nothing matches. After a
   * matching header, header lines are skipped rather than ending the scan, so keys in later
   * sections are searched too.
   */
  public static String getPrivateProfileString(String sn, String kn,
                                        String ds, String fn)
  {
    fileName = fn;
    secName  = sn;
    keyName  = kn;
    defStr   = ds;
    String temp="";
    String str;
    int n;
    int no;

    try
    {
      // A missing or unreadable fn gives ds.
      raf = new RandomAccessFile(fn, "r");
      str = raf.readLine();

      search:
      while (str != null)
      {
        str = str.trim();
        n = str.length();
        if(str.startsWith("[") && str.endsWith("]")
           && str.substring(1,n-1).equalsIgnoreCase(secName))
        {
          str = raf.readLine();
          while (str != null)
          {	// Read the keys following the section header, skipping header lines
            if(!str.trim().startsWith("["))
            {
              str = str.trim();
              no = str.indexOf('=');
              temp = (no < 0) ? "" : str.substring(0,no);
              if(temp.equalsIgnoreCase(keyName))
              {
                // Everything after the first '=' is kept, e.g. "path=a=b" gives "a=b".
                temp = str.substring(no+1);
                break search;
              }
            }
            // Non-matching lines leave temp empty, so ds is returned unless the search ended on a
            // match.
            temp = "";
            str = raf.readLine();
          }
        }
        str = raf.readLine();
      }
      raf.close();
    }
    catch(IOException e)
    {
      try
      {
        if (raf != null) raf.close();
      }
      catch(IOException ce)
      {
      }
    }
    if(temp == "")
    {
                 /* Key or section not found*/
      return(defStr);
    }
    return(temp);
  }
}
