/*
 * Shows a small prompt recommending an update of the game-service package. ButterKnife binds the
 * button and icon in onCreateView, and the button sends a report code and an analytics event
 * before opening the package's store page. loadAppIcon fills the icon from the installed package.
 * onDestroyView unbinds so the bound fields are cleared along with the view.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GameServiceConfig;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;

public class GosUpdateFragment extends Fragment {

    private Unbinder unbinder;

    @BindView(R.id.btn_go)
    View btn_go;

    @BindView(R.id.iv_icon)
    ImageView iv_icon;

    //-- Life cycle --//
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_game_service_update_recommend_mini, container, false);
        unbinder = ButterKnife.bind(this, view);

        btn_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppListManager.sendReport("GUGO", null);
                AnalyticsLogger.logEvent("GosUpdate_Go", null);
                GssUtil.openInGalaxyApps(getActivity(), GameServiceConfig.GAME_SERVICE_PACKAGE);
            }
        });

        // Runs after binding because it writes to iv_icon.
        loadAppIcon();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Takes the icon from the installed application's info. If the package is not installed, the
     * error is logged and the layout's own image stays. The OutOfMemoryError catch covers decoding
     * a large icon: the image is left unchanged instead of the error propagating.
     */
    private void loadAppIcon() {
        String pkgName = GameServiceConfig.GAME_SERVICE_PACKAGE;

        PackageManager pm = getContext().getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            iv_icon.setImageDrawable(info.loadIcon(pm));
        } catch (PackageManager.NameNotFoundException e) {
            GameTunerLog.error(GosUpdateFragment.class.getSimpleName(), "getIcon(): " + e.toString() + ", pkgName[" + pkgName + "]");
        } catch (OutOfMemoryError e) {
            GameTunerLog.debug(GosUpdateFragment.class.getSimpleName(), "OutOfMemoryError");
            e.printStackTrace();
        }
    }

}
