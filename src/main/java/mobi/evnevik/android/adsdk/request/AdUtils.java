/*
 * Static helpers used by the ad code. They cover density-based pixel conversion, lookup of ad ids
 * in the fixed AdDefaults tables, and building a download item or disabling banners from those
 * tables. They also keep a per-version first-seen timestamp in the default shared preferences,
 * load asset bitmaps, open URLs, and look up R resource ids by reflection. The table helpers rely
 * on the AdDefaults arrays being parallel, so one index from findAdIndex selects the name, size,
 * package and texts of the same ad.
 */
package mobi.evnevik.android.adsdk.request;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

import mobi.evnevik.android.adsdk.config.AdDefaults;
import mobi.evnevik.android.adsdk.config.AdDialogData;
import mobi.evnevik.android.adsdk.config.AdSlot;

/**
 * 广告相关工具方法
 */
public final class AdUtils
{
    /**
     * 按屏幕密度换算像素
     * @param density 屏幕密度(dpi)
     * @param dp dp值
     * @return 像素值
     */
    public static int toDensityPixels(final int density, final int dp)
    {
        // Multiplies first, then divides by the 160 baseline and rounds half up; e.g. density 240
        // and 10 dp gives 2400 / 160 = 15.0, so 15, while density 120 and 3 dp gives 2.25 + 0.5,
        // truncated to 2.
        return (int) (dp * density / 160f + 0.5f);
    }

