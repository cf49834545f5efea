package com.norlatia.djopus.goyangbodinandalia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether it
 * is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface ResultListener {
        void onResult(boolean bResult);
    }

    private final ResultListener listener;

    FileDeleteTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean bResult) {
        if ( listener != null ) {
            listener.onResult(bResult);
        }
    }
}
