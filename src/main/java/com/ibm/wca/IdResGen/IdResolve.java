/*
 * Reads a settings file, opens a database connection and starts the logger thread, then reads a
 * header line of column names followed by comma-separated records. Each record is handed to one
 * Primary, which is set up with a counter table and a HandlerToken on the configured key columns.
 * Records it resolves are written out, with a header row in front of the first one, and the others
 * are dropped. Every RecordAttributes shares one IdResolve, whose flag decides the exit status.
 */
package com.ibm.wca.IdResGen;

import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.Handler.HandlerToken;
import com.ibm.wca.IdResGen.Handler.Primary;
import com.ibm.wca.IdResGen.Logging.ErrorMessage;
import com.ibm.wca.IdResGen.Logging.Logger;
import com.ibm.wca.IdResGen.Parser.Record;
import com.ibm.wca.IdResGen.Parser.RecordAttributes;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * The program: reads comma-separated records, fills the id column of each through Primary and
 * writes the resolved records out. Records whose id could not be resolved are told to it.
 */
public class IdResolve
{
  public static void main(String[] args) throws Exception
  {
    // The first argument is the path of the settings file, and the status returned by run becomes
    // the process exit code.
    System.exit(run(args[0], System.in, System.out));
  }

  /**
   * Returns the exit status: 0 when every id was resolved, else 1.
   */
  public static int run(String theSettingsFile, InputStream theInput, PrintStream theOutput) throws Exception
  {
    Properties theSettings = new Properties();
    FileInputStream theFile = new FileInputStream(theSettingsFile);
    theSettings.load(theFile);
    theFile.close();
    Connection theConnection = DriverManager.getConnection(theSettings.getProperty("url"),
        theSettings.getProperty("user"), theSettings.getProperty("password"));
    Logger theLogger = new Logger(System.err);
    theLogger.start();

    // The logger is drained and the connection closed also when a record fails, else the run
    // would not end.
    try
    {
      String theSchema = theSettings.getProperty("schema");
      String theTable = theSettings.getProperty("table");
      String theColumn = theSettings.getProperty("column");
      // A missing mode or poolCapacity setting makes parseInt throw, and the finally block below
      // still drains the logger and closes the connection.
      Primary thePrimary = new Primary(theSchema, theTable, theColumn, 0,
          Boolean.parseBoolean(theSettings.getProperty("bigInt")), theConnection,
          Integer.parseInt(theSettings.getProperty("mode")),
          Integer.parseInt(theSettings.getProperty("poolCapacity")),
          new ErrorProcessor(System.err));
      thePrimary.setSchema(theSettings.getProperty("counterTable"),
          theSettings.getProperty("counterTableField"), theSettings.getProperty("counterColumnField"),
          theSettings.getProperty("counterField"));
      // The keys setting lists the key columns in the order their values are matched, so
      // keys=name,country queries by name and then by country.
      thePrimary.addLookupToken(new HandlerToken(theSchema, theTable, theColumn,
          theSettings.getProperty("keys").split(",")));
      IdResolve theIdResolve = new IdResolve();

      BufferedReader theReader = new BufferedReader(new InputStreamReader(theInput));
      // The first line gives the column names, and every later line must have the same number of
      // fields.
      Vector theNames = split(theReader.readLine());
      boolean theHeaderWritten = false;
      String theLine = null;
      while( (theLine = theReader.readLine()) != null )
      {
        RecordAttributes theAttrs = new RecordAttributes(theIdResolve);
        try
        {
          // A line whose field count differs from the names throws here, for example only,two
          // against three names. It is logged and skipped without clearing the resolved flag.
          theAttrs.setKeyAndValues(theNames, split(theLine));
        }
        catch( Exception e )
        {
          new ErrorMessage(IdResolve.class, "run", "RecordRefused",
              "com.ibm.wca.IdResGen.IdResGenProperties", new Object[]{theLine});
          continue;
        }
        if( thePrimary.resolveRecord(new Record(theAttrs)) )
        {
          // The header is taken from the first record written, since Primary may add the id column.
          if( !theHeaderWritten )
          {
            theOutput.println(join(theAttrs, true));
            theHeaderWritten = true;
          }
          theOutput.println(join(theAttrs, false));
        }
      }
      // The flag starts true and is only ever cleared through idNotResolved, so one unresolved
      // record anywhere gives status 1.
      return theIdResolve.isResolved() ? 0 : 1;
    }
    finally
    {
      theOutput.flush();
      theLogger.drain();
      theConnection.close();
    }
  }

  public void idNotResolved()
  {
    theResolvedFlag = false;
  }

  public boolean isResolved()
  {
    return theResolvedFlag;
  }

  private static Vector split(String theLine)
  {
    // The limit of -1 keeps trailing empty fields, so a,b, gives three values. A plain split would
    // give two, and the line would be refused.
    return new Vector(Arrays.asList(theLine.split(",", -1)));
  }

  private static String join(RecordAttributes theAttrs, boolean theNamesFlag)
  {
    StringBuffer theLine = new StringBuffer();
    // Names or values are written in attribute order and joined by commas, with nothing quoted.
    for( int i = 0; i < theAttrs.getCount(); i++ )
    {
      theLine.append(i == 0 ? "" : ",")
             .append(theNamesFlag ? theAttrs.getName(i) : theAttrs.getValueAsObject(i));
    }
    return theLine.toString();
  }

  private boolean theResolvedFlag = true;
}
