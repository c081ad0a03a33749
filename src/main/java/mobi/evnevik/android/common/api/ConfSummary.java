/*
 * Result of buildSummary: file count, largest period, and the XML.
 */
package mobi.evnevik.android.common.api;

public final class ConfSummary {

    public int count;
    public int period;
    public String xml;
}
