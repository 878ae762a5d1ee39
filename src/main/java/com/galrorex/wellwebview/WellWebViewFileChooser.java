/*
 * Answers a web page's file input for WebViewChromeClient, whose static fileCallback it reads and
 * clears. onCreate asks for camera and storage permissions if any is missing, and then launches a
 * chooser that offers both file-picking apps and camera apps, whatever the permission outcome. A
 * picked content Uri is copied into a temporary file and offered through FileProvider. A camera
 * result instead uses the MediaStore Uri created before launch, and anything else answers with
 * null. State passes between steps and callers through static fields.
 */
package com.galrorex.wellwebview;

import app.webview.WebViewChromeClient;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WellWebViewFileChooser extends AppCompatActivity {
    public static ValueCallback<Uri> uploadCallback;
    public static String pendingFileName;
    public static Uri pendingUri;
    public static Uri[] selectedUris;
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;
    private static final int PERMISSION_REQUEST_CODE = 121;
    /**
     * A new MediaStore image row made by buildChooserIntent; the camera app writes its photo
     * there.
     */
    private static Uri cameraImageUri;
    private String[] requiredPermissions;
    private ActivityResultContracts.RequestMultiplePermissions permissionContract;
    private ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Registered in a field initializer, which runs before the activity starts, as the result API
     * requires.
     */
    public ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A data Uri means a file app returned a pick. Without one, a successful
                    // result is taken to be the camera's photo.
                    if(result!=null && result.getData()!=null && result.getData().getData()!=null){
                        System.out.println("URI: " + result.getData().getData().toString());
                        selectedUris = new Uri[]{result.getData().getData()};
                        try {
                            // The picked content is copied into this app's own temporary file, so
                            // the page receives a Uri served by this app's FileProvider.
                            InputStream stream = getContentResolver().openInputStream(result.getData().getData());
                            // The suffix is guessed from the Uri path; for example, "/x/photo.jpg"
                            // gives ".jpg".
                            String suffix = guessExtension(result.getData().getData().getPath());
                            File temp = createTempFileFor(WellWebViewFileChooser.this, suffix);
                            try (FileOutputStream fos = new FileOutputStream(temp.getPath())) {
                                byte[] bytes = readFromStream(stream);
                                fos.write(bytes);
                            }
                            stream.close();
                            // The authority is the package name plus ".wellwebview.FileProvider".
                            // It must name a FileProvider that is declared for this app.
                            selectedUris = new Uri[]{ FileProvider.getUriForFile(
                                    getApplicationContext(),
                                    getApplicationContext().getPackageName() + ".wellwebview.FileProvider", temp)};
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If copying fails, the page gets the original content Uri instead.
                            selectedUris = new Uri[]{result.getData().getData()};
                        }
                    } else if(result!=null && result.getResultCode()==RESULT_OK && getCameraImageUri()!=null){
                        selectedUris = new Uri[]{getCameraImageUri()};
                    } else {
                        // a cancelled pick answers the page with no file
                        selectedUris = null;
                    }
                    // Settles the page's request and releases the callback before closing.
                    WebViewChromeClient.fileCallback.onReceiveValue(selectedUris);
                    WebViewChromeClient.fileCallback = null;
                    finish();
                }
            }
    );

    public static File createTempFileFor(WellWebViewFileChooser chooser, String suffix) {
        return chooser.createCacheFile(suffix);
    }

    // reads the whole stream and closes it
    public static byte[] readFromStream(InputStream is) throws IOException {
        // Reads in 4096-byte chunks until read returns -1. The try block closes the given stream
        // as well as the buffer.
        byte[] data = new byte[4096];
        try (InputStream input = is; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            int nRead;
            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return buffer.toByteArray();
        }
    }

    public  static Uri getCameraImageUri(){ return cameraImageUri; }


    public static String guessExtension(String fileName) {
        String suffix = "";

        // An extension counts only if its dot follows the last slash. For example, "/a.b/file" has
        // its dot at 2 and its last slash at 4, so it falls through to the keyword search.
        if (fileName.lastIndexOf(".") > fileName.lastIndexOf("/")) {
            suffix = fileName.substring(fileName.lastIndexOf("."));

        } else {
            // Keyword search over the lowercased path. The first listed keyword found decides the
            // suffix; for example, "/media/image_png" gives ".png".
            fileName = fileName.toLowerCase();
            if (fileName.contains("png")) {
                suffix = ".png";
            } else if (fileName.contains("jpg")) {
                suffix = ".jpg";
            } else if (fileName.contains("jpeg")) {
                suffix = ".jpeg";
            } else if (fileName.contains("bmp")) {
                suffix = ".bmp";
            } else if (fileName.contains("webp")) {
                suffix = ".webp";
            } else if (fileName.contains("mp3")) {
                suffix = ".mp3";
            } else if (fileName.contains("mp4")) {
                suffix = ".mp4";
            } else if (fileName.contains("avi")) {
                suffix = ".avi";
            } else if (fileName.contains("csv")) {
                suffix = ".csv";
            } else if (fileName.contains("doc")) {
                suffix = ".doc";
            } else if (fileName.contains("docx")) {
                suffix = ".docx";
            } else if (fileName.contains("json")) {
                suffix = ".json";
            } else if (fileName.contains("pdf")) {
                suffix = ".pdf";
            } else if (fileName.contains("xls")) {
                suffix = ".xls";
            } else if (fileName.contains("xlsx")) {
                suffix = ".xlsx";
            }
        }

        // When neither the extension test nor any keyword matches, ".unknown" is used.
        if (suffix.isEmpty()) {
            suffix = ".unknown";
        }
        return suffix;
    }

    private File createCacheFile(String suffix){
        File appFolder ;

            // The app's external Pictures directory plus "temp_files". mkdir creates only that
            // last folder, and failing to create it throws.
            appFolder  = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp_files");

        if (!appFolder.exists()) {
            boolean success = appFolder.mkdir();
            if (!success) {
                throw new RuntimeException("Folder cannot be created.");
            }
        }
        File temp;
        try {
            // The current time in milliseconds is the prefix. createTempFile adds random
            // characters to keep the name unique.
            temp = File.createTempFile(String.valueOf(System.currentTimeMillis()), suffix, appFolder);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return temp;
    }


    /**
     * Adds one copy of the intent for each activity that can handle it, each aimed at that
     * activity's package. It also grants that package read access to the shared images content
     * Uri, then returns the same list it was given.
     */
    private List<Intent> addPackageIntents(List<Intent> intentList, Intent canCallIntent) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(canCallIntent, 0);
        Uri grantUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        for (ResolveInfo resInfo : list) {
            String packageName = resInfo.activityInfo.packageName;
            Intent intent = new Intent(canCallIntent);
            intent.setPackage(packageName);
            grantUriPermission(packageName, grantUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentList.add(intent);
        }

        return intentList;
    }

    private Intent buildChooserIntent() {
        // Each launch inserts a fresh MediaStore row, so a photo taken now never lands on an
        // earlier Uri.
        cameraImageUri = null;
        ArrayList<Intent> intentList = new ArrayList<>();

        Intent fileSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileSelectionIntent.setType("*/*");

        fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileSelectionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From the Camera");

        cameraImageUri =getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        // File-picking intents go in first and camera intents last.
        addPackageIntents(intentList, fileSelectionIntent);
        addPackageIntents(intentList, cameraIntent);

        // With no app able to handle either intent, there is nothing to choose from.
        if(intentList.size() <= 0) {
            return null;
        }
        // The last intent becomes the chooser's main entry and the rest become initial intents.
        // For example, two file apps and one camera app make the camera the main entry and leave
        // the file apps as extras.
        Intent chooseIntent = intentList.remove(intentList.size()-1);

        Intent intentChooser = Intent.createChooser(chooseIntent, "Choose");
        intentChooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        return intentChooser;
    }
    public void launchFileChooser() {
        System.out.println("onShowFileChooser!!");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        Intent[] extraIntents = new Intent[]{
                cameraIntent
        };

        //create implicit intent for picking an image
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        photoPickerIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        // The intent actually launched is the one from buildChooserIntent, which also sets
        // cameraImageUri.
        Intent intent = buildChooserIntent();
        fileChooserLauncher.launch(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results delivered under request code 1. parseResult turns the code and data into
        // the Uri array WebView expects, or null on cancel.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (WebViewChromeClient.fileCallback != null) {
                WebViewChromeClient.fileCallback.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                WebViewChromeClient.fileCallback = null;

                finish();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If any one of the three permissions is missing, all three are requested together.
        if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
                || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requiredPermissions =
                    new String[] { Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE };
            permissionContract = new ActivityResultContracts.RequestMultiplePermissions();
            // Registered during onCreate, before the activity starts, which the launcher API
            // needs.
            permissionLauncher = registerForActivityResult(
                    permissionContract,
                    results ->  {
                        System.out.println("Launcher result: " + results.toString());
                        // a denied permission does not stop the chooser
                        launchFileChooser();
                    }
            );
            launchPermissionRequest(permissionLauncher);
        } else
            launchFileChooser();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of the grant results is checked. A denial answers the page with
        // null and closes.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchFileChooser();
            } else {
                WebViewChromeClient.fileCallback.onReceiveValue(null);
                WebViewChromeClient.fileCallback = null;
                finish();
            }
        }
    }
    private boolean hasAllPermissions(String[] requiredPermissions) {

        // A null array counts as not granted. Otherwise the loop stops at the first missing
        // permission.
        if (requiredPermissions != null) {

            for (String permission : requiredPermissions) {

                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    System.out.println("Permission is not granted: " + permission);
                    return false;
                } else
                    System.out.println("Permission already granted: " + permission);
            }
            return true;
        }
        return false;
    }

    private void launchPermissionRequest(ActivityResultLauncher<String[]> permissionLauncher) {
        // When everything is already granted, the system dialog is skipped and the chooser opens
        // straight away.
        if(!hasAllPermissions(requiredPermissions)) {
            System.out.println("Launching multiple contract permission launcher for ALL required permissions");
            permissionLauncher.launch(requiredPermissions);
        } else {
            System.out.println("All permissions are already granted");
            launchFileChooser();
        }
    }
}
