/*
 * Serves a compiler entity from one input stream that can be read again and again. The stream is
 * marked at its start, and every getStream call rewinds to that mark and marks it again. Because
 * the stream is shared, each new getStream or getReader call also rewinds any reader handed out
 * earlier. getReader decodes with the stored encoding or the platform default.
 */
package oracle.aurora.compiler;

import java.io.BufferedInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ExternalEntityStream extends ExternalEntity
{

    //Holds the entity as an input stream, which is reset and
    //re-read on each call to getStream().

    int kind;
    char[] chars;
    InputStream in;
    String encoding;
    QName name;
    boolean marked;

    public ExternalEntityStream(QName name, int kind, InputStream in, String encoding) {
	super (kind);
	this.name = name;
	this.kind = kind; 
	this.encoding = encoding;
	marked = false;
	//make sure we can handle reset() portably
	if (!in.markSupported()) {
	    in = new BufferedInputStream(in);
	}
	this.in = in;
	// A read limit of Integer.MAX_VALUE keeps the whole content available for reset, so a
	// BufferedInputStream wrapper buffers everything read since the mark. A null stream has
	// already failed above with a NullPointerException from markSupported.
	in.mark(java.lang.Integer.MAX_VALUE);
    }

    public ExternalEntityStream(QName name, int kind, InputStream in) {
	this(name, kind, in, null);
    }

    public boolean isKind(int rhs) {
	return kind == rhs;
    }

    public Reader getReader()
	throws IOException
    {
	Reader reader = null;
	if (chars != null) {
	    reader = new CharArrayReader(chars);
	}
	else {
	    InputStream in = getStream();
	    if (in != null && encoding != null) {
		reader = new InputStreamReader(in, encoding);
	    }
	    else {
		reader = new InputStreamReader(in);
	    }
	}
	return reader;
    }

    public InputStream getStream()
    {
	try {
	    // If reset fails, the exception is swallowed and the stream is returned at its current
	    // position.
	    in.reset();
	} catch (IOException e) {
	}
	in.mark(java.lang.Integer.MAX_VALUE);
	return in;
    }

    public String getEncoding(){
	return encoding;
    }

    public QName getQualifiedName() {
	return name;
    }

    public String getPath() {
	return "internal array for " + name;
    }

    public String getNameForClassFile() {
	return name.getName().replace('.', '/');
    }

    public void setPackage(String pkg) {
	// ignore
	return;
    }


    public boolean equals(Object other)
    {
	if (!(other instanceof ExternalEntityStream))
	    return false;
	ExternalEntityStream otherEntity = (ExternalEntityStream) other;

 	// The encoding comparison is null-safe: both must be null, or both must be equal strings.
 	return (kind == otherEntity.kind &&
		in.equals(otherEntity.in) &&
		name.equals(otherEntity.name) &&
		((encoding == null && otherEntity.encoding == null) || 
		 (encoding != null && encoding.equals(otherEntity.encoding))));
    }

    public int hashCode()
    {
	return in.hashCode() +  name.hashCode();
    }

}
