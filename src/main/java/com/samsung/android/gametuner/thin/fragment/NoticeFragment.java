/*
 * Shows stored notices as an expandable list in which each notice is a group whose single child
 * holds its HTML contents. onCreateView reads the notices from DatabaseHelper, turns each stored
 * numeric timestamp into a GMT Date, and wires a click handler that keeps at most one group open.
 * onResume copies the latest notice id into the last-seen key and then calls the optional
 * NoticeListener so the host can refresh.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NoticeFragment extends Fragment {
    public static final String TAG = NoticeFragment.class.getSimpleName();
    /**
     * Static, so the open group index is shared across instances and survives the view being
     * recreated.
     */
    private static int selectedGroup = -1;

    private NoticeFragment.NoticeListener listener;

    /**
     * Returns this so creation and listener setup can be chained.
     */
    public NoticeFragment setListener(NoticeFragment.NoticeListener listener) {
        this.listener = listener;
        return this;
    }

    //region Callback
    @Override
    public void onCreate(Bundle savedInstanceState) {
        GameTunerLog.debug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = inflater;
        View headerView;
        View footerView;
        View rootView;

        rootView = layoutInflater.inflate(R.layout.v3_fragment_notice, container, false);

        final List<NoticeItem> list = new ArrayList<NoticeItem>();
        // The -1 argument is passed through to getNoticeList as is.
        final ArrayList<DatabaseHelper.Notice> dataList = DatabaseHelper.getInstance(getActivity()).getNoticeList(-1);
        // A fixed GMT+0000 zone makes the parsed fields mean GMT, not device-local time.
        final Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+0000"));

        for (DatabaseHelper.Notice item : dataList) {
            GameTunerLog.debug(TAG, "notice Item: " + item.title + ", " + item.date);
            // Values below this floor are raised to it before parsing, which also guarantees at
            // least 14 digits.
            if (item.date < 20160220000000L) {
                item.date = 20160220000000L;
            }
            // Padding with 16 zeros keeps every substring index below the string length.
            String dateStr = Long.toString(item.date) + "0000000000000000";
            // Splits the digits 4/2/2/2/2/2 into year, month, day, hour, minute and second; the
            // month is reduced by one because Calendar months count from zero, so digits "03"
            // become index 2.
            cal.set(Integer.parseInt(dateStr.substring(0, 4)), Integer.parseInt(dateStr.substring(4, 6)) - 1,
                            Integer.parseInt(dateStr.substring(6, 8)), Integer.parseInt(dateStr.substring(8, 10)),
                            Integer.parseInt(dateStr.substring(10, 12)), Integer.parseInt(dateStr.substring(12, 14)));

            list.add(new NoticeItem(item.title, item.content, cal.getTime()));
        }

        View tvNoNotis = rootView.findViewById(R.id.tv_no_notices);

        // The "no notices" text is shown only when the list is empty.
        tvNoNotis.setVisibility(View.GONE);

        if (list.size() <= 0) {
            tvNoNotis.setVisibility(View.VISIBLE);
        }

        final ExpandableListView listView = (ExpandableListView) rootView.findViewById(R.id.listview_notices);
        headerView = layoutInflater.inflate(R.layout.v3_header_main_mode, listView, false);
        listView.addHeaderView(headerView);
        footerView = layoutInflater.inflate(R.layout.v3_footer_notice, listView, false);
        listView.addFooterView(footerView);
        // Replaces the default toggle: the previously selected group is collapsed first, then the
        // tapped group is expanded only if it was closed. Tapping the open group 2 therefore
        // leaves all groups closed, while tapping group 3 while 2 is open closes 2 and opens 3.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                boolean isExpanded = expandableListView.isGroupExpanded(groupPosition);

                if(selectedGroup >= 0) {
                    listView.collapseGroup(selectedGroup);
                }

                if(!isExpanded) {
                    listView.expandGroup(groupPosition);
                }

                selectedGroup = groupPosition;

                // Returning true consumes the click so the list does not toggle the group a second
                // time.
                return true;
            }
        });
        listView.setAdapter(new NoticeListAdapter(list));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        MainActivity mainActivity = (MainActivity)activity;
        mainActivity.setTitleForItem(NavigationDrawerFragment.NavigationItem.NOTICE);

        AnalyticsLogger.setCurrentScreen(activity, "Notice", this.getClass().toString());
        AnalyticsLogger.logEvent("Notice_PageResumed", null);

        // Copying the latest notice id into the last-seen key marks all current notices as read.
        SharedPreferences sp = activity.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        long latestNoticeId = sp.getLong("SP_KEY_LATEST_NOTICE_ID", 0);
        sp.edit().putLong("SP_KEY_LAST_SEEN_NOTICE_ID", latestNoticeId).apply();
        GameTunerLog.debug(TAG, "lastestNoticeId: " + latestNoticeId);

        // The listener is optional; with none set, only the stored id changes.
        if(this.listener!=null) {
            listener.refresh();
        }
    }

    public interface NoticeListener {
        void refresh();
    }
    //endregion

    //region NoticeItem
    static class NoticeItem {
        String contents;
        String title;
        Date date;

        NoticeItem(String title, String contents, Date date) {
            this.title = title;
            this.contents = contents;
            this.date = date;
        }
    }
    //endregion

    //region NolticeLits
    public class NoticeListAdapter extends BaseExpandableListAdapter {
        private final List<NoticeItem> notices;
        /**
         * A single holder field is shared by group and child views and is reassigned on each call,
         * so it is only meaningful within that call.
         */
        private NoticeViewHolder holder;

        NoticeListAdapter(List<NoticeItem> noticeList) {
            this.notices = noticeList;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Each group has exactly one child, so the child is the notice itself.
            return notices.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.v3_listitem_notice_contents, null);

                holder = new NoticeViewHolder();

                holder.contentsView = (TextView) convertView.findViewById(R.id.textView_contents);
                convertView.setTag(holder);
            } else {
                holder = (NoticeViewHolder) convertView.getTag();
            }
            NoticeItem noticeItem = (NoticeItem) getChild(groupPosition, childPosition);
            // Newlines are turned into HTML breaks before rendering, and the link movement method
            // makes links in the contents tappable.
            String contents = noticeItem.contents.replace("\n", "<br />");
            holder.contentsView.setText(GssUtil.fromHtml(contents));
            holder.contentsView.setMovementMethod(LinkMovementMethod.getInstance());

            // The full date-time string is only logged; the child row shows the contents alone.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            String strKRDate = dateFormat.format(noticeItem.date);
            GameTunerLog.debug(TAG, "Printed Time: " + strKRDate);

            return convertView;
        }

        @Override
        public int getChildrenCount(int i) {
            return 1; // Only 1 Content for Each notice
        }

        @Override
        public Object getGroup(int groupPosition) {
            return notices.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return notices.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.v3_listitem_notice, null);

                holder = new NoticeViewHolder();

                holder.dateView = (TextView) convertView.findViewById(R.id.textView_date);
                holder.titleView = (TextView) convertView.findViewById(R.id.textView_title);
                holder.buttonView = (ImageView) convertView.findViewById(R.id.iv_notice_btn);
                convertView.setTag(holder);
            } else {
                holder = (NoticeViewHolder) convertView.getTag();
            }
            NoticeItem noticeItem = (NoticeItem) getGroup(groupPosition);

            // The pressed button image marks an expanded group.
            if (isExpanded) {
                holder.buttonView.setImageResource(R.drawable.v3_notice_btn_p);
            } else {
                holder.buttonView.setImageResource(R.drawable.v3_notice_btn);
            }

            holder.titleView.setText(noticeItem.title);
            // The row shows the date only, in the device's long date format.
            holder.dateView.setText(DateFormat.getDateInstance(DateFormat.LONG).format(noticeItem.date));
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            String strKRDate = dateFormat.format(noticeItem.date);
            GameTunerLog.debug(TAG, "Printed Time: " + strKRDate);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class NoticeViewHolder {
            TextView titleView;
            TextView dateView;
            TextView contentsView;
            ImageView buttonView;
        }
    }
    //endregion
}
