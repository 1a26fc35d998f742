import java.io.DataInputStream;
import java.io.IOException;

/**
 * A line of chars that grows as needed. In source text a backslash and '0' before a letter mark
 * the letter with a caron, so "\\0Ce\\0stina" holds the letters of Čeština.
 */
public final class TextLine {

    // Letters that take a caron, and the same letters with it.
    private static final String PLAIN = "CcDdEeNnRrSsTtZzLl";
    private static final String CARON =
        "\u010c\u010d\u010e\u010f\u011a\u011b\u0147\u0148\u0158\u0159\u0160\u0161\u0164\u0165\u017d\u017e\u013d\u013e";

    public char[] chars;
    public int length;

    public TextLine(int capacity) {
        chars = new char[capacity];
    }

    public TextLine(String text) {
        this(text.length());
        appendMarked(text);
    }

    /**
     * Reads one entry of a /Txt resource, a writeUTF string. With marks set, carons are taken from
     * the backslash marks.
     */
    public TextLine(DataInputStream dis, boolean marks) throws IOException {
        this(0);
        String text = dis.readUTF();
        if(marks) {
            appendMarked(text);
        } else {
            appendString(text);
        }
    }

    private void appendMarked(String text) {
        int n = text.length();
        for(int i = 0; i < n; i++) {
            char c = text.charAt(i);
            // A backslash and '0' put a caron on the letter after them.
            if(c == '\\' && i + 2 < n && text.charAt(i + 1) == '0') {
                c = text.charAt(i += 2);
                int k = PLAIN.indexOf(c);
                if(k >= 0) {
                    c = CARON.charAt(k);
                }
            }
            appendChar(c);
        }
    }

    private void ensure(int size) {
        if(size > chars.length) {
            char[] grown = new char[size + 8];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public final void setLength(int newLength) {
        ensure(newLength);
        length = newLength;
    }

    public final void set(TextLine other) {
        length = 0;
        appendChars(other.chars, 0, 0, other.length);
    }

    public final void setNumber(int value) {
        length = 0;
        appendNumber(value);
    }

    public final void setPadded(int value, int places) {
        length = 0;
        appendPadded(value, places);
    }

    public final void appendNumber(int value) {
        appendPadded(value, 1);
    }

    /**
     * Appends the value with leading zeros to at least `places` digits. For example 2500 with 5
     * places gives 02500.
     */
    public final void appendPadded(int value, int places) {
        if(value < 0) {
            appendChar('-');
            value = -value;
        }
        int digits = 1;
        for(int v = value; v >= 10; v /= 10) {
            digits++;
        }
        if(digits < places) {
            digits = places;
        }
        ensure(length + digits);
        for(int i = length + digits; i-- != length; value /= 10) {
            chars[i] = (char)('0' + value % 10);
        }
        length += digits;
    }

    public final void appendChar(char c) {
        ensure(length + 1);
        chars[length++] = c;
    }

    public final void appendString(String text) {
        int n = text.length();
        ensure(length + n);
        text.getChars(0, n, chars, length);
        length += n;
    }

    /**
     * Copies `count` chars from src[from] to position `at`, and the line then ends after them.
     */
    public final void appendChars(char[] src, int at, int from, int count) {
        ensure(at + count);
        System.arraycopy(src, from, chars, at, count);
        length = at + count;
    }
}
