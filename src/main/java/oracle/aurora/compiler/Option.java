package oracle.aurora.compiler;

/** A compiler option, such as "encoding", as held in an OptionTable.
  * A unique option keeps one value per level; an inherited one applies to
  * the classes and packages nested in its level.
  */
public class Option {
    public String id;
    public String defaultValue;
    public String separator;
    public boolean unique;
    public boolean inherited;

    /**
     * Values are stored as given; nothing here checks them or rejects null.
     */
    public Option(String id, String defaultValue, String separator,
		  boolean unique, boolean inherited) {
	this.id = id;
	this.defaultValue = defaultValue;
	this.separator = separator;
	this.unique = unique;
	this.inherited = inherited;
    }
}
