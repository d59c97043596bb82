/*
 * Calls static methods of the game's TextUtils class by reflection. It takes the first public
 * method with the given name, so overloads are not told apart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextUtilsTest extends GameHarness {
    private Object call(String name, Object... args) throws Exception {
        for (Method m : gameClass("TextUtils").getMethods())
            if (m.getName().equals(name)) return m.invoke(null, args);
        throw new IllegalArgumentException(name);
    }

    @Test
    public void linesEndAtBareLineFeedsAndBlankLinesAddNone() throws Exception {
        Object font = get(gameClass("TextUtils"), "font");
        // Lines break at each bare line feed; the blank line and the trailing line feed add no
        // entries.
        assertArrayEquals(new String[] {"第一行", "第二行"}, (String[]) call("splitLines", "第一行\n\n第二行\n", 220, font));
    }

    @Test
    public void hatchingIsDrawnAtItsPositionAndTheClipIsKept() throws Exception {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(0x000000);
        // The mark must land at (22,20) while (2,0) stays white, and afterwards the clip must
        // still cover the whole 40x40 image.
        call("drawSlashPattern", g, 20, 20, 10, 10, 1);
        int[] rgb = new int[40 * 40];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
        assertEquals(0xffffff, rgb[2] & 0xffffff);
        assertEquals(0x000000, rgb[20 * 40 + 22] & 0xffffff);
        assertEquals(40, g.getClipWidth());
        assertEquals(40, g.getClipHeight());
    }
}
