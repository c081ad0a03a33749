/*
 * Turns an ad configuration XML document into an AdConfig through SAX callbacks. startElement and
 * endElement switch one boolean flag per element name, so text inside nested elements such as a
 * quit inside an adstat is recognised only while both flags are set. characters routes each text
 * chunk by those flags, checking them in a fixed order. Text inside an id element is buffered and
 * parsed into AdSlot arrays when the id closes. getConfig should be read after parsing ends. One
 * parser instance keeps filling the same AdConfig, so parsing twice with it appends to the earlier
 * values. The element name "plateform" is matched exactly as spelled.
 */
package mobi.evnevik.android.adsdk.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the advertisement configure file.
 * <p>
 * The ad configure file is a 'XML' format text, and the methods in this class
 * will be called when a file is parsed by the SAX XML parser.
 * In this implement, the parser throws an exception when the ad id mappings
 * are missing or malformed.
 */
public class ConfigParser extends DefaultHandler {

    private static final String tag = ConfigParser.class.getSimpleName();
    /**
     * Each flag is true between the start and end tags of its element.
     */
    private boolean inRid = false;
    private boolean inDurl = false;
    private boolean inPurl = false;
    private boolean inUri = false;
    private boolean inAdstat = false;
    private boolean inQuit = false;
    private boolean inMore = false;
    private boolean inBanner = false;
    private boolean inOpen = false;
    private boolean inId = false;
    private boolean inPlatform = false;
    private boolean inAdReqDate = false;
    
    /**
     * This buffer collects the text of the current id element. startElement clears it each time an
     * id begins.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private AdConfig config = new AdConfig();
    
    /**
     * If a mapping values is null or empty or it is not a well format string
     * which is 't0,a0,u0,o0|tx,ax,ux,ox', this function will throws
     * an exception.
     */
    private static AdSlot[] parseMappings(String ids, String type) throws SAXException {
        String[] values, sets;
        AdSlot[] mappings;
        AdSlot adSlot;
        
        if (ids == null) {
            throw new SAXException(type + " adid is null");
        }
        
        if (ids.length() == 0) {
            throw new SAXException(type + " adid is empty");
        }
        
        // remove a trailing '|'
        if (ids.charAt(ids.length() - 1) == '|')
            ids = ids.substring(0, ids.length() - 1);
        
        // String.split drops trailing empty strings, which is how sets can end up with length
        // zero.
        sets = ids.split("\\|");
        
        if (sets.length == 0) {
            throw new SAXException(type + " adid is empty");
        }
        
        mappings = new AdSlot[sets.length];
        
        for (int i = 0; i < sets.length; i++) {
            values = sets[i].split(",");
            if (values.length != 4) {
                throw new SAXException(type + " adid format invalid(not a,b,c,d)");
            }
            adSlot = new AdSlot();
            adSlot.tongId = values[0];
            adSlot.adId = values[1];
            adSlot.urlId = values[2];
            adSlot.openMode = values[3];
            mappings[i] = adSlot;
        }
        
        return mappings;
    }
    
    public final AdConfig getConfig() {
        return this.config;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one element's text over several calls, so text is appended; each adstat
        // piece is compared with "1" on its own.
        String value = new String(ch, start, length);
        
        // The order of checks matters. The rid, url, uri and adstat flags are tested before open
        // and banner, so text inside adstat goes to the display flags and never into the id
        // buffer.
        if (inRid) {
            config.setRid(config.getRid() == null ? value : config.getRid() + value);
        } else if (inDurl) {
            config.appendDownloadUrl(value);
        } else if (inPurl) {
            config.appendOpenUrl(value);
        } else if (inUri) {
            config.appendUri(value);
        } else if (inAdstat) {
            DisplayControl controller = config.getDisplayControl();
            // Only the exact chunk "1" enables a flag. "true" or " 1" leave it false.
            boolean enabled = value.equals("1");
            if (inQuit) {
                controller.quitEnabled = enabled;
            } else if (inMore) {
                controller.moreEnabled = enabled;
            } else if (inBanner) {
                controller.bannerEnabled = enabled;
            } else if (inOpen) {
                controller.openEnabled = enabled;
            }
        } else if (inOpen) {
            if (inId) {
                textBuffer.append(value);
            }
        } else if (inBanner) {
            if (inId) {
                textBuffer.append(value);
            } else if (inPlatform) {
                // A chunk that is exactly empty aborts the parse. Any other text is appended to
                // the banner platform.
                if (value.equals("")) {
                    throw new SAXException("banner platform is empty");
                }
                config.setBannerPlatform(config.getBannerPlatform() == null ? value
                        : config.getBannerPlatform() + value);
            }
        } else if (inAdReqDate) {
            config.setAdReqDate(config.getAdReqDate() == null ? value : config.getAdReqDate() + value);
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        AdSlot[] mappings;

        // Flags are cleared as each element closes. For nested elements this happens inside-out.
        if (localName.equals("r_id")) {
            inRid = false;
        } else if (localName.equals("durl")) {
            inDurl = false;
        } else if (localName.equals("purl")) {
            inPurl = false;
        } else if (localName.equals("uri")) {
            inUri = false;
        } else if (localName.equals("adstat")) {
            inAdstat = false;
        } else if (localName.equals("quit")) {
            inQuit = false;
        } else if (localName.equals("more")) {
            inMore = false;
        } else if (localName.equals("banner")) {
            inBanner = false;
        } else if (localName.equals("open")) {
            inOpen = false;
        } else if (localName.equals("id")) {
            inId = false;
            // An id closes before its enclosing open or banner, so that flag is still set here and
            // decides the key. An id outside both is parsed nowhere and ignored.
            if (inOpen) {
                mappings = parseMappings(textBuffer.toString(), "open");
                config.putMappings("open", mappings);
            } else if (inBanner) {
                mappings = parseMappings(textBuffer.toString(), "banner");
                config.putMappings("banner", mappings);
            }
        } else if (localName.equals("plateform")) {
            inPlatform = false;
        } else if (localName.equals("ad_req_dt")) {
            inAdReqDate = false;
        }
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Attributes are ignored. Only localName decides which flag is set.
        if (localName.equals("r_id")) {
            inRid = true;
        } else if (localName.equals("durl")) {
            inDurl = true;
        } else if (localName.equals("purl")) {
            inPurl = true;
        } else if (localName.equals("uri")) {
            inUri = true;
        } else if (localName.equals("adstat")) {
            inAdstat = true;
        } else if (localName.equals("quit")) {
            inQuit = true;
        } else if (localName.equals("more")) {
            inMore = true;
        } else if (localName.equals("banner")) {
            inBanner = true;
        } else if (localName.equals("open")) {
            inOpen = true;
        } else if (localName.equals("id")) {
            inId = true;
            // The buffer is cleared so each id starts fresh and an earlier id's text cannot leak
            // into it.
            textBuffer.delete(0, textBuffer.length());
        } else if (localName.equals("plateform")) {
            inPlatform = true;
        } else if (localName.equals("ad_req_dt")) {
            inAdReqDate = true;
        }
    }
}
