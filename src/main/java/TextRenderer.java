import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-width bitmap font. Glyphs sit in the image in rows of 16 cells, in the order of the
 * font's char set. Spaces and chars outside the set are not drawn.
 */
public final class TextRenderer {

    // Font 1: the HUD digits. Font 2: the main font.
    private static final String DIGITS = "0123456789";
    private static final String LETTERS =
        " !\"%'()*+,-./0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00c1\u00e1\u00c9\u00e9\u00cd\u00ed\u00d3\u00f3"
        + "\u00da\u00fa\u00dd\u00fd\u011a\u011b\u016e\u016f\u010c\u010d\u010e\u010f\u0147\u0148\u0158"
        + "\u0159\u0160\u0161\u0164\u0165\u017d\u017e\u013d\u013e\u0139\u013a\u0154\u0155\u00d4\u00f4";

    private Image font;
    private String charSet;
    private int height;

    public int charWidth, charSpacing, lineGap;

    public TextRenderer() { }

    public final void setFont(int id, Image image) {
        font = image;
        if(id == 1) {
            charSet = DIGITS;
            charWidth = 8;
            height = 10;
            charSpacing = 1;
            lineGap = 0;
        } else {
            charSet = LETTERS;
            charWidth = 6;
            height = 8;
            charSpacing = 1;
            lineGap = 1;
        }
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth(TextLine line) {
        return line.length == 0 ? 0 : line.length * (charWidth + charSpacing) - charSpacing;
    }

    public final void draw(Graphics g, int x, int y, TextLine line) {
        drawChars(g, x, y, line.chars, 0, line.length);
    }

    // Centred on the 128-pixel screen.
    public final void drawCentered(Graphics g, int y, TextLine line) {
        draw(g, (128 - getWidth(line)) >> 1, y, line);
    }

    public final void drawChars(Graphics g, int x, int y, char[] chars, int index, int count) {
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        for(; count-- != 0; x += charWidth + charSpacing) {
            char c = chars[index++];
            int glyph = charSet.indexOf(c);
            if(glyph < 0 || c == ' ') {
                continue;
            }
            // One cell of the glyph grid.
            GameCanvas.drawRegion(font, g, (glyph & 15) * charWidth, (glyph >> 4) * height,
                charWidth, height, x, y);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the text from char `start` on, wrapped at spaces into lines of width w, as many lines
     * as fit in height h. A negative x centres each line in the box from -x. Returns the char
     * where the next page starts, or 0 when the text was shown to the end.
     */
    public final int drawParagraph(Graphics g, int x, int y, int w, int h, TextLine line, int start) {
        int advance = charWidth + charSpacing;
        int perLine = (w + charSpacing) / advance;
        char[] chars = line.chars;
        int end = line.length;
        for(;; h -= height + lineGap, y += height + lineGap) {
            // A line, or the next page, starts past the spaces.
            while(start < end && chars[start] == ' ') {
                start++;
            }
            if(start >= end) {
                return 0;
            }
            if(h < height) {
                return start;
            }
            // The line breaks at the last space that lets it fit, or mid-word when none does.
            int stop = start + perLine;
            if(stop >= end) {
                stop = end;
            } else if(chars[stop] != ' ') {
                int space = stop;
                while(space > start && chars[space] != ' ') {
                    space--;
                }
                if(space > start) {
                    stop = space;
                }
            }
            int lineX = x;
            if(x < 0) {
                lineX = -x + ((w - ((stop - start) * advance - charSpacing)) >> 1);
            }
            drawChars(g, lineX, y, chars, start, stop - start);
            start = stop;
        }
    }
}
