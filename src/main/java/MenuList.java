import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Scrollable list of text lines drawn centered on the screen
public final class MenuList
{
    // Menu data
    public static String[] items = null;
    
    // Display settings
    public static int pageSize;
    public static int itemHeight = 25;
    
    // Current position
    private static int scrollOffset;
    private static int selectedIndex;
    
    // Input handling
    private static int scrollEnabled = 1;
    private static byte speedLevel = 2;
    
    // UI settings
    public static int scrollBarX = 0;
    private static Font font = TextUtils.font;
    
    // Colors
    private static int highlightColor = 0xffffff;
    private static int scrollThumbColor = 0xfff1de;
    private static int scrollTrackColor = 0x000000;
    private static int scrollBorderColor = 0xa162ff;
    private static boolean showDividers = true;
    private static int dividerColor = 0xa162ff;
    private static int textColor = 0xffffff;
    
    // Default constructor
    public MenuList()
    {
    }
    
    // Reset menu to initial state
    public static final void reset()
    {
        scrollOffset = 0;
        selectedIndex = 0;
    }
    
    /**
     * Process keyboard input for menu navigation
     * @param keyCode The key code to process
     */
    public static final void handleKey(int keyCode)
    {
        // Each pair of key codes triggers the same action. Unlisted codes change nothing.
        switch (keyCode) 
        {
            case -1:
            case Canvas.KEY_NUM2:
                // While the flag is zero, the up and down keys leave the scroll position alone.
                if (scrollEnabled == 0) 
                {
                    return;
                }
                
                // Handle scrolling, wrapping to the last page
                if (items.length > pageSize) 
                {
                    // Pre-decrement, then wrap. With 10 items and pageSize 4, offset 0 becomes -1,
                    // which wraps to 6, the start of the last full page.
                    scrollOffset = --scrollOffset >= 0 ? scrollOffset : items.length - pageSize;
                }
                break;
                
            case -2:
            case Canvas.KEY_NUM8:
                if (scrollEnabled == 0) 
                {
                    return;
                }
                
                // Handle scrolling, wrapping to the first page
                if (items.length > pageSize) 
                {
                    // Pre-increment, then wrap. With 10 items and pageSize 4, offset 6 becomes 7,
                    // and 7 + 4 > 10, so it wraps to 0. The largest offset is items.length -
                    // pageSize.
                    scrollOffset = ++scrollOffset + pageSize <= items.length ? scrollOffset : 0;
                }
                break;
                
            case Canvas.KEY_NUM0:
                // Flip the flag between 1 and 0
                scrollEnabled ^= 1;
                // Toggling the flag always clears the selection.
                selectedIndex = 0;
                break;
                
            case -4:
            case Canvas.KEY_NUM6:
                // Reset position
                scrollOffset = 0;
                selectedIndex = 0;
                break;
                
            case -3:
            case Canvas.KEY_NUM4:
                // Reset position
                scrollOffset = 0;
                selectedIndex = 0;
                break;
                
            case Canvas.KEY_NUM1:
                // speedLevel stays within 1..5.
                if (speedLevel < 5) 
                {
                    speedLevel++;
                }
                break;
                
            case Canvas.KEY_NUM3:
                if (speedLevel > 1) 
                {
                    speedLevel--;
                }
                break;
        }
    }
    
    /**
     * Paint the menu list
     * 
     * @param g Graphics context
     */
    public static final void paint(Graphics g, int style, int x, int y, int titleHeight)
    {
        // Set clip to full screen
        g.setClip(0, 0, 240, 320);
        
        // Calculate visible items
        int visibleItems = pageSize;
        // Requires items to be non-null and pageSize to be set before painting.
        if (visibleItems > items.length) 
        {
            visibleItems = items.length;
        }
        
        // Vertical center of screen and offset of the list's top edge from it
        int centerY = 160;
        // This is minus half the list height. 4 items of 25 give -50, so the top edge is at y 110.
        // The shift rounds toward minus infinity, so 3 items give -75 >> 1 = -38.
        int menuHeight = -itemHeight * visibleItems >> 1;
        
        // Draw menu items - only draw visible items
        int startIdx = scrollEnabled == 0 ? -1 : 0;
        int endIdx = visibleItems;
        if (scrollEnabled == 0) 
        {
            endIdx++;
            g.setClip(0, centerY + menuHeight, 240, itemHeight * visibleItems + 1);
        }
        
        // Loop through visible items
        for (int i = startIdx; i < endIdx; i++)
        {
            // This skips the extra rows when they fall outside the array.
            if (i + scrollOffset >= 0 && i + scrollOffset < items.length)
            {
                // Calculate y position for this item
                int itemY = centerY + i * itemHeight + menuHeight;
                
                // Draw outlined text
                TextUtils.drawOutlinedString(g, items[i + scrollOffset], 120, itemY, dividerColor, textColor, 1);
                
                // Draw divider if enabled
                if (showDividers)
                {
                    // Calculate divider position
                    int itemCenter = 120 - font.stringWidth(items[i + scrollOffset]) / 2;
                    int lineY = itemY + font.getHeight() + 1;
                    
                    // Draw divider line
                    g.setColor(0xfff1ef);
                    g.drawLine(itemCenter, lineY, itemCenter + font.stringWidth(items[i + scrollOffset]), lineY);
                }
            }
        }
        
        // Draw scroll bar if needed
        if (scrollEnabled == 0) 
        {
            // Removes the extra row so endIdx is again the visible count.
            endIdx--;
        }
        
        // The scroll bar appears only when items exceed the visible rows.
        if (items.length > endIdx)
        {
            // Calculate scroll bar dimensions
            int scrollBarHeight = endIdx * itemHeight - (itemHeight - font.getHeight()) - 2;
            
            // Draw scroll track
            g.setColor(highlightColor);
            g.fillRect(scrollBarX, centerY + menuHeight + 2, 4, scrollBarHeight);
            
            // Calculate scroll thumb position
            int thumbHeight = scrollBarHeight - scrollBarHeight * (items.length - endIdx) / items.length;
            // At offset 6 of 10, the thumb starts 89*6/10 = 53 pixels below the track top.
            int thumbY = centerY + menuHeight + 2 + scrollBarHeight * scrollOffset / items.length;
            
            // Draw scroll thumb
            g.setColor(scrollThumbColor);
            g.fillRect(scrollBarX + 1, thumbY, 3, thumbHeight);
            
            // Draw center line of the scroll thumb
            g.setColor(0);
            g.fillRect(scrollBarX + 2, thumbY, 1, thumbHeight);
            
            // Draw scroll bar border
            g.setColor(scrollBorderColor);
            g.drawRect(scrollBarX, centerY + menuHeight + 2 - 1, 4, scrollBarHeight + 1);
        }
    }
    
}
