package oracle.aurora.server.tools.loadjava;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.aurora.util.classfile.Dig;
import oracle.aurora.util.classfile.Raw;
import oracle.aurora.util.classfile.RawFactory;
import oracle.aurora.util.msg.Msg;
import oracle.aurora.util.tools.ToolException;

/**
 * Generation of the classes that loaded classes refer to but that are
 * missing (-genmissing).  add() reads each loaded class: the classes it
 * names, and how its code uses their fields and methods (static or not,
 * through an interface or not, caught as exceptions or not).  When the
 * files are loaded, generate() makes a dummy class for each of those
 * that neither this run, the database nor the VM has: public, with the
 * fields and methods used, whose methods return 0 or null.  The generated
 * classes are counted in ld_genmissing, written to the -genmissingjar jar
 * and loaded like the others.
 */
class GenMissing
{
  private static final int ACC_PUBLIC    = 0x0001;
  private static final int ACC_STATIC    = 0x0008;
  private static final int ACC_FINAL     = 0x0010;
  private static final int ACC_SUPER     = 0x0020;
  private static final int ACC_INTERFACE = 0x0200;
  private static final int ACC_ABSTRACT  = 0x0400;

  /**
   * The pattern captures each class in a descriptor: "(Lp/Q;[Lr/S;)V" yields p/Q and r/S.
   */
  private static final Pattern classInDescriptor = Pattern.compile("L([^;]+);");

  private Msg mkMsg = MkMsg.mkMsg;
  private GenMissingOptions opts;
  private LoadJavaState state;
  /** internal names of the classes this run loads or generates */
  private Hashtable existing = new Hashtable();
  /** internal name -> Use; names holds them in the order first named */
  private Hashtable uses = new Hashtable();
  private Vector names = new Vector();

  /** what the loaded classes use of a class */
  static class Use
  {
    boolean isInterface;
    boolean isThrowable;
    /** "name descriptor" -> Boolean, true for a static member */
    Hashtable members = new Hashtable();
  }

  GenMissing(GenMissingOptions opts, LoadJavaState state)
  {
    this.opts = opts;
    this.state = state;
  }

  /** notes a class that this run loads (or a loaded source defines) */
  void noteExists(String className)
  {
    // The key is the internal name, with slashes, to match constant pool names.
    existing.put(className.replace('.', '/'), className);
  }

  /** notes the class and what it uses of other classes */
  void add(String className, InputStream classBytes)
  {
    noteExists(className);
    try
    {
      Dig.Class c = new Dig(new Raw.Class(classBytes)).getClazz();
      Dig.ConstantPool pool = c.getConstants();
      if (c.getSuperName() != null) use(c.getSuperName());
      String[] interfaces = c.getInterfaceNames();
      for (int x = 0; x < interfaces.length; x++) use(interfaces[x]).isInterface = true;
      // Constant pool entries start at 1, since index 0 is unused.
      for (int x = 1; x < pool.size(); x++)
      {
        if (pool.is(x, Raw.JavaConstants.CONSTANT_Class)) use(pool.toString(x));
        else if (pool.isRef(x))
        {
          // |= keeps a class marked as an interface once any reference shows it as one.
          use(pool.getDeclaringClass(x)).isInterface |=
            pool.is(x, Raw.JavaConstants.CONSTANT_InterfaceMethodref);
          useTypes(pool.getDescriptorOfRef(x));
        }
      }
      Dig.Member[] fields = c.getFields();
      for (int x = 0; x < fields.length; x++) useTypes(fields[x].getDescriptor());
      Dig.Member[] methods = c.getMethods();
      for (int x = 0; x < methods.length; x++)
      {
        useTypes(methods[x].getDescriptor());
        Dig.Code code = c.makeCode(methods[x].getAttributes().get("Code"));
        if (code != null) useCode(pool, code);
      }
    }
    catch (ToolException ex)
    {
      state.err(ex, mkMsg.m("examining {0} for missing classes", className));
    }
  }

  /** the use of a class; of the element class for an array */
  private Use use(String name)
  {
    // Array dimensions are dropped first: "[[Lp/Q;" becomes "Lp/Q;", then "p/Q". "[I" becomes "I",
    // whose throwaway Use is never stored.
    name = name.substring(name.lastIndexOf('[') + 1);
    if (name.length() != 0 && name.charAt(name.length() - 1) == ';')
      name = name.substring(1, name.length() - 1);
    else if (name.length() == 1)
      return new Use();          // a primitive: nothing to generate
    Use use = (Use) uses.get(name);
    if (use == null)
    {
      uses.put(name, use = new Use());
      names.addElement(name);
    }
    return use;
  }

