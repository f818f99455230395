/*
 * Unchecked exception reporting that a named property is unknown. A non-null owner is included in
 * the message.
 */
package oracle.aurora.util.xclass;

public class NotKnownException extends java.lang.RuntimeException
{
  public NotKnownException(String s, Object o)
   { super(o != null ? "The " + s + " property of " + o + 
                       " is unknown"
                     : s + " is unknown ");
   }
  public NotKnownException(String s)
   { super(s + " is unknown ");
   }
}
