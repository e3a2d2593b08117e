/*
 * Shows stored notices as an expandable list in which each title row opens onto one contents row,
 * and on resume records that the newest notice has been seen. onCreateView turns each GtDbHelper
 * notice into a Notice holding a parsed Date, adds a header and a footer, and hands the list to
 * NoticesExpandableAdapter. A group click listener keeps at most one group open. onResume needs a
 * MainActivity host, copies the latest notice id in shared preferences to the last-seen key and
 * then notifies the optional callback set through setNoticeFragmentCallbacks.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.data.FaLogger;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NoticeTabFragment extends Fragment {

    public static final String TAG = "NoticeTabFragment";
    public static final String LOG_TAG = "GSS " + NoticeTabFragment.class.getSimpleName();

    private NoticeTabFragmentCallbacks mNoticeTabFragmentCallback;

    /**
     * Returns this so the call can be chained after construction; the callback may stay null, and
     * onResume then skips the notification.
     */
    public NoticeTabFragment setNoticeFragmentCallbacks(NoticeTabFragmentCallbacks callback) {
        mNoticeTabFragmentCallback = callback;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_notice, container, false);

        List<Notice> data = new ArrayList<>();
        final ArrayList<GtDbHelper.Notice> noticeList = GtDbHelper.getInstance(getActivity()).getNoticeList(-1);
        // One GMT calendar is reused for every notice; each pass sets every field from year to
        // second, and getTime returns a new Date, so later passes do not change entries already
        // added.
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+0000"));
        for (GtDbHelper.Notice item : noticeList) {
            GameTunerLog.debug(LOG_TAG, "notice Item: " + item.title + ", " + item.date);
            // Stored dates are digit-packed longs; any value below the fixed floor constant is
            // raised to it, so older or zero values all show the floor's date.
            if(item.date < 20160220000000L){
                item.date = 20160220000000L;
            }
            // Sixteen zeros are appended so the substrings up to index 14 never run past the end;
            // the digits are split four for the year and two each for month, day, hour, minute and
            // second, and month digits 07 become Calendar month 6 because Calendar months count
            // from 0.
            String str_date = Long.toString(item.date) + "0000000000000000";
            int year = Integer.parseInt(str_date.substring(0, 4));
            int month = Integer.parseInt(str_date.substring(4, 6));
            int date = Integer.parseInt(str_date.substring(6, 8));
            int hour = Integer.parseInt(str_date.substring(8, 10));
            int minute = Integer.parseInt(str_date.substring(10, 12));
            int second = Integer.parseInt(str_date.substring(12, 14));
            calendar.set(year, month - 1, date, hour, minute, second);
            data.add(new Notice(item.title, item.content, calendar.getTime()));
        }

        ExpandableListView expandableListView = (ExpandableListView) view.findViewById(R.id.listview_notices);

        View headerView = inflater.inflate(R.layout.v3_header_main_mode, expandableListView, false);
        expandableListView.addHeaderView(headerView);

        View footerView = inflater.inflate(R.layout.v3_footer_notice, expandableListView, false);
        expandableListView.addFooterView(footerView);

        // expandableListView Group click listener: keeps at most one group expanded
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // State kept by this listener: the last group clicked, or -1 before any click; it is
            // not reset when that group is closed again.
            int lastExpandedPosition = -1;

            @Override
            public boolean onGroupClick(ExpandableListView parent,
                                        View v, int groupPosition, long id) {

                // The expanded state is read before the previous group is collapsed. With group 2
                // open, clicking 2 collapses it and does not reopen it; clicking 5 collapses 2 and
                // expands 5; clicking 2 after it was closed finds it collapsed, collapses it again
                // harmlessly and expands it.
                boolean isExpanded = parent.isGroupExpanded(groupPosition);

                if (lastExpandedPosition >= 0) {
                    parent.collapseGroup((lastExpandedPosition));
                }

                if (!isExpanded) {
                    parent.expandGroup(groupPosition);
                }

                lastExpandedPosition = groupPosition;

                // Returning true marks the click as handled, so the list's own expand and collapse
                // toggle does not also run and undo these changes.
                return true;
            }
        });

        expandableListView.setAdapter(new NoticesExpandableAdapter(data));

        return view;
    }


    @Override
    public void onResume() {
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        super.onResume();
        ((MainActivity) getActivity()).setTitleForItem(NavigationDrawerFragment.NavigationItem.NOTICE);

        // [FA logging]
        FaLogger.setCurrentScreen(getActivity(), "Notice", getClass().toString());
        FaLogger.logEvent("Notice_PageResumed", null);

        // Copies the stored latest notice id, or 0 when none is stored, into the last-seen key;
        // apply writes in the background, and the callback is told afterwards that the list was
        // seen.
        SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", Activity.MODE_PRIVATE);
        long lastestNoticeId = sp.getLong("SP_KEY_LATEST_NOTICE_ID", 0);
        sp.edit().putLong("SP_KEY_LAST_SEEN_NOTICE_ID", lastestNoticeId).apply();

        GameTunerLog.debug(LOG_TAG, "lastestNoticeId: " + lastestNoticeId);

        if (mNoticeTabFragmentCallback != null) {
            mNoticeTabFragmentCallback.onNoticeListSeen();
        }

    }


    public interface NoticeTabFragmentCallbacks {
        void onNoticeListSeen();
    }

    static class Notice {
        String title;
        String contents;
        Date date;
        Notice(String _title, String _contents, Date _date) {
            title = _title;
            contents = _contents;
            date = _date;
        }
    }

    public class NoticesExpandableAdapter extends BaseExpandableListAdapter {
        /**
         * One holder field is shared by group and child rows and reassigned on every bind, so it
         * only ever refers to the row being bound; group holders fill title, date and button,
         * child holders fill only contents.
         */
        private ViewHolder viewHolder;
        private final List<Notice> groupList;

        NoticesExpandableAdapter(List<Notice> groupList) {
            this.groupList = groupList;
        }

        class ViewHolder {
            TextView tv_title;
            TextView tv_date;
            TextView tv_contents;
            ImageView notice_btn;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View view, ViewGroup parent) {
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.v3_listitem_notice, null);

                viewHolder = new ViewHolder();
                viewHolder.tv_date = (TextView) view.findViewById(R.id.textView_date);
                viewHolder.tv_title = (TextView) view.findViewById(R.id.textView_title);
                viewHolder.notice_btn = (ImageView) view.findViewById(R.id.iv_notice_btn);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final Notice item = (Notice) getGroup(groupPosition);

            // The button image follows the isExpanded argument, so it switches whenever the list
            // rebinds the row after an expand or collapse.
            if (isExpanded)
                viewHolder.notice_btn.setImageResource(R.drawable.v3_notice_btn_p);
            else
                viewHolder.notice_btn.setImageResource(R.drawable.v3_notice_btn);

            viewHolder.tv_title.setText(item.title);
            // Shows only the date, in the default locale's long format; the full date and time
            // appear only in the log.
            viewHolder.tv_date.setText(DateFormat.getDateInstance(DateFormat.LONG).format(item.date));
            GameTunerLog.debug(LOG_TAG, "Printed Time: " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(item.date));
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View view, ViewGroup parent) {
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.v3_listitem_notice_contents, null);

                viewHolder = new ViewHolder();
                viewHolder.tv_contents = (TextView) view
                        .findViewById(R.id.textView_contents);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final Notice item = (Notice) getChild(groupPosition, childPosition);

            // Newlines become <br /> tags because the text is passed to Util.fromHtml as markup,
            // and LinkMovementMethod then makes links in the result respond to taps.
            String str = item.contents.replace("\n", "<br />");
            viewHolder.tv_contents.setText(Util.fromHtml(str));
            viewHolder.tv_contents.setMovementMethod(LinkMovementMethod.getInstance());
            GameTunerLog.debug(LOG_TAG, "Printed Time: " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(item.date));
            return view;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Each group has exactly one child, and that child is the same Notice as its group, so
            // the contents row reads item.contents from it.
            return groupList.get(groupPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1; // means only one child item for each group
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
