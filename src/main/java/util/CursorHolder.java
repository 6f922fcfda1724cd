/*
 * A mutable box for one Cursor reference, null until assigned. It neither opens nor closes the
 * cursor.
 */
package util;

import android.database.Cursor;

@SuppressWarnings({"unused"})
public final class CursorHolder {

    public Cursor cursor;

}
