/*
 * Holds the ad configuration that ConfigParser builds from XML: request id and date, URL pieces,
 * display flags, banner platform, and the AdSlot arrays for each ad type. The URL pieces are
 * StringBuffers that only grow through the append methods, so text that SAX delivers in several
 * chunks joins into one value. Mappings are stored under a type key; "open" and "banner" are the
 * keys the parser writes and toString reads.
 */
package mobi.evnevik.android.adsdk.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Configure data class.
 * 
 * <p>
 * The implement use a HashMap to store the mapping values.
 */
public final class AdConfig {

    private String rid;
    private String adReqDate;
    /**
     * Nothing here clears these buffers, so appending to the same AdConfig twice concatenates both
     * values.
     */
    private StringBuffer downloadUrl = new StringBuffer();
    private StringBuffer openUrl = new StringBuffer();
    private StringBuffer uri = new StringBuffer();
    private DisplayControl displayControl = new DisplayControl();
    private String bannerPlatform;
    /**
     * A raw map from type string to AdSlot[]. putMappings replaces any earlier array stored under
     * the same key.
     */
    private Map adIdMappings = new HashMap(4);
    
    public final String getRid() {
        return rid;
    }

    public final void setRid(String rid) {
        this.rid = rid;
    }
    
    public final void putMappings(String mode, AdSlot[] adSlots) {
        adIdMappings.put(mode, adSlots);
    }
    
    public final String getDownloadUrl() {
        return downloadUrl.toString();
    }

    public final void appendDownloadUrl(String url) {
        this.downloadUrl.append(url);
    }
    
    public final String getOpenUrl() {
        return openUrl.toString();
    }
    
    public final void appendOpenUrl(String url) {
        this.openUrl.append(url);
    }

    public final String getUri() {
        return uri.toString();
    }

    public final void appendUri(String uri) {
        this.uri.append(uri);
    }

    public final String getAdReqDate() {
        return adReqDate;
    }
    
    public final void setAdReqDate(String adReqDate) {
        this.adReqDate = adReqDate;
    }
    
    public final DisplayControl getDisplayControl() {
        return displayControl;
    }

    /**
     * <b>NOTE</b>: Returns null if no mapping was stored for the type.
     */
    public final AdSlot[] getMappings(String type) {
        // The cast is to AdSlot[] because only putMappings writes to the map.
        return (AdSlot[]) adIdMappings.get(type);
    }

    public final String getBannerPlatform() {
        return bannerPlatform;
    }

    public final void setBannerPlatform(String bannerPlatform) {
        this.bannerPlatform = bannerPlatform;
    }

    /**
     * Only the "open" and "banner" mappings are printed, and openUrl is not printed.
     * Arrays.toString prints "null" for a missing mapping.
     */
    @Override
    public final String toString() {
        StringBuffer info = new StringBuffer();
        info.append("rid: ").append(rid).append("\n");
        info.append("url: ").append(downloadUrl.toString()).append("\n");
        info.append("uri: ").append(uri.toString()).append("\n");
        info.append("display control: \n").append(displayControl.toString()).append("\n");
        info.append("banner platform: ").append(bannerPlatform).append("\n");
        info.append("adid mappings(open): \n").append(Arrays.toString((AdSlot[])adIdMappings.get("open"))).append("\n");
        info.append("adid mappings(banner): \n").append(Arrays.toString((AdSlot[])adIdMappings.get("banner")));
        return info.toString();
    }
}
