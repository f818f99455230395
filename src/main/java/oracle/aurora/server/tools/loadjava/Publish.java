package oracle.aurora.server.tools.loadjava;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oracle.aurora.util.msg.Msg;
import oracle.aurora.util.tools.ToolException;

/**
 * PL/SQL call specs for the methods of loaded classes (-publish, -pubmain).
 * Only what its callers need so far: publishing is not there yet and is
 * reported as an error; dropPackages drops the packages this run made.
 */
class Publish
{
  private Msg mkMsg = MkMsg.mkMsg;
  private LoadJavaState state;
  private Vector packages = new Vector();

  Publish(LoadJavaState state)
  {
    this.state = state;
  }

  void add(InputStream classBytes, LoadJavaOptions opts) throws IOException, ToolException
  {
    throw new ToolException(mkMsg.m("-publish is not available"));
  }

  void dropPackages()
  {
    for (int x = 0; x < packages.size(); x++)
      state.getJdbc().executeDDL("drop package " + packages.elementAt(x),
                                 mkMsg.m("dropping package {0}", (String) packages.elementAt(x)));
    packages.removeAllElements();
  }
}
