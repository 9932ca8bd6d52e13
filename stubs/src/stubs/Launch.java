package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Stand-in for the Android device that hosts the app, for the README's start command: under
 * Robolectric it serves stubs/site, launches the manifest's launcher activity, starts each tab's
 * activity as a TabHost would, and prints the label and rows of each list once it has filled.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        StandInSite.serve(Paths.get("stubs/site"));
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        TabHost tabHost = ((android.app.TabActivity) Robolectric.buildActivity(main, launcher)
                .setup().get()).getTabHost();
        ShadowTabHost tabs = shadowOf(tabHost);
        for (int i = 0; ; i++) {
            tabHost.setCurrentTab(i);
            if (tabHost.getCurrentTabTag() == null)
                break;
            Intent content = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
            ListActivity tab = (ListActivity) Robolectric.buildActivity(Class.forName(
                    content.getComponent().getClassName()).asSubclass(Activity.class), content)
                    .setup().get();
            // Polls up to 300 times at 100 ms, about 30 seconds, idling the main looper so posted
            // results reach the list; if the adapter is still null, the tab prints its label and
            // no rows.
            for (int wait = 0; tab.getListAdapter() == null && wait < 300; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ListAdapter rows = tab.getListAdapter();
            System.out.println("[" + tabHost.getCurrentTabTag() + "] "
                    + ((TextView) tab.findViewById(com.cyrerio.dalijyw.R.id.textView)).getText());
            for (int row = 0; rows != null && row < rows.getCount(); row++)
                System.out.println("  " + rows.getItem(row));
        }
    }
}
