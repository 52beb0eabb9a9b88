package com.ibm.wca.IdResGen.Logging;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

//-------------------------------------------------------
// The consumer of the LogQueue: takes the messages off in
// order and writes one line for each, formatted from its
// property file, until it meets the end marker.
//-------------------------------------------------------
public class Logger extends Thread
{
  public Logger(PrintStream theStream)
  {
    this.theStream = theStream;
  }

  public void run()
  {
    LogEntity theEntity = theQueue.get();
    // The end marker is the only entry without a class.
    while( theEntity.theClass != null )
    {
      String theKind = theEntity.getClass().getSimpleName().replace("Message", "").toLowerCase();
      String theText = MessageFormat.format(
          ResourceBundle.getBundle(theEntity.thePropertyFile).getString(theEntity.theKey),
          theEntity.theArgs);
      theStream.println(theKind + " " + theEntity.theClass.getName() + " "
                        + theEntity.theMethod + ": " + theText);
      theEntity = theQueue.get();
    }
    theStream.flush();
  }

  /**
   * Queues the end marker and waits until every message queued before it is written.
   */
  public void drain() throws InterruptedException
  {
    theQueue.put(new LogEntity());
    join();
  }

  // The one queue that every message is put on
  static final LogQueue theQueue = new LogQueue();
  private PrintStream theStream = null;
}
