/*
 * Turns class-file type descriptor strings into XType objects and back into strings. make caches
 * one parsed result per descriptor, while Parser walks the string with a cursor and dispatches on
 * each leading character. Class names go through makeClass, which asks the XFinder once per name
 * and caches the answer. A name the finder cannot resolve becomes an unbound XClass that knows
 * only its name. toSignature rebuilds the descriptor text from any XType tree.
 */
package oracle.aurora.util.xclass;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** This class contains code for parsing type signatures found in 
 * class files.
 */

public class Signature 
{
  /**
   * Never null after construction: a null argument is replaced by a finder that always throws, so
   * every class becomes unbound.
   */
  private XFinder finder;
  /**
   * Maps a descriptor to its parsed XType. A failed parse throws before put, so nothing is cached
   * for bad input.
   */
  private Map typeCache = new HashMap();
  /**
   * Maps class names to XClass, including unbound results, so each name is looked up at most once.
   */
  private Map classCache = new HashMap();

  
  public Signature(XFinder f) 
   { if (f == null) 
       {f = new XFinder(){
          public XClass find(String s) throws ClassNotFoundException
	   { throw new ClassNotFoundException(s); 
	   }
        };
      }
     finder = f;
   }

  /**
   * For example, make("I") returns a primitive with typecode 'I', and a second make("I") returns
   * that same instance.
   */
  public XType make(String s) throws BadlyFormedException
   { XType type = (XType)typeCache.get(s);
     if (type == null) 
       { Parser p = new Parser(s); 
         type = p.parse(); 
         typeCache.put(s, type);
       }
     return type;
   }

  /**   Make the class with the given name.
   */
  public XClass makeClass(String s)
   { XClass xclass = (XClass)classCache.get(s);
     if (xclass == null)
       { try { xclass = finder.find(s); }
         catch (ClassNotFoundException e)
           { xclass = mkUnbound(s);}
         // The unbound result is cached too, so a class the finder missed is not retried later.
         classCache.put(s, xclass);
       }
     return xclass;
   }

  /**
   * Every accessor except name throws NotKnownException. The equals and hashCode inherited from
   * XClass.Abstract call domain(), so they throw as well.
   */
  XClass mkUnbound(String finalName)    
    {   XClass xclass = new XClass.Abstract() {
	  public String name() { return finalName; }
          public int modifiers() { NYI(); return 0; }
          public XConstants constants() { NYI(); return null; }
          public XMethods methods() { NYI(); return null; }
          public XFields fields() { NYI(); return null; }
          public XClasses interfaces() { NYI(); return null; }
          public XAttributes attributes() { NYI(); return null; }
          public XAttributes envAttributes() { NYI(); return null; }
          public XFinder finder() { NYI(); return null; }
          public Object domain() { NYI(); return null; }
          public XClass superClass() { NYI(); return null; }
          public XClasses nestedClasses() { NYI(); return null; }
          public XClass outerClass() { NYI(); return null; }
          void NYI() { throw new NotKnownException("class " + name() + " was not found "); }
        };
      return xclass;
    }

  
  /** Parser
   */

  class Parser 
   { final String descriptor;
     /**
      * Index of the next unread character; each parse method advances it past what it consumed.
      */
     int next;

     Parser(String s)
       {descriptor = s; }

     XType parse() throws BadlyFormedException
       { XType type = parseOne(); 
         if (!atEnd()) throwBad("there are trailing characters"); 
         return type;
       }

     XType parseOne() throws BadlyFormedException
       { XType type;
         // Any character other than '(', 'L' or '[' is taken as a one-character primitive
         // typecode.
         switch (descriptor.charAt(next))
           { case '(':
                 type = parseMethod(); break;
             case 'L':
                 type = parseClass(); break;
             case '[':
                 type = parseArray(); break;
             default:
                 type = parsePrimitive(); break;
           }
         return type;
       }

     XType parseClass() throws BadlyFormedException 
       { int semi = descriptor.indexOf(';',next);
         if (semi < 0) throwBad("Class name does not end in ';'"); 
         // For "Ljava/lang/String;", semi is 17, the name is "java/lang/String" with slashes kept,
         // and next becomes 18.
         String className = descriptor.substring(next+1,semi);
         XType xclass = makeClass(className);
         next = semi+1;
         return xclass;
       }

