package com.ibm.wca.IdResGen.Handler;

import com.ibm.wca.IdResGen.Parser.RecordAttributes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * The lookup token of a table: remembers the ids handed out in this run under the joined values of
 * the table's key columns, and finds the ids of rows already in the table by those columns.
 */
public class HandlerToken
{
  public HandlerToken(String theSchema, String theTableName, String theColumnName, String[] theKeyColumns)
  {
    this.theSchema = theSchema;
    this.theTableName = theTableName;
    this.theColumnName = theColumnName;
    this.theKeyColumns = theKeyColumns;
  }

  public static char getNameDelimiter()
  {
    return '/';
  }

  public void pushLookup(RecordAttributes theAttrs, String theReference)
  {
    pushKeyLookup(joinKeys(getKeyValues(theAttrs)), theReference);
  }

  public void pushKeyLookup(String theKey, String theReference)
  {
    theLookups.put(theKey, theReference);
  }

  public String getExistingLookAsideForString(Connection theConnection, Vector theKeys)
  {
    return (String)theLookups.get(joinKeys(theKeys));
  }

  /**
   * The reference remembered for the keys, else the id of the row whose key columns equal them.
   */
  public String getLookAsideForString(Connection theConnection, Vector theKeys) throws Exception
  {
    String theReference = getExistingLookAsideForString(theConnection, theKeys);
    if( (theReference != null) || (theKeys.size() != theKeyColumns.length) )
    {
      return theReference;
    }
    StringBuffer theQuery = new StringBuffer()
                            .append("SELECT ")
                            .append(theColumnName)
                            .append(" FROM ")
                            .append(theSchema)
                            .append(".")
                            .append(theTableName)
                            .append(" WHERE ");
    for( int i = 0; i < theKeyColumns.length; i++ )
    {
      theQuery.append(i == 0 ? "" : " AND ").append(theKeyColumns[i]).append(" = ?");
    }
    PreparedStatement sqlStatement = theConnection.prepareStatement(theQuery.toString());
    for( int i = 0; i < theKeyColumns.length; i++ )
    {
      sqlStatement.setString(i + 1, (String)theKeys.elementAt(i));
    }
    ResultSet sqlResults = sqlStatement.executeQuery();
    if( sqlResults.next() )
    {
      theReference = sqlResults.getString(1);
    }
    sqlResults.close();
    sqlStatement.close();
    return theReference;
  }

  public String executeFetch(Connection theConnection, RecordAttributes theAttrs) throws Exception
  {
    return getLookAsideForString(theConnection, getKeyValues(theAttrs));
  }

  private Vector getKeyValues(RecordAttributes theAttrs)
  {
    Vector theKeys = new Vector();
    for( int i = 0; i < theKeyColumns.length; i++ )
    {
      theKeys.addElement(theAttrs.getValue(theKeyColumns[i]));
    }
    return theKeys;
  }

  // The keys are joined with no delimiter, as Primary joins the keys of a name.
  private String joinKeys(Vector theKeys)
  {
    StringBuffer theKey = new StringBuffer();
    for( int i = 0; i < theKeys.size(); i++ )
    {
      theKey.append(theKeys.elementAt(i));
    }
    return theKey.toString();
  }

  private String theSchema = null;
  private String theTableName = null;
  private String theColumnName = null;
  private String[] theKeyColumns = null;
  private HashMap theLookups = new HashMap();
}
