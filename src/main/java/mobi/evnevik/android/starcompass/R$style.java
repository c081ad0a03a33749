package mobi.evnevik.android.starcompass;

/**
 * Ids from the compiled resource table. They must stay in step with the built resources.
 */
public final class R$style {
    public static final int OpenDialog=2131230721;
    public static final int open_dlg_anim=2131230722;
}
