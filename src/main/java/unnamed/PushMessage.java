package unnamed;

import java.util.Vector;

public abstract class PushMessage extends ImageDownloader {
	public static String CONTENT_TYPE = "application/vnd.wv.csp";
	public boolean flagged;
	public Vector keys = new Vector(5);
	public String name;
	public String type;
	public Vector values = new Vector(5);

	public abstract String getBody();

	public abstract String getTypeCode();

	public PushMessage(String key, short id)
	{
	}

	public final String getStatus()
	{
		// ST holds either a plain status string or a vector whose first element is the status.
		Object value = this.getValue("ST");

		if (value instanceof String)
		{
			return (String)value;	
		}
		else if (value instanceof Vector)
		{
			return (String)((Vector)value).elementAt(0);
		}
		return null;
	}

	public final String getStatusDetail()
	{
		Object value = this.getValue("ST");

		if (value instanceof Vector)	
		{
			Vector v = (Vector)value;
			if (v.size() > 1)
			{
				// The second element must itself be a vector; the detail is its first element.
				return (String)((Vector)v.elementAt(1)).elementAt(0);
			}
		}
		return null;
	}

	/**
	 * Keys and values are parallel vectors sharing one index. putValue never replaces a key, so a
	 * repeated key returns its first value.
	 */
	public final Object getValue(String key)
	{
		int index = this.keys.indexOf(key);

		if (index != -1)
		{
			return this.values.elementAt(index);
		}
		return null;
	}

	public final void putValue(String key, Object value)
	{
		this.keys.addElement(key);
		this.values.addElement(value);
	}

	public final boolean isKnownType(boolean details)
	{
		boolean known = true;
		// The type must be set beforehand. DI counts as known only when details is true.
		if ((!this.type.equals("PN")) &&
		(!this.type.equals("NM")) &&
		((!details) || (!this.type.equals("DI"))) &&
		(!this.type.equals("IU")) &&
		(!this.type.equals("GG")) &&
		(!this.type.equals("RI")) &&
		(!this.type.equals("IR")) &&
		(!this.type.equals("PO")) &&
		(!this.type.equals("PR")) &&
		(!this.type.equals("UL")))
		{
			known = false;
		}

		return known;
	}
	
	public abstract PushMessage copy();

	public static final PushMessage parse(byte[] value) {
		// Null or empty input yields null. A leading byte of 3 selects the binary form, and any
		// other first byte also ends in null.
		if ((value != null) && (value.length != 0)) {
			if (value[0] == 3) {
				return new BinaryPushMessage(value, 0);
			}
			String text = UiUtils.decodeBytes(value);
			if (text.length() >= 3) {
				text.substring(0,3).toUpperCase();
			}
		}
		return null;
	}
}
