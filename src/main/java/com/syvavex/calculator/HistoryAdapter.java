/*
 * Shows History's entries in a list view in the order they are stored, one text row per entry,
 * with the empty edit line as the last row; the counts and texts are read live from History on
 * every call.
 */
package com.syvavex.calculator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists the history's expressions; it is the history's observer.
 */
class HistoryAdapter extends BaseAdapter {
	private LayoutInflater _inflater;
	private History _history;

	HistoryAdapter(Context context, History history, Logic logic) {
		_inflater = LayoutInflater.from(context);
		_history = history;
	}

	public int getCount() {
		return _history.size();
	}

	public Object getItem(int position) {
		return _history.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its view and gets new text; a new row uses the platform's one-line
		// list item layout.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) _inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		view.setText(_history.get(position));
		return view;
	}
}
