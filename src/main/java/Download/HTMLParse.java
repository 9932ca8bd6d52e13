/*
 * Turns a list page's HTML into NoteInfo entries. Jsoup collects every element with class
 * ty_right_lb2, and those elements are read in groups of three: the second element of each group
 * gives the title and link, and the third gives the date. Parse fills and returns the instance's
 * own list, so entries from repeated calls on one instance accumulate.
 */
package Download;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HTMLParse {
    ArrayList<NoteInfo> noteInfos = new ArrayList<>();

    /**
     * 解析 HTML 文件
     */
    public  List<NoteInfo> Parse(String htmText) {
        // Empty text skips parsing and returns the list unchanged; a null argument throws
        // NullPointerException here.
        if (!htmText.equals("")) {
            Document doc = Jsoup.parse(htmText);
            Elements tags = doc.body().getElementsByClass("ty_right_lb2");
            // Room for one entry per three matching tags, counting a trailing partial group.
            NoteInfo[] noteInfo = new NoteInfo[(tags.size() + 2) / 3];
            for (int i = 0; i < noteInfo.length; i++)
                noteInfo[i] = new NoteInfo();
            int j = 1, k = 0;
            for (Element tag : tags) {
                // The first tag of each group is not used. With 7 tags the array holds 3 entries:
                // tags 1–3 and 4–6 complete entries 0 and 1, while tag 7 starts a group that never
                // reaches its date, so entry 2 stays blank and is never added.
                if ((j % 3) == 1) {
                } else if ((j % 3) == 2) {
                    noteInfo[k].noteItem = tag.text().toString();

                    String x = tag.getElementsByAttribute("href").toString();
                    x = getInsideString(x, "href=", "target=");//获取href=""中的内容
                    x = x.trim();
                    x = x.replace("\"", "");
                    // Turns the escaped "&amp;" back into a plain "&" in the query string.
                    x = x.replace("amp;", "");
                    noteInfo[k].url = "http://dljyw.com/" + x;
                } else if ((j % 3) == 0) {
                    noteInfo[k].date = tag.text().toString();
                    noteInfos.add(noteInfo[k++]);
                }
                j++;
            }
        }
        return this.noteInfos;
    }

    /**
     * Uses the first occurrence of each marker and returns the text between them. For a link like
     * <a href="a.php?x=1&amp;y=2" target="_blank"> it returns the quoted value plus a trailing
     * space, which Parse then trims and unquotes. An end marker found before the start marker
     * makes substring throw.
     */
    public String getInsideString(String str, String strStart, String strEnd) {
        int strStartIndex = str.indexOf(strStart);
        int strEndIndex = str.indexOf(strEnd);
        /* index 为负数 即表示该字符串中 没有该字符 */
        if (strStartIndex < 0) {
            return "";
        }
        if (strEndIndex < 0) {
            return "";
        }
        /* 开始截取 */
        String result = str.substring(strStartIndex + strStart.length(), strEndIndex);
        return result;
    }
}
