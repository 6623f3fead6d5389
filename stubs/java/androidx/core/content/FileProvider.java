// Small replacement for androidx.core's FileProvider, which no registry here serves: a ContentProvider that
// shares the files under the roots named in its paths xml (meta-data android.support.FILE_PROVIDER_PATHS),
// and hands out content URIs for them (getUriForFile, as MainActivity.installApk calls it).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    static class SimplePathStrategy {
        private final String mAuthority;
        private final HashMap<String, File> mRoots = new HashMap<>();

        SimplePathStrategy(String authority) {
            mAuthority = authority;
        }

        File getFileForUri(Uri uri) throws IOException {
            String path = uri.getEncodedPath();
            int split = path.indexOf('/', 1);
            File root = mRoots.get(Uri.decode(path.substring(1, split)));
            if (root == null) {
                throw new IllegalArgumentException("Unable to find configured root for " + uri);
            }
            File file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator)) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file;
        }
    }

    /**
     * The paths xml is parsed again on every call, whereas androidx caches one strategy per
     * authority.
     */
    private static SimplePathStrategy getPathStrategy(Context context, String authority, int resourceId) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        SimplePathStrategy strategy = new SimplePathStrategy(authority);
        try (XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS)) {
            if (in == null) {
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            }
            for (int type = in.next(); type != XmlResourceParser.END_DOCUMENT; type = in.next()) {
                if (type != XmlResourceParser.START_TAG) {
                    continue;
                }
                // Only cache-path entries become roots here; androidx FileProvider also reads
                // root-path, files-path, external-path and the other external path tags.
                if ("cache-path".equals(in.getName())) {
                    String path = in.getAttributeValue(null, "path");
                    File base = context.getCacheDir();
                    strategy.mRoots.put(in.getAttributeValue(null, "name"),
                            (path == null ? base : new File(base, path)).getCanonicalFile());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        }
        return strategy;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        FileProvider.SimplePathStrategy strategy =
                FileProvider.getPathStrategy(context, authority, 0);
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        Map.Entry<String, File> configuredRoot = null;
        for (Map.Entry<String, File> entry : strategy.mRoots.entrySet()) {
            String rootPath = entry.getValue().getPath();
            if (FileProvider.removeTrailingSlash(path).startsWith(FileProvider.removeTrailingSlash(rootPath).concat("/")) &&
                    (configuredRoot == null ||
                            rootPath.length() >
                                    configuredRoot
                                            .getValue()
                                            .getPath()
                                            .length())) {
                configuredRoot = entry;
            }
        }
        if (configuredRoot == null) {
            throw new IllegalArgumentException(
                    "Failed to find configured root that contains " + path);
        }

        String rootPath = configuredRoot.getValue().getPath();
        String uriPath;
        if (rootPath.endsWith("/")) {
            uriPath = path.substring(rootPath.length());
        } else {
            uriPath = path.substring(rootPath.length() + 1);
        }
        uriPath = "/" + Uri.encode(uriPath, "/");

        String uriPathPrefix = Uri.encode(configuredRoot.getKey());
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(strategy.mAuthority)
                .encodedPath(
                        uriPathPrefix + uriPath)
                .build();
        return uri;
    }

    private static String removeTrailingSlash(String path) {
        return path.length() > 0 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = getPathStrategy(getContext(), uri.getAuthority(), 0).getFileForUri(uri);
            // The mode argument is ignored and the file always opens read-only, unlike androidx,
            // which opens it in the requested mode.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only .apk gets a specific type here, whereas androidx looks the extension up in
        // MimeTypeMap.
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null, whereas androidx answers with a cursor holding the display name and size.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // androidx deletes the file and returns 1 or 0 instead of throwing.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
