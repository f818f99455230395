/*
 * Runs shell commands sent in chunks from a caller and returns their captured output in chunks,
 * through a single lazily created instance. receive_command gathers 4000-byte pieces until a
 * shorter piece arrives, then decodes the arguments, runs them on the ShellServer with standard
 * output and error redirected into a buffer, and encodes that output as the reply. get_reply then
 * hands the reply back 4000 bytes at a time. The pending command and the reply live in instance
 * fields, so each exchange must finish before the next one starts.
 */
package oracle.aurora.server.tools.shell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessController;

import oracle.aurora.util.RedirectIO;

public class ShellStoredProc 
{
    private static ShellStoredProc the_stored_proc;
    /**
     * Holds the command pieces received so far; it is null between commands.
     */
    ByteArrayOutputStream command;
    /**
     * Encoded output of the last command, read out by do_get_reply from reply_index onward.
     */
    byte reply[];
    int reply_index;
    ShellServer shell;

   private ShellStoredProc()
        throws Exception
    {
        shell = new ShellServer();
    }

    private byte[] do_get_reply()
    {
        byte result[];

        // Reads past the end return null, but a read that starts exactly at the end returns an
        // empty array. For an 8000-byte reply the calls give 4000 bytes, 4000 bytes, an empty
        // array, then null.
        if (reply == null || reply_index > reply.length)
            return null;

	result = new byte[Math.min(4000, reply.length - reply_index)];
	System.arraycopy(reply, reply_index, result, 0, result.length);
		// The index moves by a full 4000 even after a short final chunk, so the next call sees it
		// past the end.
		reply_index += 4000;
		return result;
    }

    private void do_receive_command(byte bytes[])
    {
        try
        {
            if (command == null)
                command = new ByteArrayOutputStream();

            command.write(bytes);
            // A piece shorter than 4000 bytes marks the end of a command, so a command whose
            // length is a multiple of 4000 needs a final empty piece.
            if (bytes.length < 4000)
            {
                ByteArrayOutputStream command_output;
                PrintStream out;
		PrintStream oldOut;
		PrintStream oldErr;

                command_output = new ByteArrayOutputStream();
                out = new PrintStream(command_output);
		oldOut = System.out;
		oldErr = System.err;
                try
                {
                    // Sends both System.out and System.err into command_output; the finally block
                    // puts the saved streams back even if the command fails.
                    AccessController.doPrivileged(new RedirectIO(out, out));
                    try
                    {
                        DataInputStream in;
                        String argv[];

                        in = new DataInputStream(new ByteArrayInputStream(command.toByteArray()));
                        // Clearing the buffer before decoding means a malformed command is not
                        // carried into the next one.
                        command = null;
                        // The command format is a short argument count followed by that many
                        // writeUTF strings.
                        argv = new String[in.readShort()];
                        for (int i = 0; i < argv.length; i++)
                            argv[i] = in.readUTF();

                        shell.invoke_command(argv);
                    } 
                    catch (Exception e)
                    {
                        // This message goes to the redirected stream and so becomes part of the
                        // reply, while the stack trace goes to the saved original stdout.
                        System.out.println("Error invoking command: " + e.toString());
                        e.printStackTrace(oldOut);
                    }
                }
                finally
                {
                    AccessController.doPrivileged(new RedirectIO(oldOut, oldErr));
                }

                out.flush();
                out.close();

                ByteArrayOutputStream reply_bytes;
                DataOutputStream outStream;
                String comstr;
                int comsize;
                int consz;
                int index;

                reply_bytes = new ByteArrayOutputStream();
                outStream = new DataOutputStream(reply_bytes);
                comstr = command_output.toString();
                comsize = comstr.length();
                index = consz = 0;
                // Splits the output into pieces of at most 32700 characters, each written as its
                // own length-prefixed string. Because this is a do-while loop, empty output still
                // writes one empty string.
                do
                {
                    consz = Math.min(comsize, 32700);
                    outStream.writeUTF(comstr.substring(index, index + consz));
                    comsize -= consz;
                    index += consz;
                } while (comsize > 0);
                outStream.flush();
                outStream.close();
                reply = reply_bytes.toByteArray();
                reply_index = 0;
            }

        } 
        catch (IOException e)
        {
            System.out.println("Internal error in ShellStoredProc");
            e.printStackTrace();
        }
    }

    public static byte[] get_reply()
    {
        initialize();
        return the_stored_proc.do_get_reply();
    }

    static void initialize()
    {
        // If the constructor throws, the instance stays null and creation is attempted again on
        // the next call.
        if (the_stored_proc == null)
        {
            try
            {
                the_stored_proc = new ShellStoredProc();
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void receive_command(byte bytes[])
    {
        initialize();
        the_stored_proc.do_receive_command(bytes);
    }
}
