// Host stand-in for the device's external-storage documents provider (authority
// com.android.externalstorage.documents), which Robolectric lacks: it serves the document and tree
// URIs that the system pickers hand out, with ids such as "primary:dir/a.txt", over
// Environment.getExternalStorageDirectory(); a removable volume such as "ABCD-1234:Music/a.mp3" is the
// folder of that name beside it. Query (with the Document columns), listing children, openFile and
// delete are what DocumentFile and the app use.
package hoststubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ExternalStorageDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] DEFAULT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    /** Registers the provider with the running Robolectric host. */
    public static void install() {
        Robolectric.buildContentProvider(ExternalStorageDocuments.class).create(AUTHORITY);
    }

    /** The document URI of a file below external storage, as the document picker returns it. */
    public static Uri documentUri(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, idOf(file));
    }

    /** The tree URI of a folder below external storage, as the tree picker returns it. */
    public static Uri treeUri(File dir) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, idOf(dir));
    }

    private static String idOf(File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = file.getAbsolutePath();
        return "primary:" + (path.length() > root.length() ? path.substring(root.length() + 1) : "");
    }

    private static File fileOf(String documentId) {
        int colon = documentId == null ? -1 : documentId.indexOf(':');
        if (colon < 0) return null;
        String volume = documentId.substring(0, colon);
        File root = Environment.getExternalStorageDirectory();
        if (!volume.equals("primary")) root = new File(root.getParentFile(), volume);
        return new File(root, documentId.substring(colon + 1));
    }

    /** The document id of a document URI (also inside a tree), or of a bare tree URI. */
    private static String documentId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 4 && "document".equals(segments.get(2))) return segments.get(3);
        return segments.size() >= 2 ? segments.get(1) : null;
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_COLUMNS);
        File file = fileOf(documentId(uri));
        if (file == null || !file.exists()) return cursor;
        List<String> ids = new ArrayList<>();
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) ids.add(idOf(child));
            }
        } else {
            ids.add(documentId(uri));
        }
        for (String id : ids) {
            File f = fileOf(id);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : cursor.getColumnNames()) {
                switch (column) {
                    case Document.COLUMN_DOCUMENT_ID: row.add(id); break;
                    case Document.COLUMN_DISPLAY_NAME: row.add(f.getName()); break;
                    case Document.COLUMN_MIME_TYPE: row.add(mimeType(f)); break;
                    case Document.COLUMN_LAST_MODIFIED: row.add(f.lastModified()); break;
                    case Document.COLUMN_SIZE: row.add(f.length()); break;
                    case Document.COLUMN_FLAGS: row.add(Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE); break;
                    default: row.add(null);
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileOf(documentId(uri));
        return file != null && file.exists() ? mimeType(file) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(documentId(uri));
        if (file == null || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = fileOf(documentId(uri));
        return file != null && file.delete() ? 1 : 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // DocumentsContract.deleteDocument arrives here; the document's URI is in the extras.
        if ("android:deleteDocument".equals(method)) {
            Uri uri = extras.getParcelable("uri");
            if (delete(uri, null, null) == 0) throw new IllegalStateException("Can't delete " + uri);
            return new Bundle();
        }
        return super.call(method, arg, extras);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
