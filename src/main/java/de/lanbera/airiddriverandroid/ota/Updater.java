/*
 * Fetches, verifies and installs terminal firmware over the air. One update overload runs
 * UpdateTask, which reads the remote appcast and then calls downloadUpdate or runUpdate. The other
 * overload verifies archive bytes supplied by the caller. Both paths pass archives through
 * saveFirmware, which checks an Ed25519 signature, unzips the archive and refills the static
 * firmwares list that get and latestVersion read. Progress sent to the listener runs from 0 to 0.1
 * while downloading and from 0.1 to 1 while transmitting.
 */
package de.lanbera.airiddriverandroid.ota;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.util.Consumer;

import com.kobaken0029.ed25519.Ed25519;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.DeviceDescriptor;
import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class for retreiving and updating device firmwares
 */
public class Updater {
    /**
     * This list is shared across all calls and threads. Only saveFirmware writes it; get and
     * latestVersion read it. It stays empty until an archive has been verified and extracted.
     */
    private final static List<OtaDescriptor> firmwares = new ArrayList<>();

    /**
     * This method retrieves the latest firmware for the given terminal
     *
     * @param terminal AirIdCardTerminal
     * @return OtaDescriptor of the latest firmware if available, else null
     */
    public static OtaDescriptor get(AirIdCardTerminal terminal) {
        DeviceDescriptor dd = terminal.getDescriptor();
        Version version = new Version(dd.getFirmware());
        OtaDescriptor latest = null;
        // Checks every loaded descriptor against the terminal's descriptor for the "ble" variant
        // and keeps the one that compares highest. Among equal-ranking matches the first one found
        // is kept, and the ambiguity is logged.
        for (OtaDescriptor otaDescriptor : firmwares) {
            LogUtil.L.info("Updater", "get", null, "", "Checking Firmware: " + otaDescriptor.getFileName());
            if (otaDescriptor.matches(dd, "ble")) {
                LogUtil.L.info("Updater", "get", null, "", "Matched Firmware: " + otaDescriptor.getFileName());
                // keep the latest matching firmware
                if (latest == null || otaDescriptor.compareTo(latest) > 0) {
                    latest = otaDescriptor;
                } else if (otaDescriptor.compareTo(latest) == 0) {
                    LogUtil.L.error("Updater", "get", null, "", String.format("Ambigous Firmware files: %s and %s", otaDescriptor.getFileName(), latest.getFileName()));
                }
            } else {
                LogUtil.L.info("Updater", "get", null, "", "Not Matched Firmware: " + otaDescriptor.getFileName());
            }
        }

        if (latest != null) {
            LogUtil.L.info("Updater", "get", null, "", "Firmware selected: " + latest.getFileName() + " (" + latest.getVersion() + ")");
        }

        return latest;
    }

    /**
     * This method retrieves and installes the latest firmware for the given terminal
     *
     * @param context
     * @param terminal       AirIdCardTerminal
     * @param updateListener The UpdateStateListener will be called from the UI thread to indicate the update status
     */
    public static void update(final Context context, AirIdCardTerminal terminal, final UpdateStateListener updateListener) {
        // A terminal that cannot be updated fails at once through onError on the calling thread,
        // and no task is started.
        if (!terminal.isUpdatable()) {
            updateListener.onError("The device can not be updated over the air. Use USB to update the device!");
            return;
        }
        UpdateTask downloadTask = new UpdateTask(terminal, updateListener, context);
        // execute starts the task in the background, so update returns immediately and results
        // arrive only through the listener.
        downloadTask.execute((Void) null);
    }

