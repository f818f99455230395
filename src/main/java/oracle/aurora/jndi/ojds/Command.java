/*
 * Serializable request that replays one DirContext operation. Static factories pack the arguments
 * into argv and keep the client context's node. On the receiving side, execute rebuilds a server
 * context from that node and dispatches on the operation code. Optional attributes are signalled
 * by argv length rather than null entries, so each handler checks the length its factory chose.
 * Operations that produce a value pass it to Server.commandResult instead of returning it.
 */
package oracle.aurora.jndi.ojds;

import java.io.Serializable;
import java.sql.SQLException;

import javax.naming.Binding;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import oracle.sql.NUMBER;

public class Command
  implements Serializable
{
  static final long serialVersionUID = 8624133626727626441L;

  /**
   * Operation codes stored in command and switched on by execute.
   */
  private static final int BIND = 0;
  private static final int CREATE_SUBCONTEXT = 1;
  private static final int DESTROY_SUBCONTEXT = 2;
  private static final int GET_ATTRIBUTES = 3;
  private static final int GET_NAME_IN_NAMESPACE = 4;
  private static final int LIST = 5;
  private static final int LOOKUP_LINK = 6;
  private static final int REBIND = 7;
  private static final int RENAME = 8;
  private static final int UNBIND = 9;
  private static final int LISTBINDINGS = 10;
  private static final int MODIFY_ATTRIBUTES = 11;
  private static final int SEARCH = 12;
  
  private final int command;
  private final long node;	// Must be our own copy of the node
  private final Object[] argv;

  private Command(int command, OjdsClientContext rcvr, Object[] argv)
  {
    this.command = command;
    this.argv = argv;
    // Only the node value is kept; receiver() later rebuilds the server context from this copy
    // alone.
    this.node = rcvr.node;
  }

  private void bind()
    throws NamingException
  {
    // Length 2 means BIND was built without attributes; length 3 carries them at index 2.
    if ( 2 == argv.length ) {
      // Object, no Attr
      receiver().bind(name(0), object(1));
    }
    else {
      // Object and Attributes.
      receiver().bind(name(0), object(1), attr(2));
    }
  }

  /**
   * A null attr gives a two-element argv, so bind() picks the overload without attributes instead
   * of passing null.
   */
  static Command BIND(OjdsClientContext ctx, Name name, Object obj, Attributes attr)
  {
    Object[] argv;
    if (attr != null) {
      argv = new Object[3];
      argv[2] = attr;
    }
    else {
      argv = new Object[2];
    }
    argv[0] = name;
    argv[1] = obj;
    return new Command(BIND, ctx, argv);
  }

  static Command CREATE_SUBCONTEXT(OjdsClientContext ctx, Name name, Attributes attr)
  {
    // NB: construction of this command does not check if it 
    // gets an OjdsServerContext.  That has to be done at the 
    // server when the server's Namespace is available.
    Object[] argv;
    if (attr != null) {
      argv = new Object[2];
      argv[1] = attr;
    }
    else {
      argv = new Object[1];
    }
    argv[0] = name;
    return new Command(CREATE_SUBCONTEXT, ctx, argv);
  }

  private void createSubcontext()
    throws NamingException
  {
    // Length 1 means no attributes were supplied; the new context is sent back through
    // Server.commandResult.
    if (1 == argv.length) {
      Server.commandResult(receiver().createSubcontext(name(0)));
    }
    else {
      Server.commandResult(receiver().createSubcontext(name(0), attr(1)));
    }
  }
  
  static Command DESTROY_SUBCONTEXT(OjdsClientContext ctx, Name name)
  {
    Object[] argv = new Object[1];
    argv[0] = name;
    return new Command(DESTROY_SUBCONTEXT, ctx, argv);
  }
  
  private void destroySubcontext()
    throws NamingException
  {
    receiver().destroySubcontext(name(0));
  }

  /**
   * Runs the operation on a server context rebuilt from node. Codes with no case here, such as
   * MODIFY_ATTRIBUTES and SEARCH, end in IllegalStateException.
   */
  void execute()
    throws NamingException
  {
    switch (command) {
    case BIND:
      bind();
      break;
      
    case CREATE_SUBCONTEXT:
      createSubcontext();
      break;
      
    case DESTROY_SUBCONTEXT:
      destroySubcontext();
      break;
      
    case GET_ATTRIBUTES:
      getAttributes();
      break;
      
    case GET_NAME_IN_NAMESPACE:
      getNameInNamespace();
      break;
      
    case LIST:
      list();
      break;
      
    case LOOKUP_LINK:
      lookupLink();
      break;
      
    case REBIND:
      rebind();
      break;
      
    case RENAME:
      rename();
      break;
      
    case UNBIND:
      unbind();
      break;
      
    case LISTBINDINGS:
      listBindings();
      break;
      
    default:
      throw new IllegalStateException("Invalid command");
    }
  }

  static Command GET_ATTRIBUTES(OjdsClientContext ctx, Name name, String[] ids)
  {
    Object[] argv = new Object[2];
    argv[0] = name;
    argv[1] = ids;
    return new Command(GET_ATTRIBUTES, ctx, argv);
  }
  private void getAttributes()
    throws NamingException
  {
    // object(1) yields the ids array unchanged: a String[] fails the cast inside object and is
    // returned as is, and null stays null.
    Server.commandResult(receiver().getAttributes(name(0), (String[])object(1) ));
  }

  static Command GET_NAME_IN_NAMESPACE(OjdsClientContext ctx)
  {
    // There are no arguments, so argv is null; getNameInNamespace never reads it.
    return new Command(GET_NAME_IN_NAMESPACE, ctx, null);
  }
  private void getNameInNamespace()
    throws NamingException
  {
    Server.commandResult(receiver().getNameInNamespace());
  }
  
  private void list()
    throws NamingException
  {
    Server.commandResult(receiver().list(name(0)));
  }

  static Command LIST(OjdsClientContext ctx, Name name)
  {
    Object[] argv = new Object[1];
    argv[0] = name;
    return new Command(LIST, ctx, argv);
  }

  private void listBindings()
    throws NamingException
  {
    // Copies the server's bindings into a new OjdsNamingEnumeration. Each OjdsServerContext value
    // is replaced by an OjdsClientContext for the same node. If building that client context
    // fails, the exception goes to Server.commandResult, that binding is left out and the loop
    // goes on. The enumeration is still sent at the end.
    NamingEnumeration ne = receiver().listBindings(name(0));
    OjdsNamingEnumeration tmp = new OjdsNamingEnumeration();
    while (ne.hasMore()) {
      Binding b = (Binding)ne.next();
      Object o = b.getObject();
      if (o instanceof OjdsServerContext) {
        try {
          OjdsClientContext ctx = 
            new OjdsClientContext(((OjdsStorable)o).node().longValue());
          b.setObject(ctx);
          tmp.add(b);
        }
        catch(SQLException sqe) {
          NamingException nex = new NamingException(NamespaceErrors.msg("CLIENT_CTX_FAILURE", sqe));
          Server.commandResult(nex);
        }
        catch(NamingException nex) {
          Server.commandResult(nex);
        }
      }
      else {
        tmp.add(b);
      }
    }
    Server.commandResult(tmp);
  }

  static Command LISTBINDINGS(OjdsClientContext ctx, Name name)
  {
    Object[] argv = new Object[1];
    argv[0] = name;
    return new Command(LISTBINDINGS, ctx, argv);
  }

  static Command LOOKUP_LINK(OjdsClientContext ctx, Name name)
  {
    Object[] argv = new Object[1];
    argv[0] = name;
    return new Command(LOOKUP_LINK, ctx, argv);
  }

  private void lookupLink()
    throws NamingException
  {
    Server.commandResult(receiver().lookupLink(name(0)));
  }

  
  /**
   * argv is untyped, so the caller must pass the index its factory filled with a Name, or the cast
   * fails.
   */
  private Name name(int index)
  {
    return (Name)argv[index];
  }

  /**
   * object if local to the client.  We must send back node-id as it 
   * is replicated to server as a context.
   */
  private Object object(int index)
  {
    if (null == argv[index])
    return null;
    // Example: a bound OjdsClientContext is replaced by ctx.node(). Any other object falls through
    // the failed cast and is returned unchanged.
    try {
      OjdsClientContext ctx = (OjdsClientContext)argv[index];
      return ctx.node();
    }
    catch (ClassCastException e) {
      return argv[index];
    }
  }
  
  private Attributes attr(int index)
  {
    return (Attributes)argv[index];
  }

  private void rebind()
    throws NamingException
  {
    // Same length test as bind, written the other way round: 3 means attributes at index 2.
    if ( 3 == argv.length ) {
      // Object and Attributes.
      receiver().rebind(name(0), object(1), attr(2));
    }
    else {
      // Object, no Attr
      receiver().rebind(name(0), object(1));
    }
  }

  static Command REBIND(OjdsClientContext ctx, Name name, Object obj, Attributes attr)
  {
    Object[] argv;
    if (attr != null) {
      argv = new Object[3];
      argv[2] = attr;
    }
    else {
      argv = new Object[2];
    }
    argv[0] = name;
    argv[1] = obj;
    return new Command(REBIND, ctx, argv);
  }

  /**
   * Makes a new OjdsServerContext with a null environment on each call; each handler calls it
   * once.
   */
  private DirContext receiver()
  {
    // Recreate original context from copy held in this command
    return new OjdsServerContext(new NUMBER(node), null);
  }

  private void rename()
    throws NamingException
  {
    // argv[0] is the old name and argv[1] the new one, in the order RENAME received them.
    receiver().rename(name(0), name(1));
  }

  static Command RENAME(OjdsClientContext ctx, Name name1, Name name2)
  {
    Object[] argv = new Object[2];
    argv[0] = name1;
    argv[1] = name2;
    return new Command(RENAME, ctx, argv);
  }

  private void unbind()
    throws NamingException
  {
    receiver().unbind(name(0));
  }
  
  static Command UNBIND(OjdsClientContext ctx, Name name)
  {
    Object[] argv = new Object[1];
    argv[0] = name;
    return new Command(UNBIND, ctx, argv);
  }
}
