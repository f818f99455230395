/*
 * Schema standing for PUBLIC. It takes the fixed public owner number and treats every principal as
 * a member. It refuses to add or remove members, returns null for the member list, and looks its
 * name up once and caches it.
 */
package oracle.aurora.rdbms;

import java.security.Principal;
import java.util.Enumeration;

import oracle.sql.CHAR;

public final class PublicSchema extends Schema
{
  PublicSchema()
  {
    ownerNumberField = PUBLIC_OWNER_NUMBER;
  }

  public boolean addMember(Principal user)
  {
    return false;
  }

  public boolean isMember(Principal member)
  {
    /*
     * Every schema is a member of public.
     */
    return true;
  }

  public Enumeration members()
  {
    /*
     * Unknown, silly!
     */
    return null;
  }

  public boolean removeMember(Principal user)
  {
    return false;
  }

  public CHAR name()
  {
    if (charName == null)
      {
	charName = lookupName(PUBLIC_OWNER_NUMBER, false, false, false, null);
      }
    return charName;
  }
}
