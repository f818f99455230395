/*
 * A CodeSource identified by a database schema rather than by its URL and certificates. Equality,
 * hashing, implication and the string form all come from the schema alone, so two instances for
 * the same schema match whatever their locations. The schema is transient: serialization writes
 * its name, and reading looks the schema up again by that name.
 */
package oracle.aurora.rdbms.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.cert.Certificate;

import oracle.aurora.rdbms.DbmsJava;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.vm.Id;

class SchemaCodeSource extends CodeSource implements Serializable {

    private transient Schema schema;
    private transient Id user;

    SchemaCodeSource(Schema schema) {
	// No location and no certificates; only the schema identifies this code source.
	super(null, (Certificate []) null);
	this.schema = schema;
    }

    private static URL jarURL(Schema schema, Class clazz) {
	try {
	    // A class with no jar name gets a null location.
	    String jarName = DbmsJava.longName( DbmsJava.jarName(clazz) );
	    // Jars whose name ends in jcmFIPS.jar map to one fixed file URL; any other jar gets a
	    // jserver URL built from the schema string and the jar name.
	    return (jarName == null) ? null : jarName.endsWith("jcmFIPS.jar")
		? new URL("file:jlib/jcmFIPS.jar")
		: new URL("jserver:/jar/schema/" + schema.toString() + "/" + jarName);
	} catch (MalformedURLException ignoreMe) {}
	// A malformed URL also leaves the location null.
	return null;
    }

    SchemaCodeSource(Schema schema, Class clazz) {
	super(jarURL(schema, clazz), (Certificate []) null);
	this.schema = schema;
    }

    public int hashCode() {
	return schema.hashCode();
    }

    public boolean equals(Object obj) {
	if (obj == this) return true;
	if (!(obj instanceof SchemaCodeSource)) return false;
	return schema.equals( ((SchemaCodeSource)obj).schema);
    }

    public boolean implies(CodeSource codeSource) {
	// Only an equal SchemaCodeSource is implied; no URL or certificate matching is done.
	return equals(codeSource);
    }

    public String toString() {
	return schema.toString();
    }

    private synchronized void writeObject(ObjectOutputStream oos)
	throws IOException
    {
	oos.defaultWriteObject();
	// The schema name follows the default fields, and readObject must read them in the same order.
	oos.writeUTF(schema.toString());
    }

    private synchronized void readObject(ObjectInputStream ois)
	throws IOException, ClassNotFoundException
    {
	ois.defaultReadObject();
	String name = ois.readUTF();
	this.schema = Schema.lookup(name);
    }

    public Schema getSchema() {
	return schema;
    }
    
    public Id getUser() {
	return schema.getId();    
    }
}
