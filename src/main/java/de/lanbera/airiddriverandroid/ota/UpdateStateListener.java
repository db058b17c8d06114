package de.lanbera.airiddriverandroid.ota;

/**
 * onUpdateAvailable is called from doInBackground and blocks the task until it returns. The other
 * callbacks arrive through onPostExecute or onProgressUpdate on the UI thread.
 */
public interface UpdateStateListener {
    /* Is called, if an update is available */
    public boolean onUpdateAvailable(Version oldVersion, Version newVersion);

    /* Is called, if no newer version is available */
    public void onUpToDate(Version version);

    /* Is called when an error was occurred. The parameter will contain a message describing the error */
    public void onError(String msg);

    /* Is used to indicate the progress value from 0% to 100% */
    public void onProgress(float progress);

    /* Is called after the transmission of the update was finished */
    public void onUpdateFinished();

    /* Is called if the available update was declined */
    public void onUpdateAborted();
}
