package com.ibm.wca.IdResGen.Logging;

/**
 * A trace message, queued for the logger thread when it is created.
 */
public class TraceMessage extends LogEntity
{
  public TraceMessage(Class theClass, String theMethod, String theKey, String thePropertyFile, Object[] args)
  {
    super(theClass, theMethod, theKey, thePropertyFile, args);
    Logger.theQueue.put(this);
  }
}
