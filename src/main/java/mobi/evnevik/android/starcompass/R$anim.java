package mobi.evnevik.android.starcompass;

/**
 * Ids from the compiled resource table. They must stay in step with the built resources.
 */
public final class R$anim {
    public static final int opendlg_in=2130968576;
    public static final int opendlg_out=2130968577;
}
