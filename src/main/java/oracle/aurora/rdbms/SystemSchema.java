package oracle.aurora.rdbms;

import java.sql.SQLException;

import oracle.aurora.memoryManager.Callback;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdManager;
import oracle.aurora.vm.IdNotFoundException;
import oracle.sql.CHAR;

/**
   The read-only Schema with owner number 0.  It also serves as the
   IdManager that maps names and numbers to Schemas.
*/

public final class SystemSchema extends ReadOnlySchema
   implements Callback, IdManager {

   SystemSchema() {
      // Owner number 0 identifies this Schema; the name is looked up from it.
      ownerNumberField = SYSTEM_OWNER_NUMBER;
   }

   /**
      Clears the cached schema roles.
   */

   public void act (Object clear) {
      // The argument is ignored; any callback clears the role cache.
      clearCachedSchemaRoles();
   }

   /**
      Always true: this Schema is treated as having every role.
   */
   public boolean hasRole (Schema role)  {
      return true;
   }
   
   /**
      This returns the name of owner number 0 as a CHAR, cached after the first lookup.
   */

   public CHAR name() {
      if (systemCharName == null) {
         // The name is cached only when it is non-null; a null result is looked up again next
         // time.
         systemCharName = Schema.lookupName (SYSTEM_OWNER_NUMBER, false, true,
                                             false, null);
      }
      return systemCharName;
   }

   /**
      This returns the name as a String, cached after the first call.
   */

   public String toString() {
      if (systemStringName == null) {
         systemStringName = name().toString();
      }
      return systemStringName;
   }


   /**
      Return the Schema with the given name.
      @exception IdNotFoundException if the name cannot be converted or does not exist
   */
   public Id getId( String name ) throws IdNotFoundException
   {
      Id result = null;
      
      try {
         CHAR cname = new CHAR( name, CHAR.DEFAULT_CHARSET );
         // Conversion failures and unknown names both surface as IdNotFoundException.
         result = getId( cname );
      }
      catch (SQLException exc ) {
         throw new IdNotFoundException( name );
      }
      
      return result;
   }


   /**
      Return the Schema with the given name.
      @exception IdNotFoundException if no user or role has that name
   */
   public Id getId( CHAR name ) throws IdNotFoundException
   {
      Id result = null;
      
      // A negative owner number means no user or role has this name.
      int ownerNumber = Schema.lookupOwnerNumber( name, true, false, false, null );
      if ( ownerNumber >= 0 ) {
         result = Schema.get( ownerNumber );
         
         // A new Schema is created and interned only when Schema.get finds no known Schema for
         // this number.
         if( null == result ) {
            Schema s = new Schema( name, ownerNumber );
            s.intern();
            result = s;
         }
      }
      
      if( null == result ) {
         throw new IdNotFoundException( name.toString() +
                  " : user or role id does not exist" );
      }
      
      return result;
   }


   /**
      Return the Schema with the given owner number.
      @exception IdNotFoundException if no user or role has that number
   */
   public Id getId ( long number ) throws IdNotFoundException
   {
      Id result = null;
      
      // The long is narrowed to int; values outside int range wrap and may turn negative, which
      // then counts as not found.
      int ownerNumber = (int) number;
      if ( ownerNumber >= 0 ) {
         // Look up the name only if the Schema is not already known
         result = Schema.get( ownerNumber );
         if( null == result ) {
            
            // The name lookup runs only when Schema.get finds no known Schema for this number.
            CHAR name = Schema.lookupName( ownerNumber, true, true, false, null );
            if ( name != null ) {
               Schema s = new Schema( name, ownerNumber );
               s.intern();
               result = s;
            }
         }
      }

      if( null == result ) {
         throw new IdNotFoundException( ownerNumber +
                  " user or role id does not exist" );
      }
      
      return result;
   }


   /**
      Return the Schema of the owner of the class.
      @exception IdNotFoundException if the class was not loaded from a schema
   */   
   public Id owner( Class clazz ) throws IdNotFoundException
   {
      ClassHandle h = ClassHandle.lookup(clazz);
      // Classes not loaded from a schema have no handle, which is reported as IdNotFoundException.
      if (h == null) 
         throw new IdNotFoundException(clazz + " not loaded from a schema ");
      return h.schema();
   }

 
   /**
      This method returns current Schema as an id.  
   */

   public Id currentId () {
      return Schema.currentSchema();
   }

   /**
      This returns the Schema of the <tt>noSchema</tt>.
   */

   public Id invalidId () {
      return Schema.noSchema;
   }
}
