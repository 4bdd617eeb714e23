package app.http;

import android.util.Log;

/**
 * Writes one attempt's report line to the Android log.
 */
public class ReportTask implements Runnable {
    private final RequestState state;

    public ReportTask(RequestState state) {
        this.state = state;
    }

    @Override
    public void run() {
        Log.i("app.http.report", "appId:" + SdkInfo.getAppId() + "," + state);
    }
}
