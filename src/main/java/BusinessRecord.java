/**
 * A theater showing a movie, with its show times in detail.
 */
public final class BusinessRecord {

	/**
	 * Every field is kept as text, coordinates and distance included.
	 */
	public String name;
	public String detail;
	public String phone;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String latitude;
	public String longitude;
	public String key;
	public String listingId;
	public String distance;
	public String rating;
}
