/*
 * Downloads an APK advertised by an ad, keeps its progress in a DownloadDao record keyed by file
 * name, and shows it through a status-bar notification and toasts. A caller runs init, then start
 * (or syncFromDao to resume), which leads to startDownload handing this object to a
 * DownloadThread; onComplete, installApk and reportInstall close the cycle. The in-memory status
 * and the stored record status are separate values kept roughly in step. For ad downloads (adType
 * not 0), start, finish and install events are each reported to DownloadRegistry.reportUrl with
 * codes "1", "2" and "3".
 */
package com.tordenix.screen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class ApkDownloader {
    static Logger log = new Logger(ApkDownloader.class.getSimpleName());
    private URL url = null;
    public long totalBytes = 0;
    public long downloadedBytes = 0;
    private boolean paused = false;
    String fileName;
    String downloadUrl = null;
    String filePath; // file full name
    int status;
    String savePath; // directory the file is saved in
    private AdConfig urlBuilder;
    private AdManager reporter;
    private Notification notification;
    private String appName;
    Context context;
    boolean started;
    private boolean showNotification;
    private boolean showToast;
    private boolean hidden;
    private int notificationId = 0;
    /**
     * Shared counter for downloads with adType 0; the first such download gets id 4095, the next
     * 4096, and so on.
     */
    private static int notificationIdCounter = 4095;
    private PendingIntent pendingIntent;

    private NotificationManager notificationManager;
    private int adType = 0;

    int retryCount = 0;
    Handler handler;
    ResetFlagTask progressTask;
    public static String downloadDirName = "DownloadAdTordenix";

    public void init(Context context, String appName, int adType, String downloadUrl, boolean showNotification,
            boolean showToast, boolean hidden) {
        this.showNotification = showNotification;
        this.hidden = hidden;
        this.showToast = showToast;
        this.appName = appName;
        this.adType = adType;
        // Ad downloads reuse their adType as the notification id, so a second download of the same
        // ad type replaces the first notification.
        if (adType == 0) {
            this.notificationId = ApkDownloader.notificationIdCounter++;
        } else {
            this.notificationId = adType;
        }

        this.context = context;
        retryCount = 0;

        this.reporter = new AdManager();
        this.urlBuilder = new AdConfig(context);
        if (downloadUrl == null) {
            // invalid download
            status = 3;
            return;
        }
        String[] fArr = downloadUrl.split("/");
        if (fArr.length > 0) {
            fileName = fArr[fArr.length - 1];
            log.warn("***Downlaod path:" + downloadUrl);
            if (!fileName.endsWith(".apk")) {
                status = 3;
                return;
            }
            this.downloadUrl = downloadUrl;
        } else {
            status = 3;
        }
    }

    /**
     * Loads saved sizes and save path from the stored record and restarts the download only when
     * this object is not already running (status 2) and the record is neither finished (4) nor
     * marked 2; with no record nothing happens.
     */
    public void syncFromDao(DownloadDao dao) {
        if (fileName == null) {
            return;
        }
        DownloadRecord downloadRecord = dao.findByFileName(fileName);
        if (downloadRecord != null) {
            long storedStatus = downloadRecord.status;
            log.debug("dao status:" + storedStatus + " " + "m_iStatus:" + status);
            savePath = downloadRecord.savePath;
            totalBytes = downloadRecord.fileSize;
            downloadedBytes = downloadRecord.downloadedSize;
            if (status == 2) {
                return;
            } else {
                if (storedStatus == 4L || storedStatus == 2L) {
                    return;
                } else {
                    startDownload();
                }
            }
        }
    }

    /**
     * Entry point for a user-requested download: a missing record is created with status 1 and the
     * download starts from zero, while a finished record (4) goes straight to installation.
     */
    public void start(DownloadDao dao, int _notificationId) {
        if (fileName == null) {
            return;
        }
        DownloadRecord downloadRecord = dao.findByFileName(fileName);
        if (downloadRecord == null) {
            log.debug("dao = null");
            downloadedBytes = 0;
            totalBytes = 0;
            savePath = null;
            downloadRecord = new DownloadRecord();
            downloadRecord.fileName = fileName;
            downloadRecord.status = 1L;
            downloadRecord.url = downloadUrl;
            downloadRecord.adType = adType;
            downloadRecord.fileSize = 0;
            downloadRecord.downloadedSize = 0;
            downloadRecord.appName = appName;
            dao.insert(downloadRecord);
            onStart();
            this.updateNotification(0);
            this.startDownload();
            return;
        }

        long status = downloadRecord.status;
        log.debug("dao status:" + status);
        savePath = downloadRecord.savePath;
        totalBytes = downloadRecord.fileSize;
        downloadedBytes = downloadRecord.downloadedSize;

        if (status == 4L) {
            // already downloaded, install it
            filePath = savePath + fileName;
            installApk();
            return;
        } else {
            dao.updateStatus(fileName, 1L);
            // When a nonzero notification id is passed for a non-ad download, the old notification
            // is cancelled (progress 100) before this download switches to the given id, and that
            // id is saved in the record.
            if (adType != 0 || _notificationId == 0) {
                if (this.status == 2) {
                    onAlreadyRunning();
                    return;
                } else {
                    onStart();
                }
            } else {
                dao.updateNotificationId(this.fileName, _notificationId);
                this.updateNotification(100);
                notificationId = _notificationId;
                onStart();
            }

            this.startDownload();
        }
    }

    /**
     * Status is set to 2 before the thread starts, so a concurrent start call already sees the
     * download as running.
     */
    public void startDownload() {
        status = 2;
        new DownloadThread(this).start();
    }

    /**
     * Opens a connection only to read the declared length; the result is -1 when the server sends
     * none and 0 when connecting fails, with 5-second connect and read timeouts.
     */
    final long fetchContentLength(String urlString) {
        long fileSize = 0;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            fileSize = conn.getContentLength();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                fileSize = 0;
            }
        }
        return fileSize;
    }

    /**
     * Marks the download finished both in memory and in the registry, then sends the finish
     * report.
     */
    public void onComplete() {
        this.status = 4;
        DownloadRegistry.getInstance().updateStatus(this.fileName, 4L);
        reportFinished();
    }

    public void resume() {
        this.scheduleProgress();
    }

    /**
     * Setting started here stops further notifications for hidden downloads; the Handler is made
     * once on the calling thread's looper, and each call posts the same task again after
     * AdSlot.defaultTimeout.
     */
    private void scheduleProgress() {

        started = true;
        if (handler == null) {
            handler = new Handler();
            progressTask = new ResetFlagTask(this);
        }

        handler.postDelayed(progressTask, AdSlot.defaultTimeout);
    }

    /**
     * Returns 0 for a missing path; otherwise block size times available blocks, for example 4096
     * × 262144 = 1 GiB, logged as 1024.
     */
    private long getFreeSpace(String path) {
        File file = new File(path);
        if (!file.exists()) {
            log.warn(path + " exists");
            return 0;
        }
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocksL = stat.getAvailableBlocks();
        long available = blockSize * availableBlocksL;
        log.warn(path + " [size=" + (available / (1024 * 1024)) + "]");
        return available;
    }

    /**
     * An existing partial file counts toward the room, and a 1 MiB margin is required. Example:
     * fileSize 10 MiB, 4 MiB already written, 8 MiB free gives 12 > 11, so true; a file already at
     * the exact nonzero size passes at once.
     */
    private boolean hasEnoughSpace(String path, String name, long fileSize) {
        String fullPath = path + name;
        File file = new File(fullPath);
        if (file.exists()) {
            long tmpFileSize = file.length();
            long freeSize = this.getFreeSpace(path);
            if (tmpFileSize == fileSize && fileSize != 0) {
                return true;
            }
            if (freeSize + tmpFileSize > fileSize + (1024 * 1024)) {
                return true;
            }
            return false;
        } else {
            if (this.getFreeSpace(path) > fileSize + (1024 * 1024)) {

                return true;
            }
            return false;
        }

    }

    /**
     * Tries the primary external storage folder, then the volume chosen by StorageManager, then
     * any environment variable whose value has room and contains "sdcard" after its first
     * character; returns null when none qualifies.
     */
    String findSaveDir(Context context, String name, long fileSize) {
        String path = Environment.getExternalStorageDirectory() + "/" + downloadDirName + "/";

        // An unknown size (0) skips the space checks and uses the primary folder as is.
        if (fileSize == 0) {
            File file = new File(path);
            if (!file.exists()) {
                // mkdir creates only the last folder, so this works only when the parent already
                // exists.
                file.mkdir();
            }
            return path;
        }
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        if (this.hasEnoughSpace(path, name, fileSize)) {
            return path;
        }

        StorageManager storageManager = StorageManager.getInstance();
        storageManager.loadVolumes();
        StorageVolume volume = storageManager.getVolume();
        String newPath = volume.getPath() + "/" + downloadDirName + "/";
        File newFile = new File(newPath);
        if (!newFile.exists()) {
            newFile.mkdir();
        }

        if (this.hasEnoughSpace(newPath, name, fileSize)) {
            return newPath;
        }

        // fall back to any environment path that points at an sdcard with enough room
        Map<String, String> localMap = System.getenv();
        Iterator<String> iterator = localMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String envPath = System.getenv(key);
            if (this.hasEnoughSpace(envPath, name, fileSize)) {
                if (envPath.indexOf("sdcard") > 0) {
                    log.debug(envPath + "");
                    String newPath2 = envPath + "/" + downloadDirName + "/";
                    File newFile2 = new File(newPath2);
                    if (!newFile2.exists()) {
                        newFile2.mkdir();
                    }
                    return newPath2;
                }
            }
        }

        return null;
    }

    public boolean matchesFileName(String fn) {
        if (fileName == null) {
            return false;
        }
        return fileName.equals(fn);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Integer percent of bytes done, for example 512 of 2048 gives 25; stays 0 while the total
     * size is unknown.
     */
    public int getProgressPercent() {
        int p = 0;
        if (totalBytes != 0) {
            log.warn("m_downSize:" + downloadedBytes + "  m_downFileSize:" + totalBytes);
            p = (int) (downloadedBytes * 100 / totalBytes);
        }
        return p;
    }

    /**
     * A value of 100 removes the notification instead of showing 100%; hidden downloads show it
     * only until scheduleProgress sets started.
     */
    void updateNotification(int progress) {
        if (!showNotification) {
            return;
        }
        if (hidden && started) {
            return;
        }
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (progress == 100) {
            notificationManager.cancel(this.notificationId);
            return;
        } else {
            // The notification, its intent and ticker text are built only on the first call, so
            // the ticker reflects whether that first call was the start (0) or a later progress
            // value.
            if (notification == null) {
                notification = new Notification();
                Intent intent = new Intent(this.context, TordenixAdActivity.class);
                Bundle bundle = new Bundle();
                if (hidden) {
                    // The key tells TordenixAdActivity whether the tapped notification belongs to
                    // a hidden download; the notification id doubles as the request code so each
                    // download gets its own PendingIntent.
                    bundle.putString("HideNOTID", this.notificationId + "");
                } else {
                    bundle.putString("NOTID", this.notificationId + "");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                this.pendingIntent = PendingIntent.getActivity(this.context, this.notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.icon = android.R.drawable.stat_sys_download;
                notification.when = System.currentTimeMillis();
                if (progress == 0) {
                    notification.tickerText = this.appName + "开始下载";
                } else {
                    notification.tickerText = this.appName + "正在下载";
                }
            }
            notification.setLatestEventInfo(context, this.appName, progress + "%", pendingIntent);
            notificationManager.notify(this.notificationId, notification);
        }

    }

    private void onStart() {
        if (showToast) {
            Toast.makeText(context, this.appName + " 开始下载...", Toast.LENGTH_SHORT).show();
        }

        if (this.adType != 0) {
            this.reporter.reportDownType(this.urlBuilder.buildUrl(DownloadRegistry.reportUrl, this.adType + "", "1"));
        }
        updateNotification(0);
    }

    private void onAlreadyRunning() {
        if (showToast) {
            Toast.makeText(context, this.appName + " 正在下载", Toast.LENGTH_SHORT).show();
        }
    }

    private void reportFinished() {
        if (this.adType != 0) {
            this.reporter.reportDownType(this.urlBuilder.buildUrl(DownloadRegistry.reportUrl, this.adType + "", "2"));
        }
    }

    public void reportInstall() {
        if (this.adType != 0) {
            this.reporter.reportDownType(this.urlBuilder.buildUrl(DownloadRegistry.reportUrl, this.adType + "", "3"));
        }
    }

    /**
     * A missing file or one the package manager cannot parse leads to a fresh download with stored
     * status 1; a readable file is handed to the system installer.
     */
    public void installApk() {
        log.debug("installAPK");
        String path = getFilePath();
        File apkFile = new File(path);
        if (!apkFile.exists()) {
            this.onStart();
            DownloadRegistry.getInstance().updateStatus(fileName, 1L);
            this.startDownload();
            return;
        }

        if (isValidApk(context, path)) {
            Intent intent = new Intent();
            // NEW_TASK is needed because the stored context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            this.context.startActivity(intent);
        } else {
            try {
                apkFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

            DownloadRegistry.getInstance().updateStatus(fileName, 1L);
            this.startDownload();
        }
    }

    /**
     * An archive counts as valid only when PackageManager can read package info from it; a null
     * result or any exception gives false.
     */
    public static boolean isValidApk(Context context, String apkFilePath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

}
