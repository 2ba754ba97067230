/*
 * Tests image flows started from the page: an avatar picked from album folders or taken with the
 * camera and uploaded, the WebView file input, and the CAMERA permission request. Media answers
 * MediaStore queries from a static row list that addImage fills while it writes real PNG files
 * into DCIM folders, so the app's picker and compression code read genuine files. The camera app
 * is played by writing into the Uri the app put in EXTRA_OUTPUT and then delivering RESULT_OK, and
 * permission prompts are answered as results of the request-permissions activity. Uploads are
 * checked by comparing the newest compress_ file in the cache directory with what the server
 * received.
 */
package com.ralnozo.mplus;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.WebChromeClient;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralnozo.mplus.interf.JavaScriptInterface;
import com.ralnozo.mplus.picker.CommonImagePickerDetailActivity;
import com.ralnozo.mplus.picker.CommonImagePickerListActivity;
import com.ralnozo.mplus.qrcode.CaptureActivity;
import com.ralnozo.mplus.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page takes a picture: an avatar from the album or the camera, uploaded; the page's file input. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppTestBase {

    /** The device's image store: rows of _id, _data, bucket_id, bucket_display_name. */
    public static class Media extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The whole-table Uri returns every row; any other Uri returns only rows whose _id
            // equals its last path segment, so .../media/7 gives row "7". Columns follow the
            // projection, and a column a row lacks comes out null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || uri.getLastPathSegment().equals(row.getAsString("_id"))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, while delete and update report 0
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity main;
    private JavaScriptInterface page;

    @Before
    public void openMain() {
        // FileProvider keeps path strategies per authority in the static sCache; a fresh empty map
        // keeps an earlier test's entries from being reused.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new java.util.HashMap<>());
        Media.rows.clear();
        // Registers Media under "media", the authority of MediaStore's Uris, so the app's image
        // queries reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        // Granted up front so the camera flows go straight on; refuseThenGrant revokes it again
        // for its own checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = MainScreenTest.openMain();
        page = (JavaScriptInterface) shadowOf(main.mWebView).getJavascriptInterface("JSInterface");
    }

    /** A noisy picture of the given size, so that it does not shrink much when encoded. */
    static void writePicture(OutputStream out, int width, int height) throws IOException {
        // Seeded with the width, so a given size always gives the same pixels.
        Random random = new Random(width);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is forced opaque; nextInt(0xffffff) picks an RGB value from 0 to 0xfffffe.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        // PNG is lossless, so the quality argument of 100 has no effect; the stream is closed
        // here.
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    static File addImage(String id, String folder, int width, int height) throws IOException {
        // One DCIM subfolder per album; the bucket id is folder.hashCode(), so images given the
        // same folder name share one bucket.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
        dir.mkdirs();
        // File name built from the id, so id "7" gives IMG_7.png.
        File file = new File(dir, "IMG_" + id + ".png");
        writePicture(new FileOutputStream(file), width, height);
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.BUCKET_ID, folder.hashCode());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
        Media.rows.add(row);
        return file;
    }

    /** Plays the camera app: writes a photo to the Uri the intent names (the stream closes the descriptor). */
    private void takePhoto(Intent camera, int width, int height) throws IOException {
        // Opened for writing through the app's own resolver, as an outside camera app would have
        // to do.
        ParcelFileDescriptor photo = main.getContentResolver().openFileDescriptor((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w");
        writePicture(new FileOutputStream(photo.getFileDescriptor()), width, height);
    }

    static int[] size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels; both are
        // -1 if the file cannot be decoded.
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** Waits for the page's uploadSuccess and checks that the stand-in holds the picture of that size the app sent. */
    private void assertUploaded(int width, int height) {
        // String.valueOf turns a not-yet-loaded null URL into "null", so startsWith can run safely
        // on every poll.
        waitFor(() -> String.valueOf(shadowOf(main.mWebView).getLastLoadedUrl()).startsWith("javascript:uploadSuccess(\""));
        String js = shadowOf(main.mWebView).getLastLoadedUrl();
        // Cuts off the prefix and the trailing quote and parenthesis, so
        // javascript:uploadSuccess("U") gives U.
        String url = js.substring("javascript:uploadSuccess(\"".length(), js.length() - 2);
        assertTrue(url, url.startsWith(server.getUrl() + "/upload/"));
        File sent = null;
        // Earlier uploads in the same test leave their own compress_ files, so the most recently
        // modified one is taken as the file just sent; on a tie the later one listed wins.
        for (File f : main.getCacheDir().listFiles()) {
            if (f.getName().startsWith("compress_") && (sent == null || f.lastModified() >= sent.lastModified())) {
                sent = f;
            }
        }
        assertArrayEquals(FileUtils.filePathtoBytes(sent.getPath()), server.getUpload(url));
        assertArrayEquals(new int[]{width, height}, size(sent.getPath()));
    }

    private void chooseInAvatarDialog(int button) {
        page.uploadAvatar();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void avatarFromAlbumFolderIsUploaded() throws IOException {
        // Three images in two folders: Camera holds ids 1 and 3, Screenshots holds id 2, which is
        // where Camera(2) and Screenshots(1) come from.
        addImage("1", "Camera", 40, 30);
        addImage("2", "Screenshots", 50, 20);
        addImage("3", "Camera", 64, 48);
        chooseInAvatarDialog(R.id.bt_goLoc);
        ShadowActivity shadowMain = shadowOf(main);
        ShadowActivity.IntentForResult picking = shadowMain.getNextStartedActivityForResult();
        CommonImagePickerListActivity folders = Robolectric.buildActivity(CommonImagePickerListActivity.class, picking.intent).setup().get();
        AdapterView<?> list = folders.findViewById(R.id.common_image_picker_list_view);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Camera(2)", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.list_item_common_image_picker_title)).getText().toString());
        assertEquals("Screenshots(1)", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.list_item_common_image_picker_title)).getText().toString());

        // Opening the first folder, Camera, starts the detail grid for result.
        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult opening = shadowOf(folders).getNextStartedActivityForResult();
        CommonImagePickerDetailActivity images = Robolectric.buildActivity(CommonImagePickerDetailActivity.class, opening.intent).setup().get();
        AdapterView<?> grid = images.findViewById(R.id.common_image_picker_detail_grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        // A cancelled detail screen leaves the folder list open for another choice.
        shadowOf(folders).receiveResult(opening.intent, Activity.RESULT_CANCELED, null);
        assertFalse(folders.isFinishing());
        // Item 1 of the Camera grid is the 64×48 image, which is the size assertUploaded expects
        // at the end.
        shadowOf(grid).performItemClick(1);
        assertTrue(images.isFinishing());
        shadowOf(folders).receiveResult(opening.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        assertTrue(folders.isFinishing());
        // The picked image travels back up the chain, from detail to folders to MainActivity,
        // which then compresses and uploads it.
        shadowMain.receiveResult(picking.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        assertUploaded(64, 48);
    }

    @Test
    public void avatarFromCameraIsUploadedOrFailsWithTheServerGone() throws IOException {
        // The camera button of the avatar dialog leads to an image-capture intent started for
        // result.
        chooseInAvatarDialog(R.id.bt_goCamera);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        takePhoto(camera.intent, 80, 60);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertUploaded(80, 60);

        // With the server stopped, the same camera path has to end in the upload-failed toast
        // instead of uploadSuccess.
        server.stop();
        ShadowToast.reset();
        chooseInAvatarDialog(R.id.bt_goCamera);
        camera = shadowOf(main).getNextStartedActivityForResult();
        takePhoto(camera.intent, 80, 60);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void fileInputGetsCompressedPictureOrNull() throws IOException {
        // A noisy 1200×1000 PNG is larger than 1 MiB (1,048,576 bytes), so the file input has to
        // compress it.
        File big = addImage("7", "Camera", 1200, 1000);
        assertTrue(big.length() > 1024 * 1024);
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(main.mWebView).getWebChromeClient();
        // Each Uri[] the chooser delivers is appended to answers; item 1 of the dialog is the
        // album and item 0 is the camera.
        chrome.onShowFileChooser(main.mWebView, answers::add, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, album.requestCode);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // The picked Uri ends in 7, matching row "7" in Media, which hands the app the path of the
        // big file.
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
        File compressed = new File(answers.get(0)[0].getPath());
        // Compressed down to at most 1 MiB while keeping the full 1200×1000 size.
        assertTrue(compressed.length() > 0 && compressed.length() <= 1024 * 1024);
        assertArrayEquals(new int[]{1200, 1000}, size(compressed.getPath()));

        List<Uri> legacy = new ArrayList<>();
        // The older openFileChooser callback receives a single Uri instead of an array.
        main.mOpenFileWebChromeClient.openFileChooser(legacy::add, "image/*", "");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, camera.requestCode);
        takePhoto(camera.intent, 80, 60);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new int[]{80, 60}, size(legacy.get(0).getPath()));

        // Cancelling the dialog and cancelling the camera each answer the page with null, which
        // gives three answers in all.
        chrome.onShowFileChooser(main.mWebView, answers::add, null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Cancelling the dialog does not deliver its answer synchronously, so the test waits for
        // it.
        waitFor(() -> answers.size() == 2);
        chrome.onShowFileChooser(main.mWebView, answers::add, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        camera = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(1));
        assertNull(answers.get(2));
    }

    /** Answers the CAMERA request the app has just made, as the system's dialog would. */
    private void answerCamera(int code, int result) {
        // The prompt is an activity started for result with ACTION_REQUEST_PERMISSIONS; its
        // request code tells which feature asked.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        assertEquals(code, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The result carries the permission names and their grant results in the same extras the
        // system prompt returns.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /** The page asks with CAMERA not granted: refused shows the message; asked again and granted goes on. */
    private void refuseThenGrant(int code, Runnable ask) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Denied first, so the app has to ask and then sees the refusal.
        app.denyPermissions(Manifest.permission.CAMERA);
        ShadowToast.reset();
        ask.run();
        answerCamera(code, PackageManager.PERMISSION_DENIED);
        assertEquals("请授于调用相机权限后重试", ShadowToast.getTextOfLatestToast());
        ask.run();
        // Granted before the answer arrives, so any check the app makes after the result sees
        // CAMERA as held.
        app.grantPermissions(Manifest.permission.CAMERA);
        answerCamera(code, PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void cameraPermissionRefusedOrGranted() {
        // Request codes 111, 222 and 221 belong to avatar, scan and file chooser; once granted,
        // each goes on to its dialog, CaptureActivity, or a two-item chooser.
        refuseThenGrant(111, page::uploadAvatar);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.bt_goCamera) != null);
        refuseThenGrant(222, page::scanCode);
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        refuseThenGrant(221, () -> main.mOpenFileWebChromeClient.onShowFileChooser(main.mWebView, uris -> { }, null));
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }
}
