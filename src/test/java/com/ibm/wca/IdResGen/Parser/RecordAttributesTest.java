/*
 * Checks that names are matched whatever their case, and that a setKeyAndValues call with more
 * names than values throws and leaves the earlier attributes in place. It also checks that
 * updating an absent name throws.
 */
package com.ibm.wca.IdResGen.Parser;

import static org.junit.Assert.*;

import com.ibm.wca.IdResGen.IdResolve;

import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class RecordAttributesTest
{
  @Test
  public void namesAreFoundWhateverTheirCaseAndARefusedCallChangesNothing() throws Exception
  {
    RecordAttributes theAttrs = new RecordAttributes(new IdResolve());
    theAttrs.setKeyAndValues(new Vector(Arrays.asList("member_id", "name")), new Vector(Arrays.asList("", "ann")));
    theAttrs.updateValue("MEMBER_ID", "7");
    assertEquals("7", theAttrs.getValue("member_id"));
    assertEquals(2, theAttrs.getCount());

    try
    {
      // Two names with only one value must be refused.
      theAttrs.setKeyAndValues(new Vector(Arrays.asList("a", "b")), new Vector(Arrays.asList("1")));
      fail();
    }
    catch( Exception e )
    {
    }
    assertEquals("ann", theAttrs.getValue("NAME"));
    assertEquals(2, theAttrs.getCount());
  }

  @Test
  public void updatingAnAbsentNameThrows()
  {
    RecordAttributes theAttrs = new RecordAttributes(new IdResolve());
    try
    {
      theAttrs.updateValue("id", "1");
      fail();
    }
    catch( Exception e )
    {
      // The message is expected to be exactly Invalid index.
      assertEquals("Invalid index", e.getMessage());
    }
  }
}
