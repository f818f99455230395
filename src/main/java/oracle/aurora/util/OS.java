package oracle.aurora.util;

/**
 * Determines the OS on which we are running, and provides
 * simple inquiries returning boolean values.
 *
 */

public class OS {
    public static final int UNINITIALIZED       = -1;
    public static final int UNKNOWN             = 0;
    public static final int JAVAOS              = 1;
    public static final int SUNOS               = 2;
    public static final int WIN95               = 3;
    public static final int WINNT               = 4;
    public static final int MACOS               = 5;
    public static final int LINUX               = 6;

    /**
     * The OS is detected once, on the first query. UNINITIALIZED is what triggers reset.
     */
    static int os = UNINITIALIZED;
    static String osName = "";

    /**
     * Returns the OS we are presently running on.
     * @return a value for OS 
     */
    public static int getOS() {
        if (os == UNINITIALIZED)
             reset();

        return os;
    }

    /**
     * Returns the OS name.
     * @return a OS name 
     */
    public static String getOSName() {
        if (os == UNINITIALIZED)
             reset();

        return osName;
    }

    /**
     * Returns whether we are running on JavaOS.
     * @return true if we are running on JavaOS.
     */
    public static boolean isJavaOS() {
        if (os == UNINITIALIZED)
             reset();

        return os == JAVAOS;
    }

    /**
     * Returns whether we are running on Linux
     * @return true if we are running on Linux
     */
    public static boolean isLinux() {
        if (os == UNINITIALIZED)
             reset();

        return os == LINUX;
    }

    /**
     * Returns whether we are running on Mac OS
     */
    public static boolean isMacOS() {
        if (os == UNINITIALIZED)
             reset();

        return os == MACOS;
    }

    /**
     * Returns whether we are running on SunOS
     * @return true if we are running on SunOS
     */
    public static boolean isSunOS() {
        if (os == UNINITIALIZED)
             reset();

        return os == SUNOS;
    }

    /**
     * Returns whether we are running on a UNIX OS.
     * @return true is the answer is what you think it should be
     */
    public static boolean isUnix() {
        if (os == UNINITIALIZED) 
            reset();
	// UNKNOWN, JAVAOS, SUNOS and LINUX all count as Unix here.
	if (os == WIN95 || os == WINNT || os == MACOS) 
	    return false;

        // unknown systems are treated as Unix
	return true;
    }

    /**
     * Returns whether we are running on Win95.
     * @return true is the answer is what you think it should be
     */
    public static boolean isWin95() {
        if (os == UNINITIALIZED) 
            reset();

        return os == WIN95;
    }

    /**
     * Returns whether we are running on Windows
     * @return true is the answer is what you think it should be
     */
    public static boolean isWindows() {
        if (os == UNINITIALIZED) 
            reset();

        return os == WIN95 || os == WINNT;
    }

    /**
     * Returns whether we are running on WinNT.
     * @return true is the answer is what you think it should be
     */
    public static boolean isWinNT() {
        if (os == UNINITIALIZED) 
            reset();

        return os == WINNT;
    }

    public static void reset() {
        try {
	    // If the property cannot be read, osName keeps its earlier value, which is "" at first,
	    // and the chain below then decides os.
	    osName = System.getProperty("os.name", "Unknown");
        } catch (SecurityException se) {
	    os = UNKNOWN;
        }

	// Names are matched exactly, ignoring case. Values such as "Windows 10" or "Mac OS X" fall
	// through to UNKNOWN.
	if (osName.equalsIgnoreCase("JavaOS")) 
	    os = JAVAOS;
	else if (osName.equalsIgnoreCase("Solaris")) {
	    // "Solaris" is reported as "SunOS", so both spellings give the same osName.
	    os = SUNOS;
	    // canonicalise
	    osName = "SunOS";
	} else if (osName.equalsIgnoreCase("SunOS")) 
	    os = SUNOS;
	else if (osName.equalsIgnoreCase("Windows 95")) 
	    os = WIN95;
	else if (osName.equalsIgnoreCase("Windows NT")) 
	    os = WINNT;
	else if (osName.equalsIgnoreCase("MacOS")) 
	    os = MACOS;
	else if (osName.equalsIgnoreCase("Linux")) 
	    os = LINUX;
	else 
	    os = UNKNOWN;
    }
}
