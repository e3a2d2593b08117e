/*
 * Hosts a header container that starts empty and, when GosUpdateChecker reports an update for the
 * game-service package, is filled with a GosUpdateFragment through the child fragment manager. The
 * checker is created together with the fragment and run from onCreateView. ButterKnife binds
 * viewContainer there, and the unbind in onDestroyView clears it again.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.network.GosUpdateChecker;

public class GameHeaderFragment extends Fragment {

    private Unbinder unbinder;

    @BindView(R.id.container)
    View viewContainer;

    GosUpdateChecker gosUpdateChecker = new GosUpdateChecker(new GosUpdateChecker.GosUpdateListener() {
        @Override
        public void onUpdateAvailable() {
            GameTunerLog.debug(GameHeaderFragment.class.getSimpleName(), "onUpdateAvailable()");
            // viewContainer is null once the view is unbound, so a result arriving after
            // onDestroyView does nothing.
            if (viewContainer != null) {
                try {
                    FragmentManager fmDetailFragment = getChildFragmentManager();
                    Fragment detailFragment = new GosUpdateFragment();
                    // Replace removes whatever fragment already sits in the container, so a
                    // repeated callback does not stack cards. The catch swallows the
                    // IllegalStateException that committing after the state is saved raises, and
                    // the card is simply not shown then.
                    fmDetailFragment.beginTransaction().replace(viewContainer.getId(), detailFragment, "GosUpdateFragment").commit();
                } catch (IllegalStateException ignored) {
                }
            }
        }

        @Override
        public void onUpdateUnavailable() {
            GameTunerLog.debug(GameHeaderFragment.class.getSimpleName(), "onUpdateUnavailable()");
        }
    });

    //-- Life cycle --//
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_game_header, container, false);
        unbinder = ButterKnife.bind(this, view);

        gosUpdateChecker.execute(getContext());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

}
