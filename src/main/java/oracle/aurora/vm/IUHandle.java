/*
 * An abstract handle, carrying a long index, through which subclasses load a class, open its
 * content as a stream, find its source handle and give its names. SOURCE, CLASS and RESOURCE are
 * the values 1 to 3.
 */
package oracle.aurora.vm;

import java.io.IOException;
import java.io.InputStream;

public abstract class IUHandle {
    protected long index;
    public static final int SOURCE = 1;
    public static final int CLASS = 2;
    public static final int RESOURCE = 3;

    public static final String JAR_SEPARATOR="///";
    public abstract Class loadClass() throws ClassNotFoundException, EnvironmentException;
    public abstract InputStream inputStream() throws IOException;
    public abstract InputStream inputStream(boolean toLoad) throws IOException;
    public abstract Object resolverObject();
    public abstract IUHandle sourceHandle(boolean orGiveNull);
    public abstract String toString(String aurNs);
    public abstract String name(boolean aurNs);
}
