/*
 * Presents a class stored in a schema to the compiler as an external class-file entity. Bytes come
 * from the handle's input stream, names from the QName, and equality and hashing follow the handle
 * alone.
 */
package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.ProtectionDomain;

import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;

public class ExternalEntityClassHandle extends ExternalEntity
{    ClassHandle handle;
     QName name;
     boolean forCompiler;
     ProtectionDomain protectionDomain;

     /**
      * forCompiler is passed to the handle's inputStream in getStream; the public constructor sets
      * it false.
      */
     ExternalEntityClassHandle (ClassHandle handle, QName name, boolean forCompiler) {
       // 1: class file kind
       super(1);
       this.handle = handle;
       this.name = name;
       this.forCompiler = forCompiler;
     }

     public ExternalEntityClassHandle (ClassHandle handle, QName name) {
       this(handle, name, false);
     }

    public boolean isKind(int kind) {
      return (kind == 1);
    }
    public Reader getReader() throws java.io.IOException {
      // Only byte streams are offered; a character reader is always refused.
      throw new IOException("ExternalEntityClassHandle.getReader not possible");
    }
    public InputStream getStream() throws java.io.IOException {
      return handle.inputStream(forCompiler);
    }
    public String getEncoding () { return null; }
    public QName getQualifiedName() { return name; }
    public String getPath() { return this.handle.toString(); }
    /** Answers the name in slash form, e.g. 'pkg/MyClass' for 'pkg.MyClass'. */
    public String getNameForClassFile() {
      return name.getName().replace('.','/');
    }
    /**
     * Entities with the same handle are equal whatever their name or forCompiler flag, matching
     * hashCode.
     */
    public boolean equals(Object other) {
       if (other instanceof ExternalEntityClassHandle)
	  return handle.equals(((ExternalEntityClassHandle) other).handle);
       else 
         return false;
    }
    public int hashCode () { return handle.hashCode(); }
    public void setPackage (String packge) { }
    public Object getPackageDomain () { return getHandle().schema(); }
    public ClassHandle getHandle () { return handle; }
}
