/*
 * Hosts two tabs, each launching its own activity through an Intent: NotesActivity under the first
 * tab and FilesActivity under the second, both with the same small icon. Each tab spec's tag is
 * the same text as its label.
 */
package com.cyrerio.dalijyw;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class MainActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //获取TabHost对象
        TabHost tabHost = getTabHost();
        //为TabHost添加标签
        //新建一个newTabSpec(newTabSpec)
        //设置其标签和图标（setIndicator）
        //设置内容（setContent）
        Intent intent1 = new Intent();
        intent1.setClass(this, NotesActivity.class);
        TabHost.TabSpec noticeTabSpec = tabHost.newTabSpec("工作通知");
        noticeTabSpec.setIndicator("工作通知",
                getResources().getDrawable(R.drawable.smallicon));
        noticeTabSpec.setContent(intent1);
        // The first tab added becomes the current tab, so the notice screen is the one shown at
        // start.
        tabHost.addTab(noticeTabSpec);
        Intent intent2 = new Intent();
        intent2.setClass(this, FilesActivity.class);
        TabHost.TabSpec filesTabSpec = tabHost.newTabSpec("文件专区");
        filesTabSpec.setIndicator("文件专区",
                getResources().getDrawable(R.drawable.smallicon));
        filesTabSpec.setContent(intent2);
        tabHost.addTab(filesTabSpec);
    }
}
