/*
 * Polls the file list page in the background and raises a notification whenever the first entry
 * differs from the last one seen. Each start command with an intent replaces the polling thread,
 * and onDestroy interrupts it. Every sleep in the thread returns on InterruptedException, so any
 * interrupt ends polling. noteInfos and noteInfoFirst are written by the polling thread and read
 * by addNotification on that same thread.
 */
package com.cyrerio.dalijyw;

import Download.HTMLParse;
import Download.HttpDownloader;
import Download.NoteInfo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.util.ArrayList;

public class FilesService extends Service {
    ArrayList<NoteInfo> noteInfos = null;
    /**
     * Starts as an all-empty entry, so the first parsed list whose top entry has any non-empty
     * field triggers a notification.
     */
    NoteInfo noteInfoFirst = null;
    Thread checkFilesThread = null;

    public FilesService() {
        noteInfoFirst = new NoteInfo();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service runs only through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent is null when the system restarts the service after killing it, and then no poller
        // is started. Each start command with an intent replaces the polling thread.
        if (intent != null) {
            if (checkFilesThread != null)
                checkFilesThread.interrupt();
            checkFilesThread = new Thread(new CheckFilesThread());
            checkFilesThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (checkFilesThread != null)
            checkFilesThread.interrupt();
        super.onDestroy();
    }

    /**
     * Reads the link of the first entry in noteInfos, so the list must be non-empty; the poller
     * calls this only after checking that.
     */
    private void addNotification(String noticeTitle, String content) {

        NotificationManager filesManager =
                (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        String filesUrl = noteInfos.get(0).getUrl().toString();

        Uri uri = Uri.parse(filesUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Request code 0 and no flags; tapping the notification opens the link in a viewer.
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 0);
        System.out.println("---------------------------------333");
        Notification notify = new Notification.Builder(this)
                .setSmallIcon(R.drawable.smallicon)//设置状态栏小图标
                .setTicker(noticeTitle + "，请注意查收！")//设置《状态栏显示通知信息
                .setContentTitle("教育网有新文件")//设置通知的标题
                .setContentText(content)//设置通知的内容
                .setContentIntent(pendIntent)//设置通知的intent消息
                .setNumber(1)//设置通知显示的消息标号，如果有多条，则将递减条数覆盖显示
                .build();
        notify.defaults |= Notification.DEFAULT_ALL;// 向通知消息添加默认的提示音、闪光、振动等效果
        notify.flags |= android.app.Notification.FLAG_AUTO_CANCEL;//点击通知后自动取消
        // The fixed id 2 makes each new notification replace the previous one instead of adding
        // another.
        filesManager.notify(2, notify);//显示通知

    }

    public class CheckFilesThread implements Runnable {
        @Override
        public void run() {
            String htmlText = "";
            HttpDownloader httpDownloader = new HttpDownloader();
            // Each round waits 500 ms, then retries every 500 ms until a non-empty page arrives.
            // It parses and compares the result, then sleeps 300000 ms (five minutes) before the
            // next round.
            while (true) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    htmlText = httpDownloader.downLoad("http://www.dljyw.com/list.php?fid=59");
                    if (!htmlText.equals(""))
                        break;
                }
                HTMLParse htmlParse = new HTMLParse();
                noteInfos = (ArrayList<NoteInfo>) htmlParse.Parse(htmlText);
                if (noteInfos != null && !noteInfos.isEmpty()) {
                    // Compares all three fields of the first entry. The new entry is remembered
                    // before notifying, so each change is announced once.
                    if (!noteInfos.get(0).equals(noteInfoFirst)) {
                        noteInfoFirst = noteInfos.get(0);
                        addNotification("教育网有新文件", noteInfoFirst.getNoteItem());
                    }
                }
                try {
                    Thread.sleep(300000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
