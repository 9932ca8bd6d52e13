/*
 * Holds one list entry (its link, title and date) as strings that start empty. HTMLParse writes
 * the package-private fields directly, while the activities and the service read them through the
 * getters.
 */
package Download;

import java.io.Serializable;

public class NoteInfo implements Serializable {
    String url = "";
    String noteItem = "";
    String date = "";

    public NoteInfo() {
        url = "";
        noteItem = "";
        date = "";
    }


    public NoteInfo(String url, String noteItem, String date) {
        this.url = url;
        this.noteItem = noteItem;
        this.date = date;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNoteItem() {
        return noteItem;
    }

    public void setNoteItem(String noteItem) {
        this.noteItem = noteItem;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * True only when all three strings match; a null argument throws NullPointerException.
     */
    public boolean equals(NoteInfo noteInfo) {
        Boolean flag = false;
        if (this.url.equals(noteInfo.url) && this.noteItem.equals(noteInfo.noteItem) && this.date.equals(noteInfo.date))
            flag = true;
        return flag;
    }

    public String toString() {
        // The three values are joined with no separator.
        return url+noteItem+date;
    }

}
