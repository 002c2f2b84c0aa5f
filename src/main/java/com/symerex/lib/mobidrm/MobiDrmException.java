package com.symerex.lib.mobidrm;

/**
 * A failure code from the MobiDRM player engine (an MK_E_* code or a player error extra). The code
 * is the message, and getCode gives it in decimal for the ERROR event.
 */
public class MobiDrmException
  extends Exception
{
  private final long code;
  
  public MobiDrmException(long code)
  {
    super(String.valueOf(code));
    this.code = code;
  }
  
  public String getCode()
  {
    return String.valueOf(this.code);
  }
}
