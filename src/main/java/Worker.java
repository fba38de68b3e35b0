/**
 * A job that GameLogic.updateWorkers advances once per play frame until it reports itself finished.
 */
public class Worker {
    boolean finished;

    /** Advances the job by one frame. */
    void update() {
        finished = true;
    }
}
