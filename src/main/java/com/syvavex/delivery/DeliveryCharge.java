/*
 * Holds one delivery-area record: a numeric zip code, one int flag per weekday and the minimum
 * charge as text. DeliveryChargeDB.findDeliveryCharge fills it from a query row through the
 * setters, and DeliveryFragment reads it back through the on* tests and getMinCharge to show which
 * days have delivery and what it costs.
 */
package com.syvavex.delivery;

import java.io.Serializable;

public class DeliveryCharge implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static byte BIT_SUNDAY = 1 << 0;
  private static byte BIT_MONDAY = 1 << 1;
  private static byte BIT_TUESDAY = 1 << 2;
  private static byte BIT_WEDNESDAY = 1 << 3;
  private static byte BIT_THURSDAY = 1 << 4;
  private static byte BIT_FRIDAY = 1 << 5;
  private static byte BIT_SATURDAY = 1 << 6;

  private int _zipcode;

  /**
   * Day flags keep the stored integer as given; the database writes 1 for a day code of "A" and 0
   * otherwise, and each on* test treats any non-zero value as available.
   */
  private int _sunday;
  private int _monday;
  private int _tueday;
  private int _wednesday;
  private int _thursday;
  private int _friday;
  private int _saturday;

  /**
   * Kept as text exactly as read from the last CSV column, with no number parsing; the fragment
   * only puts a dollar sign in front of it.
   */
  private String _minCharge;

  public DeliveryCharge()
  {
  }

  public int getZipCode()
  {
    return _zipcode;
  }

  public void setZipCode(int zip)
  {
    _zipcode = zip;
  }

  public String getMinCharge()
  {
    return _minCharge;
  }

  public void setMinCharge(String minCharge)
  {
    _minCharge = minCharge;
  }

  public boolean onSunday()
  {
    return _sunday != 0;
  }

  public boolean onMonday()
  {
    return _monday != 0;
  }

  public boolean onTuesday()
  {
    return _tueday != 0;
  }

  public boolean onWednesday()
  {
    return _wednesday != 0;
  }

  public boolean onThursday()
  {
    return _thursday != 0;
  }

  public boolean onFriday()
  {
    return _friday != 0;
  }

  public boolean onSaturday()
  {
    return _saturday != 0;
  }

  public void setMonday(int monday)
  {
    _monday = monday;
  }

  public void setTuesday(int tuesday)
  {
    _tueday = tuesday;
  }

  public void setWednesday(int wednesday)
  {
    _wednesday = wednesday;
  }

  public void setThursday(int thursday)
  {
    _thursday = thursday;
  }

  public void setFriday(int friday)
  {
    _friday = friday;
  }

  public void setSaturday(int saturday)
  {
    _saturday = saturday;
  }

  public void setSunday(int sunday)
  {
    this._sunday = sunday;
  }
}
