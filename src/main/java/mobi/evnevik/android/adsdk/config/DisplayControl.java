/*
 * Holds four on/off switches for the ad formats. They default to false and are set by ConfigParser
 * from the adstat section, where only the text "1" means true. AdConfig owns one instance and
 * returns it from getDisplayControl.
 */
package mobi.evnevik.android.adsdk.config;

/**
 * Description of client ads publish module.
 */
public final class DisplayControl {

    public boolean openEnabled;
    public boolean bannerEnabled;
    public boolean moreEnabled;
    public boolean quitEnabled;

    @Override
    public final String toString() {
        StringBuffer info = new StringBuffer();
        info.append("open: ").append(openEnabled).append("\n");
        info.append("banner: ").append(bannerEnabled).append("\n");
        info.append("more: ").append(moreEnabled).append("\n");
        info.append("quit: ").append(quitEnabled).append("\n");
        return info.toString();
    }
}
