/*
 * Plain mutable record of public fields with no behaviour; the constructor leaves every field at
 * its default.
 */
package com.galdador.android.dlna.services;

public class DLNAEvent {

  public int seq;
  public String key;
  public String callback;
  public String sid;
  public int timeout;
  public long time;

  public DLNAEvent() {}
}
