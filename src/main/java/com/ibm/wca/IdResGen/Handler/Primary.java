/*
 * Assigns and resolves primary-key values for records of one table column, drawing new numeric ids
 * from a counter row in a shared table. resolveRecord decides for each record whether to keep the
 * given key, look up an existing one by its delimited name keys through the lookup token, or
 * obtain a new id. New ids come from the lookup token's fetch, from a locally reserved block, or
 * from both, as theRunningMode selects. A block is reserved by locking the counter table, reading
 * the counter and raising it by theIDPoolCapacity in one transaction. setSchema must precede the
 * first reservation, because the counter SQL is built from its names; without addLookupToken no
 * lookups or fetches happen.
 */
package com.ibm.wca.IdResGen.Handler;

import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.Logging.ErrorMessage;
import com.ibm.wca.IdResGen.Logging.InfoMessage;
import com.ibm.wca.IdResGen.Logging.TraceMessage;
import com.ibm.wca.IdResGen.Parser.Record;
import com.ibm.wca.IdResGen.Parser.RecordAttributes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

public class Primary {

  /**
   * Only stores its arguments; theCurrentMax serves as the counter base until the first block
   * reservation reloads it from the counter table.
   */
  public Primary(String theSchema, String theTableName, String theColumnName, long theCurrentMax, boolean theBigIntFlag, Connection theConnection, int theRunningMode, int theIDPoolCapacity, ErrorProcessor theErrorProcessor)
  {
    this.theSchema = theSchema;
    this.theTableName = theTableName;
    this.theColumnName = theColumnName;
    this.theCurrentMax = theCurrentMax;
    this.theBigIntFlag = theBigIntFlag;
    this.theRunningMode = theRunningMode;
    this.theConnection = theConnection;
    this.theIDPoolCapacity = theIDPoolCapacity;
    this.theErrorProcessor = theErrorProcessor;
  }
  public HandlerToken getLookupToken()
    {
      return theLookupToken;
    }

  public String getPrimaryTable()
  {
    return theTableName;
  }

  public String getPrimaryColumn()
  {
    return theColumnName;
  }

  public boolean isBigUpdate()
  {
    return theBigIntFlag;
  }

  /**
   * Returns the last id handed out from the local block as an int, or 0 if no id has been
   * generated yet. With theCurrentMax 500 and theIncrement 3 it returns 503; both operands are
   * cast to int before adding, so values beyond the 32-bit range are cut.
   */
  public Integer getIntUpdate()
  {
    Integer value = null;
    if(theIncrement != 0)
    {
      value = new Integer((int) theIncrement + (int) theCurrentMax);
    }else
    {
      value = new Integer(0);
    }
    return value;
  }

  /**
   * Same rule as getIntUpdate but in long arithmetic, so 500 plus 3 gives 503 with no truncation.
   */
  public Long getBigIntUpdate()
  {
    Long value = null;
    if(theIncrement != 0)
    {
      value = new Long(theIncrement+ theCurrentMax);
    }else
    {
      value = new Long(0);
    }
    return value;
  }
  public void addLookupToken(HandlerToken theToken)
    {
      theLookupToken = theToken;
    }

