// Stand-in for the database server: the errors of a class that did not resolve.
package standin.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;

/**
 * Stand-in for the database server: the errors of a class that did not resolve. Each class the
 * class file's constant pool names must be found, among the schema objects through the class's
 * resolver or among the classes the VM has itself; each one that is not becomes an error line.
 */
public class JavaResolution
{
  /** the internal names of the classes the constant pool names (not arrays), itself excluded */
  public static Set<String> references(byte[] classFile)
  {
    Set<String> names = new TreeSet<>();
    ClassReader cr = new ClassReader(classFile);
    char[] buf = new char[cr.getMaxStringLength()];
    for (int i = 1; i < cr.getItemCount(); i++)
    {
      int offset = cr.getItem(i);
      if (offset > 0 && cr.readByte(offset - 1) == 7)
      {
        String n = cr.readUTF8(offset, buf);
        if (n.charAt(0) != '[') names.add(n);
      }
    }
    names.remove(cr.getClassName());
    return names;
  }

  /** the error lines for the references that found does not find; empty when the class resolves */
  public static List<String> unresolved(byte[] classFile, Predicate<String> found)
  {
    List<String> errors = new ArrayList<>();
    for (String n : references(classFile))
      if (!found.test(n))
        errors.add("ORA-29521: referenced name " + n + " could not be found");
    return errors;
  }
}
