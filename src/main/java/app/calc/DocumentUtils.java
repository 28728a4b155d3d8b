/*
 * File helpers: queue an authenticated download through the system download manager, hand an
 * existing file's bytes to the system print framework as a document, print a bitmap scaled to fit,
 * and derive names, extensions and MIME types from strings. The download and print paths lean on
 * the name helpers: getMimeType feeds the download request and getFileName names the print
 * document.
 */
package app.calc;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.print.PrintHelper;

import com.pelbeza.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.support.PrefsHelper;

public abstract class DocumentUtils {

    /**
     * The URL is resolved through PrefsHelper and sent with the stored authorization and the given
     * accept type; the file lands under Downloads in this app's external files directory, and
     * nothing is queued if the download service is unavailable.
     */
    public static void downloadFile(Activity activity, String fileUrl, String fileName, String title, String description, String acceptType) {
        Uri uri = Uri.parse(PrefsHelper.resolveUrl(activity, fileUrl));
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.addRequestHeader("Authorization", PrefsHelper.getAuthorization(activity));
        request.addRequestHeader("product", "android");
        request.addRequestHeader("accept", acceptType);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(true);
        request.setTitle(title);

        if (description != null) request.setDescription(description);

        request.setVisibleInDownloadsUi(true);
        request.allowScanningByMediaScanner();
        request.setMimeType(getMimeType(fileName));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setDestinationInExternalFilesDir(activity,
                Environment.DIRECTORY_DOWNLOADS, fileName);
        if (downloadManager != null) downloadManager.enqueue(request);
    }

    /**
     * Takes everything after the last dot; with no dot lastIndexOf gives -1, so the whole name
     * comes back, and a name ending in a dot gives an empty string.
     */
    public static String getExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf(".");
        return fileName.substring(dotIndex + 1);
    }

    /**
     * Returns null for an extension the MIME map does not know.
     */
    public static String getMimeType(String fileName) {
        String extension = getExtension(fileName);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Compares the whole lowercased string, so it is true for an extension such as PNG or jpg but
     * false for a name or path like photo.png.
     */
    public static boolean isImageFile(String path) {
        String type = path.toLowerCase();
        return switch (type) {
            case "png", "jpg", "jpeg" -> true;
            default -> false;
        };
    }

    /**
     * The adapter does no pagination: layout reports one document named after the file, and write
     * copies the file's raw bytes to the print destination in 1 KB chunks and reports all pages
     * written.
     */
    public static void printFile(File file, Context context) {
        PrintDocumentAdapter printDocumentAdapter = new PrintDocumentAdapter() {

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                 Bundle extras) {

                // A cancelled layout must be answered with onLayoutCancelled and nothing else.
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                String fileName = getFileName(file.getAbsolutePath());

                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder(fileName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();
                // Passing true tells the framework the content changed, so it goes on to request a
                // write.
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(PageRange[] pages,
                                ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    input = new FileInputStream(file);
                    output = new FileOutputStream(destination.getFileDescriptor());

                    byte[] buf = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = input.read(buf)) > 0) {
                        output.write(buf, 0, bytesRead);
                    }

                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

                } catch (Exception e) {
                    // Failures are both shown to the user and reported to the print framework, so
                    // the job ends as failed.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    try {
                        if (input != null) input.close();
                        if (output != null) output.close();
                    } catch (IOException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(context.getString(R.string.app_name) + " Document", printDocumentAdapter, null);
    }

    public static void saveBitmap(Bitmap bitmap, Context context) {
        // Prints the bitmap rather than saving it: the support print helper scales it to fit the
        // page and uses the app name as the job name.
        PrintHelper notificationHelper = new PrintHelper(context);
        notificationHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        notificationHelper.printBitmap(context.getString(R.string.app_name), bitmap);
    }

    /**
     * With no separator in the path the whole string comes back, since lastIndexOf gives -1.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }
}
