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
        CspNode child = new CspNode(childName);
        children.add(child);
        return child;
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
        CspNode child = new CspNode(childName, Long.toString(value));
        child.opaque = true;
        children.add(child);
        return this;
    }

    public CspNode add(CspNode child) {
        children.add(child);
        return this;
    }

    /** First child with this name, or null. */
    public CspNode child(String childName) {
        for (CspNode child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /** All children with this name. */
    public List<CspNode> all(String childName) {
        List<CspNode> out = new ArrayList<>();
        for (CspNode child : children) {
            if (child.name.equals(childName)) {
                out.add(child);
            }
        }
        return out;
    }

    /** Follows a path of child names ("Result/Code"); null when a step is missing. */
    public CspNode find(String path) {
        CspNode node = this;
        for (String step : path.split("/")) {
            node = node.child(step);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /** Text at a path ("" = this element), or null. */
    public String text(String path) {
        CspNode node = path.isEmpty() ? this : find(path);
        return node == null ? null : node.text;
    }

    /** Every element with this name anywhere below (depth first). */
    public List<CspNode> deep(String elementName) {
        List<CspNode> out = new ArrayList<>();
        for (CspNode child : children) {
            if (child.name.equals(elementName)) {
                out.add(child);
            }
            out.addAll(child.deep(elementName));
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
            for (CspNode child : children) {
                child.print(sb, indent + "  ");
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
            WbxmlSerializer serializer = new WbxmlSerializer();
            for (int page = 0; page < PAGES.length; page++) {
                serializer.setTagTable(page, PAGES[page]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", null);
            write(serializer, this);
            serializer.endDocument();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(WbxmlSerializer serializer, CspNode node) throws IOException {
        serializer.startTag(null, node.name);
        if (node.opaque) {
            serializer.writeWapExtension(0xC3, new java.math.BigInteger(node.text).toByteArray());
        } else if (node.text != null && !node.text.isEmpty()) {
            serializer.text(node.text);
        }
        for (CspNode child : node.children) {
            write(serializer, child);
        }
        serializer.endTag(null, node.name);
    }

    /** Decodes a WBXML document into its root element (attributes such as xmlns are dropped). */
    public static CspNode fromWbxml(byte[] data) throws IOException {
        try {
            WbxmlParser parser = WV.createParser();
            parser.setInput(new ByteArrayInputStream(data), null);
            List<CspNode> stack = new ArrayList<>();
            CspNode root = null;
            // nextToken(), not next(): next() drops WBXML OPAQUE data, which the client uses for integers
            for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
                String chunk = null;
                if (event == XmlPullParser.START_TAG) {
                    CspNode node = new CspNode(parser.getName());
                    if (stack.isEmpty()) {
                        root = node;
                    } else {
                        stack.get(stack.size() - 1).add(node);
                    }
                    stack.add(node);
                } else if (event == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                } else if (event == WbxmlParser.WAP_EXTENSION && parser.getWapExtensionData() instanceof byte[]) {
                    // OPAQUE integer: big-endian unsigned bytes
                    chunk = new java.math.BigInteger(1, (byte[]) parser.getWapExtensionData()).toString();
                } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF
                        || event == XmlPullParser.IGNORABLE_WHITESPACE) {
                    chunk = parser.getText();
                }
                if (chunk != null && !stack.isEmpty()) {
                    CspNode top = stack.get(stack.size() - 1);
                    top.text = top.text == null ? chunk : top.text + chunk;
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
