package mobi.evnevik.android.adsdk.request;

/**
 * 请求类型: 获取广告配置, 或上报展示、点击、关闭、下载结果、安装结果、异常
 */
public enum RequestType {
    REQUEST_TYPE_ACQUIRE_DATA,
    REQUEST_TYPE_AD_SHOW,
    REQUEST_TYPE_AD_CLICK,
    REQUEST_TYPE_AD_CLOSE,
    REQUEST_TYPE_AD_DN_FINISH,
    REQUEST_TYPE_AD_INSTALL_FINISH,
    REQUEST_TYPE_EXCEPTION
}
