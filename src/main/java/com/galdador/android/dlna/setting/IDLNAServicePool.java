/*
 * Lazily created process-wide holder for a single IDLNAService binder. DLNASettingActivity sets it
 * on connection and ShareContentSettingActivity reads it; get returns null until set.
 */
package com.galdador.android.dlna.setting;

import com.galdador.android.dlna.services.IDLNAService;

public class IDLNAServicePool {

  private IDLNAService service;
  private static IDLNAServicePool pool = null;
  
  private IDLNAServicePool() {
    
  }
 
  public void set(IDLNAService service) {
    this.service = service;
  }
  
  public IDLNAService get() {
    return service;
  }
  
  
  public static IDLNAServicePool getInstance() {
    
    if (pool == null) {
      
      pool = new IDLNAServicePool();
    }
    
    return pool;
  }
}
