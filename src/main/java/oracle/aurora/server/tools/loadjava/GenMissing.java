package oracle.aurora.server.tools.loadjava;

import java.io.InputStream;
import java.util.Hashtable;

import oracle.aurora.util.msg.Msg;

/**
 * Generation of the classes that loaded classes refer to but that are
 * missing (-genmissing). Only what its callers need so far: the generation
 * itself is not there yet, and asking for it ends the run with that message.
 */
class GenMissing
{
  private Msg mkMsg = MkMsg.mkMsg;
  private GenMissingOptions opts;
  private LoadJavaState state;
  private Hashtable existing = new Hashtable();

  GenMissing(GenMissingOptions opts, LoadJavaState state)
  {
    this.opts = opts;
    this.state = state;
  }

  /** notes a class that a loaded source defines */
  void noteExists(String className)
  {
    existing.put(className, className);
  }

  void add(String className, InputStream classBytes)
  {
    throw new ToolsError(mkMsg.m("-genmissing is not available: {0} not examined", className));
  }
}
