package mobi.evnevik.android.adsdk.config;

/**
 * What the open ad dialog shows for one ad slot, and what its buttons act on.
 */
public final class AdDialogData {
    public String tongId;
    public String adId;
    public String urlId;
    public String openMode;
    /** The app's name: the dialog's title, the download toast, the market link, the task name. */
    public String appName;
    public String size;
    /** Asset name, without ".jpg", of the app's icon. */
    public String iconName;
    /** The one-line tagline on the dialog's name line. */
    public String label;
    public String description;
    public String packageName;
}
