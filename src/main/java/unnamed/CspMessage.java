/*
 * Holds a message as parallel key and value vectors and reads its status from the "ST" entry,
 * which may be a single string or nested vectors. parse turns raw bytes into a concrete message;
 * only data whose first byte is 3 gives a result, built as a BinaryCspMessage.
 */
package unnamed;

import java.util.Vector;

public abstract class CspMessage extends ImageLoader {

    public static String contentType = "application/vnd.wv.csp";
    
	/**
	 * Entries in keys and values are matched by index. put appends even for a repeated key, so get
	 * returns the value stored first.
	 */
	public Vector keys;
    public Vector values;
    public boolean flagged;
    public String  code;
    public String  text;

    public CspMessage(String code, short id) {
        keys = new Vector(5);
        values = new Vector(5);
    }

    public final void put(String key, Object value) {
        keys.addElement(key);
        values.addElement(value);
    }

    public final Object get(String key) {
        int idx = keys.indexOf(key);
        if(idx != -1) return values.elementAt(idx);
        else return null;
    }

    /**
     * Expects ST to be a vector whose second element is itself a vector; the first string of that
     * inner vector is returned.
     */
    public final String getSecondaryStatus() {
        Object status = get("ST");
        if(status instanceof Vector && ((Vector)status).size() > 1)
        {
            return (String)((Vector)((Vector)status).elementAt(1)).elementAt(0);
        }
        else return null;
    }

    /**
     * A string ST is returned as it is, a vector ST gives its first element cast to String, and
     * any other value gives null.
     */
    public final String getStatus() {
        Object status = get("ST");
        if(!(status instanceof String))
        {
            if(status instanceof Vector)
                return (String)((Vector)status).elementAt(0);
            else return null;
        } else {
            return (String)status;
        }
    }

    public abstract String getType();
    
    public abstract String getId();

    public abstract CspMessage copy();
    
    /**
     * code must be non-null. "DI" is accepted only when allowDi is true, while the other nine
     * codes are accepted either way.
     */
    public final boolean isValidCode(boolean allowDi) {
        return code.equals("PN") || code.equals("NM") || (allowDi && code.equals("DI")) || code.equals("IU")
                || code.equals("GG") || code.equals("RI") || code.equals("IR")
                || code.equals("PO") || code.equals("PR") || code.equals("UL");
    }

    public static final CspMessage parse(byte data[]) {
        if(data == null || data.length == 0) {
            return null;
        }
        if(data[0] == 3) {
            return new BinaryCspMessage(data, 0);
        }
        String decoded = GraphicsUtil.decodeString(data);
        if(decoded.length() >= 3) {
            decoded.substring(0, 3).toUpperCase();
        }
        return null;
    }

}