     XType parseArray() throws BadlyFormedException
       { int dim = 0; 
         final int beg = next;
	 // Consecutive brackets become one array type with a dimension count. For "[[I", dim is 2, the
	 // element is I, and the signature slice is "[[I".
	 while (descriptor.charAt(next) == '[' && ! atEnd()){dim++; next++;}
         final int finalDim = dim;
         final XType elem = parseOne(); 
         final int end = next;
         XType type = new XType.Abstract() {
                          public int kind() { return XKinds.TYPE_ARRAY; } 
                          public int dim() { return finalDim; }
                          public XType elementType() { return elem; }
                          public char typecode() { return '['; }
                          public String signature()
                            { return descriptor.substring(beg, end); }
  		        };
         return type; 
       }

     XType parseMethod() throws BadlyFormedException
       { final int beg = next; next ++;         
         Vector params = new Vector(); 
         while (! atEnd() && descriptor.charAt(next) != ')')
           { XType param = parseOne(); 
             // A method type is rejected as a parameter.
             if (param.kind() == XKinds.TYPE_METHOD) throwBad("nested '('");
             params.add(param); 
           }
         // "[" at the end of the input and an empty string still end with
         // StringIndexOutOfBoundsException, not a BadlyFormedException.
         if (atEnd()) throwBad("unterminated '(' ");
         // Skips the ')' so that the return type is parsed next.
         next++;        
         final XType rType = parseOne(); 
         final XType[] paramTypes = new XType[params.size()]; 
         params.toArray(paramTypes); 
         final int end = next;
         XType type = new XType.Abstract() {
                          public int kind() { return XKinds.TYPE_METHOD; } 
                          public XType returnType() { return rType; }
                          public XType[] parameterTypes() { return paramTypes; }
                          public char typecode() { return '('; }
                          public XAttributes attributes()
                            { return XAttributes.Abstract.none(null); }
                          public String signature()
                            { return descriptor.substring(beg, end); }
                        };
         return type;
       }

     /**
      * Consumes exactly one character, so "Z" yields typecode 'Z' and signature "Z".
      */
     XType parsePrimitive() throws BadlyFormedException
       { final int beg = next; 
         final char tc = descriptor.charAt(next); 
         next++;         
         XType type = new XType.Abstract() {
                          public int kind() { return XKinds.TYPE_PRIMITIVE; }
                          public char typecode() { return tc; }
                          public String signature() 
                            { return descriptor.substring(beg, beg+1); }
                        };
         return type;
       }

     boolean atEnd()
       { return next >= descriptor.length(); }

     /**
      * Always throws, so callers can use it as a statement that ends the parse.
      */
     void throwBad(String s) throws BadlyFormedException
       { throw new BadlyFormedException(descriptor, s); }

   }

  // Bad things

  public static class BadlyFormedException extends Exception 
   { BadlyFormedException(String descriptor, String why) 
       { super("signature " + descriptor + " is badly formed because " + why); 
       }
   }

  /*--------------------------------------------------------*\
    Procedures for producing the signature of a type
  \*--------------------------------------------------------*/
  
  public static String toSignature(XType xtype)
    { StringBuffer buf = new StringBuffer(); 
      // Static, so it needs no Signature instance or finder.
      toSignature(xtype,buf); 
      return buf.toString();
    }

  /**
   * Inverse of Parser: a class of dimension-2 int arrays comes out as "[[I", and a method comes
   * out as its parameter signatures in parentheses followed by the return signature.
   */
  static void toSignature(XType t, StringBuffer buf)
    { switch (t.kind())
        { case XKinds.TYPE_CLASS:
              buf.append('L').append(t.toClass().name()).append(';');
              break;
          case XKinds.TYPE_ARRAY:
              for (int x = 0; x < t.dim(); x++) { buf.append('['); }
              toSignature(t.elementType(),buf); 
              break;
          case XKinds.TYPE_METHOD:
              { buf.append('(');              
                XType[] params = t.parameterTypes(); 
                for (int x = 0; x < params.length;x++)
                  { toSignature(params[x],buf); }
                buf.append(')');
                toSignature(t.returnType(),buf);
              }
              break; 
          default:
              buf.append(t.typecode()); break;        
        }
    }

 /*--------------------------------------------------------*\
   Test driver
 \*--------------------------------------------------------*/

 public static void test_main(String[] argv)
  { Signature s = new Signature(null); 
    // The null finder leaves every class unbound, but round-tripping still works because
    // toSignature only needs the class name.
    try { XType t = s.make(argv[0]); 
          System.out.println("type: " + toSignature(t));
        }
    catch (BadlyFormedException bex) {bex.printStackTrace();}
  }

}