  private void useTypes(String descriptor)
  {
    Matcher m = classInDescriptor.matcher(descriptor);
    while (m.find()) use(m.group(1));
  }

  /** the members that the bytecodes use, and the classes the handlers catch */
  private void useCode(Dig.ConstantPool pool, Dig.Code code)
  {
    ByteCodeReader reader = new ByteCodeReader(code.getBytecodes());
    ByteCode byteCode = new ByteCode();
    while (reader.hasNext())
    {
      reader.readNextByteCode(byteCode);
      int type = byteCode.getOpcodeType();
      // Only types STATIC_FIELD..INTERFACE, the field accesses and the non-dynamic invokes, name a
      // member.
      if (type < ByteCode.STATIC_FIELD || type > ByteCode.INTERFACE) continue;
      int x = byteCode.getIndex();
      Use use = use(pool.getDeclaringClass(x));
      if (type == ByteCode.INTERFACE) use.isInterface = true;
      boolean isStatic = type == ByteCode.STATIC_FIELD || type == ByteCode.STATIC;
      // The key is "name descriptor"; a later use of the same member replaces its static flag.
      use.members.put(pool.getNameOfRef(x) + " " + pool.getDescriptorOfRef(x), Boolean.valueOf(isStatic));
    }
    Dig.ExceptionHandlers handlers = code.getExceptionHandlers();
    for (int x = 0; x < handlers.getSize(); x++)
    {
      String caught = handlers.get(x).getExceptionClass();
      // A null class names no type, so nothing is generated for such a handler.
      if (caught != null) use(caught).isThrowable = true;
    }
  }

  /**
   * Generates, writes and loads the missing classes of the classes added
   * so far.
   */
  void generate(LoadJava loader)
  {
    Vector generated = new Vector();
    for (int x = 0; x < names.size(); x++)
    {
      String name = (String) names.elementAt(x);
      // The cheap checks run first, so the database is queried only for names still unresolved.
      if (existing.containsKey(name) || inVM(name) || inDatabase(name)) continue;
      // Recording the name stops a later generate call from making it again.
      existing.put(name, name);
      generated.addElement(new Object[] { name, mk(name, (Use) uses.get(name)) });
      state.msg(mkMsg.m("generated: {0}", name));
      state.ld_genmissing++;
    }
    // Resetting means the next call sees only classes added after this one.
    names = new Vector();
    uses = new Hashtable();
    if (generated.size() == 0) return;
    String jar = opts.getJar();
    if (jar != null) writeJar(jar, generated);
    // generated classes are not published
    LoadJavaOptions genOpts = new LoadJavaOptions(state.getOpts());
    genOpts.set("-publish", null);
    for (int x = 0; x < generated.size(); x++)
    {
      Object[] g = (Object[]) generated.elementAt(x);
      loader.load(SchemaObject.mk(SchemaObject.CLASS_OBJ, state, genOpts,
                                  new ByteArrayInputStream((byte[]) g[1]), (String) g[0]));
    }
  }

  /** the classes of the VM itself (the JDK, the server's), as this VM has them too */
  private boolean inVM(String name)
  {
    return name.startsWith("java/")
      || GenMissing.class.getClassLoader().getResource(name + ".class") != null;
  }

  /** a class of the schema loaded into, of PUBLIC or of SYS */
  private boolean inDatabase(String name)
  {
    PreparedStatement stmt = null;
    try
    {
      Connection conn = state.getConnection();
      String schema = ((LoadJavaOptions) state.getOpts()).getLoadSchema();
      if (schema == null) schema = conn.getMetaData().getUserName();
      // The name matched is the internal one, with slashes, as in existing.
      stmt = conn.prepareStatement("select count(*) from all_objects where object_name = ?"
                                   + " and object_type = 'JAVA CLASS' and owner in (?, 'PUBLIC', 'SYS')");
      stmt.setString(1, name);
      stmt.setString(2, schema);
      ResultSet rs = stmt.executeQuery();
      return rs.next() && rs.getInt(1) > 0;
    }
    catch (SQLException ex)
    {
      state.err(ex, mkMsg.m("looking for class {0}", name));
      // On a database error the class counts as present, so nothing is generated for it.
      return true;
    }
    finally
    {
      // This runs on every path, including after the error return.
      state.getJdbc().closeStatement(stmt, "looking for class " + name);
    }
  }

