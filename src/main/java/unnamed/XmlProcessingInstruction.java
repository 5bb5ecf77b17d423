package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Content;
import org.jdom2.IllegalDataException;
import org.jdom2.IllegalTargetException;
import org.jdom2.Parent;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Verifier;
import org.jdom2.output.XMLOutputter;

/**
 * In-memory representation of an XML processing instruction.
 *
 * <p>
 * A processing instruction contains two parts, the PI target and the PI data.
 * In most cases, the data is a set of pseudo-attributes that applications will
 * use to decide how to handle the PI.
 */
public class XmlProcessingInstruction extends Content {
    private static final long serialVersionUID = 200L;

    protected String target;
    protected String rawData;
    /**
     * Not serialized. setData() and clone() always rebuild it from rawData.
     */
    public transient Map pseudoAttributes = null;

    /**
     * Returns start and stop indexes of the first quoted value, quotes excluded, or null if it
     * never closes. Example: input ` "abc"` gives {2, 5}.
     */
    public static int[] findQuotedValueRange(final String input) {
        int[] ret = null;
        boolean quoteFound = false;
        char openQuote = '"';
        int start = 0;
        int stop = 0;

        for (int i = 0; i < input.length(); i++) {
            final char ch = input.charAt(i);

            if ((ch == '"') || (ch == '\'')) {
                if (!quoteFound) {
                    quoteFound = true;
                    openQuote = ch;
                    start = i + 1;
                } else {
                    // A quote of the other kind inside a value is kept as data, so 'a"b' yields
                    // a"b.
                    if (openQuote == ch) {
                        stop = i;
                        ret = new int[]{start, stop};
                        break;
                    }
                }
            }
        }

        return (ret);
    }

    public XmlProcessingInstruction(String target, String data) {
        super(Content.CType.ProcessingInstruction);

        // The target is checked first, so if both arguments are invalid the exception is
        // IllegalTargetException.
        setTarget(target);
        setData(data);
    }

    /**
     * This will return the <code>XmlProcessingInstruction</code> data
     *
     * @return <code>String</code> value of the <code>XmlProcessingInstruction</code>
     */
    @Override
    public String getValue() {
        return rawData;
    }

    @Override
    public XmlProcessingInstruction clone() {
        final XmlProcessingInstruction pi = (XmlProcessingInstruction) super.clone();

        // Re-parsed from rawData, so the copy gets a freshly built map of its own.
        pi.pseudoAttributes = parsePseudoAttributes(rawData);

        return (pi);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        pseudoAttributes = parsePseudoAttributes(rawData);
    }

    /**
     * This returns the data for the processing instruction.
     *
     * @return <code>String</code> data for PI.
     */
    public String getData() {
        return rawData;
    }

    /**
     * This returns the value associated with a PI pseudo-attribute.
     * <p>
     * <b>NOTE</b>: This value will be <code>null</code> if the attribute does not exist,
     * or empty if the attribute is blank.
     *
     * @param name <code>String</code> name of pseudo-attribute being requested.
     * @return <code>String</code> value for requested attribute name
     */
    public String getPseudoAttribute(String name) {
        // Returns null for an absent name and an empty string for a blank value such as a="".
        return ((String) pseudoAttributes.get(name));
    }

    /**
     * This returns the target for the processing instruction.
     *
     * @return <code>String</code> target for PI.
     */
    public String getTarget() {
        return target;
    }

    /**
     * Example: href="a.css" type='text/css' maps href to a.css and type to text/css. LinkedHashMap
     * keeps source order, and a repeated key keeps its first position but takes the last value.
     */
    public final Map parsePseudoAttributes(final String fulldata) {
        final Map data = new LinkedHashMap();
        String working = fulldata.trim();

        while (!working.trim().equals("")) {
            String key = "";
            String value = "";

            char lastchar = working.charAt(0);
            int laststart = 0;
            int i = 1;

            for (; i < working.length(); i++) {
                final char ch = working.charAt(i);

                if (ch == '=') {
                    key = working.substring(laststart, i).trim();

                    /* grab the quoted value */
                    final int[] range = findQuotedValueRange(working.substring(i + 1));

                    if (range == null) {
                        // One unterminated value discards every attribute, including those already
                        // parsed.
                        return Collections.emptyMap();
                    }

                    value = working.substring(i + 1 + range[0],
                            i + 1 + range[1]);
                    // Leaves i on the closing quote. The next pass skips it, because a key only
                    // starts after whitespace.
                    i = i + range[1] + 1;
                    break;
                } else if (Character.isWhitespace(lastchar)) {
                    if (!Character.isWhitespace(ch)) {
                        laststart = i;
                    }
                }

                lastchar = ch;
            }

            working = working.substring(i);

            // Trailing text with no '=' leaves key empty and is dropped.
            if (key.length() > 0)
                data.put(key, value);
        }

        return data;
    }

    /**
     * This sets the "raw" string data for the PI.  This should generally contain
     * pseudo-attribute content, but is not enforced.
     *
     * @param data <code>String</code> data for this PI.
     * @return <code>XmlProcessingInstruction</code> - this PI modified.
     */
    public XmlProcessingInstruction setData(final String data) {
        // Validation runs before any field changes, so rejected data leaves rawData and
        // pseudoAttributes as they were.
        final String reason = Verifier.checkProcessingInstructionData(data);

        if (reason != null) {
            throw new IllegalDataException("The data \"" + data + "\" is not legal for a JDOM processing instruction: " + reason + ".");
        }

        rawData = data;
        pseudoAttributes = parsePseudoAttributes(data);

        return (this);
    }

    @Override
    public XmlProcessingInstruction setParent(Parent parent) {
        return ((XmlProcessingInstruction) super.setParent(parent));
    }

    /**
     * This sets the target of the PI.
     *
     * @param target <code>String</code> target of this PI.
     * @return <code>XmlProcessingInstruction</code> - this PI modified.
     */
    public XmlProcessingInstruction setTarget(String target) {
        final String reason = Verifier.checkProcessingInstructionTarget(target);

        if (reason != null) {
            throw new IllegalTargetException("The target \"" + target + "\" is not legal for JDOM/XML Processing Instructions: " + reason + ".");
        }

        this.target = target;

        return (this);
    }

    /**
     * This will return a <code>String</code> representation of the
     * <code>XmlProcessingInstruction</code>, suitable for
     * debugging.  If the XML document itself is needed, then the
     * {@link XMLOutputter} class should be used.
     *
     * @return <code>String</code> - information about the PI
     */
    @Override
    public String toString() {
        return ("[ProcessingInstruction: " + new XMLOutputter().outputString(new ProcessingInstruction(target, rawData)) + "]");
    }
}
