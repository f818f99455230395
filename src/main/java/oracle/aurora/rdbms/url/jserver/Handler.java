package oracle.aurora.rdbms.url.jserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Properties;

/* ******************************************************

    Handler for URL protocol "jserver:".

    Access data of various kinds stored in the Jserver repository.

   ****************************************************** */


public class Handler extends URLStreamHandler
{
    
    protected URLConnection openConnection(URL u) throws IOException
    {
	// Connections are handed out only for the "jserver" protocol; any other scheme routed here is
	// rejected as malformed.
	if (!"jserver".equals(u.getProtocol()))
	    throw new MalformedURLException("wrong protocol "+u.getProtocol());
	URLConnection conn = new JserverURLConnection(u);
	return conn;
    }

    /* testing only: unit test run by hand */

    public static void main(String[] argv) throws Exception
    {
	Properties properties = System.getProperties();
	// The JDK looks for <pkg>.<protocol>.Handler, so this prefix makes "jserver:" URLs resolve to
	// this class.
	properties.setProperty("java.protocol.handler.pkgs",
			      "oracle.aurora.rdbms.url");
	URL url = new URL(argv[0]);
	URL []urls = new URL[1];
	urls[0] = url;
	// A URLClassLoader treats a URL not ending in "/" as a jar, so argv[0] decides whether argv[1]
	// is looked up in a jar or a directory.
	ClassLoader loader = new URLClassLoader(urls);
	URL r = loader.getResource(argv[1]);
	System.out.println("getResource "+argv[0]+" = "+r);
	// r is null when the resource is not found, and this line then throws NullPointerException.
	InputStream in = r.openConnection().getInputStream();
	copy("from url",in);
    }

    private static void copy(String msg, InputStream in) throws IOException
    {
	System.out.println(msg);
	int count = 0;
	StringBuffer buf = new StringBuffer();
	for (int c = in.read(); c != -1; c = in.read())
	{
	    // Bytes print in hex without zero padding, so 0x0a prints as "a".
	    buf.append(Integer.toHexString(c&0xff));
	    buf.append(" ");
	    count++;
	    // Prints one line per 16 bytes; the println after the loop prints the partial last line,
	    // which is empty when the count is a multiple of 16.
	    if (count%16 == 0)
	    {
		System.out.println(buf.toString());
		buf.setLength(0);
	    }
	}
	System.out.println(buf.toString());
	System.out.println(count+" bytes");
    }
}
