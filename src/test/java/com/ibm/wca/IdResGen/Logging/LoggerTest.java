/*
 * Starts a Logger on a buffer, queues an info message and an error message, and drains it. It then
 * checks that both lines came out with their kind, class, method and bundle text.
 */
package com.ibm.wca.IdResGen.Logging;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class LoggerTest
{
  @Test
  public void writesQueuedMessagesFormattedFromTheirBundle() throws Exception
  {
    ByteArrayOutputStream theOutput = new ByteArrayOutputStream();
    Logger theLogger = new Logger(new PrintStream(theOutput, true));
    theLogger.start();
    new InfoMessage(getClass(), "first", "Locking", "com.ibm.wca.IdResGen.IdResGenProperties", new Object[]{"T"});
    new ErrorMessage(getClass(), "second", "AttemptToUseUnresolvedTable", "com.ibm.wca.IdResGen.Handler.HandlerProperties");
    theLogger.drain();
    String theText = theOutput.toString();
    String theFirst = "info " + getClass().getName() + " first: Locking counter table T";
    String theSecond = "error " + getClass().getName() + " second: No lookup token has been added for this table";
    // The two lines must be adjacent and in the order they were queued.
    assertTrue(theText, theText.contains(theFirst + System.lineSeparator() + theSecond));
  }
}
