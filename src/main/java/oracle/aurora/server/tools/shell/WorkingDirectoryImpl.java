/*
 * Wraps an initial JNDI context with a movable current directory so that shell commands can use
 * relative paths. Each Context operation first resolves its name to an absolute one with
 * transform. If the result lies under the current directory, the operation goes to the directory's
 * context with the relative suffix; otherwise it goes to the initial context with the full name.
 * cd changes the shared wd and wd_name pair that every later operation uses. The environment is a
 * ChainProperties whose HOME entry sets the target of "~".
 */
package oracle.aurora.server.tools.shell;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;

import oracle.aurora.jndi.ojds.OjdsBasedContext;
import oracle.aurora.jndi.ojds.OjdsNameParser;

//
// A WorkingDirectory is a context that maps relative names to
// absolute naming via its initial context and CWD.  Relative names
// are resolved against the working directory in the #transform method.
//

public class WorkingDirectoryImpl extends MessageTool implements WorkingDirectory {
    protected ChainProperties environment;
    /**
     * ic is the root naming context; wd is the context for the current directory and must always
     * match wd_name.
     */
    protected Context ic, wd;
    protected Name wd_name;

    static final OjdsNameParser PARSER = new OjdsNameParser(); 

    //
    // Constructors.
    //

    private WorkingDirectoryImpl() {}

    //
    // Create a WorkingDirectory instance in which the initial
    // context is <code>ic</code> and the default environment
    // is taken in the parameters.
    //

    public WorkingDirectoryImpl (Properties env, Context initialContext) throws NamingException
    { ic = initialContext;
      // Starting with wd equal to ic and wd_name at the root keeps the pair consistent before any
      // cd.
      wd = ic; // the initial context and the current directory are the same
      environment = new ChainProperties(env);
      wd_name = rootName(); // the working directory starts at the root
    }

    // 
    // Context methods.
    //

    @Override
    public Object addToEnvironment (String name, Object value) throws NamingException
    { 
	return null;
    }

    @Override
    public void bind (String name, Object obj) throws NamingException
    { bind(parse(name), obj); }

    @Override
    public void bind (Name name, Object obj) throws NamingException
    { name = transform(name);
      // When the name is under the current directory, only the part after wd_name is passed to wd.
      // For example, with wd_name a/b, a/b/c is bound as c in wd.
      if (name.startsWith(wd_name))
	wd.bind(name.getSuffix(wd_name.size()), obj);
      else ic.bind(name, obj);
    }

    //
    // Change the working directory.
    //
    // path The path.
    //

    @Override
    public void cd (String directory) throws NamingException
    { cd(parse(directory)); }

    //
    // Change the working directory.
    //
    // name The path.
    //

    @Override
    public void cd (Name name) throws NamingException
    {
      Name org = name;
      Object o = null;
      try
	{ if(name.size() == 0) return;
          o = lookup(name);
          try {
             // The read-rights check applies only to OjdsBasedContext objects; any other object
             // skips it. An object that is not a Context later fails the cast at the wd assignment
             // and is reported as NOT_A_DIRECTORY.
             OjdsBasedContext ctx = (OjdsBasedContext) o;
             if (!ctx.check_read_rights())
                 fail1("NO_PERMISSION", name.toString());
          } catch (ClassCastException ee) {} // skip if o is not an OjdsBasedContext
	  wd = (Context) o;
	  // transform still uses the old wd_name here, so a relative path is resolved from the
	  // directory being left. This must happen before wd_name is replaced.
	  wd_name = transform(name);
	}
      catch (javax.naming.NoPermissionException e)
          { fail1("NO_PERMISSION", name.toString()); }
      catch (NameNotFoundException e) 
      {fail1("NOT_FOUND", e.getMessage());}
      catch (NamingException e)
	{ fail2("NAMING_EXCEPTION", org.toString(), e.toString()); }
      catch (ClassCastException e) 
	{fail1("NOT_A_DIRECTORY", org.toString());}
    }

