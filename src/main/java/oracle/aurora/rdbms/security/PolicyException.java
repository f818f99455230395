/*
 * Checked exception for policy failures that can carry a wrapped exception, reached through
 * getChain rather than the standard cause mechanism.
 */
package oracle.aurora.rdbms.security;

public 
class PolicyException extends Exception {
  private Exception chain;

  public PolicyException(String msg){
    super(msg);
  }

  public PolicyException(Exception chain){
    super("");
    this.chain = chain;
  }

  public PolicyException(Exception chain, String when){
    super("exception while " + when);
    this.chain = chain;
  }

  public Exception getChain(){
    return chain;
  }
}
