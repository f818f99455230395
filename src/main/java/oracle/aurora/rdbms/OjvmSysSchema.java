/*
 * Schema whose owner number, CHAR name and String name are each fetched once and then cached, each
 * derived from the one before: toString needs name, which needs ownerNumber.
 */
package oracle.aurora.rdbms;

import oracle.sql.CHAR;

public final class OjvmSysSchema extends MutableOwnerReadOnlySchema
{
    /*package*/ OjvmSysSchema() { super(); }

    public int ownerNumber() 
    { 
        // -1 marks the number as not yet fetched.
        if (ojvmSysOwnerNumber == -1)
            ojvmSysOwnerNumber = mutableOwnerNumber(OJVMSYS_OWNER_NUMBER_REQUEST);
        return ojvmSysOwnerNumber;
    }
    
    public CHAR name() 
    { 
        if (ojvmSysCharName == null)
            ojvmSysCharName = lookupName(ownerNumber(), false, true, false, null);
        return ojvmSysCharName;
    }

    public String toString()
    {
        if (ojvmSysStringName == null)
            ojvmSysStringName = name().toString();
        return ojvmSysStringName;
    }
}
