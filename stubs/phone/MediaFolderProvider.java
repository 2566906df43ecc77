/*
 * Stand-in for the phone's media store: the provider of the "media" authority, which is not here.
 * It answers the media store's audio, images and video queries (content://media/external/<type>/media)
 * from the files of one folder, by extension; a file's _id is its place in the folder's sorted listing.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaFolderProvider extends ContentProvider {

  /** Per media type of the URI: pairs of extension and MIME type. */
  private static final Map<String, String[]> TYPES = new HashMap<String, String[]>();
  static {
    TYPES.put("audio", new String[] { "mp3", "audio/mpeg", "m4a", "audio/mp4", "ogg", "audio/ogg",
        "wav", "audio/x-wav", "flac", "audio/flac" });
    TYPES.put("images", new String[] { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
        "gif", "image/gif" });
    TYPES.put("video", new String[] { "mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska",
        "webm", "video/webm" });
  }

  private File mFolder;

  public void setFolder(File folder) {
    mFolder = folder;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  /** Takes no selection but "_id=?", whose argument picks one file. */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // sortOrder is ignored: rows always come in file-name order, whereas Android's media store
    // sorts as asked.
    String[] types = TYPES.get(uri.getPathSegments().get(1));
    MatrixCursor cursor = new MatrixCursor(projection);
    File[] files = mFolder.listFiles();
    if (types == null || files == null) {
      return cursor;
    }
    Arrays.sort(files);
    for (int i = 0; i < files.length; i++) {
      String name = files[i].getName();
      String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
      int type = Arrays.asList(types).indexOf(extension);
      String id = String.valueOf(i + 1);
      if (type < 0 || !files[i].isFile()
          || (selection != null && !(selection.equals("_id=?") && id.equals(selectionArgs[0])))) {
        continue;
      }
      Map<String, Object> row = new HashMap<String, Object>();
      row.put("_id", i + 1);
      row.put("_data", files[i].getAbsolutePath());
      row.put("title", name.substring(0, name.lastIndexOf('.')));
      row.put("mime_type", types[type + 1]);
      row.put("_size", files[i].length());
      Object[] values = new Object[projection.length];
      for (int j = 0; j < projection.length; j++) {
        values[j] = row.get(projection[j]);
      }
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    // Always null here, whereas Android's media store answers a MIME type for its media URIs.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
