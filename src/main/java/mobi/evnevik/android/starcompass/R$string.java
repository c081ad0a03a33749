package mobi.evnevik.android.starcompass;

/**
 * Ids from the compiled resource table. They must stay in step with the built resources.
 */
public final class R$string {
    public static final int EVNEVIK_AD_SDK_ID=2131165222;
    public static final int EVNEVIK_APP_LANG_DEF=2131165223;
    public static final int EVNEVIK_CHANNEL=2131165221;
    public static final int app_name=2131165193;
}
