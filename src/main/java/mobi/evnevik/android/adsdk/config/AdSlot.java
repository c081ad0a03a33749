/*
 * Holds one ad entry, filled by ConfigParser.parseMappings from a "tongId,adId,urlId,openMode"
 * group. weight starts at 0, and the parser shown never sets it.
 */
package mobi.evnevik.android.adsdk.config;

/**
 * Encapsulate the attributes of an ad.
 */
public final class AdSlot {

    public int weight = 0;
    public String tongId;
    public String adId;
    // url ad identifier
    public String urlId;
    // open mode
    public String openMode;

    @Override
    public final String toString() {
        StringBuffer info = new StringBuffer();
        // The trailing newline makes each slot end its own line when AdConfig.toString prints an
        // array through Arrays.toString.
        info.append("(tongid: ").append(tongId).append(", ")
            .append("adid: ").append(adId).append(", ")
            .append("urlid: ").append(urlId).append(", ")
            .append("openmode: ").append(openMode).append(")").append("\n");
        return info.toString();
    }
}
