/*
 * Keeps download tasks in the order they were added, starts each one as it is added, and finds a
 * task again by its key.
 */
package mobi.evnevik.android.adsdk.download;

import java.util.ArrayList;

import mobi.evnevik.android.adsdk.AdManager;

/**
 * 管理下载任务列表
 */
public final class DownloadTaskManager {

    private AdManager adManager;

    /**
     * Initialize Task Manager with the AdManager passed in.
     * @param adManager adManager
     */
    public DownloadTaskManager(final AdManager adManager)
    {
        this.adManager = adManager;
    }

    private ArrayList tasks = new ArrayList();

    /**
     * Scans the list in order and returns the first task whose key equals the argument, or null; a
     * null key finds nothing because equals(null) is false.
     */
    public final DownloadTask findTask(final String key)
    {
        DownloadTask task = null;
        int n = tasks.size();
        for (int i=0; i<n; i++)
        {
            DownloadTask dt = (DownloadTask) tasks.get(i);
            if (dt.getTaskKey().equals(key))
            {
                task = dt;
                break;
            }
        }
        return task;
    }

    public final void addTask(final DownloadTask task)
    {
        // There is no duplicate check, so adding a task with an existing key keeps both, and
        // findTask returns the earlier one.
        tasks.add(task);
        task.start();
    }

}
