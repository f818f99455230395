package oracle.aurora.server.tools.shell;

import java.util.Properties;

import javax.naming.NamingException;

import oracle.aurora.util.tools.ToolException;

/**
 * A command that the shell can run either directly or as a program with an environment, working
 * directory and argument list.
 */
public interface Tool {
    //
    // Invoke this tool.
    //
    // @exception NamingException  Tool failure.
    //
    public void invoke() throws NamingException;

    //
    // Invoke this tool as a program.
    //
    // @param env  Environment in which tool is executing.
    // @param wd   WD in which the tool is executing.
    // @param argv Command line arguments to the tool.
    //
    // @exception NamingException  Tool failure.
    //
    public void invoke (Properties env, WorkingDirectory wd, String[] argv)
        throws NamingException;

    //
    // Get tool help message.
    //

    public String help() throws ToolException;

    //
    // Get tool description.
    //

    public String description() throws ToolException;

    //
    // Get tool version.
    //

    public String version() throws ToolException;

    //
    // Get tool usage.
    //

    public String usage() throws ToolException;
}
