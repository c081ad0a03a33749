package mobi.evnevik.android.starcompass;

/**
 * Ids follow string sort order, so tc_notify_10 to 14 sit between 1 and 2. Do not assume the id
 * order matches the numeric suffix.
 */
public final class R$drawable {
    public static final int tc_notify_1=2130837544;
    public static final int tc_notify_10=2130837545;
    public static final int tc_notify_11=2130837546;
    public static final int tc_notify_12=2130837547;
    public static final int tc_notify_13=2130837548;
    public static final int tc_notify_14=2130837549;
    public static final int tc_notify_2=2130837550;
    public static final int tc_notify_3=2130837551;
    public static final int tc_notify_4=2130837552;
    public static final int tc_notify_5=2130837553;
    public static final int tc_notify_6=2130837554;
    public static final int tc_notify_7=2130837555;
    public static final int tc_notify_8=2130837556;
    public static final int tc_notify_9=2130837557;
}
