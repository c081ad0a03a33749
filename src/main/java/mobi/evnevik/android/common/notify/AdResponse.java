package mobi.evnevik.android.common.notify;

/**
 * The notification-ad answer's status part: r_stat 1 when there is an ad to show, 0 when not.
 */
public final class AdResponse {
	private String rstat;
	private String rid;
	private String adReqDt;
	private String showModeMode;
	private String showModeStrategy;

	public String getRstat() {
		return rstat;
	}

	public void setRstat(String rstat) {
		this.rstat = rstat;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getAdReqDt() {
		return adReqDt;
	}

	public void setAdReqDt(String adReqDt) {
		this.adReqDt = adReqDt;
	}

	public String getShowModeMode() {
		return showModeMode;
	}

	public void setShowModeMode(String showModeMode) {
		this.showModeMode = showModeMode;
	}

	public String getShowModeStrategy() {
		return showModeStrategy;
	}

	public void setShowModeStrategy(String showModeStrategy) {
		this.showModeStrategy = showModeStrategy;
	}
}
