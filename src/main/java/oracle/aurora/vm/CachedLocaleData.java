package oracle.aurora.vm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public final class CachedLocaleData implements CachedLocales {

    // state
    private String name;
    private CLDSharedID sharedID;

    /**
     * The caller's class gives both the table key name and the ownerID, so getCallerClass must
     * identify the class that invoked this constructor.
     */
    public CachedLocaleData() {
        // Add class name and ownerID in constructor
        Class cl = getCallerClass();
        name = cl.getName();
        int ownerID = EnvironmentSpecific.ownerID(cl);
        // intern makes all instances with equal ownerID and prefix share one CLDSharedID, which
        // lets get and put compare by reference first.
        sharedID = new CLDSharedID(ownerID).intern(allSharedIDs);
    }

    public CachedLocaleData(String prefix) {
        // Add class name and ownerID in constructor
        Class cl = getCallerClass();
        name = cl.getName();
        int ownerID = EnvironmentSpecific.ownerID(cl);
        sharedID = new CLDSharedID(ownerID, prefix).intern(allSharedIDs);
    }

    /**
     * The name is given explicitly; only the ownerID still comes from the caller's class.
     */
    public CachedLocaleData(String prefix, String name) {
        Class cl = getCallerClass();
        this.name = name;

        int ownerID = EnvironmentSpecific.ownerID(cl);
        sharedID = new CLDSharedID(ownerID, prefix).intern(allSharedIDs);
    }

    private static Hashtable cachedLocaleHashtables = new Hashtable(3);
    private static Hashtable allSharedIDs = new Hashtable();

    // helper functions
    private Hashtable getLocaleHashtable(Locale loc, boolean create) {
        // On success the locale, shared id and table go into the static one-entry cache that get
        // and put test first.
        Hashtable hash = sharedID.getRoot(loc, create, cachedLocaleHashtables);
        if (hash != null) {
            cachedLocale = loc;
            cachedSharedID = sharedID;
            cachedLocaleObjects = hash;
        }
        return hash;
    }

    // These make up the rest of the CachedLocales interface.
    // The last locale, shared id and table looked up are cached on the class
    // itself.
    private static Locale cachedLocale;
    private static CLDSharedID cachedSharedID;
    private static Hashtable cachedLocaleObjects;

    /**
     * Returns null when no table exists; asking never creates one.
     */
    public Object get(Locale loc) {
        // first check for cached Hashtable, else getLocaleHashtable.
        Hashtable hash = ((loc == cachedLocale || loc.equals(cachedLocale)) &&
                (sharedID == cachedSharedID || sharedID.fastEquals(cachedSharedID))) ? cachedLocaleObjects
                        : getLocaleHashtable(loc, false);
        return ((hash == null) ? null : hash.get(name));
    }

    /**
     * Creates the table for this locale and owner if needed, so hash below is not null.
     */
    public Object put(Locale loc, Object obj) {
        // first check for cached Hashtable, else getLocaleHashtable.
        Hashtable hash = ((loc == cachedLocale || loc.equals(cachedLocale)) &&
                (sharedID == cachedSharedID || sharedID.fastEquals(cachedSharedID))) ? cachedLocaleObjects
                        : getLocaleHashtable(loc, true);
        // Replaces any earlier value stored under this name and returns it.
        Object re = hash.put(name, obj);
        // The table is not saved here; saveAll writes it to shared data.
        return re;
    }

    private static void clearCache() {
        cachedLocale = null;
        cachedSharedID = null;
        cachedLocaleObjects = null;
    }

    // The following are not part of the CachedLocales interface. They allow for
    // disruptive changes in the shared data.

    public static boolean saveAll(Locale loc) {
        boolean success = true;
        for (Enumeration keys = allSharedIDs.keys(); keys.hasMoreElements();) {
            CLDSharedID key = (CLDSharedID) keys.nextElement();
            if (!key.save(loc, cachedLocaleHashtables))
                success = false;
        }
        clearCache();
        return success;
    }

    /**
     * Deletes loc's shared data for every shared id and clears the one-entry cache; false if any
     * removal failed.
     */
    public static boolean removeAll(Locale loc) {
        boolean success = true;
        for (Enumeration keys = allSharedIDs.keys(); keys.hasMoreElements();) {
            CLDSharedID key = (CLDSharedID) keys.nextElement();
            if (!key.remove(loc, cachedLocaleHashtables))
                success = false;
        }
        clearCache();
        return success;
    }

    static native Class getCallerClass();

    // private classes

    /* Assumes invariant that a CLDSharedID is constant during its lifetime. */
    // It encapsulates generating LocaleData_<prefix>_<lang>_<country>_<variant>
    private static class CLDSharedID {
        // state
        String prefix;
        int ownerID;

        // constructor
        CLDSharedID(int ownerID, String prefix) {
            this.ownerID = ownerID;
            this.prefix = prefix;
        }

        // second constructor, without prefix
        CLDSharedID(int ownerID) {
            this.ownerID = ownerID;
        }

        // hash code is derived from ownerID and prefix
        public int hashCode() {
            // With no prefix the hash is just ownerID; ownerID 5 with prefix "a" gives
            // "a".hashCode() ^ 5 = 97 ^ 5 = 100.
            return ((prefix == null) ? ownerID : prefix.hashCode() ^ ownerID);
        }

        // compare first on pointers, then on string contents.
        public boolean fastEquals(CLDSharedID obj) {
            if (this == obj)
                return true;
            if (ownerID != obj.ownerID)
                return false;
            // A missing prefix equals only another missing prefix.
            if (prefix == null && obj.prefix == null)
                return true;
            if (prefix == null || obj.prefix == null)
                return false;
            return prefix.equals(obj.prefix);
        }

        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof CLDSharedID) {
                return fastEquals((CLDSharedID) obj);
            } else
                return false;
        }

        /**
         * Returns the stored equal instance, or adds this one; tab maps each id to itself.
         */
        public CLDSharedID intern(Hashtable tab) {
            Object entry = tab.get(this);
            if (entry != null) {
                return ((CLDSharedID) entry);
            } else {
                tab.put(this, this);
                return this;
            }
        }

        public Hashtable getRoot(Locale loc, boolean create, Hashtable cache) {
            return new CLDKey(this, loc).getRoot(create, cache);
        }

        public boolean save(Locale loc, Hashtable cache) {
            return new CLDKey(this, loc).save(cache);
        }

        public boolean remove(Locale loc, Hashtable cache) {
            return new CLDKey(this, loc).remove(cache);
        }

        private static class CLDKey {
            // state
            CLDSharedID sharedID;
            Locale loc;

            // constructor
            CLDKey(CLDSharedID sharedID, Locale loc) {
                this.sharedID = sharedID;
                this.loc = loc;
            }

            // equality and hashcode -- invariant dependent on Locale name
            public int hashCode() {
                return (sharedID.hashCode() ^ loc.hashCode());
            }

            public boolean equals(Object obj) {
                if (this == obj)
                    return true;
                if (!(obj instanceof CLDKey))
                    return false;
                CLDKey other = (CLDKey) obj;
                if (!sharedID.fastEquals(other.sharedID))
                    return false;
                return (loc.equals(other.loc));
            }

            // helper functions
            private String sharedDataName(Locale loc) {
                // With prefix "p" and locale en_US the name is LocaleData_p_en_US; with no prefix,
                // LocaleData_en_US.
                String prefix = (sharedID.prefix == null) ? "" : sharedID.prefix + "_";
                return "LocaleData_" + prefix + loc.toString();
            }

            // "create" specifies whether a new table is made when none is
            // cached or found in shared data
            public Hashtable getRoot(boolean create, Hashtable cache) {
                Hashtable hash = (Hashtable) cache.get(this);
                if (hash == null) {
                    // Shared data is not read while HotLoader is initialising, so only an
                    // in-memory table can be returned then.
                    if (!HotLoader.isIniting()) {
                        hash = EnvironmentSpecific.CLDKeyGetRoot(sharedDataName(loc), sharedID.ownerID);
                    }
                    if (hash == null && create)
                        hash = new Hashtable(7); // first use
                    if (hash != null)
                        cache.put(this, hash); // store whatever came back
                }
                return hash;
            }

            public boolean save(Hashtable cache) {
                boolean success = true;
                Hashtable hash = (Hashtable) cache.get(this);
                if (hash != null) {
                    success = EnvironmentSpecific.CLDKeySave(sharedDataName(loc), sharedID.ownerID, hash);
                    // A table leaves the cache only after a successful save, so a failed save
                    // keeps it for a retry.
                    if (success)
                        cache.remove(this);
                }
                return success;
            }

            public boolean remove(Hashtable cache) {
                boolean success = EnvironmentSpecific.CLDKeyRemove(sharedDataName(loc), sharedID.ownerID);
                if (success) {
                    cache.remove(this);
                }
                return success;
            }
        }
    }
}
