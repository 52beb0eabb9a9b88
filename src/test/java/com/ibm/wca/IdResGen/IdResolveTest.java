/*
 * Runs the whole program through IdResolve.run, with a settings file written for the test tables
 * and the input given as a string. It checks the lines written and the exit status.
 */
package com.ibm.wca.IdResGen;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.sql.Connection;
import org.junit.Test;

public class IdResolveTest
{
  private int run(int theMode, String theInput, ByteArrayOutputStream theOutput) throws Exception
  {
    File theSettings = File.createTempFile("idresgen", ".properties");
    theSettings.deleteOnExit();
    FileWriter theWriter = new FileWriter(theSettings);
    theWriter.write("url=" + TestDatabase.URL + "\nuser=postgres\npassword=\nschema=public\n"
        + "table=idres_test\ncolumn=id\nkeys=name,country\nmode=" + theMode + "\npoolCapacity=5\n"
        + "bigInt=true\ncounterTable=idres_test_counter\ncounterTableField=tabname\n"
        + "counterColumnField=colname\ncounterField=counter\n");
    theWriter.close();
    return IdResolve.run(theSettings.getPath(), new ByteArrayInputStream(theInput.getBytes()),
        new PrintStream(theOutput, true));
  }

  @Test
  public void resolvesTheRecordsReadAndWritesThemOut() throws Exception
  {
    Connection theConnection = TestDatabase.open();
    try
    {
      ByteArrayOutputStream theOutput = new ByteArrayOutputStream();
      // In mode 3, ann finds row 7 and bob gets 501. The line only,two is skipped for its field
      // count, and /bob/uk resolves to the id given to bob earlier in the same run. With a pool of
      // five, the counter is expected to end at 505.
      assertEquals(0, run(3, "id,name,country\n,ann,uk\n,bob,uk\nonly,two\n/bob/uk,bob,fr\n", theOutput));
      assertEquals(String.join(System.lineSeparator(), "ID,NAME,COUNTRY", "7,ann,uk", "501,bob,uk",
          "501,bob,fr", ""), theOutput.toString());
      assertEquals(505, TestDatabase.counter(theConnection));

      theOutput.reset();
      // Mode 2 finds no row for zed, so nothing is written, not even the header, and the status is
      // 1.
      assertEquals(1, run(2, "id,name,country\n,zed,de\n", theOutput));
      assertEquals("", theOutput.toString());
    }
    finally
    {
      TestDatabase.close(theConnection);
    }
  }
}
