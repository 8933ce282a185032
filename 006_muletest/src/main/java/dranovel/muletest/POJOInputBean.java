package dranovel.muletest;

import java.io.Serializable;

/**
 * The payload MultiplierComplex takes: the component casts to it and logs it, nothing more.
 */
public class POJOInputBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
