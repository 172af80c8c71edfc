/*
 * Static helpers that turn raw app values into the strings stored in action log records: a
 * timestamp, a file extension, comma-joined tag and group names, a location pair and one flag per
 * setting. Every helper returns "" instead of null when its input is missing or unusable, so these
 * fields never carry null.
 */
package jp.co.ralsanor.mypocket.tablet.lib.actionlog;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.lib.TagManager;

public class ActionLogUtil {
    /**
     * Milliseconds since the Unix epoch as a decimal string. It is stored as act_date, the column
     * that orders records for sending.
     */
    public static String getActDate() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Takes the text after the last dot, keeping its case: "photo.JPG" gives "JPG", "a.tar.gz"
     * gives "gz", and a name with no dot or ending in a dot gives "".
     */
    public static String getFileKind(String name) {
        if (name == null) {
            return "";
        }

        String kind = "";
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex != -1) {
            kind = name.substring(dotIndex + 1);
        }

        return kind;
    }

    /**
     * Resolves each ID through the TagManager map, skips IDs without a name, joins the rest with
     * commas and then drops the trailing comma. Example: ["1","9","2"] with 9 unknown gives "A,B".
     * With no names found, or no map, the result is "".
     */
    public static String getFileTag(List<String> tagIdList) {
        if (tagIdList == null || tagIdList.size() == 0) {
            return "";
        }

        HashMap<String, String> tagIdToNameHash = TagManager.getInstance().getTagIdToName();
        if (tagIdToNameHash == null) {
            return "";
        }

        StringBuilder fileTag = new StringBuilder();
        for (String tagId : tagIdList) {
            String tag = tagIdToNameHash.get(tagId);
            if (tag == null) continue;

            fileTag.append(tag).append(',');
        }
        if (fileTag.length() > 0) {
            fileTag.setLength(fileTag.length() - 1);
        }

        return fileTag.toString();
    }

    /**
     * Same joining as getFileTag, using the person-tag map.
     */
    public static String getFilePersonTag(List<String> personTagIdList) {
        if (personTagIdList == null || personTagIdList.size() == 0) {
            return "";
        }

        HashMap<String, String> personTagIdToNameHash = TagManager.getInstance().getPersonTagIdToName();
        if (personTagIdToNameHash == null) {
            return "";
        }

        StringBuilder filePersonTag = new StringBuilder();
        for (String personTagId : personTagIdList) {
            String personTag = personTagIdToNameHash.get(personTagId);
            if (personTag == null) continue;

            filePersonTag.append(personTag).append(',');
        }
        if (filePersonTag.length() > 0) {
            filePersonTag.setLength(filePersonTag.length() - 1);
        }

        return filePersonTag.toString();
    }

    /**
     * Same joining as getFileTag, using the person-group map.
     */
    public static String getFilePersonGroup(List<String> personGroupIdList) {
        if (personGroupIdList == null || personGroupIdList.size() == 0) {
            return "";
        }

        HashMap<String, String> personGroupIdToNameHash = TagManager.getInstance().getPersonGroupIdToName();
        if (personGroupIdToNameHash == null) {
            return "";
        }

        StringBuilder filePersonGroup = new StringBuilder();
        for (String personGroupId : personGroupIdList) {
            String personGroup = personGroupIdToNameHash.get(personGroupId);
            if (personGroup == null) continue;

            filePersonGroup.append(personGroup).append(',');
        }
        if (filePersonGroup.length() > 0) {
            filePersonGroup.setLength(filePersonGroup.length() - 1);
        }

        return filePersonGroup.toString();
    }

    /**
     * Needs exactly four parts split on "_". "a_b_c_d" gives "{a,b}, {c,d}". Any other count gives
     * "", including "a_b_c_", because split drops trailing empty parts and so yields three.
     */
    public static String getLocation(String location) {
        if (location == null || location.length() == 0) return "";

        String[] str = location.split("_");
        if (str.length != 4) return "";

        return String.format("{%s,%s}, {%s,%s}",
                             str[0], str[1], str[2], str[3]);
    }

    /**
     * Each setting helper below reads one preference and returns its own column name when the
     * setting is on, or "" otherwise, also for null preferences. A false default means a switch
     * that was never saved counts as off.
     */
    public static String getBackupAddress(SharedPreferences sharedPref) {
        String address = "";
        if (sharedPref != null && sharedPref.getBoolean("backup_setting_address", false)) {
            address = "backup_address";
        }
        return address;
    }

    public static String getBackupGallery(SharedPreferences sharedPref) {
        String gallery = "";
        if (sharedPref != null && sharedPref.getBoolean("backup_setting_file", false)) {
            gallery = "backup_gallery";
        }
        return gallery;
    }

    public static String getBackupSametime(SharedPreferences sharedPref) {
        String sametime = "";
        if (sharedPref != null && sharedPref.getBoolean("sync_realtime", false)) {
            sametime = "backup_sametime";
        }
        return sametime;
    }

    public static String getBackupNowifi(SharedPreferences sharedPref) {
        String nowifi = "";
        if (sharedPref != null && sharedPref.getBoolean("sync_without_wifi", false)) {
            nowifi = "backup_nowifi";
        }
        return nowifi;
    }

    /**
     * Reads a string instead of a boolean. Any sync_timing other than "1" sets the flag, and a
     * missing key counts as "1".
     */
    public static String getBackupTiming(SharedPreferences sharedPref) {
        String timing = "";
        if (sharedPref != null && !"1".equals(sharedPref.getString("sync_timing", "1"))) {
            timing = "backup_timing";
        }
        return timing;
    }

    public static String getRealtimeUpload(SharedPreferences sharedPref) {
        String upload = "";
        if (sharedPref != null && sharedPref.getBoolean("upload_auto", false)) {
            upload = "realtime_upload";
        }
        return upload;
    }

    public static String getPicAfterCheck(SharedPreferences sharedPref) {
        String check = "";
        if (sharedPref != null && sharedPref.getBoolean("auto_upload_confirm", false)) {
            check = "pic_after_check";
        }
        return check;
    }

    public static String getSaveLocal(SharedPreferences sharedPref) {
        String local = "";
        if (sharedPref != null && sharedPref.getBoolean("saves_edit_file", false)) {
            local = "save_local";
        }
        return local;
    }

    /**
     * The default here is true, so an auto_label switch that was never saved is reported as on.
     */
    public static String getAutoLabel(SharedPreferences sharedPref) {
        String label = "";
        if (sharedPref != null && sharedPref.getBoolean("auto_label", true)) {
            label = "auto_label";
        }
        return label;
    }
}