  /**
   * Returns false only when writing the key attribute threw; the error is then reported to
   * theErrorProcessor under UnresolvedID, and the lookup is still pushed if a reference was found.
   */
  public boolean resolveRecord(Record theRecord) throws Exception
    {
      boolean flag = true;
      RecordAttributes currentAttrs = theRecord.getAttributes();

      String reference = null;
      String referenceKey = new String();
      String currentCol = currentAttrs.getValue(theColumnName);
      // A missing column gets a new id added as a fresh attribute.
      if (currentCol == null) {
        reference = getReferenceIdentifier(currentAttrs);
        try {
          currentAttrs.addAttribute(theColumnName, reference);
        }
        catch (Exception ae) {
          String name = getClass().getName();
          theErrorProcessor.addError(theRecord, name, "UnresolvedID", ae.getMessage());
          flag = false;
        }
      }else if (currentCol.length() == 0) {
        reference = getReferenceIdentifier(currentAttrs);
        try {
          currentAttrs.updateValue(theColumnName, reference);
        }
        catch (Exception ae) {
          String name = getClass().getName();
          theErrorProcessor.addError(theRecord, name, "UnresolvedID", ae.getMessage());
          flag = false;
        }
      }else if (currentCol.charAt(0) == HandlerToken.getNameDelimiter()) {
        currentCol = currentCol.substring(1);
        //Bisect the keys within the name Attempt to extract
        //an existing reference from the lookup table
        Vector theKeys = new Vector();
        StringBuffer delstr = new StringBuffer();
        delstr.append(HandlerToken.getNameDelimiter());
        // StringTokenizer skips empty tokens, so a value made of the delimiter, ORG, the delimiter
        // twice, then 42 yields the keys ORG and 42 and the referenceKey ORG42.
        StringTokenizer strTok = new StringTokenizer(currentCol,
            delstr.toString());
        //The current path token (if any)
        //Successively bisect the name into a set of keys
        String currentToken = null;
        while (strTok.hasMoreTokens()) {
          currentToken = strTok.nextToken();
          if (currentToken != null) {
            referenceKey += currentToken;
            theKeys.addElement(currentToken);
          }
        }

        // An existing row found by the keys wins; only when none is found is a new id generated,
        // and either result overwrites the symbolic name.
        reference = resolveReferenceForExistance(theKeys);
        if (reference == null) {
          reference = getReferenceIdentifier(currentAttrs);
        }
        try {
          currentAttrs.updateValue(theColumnName, reference);
        }
        catch (Exception ae) {
          String name = getClass().getName();
          theErrorProcessor.addError(theRecord, name, "UnresolvedID", ae.getMessage());
          flag = false;
        }      
      }else {
        // Any other value is taken as an already resolved id and left unchanged.
        reference = currentCol;
      }
      // Records the id against the record's attributes and, for symbolic names, also against the
      // joined key string, so later lookups can find it.
      if ((reference != null) && (theLookupToken != null)) {


        theLookupToken.pushLookup(currentAttrs, reference);
        if (referenceKey.length() > 0) {
          theLookupToken.pushKeyLookup(referenceKey, reference);
        }
      }
      return flag;
    }

  /**
   * Registers an extra key-to-value pair in the lookup token; does nothing when no token is set.
   */
  public void setSecondaryLookaside(String theDtSckey,String theKeyCol)
  {
    if (theLookupToken != null)
      theLookupToken.pushKeyLookup(theDtSckey, theKeyCol);
  }

  /**
   * Asks the lookup token whether a row already exists for the key sequence, using
   * getExistingLookAsideForString rather than the getLookAsideForString of resolveReference. With
   * no token it only raises an AttemptToUseUnresolvedTable message and returns null, which
   * resolveRecord treats as not found.
   */
  public String resolveReferenceForExistance(Vector theSequenceList)throws Exception
  {
    String methodName = null;
    String propFileName = null;

    methodName = "DefaultHandler::initialize";
    propFileName = "com.ibm.wca.IdResGen.Handler.HandlerProperties";
    String theRowKeyValue = null;
    if (theLookupToken != null)
    {
      theRowKeyValue = theLookupToken.getExistingLookAsideForString(theConnection,theSequenceList);
    }else
    {
      new ErrorMessage(getClass(),
                       methodName,
                       "AttemptToUseUnresolvedTable",
                       propFileName);
    }
    return theRowKeyValue;
  }

  /**
   * Returns the row key for the given key sequence, looked up through
   * the lookup token.
   */
  public String resolveReference(Vector theSequenceList)throws Exception
  {
    String methodName = null;
    String propFileName = null;

    methodName = "DefaultHandler::initialize";
    propFileName = "com.ibm.wca.IdResGen.Handler.HandlerProperties";

    String theRowKeyValue = null;
    if (theLookupToken != null)
    {
      theRowKeyValue = theLookupToken.getLookAsideForString(theConnection,theSequenceList);
    }else
    {
        new ErrorMessage(getClass(),
                         methodName,
                         "AttemptToUseUnresolvedTable",
                         propFileName);
    }
    return theRowKeyValue;
  }

