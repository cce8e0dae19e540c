/*
 * Opens a document in an external viewer app, reusing a local copy when one exists and otherwise
 * downloading it into the app's external Documents folder first. execute unpacks the JavaScript
 * arguments into _open, which chooses between the local file, the cached copy, or a
 * DownloadManager request whose completion broadcast leads to openFile. openFile looks up the MIME
 * type in MIME_TYPES and starts an ACTION_VIEW activity through a FileProvider URI. Results reach
 * JavaScript through success or error calls on the callback, with error objects carrying a code
 * and a message.
 */
package cordova.plugins.fileopener;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileOpener extends CordovaPlugin {
    /**
     * Maps an extension to a MIME type and is filled by the static block. Keys are lower-case and
     * matched exactly, so "PDF" finds nothing and leads to error 20001.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only "open" is handled; any other action still returns true without ever calling the
        // callback.
        if(action.equals("open")) {
            String path = args.getString(0);
            String ext = args.getString(1);
            String fileName = args.getString(2);
            // The argument order is path, extension, file name, force flag. getBoolean throws
            // JSONException when index 3 is missing or not a boolean.
            Boolean forceDownload = args.getBoolean(3);
            try {
                this._open(path, ext, fileName, forceDownload, callbackContext);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        return true;
    }

    private void _open(final String path, final String ext, final String fileName, final Boolean forceDownload, final CallbackContext callbackContext) throws UnsupportedEncodingException {
        final Context context = this.cordova.getActivity().getApplicationContext();

        final String name;
        // With a file name, the extension is appended: "report" and "pdf" give "report.pdf".
        // Without one, the last URL segment is decoded as is, so ".../My%20File.pdf" gives "My
        // File.pdf" and ext is not appended.
        if(fileName != null && fileName.length() > 0) {
            name = fileName + "." + ext;
        } else {
            name = URLDecoder.decode(path.substring(path.lastIndexOf("/") + 1), "UTF-8");
        }

        String destinationDir = "";
        if (path.startsWith("file://")) {
            destinationDir = path.replace("file://", "");
        } else if (path.startsWith("content://")) {
            destinationDir = path.replace("content://", "");
        } else {
            destinationDir = path;
        }

        File file = new File(destinationDir, name);
        
        // forceDownload skips any existing local file and always takes the download branch.
        if(file.exists() && !forceDownload) {
            try {
                this.openFile(file, ext, context, callbackContext);
            } catch (JSONException e) {
                JSONObject err = new JSONObject();
                try {
                    err.put("code", "20004");
                    err.put("message", "Failed to open the file, no reader found");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callbackContext.error(err);
            }
        } else {
            // This is the same folder the download request writes into, so a finished download is
            // found here on the next call.
            final File documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            final File tempFile = new File(documentsDir, name);

            // name comes from caller input. A name like "../x.pdf" would resolve outside
            // documentsDir, so it is rejected before anything is opened, deleted or downloaded.
            if(!isInsideDir(documentsDir, tempFile)) {
                JSONObject err = new JSONObject();
                try {
                    err.put("code", "20018");
                    err.put("message", "Failed to open the file");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.error(err);
                return;
            }
            
            if(tempFile.exists()) {
                if(!forceDownload) {
                	try {
                    	this.openFile(tempFile, ext, context, callbackContext);
                	} catch (JSONException e) {
                    	JSONObject err = new JSONObject();
                    	try {
                            err.put("code", "20004");
                            err.put("message", "Failed to open the file, no reader found");
                    	} catch (JSONException ex) {
                            ex.printStackTrace();
                    	}
                    	callbackContext.error(err);
                	}
                    return;
                } else {
                    // The stale copy is removed so the new download can take its name.
                    tempFile.delete();
                }
            }

            // Connectivity is only checked here, once no usable cached copy exists.
            if(!isNetworkAvailable(context)) {
            	JSONObject err = new JSONObject();
                try {
                    err.put("code", "20018"); //OFFLINE ERROR CODE = 20018
                    err.put("message", "Cannot open file in offline");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.error(err);
                return;
            }
            
            // Here path is parsed as the download URL itself, while above it was used as a
            // directory for the local lookup.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOCUMENTS, name);
            final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // A one-element array lets the anonymous receiver read an id that is only assigned
            // after registration; a plain local would have to be final.
            final long[] requestId = {-1};
            // The receiver is registered before enqueue so that an early completion broadcast is
            // not missed. Broadcasts for other downloads, or arriving while the id is still -1,
            // are ignored.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (downloadId != requestId[0]) {
                        return;
                    }
                    // Unregistering on the first matching broadcast means the receiver handles
                    // exactly one completion.
                    ctxt.unregisterReceiver(this);
                    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        // Only success and failure report back; any other status leaves the
                        // callback without a result.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            try {
                                FileOpener.this.openFile(tempFile, ext, ctxt, callbackContext);
                            } catch (JSONException e) {
                                JSONObject err = new JSONObject();
                                try {
                                    err.put("code", "20004");
                                    err.put("message", "Failed to open the file, no reader found");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                callbackContext.error(err);
                            }
                        } else if(status == DownloadManager.STATUS_FAILED) {
                            JSONObject err = new JSONObject();
                            try {
                                err.put("code", "20018");
                                err.put("message", "Failed to open the file");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.error(err);
                        }
                    }
                    cursor.close();
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            // Filling in the id enables the receiver's match against the broadcast's download id.
            requestId[0] = downloadManager.enqueue(request);
        }
    }

    private void openFile(File file, String ext, Context context, CallbackContext callbackContext) throws JSONException {
    	// The authority is the package name plus ".opener.provider" and must match a FileProvider
    	// declared for a path covering file; otherwise getUriForFile throws
    	// IllegalArgumentException.
    	Uri uri = FileProvider.getUriForFile(context, cordova.getActivity().getPackageName() + ".opener.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the viewer app read the content URI without storage permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String mimetype = MIME_TYPES.get(ext);
        // An unknown extension is reported as 20001 before any activity is started.
        if (mimetype == null || mimetype.length() <= 0) {
            JSONObject err = new JSONObject();
            err.put("code", "20001");
            err.put("message", "This extension is not supported");
            callbackContext.error(err);
            return;
        } else {
            intent.setDataAndType(uri, mimetype);
        }

        JSONObject response = new JSONObject();
        try {
            context.startActivity(intent);
            response.put("message", "successfull downloading and openning");
            callbackContext.success(response);
        } catch (ActivityNotFoundException e) {
            response.put("code", "20004");
            response.put("message", "Failed to open the file, no reader found");
            callbackContext.error(response);
        }
    }
    
    /**
     * Compares canonical paths so that ".." segments and symbolic links are resolved before the
     * prefix test. A null dir falls back to the working directory, and an I/O error counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            File base = dir != null ? dir : new File("").getAbsoluteFile();
            String basePath = base.getCanonicalPath();
            // The trailing separator keeps "/x/Documents2/a" from passing as inside
            // "/x/Documents".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isNetworkAvailable(Context context) {
    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	// getActiveNetworkInfo returns null when there is no default network, which counts as
    	// offline.
    	return activeNetworkInfo != null && activeNetworkInfo.isConnected();
   	}

    static {
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/msword");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }
}
