package com.obmetra.androidutils;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor that an adapter may still use after it was closed (e.g. by a managed-cursor
 * activity): it then reads as empty instead of throwing.
 */
public class CursorNoErrorOnClosed extends CursorWrapper {
	public CursorNoErrorOnClosed(Cursor cursor) {
		super(cursor);
	}

	@Override
	public int getCount() {
		return isClosed() ? 0 : super.getCount();
	}

	@Override
	public boolean moveToPosition(int position) {
		return !isClosed() && super.moveToPosition(position);
	}

	@Override
	public boolean moveToFirst() {
		return !isClosed() && super.moveToFirst();
	}

	@Override
	public boolean moveToNext() {
		return !isClosed() && super.moveToNext();
	}

	@Override
	public boolean requery() {
		return !isClosed() && super.requery();
	}

	@Override
	public void deactivate() {
		if (!isClosed()) {
			super.deactivate();
		}
	}

	@Override
	public void close() {
		if (!isClosed()) {
			super.close();
		}
	}
}
