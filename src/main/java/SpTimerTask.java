/*
 * Timer task that forwards its taskCode, 1 unless changed, to the handler's task method.
 */
import java.util.TimerTask;

public class SpTimerTask extends TimerTask {

	public SpEventHandler handler;
	public int taskCode;

	public SpTimerTask(SpEventHandler spEventHandler) {
		handler = spEventHandler;
		taskCode = 1;
	}

	public void run() {
		if (handler != null) {
			handler.task(taskCode);
		}
	}
}
