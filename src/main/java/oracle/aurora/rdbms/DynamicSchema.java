/*
 * Stands for whichever schema is current at the time of each call; every accessor reads
 * currentSchema again, so results follow changes in the current schema.
 */
package oracle.aurora.rdbms;

import oracle.sql.CHAR;

public final class DynamicSchema
    extends ReadOnlySchema
{
    DynamicSchema()
    {
        // The field holds the dynamic marker, while ownerNumber() reports the owner number of the
        // current schema.
        ownerNumberField = DYNAMIC_OWNER_NUMBER;
    }

    public CHAR
    name()
    {
        return currentSchema().name();
    }

    public String
    toString()
    {
        return currentSchema().toString();
    }

    public int
    ownerNumber()
    {
        return currentSchema().ownerNumber();
    }

    public Schema
    concreteSchema()
    {
        return currentSchema();
    }

    public boolean
    isConcrete()
    {
        // Always false, because callers must ask concreteSchema() for the real schema.
        return false;
    }

    public boolean
    hasRole(Schema role)
    {
        return concreteSchema().hasRole(role);
    }

    public Schema
    baseSchema()
    {
        return concreteSchema().baseSchema();
    }

    public EditionHandle
    edition()
    {
        return concreteSchema().edition();
    }
}
