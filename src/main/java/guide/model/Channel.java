/*
 * Models one channel entry from a JSON object. The constructor copies the known keys into fields,
 * and any missing or unreadable key becomes null or false. The current program, the next program
 * and the selection flag start empty, and callers set them later.
 */
package guide.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Channel implements Serializable {
    private String id;
    private String epgId;
    private String nameRu;
    private String stream;
    private String cdn = null;
    private String urlSound;
    private String logo;
    private boolean foreign;
    private EpgEntry currentProgram;
    private EpgEntry nextProgram;
    /**
     * Together with epgEnabled this decides isEpgAvailable; the constructor always sets it to
     * true.
     */
    private boolean epgChecked;
    private boolean epgEnabled;
    private String href;

    /**
     * Selection state kept outside the JSON data; it starts false and changes only through
     * setSelected.
     */
    private boolean selected = false;

    public Channel(JSONObject jsonObject){
        id = readString(jsonObject, "id");
        epgId = readString(jsonObject, "epg_id");
        nameRu = readString(jsonObject, "name_ru");
        readString(jsonObject, "name_en");
        stream = readString(jsonObject, "stream");
        cdn = readString(jsonObject, "cdn");
        urlSound = readString(jsonObject, "url_sound");
        logo = readString(jsonObject, "logo");
        readString(jsonObject, "description_en");
        readString(jsonObject, "description_ru");
        foreign = readBoolean(jsonObject, "is_foreign");
        currentProgram = null;
        nextProgram = null;
        epgChecked = true;
        epgEnabled = readBoolean(jsonObject, "hasEpg");
        href = readString(jsonObject, "href");
    }

    /**
     * Returns null instead of throwing when the key is absent or getString fails, so one bad field
     * does not stop the channel from being built.
     */
    private String readString(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern for flags: an absent or unreadable key counts as false, so a channel without
     * is_foreign or hasEpg reads as not foreign and without EPG.
     */
    private boolean readBoolean(JSONObject json, String key) {
        try {
            return json.getBoolean(key);
        } catch (Exception e) {
            return false;
        }
    }

    public String getCdn() {
        return cdn;
    }

    public EpgEntry getCurrentProgram() {
        return currentProgram;
    }

    public String getEpgId() {
        return epgId;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * For a channel built by the constructor, epgChecked is true, so this returns the hasEpg
     * value; the true branch applies only while epgChecked is false.
     */
    public boolean isEpgAvailable() {
        if (epgChecked) {
            return epgEnabled;
        } else {
            return true;
        }
    }

    public String getHref() {
        return href;
    }

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public boolean isForeign() {
        return foreign;
    }

    public String getNameRu() {
        return nameRu;
    }

    public EpgEntry getNextProgram() {
        return nextProgram;
    }

    public String getStream() {
        return stream;
    }

    public String getUrlSound() {
        return urlSound;
    }

    public void setCurrentProgram(EpgEntry currentProgram) {
        this.currentProgram = currentProgram;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setNextProgram(EpgEntry nextProgram) {
        this.nextProgram = nextProgram;
    }

    public void setStream(String stream){
        this.stream = stream;
    }
}
