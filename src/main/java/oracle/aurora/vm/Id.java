/*
 * An identity with a number, a name and groups, which can also look up classes.
 */
package oracle.aurora.vm;

public interface Id {
	
    public long getNumber();
    public String getName();
    public Id[] getGroups();

    public Class lookupClass(String name) throws ClassNotFoundException;

    public boolean inGroup(Id group);
}
