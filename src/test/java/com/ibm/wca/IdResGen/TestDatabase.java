/*
 * Gives each test a fresh database. open drops and recreates both tables with their starting rows,
 * close drops them again, and counter and execute run plain statements on the given connection.
 */
package com.ibm.wca.IdResGen;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Makes and drops the tables the tests run against: idres_test (id, name, country) with one row,
 * and its counter row at 500 in idres_test_counter.
 */
public class TestDatabase
{
  /**
   * Setting the idresgen.url system property points the tests at another database; otherwise a
   * local PostgreSQL test database is used.
   */
  public static final String URL = System.getProperty("idresgen.url", "jdbc:postgresql://localhost:5432/test");

  public static Connection open() throws Exception
  {
    Connection theConnection = DriverManager.getConnection(URL, "postgres", "");
    // Dropping first with IF EXISTS lets a test start clean even when an earlier run left the
    // tables behind.
    execute(theConnection, "DROP TABLE IF EXISTS idres_test, idres_test_counter;"
        + "CREATE TABLE idres_test (id BIGINT, name VARCHAR(32), country VARCHAR(32));"
        + "CREATE TABLE idres_test_counter (tabname VARCHAR(32), colname VARCHAR(32), counter BIGINT);"
        + "INSERT INTO idres_test VALUES (7, 'ann', 'uk');"
        + "INSERT INTO idres_test_counter VALUES ('idres_test', 'id', 500)");
    return theConnection;
  }

  public static void close(Connection theConnection) throws Exception
  {
    execute(theConnection, "DROP TABLE idres_test, idres_test_counter");
    theConnection.close();
  }

  public static long counter(Connection theConnection) throws Exception
  {
    Statement theStatement = theConnection.createStatement();
    ResultSet theResults = theStatement.executeQuery("SELECT counter FROM idres_test_counter");
    // Only the first row is read, since the table holds a single counter row.
    theResults.next();
    long theCounter = theResults.getLong(1);
    theStatement.close();
    return theCounter;
  }

  public static void execute(Connection theConnection, String theSql) throws Exception
  {
    Statement theStatement = theConnection.createStatement();
    theStatement.execute(theSql);
    theStatement.close();
  }
}
