/*
 * Plain data holder whose public field names are the JSON keys that Gson fills in when
 * StubGameHelper parses the stored list.
 */
package com.samsung.android.gametuner.thin.data;

public class StubGame {
    public String pkg_name;
    public String game_name;
    public String store_link;
    public String store_type;
    public String icon_image;
    public String priority;
}
