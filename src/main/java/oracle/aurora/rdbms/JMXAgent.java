package oracle.aurora.rdbms;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import jdk.internal.agent.Agent;
import sun.rmi.transport.tcp.TCPEndpoint;
import sun.rmi.transport.tcp.TCPTransport;

/**
 * Oracle JMX implementation-specific management and monitoring agent.
 * The management agent is responsible to set up the JMX MBeanServer
 * with the support of the Oracle extension to the JMX.
 */
public class JMXAgent extends Agent {

  private static String toURL(String name, String ext, boolean addExt) {
    // A trailing extension is removed before dots become slashes, so "a.b.properties" gives
    // "a/b/properties" and not "a/b/properties/".
    if (name.endsWith(ext)) {
      name = name.substring(0, name.lastIndexOf(ext));
    }
    name = name.replace('.', '/');
    // Uses String.replace so a multi-character separator is handled too.
    name = name.replace(java.io.File.separator, "/");
      
    if (addExt)
      name += ext;
    return name; 
  }

  private static String toFileName(String name, String ext, boolean addExt) {

    if (name.endsWith(ext)) {
      name = name.substring(0, name.lastIndexOf(ext));
    }
    name = name.replace("/", java.io.File.separator);
    // Dots become separators too, so "lib.management.management" turns into a path of three names.
    name = name.replace(".", java.io.File.separator);
    if (addExt)
      name += ext;

    return name; 
  }

  private static boolean loadFromResource(String name, Properties p) {
    try {
      // The properties are read as a resource in the current schema, e.g.
      // "jserver:/resource/schema/S/lib/management/management.properties".
      String url_string = "jserver:/resource/schema/" + 
                          Schema.currentSchema().name().toString()  +
                          "/" +
                          toURL(name, ".properties", true);

      java.net.URL url = new java.net.URL(url_string);
      java.io.InputStream is = url.openConnection().getInputStream();
      p.load(is);
      is.close();
      return true;
    } catch (IOException e) {
      // Any I/O failure just means the resource is absent, and the caller falls back to a file.
      return false;
     }
  }
    
  /**
   * reads the configuration properties either from a file or the
   * defaults from a resource bundle.
   *
   * @param p the <tt>Properties</tt> object to read the properties to.
   */
  protected void readConfiguration(Properties p) {
    // First load from resource; if that fails, try file.

    String fname = System.getProperty("com.sun.management.config.file", "lib.management.management.properties");
    // A schema resource takes priority over any file on disk.
    if (loadFromResource(fname, p))
      return;

    // Only the default name is rewritten to a path under java.home; a name given by the user is
    // used as it stands.
    if (System.getProperty("com.sun.management.config.file") == null) {
      // no properties file specified.
      // use the default java.home/lib/management/management.properties
      String home = System.getProperty("java.home");
      if (home == null) {
          throw new Error("Can't find java.home ??");
      }
      fname = home + java.io.File.separator + 
      toFileName(fname, ".properties", true);
    }
    File configFile = new File(fname);
    if (!configFile.exists()) {
      // the config file doesn't exist, use the default
      // properties from the resource bundle if exists.
      ResourceBundle resources = null;
      try {
        // Without the bundle, error() is relied on to stop; otherwise resources stays null and
        // getKeys fails.
        resources = ResourceBundle.getBundle("sun.management.management");
      } catch (java.util.MissingResourceException mre) {
        // can't find resource bundle, exit.
        error("missing resource bundle sun.management.management");
      }
      Enumeration en = resources.getKeys();
      while (en.hasMoreElements()) {
        String key = (String)en.nextElement();
        String val = resources.getString(key);
        p.setProperty(key, val);
      }
      return;
    }
    InputStream in = null;
    try {
        in = new FileInputStream(configFile);
      BufferedInputStream bin = new BufferedInputStream(in);
      p.load(bin);
    } catch (FileNotFoundException e) {
        error("agent.err.configfile.failed", e.getMessage());
    } catch (IOException e) {
        error("agent.err.configfile.failed", e.getMessage());
    } catch (SecurityException e) {
        error("agent.err.configfile.access.denied", fname);
    } finally {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
               error("agent.err.configfile.closed.failed", fname);
            }
        }
    }
  }

  // One agent a JVM; agentmain takes the com.sun.management.jmxremote properties as they are now.
  private static boolean started;

  /**
   * Start the agent.
   */
  public static void premain (String args) throws Exception { 
    if (started)
      throw new IllegalStateException(getText("agent.err.invalid.state", "Agent already started"));
    agentmain(System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("com.sun.management.jmxremote"))
              .map(k -> k + "=" + System.getProperty(k)).collect(java.util.stream.Collectors.joining(",")));
    started = true;
  }	

  /**
   * Sets the JMX remote properties and starts the agent.
   */
  public static void startOJVMAgent(String port, String ssl, String auth) {
    System.setProperty("com.sun.management.jmxremote", "true");
    try {
      // Set the jmx rmi port
      if (port != null) 
        System.setProperty("com.sun.management.jmxremote.port", port);
	 
      // Set the ssl bit
      if (ssl != null) 
	System.setProperty("com.sun.management.jmxremote.ssl", ssl);

      // Set the authenticate bit
      if (auth != null) {
        String auth_lc = auth.toLowerCase();
	// Only a literal true or false (any case) is taken as the flag; any other value is a
	// credentials list and forces authentication on.
	if (auth_lc.equals("false") ||
	    auth_lc.equals("true")) {
	  System.setProperty("com.sun.management.jmxremote.authenticate", auth);
        }
        else {
	  System.setProperty("com.sun.management.jmxremote.authenticate", "true");
	}
      }
	 
      // Now start the agent.
      if (System.getProperty("com.sun.management.agent.class") == null) {
      }
      // Always overwritten, so this class is the agent that startAgent runs.
      System.setProperty("com.sun.management.agent.class", "oracle.aurora.rdbms.JMXAgent");
			       
      startAgent();
      // The Oracle MXBeans are registered only after the platform agent has started.
      MXBeanFactory.createOracleMXBeans();
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
      error(e);
    }
  }

  private static TCPTransport getTransport() {
      try {
          String portString = System.getProperty("com.sun.management.jmxremote.port");
          // A missing or non-numeric port property ends up returning null through the catch.
          int port = Integer.parseInt(portString);
          TCPEndpoint jmxep = TCPEndpoint.getLocalEndpoint(port, null, null);
          Object it = jmxep.getInboundTransport();
          if (!(it instanceof TCPTransport)) return null;
          else return (TCPTransport) it;
      } catch (Exception e) {
          // do nothing; we'll just return null below
      }
      return null;
  }

  private static void closeServerSocket(ServerSocket ss) {
      if (ss != null) {
	  try {
	      ss.close();
	  } catch (IOException ex) {
	      System.out.println("-- got: " + ex);
	  } 
      }
  }
}
