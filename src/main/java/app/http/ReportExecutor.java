package app.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs report tasks one at a time on a background thread.
 */
public final class ReportExecutor {
    private static final ReportExecutor INSTANCE = new ReportExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ReportExecutor getInstance() {
        return INSTANCE;
    }

    public void submit(Runnable task) {
        executor.submit(task);
    }
}
