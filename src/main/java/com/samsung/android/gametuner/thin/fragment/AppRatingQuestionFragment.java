/*
 * Shows an in-app rating prompt as a short two-step dialogue, or hides its whole view when the
 * prompt is not due. The first step asks whether the user enjoys the app; "not really" moves to a
 * feedback email question and "yes" moves to a store rating question. Declining either follow-up
 * increments the shown count and restarts the waiting period, while accepting opens email or the
 * store and marks the prompt answered for good. Both follow-ups then call the listener, which the
 * host sets before the answer arrives.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Constants;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.R;

import java.util.Date;

public class AppRatingQuestionFragment extends Fragment {

	private static final String TAG = "AppRatingQuestionFragment";

	public interface OnAnswerListener {
		public void onAnswered();
	}

	@BindView(R.id.tv_question) TextView tv_question;
	@BindView(R.id.btn_negative) TextView btn_neg;
	@BindView(R.id.btn_positive) TextView btn_pos;
	@BindView(R.id.iv_paper01) View paper01;
	@BindView(R.id.iv_paper02) View paper02;
	private Unbinder unbinder;

	/**
	 * 0 is the first question, 1 the feedback question and 2 the store question. It is static, so
	 * the step reached is restored when the view is recreated and is shared by all instances.
	 */
	private static int answerChoice = 0;
	private OnAnswerListener listener;
	private SharedPreferences prefs;

	public void setListener(OnAnswerListener l) {
		listener = l;
	}

	public void notifyAnswered() {
		if (listener != null) {
			listener.onAnswered();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prefs = getContext().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
		int type = prefs.getInt("sp_key_list_type", 0);

		// A list type of 1 selects the compact layout; any other value uses the full one.
		int layout = type == 1?
				R.layout.v3_fragment_app_rating_question_mini : R.layout.v3_fragment_app_rating_question;
		View view = inflater.inflate(layout, container, false);
		// Fills the @BindView fields; the returned Unbinder must be released in onDestroyView
		// before the views go away.
		unbinder = ButterKnife.bind(this, view);

		if (shouldShowRatingQuestion()) {
			if (answerChoice == 1) {
				showFeedbackQuestion();
			} else if (answerChoice == 2) {
				showStoreRatingQuestion();
			} else {
				showRatingQuestion();
			}
		} else {
			view.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach so that a late click calls nothing on a host that has gone.
		listener = null;
	}

	/**
	 * Each check returns false as soon as it fails, so every one must pass, in order: feature
	 * flag, not a tablet, not China by either check, Play Store present, never answered, shown
	 * fewer than five times, enough time since the stored start time, and enough launches.
	 */
	boolean shouldShowRatingQuestion() {
		if (Constants.FLAG_RATING_QUESTION) {
			GameTunerLog.debug(TAG, "FLAG_RATING_QUESTION true");
		} else {
			return false;
		}
		if (!Util.isTablet(getActivity())) {
			GameTunerLog.debug(TAG, "isTablet false");
		} else {
			return false;
		}
		if (!Util.isChina(getActivity())) {
			GameTunerLog.debug(TAG, "isChina false");
		} else {
			return false;
		}
		if (!Util.isChina_CSC()) {
			GameTunerLog.debug(TAG, "isChina_CSC false");
		} else {
			return false;
		}
		if (Util.hasPlayStore(getActivity())) {
			GameTunerLog.debug(TAG, "hasPlayStore yes");
		} else {
			return false;
		}

		SharedPreferences prefs = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
		boolean answered = prefs.getBoolean("sp_key_feedback_question_answered", false);
		if (answered == false) {
			GameTunerLog.debug(TAG, "FEEDBACK Question Answered false");
		} else {
			return false;
		}
		int shown_count = prefs.getInt("sp_key_feedback_question_shown_count", 0);
		// After five declines the prompt never appears again.
		if (shown_count < 5) {
			GameTunerLog.debug(TAG, "FEEDBACK Question shown count less");
		} else {
			return false;
		}

		long current_time = new Date().getTime();
		// A missing start time defaults to now, giving a difference of 0, which fails the time
		// check.
		long first_launch_time = prefs.getLong("sp_key_app_first_launch_time", current_time);
		long diff_millis = current_time - first_launch_time;
		GameTunerLog.debug(TAG, "FIRST_LAUNCH_TIME timeDiff " + diff_millis);
		if (!GssUtil.isTestModeEnabled()) {
			// 3 days is 259,200,000 ms; in test mode the wait is 30 minutes, 1,800,000 ms. Both
			// fit in an int before widening.
			if (diff_millis >= 3 * 24 * 60 * 60 * 1000) {
				GameTunerLog.debug(TAG, "FIRST_LAUNCH_TIME true");
			} else {
				return false;
			}
		} else {
			if (diff_millis >= 30 * 60 * 1000) {
				GameTunerLog.debug(TAG, "FIRST_LAUNCH_TIME true");
			} else {
				return false;
			}
		}

		int launch_count = prefs.getInt("sp_key_app_launch_count", 0);
		GameTunerLog.debug(TAG, "APP_LAUNCH_COUNT launchCount " + launch_count);
		// Needs 10 launches normally and 3 in test mode.
		if (GssUtil.isTestModeEnabled() ? launch_count >= 3 : launch_count >= 10) {
			GameTunerLog.debug(TAG, "APP_LAUNCH_COUNT true");
		} else {
			return false;
		}

		return true;
	}

	void showRatingQuestion() {
		tv_question.setText(R.string.text_feedback_question_enjoying_game_tuner);
		btn_neg.setText(R.string.text_answer_not_really);
		btn_pos.setText(R.string.text_answer_yes);
		btn_neg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answerChoice = 1;
				showFeedbackQuestion();
			}
		});
		btn_pos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answerChoice = 2;
				showStoreRatingQuestion();
			}
		});
		paper01.setVisibility(View.VISIBLE);
		paper02.setVisibility(View.GONE);
	}

	void showFeedbackQuestion() {
		tv_question.setText(R.string.text_feedback_question_would_you_mind_giving_us_some_feedback);
		btn_neg.setText(R.string.text_answer_no_thanks);
		btn_pos.setText(R.string.text_answer_ok_sure);
		btn_neg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back to the first question for the next prompt; the stored start time is reset
				// to now so the next prompt waits the full interval again.
				answerChoice = 0;
				int shown_count = prefs.getInt("sp_key_feedback_question_shown_count", 0);
				prefs.edit().putInt("sp_key_feedback_question_shown_count", ++shown_count)
						.putLong("sp_key_app_first_launch_time", new Date().getTime()).apply();
				notifyAnswered();
			}
		});
		btn_pos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(Util.getEmailIntent((String)null));
				// Marking the question answered makes shouldShowRatingQuestion return false from
				// then on. answerChoice is left at 1 here.
				prefs.edit().putBoolean("sp_key_feedback_question_answered", true).apply();
				notifyAnswered();
			}
		});
		paper01.setVisibility(View.GONE);
		paper02.setVisibility(View.VISIBLE);
	}

	void showStoreRatingQuestion() {
		tv_question.setText(R.string.text_feedback_question_how_about_a_rating_on_the_store_then);
		btn_neg.setText(R.string.text_answer_no_thanks);
		btn_pos.setText(R.string.text_answer_ok_sure);
		btn_neg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answerChoice = 0;
				int shown_count = prefs.getInt("sp_key_feedback_question_shown_count", 0);
				prefs.edit().putInt("sp_key_feedback_question_shown_count", ++shown_count)
						.putLong("sp_key_app_first_launch_time", new Date().getTime()).apply();
				notifyAnswered();
			}
		});
		btn_pos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(Util.getAppMarketIntentWithLink("market://details?id=com.samsung.android.gametuner.thin"));
				// Same permanent opt-out as the feedback path; answerChoice is left at 2.
				prefs.edit().putBoolean("sp_key_feedback_question_answered", true).apply();
				notifyAnswered();
			}
		});
		paper01.setVisibility(View.GONE);
		paper02.setVisibility(View.VISIBLE);
	}
}
