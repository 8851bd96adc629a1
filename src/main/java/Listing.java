public final class Listing {

  // Business and contact fields of a listing.
  public String businessName;
  public String street;
  public String zipCode;
  public String cityStateZip;
  public String phone;
  public String recordId;

  public String sourceKey;
  public String fullName;

  public Listing() {}

  // Returns street or a placeholder.
  public final String getStreet() {
    return (street != null ? street : "NA");
  }

  // Returns phone or a placeholder.
  public final String getPhone() {
    return (phone != null ? phone : "NA");
  }

  // Returns zip or a placeholder.
  public final String getZipCode() {
    return (zipCode != null ? zipCode : "NA");
  }

  // Returns the city, state, zip string, or a placeholder when it is missing or blank.
  public final String getCityStateZip() {
    if (cityStateZip == null) {
      return "NA";
    }

    int blankIndex = cityStateZip.indexOf(", , ,");
    return (blankIndex < 0 ? cityStateZip : "NA");
  }

  // Returns business name or a placeholder.
  public final String getBusinessName() {
    return (businessName != null ? businessName : "NA");
  }

  // Clears the cached listing fields.
  public final void clear() {
    businessName = null;
    street = null;
    cityStateZip = null;
    zipCode = null;
    sourceKey = null;
    recordId = null;
    Runtime.getRuntime().gc();
  }
}
