/*
 * Copies a PDF from the app's assets to a folder on external storage, then opens it in a PDF
 * viewer. The constructor normalises the file name and holds the Context only weakly. execute
 * starts an AsyncTask whose background step copies the asset. Its onPostExecute, on the UI thread,
 * turns the copy into a FileProvider content URI and launches ACTION_VIEW with read permission.
 * Each stage rechecks the weak Context and stops quietly if it is gone; failures are logged and
 * toasted.
 */
package com.talsaza.internetconnectionalert;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

//
// Usage:
// new OpenLocalPDF(this, "helpfile.pdf").execute();
//

public class OpenLocalPDF {

    private static String TAG = OpenLocalPDF.class.getSimpleName();

    /**
     * A weak reference lets a pending copy task avoid keeping the caller's Activity alive.
     */
    private WeakReference<Context> contextWeakReference;

    // name of file to be copied from assets directory to device
    private String fileName;

    public OpenLocalPDF(final Context context,
                        final String fileName) {
        this.contextWeakReference = new WeakReference<>(context);

        // Ensure we have the file extension in the name
        if (!fileName.endsWith("pdf")) {
            // The suffix test has no dot, so "help" becomes "help.pdf" while "mypdf" is kept as
            // is.
            this.fileName = fileName + ".pdf";
        } else {
            this.fileName = fileName;
        }
    }

    // Execute the code to start the file copy and launch of pdf viewer
    public void execute() {
        Context context = this.contextWeakReference.get();

        if (context != null) {
            // Each call starts a fresh task, and the file is copied again every time.
            new CopyFileAsyncTask().execute();
        }
    }

    private class CopyFileAsyncTask extends AsyncTask<Void, Void, File> {

        final String appDirectoryName = "com.talsaza.internetconnectionalert";
        /**
         * The target folder sits under the external storage root; it is built when the task object
         * is created.
         */
        final File fileRoot = new File(Environment.getExternalStorageDirectory()
                + "/InternetConnectionAlert");

        @Override
        protected File doInBackground(Void... voids) {
            Context context = contextWeakReference.get();
            // The Activity may have been collected since execute(); then there is nothing to open.
            if (context == null) {
                return null;
            }
            AssetManager assetManager = context.getAssets();

            final File fileToOpen = new File(fileRoot, fileName);
            try {
                // mkdirs on the file path creates the parent folder and a directory at the file's
                // own path. The exists/delete step then removes that path, or an older copy, so
                // createNewFile starts an empty file.
                fileToOpen.mkdirs();
                if (fileToOpen.exists()) {
                    fileToOpen.delete();
                }
                fileToOpen.createNewFile();

                // The name is resolved from the assets root; a missing asset throws IOException
                // and ends in the catch below.
                InputStream inputStream = assetManager.open(fileName);

                GlobalApp.logD(TAG, "In");

                OutputStream outputStream = new FileOutputStream(fileToOpen);

                GlobalApp.logD(TAG, "Out");

                GlobalApp.logD(TAG, "Copy file");

                copyFile(inputStream, outputStream);

                GlobalApp.logD(TAG, "Close");

                inputStream.close();
                outputStream.flush();
                outputStream.close();

                return fileToOpen;

            } catch (Exception e) {
                // Any failure, including storage permission errors, yields null, which
                // onPostExecute reports to the user.
                GlobalApp.logE(TAG, e.getMessage());
                return null;
            }
        }

        private void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            // Writes only the bytes actually read: a 2500-byte asset is copied as 1024, 1024 and
            // 452 bytes before read returns -1.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            Context context = contextWeakReference.get();

            // The Activity is gone, so the viewer is not started.
            if (context == null) {
                return;
            }

            if (file == null) {
                GlobalApp.logE(GlobalApp.getLogTag(), "Error getting Uri for help file.");
                GlobalApp.postToast(GlobalApp.getAppContext(),"Error accessing help file from device storage.\n(permissions not set?)");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                // The authority must match a provider declared for the app. getUriForFile throws
                // IllegalArgumentException when the file is outside that provider's configured
                // paths.
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.talsaza.internetconnectionalert.provider", file), "application/pdf");
            } catch (IllegalArgumentException ife) {
                GlobalApp.logE(GlobalApp.getLogTag(), "Error getting Uri for help file.");
                GlobalApp.postToast(GlobalApp.getAppContext(),"Error accessing help file from device storage.\n(permissions not set?)");
                return;
            }

            // Without this grant, the viewer app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // ActivityNotFoundException means no installed app handles application/pdf.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                GlobalApp.logE(GlobalApp.getLogTag(), "Error trying to launch Activity with Intent for viewing asset.");
                GlobalApp.postToast(GlobalApp.getAppContext(), "Error trying to launch Activity with Intent for viewing asset.");
            } catch (Exception ex) {
                GlobalApp.postToast(GlobalApp.getAppContext(), "Error (general) trying to launch Activity with Intent for viewing asset.");
                GlobalApp.logE(GlobalApp.getLogTag(),"Error (general) trying to launch Activity with Intent for viewing asset.");
            }
        }
    }
}
