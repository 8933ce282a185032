/*
 * STAND-IN for the licence signature of the product (Muftah checks a key by comparing it with
 * ihsib(), the key as the maker would sign it from its other nine fields). The maker's signing
 * method is secret and is not part of this project, so this stand-in never accepts a key: the
 * text it returns carries no signature but a line break in the signature's place, and a key is
 * read from its file as one line, so no key can ever equal it. The product therefore runs as an
 * installation without a valid licence. No key is made here or anywhere else.
 */
package dranovel.jobserver.util;

public class Ruksaw
{
    /** Stands where the signature field would be; a one-line key never contains it. */
    private static final String NO_SIGNATURE = "\n";

    private final String[] _arFields;

    public Ruksaw(String stShirika, String stRukamComp, String stBithaIsim, String stBithaMudal,
                  String stHajim, String stCpuSize, String stTarikk, String stDbSupport, String stLicenseType)
    {
        _arFields = new String[] { stShirika, stRukamComp, NO_SIGNATURE, stBithaIsim, stBithaMudal,
                                   stHajim, stCpuSize, stTarikk, stDbSupport, stLicenseType };
    }

    /**
     * The key these fields would make, with no signature in it (see the note at the top): it can
     * never equal a key read from the key file.
     */
    public String ihsib()
    {
        return String.join("&", _arFields);
    }
}