    @Override
    public void close() throws NamingException
    { 
    }

    @Override
    public String composeName (String name, String prefix)
      throws NamingException 
    { return ic.composeName(name, prefix); }

    @Override
    public Name composeName (Name name, Name prefix)
      throws NamingException 
    { return ic.composeName(name, prefix); }
  
    @Override
    public Context createSubcontext (String name) throws NamingException 
    { return createSubcontext(parse(name)); }

    @Override
    public Context createSubcontext (Name name) throws NamingException
    { name = transform(name);
      // Uses the same under-the-directory routing as bind.
      if (name.startsWith(wd_name))
	return wd.createSubcontext(name.getSuffix(wd_name.size()));
      else return ic.createSubcontext(name);
    }

    @Override
    public void destroySubcontext (String name) throws NamingException
    { destroySubcontext(parse(name)); }
    
    @Override
    public void destroySubcontext (Name name) throws NamingException
    { name = transform(name);
      if (name.startsWith(wd_name))
	wd.destroySubcontext(name.getSuffix(wd_name.size()));
      else ic.destroySubcontext(name);
    }

    @Override
    public Hashtable getEnvironment () throws NamingException
    { 
        // Returns the ChainProperties object itself, so changes to it affect home().
        return environment;
    }

    @Override
    public String getNameInNamespace () throws NamingException
    { return wd.getNameInNamespace(); }
  
    @Override
    public NameParser getNameParser (String name) throws NamingException
    { return PARSER; }
    
    @Override
    public NameParser getNameParser (Name name) throws NamingException
    { return PARSER; }
    
    //
    // Get the home directory.
    //

    @Override
    public Name home() throws NamingException
    { String home = environment.getProperty("HOME");
      // Without a HOME property, "~" resolves to the root.
      if (home == null) return rootName();
      else return parse(home);
    }

    //
    // Get the initial context.
    //

    @Override
    public Context ic()
    { return ic; }

    /**
     * An empty name is returned as it is; otherwise the result is a one-component name holding the
     * last component.
     */
    @Override
    public Name last (Name name)
    { if (name.size() == 0) return name;
      else return name.getSuffix(name.size() - 1);
    }

    @Override
    public Name lead (Name name)
    { if (name.size() == 0) return name;
      else return name.getPrefix(name.size() - 1);
    }

    @Override
    public NamingEnumeration list (String name) throws NamingException
    { return list(parse(name)); }

    @Override
    public NamingEnumeration list (Name name) throws NamingException
    { name = transform(name);
      if (name.startsWith(wd_name))
	return wd.list(name.getSuffix(wd_name.size()));
      else 
	return ic.list(name);
    }
    
    @Override
    public NamingEnumeration listBindings (String name) throws NamingException
    { return listBindings(parse(name)); }

    @Override
    public NamingEnumeration listBindings (Name name) throws NamingException
    { name = transform(name);
      if (name.startsWith(wd_name))
	return wd.listBindings(name.getSuffix(wd_name.size()));
      else 
	return ic.listBindings(name);
    }

    @Override
    public Object lookup (String name) throws NamingException
    { return lookup(parse(name)); }

    @Override
    public Object lookup (Name name) throws NamingException
    { name = transform(name);
      if (name.startsWith(wd_name))
	return wd.lookup(name.getSuffix(wd_name.size()));
      else 
	return ic.lookup(name);
    }

    @Override
    public Object lookupLink (String name) throws NamingException
    { return lookupLink(parse(name)); }

    @Override
    public Object lookupLink (Name name) throws NamingException
    { name = transform(name);
      if (name.startsWith(wd_name))
	return wd.lookupLink(name.getSuffix(wd_name.size()));
      else 
	return ic.lookupLink(name);
    }

