/*
 * Sorts the file names given to the loader and turns them into stored object names, using the
 * shared Options. When -optionfile or -optiontable is set, settings for each name come from
 * getOptionsFor; otherwise the global options apply. typeFromName runs the jar test first, so a
 * .jar or .zip counts as a jar only when recursion is allowed. Otherwise it falls through to
 * resource.
 */
package oracle.aurora.server.tools.loadjava;

import java.io.File;

class ClassifyFiles implements LoadJavaConstants
{
  private Options opts;

  ClassifyFiles(Options opl) {
    opts=opl;
  }

  Options getOpts() {
    return opts;
  }

  boolean isClassFile(String s) {
    return (s.endsWith(".class"));
  }
  boolean isSourceFile(String s) {
    return (s.endsWith(".java") || s.endsWith(".sqlj"));
  }
  boolean isJarFile(String s) {
    boolean recursive=true;
    Options opts=getOpts();
    if (getOpts().getBoolean("-optionfile") || getOpts().getBoolean("-optiontable")) {
      opts=getOpts().getOptionsFor(s);
    }
    if (opts.getBoolean("-jarasresource")) {
      recursive=false;
    }
    // -recursivejars overrides -jarasresource unless -norecursivejars is also set. With no flags
    // at all, names are treated as recursive.
    if (opts.getBoolean("-recursivejars") && !opts.getBoolean("-norecursivejars"))
      recursive=true;
    return recursive &&
           (s.endsWith(".zip") ||
            s.endsWith(".jar"));
  }

  boolean isSqljProfile(String s) {
    return s.endsWith(".ser");
  }

  boolean isURL(String fileName) {
    // A colon at index 3 or later counts as a URL. A drive path like C:\x (colon at 1) does not,
    // and a name with no colon (index -1) does not either.
    if (fileName.indexOf(':') < 3)
      return false;
    else
      return true;
  }

  String transformName(String name) {
    if (isClassFile(name))
      name=name.substring(0,name.lastIndexOf(".class"));
    else
    if (isSourceFile(name) && name.lastIndexOf(".java") > 0)
      name=name.substring(0,name.lastIndexOf(".java"));
    Options Opts=getOpts();
    if (getOpts().getBoolean("-optionfile") || getOpts().getBoolean("-optiontable")) {
      // Here options are looked up by the name with its extension stripped, while isJarFile uses
      // the full name.
      Opts=getOpts().getOptionsFor(name);
    }
    String prefix=Opts.getString("-dirprefix");
    if (prefix != null && name.startsWith(prefix)) {
      name=name.substring(prefix.length());
      if (name.startsWith(File.separator) || name.startsWith("/"))
        name=name.substring(1);
    }
    // For example, /a/B.class with no prefix becomes /a/B, then ROOT/a/B.
    if (name.charAt(0) == '/')
      name="ROOT"+name;
    return name.replace('\\','/');
  }

  // 1002: jar, 29: class, 28: source, 30: resource
  int typeFromName(String name) {
    int type;
    if (isJarFile(name)) type=JAR_OBJ;
    else
    if (isClassFile(name)) type=CLASS_OBJ;
    else
    if (isSourceFile(name)) type=SOURCE_OBJ;
    else
      type=RESOURCE_OBJ;
    return type;
  }
  
  File mkFile(String s) {
    File f=new File(s);
    String prefix=getOpts().getString("-localpathprefix");
    // The prefix is joined by plain concatenation and only to relative paths, so prefix lib/ with
    // a.jar gives lib/a.jar.
    if (prefix != null && !f.isAbsolute())
      f=new File(prefix+s);
    return f;
  }
}
