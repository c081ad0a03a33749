/*
 * Holds one ad response as plain string fields, with the url built up piece by piece rather than
 * set once. AdInfoParser fills a single instance while parsing. toString dumps every field as
 * key=value lines whose keys match the element names the parser reads.
 */
package mobi.evnevik.android.common.download;

public final class AdInfo
{
	private String status;
	private String requestId;
	private String text;
	/**
	 * Starts empty, so getUrl returns "" and not null when no url text arrived, unlike the other
	 * getters, which return null for fields never set.
	 */
	private StringBuffer urlBuffer = new StringBuffer();

	private String adId;
	private String appName;
	private String packageName;
	private String barText;
	private String positiveLabel;
	private String negativeLabel;
	private String openMode;
	private String requestDate;

	public final String getStatus()
	{
		return status;
	}

	public final void setStatus(String status)
	{
		this.status = status;
	}

	public final String getRequestId()
	{
		return requestId;
	}

	public final void setRequestId(String requestId)
	{
		this.requestId = requestId;
	}

	public final String getText()
	{
		return text;
	}

	public final void setText(String text)
	{
		this.text = text;
	}

	/**
	 * Each call builds a new String from the buffer, so later appendUrl calls do not change a
	 * value that was already returned.
	 */
	public final String getUrl()
	{
		return urlBuffer.toString();
	}

	public final void appendUrl(String url)
	{
		urlBuffer.append(url);
	}

	public final String getBarText()
	{
		return barText;
	}

	public final void setBarText(String barText)
	{
		this.barText = barText;
	}

	public final String getPositiveLabel()
	{
		return positiveLabel;
	}

	public final void setPositiveLabel(String positiveLabel)
	{
		this.positiveLabel = positiveLabel;
	}

	public final String getNegativeLabel()
	{
		return negativeLabel;
	}

	public final void setNegativeLabel(String negativeLabel)
	{
		this.negativeLabel = negativeLabel;
	}

	public final String getOpenMode()
	{
		return openMode;
	}

	public final void setOpenMode(String openMode)
	{
		this.openMode = openMode;
	}

	public final String getRequestDate()
	{
		return requestDate;
	}

	public final void setRequestDate(String requestDate)
	{
		this.requestDate = requestDate;
	}

	public final String getAppName()
	{
		return appName;
	}

	public final void setAppName(String appName)
	{
		this.appName = appName;
	}

	public final String getPackageName()
	{
		return packageName;
	}

	public final void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public final String getAdId()
	{
		return adId;
	}

	public final void setAdId(String adId)
	{
		this.adId = adId;
	}

	@Override
	public final String toString()
	{
		// Each line is "key=value\n", and null fields print as "null". For example, adId "7" with
		// nothing else set starts "adid=7\napp=null\n", and the url line prints "url=" with
		// nothing after it.
		StringBuffer sb = new StringBuffer();
		sb.append("adid=").append(this.adId).append('\n');
		sb.append("app=").append(this.appName).append('\n');
		sb.append("pkg=").append(this.packageName).append('\n');
		sb.append("bar=").append(this.barText).append('\n');
		sb.append("txt=").append(this.text).append('\n');
		sb.append("submitbtn=").append(this.positiveLabel).append('\n');
		sb.append("cancelbtn=").append(this.negativeLabel).append('\n');
		sb.append("url=").append(this.urlBuffer.toString()).append('\n');
		sb.append("openmode=").append(this.openMode).append('\n');
		sb.append("rid=").append(this.requestId).append('\n');
		sb.append("rstat=").append(this.status).append('\n');
		sb.append("ad_req_dt=").append(this.requestDate).append('\n');

		return sb.toString();
	}
}
