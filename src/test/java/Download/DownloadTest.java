package Download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInSite;

/** Runs in Robolectric's sandbox, like the app, so that it shares the one stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A full entry of bullet, link and date cells, followed by a bullet and a link with no date
     * cell; the parse test expects only the full group to become an entry.
     */
    private static final String CELLS = "<table><tr><td class=\"ty_right_lb2\">·</td>"
            + "<td class=\"ty_right_lb2\"><a href=\"show.php?fid=58&amp;id=7\" target=\"_blank\">春季通知</a></td>"
            + "<td class=\"ty_right_lb2\">2017-03-15</td>"
            + "<td class=\"ty_right_lb2\">·</td><td class=\"ty_right_lb2\"><a href=\"x\" target=\"_blank\">残缺</a></td>"
            + "</tr></table>";

    @Test
    public void downloadsThePageOrNothing() throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("58.txt"), "7,2017-03-15,春季通知\n6,2017-03-01,安全通知\n");
        StandInSite.serve(folder.getRoot().toPath());

        String page = HttpDownloader.downLoad("http://www.dljyw.com/list.php?fid=58");
        assertTrue(page.contains("春季通知") && page.contains("\n"));
        // httpDownload must return the same page as downLoad with every line break dropped.
        assertEquals(page.replace("\n", ""),
                new HttpDownloader().httpDownload("http://www.dljyw.com/list.php?fid=58"));

        // A 404 reply gives an empty string from both methods rather than the error body.
        assertEquals("", HttpDownloader.downLoad("http://www.dljyw.com/list.php?fid=59"));
        assertEquals("", new HttpDownloader().httpDownload("http://www.dljyw.com/list.php?fid=59"));
    }

    @Test
    public void parseTakesThreeCellsAnEntry() {
        HTMLParse parser = new HTMLParse();
        List<NoteInfo> entries = parser.Parse(CELLS);
        assertEquals(1, entries.size());
        assertEquals("春季通知", entries.get(0).getNoteItem());
        // The relative href gains the site prefix, and its &amp; becomes a plain ampersand.
        assertEquals("http://dljyw.com/show.php?fid=58&id=7", entries.get(0).getUrl());
        assertEquals("2017-03-15", entries.get(0).getDate());

        // Parsing empty input returns the very list filled by the first call, still holding its
        // one entry, so a parser instance accumulates entries across calls.
        assertSame(entries, parser.Parse(""));
        assertEquals(1, entries.size());

        String entry = "<td class=\"ty_right_lb2\">·</td><td class=\"ty_right_lb2\"><a href=\"show.php?id=9\" "
                + "target=\"_blank\">通知</a></td><td class=\"ty_right_lb2\">2017-03-01</td>";
        List<NoteInfo> page = new HTMLParse().Parse("<table><tr>" + entry.repeat(21) + "</tr></table>");
        assertEquals(21, page.size());
        assertEquals("2017-03-01", page.get(20).getDate());
    }

    @Test
    public void getInsideStringNeedsBothMarkers() {
        HTMLParse parser = new HTMLParse();
        assertEquals(" \"a\" ", parser.getInsideString("<a href= \"a\" target=_blank>", "href=", "target="));
        assertEquals("", parser.getInsideString("<a target=_blank>", "href=", "target="));
        assertEquals("", parser.getInsideString("<a href=\"a\">", "href=", "target="));
    }

    @Test
    public void noteInfoEqualsComparesLinkTitleAndDate() {
        NoteInfo note = new NoteInfo("u", "t", "d");
        assertTrue(note.equals(new NoteInfo("u", "t", "d")));
        assertFalse(note.equals(new NoteInfo("v", "t", "d")));
        assertFalse(note.equals(new NoteInfo("u", "s", "d")));
        assertFalse(note.equals(new NoteInfo("u", "t", "e")));
    }
}
