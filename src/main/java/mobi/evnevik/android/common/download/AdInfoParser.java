/*
 * SAX handler that turns one ad response document into an AdInfo. startElement sets a flag for
 * each recognized element, characters appends text to the matching AdInfo field while that flag is
 * set, and endElement clears the flag. The handler owns a single AdInfo for its whole life, so one
 * instance should parse one document and then be read through getInfo.
 */
package mobi.evnevik.android.common.download;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AdInfoParser extends DefaultHandler
{
	private static final String TAG = AdInfoParser.class.getSimpleName();
	/**
	 * One flag per recognized element, true only between its start and end tags. Text outside
	 * these elements is dropped.
	 */
	private boolean inStatus = false;
	private boolean inRequestId = false;
	private boolean inText = false;
	private boolean inUrl = false;

	private boolean inAdId = false;
	private boolean inAppName = false;
	private boolean inPackageName = false;
	private boolean inBarText = false;
	private boolean inPositiveLabel = false;
	private boolean inNegativeLabel = false;
	private boolean inOpenMode = false;
	private boolean inRequestDate = false;

	/**
	 * Created once and never replaced: parsing a second document with the same handler appends to
	 * the first document's values.
	 */
	private AdInfo info = new AdInfo();

	public final AdInfo getInfo()
	{
		return info;
	}

	/**
	 * SAX may hand one element's text over in several pieces, as around an
	 * entity: each piece is added to the ones before it.
	 */
	private static String join(String text, String piece)
	{
		return text == null ? piece : text + piece;
	}

	/**
	 * Text is routed to the first true flag in this chain. If recognized elements were nested, the
	 * text would land in the earlier-tested field only.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Only the range start to start+length of ch belongs to this call; the rest of the array
		// may hold other data.
		String data = new String(ch, start, length);

		if (inStatus)
		{
			info.setStatus(join(info.getStatus(), data));
		}
		else if (inAdId)
		{
			info.setAdId(join(info.getAdId(), data));
		}
		else if (inRequestId)
		{
			info.setRequestId(join(info.getRequestId(), data));
		}
		else if (inText)
		{
			info.setText(join(info.getText(), data));
		}
		else if (inUrl)
		{
			// The url goes through AdInfo's buffer, which accumulates the same way join does for
			// the other fields.
			info.appendUrl(data);
		}
		else if (inAppName)
		{
			// A repeated element adds to the earlier value. Two app elements holding "Foo" and
			// "Bar" leave appName as "FooBar".
			info.setAppName(join(info.getAppName(), data));
		}
		else if (inPackageName)
		{
			info.setPackageName(join(info.getPackageName(), data));
		}
		else if (inBarText)
		{
			info.setBarText(join(info.getBarText(), data));
		}
		else if (inPositiveLabel)
		{
			info.setPositiveLabel(join(info.getPositiveLabel(), data));
		}
		else if (inNegativeLabel)
		{
			info.setNegativeLabel(join(info.getNegativeLabel(), data));
		}
		else if (inOpenMode)
		{
			info.setOpenMode(join(info.getOpenMode(), data));
		}
		else if (inRequestDate)
		{
			info.setRequestDate(join(info.getRequestDate(), data));
		}
	}

	/**
	 * Matching uses localName, which SAX fills only when the parser is namespace-aware. With
	 * localName empty, no branch matches and no flag changes.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (localName.equals("r_stat"))
		{
			inStatus = false;
		}
		else if (localName.equals("adid"))
		{
			inAdId = false;
		}
		else if (localName.equals("r_id"))
		{
			inRequestId = false;
		}
		else if (localName.equals("txt"))
		{
			inText = false;
		}
		else if (localName.equals("url"))
		{
			inUrl = false;
		}
		else if (localName.equals("app"))
		{
			inAppName = false;
		}
		else if (localName.equals("pkg"))
		{
			inPackageName = false;
		}
		else if (localName.equals("bar"))
		{
			inBarText = false;
		}
		else if (localName.equals("submitbtn"))
		{
			inPositiveLabel = false;
		}
		else if (localName.equals("cancelbtn"))
		{
			inNegativeLabel = false;
		}
		else if (localName.equals("open_mode"))
		{
			inOpenMode = false;
		}
		else if (localName.equals("ad_req_dt"))
		{
			inRequestDate = false;
		}
	}

	/**
	 * Element names are compared case-sensitively; unknown elements, such as a root wrapper, set
	 * nothing.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes)
	{
		if (localName.equals("r_stat"))
		{
			inStatus = true;
		}
		else if (localName.equals("adid"))
		{
			inAdId = true;
		}
		else if (localName.equals("r_id"))
		{
			inRequestId = true;
		}
		else if (localName.equals("txt"))
		{
			inText = true;
		}
		else if (localName.equals("url"))
		{
			inUrl = true;
		}
		else if (localName.equals("app"))
		{
			inAppName = true;
		}
		else if (localName.equals("pkg"))
		{
			inPackageName = true;
		}
		else if (localName.equals("bar"))
		{
			inBarText = true;
		}
		else if (localName.equals("submitbtn"))
		{
			inPositiveLabel = true;
		}
		else if (localName.equals("cancelbtn"))
		{
			inNegativeLabel = true;
		}
		else if (localName.equals("open_mode"))
		{
			inOpenMode = true;
		}
		else if (localName.equals("ad_req_dt"))
		{
			inRequestDate = true;
		}
	}
}
