package standin.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Stand-in for the database server: resolution of a stored class. Every class the class file
 * names (constant pool, field and method types) must be found, first among the schema objects
 * through the class's resolver, then among the JDK's own classes. The names that cannot be found
 * become the class's errors.
 */
public class JavaResolution
{
  /** the internal names of the classes the class file refers to, itself excluded */
  public static Set<String> references(byte[] classFile)
  {
    final Set<String> names = new TreeSet<>();
    ClassReader cr = new ClassReader(classFile);
    char[] buf = new char[cr.getMaxStringLength()];
    for (int i = 1; i < cr.getItemCount(); i++)
    {
      int offset = cr.getItem(i);
      if (offset == 0) continue;
      int tag = cr.readByte(offset - 1);
      if (tag == 7) addType(names, cr.readUTF8(offset, buf), true);
      else if (tag == 12) addType(names, cr.readUTF8(offset + 2, buf), false);
      else if (tag == 16) addType(names, cr.readUTF8(offset, buf), false);
    }
    cr.accept(new ClassVisitor(Opcodes.ASM9)
    {
      public FieldVisitor visitField(int access, String name, String desc, String sig, Object value)
      {
        addType(names, desc, false);
        return null;
      }

      public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex)
      {
        addType(names, desc, false);
        return null;
      }
    }, ClassReader.SKIP_CODE);
    names.remove(cr.getClassName());
    return names;
  }

  /** a class name, or a field or method descriptor */
  private static void addType(Set<String> names, String s, boolean className)
  {
    if (className && !s.startsWith("[")) { names.add(s); return; }
    Type t = Type.getType(s);
    if (t.getSort() == Type.METHOD)
    {
      addType(names, t.getReturnType().getDescriptor(), false);
      for (Type a : t.getArgumentTypes()) addType(names, a.getDescriptor(), false);
      return;
    }
    if (t.getSort() == Type.ARRAY) t = t.getElementType();
    if (t.getSort() == Type.OBJECT) names.add(t.getInternalName());
  }

  /** true if the JDK itself has the class */
  public static boolean inJdk(String internalName)
  {
    try
    {
      Class.forName(internalName.replace('/', '.'), false, ClassLoader.getPlatformClassLoader());
      return true;
    }
    catch (ClassNotFoundException | LinkageError e)
    {
      return false;
    }
  }

  /**
   * The error lines for the references that are neither found by inSchemas (the schema objects
   * through the resolver) nor in the JDK; empty when the class resolves.
   */
  public static List<String> unresolved(byte[] classFile, Predicate<String> inSchemas)
  {
    List<String> errors = new ArrayList<>();
    for (String n : references(classFile))
      if (!inSchemas.test(n) && !inJdk(n))
        errors.add("ORA-29521: referenced name " + n + " could not be found");
    return errors;
  }
}
