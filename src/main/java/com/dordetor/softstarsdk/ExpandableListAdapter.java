/*
 * Feeds an expandable list. Each group row shows a subject with its status beneath it, and
 * expanding the group lists that subject's entries as single text rows. Subjects and statuses are
 * parallel lists matched by position, and entries are found by subject text in the map, so the
 * caller must keep all three in step.
 */
package com.dordetor.softstarsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

// the customer-service reports: a report's subject and status, then its entries (time, content, ...)
public class ExpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<String> subjects, statuses;
	private Map<String, List<String>> entries;

	/**
	 * The lists and the map are held by reference, so later changes to them appear after
	 * notifyDataSetChanged.
	 */
	public ExpandableListAdapter(Context context, List<String> subjects, Map<String, List<String>> entries,
			List<String> nids, String gameId, String serverId, List<String> statuses) {
		this.context = context;
		this.subjects = subjects;
		this.entries = entries;
		this.statuses = statuses;
	}

	@Override
	public int getGroupCount() {
		return subjects.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A subject with no key in the map makes this throw a NullPointerException. Two groups
		// with the same subject text share one entry list.
		return entries.get(subjects.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return subjects.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return entries.get(subjects.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Group and child ids are plain positions that shift when the data changes, so ids are
	 * reported as unstable.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new one is inflated only when none is given. Every shown
		// field is set again below, so no stale text carries over.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
		}
		TextView subject = (TextView) convertView.findViewById(android.R.id.text1);
		TextView status = (TextView) convertView.findViewById(android.R.id.text2);
		subject.setText(subjects.get(groupPosition));
		subject.setTextColor(Color.BLACK);
		status.setText(statuses.get(groupPosition));
		status.setTextColor(Color.parseColor("#3c8cac"));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		TextView entry = (TextView) convertView.findViewById(android.R.id.text1);
		entry.setText((String) getChild(groupPosition, childPosition));
		entry.setTextColor(Color.DKGRAY);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
