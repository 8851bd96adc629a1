public interface SpEventHandler {

	public abstract void task(int i);

	public abstract void back(int i);

	public abstract void action(int i, int j, String s);

	public abstract void results(int i);
}
