/*
 * Keeps the calculator's expressions in a list with a cursor into it, and reads or writes them as
 * a count, that many UTF strings, then the cursor. Logic calls update before every cursor move so
 * the text being edited is kept, and calls enter after each evaluation. enter and clear tell an
 * attached adapter to redraw; moveUp and moveDown do not.
 */
package com.syvavex.calculator;

import android.widget.BaseAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Past expressions, oldest first; the last entry is the line being edited, and the position marks
 * the entry shown.
 */
class History {
	private static final int MAX_ENTRIES = 100;

	private List<String> _entries = new ArrayList<String>();
	private int _pos;
	private BaseAdapter _observer;

	History() {
		_entries.add("");
	}

	History(DataInput in) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			_entries.add(in.readUTF());
		}
		_pos = in.readInt();
	}

	void write(DataOutput out) throws IOException {
		out.writeInt(_entries.size());
		for (String entry : _entries) {
			out.writeUTF(entry);
		}
		out.writeInt(_pos);
	}

	void setObserver(BaseAdapter observer) {
		_observer = observer;
	}

	void clear() {
		_entries.clear();
		_entries.add("");
		_pos = 0;
		notifyObserver();
	}

	int size() {
		return _entries.size();
	}

	String get(int index) {
		return _entries.get(index);
	}

	String current() {
		return _entries.get(_pos);
	}

	void update(String text) {
		_entries.set(_pos, text);
	}

	/**
	 * Keeps an evaluated expression before the edit line, which starts empty again.
	 */
	void enter(String expression) {
		int last = _entries.size() - 1;
		// The expression is inserted only when it differs from the entry just before the edit
		// line, so entries ["1+1", ""] with enter("1+1") add nothing and only reset the edit line.
		if (last == 0 || !_entries.get(last - 1).equals(expression)) {
			_entries.add(last, expression);
			// With the edit line counted, the list holds at most 100 entries; the 101st drops the
			// oldest at index 0.
			if (_entries.size() > MAX_ENTRIES) {
				_entries.remove(0);
			}
		}
		_entries.set(_entries.size() - 1, "");
		// The cursor always goes back to the empty edit line, even when an older entry was being
		// shown.
		_pos = _entries.size() - 1;
		notifyObserver();
	}

	boolean moveUp() {
		if (_pos > 0) {
			_pos--;
			return true;
		}
		return false;
	}

	boolean moveDown() {
		if (_pos < _entries.size() - 1) {
			_pos++;
			return true;
		}
		return false;
	}

	private void notifyObserver() {
		if (_observer != null) {
			_observer.notifyDataSetChanged();
		}
	}
}
