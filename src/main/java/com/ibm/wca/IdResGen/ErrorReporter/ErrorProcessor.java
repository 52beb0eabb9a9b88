package com.ibm.wca.IdResGen.ErrorReporter;

import com.ibm.wca.IdResGen.Parser.Record;

import java.io.PrintStream;

/**
 * Writes one line for each record in error: the key, the class that found the error, its message
 * and the record's values. The error has already been logged where it was found.
 */
public class ErrorProcessor
{
  public ErrorProcessor(PrintStream theStream)
  {
    this.theStream = theStream;
  }

  public void addError(Record theRecord, String theClassName, String theKey, String theMessage)
  {
    theStream.println(theKey + " " + theClassName + ": " + theMessage + " "
                      + theRecord.getAttributes().getValues());
  }

  private PrintStream theStream = null;
}