  /**
   * The class file of a missing class: an interface if it is used as one,
   * else a class (an Exception if it is caught) with a public constructor.
   */
  private byte[] mk(String name, Use use)
  {
    RawFactory f = new RawFactory();
    String superName = use.isThrowable ? "java/lang/Exception" : "java/lang/Object";
    f.setThis(name);
    f.setSuper(superName);
    f.setAccess(use.isInterface ? ACC_PUBLIC | ACC_INTERFACE | ACC_ABSTRACT : ACC_PUBLIC | ACC_SUPER);
    // The no-argument constructor is always added to a class, replacing any recorded flag with
    // non-static.
    if (!use.isInterface) use.members.put("<init> ()V", Boolean.FALSE);
    String[] keys = (String[]) use.members.keySet().toArray(new String[0]);
    // Sorting keeps member order, and so the class file, the same from run to run.
    Arrays.sort(keys);
    for (int x = 0; x < keys.length; x++)
    {
      // The key splits at its first space; member names and descriptors hold none.
      String member = keys[x].substring(0, keys[x].indexOf(' '));
      String desc = keys[x].substring(keys[x].indexOf(' ') + 1);
      int access = ACC_PUBLIC | (((Boolean) use.members.get(keys[x])).booleanValue() ? ACC_STATIC : 0);
      // In an interface every field is made public static final.
      if (desc.charAt(0) != '(')
        f.addField(new Raw.Member(use.isInterface ? ACC_PUBLIC | ACC_STATIC | ACC_FINAL : access,
                                  f.addConstant(1, member), f.addConstant(1, desc), null));
      else if (!use.isInterface)
        f.addMethod(access, member, desc, body(f, superName, member, desc, access), null);
      else if (access == ACC_PUBLIC)
        f.addMethod(ACC_PUBLIC | ACC_ABSTRACT, member, desc, null, null);
    }
    return f.toRaw().classfile();
  }

  /** a constructor calls the super class's; a method returns 0 or null */
  private Raw.Code body(RawFactory f, String superName, String member, String desc, int access)
  {
    // One local holds this unless static, and long and double take two. "(JI[Lp/Q;)V" on an
    // instance method gives 1+2+1+1 = 5.
    int locals = (access & ACC_STATIC) != 0 ? 0 : 1;
    for (int x = 1; desc.charAt(x) != ')'; x++)
    {
      char c = desc.charAt(x);
      locals += (c == 'J' || c == 'D') ? 2 : 1;
      while (desc.charAt(x) == '[') x++;
      if (desc.charAt(x) == 'L') x = desc.indexOf(';', x);
    }
    byte[] code;
    int stack = 1;
    if (member.equals("<init>"))
    {
      // Tags 10, 7, 12 and 1 are Methodref, Class, NameAndType and Utf8.
      int init = f.addConstantPair(10, f.constant(7, superName),
                                   f.constant(12, f.constant(1, "<init>"), f.constant(1, "()V")));
      // aload_0, invokespecial super.<init>()V, return
      code = new byte[] { 0x2a, (byte) 0xb7, (byte) (init >> 8), (byte) init, (byte) 0xb1 };
    }
    else
      switch (desc.charAt(desc.indexOf(')') + 1))
      {
      // Stack depth is 1 by default, 2 for long and double, and 0 for void.
      case 'V': code = new byte[] { (byte) 0xb1 }; stack = 0; break;           // return
      case 'J': code = new byte[] { 0x09, (byte) 0xad }; stack = 2; break;     // lconst_0, lreturn
      case 'F': code = new byte[] { 0x0b, (byte) 0xae }; break;                // fconst_0, freturn
      case 'D': code = new byte[] { 0x0e, (byte) 0xaf }; stack = 2; break;     // dconst_0, dreturn
      case 'L': case '[': code = new byte[] { 0x01, (byte) 0xb0 }; break;      // aconst_null, areturn
      // int, boolean, byte, char and short all return through ireturn.
      default:  code = new byte[] { 0x03, (byte) 0xac }; break;                // iconst_0, ireturn
      }
    return new Raw.Code(stack, locals, code, null, null);
  }

  private void writeJar(String jar, Vector generated)
  {
    try
    {
      // Any file already at jar is overwritten.
      ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
      try
      {
        for (int x = 0; x < generated.size(); x++)
        {
          Object[] g = (Object[]) generated.elementAt(x);
          zip.putNextEntry(new ZipEntry(g[0] + ".class"));
          zip.write((byte[]) g[1]);
          zip.closeEntry();
        }
      }
      finally
      {
        zip.close();
      }
      state.msg(mkMsg.m("wrote    : {0}", jar));
    }
    catch (IOException ex)
    {
      state.err(ex, mkMsg.m("writing {0}", jar));
      // A failed write is counted, but the generated classes are still loaded afterwards.
      state.errors++;
    }
  }
}
