/**
 * Joins the parts that the MIDlet's constructor creates: the SMS fields and
 * the pointers of the query helper.
 */
public final class AppSetup {

	public AppSetup() {
		SuperPages app = SuperPages.instance;
		app.smsFields = new SmsSender();
		SpQueryHelper.app = app;
		SpQueryHelper.screen = app.alertScreen;
		SpQueryHelper.buffer = app.urlBuffer;
	}
}
