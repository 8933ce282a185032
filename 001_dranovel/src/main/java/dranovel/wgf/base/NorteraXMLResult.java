package dranovel.wgf.base;

/**
 * The sections of a weblet's nortera.xml: the doctype line, the head content and the body content
 * of its host page; each is null when the file has no such section.
 */
public class NorteraXMLResult {

    private final String _stDoctype;
    private final String _stHead;
    private final String _stBody;

    public NorteraXMLResult(String stDoctype, String stHead, String stBody) {
        _stDoctype = stDoctype;
        _stHead = stHead;
        _stBody = stBody;
    }

    public String getDoctype() {
        return _stDoctype;
    }

    public String getHead() {
        return _stHead;
    }

    public String getBody() {
        return _stBody;
    }
}
