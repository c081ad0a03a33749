package mobi.evnevik.android.common.download;

/**
 * 下载任务状态
 * 
 * 
 */
public enum DownloadTaskState {
	/**
	 * 任务还没有开始
	 */
	DOWNLOAD_TASK_STATE_NOT_START, 
	
	/**
	 * 任务正在进行中
	 */
	DOWNLOAD_TASK_STATE_PROCEEDING,
	
	/**
	 * 任务已经正常结束
	 */
	DOWNLOAD_TASK_STATE_FINISHED,
	
	/**
	 * 任务失败了
	 */
	DOWNLOAD_TASK_STATE_FAILED, 
	
	/**
	 * 任务被取消了
	 */
	DOWNLOAD_TASK_STATE_CANCELED;
}
