package mobi.evnevik.android.adsdk.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mobi.evnevik.android.adsdk.config.ConfigParser;
import mobi.evnevik.android.common.api.HttpHelper;
import mobi.evnevik.android.common.api.LinkIntents;

import org.apache.http.message.BasicNameValuePair;

/**
 * 广告请求线程: 获取广告配置, 或上报一次广告事件.
 * <p>
 * 获取配置时先把已安装的包名发给handler(64003), 再把配置(64001)或错误(64002)发给handler;
 * 上报请求丢弃服务器的应答.
 */
public final class AdRequestThread extends Thread {
    private final Context context;
    private final AdType adType;
    private final RequestType requestType;
    private final Handler handler;
    private final List values = new ArrayList();

    public AdRequestThread(final Context context, final AdType adType,
            final RequestType requestType, final Handler handler) {
        this.context = context;
        this.adType = adType;
        this.requestType = requestType;
        this.handler = handler;
    }

    /**
     * 上报的值, 为null的不发送
     * @param time 秒数
     * @param chid 广告id
     * @param tvcid 广告id
     * @param rid 配置的r_id
     * @param adReqDate 配置的请求时间
     * @param result 下载结果
     * @param action banner的关闭方式(exit, back)
     * @return this
     */
    public final AdRequestThread setRequestParams(final String time, final String chid,
            final String tvcid, final String rid, final String adReqDate, final String result,
            final String action) {
        addValue("t", time);
        addValue("chid", chid);
        addValue("tvcid", tvcid);
        addValue("r_id", rid);
        addValue("ad_req_dt", adReqDate);
        addValue("result", result);
        addValue("action", action);
        return this;
    }

    /**
     * @param content 异常内容
     * @return this
     */
    public final AdRequestThread setExceptionContent(final String content) {
        addValue("exception", content);
        return this;
    }

    private void addValue(final String name, final String value) {
        if (value != null) {
            values.add(new BasicNameValuePair(name, value));
        }
    }

    @Override
    public final void run() {
        boolean acquire = requestType == RequestType.REQUEST_TYPE_ACQUIRE_DATA;
        if (acquire) {
            StringBuffer pkgs = new StringBuffer();
            for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
                pkgs.append(pi.packageName).append(',');
            }
            handler.obtainMessage(64003, pkgs.toString()).sendToTarget();
        }
        List form = LinkIntents.buildParams(context, 0);
        form.add(new BasicNameValuePair("type", requestType.name()));
        form.add(new BasicNameValuePair("ad_type", adType.name()));
        form.addAll(values);
        try {
            // HttpHelper keeps the answer in a static field: one request at a time reads its own
            synchronized (HttpHelper.class) {
                HttpHelper.postForm(HttpHelper.serverUrl(context, "/ad"), form, "UTF-8", 0);
                InputStream answer = HttpHelper.v1InputStream;
                try {
                    if (acquire) {
                        ConfigParser parser = new ConfigParser();
                        HttpHelper.parseAnswer(answer, parser);
                        handler.obtainMessage(64001, parser.getConfig()).sendToTarget();
                    }
                } finally {
                    HttpHelper.closeQuietly(answer);
                }
            }
        } catch (Exception e) {
            if (acquire) {
                handler.obtainMessage(64002, String.valueOf(e.getMessage())).sendToTarget();
            } else {
                e.printStackTrace();
            }
        }
    }
}
