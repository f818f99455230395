/*
 * Unchecked NotKnownException for a property this representation cannot supply. A non-null owner
 * is named in the message.
 */
package oracle.aurora.util.xclass;

public class NotAvailableException extends NotKnownException
{
  public NotAvailableException(String s, Object o)
   { super(o != null ? "The " + s + " property of " + o + 
                       " is not available in this representation"
                     : s + " is not available in this representation ");
   }
  public NotAvailableException(String s)
   { super(s + " is not available in this representation ");
   }
}
