package com.welrotec.handsetdev.se.core;

/**
 * @brief Exception class related to script parsing 
 * 
 */
public class ESIMPatchScriptException extends Exception {

  /**
   * This is the base of SEMediaException, so one catch covers both kinds.
   */
  public ESIMPatchScriptException(String message) {
    super(message);
  }

  public ESIMPatchScriptException(String message, Exception e) {
    super(message, e);
  }
  
}
