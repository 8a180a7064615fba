/*
 * Saves and restores the calculator's state in one app-private file: a format number, the delete
 * mode, then the history as History.write lays it out. load replaces the default empty history
 * only when the format number matches. A missing or unreadable file is logged and leaves the
 * defaults in place.
 */
package com.syvavex.calculator;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keeps the calculator's history and delete mode in a private file between visits.
 */
class Persist {
	/**
	 * A file with any other number is skipped whole, leaving delete mode 0 and an empty history.
	 */
	private static final int VERSION = 1;
	private static final String FILE_NAME = "calculator.data";

	private Context _context;
	private int _deleteMode;
	History history = new History();

	Persist(Context context) {
		_context = context;
	}

	void load() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(_context.openFileInput(FILE_NAME)));
			try {
				if (in.readInt() == VERSION) {
					_deleteMode = in.readInt();
					history = new History(in);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.i("Calculator", "no saved state: " + e);
		}
	}

	void save() {
		try {
			// Opening in MODE_PRIVATE replaces the file's earlier contents on every save.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(_context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)));
			try {
				out.writeInt(VERSION);
				out.writeInt(_deleteMode);
				history.write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("Calculator", "save", e);
		}
	}

	int getDeleteMode() {
		return _deleteMode;
	}

	void setDeleteMode(int mode) {
		_deleteMode = mode;
	}
}
