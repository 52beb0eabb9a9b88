package com.ibm.wca.IdResGen.Parser;

import com.ibm.wca.IdResGen.IdResolve;
import com.ibm.wca.IdResGen.Logging.ErrorMessage;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Holds the attribute names of a record and their corresponding values.
 */
public class RecordAttributes
{
/*******************************************************************************
 * PUBLIC METHODS
 ******************************************************************************/
/**
 * Initializes member fields
 */
public  RecordAttributes( IdResolve theIdResolve )
{
   /*-------------------
   * Init members
   --------------------*/
   this.theNames  = new Vector();
   // theNames and theValues are parallel: the value at index i belongs to the name at index i.
   // Every mutator keeps both the same size.
   this.theValues = new Vector();
   this.setIDResolve( theIdResolve );
}
/**
 * Retrieve record attribute count
 */
public int getCount()
{
   /*-------------------
   * Return the number of attributes 
   --------------------*/
   return this.theNames.size();
}
/**
 * Retrieve record attributue
   * @param index valid start from 0 to n
 */
public String getName( int index )
{
   /*-------------------
   * Return name from position 
   --------------------*/
   return (String)this.theNames.elementAt( index );
}
/**
 * Casts to String, so a non-String value stored through setKeyAndValues throws ClassCastException
 * here. getValueAsObject avoids the cast.
 */
public String getValue( int index )
{
   /*-------------------
   * Return value from position 
   --------------------*/
   return (String)this.theValues.elementAt( index );
}
public Object getValueAsObject( int index )
{
   /*-------------------
   * Return value from position 
   --------------------*/
   return this.theValues.elementAt( index );
}
/**
 * Retrieve value for an attribute.    
   * Requires a valid attribute name   
   * @param name name of the attribute
 */
public String getValue( String name )
{
   /*-------------------
   * Assign default value
   --------------------*/
   String theValueSought = null;

   /*-------------------
   * Find position of the attribute
   --------------------*/
   int position = this.theNames.indexOf( name.toUpperCase() );

   /*-------------------
   * If it was found, get its value
   --------------------*/
   if( position != -1 )
   {
      // null means either that the name is absent or that it is stored with a null value. A null
      // name throws NullPointerException before the lookup.
      theValueSought = (String)this.theValues.elementAt( position );
   }
   
   /*-------------------
   * Return
   --------------------*/
   return theValueSought;
}
public Object getValueAsObject( String name )
{
   /*-------------------
   * Assign default value
   --------------------*/
   Object theValueSought = null;

   /*-------------------
   * Find position of the attribute
   --------------------*/
   int position = this.theNames.indexOf( name.toUpperCase() );

   /*-------------------
   * If it was found, get its value
   --------------------*/
   if( position != -1 )
   {
      theValueSought = this.theValues.elementAt( position );
   }
   
   /*-------------------
   * Return
   --------------------*/
   return theValueSought;
}
/**
 * Retrieves all the values
 */
public Vector getValues()
{
  // Returns the live internal Vector, so changes made by the caller alter this record.
  return this.theValues;
}
/**
 * Add an attribute.
 */
public void addAttribute( String name, String value )
   throws Exception
{
   /*-------------------
   * Add attribute and value
   --------------------*/
   this.theNames .addElement( name .toUpperCase() );
   // The null value is stored before the exception is thrown. The attribute therefore stays in the
   // record and later lookups return null for it.
   this.theValues.addElement( value              );
   if( value == null ){
   theIdResolve.idNotResolved();
   String key = "UnresolvedID";
   Object[] args = {name.toUpperCase()};
   // The error is reported and the IdResolve is notified before the exception leaves. Callers that
   // catch it should not report it again.
   new ErrorMessage( this.getClass(), "addAttribute", key, thePropertyFileName, args);
   throw new Exception( formatMessage( key, args ));}
}
/**
 * Update the value for an attribute
 */
public void updateValue( String name, String newValue )
   throws Exception
{
   /*----------------------------------------
   * Get Index of the attribute
   ---------------------------------------*/
   int position = this.theNames.indexOf( name.toUpperCase() );

   /*----------------------------------------
   * If attribute found, then update value
   ---------------------------------------*/
   if( position != -1 )
   {
      /*----------------------------------------
      * Update value
      ---------------------------------------*/
      this.theValues.setElementAt( newValue, position );
      // Same rule as addAttribute: the null is kept in place, then the failure is reported and
      // thrown.
      if( newValue == null ){
         theIdResolve.idNotResolved();
         String key = "UnresolvedID";
         Object[] args = {name.toUpperCase()};
         new ErrorMessage( this.getClass(), "updateValue", key, thePropertyFileName, args);
         throw new Exception( formatMessage( key, args ));
      }
   }
   else
   {
      /*----------------------------------------
      * Requested attribute does not exist.
      ---------------------------------------*/
      throw new Exception( "Invalid index" );
   }
}
/**
 * This method sets the keys (Names) and values fields with data in the Vectors
   * <pre>
   * - theNames Vector
   * - theValues Vector
 * @param  names is the Vector containing the Names of the data fields value is the 
 * Vector containing the values of the data fields
 */
public void setKeyAndValues( Vector names, Vector values )
   throws  Exception
{
   /*----------------------------------------
   * Valid Parametes?
   ---------------------------------------*/
   if( ( names  == null ) || ( names.size()  == 0 ) ||
       ( values == null ) || ( values.size() == 0 ) ||
       ( names.size() != values.size() )             )
   {
      // Every check runs before the vectors are cleared, so a rejected call leaves the current
      // contents unchanged.
      throw new Exception();
   }
   else
   {
      /*----------------------------------------
      * Clear Vectors
      ---------------------------------------*/
      this.theNames .removeAllElements();
      this.theValues.removeAllElements();
   
      /*----------------------------------------
      * Populate with the values from params
      ---------------------------------------*/
      int size = names.size();
      for( int i = 0; i < size; i++ )
      {
         // Names are upper-cased as addAttribute does, since getValue(String) and updateValue
         // look them up in upper case.
         this.theNames .addElement( ((String)names .elementAt( i )).toUpperCase() );
         this.theValues.addElement( values.elementAt( i ) );
      }
   }
}
/**
 * Sets the IdResolve that is told when an ID could not be resolved
 */

public void setIDResolve( com.ibm.wca.IdResGen.IdResolve theIdResolve ) 
{
   this.theIdResolve = theIdResolve;
}

private String formatMessage( String key, Object[] args )
{
   /*-------------------------------------------------------
   * Get the message bundle if necessary.
   ------------------------------------------------------*/
   if( theMessageBundle == null )
   {
      // The bundle is loaded once, on the first error. The static field then shares it across all
      // instances.
      theMessageBundle = ResourceBundle.getBundle( this.thePropertyFileName );
   }

   /*-------------------------------------------------------
   * Create message format instance.
   ------------------------------------------------------*/
   MessageFormat theMessageFormat = new MessageFormat( theMessageBundle.getString( key ));

   /*-------------------------------------------------------
   * Return message
   ------------------------------------------------------*/
   return theMessageFormat.format( args );

}

/******************************************************************************
 * PRIVATE MEMBERS
 *****************************************************************************/
private Vector                    theNames = null;
private com.ibm.wca.IdResGen.IdResolve theIdResolve = null;
private static ResourceBundle theMessageBundle    = null;
/**
 * The base name is resolved through ResourceBundle.getBundle, so the properties are located on the
 * class path.
 */
private static String         thePropertyFileName = "com.ibm.wca.IdResGen.IdResGenProperties";

private Vector theValues = null;
}