  /**
   * Produces an id according to theRunningMode: 1 takes the next number from the reserved block, 3
   * tries the lookup token's fetch first and falls back to the block, and any other mode uses only
   * the fetch. That last mode returns null when there is no token or the fetch yields nothing.
   */
  private String getReferenceIdentifier(RecordAttributes theAttrs)
                     throws Exception
  {
    String id = null;
      if (theRunningMode == 1) {
        increase();
        // After increase, the sum is the next id in the block; for example, counter 500 and
        // increment 1 give 501.
        id = Long.toString(theCurrentMax + theIncrement);
      }
      else if (theRunningMode == 3) {
        if(theLookupToken!=null)
          id = theLookupToken.executeFetch(theConnection, theAttrs);

        if (id == null) {
          increase();
          id = Long.toString(theCurrentMax + theIncrement);
        }
      }
      else //generate ids from db
      {
        if(theLookupToken!=null)
          id = theLookupToken.executeFetch(theConnection,theAttrs);
      }
  
 
    return id;
  }
  
  /**
   * The pool slot is claimed before theIncrement grows because a reservation resets theIncrement
   * to 0; the increment then makes the first id of a new block counter plus 1. If the reservation
   * throws, theIncrement is left unchanged.
   */
  private void increase() throws Exception
  {
    useIDFromPool();    
    theIncrement++;
  }
  
  /**
   * The first call always reserves, and later calls reserve only when the block is used up. With
   * capacity 25, the 26th call reserves the next block. A capacity of 0 or less makes every call
   * reserve.
   */
  private void useIDFromPool() throws Exception
  {
    if (theFirstTimeFlag)
    {
        reserveIDPool();
        // Cleared only after a successful reservation, so a failed first attempt is retried on the
        // next call.
        theFirstTimeFlag =false;
    }
    else if (isIDAvailable() == false)
    {
        reserveIDPool();
    }
    theIDPoolUsed++;
  }

  private boolean isIDAvailable()
  {
    // True while fewer than theIDPoolCapacity ids have been drawn since the last reservation.
    return (theIDPoolCapacity > theIDPoolUsed);
  }

  /**
   * Reserves the next block of ids by raising the shared counter row by theIDPoolCapacity. If the
   * counter reads 500 and the capacity is 25, this instance hands out 501 to 525 and the row is
   * left at 525. A failure is thrown on, and the next call reserves again.
   */
  private void reserveIDPool() throws Exception
  {
    new InfoMessage(getClass(), "reserveIDPool",
        "Locking", "com.ibm.wca.IdResGen.IdResGenProperties",
        new Object[]{theSchemaTableName});

    try {
      // Auto-commit is turned off so the lock, the counter read and the increment form one
      // transaction. The exclusive lock keeps other connections from reading the same counter
      // value until the commit.
      theConnection.setAutoCommit(false);

      //LOCK TABLE schema.ID_TABLE IN EXCLUSIVE MODE
      String lockSql = new StringBuffer()
                      .append("LOCK TABLE ")
                      .append(theSchema)
                      .append(".")
                      .append(theSchemaTableName)
                      .append(" IN EXCLUSIVE MODE")
                      .toString();

      Statement sqlStatement = getConnection().createStatement();
      try{ sqlStatement.execute(lockSql); }
      finally{ sqlStatement.close(); }

      // The counter is read before it is raised, so the block handed out starts just above the old
      // value.
      resetCounters();
      updateDB();
      // Committing makes the raised counter visible to other connections; auto-commit is then
      // restored for the connection's later use.
      theConnection.commit();
      theConnection.setAutoCommit(true);
    }
    catch (Exception e)
    {
        try{
          theConnection.setAutoCommit(true);
        }
        catch(Exception ex){e.printStackTrace();}
      // No id may come from a pool that was not reserved.
      theIDPoolUsed = theIDPoolCapacity;
      throw e;
    }
    
    new InfoMessage(getClass(), "reserveIDPool",
          "UnLocked", "com.ibm.wca.IdResGen.IdResGenProperties",
          new Object[]{theSchemaTableName});
    
  }
  
