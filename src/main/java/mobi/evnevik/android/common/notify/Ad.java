package mobi.evnevik.android.common.notify;

/**
 * The notification ad the server sent, as AppConfigManager saves and loads it.
 */
public final class Ad {
	private String adid;
	private String title;
	private String bar;
	private String txt;
	private String pkg;
	private String app;
	private String url;
	private String openMode;
	private long saveTime;

	public String getAdid() {
		return adid;
	}

	public void setAdid(String adid) {
		this.adid = adid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBar() {
		return bar;
	}

	public void setBar(String bar) {
		this.bar = bar;
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOpenMode() {
		return openMode;
	}

	public void setOpenMode(String openMode) {
		this.openMode = openMode;
	}

	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}
}
