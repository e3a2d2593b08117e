/*
 * Maps a macro name to a content URI for the file named with that name plus ".mm" in the temporary
 * macro directory on external storage.
 */
package com.samsung.android.gametuner.thin;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.samsung.android.gametuner.thin.activity.MacroSettingsActivity;

import java.io.File;

public class FileProvider extends android.support.v4.content.FileProvider {
    public Uri getMacroUri(Context context, String name) {
        File root = new File(Environment.getExternalStorageDirectory(), MacroSettingsActivity.tempDirectory);
        File file = new File(root, name + ".mm");
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        return getUriForFile(context, "com.samsung.android.gametuner.fileprovider", file);
    }
}
