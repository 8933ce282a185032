/*
 * Holds one address string in a serializable bean; it stays null until setAddress is called.
 */
package dranovel.muletest;

import java.io.Serializable;

/**
 * The reply of MultiplierComplex: an address.
 */
public class POJOOutputBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String _stAddress = null;

    public String getAddress() {
        return _stAddress;
    }

    public void setAddress(String stAddress) {
        _stAddress = stAddress;
    }
}
