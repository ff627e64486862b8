// Stand-in for AndroidX core's FileProvider: hands out content Uris for files in the app's cache dir and serves them read-only.
package o;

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
import java.io.IOException;

public class e_2 extends ContentProvider {

    /**
     * Gives content://authority/path, where path is the file's path relative to the cache dir.
     * A file outside the cache dir is refused.
     */
    public static Uri d(Context context, String authority, File file) {
        String root = canonicalPath(context.getCacheDir());
        String path = canonicalPath(file);
        if (!path.startsWith(root + File.separator)) {
            throw new IllegalArgumentException("Not in the cache dir: " + file);
        }
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(authority);
        for (String segment : path.substring(root.length() + 1).split(File.separator)) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve " + file, e);
        }
    }

    // The file a Uri names; a path that leaves the cache dir (for example through "..") is refused.
    private File fileFor(Uri uri) {
        File root = getContext().getCacheDir();
        String path = uri.getPath();
        File file = new File(root, path == null ? "" : path);
        if (!canonicalPath(file).startsWith(canonicalPath(root) + File.separator)) {
            throw new SecurityException("Not in the cache dir: " + uri);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mode != null && !mode.equals("r")) {
            throw new SecurityException("Files are served read-only, not in mode " + mode);
        }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name != null && name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    /**
     * One row with the file's display name and size; only the asked-for columns of those two.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        String[] columns = new String[projection.length];
        Object[] row = new Object[projection.length];
        int count = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[count] = column;
                row[count++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[count] = column;
                row[count++] = file.length();
            }
        }
        String[] usedColumns = new String[count];
        Object[] usedRow = new Object[count];
        System.arraycopy(columns, 0, usedColumns, 0, count);
        System.arraycopy(row, 0, usedRow, 0, count);
        MatrixCursor cursor = new MatrixCursor(usedColumns, 1);
        cursor.addRow(usedRow);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}
