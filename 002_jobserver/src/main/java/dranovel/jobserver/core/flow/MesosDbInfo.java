/*
 * Carries a URL string and an accept-offers flag as a serializable pair that only the constructor
 * sets and that is then read through its two getters.
 */
package dranovel.jobserver.core.flow;

import java.io.Serializable;

public class MesosDbInfo implements Serializable
{
  private String _stMesosURL = null;
  private boolean _bAcceptOffers = false;
  
  public MesosDbInfo(String stMesosURL, boolean bAcceptOffers)
  {
    _stMesosURL = stMesosURL;
    _bAcceptOffers = bAcceptOffers;
  }
  
  public String getMesosURL()
  {
    return (_stMesosURL);
  }

  public boolean isAcceptOffers()
  {
    return (_bAcceptOffers);
  }
}
