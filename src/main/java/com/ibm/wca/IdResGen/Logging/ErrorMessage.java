package com.ibm.wca.IdResGen.Logging;

/**
 * An error message, queued for the logger thread when it is created.
 */
public class ErrorMessage extends LogEntity
{
  public ErrorMessage(Class theClass, String theMethod, String theKey, String thePropertyFile)
  {
    this(theClass, theMethod, theKey, thePropertyFile, null);
  }

  public ErrorMessage(Class theClass, String theMethod, String theKey, String thePropertyFile, Object[] args)
  {
    super(theClass, theMethod, theKey, thePropertyFile, args);
    Logger.theQueue.put(this);
  }
}
