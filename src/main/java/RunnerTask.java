/*
 * TimerTask that runs the given Thread's run method directly on the timer's thread instead of
 * starting that Thread.
 */
import java.util.TimerTask;

public final class RunnerTask extends TimerTask {
    private Thread target;

    public RunnerTask(Thread target) {
        this.target = target;
    }

    public final void run() {
        target.run();
    }
}
