/*
 * Builds VIEW intents that open the "more apps" page and the feedback page, with app and device
 * details added as a URL query. buildParams gathers the fields from DeviceInfo and related
 * helpers, buildUrl URL-encodes them onto a base address, and getLanguage picks the Chinese or
 * English host. HttpHelper reuses buildParams as the start of its POST forms.
 */
package mobi.evnevik.android.common.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.evnevik.android.adsdk.request.AdUtils;
import mobi.evnevik.android.common.DeviceInfo;
import mobi.evnevik.android.common.LanguageSetting;
import mobi.evnevik.android.common.VersionInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class LinkIntents {
    public static Intent moreIntent(Context context) {
		LanguageSetting language = getLanguage(context);
		Uri uri;
		if (language == LanguageSetting.CHINESE) {
			// Argument 1 selects VERSION_NAMES[1] for "i_v"; feedbackIntent passes 2.
			uri = Uri.parse(buildUrl("http://cnmore.apps.example/more_v1_2/cn", buildParams(context, 1)));
		} else {
			uri = Uri.parse(buildUrl("http://enmore.apps.example/more_v1_2/en",
					buildParams(context, 1)));
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}    
    
	/**
	 * Joins the pairs as name=value&name=value. Only values are encoded, not names.
	 */
	private static String buildUrl(String baseUrl, List pairs) {
		StringBuffer sb = new StringBuffer();
		sb.append(baseUrl).append('?');
		for (int i = 0; i < pairs.size(); i++) {
			NameValuePair p = (NameValuePair) pairs.get(i);
			String value = p.getValue();
			// A null value becomes empty, so a missing device id is sent as "imei=".
			if (value == null) {
				value = "";
			}
			try {
				sb.append(p.getName()).append('=').append(
						URLEncoder.encode(value, "UTF-8")).append('&');
			} catch (UnsupportedEncodingException e) {
				sb.append(p.getName()).append('=').append(value).append('&');
				e.printStackTrace();
			}
		}
		// Drops the '&' left by the last pair. For [a=1, b="x y"] the result is "base?a=1&b=x+y".
		// An empty list leaves "base?", because the last character is then '?'.
		if (sb.charAt(sb.length() - 1) == '&') {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * Returns a mutable ArrayList of 20 pairs in fixed order, so requestParams can append to it.
	 * version must be a valid index into VERSION_NAMES, or an ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public static List buildParams(Context context, int version) {
		DeviceInfo deviceInfo = new DeviceInfo(context, false);
		List params = new ArrayList(21);
		params.add(new BasicNameValuePair("name", deviceInfo.getAppName()));
		params.add(new BasicNameValuePair("pname", deviceInfo.getPackageName()));
		params
				.add(new BasicNameValuePair("version", deviceInfo
						.getVersionName()));

		String deviceid = deviceInfo.getDeviceId();
		params.add(new BasicNameValuePair("imei", deviceid)); // deviceid

		String subscriberId = deviceInfo.getSubscriberId();
		params.add(new BasicNameValuePair("imsi", subscriberId));
		params
				.add(new BasicNameValuePair("opcode", deviceInfo
						.getSimOperator()));
		// "sms" here and "rom" below are always sent as "0".
		params.add(new BasicNameValuePair("sms", "0"));
		params.add(new BasicNameValuePair("lang", deviceInfo.getLocale()));
		params.add(new BasicNameValuePair("device", deviceInfo.getModel()));

		String resolution = deviceInfo.getScreenSize();

		params.add(new BasicNameValuePair("resolution", resolution));
		params
				.add(new BasicNameValuePair("manufacturer", deviceInfo
						.getManufacturer()));
		params.add(new BasicNameValuePair("dpi", String.valueOf(deviceInfo
				.getDensityDpi())));
		params.add(new BasicNameValuePair("api_level", String
				.valueOf(deviceInfo.getSdkVersion())));
		params.add(new BasicNameValuePair("c_id", deviceInfo.getChannel()));
		params.add(new BasicNameValuePair("sdkid", deviceInfo.getAdSdkId()));
		params.add(new BasicNameValuePair("app_stat", InstallInfo.getAppStat(context)));
		params.add(new BasicNameValuePair("rom", "0"));
		params.add(new BasicNameValuePair("i_v", VersionInfo.VERSION_NAMES[version]));

		params.add(new BasicNameValuePair("bs", deviceInfo.getCellLocation()));
		params.add(new BasicNameValuePair("ctype", ConnectionType
				.getConnectionType(context)));
		return params;
    }
    
    /**
	 * 获取语言类型. 优先根据配置文件, 若无配置文件则按照系统默认语言决定
	 * 
	 * @param context 上下文
	 * @return 当前使用的语言类型
	 */
	public static LanguageSetting getLanguage(Context context) {
		// "-1" matches neither "cn" nor "en", so when no resource is defined the system locale
		// decides.
		String langDefined = "-1";

		// A result of -1 is treated as "resource not present", and the default above stays.
		int id = AdUtils.getStringId(context, "EVNEVIK_APP_LANG_DEF");
		if (id != -1) {
			langDefined = context.getString(id);
		}

		if (langDefined.equals("cn")) {
			return LanguageSetting.CHINESE;
		} else if (langDefined.equals("en")) {
			return LanguageSetting.ENGLISH;
		} else {
			// Only an exact zh_CN locale counts as Chinese. zh_TW or plain "zh" fall through to
			// English.
			if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
				return LanguageSetting.CHINESE;
			} else {
				return LanguageSetting.ENGLISH;
			}
		}
	}
	
	public static Intent feedbackIntent(Context context) {
		LanguageSetting language = getLanguage(context);
		Uri uri;
		if (language == LanguageSetting.CHINESE) {
			uri = Uri.parse(buildUrl("http://cnfeedback.apps.example/feedback_v1_2/cn", buildParams(context,
					2)));
		} else {
			uri = Uri.parse(buildUrl("http://enfeedback.apps.example/feedback_v1_2/en",
					buildParams(context, 2)));
		}
		return new Intent(Intent.ACTION_VIEW, uri);
    }
}
