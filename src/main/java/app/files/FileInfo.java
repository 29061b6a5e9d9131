package app.files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * A picked file: its Uri and the name to show for it. For a content Uri the name is the provider's
 * display name; otherwise (or when the provider has none) it is the last segment of the Uri.
 */
public class FileInfo {

    private final String name;
    private final Uri path;

    private FileInfo(String name, Uri path) {
        this.name = name;
        this.path = path;
    }

    public static FileInfo fromUri(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException ignored) {
                // A provider that refuses the query leaves the name to the Uri below.
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return new FileInfo(name, uri);
    }

    public String getName() {
        return name;
    }

    public Uri getPath() {
        return path;
    }
}
