/*
 * Holds the single message formatter shared by the loadjava classes for their log and help text.
 */
package oracle.aurora.server.tools.loadjava;

import oracle.aurora.util.msg.Msg;

class MkMsg 
{
  /**
   * Created once when the class loads and named after this package.
   */
  static final Msg mkMsg = new Msg( "oracle.aurora.server.tools.loadjava" );
}
