/*
 * Prepares the VM and asks native code to save a loaded class. The private save takes an internal
 * class name, turns it into a dotted name and runs initSystem, which touches JDK, Oracle
 * character-set, locale and serialization code. It then loads the class and hands it to
 * save(Class), which checks a JServerPermission before calling native save0. The saving and
 * initing flags tell callers, through inSave and isIniting, whether a save or an initialization is
 * running; finally blocks always reset both. initSystem does its work at most once after it
 * completes.
 */
package oracle.aurora.vm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import oracle.OracleString;
import oracle.aurora.security.JServerPermission;
import oracle.gss.util.NLSLocale;
import oracle.i18n.text.OraMapTable;
import oracle.i18n.util.LocaleMapper;
import oracle.i18n.util.OraLocaleInfo;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;

public class HotLoader {
    private static boolean saving=false;

    private HotLoader (){}
    /**
     * Both slashes and the platform file separator become dots; for example, "a/b/C" becomes
     * "a.b.C". Any exception from loading or saving is printed and yields false, except
     * UnsupportedOperationException, which is rethrown wrapped in an Error.
     */
    private static boolean save (OracleString className,boolean onlyLocales) {
        try {
            saving=true;
            initSystem(onlyLocales);
            // now, save one class
            /* convert internal class name to external type name.
               i.e., "oracle/sysman/oem/oms/sv/session/SessionDB"
               to "oracle.sysman.oem.oms.sv.session.SessionDB"
            */
            String name = className.toString().replace('/','.').replace(File.separatorChar,'.');
            try {
                Class c=Class.forName(name);
                return save(c);
            } catch ( Exception e ) {
                e.printStackTrace();
                if ( e instanceof UnsupportedOperationException )
                    throw new Error( e );
            }
            return false;
        } finally {
            saving=false;
        }
    }
    /**
     * The permission check comes before the native call, so a caller without the "HotLoader"
     * permission never reaches save0.
     */
    public static boolean save (Class clazz) {
        JServerPermission.check("HotLoader");
        return save0 (clazz);
    }
    private static native boolean save0 (Class clazz);
    //
    private static boolean inited=false;
    private static boolean initing=false;
    public static boolean isIniting(){return initing;}
    /**
     * inited is set only at the end of the try block, so if an exception escapes, the next call
     * runs the whole sequence again. With onlyLocales set, each available locale gets its
     * calendar, collator, number and date formats built, and its data is passed to
     * CachedLocaleData.saveAll.
     */
    private static void initSystem(boolean onlyLocales) {
        if ( inited )
            return;
        try {
            initing=true;
            //---


            CharacterSet x=CHAR.DEFAULT_CHARSET;
            // The results here are discarded; these calls serve only to load and initialize the
            // classes involved before saving.
            HotLoader.class.getProtectionDomain();
            Package.getPackages();

            new Date().toString();
            BigInteger dummy_z=BigInteger.ZERO;
            BigDecimal dummy=BigDecimal.ZERO;

            Locale.getISOCountries();
            Locale.getISOLanguages();


            if ( onlyLocales ) {
                Locale[] allLocales=Locale.getAvailableLocales();
                for ( int i=0; i < allLocales.length; i++ ) {
                    Locale aLocale=allLocales[i];
                    Calendar.getInstance( aLocale );
                    Collator.getInstance( aLocale );
                    DecimalFormatSymbols dfs= new DecimalFormatSymbols( aLocale );
                    NumberFormat nf=NumberFormat.getInstance( aLocale );
                    DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, aLocale );

                    CachedLocaleData.saveAll( aLocale );
                }
            }
            initNLSLocale();

            initObjectStreamField();
            EnvironmentSpecific.initForHotLoading();
            inited=true;
        } finally {
            initing=false;
        }
    }
    /**
     * The returned values are discarded. The loop calls OraMapTable.getInstance for indices 1
     * through 19, which is nineteen calls.
     */
    private static void initNLSLocale(){
        NLSLocale nlsloc = NLSLocale.getInstance();
        nlsloc.getJavaLanguage(""); // Language
        nlsloc.getJavaTerritory(""); // Territory
        nlsloc.enumNLSLocales(); // nls-Locales
        nlsloc.enumJavaLocales(); // java-Locales
        nlsloc.enumNLSCharsets(); // nls-Charsets
        nlsloc.enumJavaCharsets(); // java-Charsets
        nlsloc.getNLSLanguage(Locale.getDefault());
        nlsloc.getNLSLanguage(""); // Language
        nlsloc.getNLSTerritory(""); // Territory
        nlsloc.enumIANACharsets();
        for (int i=1;i<20 ;i++ ) // cacheMapTable
            OraMapTable.getInstance(i);
        LocaleMapper.isSupersetOf(1, 1); // LocaleMapper.isSuperset
        OraLocaleInfo.getAvailableCurrencies();
    }

    /**
     * Writes a Loser to an in-memory stream and reads it back, which runs both the
     * serialPersistentFields path and the readFields/GetField path. Exceptions are printed, not
     * thrown.
     */
    public static void initObjectStreamField(){
        Loser loser= new Loser();
        try{
            ByteArrayOutputStream ostream= new ByteArrayOutputStream();
            ObjectOutputStream objos= new ObjectOutputStream( ostream );
            objos.writeObject( loser );
            objos.flush();
            ByteArrayInputStream istream= new ByteArrayInputStream( ostream.toByteArray() );
            ObjectInputStream objis= new ObjectInputStream( istream );
            Object copy= objis.readObject();

        } catch ( Exception e ){ e.printStackTrace();}
    }
    /**
     * The one field is declared through serialPersistentFields, and readObject reads it through
     * GetField and then drops it, so that the serialization round trip has a field to handle.
     */
    private static class Loser implements Serializable{
        String loserString = "loser string"; // must serialize some field
        private void readObject(ObjectInputStream is)
            throws IOException, ClassNotFoundException
        {
            ObjectInputStream.GetField getValue= is.readFields();
            Object nullValue= getValue.get( "loserString", null );
        }
        private static final java.io.ObjectStreamField[] serialPersistentFields= {
            new ObjectStreamField( "loserString", java.lang.String.class )
        } ;
    }
    public static boolean inSave() {return saving;}
}
