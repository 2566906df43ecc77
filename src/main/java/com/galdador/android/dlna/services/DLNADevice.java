/*
 * Holds a device description XML template and the values to patch into it, plus other XML and
 * response strings that are stored and handed back as they are. Each identity setter keeps its
 * value only if it is non-null and non-empty. getDeviceXML then swaps each fixed placeholder
 * element in the template for the set value. The content directory and connection manager XML are
 * returned exactly as set, and the five action-response strings are plain holders with no checks.
 */
package com.galdador.android.dlna.services;

public class DLNADevice {

  /**
   * The XML fields start as empty strings rather than null, so the getters return "" before any
   * set, and getDeviceXML can call replace without a null check.
   */
  private String mDeviceXML = "";
  private String mContentDirectoryXML = "";
  private String mConnectionManagerXML = "";

  /**
   * A null here means "leave the template's placeholder alone"; getDeviceXML only substitutes
   * fields that have been set to a non-empty value.
   */
  private String mUniqueDeviceName = null;
  private String mSerialNumber = null;
  private String mModelURL = null;
  private String mModelNumber = null;
  private String mModelName = null;
  private String mModelDescription = null;
  private String mManufacturerURL = null;
  private String mManufacturer = null;
  private String mFriendlyName = null;
  private String mDeviceType = null;
  
  /**
   * Unlike the identity fields, these are set without filtering, so passing null clears a stored
   * value.
   */
  private String mGetCurrentConnectionIds = null;
  private String mGetCurrentConnectionInfo = null;
  private String mGetProtocolInfo = null;
  private String mGetSearchCapabilities = null;
  private String mGetSortCapabilities = null;

  public DLNADevice() {
  }

  /**
   * Null and empty input are ignored rather than stored, so an earlier good value survives and an
   * empty string can never blank out a tag; the same rule applies to each setter down to
   * setDeviceType.
   */
  public void setUniqueDeviceName(String name) {
    if ( name != null && !name.equals("") ) { mUniqueDeviceName = name; }
  }
   
  public void setSerialNumber(String number) {
    if ( number != null && !number.equals("") ) { mSerialNumber = number; }
  }
   
  public void setModelURL(String url) {
    if ( url != null && !url.equals("") ) { mModelURL = url; }
  }
   
  public void setModelNumber(String number) {
    if ( number != null && !number.equals("") ) { mModelNumber = number; }
  }
   
  public void setModelName(String name) {
    if ( name != null && !name.equals("") ) { mModelName = name; }
  }
   
  public void setModelDescription(String value) {
    if ( value != null && !value.equals("") ) { mModelDescription = value; }
  }
  
  public void setManufacturerURL(String url) {
    if ( url != null && !url.equals("") ) { mManufacturerURL = url; }
  }
   
  public void setManufacturer(String name) {
    if ( name != null && !name.equals("") ) { mManufacturer = name; }
  }
   
  public void setFriendlyName(String name) {
    if ( name != null && !name.equals("") ) { mFriendlyName = name; }
  }
   
  public void setDeviceType(String value) {
    if ( value != null && !value.equals("") ) { mDeviceType = value; }
  }

  /**
   * A null template is ignored and the previous one is kept.
   */
  public void setDeviceXML(String xml) {
    if ( xml != null ) { mDeviceXML = xml; }
  }

  /**
   * Works on a local copy, so the stored template keeps its placeholders and repeated calls give
   * the same result. Each substitution matches the whole placeholder element character for
   * character. If the template spells it differently, for example with extra whitespace or another
   * default, that value is silently not applied. Values are inserted verbatim.
   */
  public String getDeviceXML() {
    String xml = mDeviceXML;
    
    if ( mUniqueDeviceName != null ) { 
      xml = xml.replace("<UDN>uuid:0000000000</UDN>","<UDN>" + mUniqueDeviceName + "</UDN>");
    }
    if ( mSerialNumber != null ) { 
      xml = xml.replace("<serialNumber>000000</serialNumber>","<serialNumber>" + mSerialNumber + "</serialNumber>");
    }
    if ( mModelURL != null ) { 
      xml = xml.replace("<modelURL>http://www.vendor.example</modelURL>","<modelURL>" + mModelURL + "</modelURL>");
    }
    if ( mModelNumber != null ) { 
      xml = xml.replace("<modelNumber>000</modelNumber>","<modelNumber>" + mModelNumber + "</modelNumber>");
    }
    if ( mModelName != null ) { 
      xml = xml.replace("<modelName>S100</modelName>","<modelName>" + mModelName + "</modelName>");
    }
    if ( mModelDescription != null ) { 
      xml = xml.replace("<modelDescription>DLNA Media Server for Android device</modelDescription>","<modelDescription>" + mModelDescription + "</modelDescription>");
    }
    if ( mManufacturerURL != null ) { 
      xml = xml.replace("<manufacturerURL>http://www.vendor.example</manufacturerURL>","<manufacturerURL>" + mManufacturerURL + "</manufacturerURL>");
    }
    if ( mManufacturer != null ) { 
      xml = xml.replace("<manufacturer>Example Corp.</manufacturer>","<manufacturer>" + mManufacturer + "</manufacturer>");
    }
    if ( mFriendlyName != null ) { 
      xml = xml.replace("<friendlyName>Example S100</friendlyName>","<friendlyName>" + mFriendlyName + "</friendlyName>");
    }
    if ( mDeviceType != null ) { 
      // Only the device-type segment of the URN is replaced; setDeviceType("MediaRenderer") yields
      // urn:schemas-upnp-org:device:MediaRenderer:1.
      xml = xml.replace("<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>","<deviceType>urn:schemas-upnp-org:device:" + mDeviceType + ":1</deviceType>");
    }

    return xml;
  }

  public void setContentDirectoryXML(String xml) {
    if ( xml != null ) { mContentDirectoryXML = xml; }
  }

  public String getContentDirectoryXML() {
    return mContentDirectoryXML;
  }

  public void setConnectionManagerXML(String xml) {
    if ( xml != null ) { mConnectionManagerXML = xml; }
  }

  public String getConnectionManagerXML() {
    return mConnectionManagerXML;
  }

  /**
   * No null or empty filtering here, unlike the identity setters.
   */
  public void setCurrentConnectionIds(String xml) { mGetCurrentConnectionIds = xml; }
  
  public String getCurrentConnectionIds() { return mGetCurrentConnectionIds; }
  
  public void setCurrentConnectionInfo(String xml) { mGetCurrentConnectionInfo = xml; }
  
  public String getCurrentConnectionInfo() { return mGetCurrentConnectionInfo; }
  
  public void setProtocolInfo(String xml) { mGetProtocolInfo = xml; }
  
  public String getProtocolInfo() { return mGetProtocolInfo; }
  
  public void setSearchCapabilities(String xml) { mGetSearchCapabilities = xml; }
  
  public String getSearchCapabilities() { return mGetSearchCapabilities; }
  
  public void setSortCapabilities(String xml) { mGetSortCapabilities = xml; }
  
  public String getSortCapabilities() { return mGetSortCapabilities; }
}