  /**
   * Builds the counter increment statement. Both branches produce the same text: add
   * theIDPoolCapacity to the counter column of the row whose table-name column equals theTableName
   * in lower case.
   */
  private String getUpdateQuery()
  {
    String UPDATE_Query = null;
    if(theBigIntFlag == false) // IDs contain only 32-bit values
    {
      //UPDATE table SET specificid = specificid+25 WHERE tabname = 'expresnm'
      UPDATE_Query = new StringBuffer()
                      .append("UPDATE ")
                      .append(theSchema)
                      .append(".")
                      .append(theSchemaTableName)
                      .append(" SET ")
                      .append(theSchemaCounterFieldName)
                      .append(" = ")
                      .append(theSchemaCounterFieldName)
                      .append("+")
                      .append(Integer.toString(theIDPoolCapacity))
                      .append(" WHERE ")
                      .append(theSchemaTableFieldName)
                      .append(" = '")
                      .append(theTableName.toLowerCase())
                      .append("'")
                      .toString();
                      
    }
    else //IDs contain 64-bit values
    {
      //UPDATE table SET specificid = specificid+25 WHERE tabname = 'expresnm'
      UPDATE_Query = new StringBuffer()
                      .append("UPDATE ")
                      .append(theSchema)
                      .append(".")
                      .append(theSchemaTableName)
                      .append(" SET ")
                      .append(theSchemaCounterFieldName)
                      .append(" = ")
                      .append(theSchemaCounterFieldName)
                      .append("+")
                      .append(Integer.toString(theIDPoolCapacity))
                      .append(" WHERE ")
                      .append(theSchemaTableFieldName)
                      .append(" = '")
                      .append(theTableName.toLowerCase())
                      .append("'")
                      .toString();
    }
    return UPDATE_Query;
  }

  /**
   * Raises the counter by theIDPoolCapacity. The row is read before and after the update only to
   * trace the old and new counter values. An update that does not change exactly one row fails.
   */
  private void updateDB() throws Exception
  {
    //UPDATE table SET specificid = specificid+25 WHERE tabname = 'expresnm'
    Statement sqlStatement = null;
    String UPDATE_Query = getUpdateQuery();
    try{
      // Select row from the underlying database table matching the specified
      // table name being referenced
      // SELECT table.tabname,table.specifid FROM table WHERE table.tabname = 'expresnm'
      String theSelectQuery = new StringBuffer()
                               .append("SELECT ")
                               .append(theSchemaTableFieldName)
                               .append(",")
                               .append(theSchemaCounterFieldName)
                               .append(" FROM ")
                               .append(theSchema)
                               .append(".")
                               .append(theSchemaTableName)
                               .append(" WHERE ")
                               .append(theSchemaTableFieldName)
                               .append(" = '")
                               .append(theTableName.toLowerCase())
                               .append("'")
                               .toString();

      sqlStatement = getConnection().createStatement();

      ResultSet sqlResults = sqlStatement.executeQuery(theSelectQuery);
      String theCounterTrace = null;
      // A missing row is not an error at this point; the trace is simply skipped, and the
      // row-count check on the update decides.
      if (sqlResults.next())
      {
        String tabname = sqlResults.getString(theSchemaTableFieldName);
        long specifid = sqlResults.getLong(theSchemaCounterFieldName);

        theCounterTrace = new StringBuffer().append("TableName= ")
                             .append(tabname)
                             .append(" : Counter= ")
                             .append(specifid)
                             .toString();
        
        new TraceMessage(getClass(), "updateDB", "Info", "com.ibm.wca.IdResGen.IdResGenProperties",new Object[]{theCounterTrace});
        
      }
      sqlResults.close();
      sqlStatement.close();
      
      //print out the update query
      new TraceMessage(getClass(), "updateDB", "Info", "com.ibm.wca.IdResGen.IdResGenProperties",new Object[]{UPDATE_Query});
    
      //Update the counter
      sqlStatement=null;
      sqlStatement= getConnection().createStatement();
      int theUpdateResult = sqlStatement.executeUpdate(UPDATE_Query);
      // Zero rows means no counter row exists for this table, and more than one means several rows
      // share the name. Either way the reserved range cannot be relied on, so the method throws
      // back to reserveIDPool.
      if(theUpdateResult != 1)
      {
        throw new Exception(UPDATE_Query + " updated " + theUpdateResult + " rows");
      }
      sqlStatement.close();

      sqlStatement = getConnection().createStatement();
      sqlResults = sqlStatement.executeQuery(theSelectQuery);
      if (sqlResults.next())
      {
        String tabname = sqlResults.getString(theSchemaTableFieldName);
        long specifid = sqlResults.getLong(theSchemaCounterFieldName);

        theCounterTrace = new StringBuffer().append("TableName= ")
                             .append(tabname)
                             .append(" : Counter= ")
                             .append(specifid)
                             .toString();
        new TraceMessage(getClass(), "updateDB", "Info", "com.ibm.wca.IdResGen.IdResGenProperties",new Object[]{theCounterTrace});
      }
      sqlResults.close();
      sqlStatement.close(); 
    }
    catch(Exception excp)
    {
      // Closes whichever statement was open when the failure happened before the exception goes on
      // to reserveIDPool.
      if(sqlStatement != null)sqlStatement.close();
      throw excp;
    }
  }
  
