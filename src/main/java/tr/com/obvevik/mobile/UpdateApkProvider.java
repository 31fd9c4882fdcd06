/*
 * Shares one downloaded update file from private storage through one fixed content URI, read only.
 * allowed rejects any other URI and a missing file. openFile accepts only mode r. query returns
 * one row with a display name and the file size. Write operations throw.
 */
package tr.com.obvevik.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";

    static File file(Context context) {
        return new File(new File(context.getFilesDir(), "updates"), "update.apk");
    }

    static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".updates/apk/update.apk");
    }

    private File allowed(Uri uri) throws FileNotFoundException {
        // Only an exact match with the one URI built by uri is served, so no other path under
        // files can be reached.
        if (!uri.equals(uri(getContext()))) throw new FileNotFoundException("Unknown update URI");
        File update = file(getContext());
        if (!update.isFile()) throw new FileNotFoundException("Update missing");
        return update;
    }

    @Override
    public String getType(Uri uri) {
        if (!uri.equals(uri(getContext())))
            throw new IllegalArgumentException("Unknown update URI");
        return MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(allowed(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
        try {
            File update = allowed(uri);
            // A null projection means the two openable columns; any other requested column gets
            // null.
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[index]))
                    row[index] = "ObveVik-update.apk";
                else if (OpenableColumns.SIZE.equals(projection[index]))
                    row[index] = update.length();
                else row[index] = null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) {
            // An unknown URI or missing file gives null instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
