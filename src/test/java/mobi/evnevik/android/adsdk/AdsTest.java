/*
 * Tests the ad layer against the server's ad data. It covers the open ad dialog, banner rotation,
 * the show, click and close report forms posted to /ad, the "admob" banner platform, rejected
 * configs, ConfigParser and AdUtils.disableMatchingBanners. openAd, awaitReport and banner wrap
 * the waits the tests need; the rest are direct assertions on views, started activities and
 * recorded forms.
 */
package mobi.evnevik.android.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import mobi.evnevik.android.AppTestBase;
import mobi.evnevik.android.adsdk.config.AdConfig;
import mobi.evnevik.android.adsdk.config.AdDefaults;
import mobi.evnevik.android.adsdk.config.AdSlot;
import mobi.evnevik.android.adsdk.config.ConfigParser;
import mobi.evnevik.android.adsdk.request.AdUtils;
import mobi.evnevik.android.starcompass.R;
import mobi.evnevik.android.starcompass.SuperCompassActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.SAXException;

public class AdsTest extends AppTestBase {

    /** Starts the app and waits for its open ad. */
    private AdDialog openAd() {
        // The dialog showing before the start is remembered, so a second openAd in one test waits
        // for a new AdDialog instead of returning the old one.
        Dialog before = ShadowDialog.getLatestDialog();
        startCompass();
        await("the open ad", () -> ShadowDialog.getLatestDialog() instanceof AdDialog
                && ShadowDialog.getLatestDialog() != before);
        return (AdDialog) ShadowDialog.getLatestDialog();
    }

    private Map<String, String> awaitReport(String type, String adType) {
        // Forms at /ad are matched by both type and ad_type; when several match, the reduce keeps
        // the last, so the newest report is returned.
        await(type + " " + adType, () -> server.received("/ad", "type", type).stream()
                .anyMatch(f -> adType.equals(f.get("ad_type"))));
        return server.received("/ad", "type", type).stream()
                .filter(f -> adType.equals(f.get("ad_type"))).reduce((a, b) -> b).get();
    }

    private BannerView banner(SuperCompassActivity activity) {
        ViewGroup ads = (ViewGroup) activity.findViewById(R.id.adsLayout);
        // The banner is added to adsLayout asynchronously, so its first child is awaited before
        // the cast to BannerView.
        await("the banner", () -> ads.getChildCount() > 0);
        return (BannerView) ads.getChildAt(0);
    }

    @Test
    public void openAdShowsTheFirstOfferedAppThatIsNotInstalled() {
        AdDialog dialog = openAd();
        assertTrue(dialog.isShowing());
        // The dialog's texts in layout order: the first offered app is shown, because a fresh test
        // has none of the offered apps installed.
        assertEquals("[Hide private photos, sms, Apk size, NQ Mobile Vault, Keep your private text "
                + "messages, photos, and videos safely hidden from prying eyes, and photograph anyone "
                + "who enters the wrong password!, 1.66 MB]", texts(dialog.getWindow().getDecorView()).toString());
        Map<String, String> shown = awaitReport("REQUEST_TYPE_AD_SHOW", "AD_TYPE_OPEN");
        assertEquals("c200001 200001", shown.get("chid") + " " + shown.get("tvcid"));
        // The first REQUEST_TYPE_ACQUIRE_DATA form sends the app's own package as pname.
        Map<String, String> config = server.received("/ad", "type", "REQUEST_TYPE_ACQUIRE_DATA").get(0);
        assertEquals("mobi.evnevik.android.starcompass", config.get("pname"));
    }

