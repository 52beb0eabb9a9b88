package com.ibm.wca.IdResGen.Logging;

public class LogEntity
{
  // Constructor
  public LogEntity(Class theClass, String theMethod,  String theKey, String thePropertyFile)
  {   this.theClass =  theClass            ;
      this.theMethod = theMethod           ;
      this.theKey =    theKey              ;
      this.thePropertyFile =  thePropertyFile;
  }

  public LogEntity(Class theClass, String theMethod,  String theKey, String thePropertyFile, Object [] args)
  {   this(theClass, theMethod, theKey, thePropertyFile);

    if (args!=null)
    {
      // Copy the elements into a new array, so later changes to the caller's array do not alter a
      // queued entry. A null args leaves theArgs null.
      this.theArgs = new Object[args.length];
      for( int i=0; i<args.length;i++ )
      {
        this.theArgs[i] = args[i];
      }
    }
  }
  // Public variables
  public Class theClass  = null;
  // name of the method that produced the message
  public String theMethod = null;
  // actual key to the property file
  public String theKey = null;
  // filename of a property file
  public String   thePropertyFile = null;
  // The actual strings to be placed in the message
  public Object[] theArgs = null;

  LogEntity()
  {}
}
