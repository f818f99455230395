/*
 * Resolves any name first against the dynamic schema, then against the public schema, through two
 * "*" terms in that order.
 */
package oracle.aurora.rdbms;

public final class DefaultResolver
    extends Resolver
{
    DefaultResolver()
    {
        super(new ResolverTerm[2]);
        try
        {
            terms[0] = new ResolverTerm("*", Schema.dynamicSchema);
            terms[1] = new ResolverTerm("*", Schema.publicSchema);
        }
        catch (InvalidResolverPatternException e)
        {
        }
        catch (SchemaNotFoundException e)
        {
        }
    }
}
