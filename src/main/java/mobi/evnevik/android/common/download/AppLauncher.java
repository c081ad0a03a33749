/*
 * A Runnable that waits three seconds and then opens the launcher activity of one package, if that
 * package has one. DownloadHandler posts it once the downloaded app reports as installed.
 */
package mobi.evnevik.android.common.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * 下载并且安装完成之后自动启动app
 * @see AppLauncher#run()
 */
public final class AppLauncher implements Runnable  {
	
	/**
	 * 上下文
	 */
	private Context context;
	
	/**
	 * 包名
	 */
	private String packageName;
	
	/**
	 * Default constructor
	 */
	public AppLauncher(Context myContext, String myPackageName) {
		this.context = myContext;
		this.packageName = myPackageName;
	}
	
	/**
	 *  等待三秒后启动已安装的应用
	 *  @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		try {
			// The sleep runs on whichever thread executes run. When it is posted to
			// DownloadHandler, it blocks that handler's looper for 3 s.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		// Packages without a launcher activity yield null, and then nothing is started.
		if (intent != null) {
			context.startActivity(intent);
		}
	}
}
