/*
 * Wraps a source file's character reader, parses it at most once with SqljDecl and answers both
 * the first declared name and the declared classes from that one parse. Lexer errors become
 * ParseException, so callers handle only checked exceptions.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import oracle.aurora.sqljdecl.ParseException;
import oracle.aurora.sqljdecl.SqljDecl;
import oracle.aurora.sqljdecl.TokenMgrError;

class SourceFileReader
{
  /*------------------------------------------------------------*/
  
  String fileName;
  /**
   * Consumed by the first scanner run; later calls reuse the cached scanner instead of reading it
   * again.
   */
  Reader reader;
  SqljDecl scanner;

  /*------------------------------------------------------------*/

  SourceFileReader(String fileName, Reader reader)
  {
    this.fileName = fileName;
    this.reader = reader;
  }

  /*------------------------------------------------------------*/

  SourceFileReader(String fileName,InputStream in,String encoding)
      throws UnsupportedEncodingException
  {
    this(fileName, mkReader(in, encoding));
  }

  static Reader mkReader(InputStream in,String encoding)
      throws  UnsupportedEncodingException
  {
    // With a null encoding the reader uses the platform default charset.
    return
      (encoding==null
       ? new InputStreamReader(in)
       : new InputStreamReader(in,encoding));
  }

  /*------------------------------------------------------------*/

  SqljDecl getScanner() throws ParseException,IOException
  {
    if( scanner == null ) {
      // Parsing happens on the first call only; later calls return the same scanner.
      scanner = SqljDecl.run(fileName, reader);
    }
    return scanner;
  }

  /*------------------------------------------------------------*/

  String getFirstName()
      throws IOException,ParseException
  {
    try {
      SqljDecl s = getScanner();
      String  cname = s.getFirstName();
      return cname;
    } catch( TokenMgrError ex ) {
      // The unchecked lexer error is rethrown as the checked ParseException with the same message.
      throw new ParseException(ex.getMessage());
    }
  }

  /*------------------------------------------------------------*/

  Enumeration getNames()
      throws IOException,ParseException
  {
    try {
      SqljDecl s = getScanner();
      return s.getClassDecls();
    } catch( TokenMgrError ex ) {
      throw new ParseException(ex.getMessage());
    }
  }

  /*------------------------------------------------------------*/

  public static void main(String argv[])
  {
    try {
      // Parses the file named by the first argument with the default encoding and prints its first
      // name; any failure, including a missing argument, just prints the stack trace.
      String fileName = argv[0];
      SourceFileReader r =
        new SourceFileReader(fileName,new FileInputStream(fileName), null);
      System.out.println("getFirstName " + r.getFirstName());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /*------------------------------------------------------------*/
} // end of SourceFileReader
