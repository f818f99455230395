/*
 * Declares an empty package-private interface with no members.
 */
package oracle.aurora.util;

interface Bar {
}
