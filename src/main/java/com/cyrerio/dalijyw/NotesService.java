/*
 * Polls a web page of notices every five minutes on a background thread, parses it into a list of
 * NoteInfo items and passes that list to NotesActivity through its static handler. When the first
 * parsed item differs from the one remembered in noteInfoFirst, the service raises a system
 * notification that opens that item's URL. noteInfos and noteInfoFirst are written by the polling
 * thread and read by addNotification, which expects noteInfos to hold at least one item.
 */
package com.cyrerio.dalijyw;

import Download.HTMLParse;
import Download.HttpDownloader;
import Download.NoteInfo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;

public class NotesService extends Service {
	ArrayList<NoteInfo> noteInfos = null;
	NoteInfo noteInfoFirst = null;
	Thread checkNewsThread = null;

	public NotesService() {
		// Starts as a blank NoteInfo, so the first non-empty page is compared against this
		// placeholder.
		noteInfoFirst=new NoteInfo();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding throws, so the service works only when started.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null){
			// Each non-null start command replaces the polling thread, so one polls at a time.
			if(checkNewsThread!=null)
				checkNewsThread.interrupt();
			checkNewsThread=new Thread(new CheckNewsThread());
			checkNewsThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Interrupting makes whichever sleep the thread is in throw, which returns from run and
		// ends polling.
		if(checkNewsThread!=null)
			checkNewsThread.interrupt();
		super.onDestroy();
	}
	public class CheckNewsThread implements Runnable {

		@SuppressWarnings("unchecked")
		@Override
		public void run() {

			HttpDownloader httpDownload = new HttpDownloader();
			// Runs until interrupted by onDestroy or by a newer start command.
			while (true) {
				String htmlText = "";
                try {
                    // A short pause before each cycle that also gives the thread a point to exit.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                // retry until the page has been downloaded
                do {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
					htmlText = httpDownload.downLoad("http://www.dljyw.com/list.php?fid=58");					
				} while (htmlText.equals(""));

				// 定义一个解析的类
				HTMLParse htmlParse = new HTMLParse();
				// 存储解析并返回的数据
				noteInfos = (ArrayList<NoteInfo>) htmlParse.Parse(htmlText);
				if (noteInfos != null && !noteInfos.isEmpty()) {			
					// Only the top item is compared, so a new notice counts as new only when it
					// appears first.
					if(!noteInfos.get(0).equals(noteInfoFirst)){
						noteInfoFirst=noteInfos.get(0);
						addNotification("教育网有新通知", noteInfoFirst.getNoteItem());				
					}					
					// The list is sent every cycle, even when nothing changed, so the activity
					// refreshes each time.
					Message msg=NotesActivity.updateHandler.obtainMessage();
					msg.obj=noteInfos;
					NotesActivity.updateHandler.sendMessage(msg);
				}
				try {
					// 1000 * 60 * 5 = 300000 ms, which is five minutes between checks.
					Thread.sleep(1000 * 60 * 5);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
	private void addNotification(String ticker, String summary){
        //define the notification manager to display the notification
        @SuppressWarnings("deprecation")
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //creates a new pending intent
		String url=noteInfos.get(0).getUrl().toString();
		// The URL comes from the same first item just stored in noteInfoFirst.
		Uri uri=Uri.parse(url);
        Intent i=new Intent(Intent.ACTION_VIEW,uri);
        PendingIntent pendingintent= PendingIntent.getActivity(this, 0, i, 0);
        
        
        //defines and builds the notification 
        Notification.Builder builder = new Notification.Builder(this);
        builder = builder.setSmallIcon(R.drawable.smallicon)
               .setTicker(ticker+"，请注意查收！")
               .setContentTitle("教育网新通知")
               .setContentText(summary)
               .setContentIntent(pendingintent)
               .setNumber(1);
        
       //sets the notification id and builds the notification 
        Notification myNoti = builder.build();
        // Adds the default sound, vibration and lights, and auto-cancel removes the notification
        // once tapped.
        myNoti.defaults |=Notification.DEFAULT_ALL;	
             
        myNoti.flags |= Notification.FLAG_AUTO_CANCEL;
        // A fixed id means each new notice replaces the previous notification instead of adding
        // another.
        int notificationId = 1;
        notificationManager.notify(notificationId, myNoti);
      
}
}
