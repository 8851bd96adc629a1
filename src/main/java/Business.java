/**
 * One listing row of a search result: a business, a person or a theater.
 */
public final class Business {

	public String name;
	public String phone;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String latitude;
	public String longitude;
	public String distance;
	public String key;
	/**
	 * ListPage copies this into app.lastQuery before it opens the listing's details.
	 */
	public String listingId;
	public boolean isBlid;
	public String ppcUrl;
	public String review;
	public String profile;
	public String description;
	public String website;
	public String hours;
	public String rating;
}
