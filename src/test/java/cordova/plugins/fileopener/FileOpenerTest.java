/*
 * Drives the FileOpener open action with a path, an extension, a file name and false, and checks
 * its outcome. A file that already exists in the given folder opens at once through a VIEW intent.
 * That intent carries a FileProvider content URI, the MIME type for the extension, and read
 * permission. A missing file is queued on DownloadManager into the external documents folder. It
 * is opened when the download-complete broadcast reports success, and only then is the callback
 * answered. Each failure answers an error whose JSON message carries a code.
 */
package cordova.plugins.fileopener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.dalrotia.app.AppTest;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.HashMap;

public class FileOpenerTest extends AppTest {
    private static final String URL = "https://files.example/guide.pdf";

    @Before
    public void forgetTheProvidersRoots() throws Exception {
        // Empties FileProvider's static sCache, so path roots are read again for this test's app.
        newProcess(FileProvider.class, "sCache", new HashMap<>());
    }

    private Answers open(String path, String ext, String fileName) throws Exception {
        return call("FileOpener", "open", path, ext, fileName, false);
    }

    private static String code(Answers answers) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
        // The error message is JSON text whose code field names the failure.
        return new JSONObject(answers.last().getMessage()).getString("code");
    }

    private File documents() {
        return activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    }

    private DownloadManager downloads() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void complete(long id, int status) {
        // Sets the recorded request's status, then broadcasts completion for that id. Idling the
        // main looper runs the receiver before the assertions.
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertViewed(String uri, String type) {
        // getNextStartedActivity takes the next intent the app started.
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getDataString());
        assertEquals(type, view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFileInTheFolderOpensWithTheTypeOfItsExtension() throws Exception {
        assertTrue(new File(activity.getFilesDir(), "sheet.xlsx").createNewFile());
        Answers answers = open(activity.getFilesDir().getPath(), "xlsx", "sheet");
        // The files segment maps getFilesDir, so the name and extension join into sheet.xlsx under
        // it.
        assertViewed("content://com.dalrotia.app.opener.provider/files/sheet.xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        assertEquals("successfull downloading and openning", new JSONObject(answers.last().getMessage()).getString("message"));
    }

    @Test
    public void aMissingFileIsDownloadedIntoDocumentsThenOpened() throws Exception {
        Answers answers = open(URL, "pdf", "guide");
        // Id 0 is the first request enqueued on the shadow DownloadManager.
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        assertEquals(Uri.parse(URL), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(documents(), "guide.pdf")), shadowOf(request).getDestination());
        // Nothing is answered while the download is pending.
        assertTrue(answers.results.isEmpty());

        // The shadow downloads nothing, so the file is created before success is reported.
        assertTrue(new File(documents(), "guide.pdf").createNewFile());
        complete(0, DownloadManager.STATUS_SUCCESSFUL);
        // The documents segment maps the external documents folder, where the download landed.
        assertViewed("content://com.dalrotia.app.opener.provider/documents/guide.pdf", "application/pdf");
        assertEquals(PluginResult.Status.OK.ordinal(), answers.last().getStatus());
    }

    @Test
    public void errorsAnswerTheirCodes() throws Exception {
        Answers failed = open(URL, "pdf", "guide");
        complete(0, DownloadManager.STATUS_FAILED);
        // A failed download answers code 20018.
        assertEquals("20018", code(failed));

        assertTrue(new File(activity.getFilesDir(), "notes.xyz").createNewFile());
        // An extension with no known type answers 20001.
        assertEquals("20001", code(open(activity.getFilesDir().getPath(), "xyz", "notes")));
        // A name with ../ segments also answers 20018.
        assertEquals("20018", code(open(URL, "pdf", "../../escape")));

        assertTrue(new File(activity.getFilesDir(), "guide.pdf").createNewFile());
        // From here, starting an activity that nothing resolves throws, and open answers 20004.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("20004", code(open(activity.getFilesDir().getPath(), "pdf", "guide")));

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, a missing file answers 20018 instead of downloading.
        assertEquals("20018", code(open(URL, "pdf", "guide")));
    }
}
