/*
 * Common view of a found repository object: kind number, stream and jar name.
 */
package oracle.aurora.rdbms.url.jserver;

import java.io.IOException;
import java.io.InputStream;

public interface JserverURLHandle
{
    public int type();
    public InputStream inputStream() throws IOException;
    public String jarName();
}
