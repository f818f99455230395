package oracle.aurora.rdbms;

import oracle.i18n.text.OraMapTable;

/**
 * Holder for static state, separate from EnvironmentSpecificImpl.
 */
class EnvironmentSpecificImplReadOnly {

    // Set to trigger the error for non-standard security properties
  static boolean perhapsNonStandardProps = false;

  final static OraMapTable dummyOraMapTable = new OraMapTable();
  
}
