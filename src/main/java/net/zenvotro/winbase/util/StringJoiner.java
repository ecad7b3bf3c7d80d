/*
 * Concatenates any values into one StringBuffer with no separator. A null becomes the text null, a
 * Throwable becomes its full stack trace, and anything else becomes its toString.
 */
package net.zenvotro.winbase.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringJoiner {

    private String nullText = "null";

    private StringBuffer buffer;

    public StringJoiner() {
        buffer = new StringBuffer(32);
    }

    public StringJoiner(int expectLength) {
        buffer = new StringBuffer(expectLength);
    }

    private String toText(Object o) {
        if (o == null) {
            return (nullText == null) ? "" : nullText;
        }
        if (o instanceof Throwable) {
            Throwable e = (Throwable) o;
            StringWriter sw = new StringWriter(128);
            e.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
        if (o instanceof String) {
            return (String) o;
        }
        return o.toString();
    }

    public static String join(Object... args) {
        StringJoiner joiner = new StringJoiner();
        joiner.append(args);
        return joiner.toString();
    }

    public int length() {
        return buffer.length();
    }

    /**
     * Truncates, or pads with null chars when longer, as StringBuffer.setLength does; setLength(0)
     * lets a joiner be reused.
     */
    public void setLength(int newLength) {
        buffer.setLength(newLength);
    }

    /**
     * Capacity grows once up front by a guess of 8 chars per argument plus 8, and longer texts let
     * the buffer grow further; e.g. join("a", null, 3) gives anull3.
     */
    public StringJoiner append(Object... args) {
        if (args.length > 0) {
            buffer.ensureCapacity(buffer.length() + args.length * 8 + 8);
            for (Object obj : args) {
                buffer.append(toText(obj));
            }
        }
        return this;
    }

    public boolean isEmpty() {
        return length() == 0;
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