  /**
   * Starts a new block: the used count and offset go back to 0 and theCurrentMax is reloaded from
   * the counter row. If no row matches, theCurrentMax keeps its previous value.
   */
  private void resetCounters() throws Exception
  {
    theIDPoolUsed =0;
    theIncrement = 0;
    //Reload the current counter value for this table
    String theSelectQuery = new StringBuffer()
                             .append("SELECT * FROM  ")
                             .append(theSchema)
                             .append(".")
                             .append(theSchemaTableName)
                             .append(" WHERE ")
                             .append(theSchemaTableFieldName)
                             .append(" = '")
                             .append(theTableName.toLowerCase())
                             .append("'")
                             .toString();
    Statement sqlStatement = null;
    try{
      sqlStatement = getConnection().createStatement();
      ResultSet sqlResults = sqlStatement.executeQuery(theSelectQuery);
      if( sqlResults.next())
      {
        // Only the counter column of the selected row is used; with counter 500 the next block
        // starts at 501.
        theCurrentMax = sqlResults.getLong(theSchemaCounterFieldName);
      }
      sqlResults.close();
    }finally{
      if(sqlStatement != null) 
      {
        sqlStatement.close();
      }
    }
  }
  
  public Connection getConnection()
  {
    return theConnection;
  }

  /**
   * Sets the names of the counter table, its table-name column and its counter column, from which
   * all block reservation SQL is built; call it before the first id is generated.
   */
  public void setSchema(
      String theSchemaTableName,
      String theSchemaTableFieldName,
      String theSchemaColumnFieldName,
      String theSchemaCounterFieldName)
  {
    this.theSchemaTableName = theSchemaTableName;
    this.theSchemaTableFieldName = theSchemaTableFieldName;
    this.theSchemaColumnFieldName = theSchemaColumnFieldName;
    this.theSchemaCounterFieldName = theSchemaCounterFieldName;
  }
  
  //Instance variables
  private String theSchema = null;
  private String theTableName = null;
  private String theColumnName = null;
  /**
   * Counter value read at the last reservation; ids of the current block are this value plus
   * theIncrement.
   */
  private long theCurrentMax = 0;
  /**
   * Number of ids drawn from the current block, reset to 0 on each reservation.
   */
  private long theIncrement = 0;
  private HandlerToken theLookupToken = null;
  private boolean theBigIntFlag = false;
  /**
   * 1 selects ids from the local block, 3 selects fetch with a fallback to the block, and any
   * other value selects fetch only.
   */
  private int  theRunningMode = 0;
  private Connection theConnection = null;
  
  /**
   * Block size, which is also the amount the shared counter is raised on each reservation.
   */
  private int theIDPoolCapacity = 0;
  /**
   * Ids drawn since the last reservation, compared against theIDPoolCapacity; it is set to the
   * capacity after a failed reservation so the next call reserves again.
   */
  private int theIDPoolUsed = 0;
  
  private String theSchemaTableName = null;
  private String theSchemaTableFieldName = null;
  private String theSchemaColumnFieldName = null;
  private String theSchemaCounterFieldName = null; 
  //Reserve a new ID pool on first use when this flag is true
  private boolean theFirstTimeFlag = true;
  private ErrorProcessor theErrorProcessor = null;
}
