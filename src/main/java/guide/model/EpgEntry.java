/*
 * Holds one program guide entry with begin and end kept as strings. It is built from numbers, from
 * a bare title, or from a JSON object whose missing keys become null.
 */
package guide.model;

import java.io.Serializable;

import org.json.JSONObject;

public class EpgEntry implements Serializable {

    private String begin;
    private String end;
    private String title;
    private String desc;

    public EpgEntry(long begin, long end, String title, String desc) {
        // Times are stored as decimal text, so a begin of 1500 becomes "1500", and getBegin and
        // getEnd return that text.
        this.begin = String.valueOf(begin);
        this.end = String.valueOf(end);
        this.title = title;
        this.desc = desc;
    }

    /**
     * Title-only entry: the times and the description stay null, so callers reading getBegin or
     * getDesc must handle null.
     */
    public EpgEntry(String title) {
        this.begin = null;
        this.end = null;
        this.title = title;
        this.desc = null;
    }

    public EpgEntry(JSONObject jsonObject, boolean programStorage) {
        begin = readString(jsonObject, "begin");
        end = readString(jsonObject, "end");
        title = readString(jsonObject, "title");
        desc = readString(jsonObject, "desc");
    }

    private String readString(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public String getDesc() {
        return desc;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }
}
