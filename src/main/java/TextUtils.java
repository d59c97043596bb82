/*
 * Static helpers for drawing and reading text. drawOutlinedString draws text with a one-pixel
 * outline using whatever font the Graphics has. readTextResource reads a whole resource and
 * decodes it, returning null on failure. drawSlashPattern hatches a rectangle, then restores the
 * clip and translation. splitLines cuts text at line feeds, then cuts again by pixel width for the
 * Font it is given, which hides the static field of the same name.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text drawing and loading helpers
public final class TextUtils 
{
    // Font for text rendering
    public static Font font;
    
    static
    {
        // MenuList.font reads this field, so it depends on this initializer having run first.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    
    /**
     * anchor indexes textAnchors, so only 0 to 2 are valid and any other value throws. Index 0
     * passes anchor 0, which MIDP treats as TOP | LEFT.
     */
    public static final void drawOutlinedString(Graphics g, String text, int x, int y, 
                                                int outlineColor, int fillColor, int anchor)
    {
        int[] textAnchors = {
            0, 
            Graphics.TOP | Graphics.HCENTER, 
            Graphics.TOP | Graphics.RIGHT
        };

        // Draw outline
        g.setColor(outlineColor);
        // Four copies, each shifted one pixel left, right, up or down, form the outline.
        g.drawSubstring(text, 0, text.length(), x - 1, y, textAnchors[anchor]);
        g.drawSubstring(text, 0, text.length(), x + 1, y, textAnchors[anchor]);
        g.drawSubstring(text, 0, text.length(), x, y - 1, textAnchors[anchor]);
        g.drawSubstring(text, 0, text.length(), x, y + 1, textAnchors[anchor]);
        
        // Draw main text
        g.setColor(fillColor);
        // The fill is drawn last so it covers the middle of the outline copies.
        g.drawSubstring(text, 0, text.length(), x, y, textAnchors[anchor]);
    }

    
    // Read text data file
    public static final String readTextResource(String fileName, String encoding)
    {
        // Returns null on any failure. A missing resource gives a null stream, and the
        // NullPointerException from read is caught. An unknown encoding is caught the same way.
        // The lookup goes through String's Class, so a name without a leading slash is resolved
        // against that class's package.
        String text = null;
        InputStream is = null;
        try
        {
            is = "".getClass().getResourceAsStream(fileName);
            // The stream is read to its end, since available() and one read may give less.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for(int n = is.read(buffer); n != -1; n = is.read(buffer))
            {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            // A null encoding falls back to the platform default charset.
            text = encoding != null ? new String(data, encoding) : new String(data);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Runs on success and on failure; an error while closing is only printed.
            try
            {
                if(is != null)
                {
                    is.close();
                }
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        return text;
    }
    
    // Draws diagonal hatching lines over a width x height area at x, y, and restores the clip
    public static final void drawSlashPattern(Graphics g, int x, int y, int width, int height, int color)
    {
        // The clip is saved before the translate, so it can be restored in the original
        // coordinates once the translation is undone.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.translate(x, y);
        // Draws lines spaced two pixels apart across the top-left and bottom-right corners. For
        // width 10, i runs from 5 down to 1, giving offsets 10, 8, 6, 4 and 2.
        for(int i = width / 2; i > 0; i--)
        {
            g.drawLine(i << 1, 0, 0, i << 1);
            g.drawLine(width - (i << 1), height, width, height - (i << 1));
        }
        // Fills the band between the corners when the sides differ. For width 10 and height 30,
        // this draws 10 more lines.
        for(int i = Math.abs(height - width) / 2; i > 0; i--)
        {
            g.drawLine(width, i << 1, 0, (i << 1) + width);
        }
        g.translate(-x, -y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    // Text wrapping algorithm
    public static final String[] splitLines(String text, int maxWidth, Font font)
    {
        // Returns null if an exception is raised while splitting. Blank input lines add no entry.
        String[] lines = null;
        boolean stopped = false;
        Vector v = new Vector();
        int start = 0;
        int lineCount = 0;
        int textLength = text.length();
        
        try
        {
            for(int i = 0; i < text.length(); i++)
            {
                // Handle carriage return; one that ends the text is left to the end-of-text check
                if(text.charAt(i) == 0x0D && i < textLength - 1)
                {
                    // A carriage return that is not the last character is skipped, so a CR LF pair
                    // is handled at the LF.
                    i++;
                }
                
                // Process line at newline or end of text
                if(text.charAt(i) == 0x0A || i == textLength - 1)
                {
                    // Only one leading space is dropped.
                    if(text.charAt(start) == 0x20)
                    {
                        start++;
                    }
                    
                    // Skip byte-order mark
                    lineCount++;
                    if(lineCount == 1 && text.charAt(0) == 0xfeff)
                    {
                        start++;
                    }
                    
                    // Extract line, without the line break and a carriage return before it
                    int end = text.charAt(i) == 0x0A ? i : i + 1;
                    // Drops a carriage return at the end of the line, which happens when CR is the
                    // last character of the text.
                    if(end > start && text.charAt(end - 1) == 0x0D)
                    {
                        end--;
                    }
                    String line = text.substring(start, end);
                    start = i + 1;
                    int lineLen = line.length();
                    
                    // Split line to fit width
                    while(!stopped)
                    {
                        // An empty line, or the rest after the last piece, ends the width loop.
                        if(line.equals(""))
                        {
                            stopped = true;
                        }
                        else
                        {
                            int width = font.substringWidth(line, 0, lineLen);
                            if(width > maxWidth)
                            {
                                // The excess is turned into a count of reference-glyph widths to
                                // drop. For example, width 130, maxWidth 100 and glyph width 12
                                // give 30 / 12 = 2 characters. When the count is zero, one
                                // character is dropped instead. Then the prefix is measured again.
                                int diff = width - maxWidth;
                                int charWidth = font.stringWidth("\u5BBD"); // Use width of CJK char as reference
                                int charCount = diff / charWidth;
                                if(charCount > 0)
                                {
                                    lineLen -= charCount;
                                }
                                else
                                {
                                    lineLen--;
                                }
                            }
                            else
                            {
                                // The fitting prefix becomes a line, and the rest is measured
                                // again at its full length.
                                v.addElement(line.substring(0, lineLen));
                                line = line.substring(lineLen, line.length());
                                lineLen = line.length();
                            }
                        }
                    }
                    // Resets the flag for the next input line.
                    stopped = false;
                }
            }
            
            // Convert vector to string array
            lines = new String[v.size()];
            for(int i = 0; i < lines.length; i++)
            {
                lines[i] = (String)v.elementAt(i);
            }
        }
        catch(Exception ex)
        {
            System.out.println("Load_cutMoreLines error.........." + ex);
        }
        
        return lines;
    }
}
