/*
 * Built-in ad data kept as parallel arrays: index i in appIds, appNames, appSizes,
 * appDescriptions, appFullDescriptions, appPackages and openKeys describes the same app, and each
 * array has eight entries. Adding or removing an app means changing every array at the same index.
 * The class has only static members and is abstract, so it is used without an instance. The
 * default arrays at the end are references to the same array objects, not separate copies.
 */
package mobi.evnevik.android.adsdk.config;

/**
 * Built-in default ad data.
 */
public abstract class AdDefaults {

    /**
     * These id strings follow the same index order as every other array here.
     */
    public static final String[] appIds = {
        "200001",
        "200002",
        "200003",
        "200004",
        "200005",
        "200006",
        "200007",
        "200008"
    };

    public static final String[] appNames = {
        "NQ Mobile Vault",
        "NQ Mobile Antivirus",
        "UC Browser",
        "FlashLight",
        "SlideUnlock",
        "StarCompass",
        "SoundMeter",
        "FingerScanner"
    };

    /**
     * Sizes are preformatted display text, not numbers.
     */
    public static final String[] appSizes = {
        "1.66 MB",
        "2.34 MB",
        "2.5 MB",
        "0.65 MB",
        "0.24 MB",
        "0.54 MB",
        "0.36 MB",
        "1.32 MB"
    };

    /**
     * These are short one-line descriptions. The multi-line versions, broken with "\n", are in
     * appFullDescriptions at the same index.
     */
    public static final String[] appDescriptions = {
        "Hide private photos, sms",
        "block malicious app, FREE",
        "UC, 5 times faster Browsing",
        "best FlashLight (torch) app",
        "Slide to unlock like iphone!",
        "Star Sky Compass app, FREE!",
        "Measure sound level around",
        "Unlock with your \"fingerprint\""
    };

    public static final String[] appFullDescriptions = {
        "Keep your private text messages, photos, and videos safely " +
        "hidden from prying eyes, and photograph anyone who enters the " +
        "wrong password!",
        
        "Blocks viruses, malware, spyware and trojans, and uninstalls " +
        "malicious apps to protect you from phone hacking.",
        
        "UC Browser is the leading mobile internet browser with over " +
        "300 million users in more than 150 countries. Relying on powerful " +
        "patent portfolio, UC offers ever more abundant, intelligent, and " +
        "convenient mobile browsing features.",

        "Turns your android phone into a handy flashlight (torch) !\n" +
        "* Very simple to use, just one click\n" +
        "* Hi-tech User Interface, looks really cool\n" +
        "* Supports Camera Flash LED and Screen Light\n" +
        "* Lock screen while using the flashlight app",

        "Slide to unlock your phone (just like the iphone!) and customize " +
        "the home screen with your own wallpapers!\n" +
        "* really easy to use\n" +
        "* small memory footprint\n" +
        "* consume very little battery\n" +
        "* customizable UI\n" +
        "* It's FREE!",

        "Stunning star sky compass, always showing you the direction, never get lost!\n" +
        "EXCLUSIVE FEATURE:\n" +
        "By detecting the magnetic field, StarCompass tells you whether or not the current heading is accurate.",
        
        "SoundMeter measure the environmental sound level with your android phone!\n" +
        "How it works:\n" +
        "Sound Meter use your phone's mic to measure the noise level in decibels (dB) and shows a reference.",
        
        "When the FingerScanner screen pops up, touch your finger to the screen to" +
        " be \"scanned\" for your identity, there will be vibration and beep sounds" +
        " during the scan. There is a trick to unlock the phone, you can find it in the app."
    };

    /**
     * These are Android package names, in the same order as the other arrays.
     */
    public static final String[] appPackages = {
        "com.netqin.ps",
        "com.nqmobile.antivirus20",
        "com.uc.browser.en",
        "mobi.evnevik.android.tinyapp.flashlight",
        "mobi.evnevik.android.slideunlock",
        "mobi.evnevik.android.starcompass",
        "mobi.evnevik.android.soundmeter",
        "mobi.evnevik.fingerscannerlite"
    };

    /**
     * These are keys per app, one per entry.
     */
    public static final String[] openKeys = {
        "open_nq_vault",
        "open_nq_antivirus",
        "open_ucbrowser",
        "open_flashlight",
        "open_slideunlock",
        "open_starcompass",
        "open_soundmeter",
        "open_fingerscanner"
    };

    /**
     * The four default arrays are aliases. An element written through one of them is seen through
     * the matching app array too.
     */
    public static final String[] defaultIds = appIds;

    public static final String[] defaultNames = appNames;

    public static final String[] defaultDescriptions = appDescriptions;

    public static final String[] defaultPackages = appPackages;
}
