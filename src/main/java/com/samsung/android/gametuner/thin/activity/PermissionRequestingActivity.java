/*
 * Requests the external-storage write permission when it is missing, then closes itself and
 * removes its task. onResume checks each listed permission for this app's package. If any is
 * denied, it requests all of them; otherwise it finishes at once. The result callback logs the
 * outcome and finishes in every case.
 */
package com.samsung.android.gametuner.thin.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.samsung.android.gametuner.thin.GameTunerLog;

public class PermissionRequestingActivity extends AppCompatActivity {
    private static final String TAG = PermissionRequestingActivity.class.getSimpleName();

    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameTunerLog.debug(TAG, "onCreate()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameTunerLog.debug(TAG, "onCreate()");

        if (!hasPermissions()) {
            // The request code 12 is matched again in onRequestPermissionsResult.
            requestPermissions(permissions, 12);
        } else {
            finishAndRemoveTask();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GameTunerLog.debug(TAG, "onRequestPermissionsResult()");

        if (requestCode == 12) {
            // Only the first result is inspected; with the single listed permission, that covers
            // the whole request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StringBuilder builder = new StringBuilder();
                for (int i=0; i<permissions.length; ++i) {
                    if (i > 0) builder.append(",");
                    builder.append(permissions[i]);
                }
                GameTunerLog.info(TAG, "permission granted: " + builder.toString());
            } else {
                GameTunerLog.error(TAG, "permission NOT GRANTED");
            }
        }

        // Finishes whatever the request code or result, so this activity never stays on screen.
        finishAndRemoveTask();
    }

    private boolean hasPermissions() {
        PackageManager pm = getPackageManager();
        for (String perm : permissions) {
            // Each permission is checked against this app's package name given as a literal
            // string. The first denial returns false.
            int res = pm.checkPermission(perm, "com.samsung.android.gametuner.thin");
            if (res == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }
}
