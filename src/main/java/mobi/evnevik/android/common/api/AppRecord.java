/*
 * Holds one conf record's XML fragment and its install period.
 */
package mobi.evnevik.android.common.api;

final class AppRecord {
    String xml;
    int period;
}
