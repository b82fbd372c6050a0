/*
 * Draws text onto LavaGameCanvas's shared offscreen Graphics from three glyph sheet images, one
 * per size (1 small, 2 medium, anything else large). glyphIndex turns a character into a cell
 * number, and drawText splits that number into a column and row of a sheet ten cells wide.
 * charWidth gives the proportional pen advance for each size. textWidth and drawText both sum
 * those advances, so measured and drawn widths agree.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Each sheet holds fixed-size cells, one glyph per cell, ten cells per row.
     */
    public static Image smallFont;
    public static Image mediumFont;
    public static Image largeFont;

    /**
     * Cell sizes set the clip window and the step into the sheet; the spacing between characters
     * comes from charWidth instead.
     */
    public static int smallCharW = 7, smallCharH = 7;
    public static int mediumCharW = 7, mediumCharH = 9;
    public static int largeCharW = 9, largeCharH = 10;

    static {
        try {
            // A failed load is swallowed, leaving that sheet and any later one null.
            smallFont = Image.createImage("/SmallChars.i");
            mediumFont = Image.createImage("/MediumChars.i");
            largeFont = Image.createImage("/LargeChars.i");
        }
        catch (Exception e) {
        }
    }

    /**
     * Sums charWidth over the string, so "Hi!" at size 1 is 5+3+3 = 11; empty text gives 0.
     */
    public static final int textWidth(String text,int fontSize){
        int ret = 0;

        for(int i = 0; i < text.length(); i++)
            ret += charWidth(text.charAt(i),fontSize);

        return ret;
    }

    public static final void drawText(String text,int x,int y,int fontSize,int alignment){
        int initialX = (alignment == 2) ? x-1 : x;
        int offsetX = initialX, offsetY = 0;
        int startX = initialX, glyph, stride;
        for(int i = 0; i < text.length(); i++)
            offsetX += charWidth(text.charAt(i),fontSize);

        // Alignment 0 starts at x, 1 centres on x, and any other value ends the text at the start
        // point (x-1 for alignment 2). "AB" at size 1 is 10 wide: centred on 88 it starts at 83,
        // and with alignment 2 it starts at 77.
        if(alignment == 0)
            initialX = startX;
        else if (alignment == 1)
            initialX = startX-(offsetX-startX)/2;
        else
            initialX = startX-(offsetX-startX);

        for(int i = 0; i < text.length(); i++){
            glyph = glyphIndex(text.charAt(i));
            stride = charWidth(text.charAt(i),fontSize);
            // The cell number splits into column and row: 'K' is 10, so it sits in column 0, row
            // 1.
            offsetX = glyph%10;
            offsetY = glyph/10;

            if(fontSize == 1){
                // Clip to one cell at the pen, then draw the whole sheet shifted by the cell's
                // offset so only that glyph lands inside the clip.
                LavaGameCanvas.offscreenGraphics.setClip(initialX,y,smallCharW,smallCharH);
                LavaGameCanvas.offscreenGraphics.drawImage(smallFont,initialX-offsetX*smallCharW,y-offsetY*smallCharH,Graphics.LEFT|Graphics.TOP);
            }else if(fontSize == 2){
                LavaGameCanvas.offscreenGraphics.setClip(initialX,y,mediumCharW,mediumCharH);
                LavaGameCanvas.offscreenGraphics.drawImage(mediumFont,initialX-offsetX*mediumCharW,y-offsetY*mediumCharH,Graphics.LEFT|Graphics.TOP);
            }else{
                LavaGameCanvas.offscreenGraphics.setClip(initialX,y,largeCharW,largeCharH);
                LavaGameCanvas.offscreenGraphics.drawImage(largeFont,initialX-offsetX*largeCharW,y-offsetY*largeCharH,Graphics.LEFT|Graphics.TOP);
            }
            // The pen moves by the proportional width, which can be narrower than the cell, e.g. 3
            // for 'i' in a 7-wide cell.
            initialX += stride;
        }
        // Resets the shared clip to a fixed 176 by 220 region so later drawing is not confined to
        // the last glyph cell.
        LavaGameCanvas.offscreenGraphics.setClip(0,0,176,220);
    }

    /**
     * Sizes outside 1 to 3 give 0, and characters not listed take each size's default. Example:
     * 'm' is 7 at sizes 1 and 2 and 9 at size 3.
     */
    public static final int charWidth(char c,int fontSize){
        if(fontSize == 1){
            switch(c){
                case ':':
                case '.':
                case '\'':
                case '!':
                    return 3;
                case '[':
                case ']':
                case ',':
                    return 4;
                case 'I':
                case 'J':
                case '1':
                case 'i':
                case 'j':
                    return 3;
                case 'M':
                case 'W':
                case 'm':
                case 'w':
                case '/':
                case '@':
                case '*':
                case '#':
                    return 7;
                default:
                    return 5;
            }
        }else if(fontSize == 2){
            switch(c){
                case ':':
                case '.':
                case '\'':
                case '!':
                    return 3;
                case '[':
                case ']':
                case ',':
                    return 4;
                case 'I':
                case 'J':
                case '1':
                case 'i':
                case 'j':
                    return 5;
                case 'M':
                case 'W':
                case 'm':
                case 'w':
                case '/':
                case '@':
                case '*':
                case '#':
                    return 7;
                default:
                    return 6;
            }
        }else if(fontSize == 3){
            switch(c){
                case ':':
                case '.':
                case '\'':
                case '!':
                    return 4;
                case '[':
                case ']':
                case ',':
                    return 5;
                case 'I':
                case 'J':
                case '1':
                case 'i':
                case 'j':
                    return 6;
                case 'M':
                case 'W':
                case 'm':
                case 'w':
                case '/':
                case '@':
                case '*':
                case '#':
                    return 9;
                default:
                    return 8;
            }
        }else
            return 0;
    }

    /**
     * Letters map case-insensitively to 0-25, '1'-'9' to 26-34 and '0' to 35. Listed punctuation
     * maps to 36-49, with both quote marks sharing 43, and anything else, space included, maps to
     * 50.
     */
    public static final int glyphIndex(char c){
        if(c >= 'A' && c <= 'Z')
            return c-'A';
        else if(c >= 'a' && c <= 'z')
            return c-'a';
        else if(c >= '1' && c <= '9')
            return c-'1'+26;
        else if(c == '0')
            return 35;
        else if(c == ':')
            return 36;
        else if(c == '-')
            return 37;
        else if(c == '(')
            return 38;
        else if(c == ')')
            return 39;
        else if(c == '.')
            return 40;
        else if(c == '/')
            return 41;
        else if(c == '&')
            return 42;
        else if(c == '\"' || c == '\'')
            return 43;
        else if(c == '@')
            return 44;
        else if(c == '!')
            return 45;
        else if(c == ',')
            return 46;
        else if(c == '?')
            return 47;
        else if(c == '*')
            return 48;
        else if(c == '#')
            return 49;
        else
            return 50;
    }

}
