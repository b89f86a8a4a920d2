/*
 * Holds a postal address of five optional text fields, converts it to and from one
 * semicolon-separated string, and formats it as a comma-separated display line. decodeAddress,
 * which the String constructor calls, reads the fields back in the same order that encodeAddress
 * writes them.
 */
package no.syromex.core;

public class Address {
  protected String name_;
  protected String streetname1_;
  protected String streetname2_;
  protected String postalcode_;
  protected String town_;

  static final private String separator_ = ";";

  public Address(){}
  public Address(String addr)
  {
    decodeAddress(addr);
  }
  public Address(String name, String streetname1, String streetname2, String postalcode, String town){
    setAddress(name,streetname1,streetname2,postalcode,town);
  }

  public String getName() {return name_;}
  public String getStreetname1() {return streetname1_;}
  public String getStreetname2() {return streetname2_;}
  public String getPostalcode() {return postalcode_;}
  public String getTown() {return town_;}

  public void setAddress(String name, String streetname1, String streetname2, String postalcode, String town){
    name_=name;
    streetname1_=streetname1;
    streetname2_=streetname2;
    postalcode_=postalcode;
    town_=town;
  }
  public void decodeAddress(String str) {
    // Fields past the parts present keep their old values; split drops trailing empty parts, so
    // "Shop;;;;" sets only the name.
    String[] addr = str.split(separator_);
    if(addr.length>=1)
      name_ = addr[0];
    if(addr.length>=2)
      streetname1_ = addr[1];
    if(addr.length>=3)
      streetname2_ = addr[2];
    if(addr.length>=4)
      postalcode_ = addr[3];
    if(addr.length>=5)
      town_ = addr[4];
  }
  public String encodeAddress(){
    // Null fields are written as the text "null", which decodeAddress reads back as that text, not
    // as null.
    return name_+separator_+streetname1_+separator_+streetname2_+separator_+postalcode_+separator_+town_;
  }
  protected String addTextElement(String formatedAddress, String element){
    // Skips null or empty elements and puts ", " only between non-empty ones.
    if(element != null && !element.isEmpty()) {
      if(!formatedAddress.isEmpty())
        formatedAddress += ", ";
      formatedAddress += element;
    }
    return formatedAddress;
  }
  public String formatAddress(){
    String formatedAddress = "";
    formatedAddress = addTextElement(formatedAddress,name_);
    formatedAddress = addTextElement(formatedAddress,streetname1_);
    formatedAddress = addTextElement(formatedAddress,streetname2_);
    // Postal code and town share one element joined by a space, e.g. "Shop", "Storgata 1", null,
    // "0150", "Oslo" gives "Shop, Storgata 1, 0150 Oslo".
    String townLine = "";
    if(postalcode_ != null) {
      townLine += postalcode_;
    }
    if(town_ != null && !town_.isEmpty()) {
      if(!townLine.isEmpty())
        townLine += " ";
      townLine += town_ ;
    }
    formatedAddress = addTextElement(formatedAddress,townLine);
    return formatedAddress;
  }


}
