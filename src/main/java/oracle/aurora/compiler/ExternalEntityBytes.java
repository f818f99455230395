/*
 * Serves a compiler entity held as an in-memory byte array. Each getStream call hands out a fresh
 * ByteArrayInputStream over the same bytes, so the content can be read any number of times.
 * getReader decodes those bytes with the stored encoding, or with the platform default when none
 * is given.
 */
package oracle.aurora.compiler;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ExternalEntityBytes extends ExternalEntity
{
    int kind;
    char[] chars;
    byte[] bytes;
    String encoding;
    QName name;

    /**
     * The array is required and is kept as given, not copied. A null array fails here with a
     * NullPointerException rather than later in getStream.
     */
    public ExternalEntityBytes(QName name, int kind, byte[] bytes, String encoding) {
        super (kind);
        if (bytes == null) {
            RuntimeException ex = new NullPointerException("ExternalEntityBytes: bytes == null");
            throw ex;
        }
        this.name = name;
        this.kind = kind; 
        this.bytes = bytes;
        this.encoding = encoding;
    }

    public ExternalEntityBytes(QName name, int kind, byte[]bytes) {
	this(name, kind, bytes, null);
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
	    // getStream cannot return null because the constructor rejects a null array, so only the
	    // encoding picks the branch; a null encoding means the platform default charset.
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
	InputStream in = null;
	if (bytes != null) {
	    in = new ByteArrayInputStream(bytes);
	}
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

    /**
     * Example: the name "a.b.C" gives "a/b/C"; a '$' in a nested name is left as it is.
     */
    public String getNameForClassFile() {
	return name.getName().replace('.', '/');
    }

    public void setPackage(String pkg) {
	// ignore
	return;
    }


    public boolean equals(Object other)
    {
	return (this == other);
    }

    public int hashCode()
    {
	return name.hashCode();
    }


}
