/*
 * Tests the settings-file reader and writer. Sections and keys are added in the order they are
 * written, and lines end in CR LF. Section names match in any case, a value may itself contain an
 * equals sign, and a missing section or key gives back the default passed in. Blank and comment
 * lines survive a rewrite. A write whose copy file cannot be made returns false and leaves the
 * file unchanged.
 */
package se.elnolia.eto.norarc.JFTrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetnGetPropertiesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesSectionsAndKeysAndReadsThemBack() throws Exception {
    String ini = new File(tmp.getRoot(), "new.ini").getPath();
    SetnGetProperties.writePrivateProfileString("Tracefile", "0", "a.jft", ini);
    SetnGetProperties.writePrivateProfileString("InputSocket", "0", "54321", ini);
    SetnGetProperties.writePrivateProfileString("Tracefile", "1", "b=c.jft", ini);
    // Lower-case tracefile names the existing section, so this replaces key 0's value there
    // instead of adding a section.
    SetnGetProperties.writePrivateProfileString("tracefile", "0", "d.jft", ini);
    assertEquals("[Tracefile]\r\n0=d.jft\r\n1=b=c.jft\r\n[InputSocket]\r\n0=54321\r\n",
        new String(Files.readAllBytes(new File(ini).toPath())));

    assertEquals("d.jft", SetnGetProperties.getPrivateProfileString("Tracefile", "0", "Default", ini));
    assertEquals("b=c.jft", SetnGetProperties.getPrivateProfileString("TRACEFILE", "1", "Default", ini));
    assertEquals("54321", SetnGetProperties.getPrivateProfileString("InputSocket", "0", "Default", ini));
    // Key 1 is absent from an existing section, and the next line's section is absent entirely;
    // both give the default.
    assertEquals("Default", SetnGetProperties.getPrivateProfileString("InputSocket", "1", "Default", ini));
    assertEquals("Default", SetnGetProperties.getPrivateProfileString("Other", "0", "Default", ini));
  }

  @Test
  public void emptyLinesAndCommentsAreKept() throws Exception {
    File ini = new File(tmp.getRoot(), "old.ini");
    Files.write(ini.toPath(), "\r\n[Tracefile]\r\n; recent\r\n0=a.jft\r\n\r\n".getBytes());
    assertEquals("a.jft", SetnGetProperties.getPrivateProfileString("Tracefile", "0", "Default", ini.getPath()));
    SetnGetProperties.writePrivateProfileString("Tracefile", "0", "b.jft", ini.getPath());
    assertEquals("\r\n[Tracefile]\r\n; recent\r\n0=b.jft\r\n\r\n", new String(Files.readAllBytes(ini.toPath())));
  }

  @Test
  public void aCopyThatCannotBeWrittenLeavesTheFile() throws Exception {
    File ini = new File(tmp.getRoot(), "old.ini");
    Files.write(ini.toPath(), "[Tracefile]\r\n0=a.jft\r\n".getBytes());
    File copy = new File("c:\\temp\\JFTrace.lck"); // in the working folder, as a folder it cannot be opened
    // A folder with a child inside stands at the copy's path, so the write cannot open it as a
    // file; the child is deleted first because only an empty folder can be removed.
    new File(copy, "x").mkdirs();
    try {
      assertFalse(SetnGetProperties.writePrivateProfileString("Tracefile", "0", "b.jft", ini.getPath()));
    } finally {
      new File(copy, "x").delete();
      copy.delete();
    }
    assertEquals("[Tracefile]\r\n0=a.jft\r\n", new String(Files.readAllBytes(ini.toPath())));
  }
}
