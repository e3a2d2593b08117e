/*
 * Manages the macros stored in the GameTuner folder on external storage. A background load reads
 * the macro list string from AppListManager and matches each entry against the .m files on disk.
 * It then shows the macros, with thumbnails, in a checkable list sorted by timestamp. Checked list
 * positions, held in checkedPositions, drive the delete and share buttons. Share zips each checked
 * macro's .png and .m into a timestamped .mm archive in a temp folder and sends it. Import unzips
 * a picked or incoming .mm archive into the macro folder and verifies each .m entry. Share and
 * import need storage permission; when it is missing the action is parked in pendingAction and
 * resumed from the permission callback, while delete, rename and import end by reloading the list
 * through loadMacros.
 */
package com.samsung.android.gametuner.thin.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.fragment.StoragePermissionCheckFragment;
import com.samsung.android.gametuner.thin.fragment.YesNoDialogFragment;
import com.samsung.android.gametuner.thin.fragment.YesNoDialogFragment.ConfirmListener;
import com.samsung.android.gametuner.thin.fragment.YesNoDialogFragment.DialogType;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Activity behind the macro list screen. Besides its own layout it places a
 * StoragePermissionCheckFragment into the container view and owns three yes/no dialog fragments
 * whose callbacks are reattached on every creation.
 */
public class MacroSettingsActivity extends BaseActivity {
    private static final String logTag = MacroSettingsActivity.class.getSimpleName();

    /**
     * Bundle key under which the checked list positions survive recreation; written only when at
     * least one row is checked.
     */
    private static final String SAVED_INSTANCE_BUNDLE_KEY_CHECKED_ITEMS = "SAVED_INSTANCE_BUNDLE_KEY_CHECKED_ITEMS";
    /**
     * Bundle key flagging that the progress dialog was visible at save time, so
     * onRestoreInstanceState can show it again.
     */
    private static final String SAVED_INSTANCE_BUNDLE_KEY_PROGRESS_DIALOG = "SAVED_INSTANCE_BUNDLE_KEY_PROGRESS_DIALOG";

    // temporary directory for macro share
    public final static String tempDirectory = "GameTuner" + File.separator + "Temp";

    private View notFoundView = null;
    private ListView macroListView = null;
    private AlertDialog renameDialog = null;
    private ProgressDialog progressDialog = null;
    private SharedPreferences prefs = null;

    /**
     * Handles to the three background tasks, kept so finish() can cancel whichever ones were
     * started.
     */
    private AsyncTask<Void, Void, List<MacroItem>> loadTask = null;
    private AsyncTask<Uri, Void, Boolean> importTask = null;
    private AsyncTask<Void, Void, Boolean> shareTask = null;
    /**
     * Adapter positions, not items, of the checked rows. They index the timestamp-sorted adapter
     * order, which is why every reload after a delete or rename clears them first.
     */
    private List<Integer> checkedPositions = new ArrayList<>();
    private AppListManager macroManager = null;
    /**
     * When true, the load task's onPostExecute asks for storage permission. onCreate sets it, and
     * it is cleared for ACTION_VIEW launches and after a denial so the request is not repeated.
     */
    private boolean needsStoragePermission = false;
    /**
     * Action waiting on the permission result: -1 none, 1 share, 2 import.
     * onRequestPermissionsResult reads it and resets it to -1.
     */
    private int pendingAction = -1;
    /**
     * Cleared for ACTION_VIEW launches, so an empty list during an incoming import hides the
     * not-found view instead of showing it.
     */
    private boolean showNotFound = true; //Whether or not to show "Macro not found" message.
    /**
     * Row chosen through its own delete icon, held until deleteOneDialog confirms. It is static,
     * so it belongs to the class rather than to one activity instance.
     */
    static MacroItem pendingItem;
    /**
     * URI of the incoming file whose import waits on the storage permission result; cleared once
     * that result is handled.
     */
    private Uri pendingImportUri = null;
    View deleteButton;
    View shareButton;
    YesNoDialogFragment importDialog;
    YesNoDialogFragment deleteSelectedDialog;
    YesNoDialogFragment deleteOneDialog;
    /**
     * Length limit built in onCreate from the custom_desc_max_length resource, applied together
     * with nameFilter in the rename dialog.
     */
    InputFilter lengthFilter;

    /**
     * Callbacks for the import confirmation shown when the activity is launched with ACTION_VIEW;
     * the file to import is always the launching intent's data URI.
     */
    ConfirmListener importListener = new ConfirmListener() {

        @Override
        public void onConfirm() {
            GameTunerLog.info(logTag, "cb_import-onYes()");
            if (hasStoragePermission()) {
                importMacro(getIntent().getData());
            } else {
                // import is resumed once the permission is granted
                pendingAction = 2;
                pendingImportUri = getIntent().getData();
                // Cleared so the load task does not send a second permission request while this
                // one is pending.
                needsStoragePermission = false;
                requestStoragePermission();
            }
        }

        @Override
        public void onDiscard() {
            GameTunerLog.debug(logTag, "Macro's are not synced");
            finish();
        }

        @Override
        public void onCancel() {
            GameTunerLog.debug(logTag, "Macro's are not synced");
            finish();
        }
    };

