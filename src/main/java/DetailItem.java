/**
 * One day of a weather forecast, in the fields the detail screens show.
 */
public final class DetailItem {

	public String title;
	public String itemId;
	public String itemName;
	public String latitude;
	public String longitude;
	public String address;
	public String phone;
	public String zip;
	public String website;
	public String hours;
	public String category;
	public String rating;
	public String thumbnail;
	public String description;
	public String distance;

	public final void setSummary(String summary) {
		hours = summary;
	}
}
