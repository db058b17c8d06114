/*
 * Decides on a background thread which update action fits a terminal, then hands that action to
 * the UI thread. doInBackground compares the remote appcast version, the newest locally extracted
 * firmware and the terminal's current firmware. It asks the listener through onUpdateAvailable and
 * returns a Runnable. onPostExecute only runs that Runnable, so the chosen callback or follow-up
 * task starts on the UI thread.
 */
package de.lanbera.airiddriverandroid.ota;

import android.content.Context;
import android.os.AsyncTask;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;

class UpdateTask extends AsyncTask<Void, Void, Runnable> {
    final AirIdCardTerminal terminal;
    final UpdateStateListener listener;
    final Context context;

    UpdateTask(AirIdCardTerminal terminal, UpdateStateListener listener, Context context) {
        super();
        this.terminal = terminal;
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected Runnable doInBackground(Void... voids) {
        try {
            // The appcast is fetched before terminal is checked for null. A null result means the
            // feed could not be read or parsed, and it selects the offline branch below.
            final AppcastItem info = Updater.fetchAppcast();

            if (terminal == null) {
                return new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("Terminal was null");
                    }
                };
            }
            // This is the newest version among firmware already extracted into Updater's list, or
            // an empty Version when nothing is loaded.
            final Version loadedVersion = Updater.latestVersion(context);
            if (info != null) {
                if (info.getVersion().isLaterThan(terminal.getFirmware())) {
                    if (listener.onUpdateAvailable(terminal.getFirmware(), info.getVersion())) {
                        // The archive is downloaded again only when the remote version is newer
                        // than what is already extracted. Otherwise the loaded firmware is
                        // installed without a second prompt, because the listener has just
                        // accepted.
                        if (info.getVersion().isLaterThan(loadedVersion)) {
                            return new Runnable() {
                                @Override
                                public void run() {
                                    Updater.downloadUpdate(context, terminal, info, listener);
                                }
                            };
                        } else {
                            return new Runnable() {
                                @Override
                                public void run() {
                                    Updater.runUpdate(terminal, listener, false);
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
                }
            } else if (loadedVersion.isLaterThan(terminal.getFirmware())) {
                if (listener.onUpdateAvailable(terminal.getFirmware(), loadedVersion)) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            Updater.runUpdate(terminal, listener, false);
                        }
                    };
                } else {
                    return new Runnable() {
                        @Override
                        public void run() {
                            listener.onUpdateAborted();
                        }
                    };
                }
            }
            // This is also reached when the appcast exists but its version is not later than the
            // terminal firmware.
            return new Runnable() {
                @Override
                public void run() {
                    listener.onUpToDate(terminal.getFirmware());
                }
            };
        } catch (final Exception e) {
            return new Runnable() {
                @Override
                public void run() {
                    listener.onError(e.getMessage());
                }
            };
        }
    }

    @Override
    protected void onPostExecute(Runnable runnable) {
        runnable.run();
    }
}