    /**
     * Callbacks for the "delete selected" confirmation. Only onConfirm does anything; discarding
     * or cancelling leaves the selection as it was.
     */
    ConfirmListener deleteSelectedListener = new ConfirmListener() {

        @Override
        public void onConfirm() {
            GameTunerLog.info(logTag, "cb_delete_selected-onYes()");
            // The returned items carry only package and macro name, which is all deleteMacro
            // needs.
            List<MacroItem> items = getCheckedItems(macroListView);

            for (MacroItem item : items) {
                deleteMacro(item);
            }

            // Positions would point at shifted rows after the deletion, so they are dropped before
            // the reload from attempt 0, and the buttons are disabled to match.
            checkedPositions.clear();
            // Set so that deleting the last macro shows the not-found message even if the activity
            // started from an import intent.
            showNotFound = true;
            loadMacros(macroManager, 0);
            updateButtons(0);
        }

        @Override
        public void onDiscard() {
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Callbacks for deleting a single row from its own delete icon; the target is the row stored
     * in pendingItem.
     */
    ConfirmListener deleteOneListener = new ConfirmListener() {

        @Override
        public void onConfirm() {
            GameTunerLog.info(logTag, "cb_delete_one-onYes()");

            // A null pendingItem is only logged inside deleteMacro; the list is still cleared and
            // reloaded.
            deleteMacro(pendingItem);
            checkedPositions.clear();
            showNotFound = true;
            loadMacros(macroManager, 0);
            updateButtons(0);
        }

        @Override
        public void onDiscard() {
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Removes a macro in three places: the manager's record, the four per-package "last chosen
     * macro" preference entries, and the screenshot file. Each preference key is the package name
     * with a fixed suffix appended, so package "com.example.game" gives
     * "com.example.gameSP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO". Null input is logged and
     * changes nothing.
     */
    void deleteMacro(MacroItem item) {
        if (item != null) {
            GameTunerLog.debug(logTag, "Deleting from:" + item.appLabel + ", name=" + item.macroName);
            macroManager.deleteMacro(item.packageName, item.macroName);
            prefs.edit()
                    .remove(item.packageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO")
                    .remove(item.packageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_ID")
                    .remove(item.packageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_NAME")
                    .remove(item.packageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_LENGTH")
                    .apply();
            Util.deleteFile(Util.getMacroScreenshotFilePath(item.macroName));
        } else {
            GameTunerLog.error(logTag, "_deleteMacro()-parameter null");
        }
    }


    /**
     * Setup order matters. initDialogFragments must run before the ACTION_VIEW check because that
     * check shows importDialog, and the buttons are looked up before any load can call
     * updateButtons on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GameTunerLog.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_macro_settings);
        View _container = findViewById(R.id.container);

        FragmentManager fm = getFragmentManager();
        Fragment fragment;

        // After recreation the fragment manager already holds the fragment under this tag; reusing
        // it keeps the replace from attaching a second instance.
        fragment = fm.findFragmentByTag("StoragePermissionCheckFragment");
        if (fragment == null) {
            fragment = StoragePermissionCheckFragment.newInstance();
        }

        fm.beginTransaction()
                .replace(_container.getId(), fragment, "StoragePermissionCheckFragment").commit();

        macroListView = (ListView) findViewById(R.id.listView);
        notFoundView = findViewById(R.id.notFound);

        prefs = getApplicationContext().getSharedPreferences(
                "SP_FILE", Context.MODE_PRIVATE);
        // Resets the stored scroll position so the first load of this screen starts at the top;
        // onPause overwrites it later.
        prefs.edit().putInt("SP_KEY_MACRO_SCROLL_POSITION", 0).apply();
        checkedPositions.clear();
        // Makes the first successful load ask for storage permission, unless the ACTION_VIEW
        // branch below clears it again.
        needsStoragePermission = true;

        macroManager = AppListManager.getInstance(getApplicationContext());
        createProgressDialog();


        initDialogFragments();

        // An ACTION_VIEW launch means a macro file was opened from outside. The confirmation is
        // shown only on first creation, because after recreation the fragment manager restores the
        // dialog itself.
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                needsStoragePermission = false;
                showNotFound = false;
                if (savedInstanceState == null) {
                    importDialog.show(getFragmentManager(), "tag_import");
                }
            }
        }

        deleteButton = findViewById(R.id.btn_delete);
        shareButton = findViewById(R.id.btn_share);
        View importButton = findViewById(R.id.btn_import);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                deleteSelectedDialog.show(getFragmentManager(), "tag_delete_selected");
            }
        });

        // Share runs at once when write permission is held. Otherwise the request is sent and
        // pendingAction 1 makes onRequestPermissionsResult start the share after a grant.
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (hasStoragePermission()) {
                    shareMacros();
                } else {
                    requestStoragePermission();
                    // share is resumed once the permission is granted
                    pendingAction = 1;
                }
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pickFileToImport();
            }
        });

        // Built here rather than at the field because resources are only reachable once the
        // activity exists.
        lengthFilter = new InputFilter.LengthFilter(getResources().getInteger(R.integer.custom_desc_max_length));
    }

    /**
     * Looks up each dialog by the same tag later passed to show(). A dialog restored after
     * recreation is reused instead of being duplicated, and its callback is set again either way
     * because the listener fields belong to this new activity instance.
     */
    private void initDialogFragments() {
        importDialog = (YesNoDialogFragment) getFragmentManager()
                .findFragmentByTag("tag_import");

        // check if AlertDialogFragment instance is still around after screen orientation change
        if (importDialog == null) {
            importDialog = YesNoDialogFragment.newInstance(DialogType.YESNO,
                    R.string.msg_macro_request_import, R.string.action_ok, android.R.string.cancel);
        }

        GameTunerLog.info(logTag, "initDialogFragments() dialogImport: " + importDialog);
        importDialog.setCallback(importListener);

        deleteSelectedDialog = (YesNoDialogFragment) getFragmentManager()
                .findFragmentByTag("tag_delete_selected");

        if (deleteSelectedDialog == null) {
            deleteSelectedDialog = YesNoDialogFragment.newInstance(DialogType.YESNO,
                    R.string.msg_macro_delete_alert, R.string.action_ok, android.R.string.cancel);
        }

        GameTunerLog.info(logTag, "initDialogFragments() dialogDeleteSelected: " + deleteSelectedDialog);
        deleteSelectedDialog.setCallback(deleteSelectedListener);

        deleteOneDialog = (YesNoDialogFragment) getFragmentManager()
                .findFragmentByTag("tag_delete_one");

        if (deleteOneDialog == null) {
            deleteOneDialog = YesNoDialogFragment.newInstance(DialogType.YESNO,
                    R.string.msg_macro_delete_alert, R.string.action_ok, android.R.string.cancel);
        }

        GameTunerLog.info(logTag, "initDialogFragments() dialogDeleteOne: " + deleteOneDialog);
        deleteOneDialog.setCallback(deleteOneListener);
    }

    /**
     * Shows the progress dialog and unzips the archive at the given URI on a background task.
     * onPostExecute reports a failure with a toast and reloads the list from attempt 0.
     */
    private void importMacro(Uri data) {

        showProgressDialog();
        importTask = new AsyncTask<Uri, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Uri... params) {
                // Runs unzipAndSync off the UI thread. Any exception is reported as a failed
                // import.
                String path0 = params[0].getPath();
                File file = new File(path0);
                boolean result = false;

                try {
                    // Canonicalising removes "." and ".." segments, so a path such as
                    // "/a/b/../c.mm" becomes "/a/c.mm", which does not start with the raw path.
                    // The thrown exception lands in the catch below and the import counts as
                    // failed.
                    String canonicalPath = file.getCanonicalPath();
                    if (!canonicalPath.startsWith(path0)) {
                        throw new Exception("Directory traversal attack!");
                    }
                    result = unzipAndSync(params[0]);
                } catch (Exception e) {
                    GameTunerLog.error(logTag, "importMacro failed: " + path0);
                    e.printStackTrace();
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                showProgressDialog();

                if (!aBoolean) {
                    Util.showToast(getApplicationContext(), R.string.msg_macro_import_error_occured, Toast.LENGTH_SHORT);
                }

                invalidateOptionsMenu();
                // The reload's own onPostExecute dismisses the progress dialog once the list is
                // rebuilt.
                loadMacros(macroManager, 0);
            }

        };
        importTask.execute(data);
    }

    /**
     * Indeterminate spinner that a touch outside cannot close. showProgressDialog builds a new one
     * through this method when showing the current one throws.
     */
    @SuppressWarnings("deprecation")
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_processing_please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows the dialog only when it is not already up. If show() throws, it builds a fresh dialog
     * and tries once more; a second failure is only logged.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            GameTunerLog.info(logTag, "showProgressDialog exception, " + e);
            createProgressDialog();
            try {
                progressDialog.show();
            } catch (Exception e2) {
                GameTunerLog.info(logTag, "showProgressDialog exception, " + e2);
            }
        }
    }

    /**
     * Dismisses only a showing dialog and swallows any exception, so it can be called from
     * lifecycle and task callbacks without checks.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            GameTunerLog.info(logTag, "dismissProgressDialog exception, " + e);
        }
    }

    /**
     * Streams each archive entry into GameTuner on external storage. It skips entries that already
     * exist or would resolve outside that folder, and asks AppListManager to verify every
     * extracted .m file. It returns false without permission or when the stream can't open, and
     * any verification failure or caught IOException/NullPointerException makes the result false
     * and triggers the storage permission request below.
     */
    private boolean unzipAndSync(Uri data) throws IOException {

        GameTunerLog.info(logTag, "unzipAndSync(" + data.toString() + ")");

        boolean successful = true;
        String zipStoragePath;
        FileOutputStream fos = null;
        ZipInputStream zis = null;
        InputStream fis = null;

        try {
            if (!hasStoragePermission()) {
                return false;
            }

            // The content resolver handles both content and file URIs; a null stream counts as a
            // failed import.
            fis = getContentResolver().openInputStream(data);

            if (fis == null) {
                successful = false;
            } else {
                zis = new ZipInputStream(fis);
                zipStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File
                        .separator + "GameTuner" + File.separator;
                ZipEntry ze;
                byte[] buffer = new byte[1024];
                ensureDirectory(zipStoragePath);
                // The trailing separator keeps sibling folders out of the prefix check. With the
                // folder at "/x/GameTuner", the entry "../GameTuner2/a.m" resolves to
                // "/x/GameTuner2/a.m", which does not start with "/x/GameTuner/" and is skipped,
                // as is "../a.m".
                String canonicalStoragePath = new File(zipStoragePath).getCanonicalPath() + File.separator;

                while ((ze = zis.getNextEntry()) != null) {
                    String fileName = ze.getName();
                    File newFile = new File(zipStoragePath, fileName);
                    // skip existing files and entries that would land outside the macro folder
                    if (newFile.exists() || !newFile.getCanonicalPath().startsWith(canonicalStoragePath)) {
                        zis.closeEntry();
                        continue;
                    }

                    // One stream per entry; the field is reassigned each time and closed right
                    // after the copy.
                    fos = new FileOutputStream(newFile);
                    int len;
                    try {
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } catch (EOFException eof) {
                        eof.printStackTrace();
                    }
                    fos.close();

                    // Only entries whose text after the last dot is exactly "m" are verified.
                    // "boss.m" gives ["boss","m"], "a.b.m" gives ["a","b","m"], and "m" alone
                    // gives a single part and is skipped. The entry name is passed as it appears
                    // in the archive.
                    String[] parts = fileName.split("\\.");
                    if (parts.length > 1 && parts[parts.length - 1].contentEquals("m")) {
                        macroManager = AppListManager.getInstance(getApplicationContext());
                        if (macroManager != null) {
                            if (!macroManager.verifyMacro(fileName)) {
                                successful = false;
                            }
                        }
                    }

                    zis.closeEntry();
                }
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            successful = false;
        }
        if (!successful) {
            // Ask for the storage permissions again when the import failed.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AppListManager m = AppListManager.getInstance(getApplicationContext());
                    if (m.isGameServiceBound()) {
                        List<String> requestedPermissions = new ArrayList<>();
                        Collections.addAll(requestedPermissions,
                                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        m.requestPermissionsForGos(requestedPermissions);
                    }
                }
            });
        }
        // The streams are closed in the order input, zip, output; fos refers only to the last
        // entry's stream, already closed in the loop.
        if (fis != null) {
            fis.close();
        }
        if (zis != null) {
            zis.close();
        }
        if (fos != null) {
            fos.close();
        }
        return successful;
    }

    /**
     * Creates just the last path segment with mkdir, so the parent, here the external storage
     * root, must already exist. Only thrown exceptions are logged.
     */
    private void ensureDirectory(String path) {

        File directory = new File(path);

        if (!directory.exists() || !directory.isDirectory()) {
            try {
                directory.mkdir();
            } catch (Exception e) {
                GameTunerLog.error(logTag, "readyPath(): " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes each direct child of the share temp folder and then the folder itself, but only
     * while write permission is held. A non-empty subfolder can't be removed by delete(), so its
     * failure is logged and the folder stays. Called from onDestroy, so shared archives remain on
     * disk while the activity lives.
     */
    private void flushTemporaryFiles() {
        GameTunerLog.info(logTag, "flushTemporaryFilesAndFolder()");

        int writeExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writeExternalStoragePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            File tmpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + tempDirectory);

            //Flush the temp folder into which the files to be shared were stored,
            if (tmpDir.exists() && tmpDir.isDirectory()) {
                String[] children = tmpDir.list();

                for (int i = 0; i < children.length; i++) {
                    boolean success = new File(tmpDir, children[i]).delete();
                    if (!success) {
                        GameTunerLog.error(logTag,
                                "flushTemporaryFilesAndFolder()-file deletion failed: " + children[i]);
                    }
                }

                if (!tmpDir.delete()) {
                    GameTunerLog.error(logTag,
                            "flushTemporaryFilesAndFolder()-directory deletion failed: " + tmpDir.getPath());
                }
            }
        }
    }

    /**
     * The cast is sound because checkedPositions starts as an ArrayList and is only replaced by
     * getIntegerArrayList. The dialog is dismissed after its state is recorded so its window does
     * not outlive this activity; onRestoreInstanceState shows it again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (checkedPositions != null && !checkedPositions.isEmpty()) {
            outState.putIntegerArrayList(
                    SAVED_INSTANCE_BUNDLE_KEY_CHECKED_ITEMS,
                    (ArrayList<Integer>) checkedPositions);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            outState.putBoolean(SAVED_INSTANCE_BUNDLE_KEY_PROGRESS_DIALOG, true);
        }

        dismissProgressDialog();
    }

    /**
     * Restores the checked positions before onResume, which then sizes the buttons from them; the
     * progress dialog comes back only if the saved flag is true.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey(SAVED_INSTANCE_BUNDLE_KEY_CHECKED_ITEMS)) {
            checkedPositions =
                    savedInstanceState
                            .getIntegerArrayList(SAVED_INSTANCE_BUNDLE_KEY_CHECKED_ITEMS);
        }

        if (savedInstanceState.containsKey(SAVED_INSTANCE_BUNDLE_KEY_PROGRESS_DIALOG)
                && savedInstanceState.getBoolean(SAVED_INSTANCE_BUNDLE_KEY_PROGRESS_DIALOG)) {
            showProgressDialog();
        }
    }

    /**
     * Cancels the tasks with interruption allowed. The load loop checks isCancelled between
     * entries, while the import and share tasks are not checked again once started.
     */
    @Override
    public void finish() {
        super.finish();
        GameTunerLog.info(logTag, "finish()");

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (importTask != null) {
            importTask.cancel(true);
        }

        if (shareTask != null) {
            shareTask.cancel(true);
        }

        /*
        Parameters: enterAnim(int) (is an animation or animator
                    resource ID used for the enter animation
                    on the finishing Activity
                    exitAnim(int) (is an animation or animator
                    resource ID used for the exit animation
                    on the finishing Activity)
         */
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * A rename dialog left from before the pause is dismissed. The list reloads only when the
     * manager's game service is bound; otherwise the current rows stay, and the buttons follow the
     * restored selection size.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GameTunerLog.info(logTag, "onResume");

        // keeping rename dialog might be dangling
        if (renameDialog != null) {
            renameDialog.dismiss();
        }

        macroManager = AppListManager.getInstance(getApplicationContext());
        if(macroManager != null && macroManager.isGameServiceBound()) {
            loadMacros(macroManager, 0);
        }

        updateButtons(checkedPositions.size());
    }

    @Override
    protected void onDestroy() {
        flushTemporaryFiles();
        super.onDestroy();
    }

    /**
     * Request code 12 matches requestStoragePermission, and grantResults[0] is the single write
     * permission requested. A grant initialises storage, reloads, and resumes the parked share or
     * import. A denial clears needsStoragePermission so the next load does not ask again; a parked
     * share only toasts, while a parked import toasts and closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GameTunerLog.info(logTag, "onRequestPermissionsResult()");

        if (requestCode == 12) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GameTunerLog.debug(logTag, "permission granted");
                Util.initStorage(getApplicationContext());
                loadMacros(macroManager, 0);
                if (pendingAction == 1) {
                    shareMacros();
                    pendingAction = -1;
                } else if (pendingAction == 2) {
                    if (pendingImportUri != null) {
                        importMacro(pendingImportUri);
                    }

                    pendingImportUri = null;
                    pendingAction = -1;
                }
            } else {
                GameTunerLog.debug(logTag, "permission denied, cant show screenshots");
                needsStoragePermission = false;
                if (pendingAction == 1) {
                    Util.showToast(getApplicationContext(), R.string.msg_macro_share_error_occured, Toast.LENGTH_SHORT);
                    pendingAction = -1;
                } else if (pendingAction == 2) {
                    Util.showToast(getApplicationContext(), R.string.msg_macro_import_error_occured, Toast.LENGTH_SHORT);
                    pendingAction = -1;
                    finish();
                }
            }
        }
    }

    /**
     * Returns the provider's DISPLAY_NAME for the URI from the first cursor row. The result is
     * null when the query gives no cursor or the column is absent.
     */
    private String getDisplayName(ContentResolver contentResolver, Uri data) {

        String result = null;
        Cursor cursor = contentResolver.query(data, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            // -1 means nonexistent column
            if (columnIndex >= 0) {
                result = cursor.getString(columnIndex);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Picks a file name to test the extension against: the provider display name for content URIs,
     * the path otherwise. Only names whose last dot-part is exactly "mm" are imported. "macros.mm"
     * gives ["macros","mm"] and imports; "macros.zip" or a bare "mm" gives a type-mismatch toast.
     */
    protected void handleIncomingUri(Uri data) {
        String filePath = data.getPath();
        String scheme = data.getScheme();
        ContentResolver contentResolver = getContentResolver();

        if (scheme.equals("content")) {
            filePath = getDisplayName(contentResolver, data);
        }

        String[] parts = filePath.split("\\.");

        if (parts.length > 1 && parts[parts.length - 1].contentEquals("mm")) {
            importMacro(data);
        } else {
            Util.showToast(getApplicationContext(),
                    R.string.msg_macro_file_type_no_match, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Request code 13 comes from pickFileToImport. A single URI arrives in getData; a
     * multi-selection arrives as ClipData, and each item then runs its own import task and reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 13: {
                if (resultCode == RESULT_OK) {
                    Uri d = data.getData();
                    if (d == null) {
                        ClipData cd = data.getClipData();

                        if (cd != null) {
                            for (int i = 0; i < cd.getItemCount(); i++) {
                                handleIncomingUri(cd.getItemAt(i).getUri());
                            }
                        }
                    } else {
                        handleIncomingUri(d);
                    }
                }
            }
            break;
        }
    }

    /**
     * Stores the first visible row so the next load can scroll back to it through setSelection.
     */
    @Override
    protected void onPause() {
        super.onPause();
        prefs.edit().putInt("SP_KEY_MACRO_SCROLL_POSITION", macroListView.getFirstVisiblePosition()).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setTitle(getString(R.string.title_activity_macro));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The toolbar home button behaves like the back key; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Tries a custom file-picker action first, then falls back to the standard ACTION_GET_CONTENT
     * picker for openable files of any type. Both use request code 13 so onActivityResult handles
     * either result.
     */
    private void pickFileToImport() {
        Intent intent = new Intent();
        //sets the select file to all types of files.
        intent.setAction("com.sec.android.app.myfiles.PICK_DATA");
        intent.putExtra("CONTENT_TYPE", "*/*");

        try {
            // resolveActivity returning null means no app handles the custom action; throwing
            // routes control into the fallback branch.
            if (intent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivityForResult(Intent.createChooser(intent,
                    "Select a File to import macro"), 13);
        } catch (ActivityNotFoundException ex) {
            Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
            fallback.setType("*/*");
            fallback.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(fallback,
                    "Select a File to import macro"), 13);
        }
    }


    /**
     * Only WRITE_EXTERNAL_STORAGE is checked; it is the one permission this screen requests.
     */
    private boolean hasStoragePermission() {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return storagePermission == PackageManager.PERMISSION_GRANTED ? true : false;
    }

    /**
     * Does nothing when the permission is already held; otherwise the answer arrives in
     * onRequestPermissionsResult under code 12.
     */
    private void requestStoragePermission() {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    12);
        }
    }

    /**
     * Opens a thumbnail's full screenshot in an image viewer. getView stores the file path in the
     * view tag, and the file is exposed through a FileProvider content URI with read access
     * granted. NEW_TASK is required because the activity is started from the application context,
     * and a missing file does nothing.
     */
    private final View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v instanceof ImageView) {
                String uri = (String) v.getTag();
                File file = new File(uri);

                if (file.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                    Uri photoURI = FileProvider.getUriForFile(MacroSettingsActivity.this, "com.samsung.android.gametuner.thin.provider", file);

                    intent.setDataAndType(photoURI, "image/*");
                    getApplicationContext().startActivity(intent);
                }
            }
        }
    };

    /**
     * Keeps letters, digits, space characters and _ - ! ( ) [ ] and drops everything else, so
     * typing "a,b;c" yields "abc". Returning null tells the framework to accept the input
     * unchanged, which happens whenever nothing was removed.
     */
    InputFilter nameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
            StringBuilder sbBuilder = new StringBuilder(end - start);
            boolean foudFilteredChar = false;


            for (int i = start; i < end; i++) {
                char c = source.charAt(i);

                if (isAllowedChar(c)) {
                    sbBuilder.append(c);
                } else {
                    foudFilteredChar = true;
                }
            }

            if (foudFilteredChar) {
                // source에 Spanned가 없으면 sbBuilder에도 없어야 하니까
                if (!(source instanceof Spanned)) {
                    return sbBuilder;
                } else {
                    /*
                    * Spanned 객체 유지하기.
                    * */
                    SpannableString sp = new SpannableString(sbBuilder);
                    // Spans are copied from the start of the source range over the filtered length
                    // onto the shortened text.
                    TextUtils.copySpansFrom((Spanned) source, start, sbBuilder.length(), null, sp, 0);
                    return sp;
                }
            } else {
                return null;
            }
        }

        // Character.isSpaceChar accepts every Unicode space separator, not only the ASCII space.
        private boolean isAllowedChar(char c) {
            return Character.isLetterOrDigit(c) || Character.isSpaceChar(c) || '_' == c || '-' == c
                    || '!' == c || '(' == c || ')' == c || '[' == c || ']' == c;
        }
    };

    /**
     * The image comes from the bitmap memory cache only, so it is blank when the screenshot isn't
     * cached. The input starts with the current name and the cursor at its end.
     */
    private void showRenameDialog(final AppListManager modeManager, final MacroItem item) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(getApplicationContext(), R.layout.macro_save_alert_dialog, null);
        final EditText editText = (EditText) view.findViewById(R.id.macro_save_ad_et);
        ImageView dialogImageView = (ImageView) view.findViewById(R.id.macro_save_ad_iv);

        Bitmap dialogImage = Util.getBitmapFromMemCache(Util.getMacroScreenshotFilePath(item.macroName));
        dialogImageView.setImageBitmap(dialogImage);


        editText.setFilters(new InputFilter[]{nameFilter, lengthFilter});
        builder.setView(view);
        editText.setText(item.macroName);
        editText.setSelection(editText.getText().length());
        builder.setCancelable(true)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String newName = editText.getText().toString();

                        // Commas and semicolons are stripped after trimming because loadMacros
                        // splits the manager's list on ',' between entries and ';' between fields;
                        // either character in a name would break that parse.
                        StringBuilder newSb =  new StringBuilder(newName.trim());
                        String comma = ",";
                        String semiColon = ";";
                        while (newSb.indexOf(comma) != -1) {

                            newSb = newSb.deleteCharAt(newSb.indexOf(comma));
                        }

                        while (newSb.indexOf(semiColon) != -1) {

                            newSb = newSb.deleteCharAt(newSb.indexOf(semiColon));
                        }

                        newName = newSb.toString();

                        // Renaming fails with a toast when a .m file of that name already exists
                        // in the macro folder or the manager refuses. Renaming to "Boss" while
                        // "Boss.m" exists is rejected before the manager is called.
                        File destFile = new File(Environment.getExternalStorageDirectory() + "/GameTuner/", newName + ".m");
                        if (newName.length() > 0) {
                            if (destFile.exists() || !modeManager.renameMacro(item.packageName, item.macroName, newName)) {
                                Util.showToast(getApplicationContext(), R.string.msg_macro_rename_fail, Toast.LENGTH_SHORT);
                            } else {
                                // After a successful rename, the old screenshot and the package's
                                // last-chosen entries are cleared just as deleteMacro does.
                                Util.deleteFile(Util.getMacroScreenshotFilePath(item.macroName));
                                prefs.edit()
                                        .remove(item.packageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO")
                                        .remove(item.packageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_ID")
                                        .remove(item.packageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_NAME")
                                        .remove(item.packageName + "SP_KEY_MACRO_POSTSCRIPT_LAST_CHOSEN_MACRO_LENGTH")
                                        .apply();
                            }

                            // Selection is cleared and the list reloaded for any non-empty name,
                            // whether or not the rename succeeded.
                            checkedPositions.clear();
                            loadMacros(modeManager, 0);
                        } else {
                            Util.showToast(getApplicationContext(), R.string.msg_macro_rename_fail, Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        renameDialog = builder.create();
        renameDialog.setCanceledOnTouchOutside(true);
        // Opens the soft keyboard together with the dialog.
        renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        renameDialog.show();
    }

    /**
     * Adds one file as a flat entry named macroName plus the extension, such as "Boss.png" or
     * "Boss.m". unzipAndSync later writes entries under those names directly into the macro
     * folder. A missing or unreadable file raises an IOException that is caught; that entry is
     * skipped and the archive continues.
     */
    private void addFileToZip(MacroItem item, ZipOutputStream zipOut, String path, String fileExtension) {
        GameTunerLog.info(logTag, "zipFile(): path[" + path + "], extension[" + fileExtension + "]");

        int BUFFER = 1024;
        BufferedInputStream origin = null;

        try {
            byte data[] = new byte[BUFFER];
            FileInputStream fileInputStream = new FileInputStream(path);
            origin = new BufferedInputStream(fileInputStream, BUFFER);
            ZipEntry zipEntry = new ZipEntry(item.macroName + fileExtension);

            zipOut.putNextEntry(zipEntry);

            int count;

            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                zipOut.write(data, 0, count);
            }
            origin.close();

            zipOut.closeEntry();
            zipOut.flush();
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            if (origin != null) {
                try {
                    origin.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds "<fileName>.mm" inside the directory with two entries per macro, screenshot first and
     * macro file second. It returns false only when the folder or file can't be created or opening
     * the stream fails; entries skipped by addFileToZip still leave the result true.
     */
    private boolean zipAllFiles(String directory, String fileName, List<MacroItem> items) {
        ZipOutputStream zipOut = null;
        boolean result;

        try {
            //Create the temp directory and the temp Zip file to zip the required files
            File dir = new File(directory);

            // mkdir creates one level, so the parent of the temp folder must already exist.
            if (!dir.exists()) {
                boolean mkdir = dir.mkdir();

                if (!mkdir) {
                    GameTunerLog.error(logTag, "zipAllFiles()-couldn't create directory path");
                    return false;
                }
            }

            File tempZipFile = new File(dir.getAbsolutePath() + File.separator,
                    fileName + ".mm");

            if (!tempZipFile.exists()) {
                boolean success = tempZipFile.createNewFile();

                if (!success) {
                    GameTunerLog.error(logTag, "zipAllFiles()-couldn't create new file");
                    return false;
                }
            }

            // Opening the stream truncates the file, so an archive created earlier under the same
            // name is overwritten.
            FileOutputStream dest = new FileOutputStream(tempZipFile);

            zipOut = new ZipOutputStream(new BufferedOutputStream(dest));
            for (int i = 0; i < items.size(); i++) {
                addFileToZip(items.get(i), zipOut, Util.getMacroScreenshotFilePath(items.get(i).macroName), ".png");
                addFileToZip(items.get(i), zipOut, Util.getMacroFilePath(items.get(i).macroName), ".m");
            }

            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        if (zipOut != null) {
            try {
                zipOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Zips the checked macros on a background task and starts a chooser to send the archive.
     * onPostExecute hides the spinner and toasts on failure.
     */
    private void shareMacros() {
        showProgressDialog();

        shareTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // zip the checked macros into the temporary directory and share the archive
                List<MacroItem> list = getCheckedItems(macroListView);

                String directory = Environment.getExternalStorageDirectory() + File.separator
                        + tempDirectory + File.separator;
                // Colons become underscores, so the name follows the pattern dd-MM-yyyy HH_mm_ss.
                // Two shares within the same second produce the same name and the second
                // overwrites the first.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                String fileName = sdf.format(new Date()).replace(':', '_');

                if (zipAllFiles(directory, fileName, list)) {
                    GameTunerLog.info(logTag, "directory: " + directory + "\n" + "FileName: " + fileName + ".mm");

                    // The fully qualified name keeps this app's own FileProvider apart from the
                    // support-library FileProvider imported above; getMacroUri maps the archive
                    // name to a shareable content URI.
                    com.samsung.android.gametuner.thin.FileProvider fileProvider = new com.samsung.android.gametuner.thin.FileProvider();
                    Uri contentUri = fileProvider.getMacroUri(MacroSettingsActivity.this, fileName);
                    GameTunerLog.info(logTag, "UriFromFile contentUri: " + contentUri.toString());

                    Intent mmShareIntent = new Intent(Intent.ACTION_SEND);
                    // The custom MIME type and read-grant flag let the receiving app open the
                    // content URI; NEW_TASK is set on the share intent.
                    mmShareIntent.setType("application/mm");
                    mmShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mmShareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    startActivity(Intent.createChooser(mmShareIntent, null));

                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean res) {
                dismissProgressDialog();

                if (!res) {
                    Util.showToast(getApplicationContext(), R.string.msg_macro_share_error_occured, Toast.LENGTH_SHORT);
                }

                invalidateOptionsMenu();
            }

        };
        shareTask.execute();
    }

    /**
     * Walks the adapter positions in list order and returns only those present in
     * checkedPositions, so the result follows list order rather than check order. Each result is a
     * fresh item holding just package and macro name, with no label, times or bitmap; positions at
     * or beyond the item count are ignored.
     */
    private List<MacroItem> getCheckedItems(ListView listView) {

        List<MacroItem> list = new ArrayList<>();

        for (int i = 0; i < listView.getCount(); i++) {
            /*
              We are checking that the view's positions saved in the checkedPositions collection
              for its further deletion or sharing.
             */
            if (checkedPositions.contains(i)) {

                MacroItem item = (MacroItem) listView.getItemAtPosition(i);

                list.add(new MacroItem(item.packageName, null, 0, item.macroName, 0, null));
            }
        }
        return list;
    }

    /**
     * The map holds the base name of each .m file on disk and whether the manager's list mentioned
     * it. Each unmentioned file is passed to verifyMacro. If there were any and all verified, the
     * running load is cancelled and a new one starts with reloadedTimes + 1. Without write
     * permission, or beyond attempt 1, it does nothing.
     */
    private void checkAndReloadMacros(Map<String, Boolean> files, AppListManager macroManager, int reloadedTimes) {
        if (reloadedTimes > 1) {
            return;
        }
        // We need to get permission for reading and writing to storage
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        boolean needsRefresh = false;
        boolean isAnyMacroInvalid = false;

        // Macro files that are not in the macro list are verified
        for (Map.Entry<String, Boolean> entry : files.entrySet()) {
            if (entry.getValue()) {
                continue;
            }
            if (!macroManager.verifyMacro(entry.getKey() + ".m")) {
                isAnyMacroInvalid = true;
            }
            needsRefresh = true;
        }
        if (needsRefresh && !isAnyMacroInvalid) {
            // Cancelling must come before loadMacros, because loadMacros replaces loadTask with
            // the new task; in the other order the fresh load would be cancelled. When no newer
            // load has started, loadTask is the task running this check.
            loadTask.cancel(true);
            loadMacros(macroManager, reloadedTimes + 1);
        }
    }

    /**
     * Only the sign matters: any positive size enables delete and share at full opacity, and zero
     * dims them to 0.3 and disables them.
     */
    void updateButtons(int size) {
        if (size > 0) {
            deleteButton.setAlpha(1.0f);
            shareButton.setAlpha(1.0f);
            deleteButton.setEnabled(true);
            shareButton.setEnabled(true);
        } else {
            deleteButton.setAlpha(0.3f);
            shareButton.setAlpha(0.3f);
            deleteButton.setEnabled(false);
            shareButton.setEnabled(false);
        }
    }

    /**
     * Attempts 0 and 1 run a load; attempt 2 only dismisses the spinner left by the cancelled
     * attempt 1. Trace: attempt 0 finds an unlisted "x.m" that verifies and starts attempt 1. If
     * "x" is still unlisted, attempt 1 calls loadMacros with 2, which just dismisses the spinner.
     */
    private void loadMacros(final AppListManager modeManager, final int reloadedTimes) {
        if (reloadedTimes > 1) {
            dismissProgressDialog();
        } else {
            // Emptying the cache forces thumbnails to be read from disk again, so renamed or
            // deleted screenshots don't show stale images.
            Util.clearBitmapMemCache();

            loadTask = new AsyncTask<Void, Void, List<MacroItem>>() {

                @Override
                protected List<MacroItem> doInBackground(Void... params) {
                    List<MacroItem> Items = new ArrayList<>();
                    PackageManager pm = getPackageManager();

                    // The list is a comma-separated series of entries, each
                    // "timestamp;fileName;playTime;packageName", for example
                    // "1700;Boss;5000;com.example.game".
                    String data = modeManager.getMacroList();
                    String macrPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + "GameTuner" + File.separator;

                    File macrDir = new File(macrPath);
                    File[] files = macrDir.listFiles();
                    Map<String, Boolean> filesAccountedForInData = new HashMap<String, Boolean>();

                    // Add all files to map for further testing
                    for (int i = 0; files != null && i < files.length; i++) {
                        String name = files[i].getName();
                        String[] parts = name.split("\\.");
                        if (parts.length > 1 && parts[parts.length - 1].contentEquals("m")) {
                            // The key is the text before the first dot, so "Boss.m" registers
                            // "Boss" and "a.b.m" registers "a"; every key starts as not yet seen
                            // in the list.
                            filesAccountedForInData.put(parts[0], false);
                        }
                    }

                    // No list string means no rows, but unlisted files on disk are still checked
                    // and may trigger a reload.
                    if (data == null) {
                        if (!filesAccountedForInData.isEmpty()) {
                            checkAndReloadMacros(filesAccountedForInData, modeManager, reloadedTimes);
                        }
                        return null;
                    } else {
                        final String[] splited = data.split(",");
                        // Splitting an empty string gives [""], which counts as empty here and is
                        // handled like a missing list.
                        if (isEmptyStringArray(splited)) {
                            if (!filesAccountedForInData.isEmpty()) {
                                checkAndReloadMacros(filesAccountedForInData, modeManager, reloadedTimes);
                            }
                            return null;
                        }
                        for (int i = 0; i < splited.length; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            final String[] splited2 = splited[i].split(";");
                            // Empty entries, such as the gap in "a;b;c;d,,e;f;g;h", are skipped.
                            if (isEmptyStringArray(splited2)) {
                                continue;
                            }
                            // Each entry needs at least four fields, with numeric first and third
                            // fields.
                            Long ts = Long.parseLong(splited2[0]);
                            String fileName = splited2[1];
                            Long playTime = Long.parseLong(splited2[2]);
                            String packageName = splited2[3];

                            // An entry is shown only when its .m file exists. An entry without a
                            // file is deleted from the manager and skipped, so the list string and
                            // the disk stay in step.
                            if (filesAccountedForInData.containsKey(fileName)) {
                                filesAccountedForInData.put(fileName, true);
                            } else {
                                modeManager.deleteMacro(packageName, fileName);
                                filesAccountedForInData.remove(fileName);
                                continue;
                            }


                            String playSoftwareName;
                            try {
                                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                                playSoftwareName = info.loadLabel(pm).toString();
                            } catch (PackageManager.NameNotFoundException e) {
                                playSoftwareName = getString(R.string.msg_app_not_installed);
                                e.printStackTrace();
                            }

                            File thumbnail = new File(Util.getMacroScreenshotFilePath(fileName));
                            Bitmap bm = null;
                            // A thumbnail is read from the memory cache first, then decoded at the
                            // thumbnail size and cached. A missing screenshot leaves the bitmap
                            // null.
                            if (thumbnail.exists()) {
                                bm = Util.getBitmapFromMemCache(thumbnail.getAbsolutePath());
                                if (bm == null) {
                                    bm = Util.decodeSampledBitmapFromFile(thumbnail,
                                            Util.getMacroThumbnailSize(getApplicationContext()).x,
                                            Util.getMacroThumbnailSize(getApplicationContext()).y
                                    );
                                    if (bm != null) {
                                        Util.addBitmapToMemCache(thumbnail.getAbsolutePath(), bm);
                                    }
                                }
                            }

                            Items.add(new MacroItem(packageName, playSoftwareName, ts, fileName, playTime, bm));
                        }
                    }

                    // Runs after every listed entry has marked its file, so only files absent from
                    // the list reach verification; it may cancel this very task and start another.
                    checkAndReloadMacros(filesAccountedForInData, modeManager, reloadedTimes);
                    return Items;
                }

                // The not-found view is set before the cancel check. It appears only for an empty
                // result while showNotFound is true.
                protected void onPostExecute(List<MacroItem> result) {
                    super.onPostExecute(result);

                    if (result == null || result.size() < 1) {
                        if (showNotFound) {
                            Util.showToast(getApplicationContext(), R.string.msg_macro_not_found, Toast.LENGTH_SHORT);
                            notFoundView.setVisibility(View.VISIBLE);
                        } else {
                            notFoundView.setVisibility(View.GONE);
                        }
                    } else {
                        notFoundView.setVisibility(View.GONE);
                    }

                    if (isCancelled()) {
                        dismissProgressDialog();
                        return;
                    }

                    if (needsStoragePermission) {
                        requestStoragePermission();
                    }

                    if (result == null || result.isEmpty()) {
                        macroListView.setAdapter(null);
                    } else {
                        // The adapter sorts the result by timestamp, so checked positions and the
                        // restored scroll position refer to that sorted order.
                        MacroAdapter macroAdapter = new MacroAdapter(getApplicationContext(), R.layout.listitem_manage_macros, result);

                        macroAdapter.setSelectionListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                updateButtons(1);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                updateButtons(0);
                            }
                        });
                        macroListView.setAdapter(macroAdapter);

                        // Restore listview's previous scroll position for better UX
                        macroListView.setSelection(prefs.getInt("SP_KEY_MACRO_SCROLL_POSITION", 0));
                    }

                    dismissProgressDialog();
                    invalidateOptionsMenu();
                }
            };

            // The spinner is shown before the task starts and dismissed in its onPostExecute, or
            // by attempt 2 when a reload chain ends.
            showProgressDialog();
            loadTask.execute();
        }
    }

    /**
     * True for null, a zero-length array, or exactly one empty string. ["", "x"] is not empty, and
     * neither is ["a"].
     */
    private boolean isEmptyStringArray(String[] splited) {
        if (splited == null || splited.length == 0 || (splited.length == 1 && splited[0].equals(""))) {
            return true;
        }
        return false;
    }

    /*
      Implementation of CheckBoxes click listener event, resides in getView
     */
    private class MacroAdapter extends ArrayAdapter<MacroItem> {

        /**
         * Told about every checkbox change: onItemSelected while any row is checked,
         * onNothingSelected once none are; the activity turns these into updateButtons(1) and
         * updateButtons(0).
         */
        AdapterView.OnItemSelectedListener selectionListener;

        public MacroAdapter(Context context, int resId, List<MacroItem> list) {
            super(context, resId, list);
            // Sorted once at construction, oldest timestamp first; the order stays fixed until the
            // next load builds a new adapter.
            sort(new Comparator<MacroItem>() {

                @Override
                public int compare(MacroItem left, MacroItem right) {
                    return Long.compare(left.timestamp, right.timestamp);
                }
            });
        }

        public void setSelectionListener(AdapterView.OnItemSelectedListener l) {
            selectionListener = l;
        }

        /**
         * Reuses the recycled row view when one is given and rebinds its contents and listeners
         * for this position.
         */
        @Override
        public View getView(final int position, View contentView, ViewGroup parent) {
            final View view;

            if (contentView == null) {
                view = View.inflate(getApplicationContext(), R.layout.listitem_manage_macros, null);
            } else {
                view = contentView;
            }

            final CheckBox cBox = (CheckBox) view.findViewById(R.id.cbox_listitem_manage_macros);
            ImageView thumbnailImageView = (ImageView) view.findViewById(R.id.image_listitem_manage_macros);
            TextView macroNameEditText = (TextView) view.findViewById(R.id.tv_macroname_listitem_manage_macros);
            TextView playTimeEditText = (TextView) view.findViewById(R.id.tv_playtime_listitem_manage_macros);
            TextView itemTV = (TextView) view.findViewById(R.id.tv_gamename_listitem_manage_macros);

            View renameLayout = view.findViewById(R.id.iv_rename);
            final ImageView checkIcon = (ImageView) view.findViewById(R.id.iv_cb);
            View deleteLayout = view.findViewById(R.id.iv_delete);

            itemTV.setVisibility(View.VISIBLE);

            final MacroItem item = getItem(position);
            // A row without a thumbnail gets no image, tag or click listener.
            if (item.thumbnail != null) {
                thumbnailImageView.setImageBitmap(item.thumbnail);
                thumbnailImageView.setTag(Util.getMacroScreenshotFilePath(item.macroName));
                thumbnailImageView.setOnClickListener(imageClickListener);
            }

            macroNameEditText.setText(item.macroName);
            playTimeEditText.setText(Util.convertMacroTimeToString(item.playTime));

            itemTV.setText(item.appLabel);

            // Matches the label loadMacros substitutes for uninstalled packages.
            if (item.appLabel.contentEquals(getString(R.string.msg_app_not_installed))) {
                itemTV.setTypeface(null, Typeface.ITALIC);
                itemTV.setTextColor(Color.RED);
            } else {
                itemTV.setTypeface(null, Typeface.NORMAL);
                itemTV.setTextColor(getColor(R.color.text_gray));
            }

            // The new listener is attached before setChecked below. That call then runs this
            // listener for the current position and updates the icon, instead of firing a listener
            // left from the row this view showed before.
            cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkIcon.setImageResource(R.drawable.v3_macro_v_p);
                        if (!checkedPositions.contains(position)) {
                            checkedPositions.add(position);
                        }
                    } else {
                        checkIcon.setImageResource(R.drawable.v3_macro_checkbox);
                        if (checkedPositions.contains(position)) {
                            // The Integer cast selects remove(Object), which removes the value; a
                            // plain int would call remove(int) and drop whatever entry sits at
                            // that index.
                            checkedPositions.remove((Integer) position);
                        }
                    }

                    if (selectionListener != null) {
                        if (checkedPositions.isEmpty()) {
                            selectionListener.onNothingSelected(macroListView);
                        } else {
                            selectionListener.onItemSelected(macroListView, view, position, view.getId());
                        }
                    }
                }
            });

            // A tap on the row or on the check icon toggles the hidden checkbox, which runs the
            // listener above.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cBox.toggle();
                }
            });

            checkIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cBox.toggle();
                }
            });

            // Restores the check state from checkedPositions each time a row is bound, so state
            // survives scrolling and recreation.
            if (checkedPositions.contains(position)) {
                cBox.setChecked(true);
            } else {
                cBox.setChecked(false);
            }

            renameLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppListManager modeManager = AppListManager.getInstance(getContext());
                    showRenameDialog(modeManager, item);
                }
            });

            deleteLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The row is stored before the dialog shows because deleteOneListener reads
                    // pendingItem only on confirm.
                    pendingItem = item;
                    deleteOneDialog.show(getFragmentManager(), "tag_delete_one");
                }
            });

            return view;
        }
    }

    /**
     * Holds one list row. timestamp orders the adapter, appLabel may be the not-installed text,
     * and thumbnail is null when no screenshot was found or decoded.
     */
    private static class MacroItem {
        public String packageName = null;
        public String appLabel = null;
        public String macroName = null;
        public long timestamp = 0;
        public long playTime = 0;
        public Bitmap thumbnail = null;

        MacroItem(String packageName, String appLabel, long timestamp, String macroName, long playTime, Bitmap thumbnail) {
            this.packageName = packageName;
            this.appLabel = appLabel;
            this.timestamp = timestamp;
            this.macroName = macroName;
            this.playTime = playTime;
            this.thumbnail = thumbnail;
        }
    }

}
