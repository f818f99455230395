package oracle.aurora.rdbms;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads what DbmsObjectOutputStream writes: each class descriptor carries the owner number of
 * the schema holding the class (-1 for none), and the class is loaded from that schema.
 * Streams written by a plain ObjectOutputStream (objects bound from a client) carry no number;
 * their classes resolve as ObjectInputStream resolves them.
 */
public class DbmsObjectInputStream
    extends ObjectInputStream
{
    public DbmsObjectInputStream(InputStream in)
        throws IOException
    {
        super(in);
    }

    /**
     * The owner number follows the descriptor in the stream, so it is read before resolving. End
     * of data means no number was written.
     */
    protected Class
    resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException
    {
        int owner;
        try
        {
            owner = readInt();
        }
        catch (EOFException e)
        {
            // no annotation in this descriptor
            owner = -1;
        }

        // An unknown owner number also falls through to default resolution.
        Schema schema = owner == -1 ? null : Schema.lookup(owner);
        if (schema != null)
        {
            try
            {
                return schema.lookupClass(desc.getName());
            }
            catch (ClassNotFoundException e)
            {
                // e.g. an array class: resolved below like any other
            }
        }
        return super.resolveClass(desc);
    }
}
