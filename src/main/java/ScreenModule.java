/**
 * Contract of one method: reset, with no arguments and no result.
 */
public interface ScreenModule {

	public abstract void reset();
}
