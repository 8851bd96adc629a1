/**
 * Six public string fields and no methods; users read and write them directly.
 */
public final class ReviewListing {

	public String id;
	public String body;
	public String footnote;
	public String link;
	public String notice;
	public String map;
}
