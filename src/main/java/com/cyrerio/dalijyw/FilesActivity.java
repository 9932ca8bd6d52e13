/*
 * Shows the file list in a ListView. onCreate creates the handler and starts FilesService. Every
 * onResume starts a DownloadThread that retries the page download, parses it with HTMLParse and
 * posts the list to the handler. The handler runs on the UI thread: it stores the list in
 * fileInfos, writes the label and rebuilds the adapter, and a tap then opens the tapped entry's
 * link. The handler must exist before a download thread posts to it, and the lifecycle's order of
 * onCreate before onResume ensures this.
 */
package com.cyrerio.dalijyw;

import Download.HTMLParse;
import Download.HttpDownloader;
import Download.NoteInfo;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class FilesActivity extends ListActivity {

    private ImageView imageView = null;
    private TextView textView = null;
    /**
     * Created in onCreate on the UI thread, so the messages that DownloadThread posts through it
     * are handled on that thread.
     */
    UpdateListViewHandler updateHandler;
    /**
     * Null until the first list arrives; onListItemClick indexes it by row position.
     */
    ArrayList<NoteInfo> fileInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        // StrictMode policies apply to the whole process, so the last screen to call this decides
        // them.
        setStrictMode();

        updateHandler = new UpdateListViewHandler();

        textView = (TextView) findViewById(R.id.textView);
        imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.education));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        startFilesService();
    }

    private void setStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectAll()
                .penaltyLog()
                .build());

        // Thread violations, including network access on the main thread caught by detectAll, are
        // only logged. A leaked SQLite or closeable object, however, ends the process because of
        // penaltyDeath.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath()
                .build());
    }

    /**
     * Starts NotesService; in this screen it is called only from the menu.
     */
    private void startNewsService() {
        Intent intent = new Intent();
        intent.setClass(FilesActivity.this, NotesService.class);
        this.startService(intent);
    }

    /**
     * If the service is already running, this only delivers another start command, and FilesService
     * replaces its polling thread with a new one.
     */
    private void startFilesService() {
        Intent intent = new Intent();
        intent.setClass(FilesActivity.this, FilesService.class);
        this.startService(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST is 1, so the items get ids 1, 2 and 3 and appear in that order.
        // onOptionsItemSelected compares against these ids.
        menu.add(0, START_SERVICE, 1, R.string.DaliJYW_start);
        menu.add(0, STOP_SERVICE, 2, R.string.DaliJYW_stop);
        menu.add(0, ABOUT, 3, R.string.DaliJYW_about);
        return super.onCreateOptionsMenu(menu);
    }

    private final static int START_SERVICE = Menu.FIRST;// 定义服务的序号
    private final static int STOP_SERVICE = Menu.FIRST + 1;// 停止服务的序号
    private final static int ABOUT = Menu.FIRST + 2;// 显示关于的序号

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == START_SERVICE) {
            startNewsService();
            startFilesService();
        } else if (item.getItemId() == STOP_SERVICE) {
            Intent intent = new Intent();
            intent.setClass(FilesActivity.this, NotesService.class);
            FilesActivity.this.stopService(intent);
        } else if (item.getItemId() == ABOUT) {
            alertDiag("示范学校", "          王小明  2017.3.16");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread on every resume, so the list is fetched again each time the screen comes
        // back to the front. The thread ends after one successful post.
        Thread t = new Thread(new DownloadThread());
        t.start();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position matches the index in fileInfos because listViewUpdate adds one row per entry,
        // in list order.
        Uri uri = Uri.parse(fileInfos.get(position).getUrl().toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        FilesActivity.this.startActivity(intent);
    }

    private void listViewUpdate(ArrayList<NoteInfo> noteInfos) {
        // Each row is a map whose keys match the adapter's key array below. SimpleAdapter pairs
        // the two arrays by position, binding the drawable id to R.id.img and the two strings to
        // their text views.
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<>();
        for (NoteInfo noteInfo : noteInfos) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("img", R.drawable.fileicon);
            map.put("date", noteInfo.getDate().trim());
            map.put("noteItem", noteInfo.getNoteItem());
            listItem.add(map);
        }
        // 适配器
        SimpleAdapter myAdapter = new SimpleAdapter(this, listItem,
                // ListItem的XML
                R.layout.list_view_item_layout,
                // 动态数组与ImageItem对应的子项
                new String[]{"img", "date", "noteItem"},
                //ImageItem的XML文件里面的一个ImageView,TextView ID
                new int[]{R.id.img, R.id.date, R.id.noteItem}
        );
        // A new adapter replaces the previous one on every update.
        setListAdapter(myAdapter);// 显示数据
    }

    private void alertDiag(String title, String content) {

        // The OK button only prints to standard output, and pressing it closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(content)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                System.out.println("My code here");
                            }
                        }).show();
    }

    /**
     * The text view shows the count followed directly by the first link, or the count alone for an
     * empty list.
     */
    class UpdateListViewHandler extends Handler implements Serializable {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is the ArrayList that DownloadThread attached; any other kind of message
            // would fail this cast.
            ArrayList<NoteInfo> noteInfos = (ArrayList<NoteInfo>) msg.obj;
            fileInfos = noteInfos;
            textView.setText(noteInfos.size()
                    + (noteInfos.isEmpty() ? "" : noteInfos.get(0).getUrl().toString()));
            listViewUpdate(noteInfos);
        }
    }

    public class DownloadThread implements Runnable {

        @Override
        public void run() {
            String htmlText = "";
            HttpDownloader httpDownloader = new HttpDownloader();
            // Retries every 100 ms with no limit until a non-empty body arrives; an interrupt is
            // printed and the loop goes on.
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                htmlText = httpDownloader.downLoad("http://www.dljyw.com/list.php?fid=59");
                if (!htmlText.equals(""))
                    break;
            }

            HTMLParse htmlParse = new HTMLParse();
            // A local list: the handler sets fileInfos on the UI thread along with the rows, so a
            // tap always indexes the list that is shown.
            ArrayList<NoteInfo> fileInfos = (ArrayList<NoteInfo>) htmlParse.Parse(htmlText);
            Message msg = updateHandler.obtainMessage();
            msg.obj = fileInfos;
            updateHandler.sendMessage(msg);
        }

    }
}