    @Override
    public Context lookupParent (Name transform) throws NamingException
    { if (transform.size() == 1)
	return wd;
      else
	try
	  { return (Context) lookup(lead(transform)); }
      catch (ClassCastException e)
        { NamingException ex = new NotContextException("Parent not a Context: " + transform);
          ex.setRootCause(e);
          throw ex;
        }
    }

    //
    // Helper for the #transform method.
    //

    protected Name operate (Name name, String component) throws NamingException
    { if (component.equals(""))
        return name;
      if (component.equals("."))
        return name;
      // ".." drops the last component but never makes the name shorter than one component, so it
      // cannot climb above the top.
      if (component.equals(".."))
        return name.getPrefix(Math.max(1, name.size() - 1));
      // A component is parsed before being appended, and the name passed in is changed in place.
      // transform therefore works on a clone.
      name.addAll(parse(component));
      return name;
    }

    //
    // Parse a name, entry point for JNDI.
    //
    // @param nameString the name to parse.
    //

    @Override
    public Name parse (String nameString) throws NamingException
    { return PARSER.parse(nameString); }

    @Override
    public void rebind (String name, Object obj) throws NamingException
    { rebind(parse(name), obj); }

    @Override
    public void rebind (Name name, Object obj) throws NamingException
    { name = transform(name);
      if (name.startsWith(wd_name))
	wd.rebind(name.getSuffix(wd_name.size()), obj);
      ic.rebind(name, obj);
    }

    @Override
    public Object removeFromEnvironment (String key) throws NamingException
    { return environment.remove(key); }

    @Override
    public void rename (String oldname, String newname) throws NamingException
    { rename(parse(oldname), parse(newname)); }

    @Override
    public void rename (Name oldname, Name newname) throws NamingException
    { oldname = transform(oldname);
      newname = transform(newname);
      // The rename goes to wd only when both names lie under the current directory; otherwise both
      // full names go to the initial context.
      if (oldname.startsWith(wd_name) && newname.startsWith(wd_name))
	wd.rename(oldname.getSuffix(wd_name.size()), newname.getSuffix(wd_name.size()));
      else ic.rename(oldname, newname);
    }

    //
    // Get the root directory name.
    //

    @Override
    public Name rootName() throws NamingException
    { return parse("/");
    }

    //
    // Resolve a name against the working directory.
    //

    @Override
    public Name transform (Name transform) throws NamingException
    { return transform(wd_name, transform); }

    @Override
    public Name transform (Name source, Name transform) throws NamingException
    { if (transform.size() == 0 || source.size() == 0) 
	return source;
      
      //
      // an empty string as the first component indicates absolute name.
      // a "~" indicates that the path is anchored to the home directory.
      //
      
      if (transform.get(0).equals(""))
	{ source = rootName();
	  if (transform.size() == 1) return source;
	  transform = transform.getSuffix(1);
	}
      else if (transform.get(0).equals("~"))
	{ source = home();
	  if (transform.size() == 1) return source;
	  transform = transform.getSuffix(1);
	}
      
      // Copying keeps operate's in-place changes from altering wd_name or the caller's name.
      Name dir = (Name) source.clone();
      
      // Worked example: with source a/b and transform c/../d, the steps give a/b/c, then a/b, then
      // a/b/d.
      for (int i = 0; i < transform.size(); i++)
	{ String component = transform.get(i);
	  dir = operate(dir, component);
	}
      return dir;
    }  

    @Override
    public void unbind (String name) throws NamingException
    { unbind(parse(name)); }

    @Override
    public void unbind (Name name) throws NamingException
    { name = transform(name);
      if (name.startsWith(wd_name))
	wd.unbind(name.getSuffix(wd_name.size()));
      ic.unbind(name);
    }

    //
    // Get the working directory.
    //

    @Override
    public Context wd()
    { return wd; }

    //
    // Get the name of the working directory in which this
    // working directory is executing.
    //

    @Override
    public Name wd_name()
    { return wd_name; }
}
