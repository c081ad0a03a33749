/*
 * Downloads one file over HTTP GET into local storage and reports through the Handler. run picks a
 * file name and chooses a directory on external storage or in the app's files folder. It deletes
 * any old copy, then streams the body to disk. Messages are 0 to 99 for percent, 100 when done
 * (obj is the path, arg1 the seconds taken), -100 on failure (obj is the error text when an
 * exception caused it), and -200 when cancelled.
 */
package mobi.evnevik.android.common.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

    private static final String tag = DownloadThread.class.getSimpleName();

    private Context context;
    private String fileName;
    private String url;
    private Handler handler;

    // 下载到本地那个文件路径
    private String filePath;
    
    /**
     * Content-Length of the answer; -1 means the server gave none.
     */
    private int totalLength;
    /**
     * volatile because cancel() is called from another thread while run's loop reads it.
     */
    private volatile boolean cancelled;

    public DownloadThread(Context context, Handler handler, String url,
            String fileName) {
        this.context = context;
        this.handler = handler;
        this.url = url;
        this.fileName = fileName;
        cancelled = false;
    }

    public final void cancel() {
        this.cancelled = true;
    }

    public final String getFilePath() {
        return filePath;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();

        HttpURLConnection httpURLconn = null;
        RandomAccessFile fileOutputStream = null;
        InputStream is = null;

        try {
            URL myURL = new URL(this.url);
            httpURLconn = (HttpURLConnection) myURL.openConnection();
            httpURLconn.setConnectTimeout(60 * 1000);
            httpURLconn.setReadTimeout(60 * 1000);

            httpURLconn.setRequestMethod("GET");

            totalLength = httpURLconn.getContentLength();
            // Without a length no percentage can be computed. The download stops with -100 and no
            // error text.
            if (totalLength == -1) {
                handler.sendEmptyMessage(-100);
                return;
            }

            String f = "";
            if (fileName == null) {
                String contentDisposition = httpURLconn
                        .getHeaderField("Content-Disposition");
                if (contentDisposition != null) {
                    // 从http头中取文件名
                    int idx = contentDisposition.lastIndexOf("filename=");
                    f = contentDisposition
                            .substring(idx + "filename=".length())
                            .replace("\"", "").trim();
                    int sep = Math.max(f.lastIndexOf('/'), f.lastIndexOf('\\'));
                    f = f.substring(sep + 1).trim();
                }

                if (f.equals("")) {
                    // 从url中取文件名
                    f = httpURLconn.getURL().toString();
                    int idx = f.lastIndexOf("/");
                    f = f.substring(idx + 1);
                }
            } else {
                f = fileName;
            }

            String path;
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                path = "/sdcard/EvneVik/download";
            } else {
                path = "/data/data/" + context.getPackageName() + "/files";
            }

            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, f);
            // The canonical target must lie inside dir. A name such as ".." that resolves
            // elsewhere throws IOException, which is reported as -100.
            if (!file.getCanonicalPath().startsWith(
                    dir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + f);
            }

            if (dir.getAbsolutePath().startsWith("/data/data/")) {
                // Mode 771 gives other users search permission on the internal directory. A
                // failure here is only printed and does not stop the download.
                try {
                    String command = "chmod 771 " + dir.getAbsolutePath();
                    Runtime runtime = Runtime.getRuntime();
                    Process chmod = runtime.exec(command);
                    chmod.waitFor();
                    chmod.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // 先删除文件再下载
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            }

            this.filePath = file.getAbsolutePath();
            // "rwd" mode writes file content synchronously to storage on every write.
            fileOutputStream = new RandomAccessFile(file, "rwd");

            is = httpURLconn.getInputStream();
            int downLength = 0;
            byte[] buffer = new byte[1024 * 10];
            int numread;
            int progress = -1;
            while ((numread = is.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, numread);
                downLength += numread;
                // The percentage is computed in float and truncated. For example, 5120 of 10240
                // bytes gives 50. A message is sent only when that integer changes, so there are
                // at most about 101 messages.
                int p = (int) (((float) downLength / totalLength) * 100);
                if (progress != p) {
                    progress = p;
                    // 100 is tested before cancelled, so a cancel that arrives with the last chunk
                    // is ignored and completion is reported.
                    if (progress == 100) {
                        // 需通知
                        Message msg = handler.obtainMessage();
                        msg.what = 100;
                        msg.obj = file.getAbsolutePath();
                        msg.arg1 = (int) ((System.currentTimeMillis() - startTime) / 1000);
                        handler.sendMessage(msg);
                    } else if (cancelled) {
                        handler.sendEmptyMessage(-200);
                        break;
                    } else {
                        handler.sendEmptyMessage(progress);
                    }
                }
            }
        } catch (Exception e) {
            handler.obtainMessage(-100, e.toString()).sendToTarget();
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                httpURLconn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
