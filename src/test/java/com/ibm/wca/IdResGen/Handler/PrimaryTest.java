/*
 * Exercises Primary against the test tables. Each test builds one with the same counter table and
 * a HandlerToken on name and country, then resolves records made from lists of names and values.
 * It checks the id written into the record, the counter row, the error lines and the shared
 * IdResolve flag, across the three modes, the reserved id pool and references to other rows.
 */
package com.ibm.wca.IdResGen.Handler;

import static org.junit.Assert.*;

import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.IdResolve;
import com.ibm.wca.IdResGen.Parser.Record;
import com.ibm.wca.IdResGen.Parser.RecordAttributes;
import com.ibm.wca.IdResGen.TestDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PrimaryTest
{
  private Connection theConnection;
  private ByteArrayOutputStream theErrors = new ByteArrayOutputStream();
  private IdResolve theIdResolve = new IdResolve();

  @Before
  public void setUp() throws Exception
  {
    theConnection = TestDatabase.open();
  }

  @After
  public void tearDown() throws Exception
  {
    TestDatabase.close(theConnection);
  }

  private Primary primary(int theMode, int thePoolCapacity)
  {
    Primary thePrimary = new Primary("public", "idres_test", "id", 0, true, theConnection, theMode,
        thePoolCapacity, new ErrorProcessor(new PrintStream(theErrors, true)));
    thePrimary.setSchema("idres_test_counter", "tabname", "colname", "counter");
    thePrimary.addLookupToken(new HandlerToken("public", "idres_test", "id", new String[]{"name", "country"}));
    return thePrimary;
  }

  private Record record(String... theNamesThenValues) throws Exception
  {
    // The first half of the arguments are names and the second half values, so six strings make
    // three attributes. An odd last argument is ignored.
    int half = theNamesThenValues.length / 2;
    RecordAttributes theAttrs = new RecordAttributes(theIdResolve);
    theAttrs.setKeyAndValues(new Vector(Arrays.asList(theNamesThenValues).subList(0, half)),
        new Vector(Arrays.asList(theNamesThenValues).subList(half, 2 * half)));
    return new Record(theAttrs);
  }

  private String resolve(Primary thePrimary, String theId, String theName, String theCountry) throws Exception
  {
    Record theRecord = record("id", "name", "country", theId, theName, theCountry);
    assertTrue(thePrimary.resolveRecord(theRecord));
    return theRecord.getAttributes().getValue("id");
  }

  @Test
  public void generatesIdsFromAReservedPool() throws Exception
  {
    // The expected numbers follow a pool of two taken from a counter at 500. One reservation gives
    // 501 and 502, a second gives 503, and the counter is left at 504.
    Primary thePrimary = primary(1, 2);
    assertEquals("501", resolve(thePrimary, "", "a", "x"));
    assertEquals("502", resolve(thePrimary, "", "b", "x"));
    assertEquals("503", resolve(thePrimary, "", "c", "x"));
    assertEquals(504, TestDatabase.counter(theConnection));
    assertEquals(Integer.valueOf(503), thePrimary.getIntUpdate());
    assertEquals(Long.valueOf(503), thePrimary.getBigIntUpdate());
  }

  @Test
  public void aFailedReservationHandsOutNoId() throws Exception
  {
    Primary thePrimary = primary(1, 1);
    assertEquals("501", resolve(thePrimary, "", "a", "x"));
    // The counter is at the top of its range, so raising it fails.
    TestDatabase.execute(theConnection, "UPDATE idres_test_counter SET counter = " + Long.MAX_VALUE);
    // The record must fail with the SQLException, and the counter must keep its value. Once the
    // counter is lowered to 600 the next id is 601, so no id is handed out from the failed
    // reservation.
    try
    {
      resolve(thePrimary, "", "b", "x");
      fail();
    }
    catch (SQLException e)
    {
    }
    assertEquals(Long.MAX_VALUE, TestDatabase.counter(theConnection));
    TestDatabase.execute(theConnection, "UPDATE idres_test_counter SET counter = 600");
    assertEquals("601", resolve(thePrimary, "", "c", "x"));
  }

  @Test
  public void modeThreeFetchesAMatchingRowElseGenerates() throws Exception
  {
    Primary thePrimary = primary(3, 10);
    // This record has no id column, and the id 7 of the row matching ann and uk is expected to be
    // set on it.
    Record theRecord = record("name", "country", "ann", "uk");
    assertTrue(thePrimary.resolveRecord(theRecord));
    assertEquals("7", theRecord.getAttributes().getValue("id"));
    assertEquals("501", resolve(thePrimary, "", "bob", "uk"));
  }

  @Test
  public void fetchOnlyWithoutAMatchRefusesTheRecord() throws Exception
  {
    Primary thePrimary = primary(2, 10);
    // In mode 2 a record with no matching row is refused. The test expects an error line starting
    // with the key and Primary's class name, a cleared flag and an untouched counter.
    assertFalse(thePrimary.resolveRecord(record("id", "name", "country", "", "bob", "uk")));
    assertTrue(theErrors.toString().startsWith("UnresolvedID " + Primary.class.getName()));
    assertTrue(theErrors.toString().contains("bob, uk"));
    assertFalse(theIdResolve.isResolved());
    assertEquals(500, TestDatabase.counter(theConnection));
  }

  @Test
  public void keepsAGivenIdAndResolvesNames() throws Exception
  {
    Primary thePrimary = primary(1, 10);
    // A given id is kept, and a value starting with the name delimiter is a reference. /ann/uk
    // becomes the id of the ann, uk row, /zed/de is found through the secondary lookaside under
    // zedde, and an unmatched reference gets a new id.
    assertEquals("42", resolve(thePrimary, "42", "ann", "uk"));
    assertEquals("42", resolve(thePrimary, "/ann/uk", "dan", "fr"));
    thePrimary.setSecondaryLookaside("zedde", "99");
    assertEquals("99", resolve(thePrimary, "/zed/de", "eve", "de"));
    assertEquals("501", resolve(thePrimary, "/nobody/xx", "carl", "de"));
    assertTrue(theIdResolve.isResolved());
  }

  @Test
  public void resolveReferenceFindsARowByItsKeys() throws Exception
  {
    Primary thePrimary = primary(2, 10);
    assertEquals("7", thePrimary.resolveReference(new Vector(Arrays.asList("ann", "uk"))));
    assertNull(thePrimary.resolveReference(new Vector(Arrays.asList("ann", "fr"))));
  }
}