    /**
     * 查找appId在AppIds数组中的位置
     * @param tongId 广告id
     * @param adType 广告类型(open,banner)
     * @return 位置，未找到返回-1
     */
    public static int findAdIndex(final String tongId, final String adType)
    {
        // Any adType other than "open" or "banner" returns -1 without searching; an id listed
        // twice yields its first index.
        int index = -1;
        if (adType.equals("open"))
        {
            int size = AdDefaults.appIds.length;
            for (int i = 0; i < size; i++)
            {
                // equals is called on the table entry, so a null tongId never matches.
                if (AdDefaults.appIds[i].equals(tongId))
                {
                    index = i;
                    break;
                }
            }
        } else if (adType.equals("banner"))
        {
            int size = AdDefaults.defaultIds.length;
            for (int i = 0; i < size; i++)
            {
                if (AdDefaults.defaultIds[i].equals(tongId))
                {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * 返回数据包安装时间
     * @param context 上下文
     * @return 数据包安装时间
     */
    public static long getInstallTime(final Context context)
    {
        // Returns the time of the first call for the current app version, not the system install
        // time. The first call stores the current time and later calls read it back; a new
        // versionName gives a new key, so the timestamp is recorded again.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        String tk = getInstallTimeKey(context);
        // -1 means nothing has been stored yet.
        long instTime = sp.getLong(tk, -1);
        if (-1 == instTime)
        {
            instTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(tk, instTime);
            // commit writes synchronously, so the value is saved before the method returns.
            editor.commit();
        }
        return instTime;
    }

    /**
     * 加载资源图片
     * @param context 上下文环境
     * @param uri 资源图片路径
     * @return Bitmap 图片Bitmap
     */
    public static Bitmap loadAssetBitmap(final Context context,
                                         final String uri)
    {
        AssetManager am = context.getResources().getAssets();
        Bitmap bm = null;
        try {
            // An IOException from open or close leads to a null result, and decodeStream also
            // returns null for data it cannot decode, so callers must check for null.
            InputStream is = am.open(uri);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }
    /**
     * 根据广告位生成下载项
     * @param adSlot AdSlot bean with only AD_TONG_ID
     * @return 下载项，广告id未定义时返回null
     */
    public static AdDialogData toDownloadItem(final AdSlot adSlot)
    {
        AdDialogData di = null;
        // 查找TongId是否在appIds定义中
        int index = findAdIndex(adSlot.tongId, "open");
        // AppId 存在
        if (index != -1)
        {
            di = new AdDialogData();
            di.tongId = adSlot.tongId;
            di.adId = adSlot.adId;
            di.urlId = adSlot.urlId;
            di.openMode = adSlot.openMode;
            // The same index reads every parallel AdDefaults array, so these arrays must keep
            // equal lengths and the same order.
            di.appName = AdDefaults.appNames[index];
            di.size = AdDefaults.appSizes[index];
            di.iconName = AdDefaults.openKeys[index];
            di.label = AdDefaults.appDescriptions[index];
            di.description = AdDefaults.appFullDescriptions[index];
            di.packageName = AdDefaults.appPackages[index];
        }
        return di;
    }

    /**
     * 根据Banner广告预定位，设置广告位权重 <br/>
     * 权重为特定值表明对应数据包中已安装，不予展示
     * @param adSlots 强制转化为AdSlot数组，存储有adId和权重(weight)
     * @param pkgs 安装包名列表
     * @return 是否仍有可展示的广告位
     * @throws SAXException 广告位为空或广告id无效
     */
    public static boolean disableMatchingBanners(final AdSlot[] adSlots,
                                                 final String pkgs)
                                                         throws SAXException
    {
        boolean result = false;
        // A null array is reported as a SAXException rather than as false.
        if (null == adSlots)
        {
            throw new SAXException("banner global adid empty");
        } else
        {
            int matchTimes = 0;
            int arraySize = adSlots.length;
            for (int i = 0; i < arraySize; i++)
            {
                AdSlot adSlot = adSlots[i];
                // 查找TongId是否在defaultIds定义中
                int index = findAdIndex(adSlot.tongId, "banner");
                // One unknown id aborts the whole call, and any weights already set on earlier
                // slots stay changed.
                if (index == -1)
                {
                    throw new SAXException("banner global adid " + adSlot.tongId
                            + " invalid");
                }
                // 当前banner对应数据包已安装，不展示
                if (pkgs.contains(AdDefaults.defaultPackages[index]))
                {
                    adSlot.weight = -1;
                    ++matchTimes;
                }
            }
            // True while at least one slot stays showable; e.g. 3 slots with 2 installed gives
            // true, all 3 installed gives false, and an empty array gives 0 == 0, so false.
            if (matchTimes != arraySize)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * 应用第一次安装时间对应的key
     * @param context 上下文环境
     * @return 安装时间key
     */
    private static String getInstallTimeKey(final Context context)
    {
        // Fallback key, used when the package info cannot be read.
        String key = "inst_time";

        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // e.g. versionName "2.1" gives "2.1_inst_time", which ties the stored time to that
            // version.
            key = pi.versionName + "_" + "inst_time";
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return key;
    }


    /**
     * 打开链接
     * @param context context
     * @param url url
     */
    public static void openUrl(final Context context, final String url)
    {
        // Opens url in whatever activity handles ACTION_VIEW for it; no NEW_TASK flag is set, so
        // context should be an activity.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * 通过反射获取样式资源id
     * @param context context
     * @param styleName 样式名
     * @return 样式id，失败返回-1
     */
    public static int getStyleId(final Context context, final String styleName)
    {
        int styleId = -1;
        try
        {
            // Looks for the generated R$style class under the app's package name, so the lookup
            // works only when R lives in that package.
            String styleClassName = context.getPackageName() + ".R$style";
            Class<?> styleClass = Class.forName(styleClassName);
            // Resource ids are static int fields, so the object passed to getInt is ignored; every
            // reflective failure is printed and leaves -1.
            styleId = styleClass.getField(styleName).getInt(styleClass);
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        } catch (SecurityException e)
        {
            e.printStackTrace();
        } catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return styleId;
    }

    /**
     * 通过反射获取字符串资源id
     * @param context context
     * @param stringName 字符串资源名
     * @return 字符串id，失败返回-1
     */
    public static int getStringId(final Context context, final String stringName)
    {
    	int stringId = -1;
        try
        {
            // Uses the same reflective scheme as getStyleId, this time on R$string; any failure
            // leaves -1.
            String stringClassName = context.getPackageName() + ".R$string";
            Class<?> stringClass = Class.forName(stringClassName);
            stringId = stringClass.getField(stringName).getInt(stringClass);
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        } catch (SecurityException e)
        {
            e.printStackTrace();
        } catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return stringId;
    }
    

}
