/*
 * Runs a Runnable on its own java.util.Timer thread every intervalMs from construction on; stop
 * cancels task and timer and does nothing when repeated.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public class RepeatingTask extends TimerTask {

    public RepeatingTask(Runnable action, int intervalMs) {
        this.action = action;
        this.timer = new Timer();
        this.timer.schedule(this, 0L, intervalMs);
    }

    public void run() {
        this.action.run();
    }

    public void stop() {
        if (this.timer == null)
            return;
        this.cancel();
        this.timer.cancel();
        this.timer = null;
    }

    private Timer timer;

    private Runnable action;
}
