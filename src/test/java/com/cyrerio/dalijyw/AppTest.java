package com.cyrerio.dalijyw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTabHost;

import stubs.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void serveSite() throws Exception {
        // The server is shared across tests, so each test repoints it at its own empty folder; a
        // fid with no data file there is served as 404.
        StandInSite.serve(folder.getRoot().toPath());
        app = RuntimeEnvironment.getApplication();
    }

    /** Replaces the site's data file for fid in one step, so no download reads it half written. */
    private void site(int fid, String entries) throws Exception {
        // The temporary file is created in the same folder, so the atomic move stays on one file
        // system.
        Path data = folder.newFile().toPath();
        Files.writeString(data, entries);
        Files.move(data, folder.getRoot().toPath().resolve(fid + ".txt"),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds; each round runs the main looper's pending
        // tasks so that results posted from worker threads are applied.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Live threads running the given poller class, whatever service instance started them. */
    private static long pollers(Class<?> poller) {
        // A thread counts when any frame in its stack belongs to the class, so pollers started by
        // earlier tests or service instances are included; tests compare against a count taken at
        // their start.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.isAlive() && Arrays.stream(
                thread.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(poller.getName()))).count();
    }

    /** Picks the options menu item with the given label, as a user's tap does. */
    private static void choose(Activity activity, int label) {
        // The menu is built fresh on each call through the activity's own callback, and the item
        // is then found by its label text.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findMenuItem(activity.getString(label)));
    }

    @Test
    public void startShowsTwoTabsWhoseActivitiesShowTheirLayout() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup drives the activity to a resumed, visible state, so its tab host is filled.
        TabHost tabHost = Robolectric.buildActivity(MainActivity.class, launcher).setup().get().getTabHost();
        ShadowTabHost tabs = shadowOf(tabHost);
        String[] tags = {"工作通知", "文件专区"};
        Class<?>[] classes = {NotesActivity.class, FilesActivity.class};
        for (int i = 0; i < 2; i++) {
            TabHost.TabSpec spec = tabs.getSpecByTag(tags[i]);
            assertEquals(tags[i], shadowOf(spec).getIndicatorLabel());
            assertEquals(R.drawable.smallicon,
                    shadowOf(shadowOf(spec).getIndicatorIcon()).getCreatedFromResId());
            Intent content = shadowOf(spec).getContentAsIntent();
            assertEquals(classes[i].getName(), content.getComponent().getClassName());
            // Each tab's activity is built from the spec's content intent and only created, which
            // is enough to check its layout.
            ListActivity tab = (ListActivity) Robolectric.buildActivity(
                    classes[i].asSubclass(Activity.class), content).create().get();
            ImageView header = tab.findViewById(R.id.imageView);
            assertEquals(R.drawable.education, shadowOf(header.getDrawable()).getCreatedFromResId());
            assertTrue(tab.findViewById(R.id.textView) instanceof TextView);
            // The header image and the list share one parent view.
            assertEquals(header.getParent(), tab.getListView().getParent());
        }
    }

    @Test
    public void notesListRetriesUntilThePageIsServedThenShowsEachEntry() throws Exception {
        ActivityController<NotesActivity> controller = Robolectric.buildActivity(NotesActivity.class).setup();
        ListActivity notes = controller.get();
        // No 58.txt exists yet, so every fetch gets 404; after 600 ms the list must still have no
        // adapter.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notes.getListAdapter());

        // A page without entries: no rows, and the label shows the count alone.
        site(58, "");
        // Writing the file with no further calls must lead to an adapter, so the activity keeps
        // fetching on its own after a failed page.
        waitFor(() -> notes.getListAdapter() != null);
        assertEquals(0, notes.getListAdapter().getCount());
        assertEquals("0", ((TextView) notes.findViewById(R.id.textView)).getText().toString());

        site(58, "7,2017-03-15,春季通知\n6,2017-03-01,安全通知\n");
        // The test relies on pause and resume to make the list fetch the page again.
        controller.pause().resume();
        waitFor(() -> notes.getListAdapter().getCount() > 0);
        ListAdapter rows = notes.getListAdapter();
        assertEquals(2, rows.getCount());
        // Each row is a map with img, date and noteItem keys.
        Map<?, ?> first = (Map<?, ?>) rows.getItem(0);
        assertEquals(R.drawable.fileicon, first.get("img"));
        assertEquals("2017-03-15", first.get("date"));
        assertEquals("春季通知", first.get("noteItem"));
        TextView shown = rows.getView(1, null, notes.getListView()).findViewById(R.id.noteItem);
        assertEquals("安全通知", shown.getText().toString());
        // The label reads the entry count followed directly by the first entry's link, here 2 and
        // then the fid=58, id=7 link.
        assertEquals("2http://dljyw.com/show.php?fid=58&id=7",
                ((TextView) notes.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void filesListShowsTheFilesPage() throws Exception {
        site(59, "");
        ActivityController<FilesActivity> controller = Robolectric.buildActivity(FilesActivity.class).setup();
        ListActivity files = controller.get();
        waitFor(() -> files.getListAdapter() != null);
        // An empty files page still gives an adapter, and the label shows 0 alone.
        assertEquals("0", ((TextView) files.findViewById(R.id.textView)).getText().toString());

        site(59, "3,2017-03-14,考试说明\n");
        controller.pause().resume();
        waitFor(() -> files.getListAdapter().getCount() > 0);
        assertEquals(1, files.getListAdapter().getCount());
        assertEquals("考试说明", ((Map<?, ?>) files.getListAdapter().getItem(0)).get("noteItem"));
        assertEquals("1http://dljyw.com/show.php?fid=59&id=3",
                ((TextView) files.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void tappingARowViewsItsLink() throws Exception {
        site(58, "7,2017-03-15,春季通知\n6,2017-03-01,安全通知\n");
        site(59, "3,2017-03-14,考试说明\n2,2017-03-06,校历\n");
        Class<?>[] classes = {NotesActivity.class, FilesActivity.class};
        String[] secondLinks = {"http://dljyw.com/show.php?fid=58&id=6", "http://dljyw.com/show.php?fid=59&id=2"};
        for (int i = 0; i < 2; i++) {
            ListActivity list = (ListActivity) Robolectric.buildActivity(
                    classes[i].asSubclass(Activity.class)).setup().get();
            waitFor(() -> list.getListAdapter() != null);
            // Clicking position 1 must open the second entry's link with a VIEW intent.
            list.getListView().performItemClick(null, 1, 1);
            Intent view = shadowOf(list).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(secondLinks[i], view.getDataString());
        }
    }

    @Test
    public void startMenuStartsBothServices() {
        ShadowApplication host = shadowOf(app);
        for (Class<?> cls : new Class<?>[]{NotesActivity.class, FilesActivity.class}) {
            Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class)).create().get();
            // Cleared so that the next two started services are the ones the menu item starts,
            // notes first and then files.
            host.clearStartedServices();
            choose(activity, R.string.DaliJYW_start);
            assertEquals(NotesService.class.getName(), host.getNextStartedService().getComponent().getClassName());
            assertEquals(FilesService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void stopMenuStopsOnlyTheNotesService() {
        ShadowApplication host = shadowOf(app);
        for (Class<?> cls : new Class<?>[]{NotesActivity.class, FilesActivity.class}) {
            Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class)).create().get();
            choose(activity, R.string.DaliJYW_stop);
            assertEquals(NotesService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
            // Null here shows the files service was not stopped.
            assertNull(host.getNextStoppedService());
        }
    }

    @Test
    public void aboutMenuShowsTheAuthorDialog() {
        for (Class<?> cls : new Class<?>[]{NotesActivity.class, FilesActivity.class}) {
            Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class)).create().get();
            choose(activity, R.string.DaliJYW_about);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The title is looked up by the appcompat alertTitle id, since the dialog is the
            // support library's AlertDialog.
            assertEquals("示范学校", ((TextView) dialog.findViewById(
                    android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals("王小明  2017.3.16", ((TextView) dialog.findViewById(android.R.id.message))
                    .getText().toString().trim());
            assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // Clicking OK and then running the main looper dismisses the dialog.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void notesServiceNotifiesOnANewTopEntryAndFillsTheNotesList() throws Exception {
        // Pollers left over from other tests are counted first, so later checks use relative
        // counts.
        long running = pollers(NotesService.CheckNewsThread.class);
        site(58, "");
        ListActivity notes = Robolectric.buildActivity(NotesActivity.class).create().get();
        // Creating the notes activity starts NotesService; that intent is reused to build the
        // service under test.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(NotesService.class.getName(), sent.getComponent().getClassName());
        ServiceController<NotesService> service = Robolectric.buildService(NotesService.class, sent).create();
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));

        // A page without entries posts and hands on nothing, and raises nothing that would end the app.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from the poller thread are collected instead of ending the run, and
        // the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            service.startCommand(0, 1);
            // Two seconds gives the poller time to fetch the empty page before the list is
            // checked.
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), uncaught);
        assertNull(notes.getListAdapter());

        site(58, "7,2017-03-15,春季通知\n6,2017-03-01,安全通知\n");
        service.startCommand(0, 2);
        // Notes notifications use id 1; the test waits both for that notification and for the list
        // handed to the activity.
        waitFor(() -> notices.getNotification(1) != null && notes.getListAdapter() != null);
        Notification posted = notices.getNotification(1);
        assertEquals("教育网新通知", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("春季通知", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("http://dljyw.com/show.php?fid=58&id=7",
                shadowOf(posted.contentIntent).getSavedIntent().getDataString());
        assertEquals(2, notes.getListAdapter().getCount());

        // The same top entry again: the list is handed on, but nothing is posted.
        app.getSystemService(NotificationManager.class).cancelAll();
        ListAdapter before = notes.getListAdapter();
        service.startCommand(0, 3);
        // A new adapter instance shows the list was handed on again for the unchanged page.
        waitFor(() -> notes.getListAdapter() != before);
        assertNull(notices.getNotification(1));

        // A new entry with id 8 on top must post again, this time with its title.
        site(58, "8,2017-03-20,新学期通知\n7,2017-03-15,春季通知\n");
        service.startCommand(0, 4);
        waitFor(() -> notices.getNotification(1) != null);
        assertEquals("新学期通知", notices.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Each start command replaced the poller before it, and stopping the service ends the last.
        waitFor(() -> pollers(NotesService.CheckNewsThread.class) == running + 1);
        service.destroy();
        waitFor(() -> pollers(NotesService.CheckNewsThread.class) == running);
    }

    @Test
    public void filesServiceNotifiesOfTheTopFile() throws Exception {
        long running = pollers(FilesService.CheckFilesThread.class);
        site(59, "3,2017-03-14,考试说明\n");
        ServiceController<FilesService> service =
                Robolectric.buildService(FilesService.class, new Intent(app, FilesService.class)).create();
        // Two start commands in a row still leave a single poller; files notifications use id 2.
        service.startCommand(0, 1).startCommand(0, 2);
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        waitFor(() -> notices.getNotification(2) != null);
        Notification posted = notices.getNotification(2);
        assertEquals("教育网有新文件", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("考试说明", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("http://dljyw.com/show.php?fid=59&id=3",
                shadowOf(posted.contentIntent).getSavedIntent().getDataString());

        waitFor(() -> pollers(FilesService.CheckFilesThread.class) == running + 1);
        service.destroy();
        waitFor(() -> pollers(FilesService.CheckFilesThread.class) == running);
    }
}
