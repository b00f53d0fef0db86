/*
 * Stand-in helper (not phone code): one element of a Wireless Village CSP message (WV-CSP 1.2) as the
 * stand-in IMPS/CSP server and OtherUser see it, with WBXML 1.3 read/write through kxml2 2.3.0
 * (org.kxml2.wap.WbxmlParser / WbxmlSerializer with the org.kxml2.wap.wv.WV tag tables).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.wv.WV;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class CspNode {
    public final String name;
    public String text;
    /** Written as WBXML OPAQUE (big-endian number), as the client writes integers. */
    public boolean opaque;
    public final List<CspNode> children = new ArrayList<>();

    public CspNode(String name) {
        this.name = name;
    }

    public CspNode(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /** Adds and returns a new child element. */
    public CspNode add(String childName) {
        CspNode n = new CspNode(childName);
        children.add(n);
        return n;
    }

    /** Adds a child element holding text (nothing is added for null text); returns this. */
    public CspNode add(String childName, String childText) {
        if (childText != null) {
            children.add(new CspNode(childName, childText));
        }
        return this;
    }

    /** Adds a child element holding an integer written as OPAQUE; returns this. */
    public CspNode addInt(String childName, long value) {
        CspNode n = new CspNode(childName, Long.toString(value));
        n.opaque = true;
        children.add(n);
        return this;
    }

    public CspNode add(CspNode child) {
        children.add(child);
        return this;
    }

    /** First child with this name, or null. */
    public CspNode child(String childName) {
        for (CspNode c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    /** All children with this name. */
    public List<CspNode> all(String childName) {
        List<CspNode> out = new ArrayList<>();
        for (CspNode c : children) {
            if (c.name.equals(childName)) {
                out.add(c);
            }
        }
        return out;
    }

    /** Follows a path of child names ("Result/Code"); null when a step is missing. */
    public CspNode find(String path) {
        CspNode n = this;
        for (String step : path.split("/")) {
            n = n.child(step);
            if (n == null) {
                return null;
            }
        }
        return n;
    }

    /** Text at a path ("" = this element), or null. */
    public String text(String path) {
        CspNode n = path.isEmpty() ? this : find(path);
        return n == null ? null : n.text;
    }

    /** Every element with this name anywhere below (depth first). */
    public List<CspNode> deep(String elementName) {
        List<CspNode> out = new ArrayList<>();
        for (CspNode c : children) {
            if (c.name.equals(elementName)) {
                out.add(c);
            }
            out.addAll(c.deep(elementName));
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        print(sb, "");
        return sb.toString();
    }

    private void print(StringBuilder sb, String indent) {
        sb.append(indent).append('<').append(name).append('>');
        if (text != null) {
            sb.append(text.length() > 80 ? text.substring(0, 80) + "..." : text);
        }
        if (!children.isEmpty()) {
            sb.append('\n');
            for (CspNode c : children) {
                c.print(sb, indent + "  ");
            }
            sb.append(indent);
        }
        sb.append("</").append(name).append(">\n");
    }

    // ---- WBXML ----

    private static final String[][] PAGES = {
        WV.tagTablePage0, WV.tagTablePage1, WV.tagTablePage2, WV.tagTablePage3, WV.tagTablePage4,
        WV.tagTablePage5, WV.tagTablePage6, WV.tagTablePage7, WV.tagTablePage8, WV.tagTablePage9,
        WV.tagTablePageA };

    /** WBXML 1.3 (first byte 3), UTF-8, WV tag tables. */
    public byte[] toWbxml() {
        try {
            WbxmlSerializer s = new WbxmlSerializer();
            for (int p = 0; p < PAGES.length; p++) {
                s.setTagTable(p, PAGES[p]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.setOutput(out, "UTF-8");
            s.startDocument("UTF-8", null);
            write(s, this);
            s.endDocument();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(WbxmlSerializer s, CspNode n) throws IOException {
        s.startTag(null, n.name);
        if (n.opaque) {
            s.writeWapExtension(0xC3, new java.math.BigInteger(n.text).toByteArray());
        } else if (n.text != null && !n.text.isEmpty()) {
            s.text(n.text);
        }
        for (CspNode c : n.children) {
            write(s, c);
        }
        s.endTag(null, n.name);
    }

    /** Decodes a WBXML document into its root element (attributes such as xmlns are dropped). */
    public static CspNode fromWbxml(byte[] data) throws IOException {
        try {
            WbxmlParser p = WV.createParser();
            p.setInput(new ByteArrayInputStream(data), null);
            List<CspNode> stack = new ArrayList<>();
            CspNode root = null;
            // nextToken(), not next(): next() drops WBXML OPAQUE data, which the client uses for integers
            for (int ev = p.nextToken(); ev != XmlPullParser.END_DOCUMENT; ev = p.nextToken()) {
                String t = null;
                if (ev == XmlPullParser.START_TAG) {
                    CspNode n = new CspNode(p.getName());
                    if (stack.isEmpty()) {
                        root = n;
                    } else {
                        stack.get(stack.size() - 1).add(n);
                    }
                    stack.add(n);
                } else if (ev == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                } else if (ev == WbxmlParser.WAP_EXTENSION && p.getWapExtensionData() instanceof byte[]) {
                    // OPAQUE integer: big-endian unsigned bytes
                    t = new java.math.BigInteger(1, (byte[]) p.getWapExtensionData()).toString();
                } else if (ev == XmlPullParser.TEXT || ev == XmlPullParser.CDSECT || ev == XmlPullParser.ENTITY_REF
                        || ev == XmlPullParser.IGNORABLE_WHITESPACE) {
                    t = p.getText();
                }
                if (t != null && !stack.isEmpty()) {
                    CspNode top = stack.get(stack.size() - 1);
                    top.text = top.text == null ? t : top.text + t;
                }
            }
            if (root == null) {
                throw new IOException("no element");
            }
            return root;
        } catch (XmlPullParserException e) {
            throw new IOException("bad WBXML: " + e.getMessage(), e);
        }
    }
}
