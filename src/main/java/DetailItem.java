/**
 * One day of a weather forecast, in the fields the detail screens show.
 */
public final class DetailItem {

	/**
	 * All fields are text; high, low and uvIndex are never parsed as numbers here.
	 */
	public String place;
	public String day;
	public String gridIcon;
	public String high;
	public String low;
	public String dayName;
	public String date;
	public String dayIcon;
	public String forecast;
	public String uvIndex;
	public String sunrise;
	public String sunset;
	public String moonrise;
	public String moonset;
	public String moonPhase;

	public final void setUvIndex(String uvIndex) {
		this.uvIndex = uvIndex;
	}
}
