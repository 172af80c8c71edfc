/*
 * Describes an image source: a resource id for TYPE_RESOURCE or a file path for TYPE_FILE, with
 * copy filling an existing instance.
 */
package com.jalravik.app.artobjects;

public class ArtStampInfo {

    // definitions
    public static final int TYPE_RESOURCE = 1;
    public static final int TYPE_FILE = 2;

    // members
    public int type;
    public int res_id;
    public String file_name;

    public ArtStampInfo() {
        type = TYPE_RESOURCE;
        res_id = 0;
        file_name = null;
    }

    public static void copy(ArtStampInfo dst, ArtStampInfo src) {
        dst.type = src.type;
        dst.res_id = src.res_id;
        // A null source file name leaves the destination's name unchanged.
        if (src.file_name != null) {
            dst.file_name = new String(src.file_name);
        }
    }
}
