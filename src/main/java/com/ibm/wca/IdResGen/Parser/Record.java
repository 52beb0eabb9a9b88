package com.ibm.wca.IdResGen.Parser;

/**
 * One record read from the input, holding its attribute names and values.
 */
public class Record
{
  public Record(RecordAttributes theAttributes)
  {
    this.theAttributes = theAttributes;
  }

  public RecordAttributes getAttributes()
  {
    return theAttributes;
  }

  private RecordAttributes theAttributes = null;
}
