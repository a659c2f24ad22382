/*
 * Checks the lifecycle of BackgroundTask through a subclass that records each callback, together
 * with the status it sees, in a shared list. A normal run must call onPreExecute, doInBackground
 * and onPostExecute in that order, reporting RUNNING in every one and FINISHED only afterwards. A
 * cancel from onPreExecute must finish the task at once and skip the other two calls.
 */
package app.core.helper;

import static org.junit.Assert.assertEquals;

import com.appyet.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    /**
     * Synchronized because the callbacks may add from another thread while the test thread reads.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    private class Task extends BackgroundTask<Void, Void, String> {
        final boolean cancelEarly;

        Task(boolean cancelEarly) {
            this.cancelEarly = cancelEarly;
        }

        @Override
        protected void onPreExecute() {
            seen.add("pre " + getStatus());
            if (cancelEarly)
                cancel(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            seen.add("background " + getStatus());
            return "result";
        }

        @Override
        protected void onPostExecute(String result) {
            seen.add("post " + result + " " + getStatus());
        }
    }

    @Test
    public void statusGoesPendingRunningFinished() {
        Task task = new Task(false);
        assertEquals(BackgroundTask.TaskStatus.PENDING, task.getStatus());
        task.execute();
        // The work completes off the test thread, hence the wait; comparing the whole list also
        // proves that no callback ran twice.
        TestSupport.waitUntil(() -> task.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(List.of("pre RUNNING", "background RUNNING", "post result RUNNING"), seen);
    }

    @Test
    public void cancelInPreExecuteSkipsTheRest() throws Exception {
        Task task = new Task(true);
        task.execute();
        // FINISHED as soon as execute returns shows that a cancel inside onPreExecute ends the
        // task synchronously.
        assertEquals(BackgroundTask.TaskStatus.FINISHED, task.getStatus());
        // The sleep and the extra wait give any queued background or post step time to run, so its
        // absence from the list means something.
        Thread.sleep(100);
        TestSupport.waitUntil(() -> true);
        assertEquals(List.of("pre RUNNING"), seen);
    }
}