    @Test
    public void noAdShowsWhenEveryOfferedAppIsInstalled() {
        // Every offered package except the app's own, which is installed already, is installed
        // here, so nothing is left to offer.
        for (String pkg : AdDefaults.appPackages) {
            if (!pkg.equals(app.getPackageName())) {
                install(pkg);
            }
        }
        startCompass();
        // Both the open and the banner show reports carry tvcid -1, and no AdDialog appears.
        assertEquals("-1", awaitReport("REQUEST_TYPE_AD_SHOW", "AD_TYPE_OPEN").get("tvcid"));
        assertEquals("-1", awaitReport("REQUEST_TYPE_AD_SHOW", "AD_TYPE_BANNER").get("tvcid"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AdDialog);
    }

    @Test
    public void downloadButtonReportsTheClickAndOpensByOpenMode() {
        // With the first offered app installed, the ad falls to the second slot, whose click opens
        // a market URL with URL-encoded utm fields in its referrer.
        install("com.netqin.ps");
        openAd().findViewById(1009).performClick();
        Map<String, String> click = awaitReport("REQUEST_TYPE_AD_CLICK", "AD_TYPE_OPEN");
        assertEquals("200002 c200002", click.get("chid") + " " + click.get("tvcid"));
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.nqmobile.antivirus20&referrer=utm_source%3Dacmeads"
                + "%26utm_medium%3Dopen%26utm_term%3Denglish%26utm_content%3DStar+Compass"
                + "%26utm_campaign%3DNQ+Mobile+Antivirus", market.getDataString());

        // With the second app installed as well, the third slot's click opens its page on the
        // server with src=adsdk.
        install("com.nqmobile.antivirus20");
        openAd().findViewById(1009).performClick();
        assertEquals(server.base + "/pages/u200003?src=adsdk",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitButtonAndBackReportTheClose() {
        // The exit button, and then Back on a new open ad, each post one REQUEST_TYPE_AD_CLOSE
        // form, two in total.
        openAd().findViewById(1002).performClick();
        Map<String, String> closed = awaitReport("REQUEST_TYPE_AD_CLOSE", "AD_TYPE_OPEN");
        assertEquals("200001 c200001", closed.get("chid") + " " + closed.get("tvcid"));
        openAd().onBackPressed();
        await("the second close", () -> server.received("/ad", "type", "REQUEST_TYPE_AD_CLOSE").size() == 2);
    }

    @Test
    public void bannerRotatesAmongTheAdsAndPausesWhileTheScreenIsOff() {
        BannerView banner = banner(startCompass().get());
        TextView title = banner.titleView;
        // Idling runs the banner's first rotation, which shows the first slot's title.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hide private photos, sms", title.getText().toString());
        // Ten seconds on, the next ad shows. After the screen-off broadcast the title stays fixed
        // through 30 seconds, and 4 seconds after screen-on it has moved to the next ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("block malicious app, FREE", title.getText().toString());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("block malicious app, FREE", title.getText().toString());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("UC, 5 times faster Browsing", title.getText().toString());
    }

    @Test
    public void bannerActionReportsTheClickAndLeavingReportsHidingAndClosing() {
        ActivityController<SuperCompassActivity> compass = startCompass();
        BannerView banner = banner(compass.get());
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the container shows its third child, an overlay; the overlay's first child
        // starts the download and posts the banner click.
        banner.adContainer.performClick();
        View overlay = banner.adContainer.getChildAt(2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ((ViewGroup) overlay).getChildAt(0).performClick();
        Map<String, String> click = awaitReport("REQUEST_TYPE_AD_CLICK", "AD_TYPE_BANNER");
        assertEquals("c200001 200001", click.get("chid") + " " + click.get("tvcid"));
        assertTrue(ShadowToast.showedToast("NQ Mobile Vault start downloading..."));

        // Hiding the window posts a banner show report with action "back". Its tvcid lists each
        // slot as tongId:adId:number, 1 for the first slot and 0 for the second.
        compass.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
        Map<String, String> hidden = awaitReport("REQUEST_TYPE_AD_SHOW", "AD_TYPE_BANNER");
        assertEquals("back", hidden.get("action"));
        assertTrue(hidden.get("tvcid").startsWith("200001:c200001:1,200002:c200002:0,"));
        // left while the action shows: the banner rotates no more
        banner.adContainer.performClick();
        // Destroying the activity posts exactly one exit form, and after that the title does not
        // change for 30 more seconds.
        compass.pause().stop().destroy();
        await("the close", () -> server.received("/ad", "action", "exit").size() == 1);
        String shown = banner.titleView.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(shown, banner.titleView.getText().toString());
    }

    @Test
    public void leavingBeforeTheFirstRotationReportsNoAd() {
        SuperCompassActivity activity = startCompass().get();
        // A banner built by hand with a single slot, so it can be removed before any rotation
        // runs.
        AdSlot slot = new AdSlot();
        slot.tongId = "200001";
        slot.adId = "c200001";
        BannerView banner = new BannerView(activity, new AdSlot[] {slot});
        banner.setListener(new BannerAdListener(new AdManager(activity, "YOUR_AD_UNIT_ID")));
        ViewGroup ads = (ViewGroup) activity.findViewById(R.id.adsLayout);
        // the screen goes before the banner's first rotation has run
        ads.addView(banner);
        banner.dispatchWindowVisibilityChanged(View.GONE);
        ads.removeView(banner);
        await("the close", () -> server.received("/ad", "action", "exit").size() == 1);
        // With no rotation run, both the back and the exit reports carry chid -1.
        assertEquals("-1 -1", server.received("/ad", "action", "back").get(0).get("chid") + " "
                + server.received("/ad", "action", "exit").get(0).get("chid"));
    }

    @Test
    public void admobPlatformShowsTheAdMobBanner() {
        // The server names admob as the banner platform, so adsLayout gets an AdView instead of a
        // BannerView.
        server.bannerPlatform = "admob";
        ViewGroup ads = (ViewGroup) startCompass().get().findViewById(R.id.adsLayout);
        await("the banner", () -> ads.getChildCount() > 0);
        assertEquals("AdMob banner YOUR_AD_UNIT_ID", ((AdView) ads.getChildAt(0)).getText().toString());
    }

    @Test
    public void rejectedConfigIsReportedAsAnException() {
        // A banner id entry with two fields instead of four is rejected; the failure is posted as
        // an exception report and no dialog appears.
        server.bannerIds = "200001,c1";
        startCompass();
        Map<String, String> report = awaitReport("REQUEST_TYPE_EXCEPTION", "AD_TYPE_EXCEPTION");
        assertEquals("banner adid format invalid(not a,b,c,d)", report.get("exception"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Wraps the fragment in a root element and runs ConfigParser as the SAX handler over its UTF-8
     * bytes; rejections come out as SAXException.
     */
    private static AdConfig parse(String body) throws Exception {
        ConfigParser parser = new ConfigParser();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(("<root>" + body + "</root>")
                .getBytes(StandardCharsets.UTF_8)), parser);
        return parser.getConfig();
    }

    @Test
    public void configParserReadsMappingsAndRejectsBadOnes() throws Exception {
        // &amp; becomes & in the download URL. Each open entry is tongId,adId,urlId,openMode,
        // entries are separated by |, and a trailing | is allowed.
        AdConfig config = parse("<r_id>5</r_id><durl>http://h/d?a=1&amp;b=</durl><uri>.apk</uri>"
                + "<adstat><open>1</open><banner>0</banner></adstat>"
                + "<open><id>200001,a,u,1|200002,b,v,3|</id></open>"
                + "<banner><id>200003,c,w,2</id><plateform>own</plateform></banner>");
        assertEquals("5 http://h/d?a=1&b= .apk own", config.getRid() + " " + config.getDownloadUrl()
                + " " + config.getUri() + " " + config.getBannerPlatform());
        assertTrue(config.getDisplayControl().openEnabled);
        assertFalse(config.getDisplayControl().bannerEnabled);
        AdSlot[] open = config.getMappings("open");
        assertEquals(2, open.length);
        assertEquals("200002 b v 3", open[1].tongId + " " + open[1].adId + " " + open[1].urlId + " " + open[1].openMode);
        assertEquals("200003", config.getMappings("banner")[0].tongId);

        // Each bad fragment paired with its SAXException message: an empty list, a trailing comma
        // that leaves three fields, and separators only.
        String[][] bad = {{"<open><id></id></open>", "open adid is empty"},
            {"<banner><id>1,2,3,</id></banner>", "banner adid format invalid(not a,b,c,d)"},
            {"<open><id>||</id></open>", "open adid is empty"}};
        for (String[] c : bad) {
            try {
                parse(c[0]);
                fail("accepted " + c[0]);
            } catch (SAXException expected) {
                assertEquals(c[1], expected.getMessage());
            }
        }
    }

    private static AdSlot slot(String tongId) {
        AdSlot slot = new AdSlot();
        slot.tongId = tongId;
        return slot;
    }

    @Test
    public void bannersOfInstalledAppsAreDisabled() throws Exception {
        AdSlot[] slots = {slot("200001"), slot("200006")};
        // With only the app's own package listed, the call returns true and leaves weights 0 and
        // -1 on the two slots; listing another package as well makes it return false.
        assertTrue(AdUtils.disableMatchingBanners(slots, "mobi.evnevik.android.starcompass,"));
        assertEquals(0, slots[0].weight);
        assertEquals(-1, slots[1].weight);
        assertFalse(AdUtils.disableMatchingBanners(slots, "com.netqin.ps,mobi.evnevik.android.starcompass,"));
        // A null array and a slot with an unknown tongId both make it throw SAXException.
        for (AdSlot[] bad : new AdSlot[][] {null, {slot("999")}}) {
            try {
                AdUtils.disableMatchingBanners(bad, "");
                fail();
            } catch (SAXException expected) {
            }
        }
    }
}
