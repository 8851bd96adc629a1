/**
 * Callbacks a handler receives for timer tasks, back presses, actions and results.
 */
public interface SpEventHandler {

	public abstract void task(int taskCode);

	public abstract void back(int backCode);

	public abstract void action(int currentIndex, int backState, String itemText);

	public abstract void results(int code);
}
