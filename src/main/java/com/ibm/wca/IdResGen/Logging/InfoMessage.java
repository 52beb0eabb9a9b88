package com.ibm.wca.IdResGen.Logging;

/**
 * An info message, queued for the logger thread when it is created.
 */
public class InfoMessage extends LogEntity
{
  public InfoMessage(Class theClass, String theMethod, String theKey, String thePropertyFile, Object[] args)
  {
    super(theClass, theMethod, theKey, thePropertyFile, args);
    Logger.theQueue.put(this);
  }
}
