/*
 * Parses a colon-separated ojds spec of driver type, host, port and SID, and opens a JDBC
 * connection for it through OracleDataSource. The connection is cached in _conn, so later calls
 * return it without checking the credentials they pass. An optional "@descriptor" after the SID
 * chooses between a full JDBC URL, a service name or the plain host, port and SID settings.
 * Failures are reported as CommunicationException.
 */
package oracle.aurora.jndi.ojds;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NamingException;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Parses an ojds URL and opens a JDBC connection for it.
 *
 * @undocumented
 */
public class OjdsURL {

  /**
   * Presence of this property marks running inside the database server, where the oci driver is
   * rejected.
   */
  private static boolean inServer = (System.getProperty(
          "oracle.jserver.version") != null);
  private Connection _conn = null;

  /**
   * It is the name that was passed in not one on which parsing was performed
   */
  private String _spec;

  /**
   * The spec with its seven-character prefix stripped
   */
  private String _url;

  /**
   * Drops the first seven characters; a shorter spec throws StringIndexOutOfBoundsException.
   */
  OjdsURL(String spec) {
    _spec = spec;
    _url = spec.substring(7);
  }

  OjdsURL(Name name) {
    Enumeration<String> namecomp = name.getAll();
    while (namecomp.hasMoreElements()) {
      _spec += namecomp.nextElement();
    }
    // The connection part is taken from the third name component, so the Name needs at least three
    // components.
    _url = name.get(2);
  }

  Connection getConnection(String user, String pw) throws NamingException {
    String type = null;
    String host = null;
    String port = null;
    String sid = null;
    String desc = null;
    Properties up = new Properties();
    String url = null;

    if (_conn == null) {
      if (user == null || pw == null) {
        NamingException ne = new CommunicationException(
                NamespaceErrors.msg("CON_CRED"));
        throw ne;
      }
      // StringTokenizer skips empty fields, so "thin:h:1521:ORCL" gives four tokens, while
      // "thin::1521:ORCL" gives three and is rejected.
      StringTokenizer st = new StringTokenizer(_url, ":");
      if (!(st.countTokens() == 4)) {
        NamingException ne = new CommunicationException(
                NamespaceErrors.msg("CON_INV", _url));
        throw ne;
      }
      type = st.nextToken();
      host = st.nextToken();
      port = st.nextToken();
      sid = st.nextToken();

      try {
        OracleDataSource ods = new OracleDataSource();

        ods.setUser(user);
        // SYS or INTERNAL in any case adds internal_logon=sysdba to the connection properties.
        if (user.toUpperCase().equals("SYS") ||
                user.toUpperCase().equals("INTERNAL")) {
          up.put("internal_logon", "sysdba");
        }
        ods.setPassword(pw);
        ods.setDriverType(type);
        ods.setServerName(host);
        // A non-numeric port throws NumberFormatException, which is not caught here.
        ods.setPortNumber(Integer.parseInt(port));

        // Split an optional "@descriptor" off the SID
        if (sid.indexOf("@") != -1) {
          if (sid.endsWith("@")) {
            sid = sid.substring(0, sid.length() - 1);
            desc = "@";
          } else {
            String[] stmp = sid.split("@");
            sid = stmp[0];
            desc = stmp[1];
            desc = "@" + desc;
          }
        }
        ods.setDatabaseName(sid);
        if (type.equals("oci")) {
          if (inServer) {
            NamingException ne = new CommunicationException(
                    NamespaceErrors.msg("CON_INV", "oci in server"));
            throw ne;
          }
          String jurl = "jdbc:oracle:oci8:" + desc;
          if (desc != null) {
            // A bare "@", a parenthesised descriptor or a name without a dot is passed as a full
            // oci8 URL; a dotted name loses its "@" and becomes the service name, for example
            // "svc.dom".
            if (desc.endsWith("@") || desc.indexOf("@(") != -1 ||
                    (desc.indexOf("@") != -1 && desc.indexOf(".") == -1)) {
              ods.setURL(jurl);
            } else {
              desc = desc.substring(1, desc.length());
              ods.setServiceName(desc);
            }
          }
        } else if (type.equals("thin")) {
          String thin_url = "jdbc:oracle:thin:";
          if (desc != null) {
            // A bare "@" sets no URL, so the data source connects from host, port and SID.
            if (desc.endsWith("@")) {
            } else if (desc.indexOf("@(") != -1) {
              url = thin_url + desc;
              ods.setURL(url);
            } else if (desc.indexOf("@") != -1 && desc.indexOf(".") == -1) {
              url = thin_url + desc;
              ods.setURL(url);
            } else {
              desc = desc.substring(1, desc.length());
              // For example host h, port 1521 and "@svc.dom" give
              // "jdbc:oracle:thin:@//h:1521/svc.dom".
              url = "jdbc:oracle:thin:@//" + host + ":" + port + "/" + desc;
              ods.setURL(url);
            }
          }
        }
        String tnsadmin = System.getenv("TNS_ADMIN");
        if (tnsadmin == null) {
          tnsadmin = System.getenv("ORACLE_HOME") + "/network/admin";
        }
        // Sets a JVM-wide system property, so it affects every later connection in the process.
        System.setProperty("oracle.net.tns_admin", tnsadmin);
        if (up.size() > 0)
          ods.setConnectionProperties(up);
        // JDBC login timeouts are in seconds, so the connection attempt gives up after ten
        // seconds.
        ods.setLoginTimeout(10);
        // Opens the connection with this code's own permissions; the SQLException from run()
        // arrives wrapped in PrivilegedActionException and is unwrapped below.
        _conn = AccessController.doPrivileged(
                new PrivilegedExceptionAction<Connection>() {
                  public Connection run() throws SQLException {
                    return ods.getConnection();
                  }
                });
      } catch (SQLException sqe) {
        NamingException ne = new CommunicationException(
                NamespaceErrors.msg("SQL_EXCEPTION", sqe.getMessage()));
        throw ne;
      } catch (PrivilegedActionException pae) {
        NamingException ne = new CommunicationException(
                NamespaceErrors.msg("SQL_EXCEPTION", pae.getException().getMessage()));
        throw ne;
      }
    }
    return _conn;
  }
}
