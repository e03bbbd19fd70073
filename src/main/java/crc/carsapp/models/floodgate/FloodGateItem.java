/*
 * Carries one floodgate record (string id, int key, title and message) between Android components
 * by packing all four fields into a single Bundle inside the Parcel. writeToParcel writes that
 * Bundle, the Parcel constructor reads it back, and CREATOR is the hook Android uses to call that
 * constructor.
 */
package crc.carsapp.models.floodgate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.modules.floodgates.models.FloodgateItem;

public class FloodGateItem implements Parcelable {

  /**
   * These keys must match between writeToParcel and the Parcel constructor, or a field comes back
   * as its default.
   */
  private static final String ID_KEY = "id";
  private static final String FLOODGATEPK_KEY = "floodgatePk";
  private static final String FLOODGATETITLE_KEY = "floodgateTitle";
  private static final String FLOODGATEMESSAGE = "floodgateMessage";

  private String id;
  private int floodgatePk;
  private String floodgateTitle;
  private String floodgateMessage;

  public FloodGateItem() {
  }

  /**
   * getString with a default returns "" both for a missing key and for a null value, so a null
   * title written out comes back as "" rather than null.
   */
  public FloodGateItem(Parcel in) {
    Bundle bundle = in.readBundle(FloodgateItem.class.getClassLoader());

    this.id = bundle.getString(ID_KEY, "");
    this.floodgatePk = bundle.getInt(FLOODGATEPK_KEY, 0);
    this.floodgateTitle = bundle.getString(FLOODGATETITLE_KEY, "");
    this.floodgateMessage = bundle.getString(FLOODGATEMESSAGE, "");
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Integer getFloodgatePk() {
    return floodgatePk;
  }

  /**
   * The Integer is unboxed into an int field, so passing null throws NullPointerException.
   */
  public void setFloodgatePk(Integer value) {
    this.floodgatePk = value;
  }

  public String getFloodgateTitle() {
    return floodgateTitle;
  }

  public void setFloodgateTitle(String value) {
    this.floodgateTitle = value;
  }

  public String getFloodgateMessage() {
    return floodgateMessage;
  }

  public void setFloodgateMessage(String value) {
    this.floodgateMessage = value;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The capacity of 4 matches the four entries written below.
    Bundle bundle = new Bundle(4);
    bundle.putString(ID_KEY, id);
    bundle.putInt(FLOODGATEPK_KEY, floodgatePk);
    bundle.putString(FLOODGATETITLE_KEY, floodgateTitle);
    bundle.putString(FLOODGATEMESSAGE, floodgateMessage);
    out.writeBundle(bundle);
  }

  public static final Creator<FloodGateItem> CREATOR = new Creator<FloodGateItem>() {

    @Override
    public FloodGateItem createFromParcel(Parcel parcel) {
      return new FloodGateItem(parcel);
    }

    @Override
    public FloodGateItem[] newArray(int i) {
      return new FloodGateItem[i];
    }
  };
}
