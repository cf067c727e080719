/*
 * Collects a user's feedback, device details and a zipped copy of the app's log folder, and posts
 * them with any attached images as one multipart HTTP request. submitFeedback drives the flow on
 * an RxJava io thread. buildFormParams fills an ordered field map, copyDirectory and zipPath stage
 * the logs under a temporary folder, and uploadReport writes the body through writeFilePart. The
 * outcome reaches the caller's FeedbackCallback on the main thread. Images of 1 MiB or more are
 * first shrunk through loadScaledBitmap, scaleBitmap and calculateSampleSize, then re-encoded, and
 * the staged log files are removed after the upload attempt.
 */
package com.bravonex.baselib.builder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;

import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.MccUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static helpers; nothing is kept between calls except what one submitFeedback run
 * holds in its locals.
 */
public class FeedbackReporter {

    /**
     * Receives the result of submitFeedback on the Android main thread; onError maps to onFailure,
     * and onComplete maps to onSuccess or onFailure.
     */
    public interface FeedbackCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Builds the text fields in the order they are sent: LinkedHashMap keeps insertion order, so
     * uploadReport emits the form parts in this same sequence. Optional entries (im_type,
     * im_account, mcc) are left out when empty rather than sent blank, and submitFeedback adds
     * havelog afterwards.
     */
    private static LinkedHashMap<String, String> buildFormParams(Context context, FeedbackInfo info) {
        LinkedHashMap<String, String> formParams = new LinkedHashMap();
        // app_id and chanel are fixed numbers sent as strings on every report.
        formParams.put("app_id", String.valueOf(36));
        formParams.put("chanel", String.valueOf(0));
        formParams.put("type", "feedback");
        formParams.put("model", Build.MODEL);
        formParams.put("sysversion", Build.VERSION.RELEASE);
        formParams.put("uuid", GdprCheckUtils.getPaddedDeviceKey(context));
        formParams.put("version", AppVersion.getVersionName());
        formParams.put("syslang", Locale.getDefault().getLanguage());
        formParams.put("content", info.getContent());
        // A blank contact is replaced by the device-account address from getPreferredEmail, which
        // is itself an empty string when no account name passes isValidEmail.
        formParams.put("contact", TextUtils.isEmpty(info.getContact()) ? getPreferredEmail(context) : info.getContact());
        formParams.put("entry_from", info.getEntryFrom());
        formParams.put("auto_category", info.getAutoCategory());
        if (!TextUtils.isEmpty(info.getImType())) {
            formParams.put("im_type", info.getImType());
        }
        if (!TextUtils.isEmpty(info.getImAccount())) {
            formParams.put("im_account", info.getImAccount());
        }
        formParams.put("android_id", GdprCheckUtils.getDeviceKey());
        formParams.put("rom_name", Build.DISPLAY);
        String mcc = MccUtils.getMcc(context);
        if (!TextUtils.isEmpty(mcc)) {
            formParams.put("mcc", mcc);
        }
        formParams.put("datas_snapshot", getVersionInfo());
        // haveimage and image_num are sent only for a non-empty list, and image_num is the size of
        // the path list as given.
        if (info.getImagePaths() != null) {
            if (info.getImagePaths().size() > 0) {
                formParams.put("haveimage", "yes");
                formParams.put("image_num", "" + info.getImagePaths().size());
            }
        }

        return formParams;
    }

