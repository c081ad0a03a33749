package mobi.evnevik.android.adsdk.request;

/**
 * 请求所属的广告类型
 */
public enum AdType {
    AD_TYPE_ACQUIRE_DATA,
    AD_TYPE_OPEN,
    AD_TYPE_BANNER,
    AD_TYPE_EXCEPTION
}