    /**
     * Opens a GET connection and returns the response body stream. Any status other than 200
     * throws, and the callers' catch blocks turn that into a null result.
     */
    private static InputStream openUrl(String url) throws Exception {
        URL u = new URL(url);
        HttpURLConnection httpConnection = (HttpURLConnection) u.openConnection();
        httpConnection.connect();
        int responseCode = httpConnection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new Exception("Unexpected HTTP response: " + responseCode);
        }
        return httpConnection.getInputStream();
    }

    /**
     * Downloads the archive named by the appcast, then verifies and extracts it, all off the UI
     * thread. On success it installs through runUpdate without asking again, because UpdateTask
     * got consent before calling here.
     */
    static void downloadUpdate(final Context context, final AirIdCardTerminal terminal, final AppcastItem appcast, final UpdateStateListener updateListener) {
        AsyncTask<AppcastItem, Float, Boolean> task = new AsyncTask<AppcastItem, Float, Boolean>() {
            @Override
            protected Boolean doInBackground(AppcastItem... appcasts) {
                byte[] bin = null;
                try {
                    bin = downloadBinary(appcasts[0],
                            new Consumer<Float>() {
                                @Override
                                public void accept(Float t) {
                                    // publishProgress forwards the fraction to onProgressUpdate on
                                    // the UI thread.
                                    publishProgress(t);
                                }
                            });
                    if (bin != null) {
                        saveFirmware(bin, appcasts[0].edSignature);
                    }
                    return bin != null;
                } catch (Exception e) {
                    LogUtil.L.info("Updater", "download_update", null, "", "Error: " + e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                for (float f : values) {
                    // Downloading fills the first tenth of overall progress, so a fraction of 0.5
                    // is reported as 0.05.
                    updateListener.onProgress(f * 0.1f);
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) {
                    updateListener.onError("Download failed!");
                    return;
                }
                if (terminal != null) {
                    runUpdate(terminal, updateListener, false);
                } else {
                    // With no terminal the archive is only stored, and the update is reported as
                    // finished.
                    updateListener.onUpdateFinished();
                }
            }
        };
        task.execute(appcast);
    }

    /**
     * Installs archive bytes supplied by the caller. The signature check and extraction run in the
     * background, then runUpdate asks the listener for confirmation, because nothing has asked yet
     * on this path. A verification or extraction failure ends with onError.
     */
    public static void update(final Context context, AirIdCardTerminal terminal, final byte[] data, final String signature, final UpdateStateListener updateListener) {
        if (!terminal.isUpdatable()) {
            updateListener.onError("The device can not be updated over the air. Use USB to update the device!");
            return;
        }
        AsyncTask<Void, Float, Boolean> task = new AsyncTask<Void, Float, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = false;
                try {
                    success = saveFirmware(data, signature);
                } catch (Exception e) {
                    success = false;
                }
                return success;

            }

            @Override
            protected void onProgressUpdate(Float... values) {
                for (float f : values) {
                    updateListener.onProgress(f * 0.1f);
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) {
                    updateListener.onError("Firmware could not be verified");
                    return;
                }
                if (terminal != null) {
                    runUpdate(terminal, updateListener, true);
                } else {
                    updateListener.onUpdateFinished();
                }
            }
        };
        task.execute((Void) null);
    }


    /**
     * Returns null after logging any network or parse failure, and UpdateTask treats that as
     * having no remote information.
     */
    static AppcastItem fetchAppcast() {
        AppcastItem info = null;
        try {
            InputStream stream = openUrl("https://update.firmware-vendor.example/device/firmware/device-firmware.xml");
            info = AppcastItem.parse(stream);
        } catch (Exception e) {
            LogUtil.L.info("Updater", "getInfo", null, "", "Error: " + e.getMessage());
        }
        return info;
    }

    /**
     * Reads the body into memory in 10000-byte chunks. After each chunk it reports the bytes read
     * so far divided by the appcast length; for example, 5000 of 20000 bytes gives 0.25. Any
     * failure is logged as a warning and yields null.
     */
    private static byte[] downloadBinary(AppcastItem info, Consumer<Float> consumer) {
        try {
            InputStream stream = openUrl(info.getUrl());

            byte[] buffer = new byte[10000];
            int size;

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            while ((size = stream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, size);
                consumer.accept((float) byteArrayOutputStream.size() / info.getLength());
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
            LogUtil.L.warn("Updater", "getBinary", null, ex.getMessage());
            return null;
        }
    }

    /**
     * Starts from an empty Version, which any version with at least one number is later than, so
     * the result stays empty when no firmware is loaded.
     */
    static Version latestVersion(Context context) {
        Version version = new Version();
        for (OtaDescriptor otaDescriptor : firmwares) {
            if (otaDescriptor.getVersion().isLaterThan(version)) {
                version = otaDescriptor.getVersion();
            }
        }
        return version;
    }

    /**
     * Installs the best loaded firmware on the terminal in the background. get picks the
     * descriptor and transmitFirmware sends its data. The returned Runnable delivers exactly one
     * outcome on the UI thread.
     */
    static void runUpdate(AirIdCardTerminal terminal, final UpdateStateListener listener, final boolean askForConfirmation) {
        AsyncTask<Void, Float, Runnable> task = new AsyncTask<Void, Float, Runnable>() {
            @Override
            protected Runnable doInBackground(Void... voids) {
                try {
                    final OtaDescriptor firmware = Updater.get(terminal);
                    if (firmware != null) {
                        // Only an exact version match counts as up to date. Any other version,
                        // higher or lower, goes on to transmission.
                        if (!firmware.getVersion().equals(terminal.getFirmware())) {
                            // When confirmation is requested, onUpdateAvailable runs here on the
                            // background thread, and a false return aborts the update.
                            if (!askForConfirmation || listener.onUpdateAvailable(terminal.getFirmware(), firmware.getVersion())) {
                                if (terminal.transmitFirmware(firmware.getData(), new Consumer<Float>() {
                                    @Override
                                    public void accept(Float t) {
                                        publishProgress(t);
                                    }
                                })) {
                                    return new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onUpdateFinished();
                                        }
                                    };
                                } else {
                                    return new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onError("Error during transmission");
                                        }
                                    };
                                }
                            } else {
                                return new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onUpdateAborted();
                                    }
                                };
                            }
                        } else {
                            return new Runnable() {
                                @Override
                                public void run() {
                                    listener.onUpToDate(firmware.getVersion());
                                }
                            };
                        }
                    } else {
                        return new Runnable() {
                            @Override
                            public void run() {
                                listener.onError("No update found");
                            }
                        };
                    }
                } catch (final Exception ex) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(ex.getMessage());
                        }
                    };
                }
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                for (float f : values) {
                    // Transmission fills the remaining nine tenths, so a fraction of 0.5 becomes
                    // 0.1 + 0.45 = 0.55.
                    listener.onProgress(f * 0.9f + 0.1f);
                }
            }

            @Override
            protected void onPostExecute(Runnable runnable) {
                runnable.run();
            }
        };
        task.execute((Void) null);

    }

    /**
     * Returns false and leaves the firmwares list untouched in three cases: the data is null, the
     * signature does not verify against the embedded Ed25519 key, or the archive cannot be read.
     */
    private static boolean saveFirmware(byte[] data, String signature) {
        // the firmware archive is only extracted if its signature is valid
        if (data == null || !Ed25519.Verify(signature, data, "GQ2s7Gv/v4eGCAiCuHX+P0VChCz7oPvnf7r46yJsHEQ=")) {
            LogUtil.L.error("Updater", "saveFirmware", null, "", "Verification failed");
            return false;
        }
        Map<String, byte[]> fileMap = new HashMap<>();
        // Only .xml, .bin and .obin files are kept, keyed by base name without directories. If two
        // entries in different folders share a file name, only the later one survives.
        try (ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry ze;
            while ((ze = zipStream.getNextEntry()) != null) {
                String fileName = ze.getName();
                if (ze.isDirectory()) {
                    continue;
                }
                if (!ze.getName().endsWith(".xml") && !ze.getName().endsWith(".bin") && !ze.getName().endsWith(".obin")) {
                    continue;
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[10000];
                int size;
                while ((size = zipStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, size);
                }
                File f = new File(ze.getName());
                fileMap.put(f.getName(), byteArrayOutputStream.toByteArray());
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            LogUtil.L.info("Updater", "saveFirmware", null, "", "Error during extraction: " + e.getMessage());
            return false;
        }
        LogUtil.L.info("Updater", "saveFirmware", null, "", "extracted " + fileMap.size() + " files");
        // The list is cleared only after extraction succeeds, so a failed archive leaves the
        // previous firmware set in place.
        firmwares.clear();
        for (String key : fileMap.keySet()) {
            if (key.endsWith(".xml")) {
                try {
                    // Each .xml file becomes a descriptor that receives the whole map. A
                    // descriptor that fails to build is logged and skipped, and the method still
                    // returns true even if none were added.
                    OtaDescriptor fd = new OtaDescriptor(key, fileMap);
                    firmwares.add(fd);
                } catch (Exception ex) {
                    LogUtil.L.info("Updater", "saveFirmware", null, "", "error: " + ex.getMessage());
                }
            }
        }
        return true;

    }
}
