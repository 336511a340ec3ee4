/*
 * Exposes one fixed content URI that serves a report text file from the app's files directory for
 * reading only. Every entry point first passes the URI through check, so any other URI fails with
 * SecurityException. openFile hands out a read-only descriptor, query describes the file by name
 * and size, and insert, delete and update are refused.
 */
package ru.fenvelio.installcheck;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ReportProvider extends ContentProvider {
    static final Uri URI = Uri.parse("content://ru.fenvelio.installcheck.reports/report.txt");

    private void check(Uri u) {
        if (!URI.equals(u)) throw new SecurityException("Unknown report");
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri u) {
        check(u);
        return "text/plain";
    }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        check(u);
        // Only the exact mode "r" is accepted; "rw", "w" and similar modes are rejected.
        if (!"r".equals(mode)) throw new SecurityException("Read only");
        File file = new File(getContext().getFilesDir(), "FenveLio-install-report.txt");
        // If the file does not exist yet, this throws FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] columns, String sel, String[] args, String sort) {
        check(u);
        // A null projection falls back to display name and size; requested columns the provider
        // does not know are left null in the row.
        if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = "FenveLio-install-report.txt";
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = new File(getContext().getFilesDir(), "FenveLio-install-report.txt").length();
        }
        c.addRow(row);
        return c;
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