    /**
     * Returns at once because the work runs on an io-scheduler thread and the result arrives later
     * on the main thread. The success flag is an AtomicBoolean because it is written on the worker
     * thread and read in onComplete on the main thread.
     */
    public static void submitFeedback(FeedbackInfo info, FeedbackCallback callback) {
        Context context = TheApplication.getAppContext();

        final AtomicBoolean success = new AtomicBoolean(false);
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                AppLog.verbose("call, this:" + this);
                LinkedHashMap<String, String> formParams = buildFormParams(context, info);

                // copy the log dir into a temp dir and zip it
                File logFile = null;
                FileLoader logFileLoader = null;
                File tmpLogDir = null;
                // The logs live in a "log" subfolder of the StoragePaths storage directory, and
                // the temporary "FeedbackLogTemp" folder is created beside it in that same
                // directory.
                String path = getLogDirPath() + "/log";
                if (null != path) {
                    File logDir = new File(path);
                    if (null != logDir && logDir.exists() && logDir.isDirectory()) {
                        // Folder and zip names are a yyyy_MM_dd_HH_mm_ss timestamp, an underscore,
                        // then the preferred email; with no usable account the name simply ends in
                        // the underscore.
                        String prefix = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + "_" + getPreferredEmail(context);
                        String tmpDirPath = logDir.getParent() + File.separator + "FeedbackLogTemp";
                        tmpLogDir = new File(tmpDirPath);
                        // A FeedbackLogTemp left by an earlier run is wiped first, so the zip only
                        // holds the current copy.
                        if (tmpLogDir.exists()) {
                            deleteRecursively(tmpLogDir);
                        }
                        tmpLogDir.mkdir();
                        String tmpFilePath = tmpLogDir.getAbsolutePath() + File.separator + prefix;
                        // The zip is built from this copy, so the live log folder is only read,
                        // never modified.
                        copyDirectory(path, tmpFilePath);
                        String zipFilePath = tmpLogDir.getAbsolutePath() + File.separator + prefix + ".zip";
                        logFile = new File(zipFilePath);
                        // The zip file is created empty before zipPath writes to it; a failure
                        // here is ignored, since zipPath's FileOutputStream creates the file
                        // anyway.
                        if (!logFile.exists()) {
                            try {
                                logFile.createNewFile();
                            } catch (IOException e1) {
                            }
                        }
                        // Zip errors are printed and swallowed, so the report is still sent.
                        try {
                            zipPath(tmpFilePath, zipFilePath);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        // The log part is attached whenever the zip file exists, under the form
                        // field name "log".
                        if (logFile.exists()) {
                            logFileLoader = new FileLoader();
                            logFileLoader.setFile(logFile);
                            logFileLoader.setTag("log");
                        }

                        // The copied folder is deleted right after zipping; only the zip stays
                        // until the upload is done.
                        File tmpFile = new File(tmpFilePath);
                        if (tmpFile.exists()) {
                            try {
                                deleteRecursively(tmpFile);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                }
                // havelog tells the server whether a log file part follows, and it is appended
                // last, after the fields from buildFormParams.
                if (logFileLoader != null) {
                    formParams.put("havelog", "yes");
                } else {
                    formParams.put("havelog", "no");
                }
                // uploadReport blocks this worker thread for the whole request, with 5-second
                // connect and read timeouts.
                success.set(uploadReport(formParams, logFileLoader, info.getImagePaths()));
                // Success ends the stream with onComplete and failure with onError; nothing is
                // emitted through onNext.
                if (success.get()) {
                    e.onComplete();
                } else {
                    e.onError(null);
                }

                // delete zip
                if (null != logFile && logFile.exists()) {
                    logFile.delete();
                }
                // delete tmp dir
                if (null != tmpLogDir && tmpLogDir.exists()) {
                    deleteRecursively(tmpLogDir);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String result) {
                onResult(result);
            }

            @Override
            public void onError(Throwable e) {
                if (null != callback) {
                    callback.onFailure();
                }
            }

            @Override
            public void onComplete() {
                // Only reached after a successful upload, because onComplete is emitted only when
                // success is set.
                if (null != callback) {
                    if (success.get()) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            }

            public void onResult(String result) {

            }
        });

    }

    /**
     * Returns the storage directory path; submitFeedback appends "/log" to it for the log folder.
     */
    private static String getLogDirPath() {
        return StoragePaths.getStorageDir(TheApplication.getAppContext()).getPath();
    }

    /**
     * Deletes a directory tree depth-first and returns false at the first file or subfolder that
     * fails to delete. A plain file or a missing path also returns false without deleting
     * anything, so single files go through deleteFile instead.
     */
    private static boolean deleteRecursively(File delDir) {
        if (null != delDir && delDir.exists() && delDir.isDirectory()) {
            File[] delFiles = delDir.listFiles();
            boolean success = true;

            for (int delFile = 0; delFile < delFiles.length; ++delFile) {
                if (delFiles[delFile].isFile()) {
                    success = deleteFile(delFiles[delFile]);
                    if (!success) {
                        break;
                    }
                } else {
                    success = deleteRecursively(delFiles[delFile]);
                    if (!success) {
                        break;
                    }
                }
            }

            if (!success) {
                return false;
            } else {
                // The directory itself is removed only after all its children, because delete
                // fails on a non-empty directory.
                return !delDir.delete() ? false : true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false when the file is already absent, so deleteRecursively treats a file that
     * vanishes mid-walk as a failure.
     */
    private static boolean deleteFile(File file) {
        return file.exists() && file.delete();
    }

    /**
     * Copies byte for byte through a 4 KiB buffer, and FileOutputStream creates or truncates the
     * destination. Any IOException, including a missing source, gives false, and both streams are
     * closed in every case.
     */
    private static boolean copyFile(String inPath, String outPath) {
        boolean isSuccess = false;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(inPath);
            outStream = new FileOutputStream(outPath);

            int len;
            byte[] bytes = new byte[4096];
            while ((len = inStream.read(bytes)) != -1) {
                outStream.write(bytes, 0, len);
            }

            isSuccess = true;
        } catch (IOException e) {
            // copy failed, report false
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e1) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e1) {
                }
            }
        }

        return isSuccess;
    }

    /**
     * Recursively mirrors inPath into outPath, making each destination folder with mkdir one level
     * at a time; this works because the enclosing call has already made the parent. The result is
     * that of the last entry processed, and it is false for an empty or missing source.
     */
    private static boolean copyDirectory(String inPath, String outPath) {
        boolean isSuccess = false;

        if (!TextUtils.isEmpty(outPath)) {
            File file = new File(outPath);
            if (!file.exists()) {
                file.mkdir();
            }
        }

        if (!TextUtils.isEmpty(inPath)) {
            File file = new File(inPath);
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            // Each destination path keeps the entry's own name under outPath.
                            File destFile = new File(new File(outPath).getAbsolutePath() + File.separator + files[i].getName());
                            isSuccess = copyFile(files[i].getPath(), destFile.getPath());
                        } else if (files[i].isDirectory()) {
                            isSuccess = copyDirectory(inPath + "/" + files[i].getName(), outPath + "/" + files[i].getName());
                        }
                    }
                }
            }
        }

        return isSuccess;
    }

    /**
     * Zips a file or folder so that entry names start at its own name: for "/s/FeedbackLogTemp/P"
     * the base path is "/s/FeedbackLogTemp/" and entries read "P/...". An empty path on either
     * side returns without writing a zip.
     */
    private static void zipPath(String inputFilePath, String outputFilePath) throws Exception {
        if (TextUtils.isEmpty(inputFilePath) || TextUtils.isEmpty(outputFilePath)) {
            return;
        }

        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(outputFilePath));
            File file = new File(inputFilePath);
            String basePath = file.getParent() + File.separator;
            addToZip(basePath, file.getName(), out);
            // close in finally also writes the zip's central directory, and a close failure
            // propagates as the thrown Exception.
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Writes one entry per file, named relative to basePath, and recurses into folders with the
     * separator between levels. For example, relativePath "P" holding "app.log" yields the entry
     * "P/app.log".
     */
    private static void addToZip(String basePath, String relativePath, ZipOutputStream zip) throws Exception {
        if (zip == null) {
            return;
        }
        File file = new File(basePath + relativePath);
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(relativePath);

            FileInputStream inputStream = new FileInputStream(file);
            zip.putNextEntry(zipEntry);

            int len = 0;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
                zip.write(buffer, 0, len);
            }

            inputStream.close();
        } else {
            // An empty folder gets a directory entry ending in the separator, so it still appears
            // in the archive.
            String[] sourceFiles = file.list();
            if (sourceFiles.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(relativePath + File.separator);
                zip.putNextEntry(zipEntry);
            }

            for (String fileName : sourceFiles) {
                addToZip(basePath, relativePath + File.separator + fileName, zip);
            }
        }
    }

    /**
     * Sends one multipart/form-data POST: every text field first, then the optional log part, then
     * the image parts. Returns true only when the server answers HTTP 200; any exception while
     * connecting or writing is printed and gives false.
     */
    private static boolean uploadReport(Map<String, String> params,
            FileLoader logFileLoader, List<String> images) {
        boolean uploadSucc = false;
        // The same boundary string is written in writeFilePart, and the two must match or the
        // parts cannot be separated by the receiver.
        String BOUNDARY = "---------7d4a6d158c9";
        String MULTIPART_FORM_DATA = "multipart/form-data";
        String LINEND = "\r\n";
        String PREFIX = "--";

        String requestUrl = "https://report.example/report";
        HttpURLConnection conn = null;
        DataOutputStream outputStream = null;

        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);

            outputStream = new DataOutputStream(conn.getOutputStream());

            // write params
            Set<String> keys = params.keySet();
            for (String key : keys) {
                String value = params.get(key);
                // Each text part is a boundary line, a Content-Disposition line with the field
                // name, a blank line, the UTF-8 value and a CRLF. A null value throws here, which
                // ends the upload with false.
                outputStream.writeBytes(PREFIX + BOUNDARY + LINEND);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + LINEND);
                outputStream.writeBytes(LINEND);
                outputStream.write(value.getBytes("UTF-8"));
                outputStream.writeBytes(LINEND);
            }

            // log file
            if (logFileLoader != null) {
                // The log part uses the loader's tag, "log", as its field name.
                writeFilePart(outputStream, logFileLoader.getTag(), logFileLoader.getFileName(), logFileLoader.readBytes());
            }

            // images
            if (images != null && images.size() > 0) {
                // imageIndex advances only for images actually written, so field names stay
                // contiguous (image_0, image_1, ...) even when a path is missing or fails to
                // decode.
                int imageIndex = 0;
                for (String image : images) {
                    File imageTmp = new File(image);
                    if (!imageTmp.exists()) {
                        continue;
                    }
                    FileLoader imageLoader = new FileLoader();
                    // 1 MiB is 1,048,576 bytes. Smaller files are sent as stored, while larger
                    // ones are decoded to fit 800 pixels on the longer side and then re-encoded.
                    final long MAX_IMAGE_SIZE = 1 * 1024 * 1024; // bytes
                    if (imageTmp.length() < MAX_IMAGE_SIZE) {
                        imageLoader.setFile(imageTmp);
                        writeFilePart(outputStream, "image_" + imageIndex, imageLoader.getFileName(), imageLoader.readBytes());
                        imageIndex++;
                    } else {
                        Bitmap pic2Load = loadScaledBitmap(image, 800, true);
                        if (pic2Load != null) {
                            // compressBitmap writes PNG, which is lossless, and Android ignores
                            // the quality value for that format.
                            byte[] data = compressBitmap(pic2Load, 90);
                            if (data != null) {
                                // The part keeps the source file's name.
                                writeFilePart(outputStream, "image_" + imageIndex, imageTmp.getName(), data);
                                imageIndex++;
                            }
                        }
                    }
                }
            }

            // The closing delimiter is the boundary with "--" on both sides.
            outputStream.writeBytes(PREFIX + BOUNDARY + PREFIX + LINEND);
            outputStream.flush();

            // The result depends only on the status code; on 200 the response body is read fully
            // and discarded.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                uploadSucc = true;
                try {
                    StringBuilder builder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                uploadSucc = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // The connection is disconnected before the output stream is closed, and close errors
            // are ignored.
            if (conn != null) {
                conn.disconnect();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception exception) {
                }
            }
        }

        return uploadSucc;
    }

    /**
     * Writes one file part: a boundary line, Content-Disposition with the field name and filename,
     * Content-Type application/octet-stream, a blank line, the raw bytes and a CRLF. The boundary
     * must equal the one in uploadReport's Content-Type header.
     */
    private static void writeFilePart(DataOutputStream outputStream, String fileTag,
            String fileName, byte[] data) throws IOException {
        String BOUNDARY = "---------7d4a6d158c9";
        String PREFIX = "--";
        String LINEND = "\r\n";
        outputStream.writeBytes(PREFIX + BOUNDARY + LINEND);
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fileTag + "\";"
                + " filename=\"" + fileName + "\"" + LINEND);
        outputStream.writeBytes("Content-Type: " + "application/octet-stream");
        outputStream.writeBytes(LINEND);
        outputStream.writeBytes(LINEND);
        outputStream.write(data);
        outputStream.writeBytes(LINEND);
    }

    /**
     * Returns null when the AccountManager call throws; getAccountNames passes that null on.
     */
    private static Account[] getAccounts(Context context) {
        Account[] accounts = null;

        AccountManager manager = AccountManager.get(context);
        try {
            accounts = manager.getAccounts();
        } catch (Exception e) {
        }

        return accounts;
    }

    /**
     * Maps each account to its name in the same order, and null stays null.
     */
    private static String[] getAccountNames(Context context) {
        String[] names = null;

        Account[] accounts = getAccounts(context);

        if (accounts != null) {
            names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                names[i] = accounts[i].name;
            }
        }

        return names;
    }

    private static String getPreferredEmail(Context context) {
        String[] accountNames = getAccountNames(context);

        String email = "";
        if (accountNames != null) {
            String email_gmail = "";
            String email_hotmail = "";
            String email_yahoo = "";
            String email_other = "";
            for (String accountName : accountNames) {
                if (TextUtils.isEmpty(accountName)) {
                    continue;
                }
                if (isValidEmail(accountName)) {
                    accountName = accountName.toLowerCase();
                    // lastIndexOf finds the domain text anywhere in the name, not only at its end.
                    if (TextUtils.isEmpty(email_gmail) && -1 != accountName.lastIndexOf("@gmail.com")) {
                        email_gmail = accountName;
                    } else if (TextUtils.isEmpty(email_hotmail) && -1 != accountName.lastIndexOf("@hotmail.com")) {
                        email_hotmail = accountName;
                    } else if (TextUtils.isEmpty(email_yahoo) && -1 != accountName.lastIndexOf("@yahoo.com")) {
                        email_yahoo = accountName;
                    } else {
                        email_other = accountName;
                    }
                }
            }
            if (!TextUtils.isEmpty(email_gmail)) {
                email = email_gmail;
            } else if (!TextUtils.isEmpty(email_hotmail)) {
                email = email_hotmail;
            } else if (!TextUtils.isEmpty(email_yahoo)) {
                email = email_yahoo;
            } else if (!TextUtils.isEmpty(email_other)) {
                email = email_other;
            }
        }

        return email;
    }

    private static boolean isValidEmail(String email) {
        boolean isValid = false;

        try {
            String trimmed_email = email.trim();
            String regex = "^[a-zA-Z0-9]+([-_\\.]?[a-zA-Z0-9])*\\@[a-zA-Z0-9]+(\\.+[a-zA-Z]+)+$";
            isValid = trimmed_email.matches(regex);
        } catch (Exception e) {
        }

        return isValid;
    }

    /**
     * Produces, for example, "versionCode : 12 gitsha: " followed by the sha; buildFormParams
     * sends it as datas_snapshot.
     */
    private static String getVersionInfo() {
        return "versionCode : " + AppVersion.getVersionCode() + " gitsha: " + AppVersion.getGitSha();
    }

    /**
     * Decodes the file at path scaled to fit size pixels on its longer side, keeping its aspect
     * ratio, with no rotation. The last argument is passed as scaleBitmap's fast flag, which picks
     * RGB_565 instead of ARGB_8888.
     */
    public static Bitmap loadScaledBitmap(final String path, int size, boolean keepAspectRatio) {
        return scaleBitmap(size, 0, true, keepAspectRatio, new BitmapDecoder() {
            @Override
            public Bitmap decode(BitmapFactory.Options options) {
                return BitmapFactory.decodeFile(path, options);
            }
        });
    }

    /**
     * Lets scaleBitmap decode the same source twice, first for bounds and then for pixels.
     */
    private interface BitmapDecoder {
        Bitmap decode(BitmapFactory.Options options);
    }

    /**
     * Returns null for a null bitmap, otherwise the PNG bytes.
     */
    private static byte[] compressBitmap(Bitmap bitmap, int quality) {
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
            return baos.toByteArray();
        }

        return null;
    }

    /**
     * Decodes in two passes. A bounds-only pass reads the source size, calculateSampleSize picks
     * an integer subsample, and the real decode is drawn onto a target canvas of the wanted size
     * with a 1.3 saturation boost. The result is then passed through getRotationMatrix. Any
     * Throwable, including OutOfMemoryError, yields null.
     */
    private static Bitmap scaleBitmap(float size, int rotateDegree, boolean stretch, boolean fast, BitmapDecoder decoder) {
        Bitmap pic2Load = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            pic2Load = decoder.decode(options);

            float outHeight = options.outHeight;
            float outWidth = options.outWidth;
            // A source that cannot be read reports non-positive bounds and returns null here.
            if (outHeight <= 0 || outWidth <= 0 || size <= 0) {
                return null;
            }

            float wantedHeight = size;
            float wantedWidth = size;
            // With stretch, the longer side becomes size and the other side keeps the ratio:
            // 3000x2000 at size 800 gives 800x533.33, and a square source stays size by size.
            if (stretch) {
                if (outHeight > outWidth) {
                    wantedWidth = outWidth * size / outHeight;
                } else if (outWidth > outHeight) {
                    wantedHeight = outHeight * size / outWidth;
                }
            }

            // For that example this returns 4, so the real decode yields about 750x500.
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight,
                    wantedWidth, wantedHeight);

            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[1024 * 16];
            pic2Load = decoder.decode(options);
            if (pic2Load == null) {
                return null;
            }

            // The (int) casts truncate, so the example target is 800x533.
            Bitmap dstBitmap = Bitmap.createBitmap((int) wantedWidth,
                    (int) wantedHeight, fast ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
            // After the real decode, options.outWidth and outHeight hold the decoded size, so sx
            // and sy are the remaining scale: 800/750 and 533.33/500, both about 1.067. The pivot
            // sits at the target centre (400, 266.67).
            float sx = wantedWidth / options.outWidth;
            float sy = wantedHeight / options.outHeight;
            float px = wantedWidth / 2;
            float py = wantedHeight / 2;
            // Without stretch, the larger factor is used for both axes so the image covers the
            // target, and the pivot moves to the scaled image's centre.
            if (!stretch) {
                sx = sx > sy ? sx : sy;
                sy = sx;
                px = options.outWidth * sx / 2;
                py = options.outHeight * sx / 2;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(sx, sy, px, py);

            ColorMatrix mSaturationMatrix = new ColorMatrix();
            mSaturationMatrix.reset();
            mSaturationMatrix.setSaturation(1.3F);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(new ColorMatrixColorFilter(mSaturationMatrix));
            Canvas canvas = new Canvas(dstBitmap);
            canvas.setMatrix(matrix);
            // The offsets put the decoded bitmap's centre on the pivot before the matrix scales
            // it: (400 - 375, 266.67 - 250) = (25, 16.67) in the example, so the scaled image
            // fills the 800x533 canvas.
            float offsetX = px - pic2Load.getWidth() / 2.0F;
            float offsetY = py - pic2Load.getHeight() / 2.0F;
            // Without stretch, the image is also shifted back along its longer side by half the
            // difference between its sides.
            if (!stretch) {
                if (pic2Load.getWidth() > pic2Load.getHeight()) {
                    offsetX -= (pic2Load.getWidth() - pic2Load.getHeight()) / 2.0F;
                } else {
                    offsetY -= (pic2Load.getHeight() - pic2Load.getWidth()) / 2.0F;
                }
            }
            canvas.drawBitmap(pic2Load, offsetX, offsetY, paint);
            Matrix mtx = getRotationMatrix(rotateDegree);
            // With the identity matrix from getRotationMatrix(0) the copy keeps its size, while 90
            // or 270 swap width and height.
            Bitmap result = Bitmap.createBitmap(dstBitmap, 0, 0, dstBitmap.getWidth(),
                    dstBitmap.getHeight(), mtx, true);
            return result;
        } catch (Throwable e) {
            return null;
        } finally {
            // the decoded source bitmap is no longer needed
            if (pic2Load != null && !pic2Load.isRecycled()) {
                pic2Load.recycle();
                System.gc();
            }
        }
    }

    /**
     * Returns the integer subsample factor for BitmapFactory. The rounded height and width ratios
     * are compared and the smaller is taken, then the factor grows until the sampled pixel count
     * is at most twice the requested one. A zero requested side returns 1.
     */
    private static int calculateSampleSize(float outWidth, float outHeight,
            float reqWidth, float reqHeight) {
        int inSampleSize = 1;

        if (reqHeight == 0 || reqWidth == 0) {
            return inSampleSize;
        }

        if (outHeight > reqHeight || outWidth > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round(outHeight / reqHeight);
            final int widthRatio = Math.round(outWidth / reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into memory. So we should be more
        // aggressive with sample down the image (=larger inSampleSize).

        final float totalPixels = outWidth * outHeight;

        // Anything more than 2x the requested pixels we'll sample down
        // further
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Example: 3000x2000 requested at 800x533.33 gives ratios round(3.75) = 4 for each side,
        // and 6,000,000 / 16 = 375,000 is under the 853,333 cap, so 4 stands.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Only exact right angles rotate; any other value, including the 0 passed by loadScaledBitmap,
     * gives the identity matrix.
     */
    private static Matrix getRotationMatrix(int angle) {
        Matrix matrix = new Matrix();
        if (angle == 90 || angle == 180 || angle == 270) {
            matrix.postRotate(angle);
        }
        return matrix;
    }
}
