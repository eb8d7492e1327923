/*
 * Drives a script-driven menu screen for a league and cup game mode. A byte script holds a list of
 * display nodes for each tab: images, image regions, offscreen canvases, filled rectangles, text
 * lines and boxes, and drawn panels. It also holds enter, frame and exit scripts for each page,
 * whose opcodes show, hide, move and retext nodes, test input bits and variables, and call game
 * actions. update does staged start-up and loads the team table into vars; each renderAll then
 * builds the current tab's nodes a few per frame, runs the page scripts, sorts visible nodes by
 * depth and draws them, and paint turns script exit codes into state requests. tick turns key
 * events into input bits that the next script run consumes, while the actions keep league and cup
 * data in saveData through readBits and writeBits: drawing opponents, scheduling and simulating
 * rounds, ranking teams and storing best records.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Node state, script position and the resource cache are all per instance. The statics clickCount,
 * specialUnlocked, dialog and savedDelay are shared and are not touched by clearAll.
 */
public final class CupScreen extends Engine {

    /**
     * Set to the most recently constructed screen at the end of the constructor; clearAll does not
     * reset it.
     */
    public static CupScreen instance;
    /**
     * Whole script resource. Multi-byte values are little-endian, and from byte 2 on it holds one
     * 16-bit header offset per tab, indexed by pageIndex.
     */
    private byte[] script;
    /**
     * Number of node records built so far for the loaded tab; buildNodes raises it one node at a
     * time, and op 1 and anchor changes walk this many records.
     */
    private int itemCount;
    /**
     * 124 records of 16 ints, record n starting at n << 4. Field 0 is the node type, 1 its draw
     * position (-1 hidden, -2 hidden and due for relayout), 2 and 3 x and y, 4 depth, 5 the main
     * cache slot (images carry transform bits 0x8000 and 0x4000 above a 12-bit slot), 6 a second
     * slot; fields 10 to 15 depend on the type.
     */
    private int[] itemData;
    /**
     * Set by every op that shows, hides, reloads or re-depths nodes; the frame pass re-sorts order
     * only when it is set.
     */
    private boolean sortNeeded;
    private int visibleCount;
    /**
     * Node indices in draw order; for each visible node, field 1 holds its index here. Stored as
     * bytes, so node indices must stay below 128.
     */
    private byte[] order;
    /**
     * Next free cache slot; slots are only appended, and are emptied all together on a tab switch.
     */
    private int imageCount;
    /**
     * Cache entries: an Image for pictures and canvases, a canvas's Graphics in the slot right
     * after its Image, and raw byte arrays for text resources.
     */
    private Object[] imageObjects;
    /**
     * Resource id per cache slot, searched by findImageSlot; both canvas slots hold -1.
     */
    private short[] imageIds;
    /**
     * Start of the current tab's header, taken from the tab table; seekTo and readCount work
     * relative to it.
     */
    private int headerOffset;
    /**
     * First entry of the node offset table, one 16-bit self-relative offset per node.
     */
    private int dataOffset;
    /**
     * Script entry index of page 0's first script; page p owns entries listOffset + 3p to
     * listOffset + 3p + 2.
     */
    private int listOffset;
    /**
     * Byte range of the script chosen by the last seekTo; execute copies both at entry, so nested
     * calls may change them freely.
     */
    private int scriptStart;
    private int scriptEnd;
    /**
     * Tab whose nodes are fully built, or -1 while none is; renderAll compares it with pageIndex
     * to detect a tab switch.
     */
    private int loadedTab;
    /**
     * Tab requested by op 19; it selects which header buildNodes reads.
     */
    private int pageIndex;
    /**
     * Input bits for condition codes 0 to 31, set by markDirty, which tick calls for key events.
     * Both pending words are cleared after each frame script.
     */
    private int pendingFlags1;
    private int dirtyFlags1;
    /**
     * Counterpart of pendingFlags1 for markDirty first arguments 32 to 64, holding bit page - 32.
     */
    private int pendingFlags2;
    private int dirtyFlags2;
    /**
     * Set by op 4 to 100 times its operand; condition code 65 passes once it is zero or below, and
     * renderAll resets negative values to zero.
     */
    private int delayTimer;
    /**
     * Page whose enter script has run, or -1 after its exit script ran; renderAll uses the gap
     * between it and requestedPage to run enter and exit scripts.
     */
    private int lastPage;
    /**
     * Page chosen by ops 18 and 19, switched to on the next renderAll.
     */
    private int requestedPage;
    /**
     * Four layout rectangles of x, y, width and height at indices 4a to 4a + 3; evalCoord places
     * positions relative to one of them. Rectangle 0 stays the full screen, and ops 13 to 15
     * redefine rectangles 1 to 3.
     */
    private short[] anchors;
    /**
     * 400 script variables. Indices 10 to 34 mirror saveData bytes 200 to 224, indices 70 to 209
     * hold 20 seven-value team records, and the rest are set by scripts and actions.
     */
    public short[] vars;
    /**
     * Eight text slots of 32 shorts: index 32s holds slot s's length, and 32s + 1 onward hold its
     * character codes.
     */
    public short[] textBuffer;
    /**
     * Set when input arrives and at the start of each renderAll; the frame pass clears it after
     * drawing.
     */
    public boolean needsRedraw;
    /**
     * Set by op 33 and cleared by ops 18, 19 and 32; renderAll returns early only when this is set
     * and needsRedraw is not.
     */
    public boolean skipRender;
    /**
     * Slot found for image id 0x69 when a node using that image is laid out.
     */
    public int titleImageSlot;
    /**
     * True until the first renderAll has painted the black bottom bar.
     */
    public boolean firstDraw;
    /**
     * Default font height plus 7; used as the height of the bottom bar and of the loading bar.
     */
    public int lineHeight;
    /**
     * Counts type-5 sprite draws and indexes recentKeys modulo 7.
     */
    public int frameCounter = 0;
    /**
     * Ring of the last seven records drawn by type-5 nodes; drawNode sets specialUnlocked when any
     * of them is 0x92.
     */
    public int[] recentKeys = new int[7];
    /**
     * Counter moved by events 0 and 4 while specialUnlocked holds, kept within 0 to 6; event 11
     * reads it to choose its behaviour.
     */
    public static int clickCount;
    /**
     * Recomputed on each type-5 sprite draw from recentKeys.
     */
    public static boolean specialUnlocked = false;
    public static MenuForm dialog;
    public static String title = "\u51a0\u519b\u676f2007";
    public static Font font;
    /**
     * Passed as the last argument of dialog.setup when event 11 opens the dialog.
     */
    public static int smsPoint;
    public static int savedDelay;

    static {
        String[] names = {"YXBY15", "YXSC15"};
        // Font later passed to dialog.setStyle.
        font = Font.getDefaultFont();
    }

    /**
     * Loads the script for resourceId and resets node storage, page state and variables. The
     * anchors are sized from screenWidth and screenHeight, so those must hold the screen size
     * before construction.
     */
    public CupScreen(int resourceId) {
        if (52 == resourceId) {
            // Resource 52 is read from a raw file in the jar rather than through ResourceLoader,
            // and available() is taken as the whole length; on an IOException the trace is printed
            // and construction continues.
            DataInputStream dis = new DataInputStream(CupScreen.class
                                  .getResourceAsStream("/MENU_DATA_SCRIPT_MidRes.raw"));
            try {
                script = new byte[dis.available()];
                dis.readFully(script, 0, script.length);
                dis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            script = ResourceLoader.load(resourceId);
        }

        itemCount = 0;
        itemData = new int[0x7c0];
        sortNeeded = false;
        visibleCount = 0;
        order = new byte[0x7c];
        imageCount = 0;
        imageObjects = new Object[0x7c];
        imageIds = new short[0x7c];
        loadedTab = -1;
        pageIndex = 0;
        lastPage = -1;
        requestedPage = 0;
        delayTimer = 0;
        // Pending bits and dirtyFlags1 start at zero, while all 32 bits of dirtyFlags2 start set.
        pendingFlags1 = pendingFlags2 = 0;
        dirtyFlags1 = pendingFlags1;
        dirtyFlags2 = -1;
        anchors = new short[16];
        // All four anchor rectangles start as the full screen, so positions evaluate against the
        // screen until ops 13 to 15 narrow rectangles 1 to 3.
        for (int i = 0; i < 4; i++) {
            anchors[i << 2] = 0;
            anchors[(i << 2) + 1] = 0;
            anchors[(i << 2) + 2] = (short) screenWidth;
            anchors[(i << 2) + 3] = (short) screenHeight;
        }

        vars = new short[0x190];
        for (int i = 0; i < 0x190; i++) {
            vars[i] = 0;
        }

        // vars[34] takes saveData byte 0xe0 (224 = 200 + 24, the same mirror update fills later).
        // That byte is also added to text resource ids in loadImageNode and runAction.
        vars[34] = (short) readBits(0xe0, 1);
        textBuffer = new short[0x100];
        needsRedraw = true;
        skipRender = false;
        firstDraw = true;
        lineHeight = Font.getDefaultFont().getHeight() + 7;
        instance = this;
    }

    /**
     * Staged start-up: each call does one step and returns -2, meaning call again, until step 7
     * builds the team table and returns -1. Steps 0 to 5 only run garbage collection and step 6
     * selects table bank 0; this method advances progress only on the -2 path.
     */
    public final int update() {
            if (progress < 6) {
                System.gc();
            }
            else if (progress == 6) {
                setTableBank(0);
            }
            else if (progress == 7) {
                byte[] p1 = ResourceLoader.load(54);
                byte[] p2 = ResourceLoader.load(55);
                // Interleaves resources 54 and 55 into 20 records of 7 shorts at vars[70] to
                // vars[209]. Fields 0, 4 and 6 come from 55 and fields 1, 2, 3 and 5 from 54, so
                // 60 and 80 bytes are read. Record k starts at 70 + 7k, and its field 6 is the
                // weight the match simulations use.
                int v = 0x46;
                int i = 0;
                int j = 0;
                do {
                    vars[v] = (short)p2[j++];
                    vars[v + 1] = (short)p1[i++];
                    vars[v + 2] = (short)p1[i++];
                    vars[v + 3] = (short)p1[i++];
                    vars[v + 4] = (short)p2[j++];
                    vars[v + 5] = (short)p1[i++];
                    vars[v + 6] = (short)p2[j++];
                    v += 7;
                    }
                while (v < 0xd2);
                ResourceLoader.close();
                // A zero at saveData byte 0x103 triggers first-run defaults. Record slots 240 to
                // 245 become 99, which insertSorted and action 4 treat as empty, and bytes 200,
                // 201, 219, 259 and 272 get 1 or 7.
                if (readBits(0x103, 1) == 0) {
                    writeBits(0xf0, 1, 99);
                    writeBits(0xf1, 1, 99);
                    writeBits(0xf2, 1, 99);
                    writeBits(243, 1, 99);
                    writeBits(244, 1, 99);
                    writeBits(245, 1, 99);
                    writeBits(200, 1, 1);
                    writeBits(201, 1, 1);
                    writeBits(219, 1, 1);
                    writeBits(259, 1, 1);
                    writeBits(272, 1, 7);
                }
                // vars[10 + k] mirrors saveData byte 200 + k for k 0 to 24, so vars[15] is byte
                // 205, vars[20] byte 210 and vars[32] byte 222; action 25 writes them back.
                for (int index = 200; index < 225; index++) {
                    vars[(index - 200) + 10] = saveData[index];
                }

                // Byte 211 holds the league size as 4 + 2 * vars[21], so 8 teams give vars[21] =
                // 2; action 25 encodes it back the same way.
                vars[21] = (short)((saveData[211] - 4) >> 1);
                vars[45] = (short)screenWidth;
                // vars[36] is 1 when bit 21 of the three-byte value at 0x13a is set; action 22
                // tests lower bits of that value, one per team.
                int smsData=readBits(0x13a,3);
                vars[36]=( (smsData & 0x200000)==0 ) ? (short) 0 : (short) 1;
                System.out.println("tabVars[VAR_CUP_UNLOCK] = "+vars[36]);
                return -1;
            }

        progress++;
        return -2;
    }

    /**
     * Frees everything through clearAll, then asks for a collection.
     */
    public final void release() {
        clearAll();
        System.gc();
    }

    /**
     * Turns the pending key event into an input bit for the scripts. Events 0, 2, 4, 6, 8, 11 and
     * 12 set bits 1, 3, 0, 2, 21, 4 and 9 through markDirty, and condition codes 0 to 31 test
     * these bits. pressState is set to 1 after every event, recognised or not.
     */
    public final void tick() {
            switch (pendingEvent) {
                case 0:
                    markDirty(0, 1);
                    // While specialUnlocked holds, events 0 and 4 also step clickCount up and
                    // down, clamped to 0 to 6.
                    if (specialUnlocked) {
                       clickCount++;
                       if (clickCount >= 6) {
                           clickCount = 6;
                       }
                       System.out.println("click="+clickCount);
                    }
                    break;
                case 2:
                    markDirty(0, 3);
                    break;
                case 4:
                    markDirty(0, 0);
                    if (specialUnlocked) {
                       clickCount--;
                       if (clickCount <= 0) {
                           clickCount = 0;
                       }
                       System.out.println("click="+clickCount);
                    }
                    break;
                case 6:
                    markDirty(0, 2);
                    break;
                case 8:
                    markDirty(0, 21);
                    break;
                case 11:
                    // Event 11 sets bit 4 when clickCount is 4 or less, and resets the counter
                    // when it is exactly 4. With the unlock active, a count of 5 issues a platform
                    // request and 6 opens the purchase dialog; neither of those sets the bit.
                    if (clickCount <= 4) {
                        markDirty(0, 4);
                        if (clickCount == 4) {
                            clickCount = 0;
                        }
                    } else if (clickCount == 5 && specialUnlocked) {
                      try {
                        ((MIDlet)GameLauncher.instance).platformRequest("http://wap.publisher.example");
                       } catch (Exception e) {}
                    } else if(clickCount == 6 && specialUnlocked) {
                       dialog = MenuForm.create(GameLauncher.instance);
                      dialog.setup(screenWidth, screenHeight,SmsPurchaseScreen.prefixCode,SmsPurchaseScreen.suffixCode,
                                              GameLauncher.display,title,smsPoint);
                      dialog.setStyle(font, 0xffffff, true);
                      // The current display delay is kept in savedDelay while the purchase
                      // dialog runs at delay 100.
                      savedDelay = MainCanvas.delay;
                      MainCanvas.delay=100;
                    }
                    break;
                case 12:
                    // Event 12 clears the counter unless the unlock holds, then sets bit 9.
                    if ( !specialUnlocked ) {
                       clickCount = 0;
                    }
                    markDirty(0, 9);
                    break;
                default:
                    break;
            }
            pressState = 1;

    }

    /**
     * Renders one frame and maps a nonzero script exit code to a state request: 1 to 0x20, 2 to
     * 0x80 and 3 to 0x100. Code 0 and any other code request nothing.
     */
    public final void paint(Graphics g) {
                    final int result = renderAll(g);
                    switch(result){
                    case 1:
                        requestState(0x20);
                        break;
                    case 2:
                        requestState(0x80);
                        break;
                    case 3:
                        requestState(0x100);
                        break;
                    default:
                        break;
                    }
                }

    /**
     * Drops all node, cache, script and variable storage. Since vars, order and script become
     * null, the object cannot render or run actions again.
     */
    public final void clearAll() {
        itemCount = 0;
        visibleCount = 0;
        itemData = null;
        for (int i = 0; i < imageObjects.length; i++) {
            imageObjects[i] = null;
        }

        imageCount = 0;
        imageObjects = null;
        imageIds = null;
        order = null;
        script = null;
        anchors = null;
        vars = null;
        textBuffer = null;
        loadedTab = -1;
    }

    /**
     * Builds node records for the tab in pageIndex, continuing from itemCount. Returns -1 when the
     * tab is already loaded or complete, and -2 while nodes remain.
     */
    public final int buildNodes() {
        if (loadedTab == pageIndex) {
            return -1;
        }
        // The tab table starts at byte 2, with one 16-bit absolute header offset per tab.
        headerOffset = readU16(2 + (pageIndex << 1));
        // The first header word is the offset of the node count byte from the header, and the node
        // offset table follows right after that byte; the second word is listOffset.
        dataOffset = 1 + headerOffset + readU16(headerOffset);
        listOffset = readU16(2 + headerOffset);
        boolean loaded;
        do {
            // The count is a signed byte, so a tab holds at most 127 nodes.
            if (itemCount >= readCount()) {
                loadedTab = pageIndex;
                return -1;
            }

            // A fresh record takes its type from the first definition byte. Field 5 = -1 makes
            // loadImageNode fetch or look up resources, and field 1 = -1 keeps the node hidden
            // until a script shows it.
            int nodeOffset = nodeOffset(itemCount);
            int base = itemCount << 4;
            itemData[base] = script[nodeOffset];
            itemData[base + 5] = -1;
            itemData[base + 1] = -1;
            // loadImageNode returns false only after fetching a new resource. Stopping there
            // limits each frame to one such fetch, while nodes whose resources are already cached
            // are built in the same call.
            loaded = loadImageNode(itemCount, nodeOffset, true);
            itemCount++;
        } while (loaded);
        // -2 tells renderAll to draw the loading bar and come back next frame.
        return -2;
    }

    /**
     * Per-frame driver. In order, it runs the exit script of a page being left, tears down the tab
     * when pageIndex changed, resumes node building, runs the enter script of a newly requested
     * page, then runs the page's frame script, sorts and draws. Returns 0, or the first nonzero
     * exit code a script returns.
     */
    public final int renderAll(Graphics g) {
        if (firstDraw) {
            // Paints the bottom bar black on the first frame only.
            fillRectColor(g, 0, screenHeight - lineHeight, screenWidth, lineHeight, 0xff000000);
            firstDraw = false;
        }
        needsRedraw = true;
        if (delayTimer != 0 && delayTimer < 0) {
            needsRedraw = true;
            delayTimer = 0;
        }

        if (skipRender && !needsRedraw) {
            return 0;
        }

        // Leaving a page (a new page requested, or the tab switched) runs its exit script, entry
        // listOffset + 3 * lastPage + 2, once; lastPage = -1 makes the enter script run later.
        if ((lastPage != requestedPage || loadedTab != pageIndex) && lastPage >= 0) {
            seekTo(listOffset + lastPage * 3 + 2);
            int exitCode = execute();
            lastPage = -1;
            if (exitCode != 0) {
                return exitCode;
            }
        }

        // A tab switch after loading sets built node types to -127, which no branch of drawNode or
        // loadImageNode matches. It then empties the cache and sets loadedTab = -1, so the next
        // frame starts building the new tab from node 0.
        if (loadedTab != pageIndex && loadedTab >= 0) {
            for (int j = 0; j < itemCount; j++) {
                itemData[j << 4] = -127;
            }

            itemCount = 0;
            visibleCount = 0;
            for (int i = 0; i < imageObjects.length; i++) {
                imageObjects[i] = null;
            }
            imageCount = 0;
            loadedTab = -1;
            return 0;
        }

        // The red bar grows by screenWidth / 90 per built node: 45 nodes on a 240-pixel screen
        // give 120 pixels.
        if (buildNodes() == -2) {
            // loading progress bar
            fillRectColor(g, 0, screenHeight - lineHeight, itemCount * screenWidth / 90, lineHeight, 0xffff0000);
            fillRectColor(g, 1000, 45, 20, lineHeight, 0xffff0000);
            g.setColor(0xffffff);
            g.drawString((new StringBuffer()).append(itemCount).toString(), 1000, 50, 0);
            g.setColor(0);
            return 0;
        }

        int result;
        // On the first pass for a new page, the enter script (entry + 0) runs. If it exits with 0,
        // the loop comes round with lastPage == requestedPage and runs the frame script (entry +
        // 1) in the same call.
        do {
            if (lastPage == requestedPage) {
                seekTo(listOffset + (lastPage * 3) + 1);
                int exitCode = execute();
                if (exitCode != 0) {
                    return exitCode;
                }
                // Pending input bits are merged into the dirty words and then both pending words
                // are cleared, so an input bit stays visible only until the end of the next frame
                // script.
                dirtyFlags1 |= pendingFlags1;
                dirtyFlags1 &= ~pendingFlags2;
                dirtyFlags2 |= pendingFlags2;
                dirtyFlags2 &= ~pendingFlags2;
                pendingFlags1 = pendingFlags2 = 0;
                if (sortNeeded) {
                    // insertion sort of the visible nodes by depth, highest first
                    for (int i = 1; i < visibleCount; i++) {
                        // Walks back over earlier entries with lower depth, shifting them right;
                        // equal depths keep their relative order. Depths [3, 9, 5] end as [9, 5,
                        // 3].
                        byte t = order[i];
                        int v = itemData[(t << 4) + 4];
                        int k1 = i;
                        do {
                            byte prev = order[k1 - 1];
                            if (itemData[(prev << 4) + 4] >= v) {
                                break;
                            }
                            order[k1] = prev;
                        } while (--k1 > 0);
                        order[k1] = t;
                    }

                    sortNeeded = false;
                }
                // Field 1 is rewritten from order on every frame, so it matches the array position
                // even after a relayout; later entries, the lower-depth ones, are drawn on top.
                for (int i = 0; i < visibleCount; i++) {
                    int offset = ((order[i]) << 4);
                    itemData[offset + 1] = i;
                    drawNode(offset, g);
                }

                needsRedraw = false;
                return 0;
            }
            int pageEntry = listOffset + (requestedPage * 3);
            lastPage = requestedPage;
            seekTo(pageEntry);
        } while ((result = execute()) == 0);
        return result;
    }

    /**
     * Sets input bit page in both the pending and the dirty word, and requests a redraw. A first
     * argument up to 31 picks word 1, so markDirty(0, 21) sets 0x200000 in pendingFlags1. An
     * argument of 32 to 64 picks word 2 with bit page - 32, and anything larger only requests the
     * redraw.
     */
    public final void markDirty(int tabId, int page) {
        needsRedraw = true;
        if (tabId <= 31) {
            int bit = 1 << page;
            pendingFlags1 |= bit;
            dirtyFlags1 |= bit;
            return;
        }
        if (tabId <= 64) {
            int bit = 1 << (page - 32);
            pendingFlags2 |= bit;
            dirtyFlags2 |= bit;
        }
    }

    /**
     * Decodes a 16-bit operand, sign-extended by the short cast. Low bits 0 or 2 give a literal of
     * raw >> 1, low bits 1 give vars[raw >> 2], and low bits 3 give vars[vars[raw >> 2]]. Raw 20
     * is literal 10, raw 22 literal 11, raw 0xFFFE literal -1, and raw 41 reads vars[10].
     */
    public final int readValue(int offset) {
        int value = (script[offset + 1] & 0xff) << 8;
        value = (short) value;
        value += script[offset] & 0xff;
        int v = 0;
        switch (value & 3) {
            case 0:
            case 2:
                v = value >> 1;
                break;
            case 1:
                v = vars[value >> 2];
                break;
            default:
                v = vars[vars[value >> 2]];
                break;
        }
        return v;
    }

    /**
     * Decodes an unsigned destination index: with bit 1 clear the index is raw >> 2, otherwise it
     * is vars[raw >> 2], and bit 0 is ignored. Raw 0x28 is index 10, and raw 0x2A is the index
     * stored in vars[10].
     */
    public final int readIndexed(int i) {
        int v = readU16(i);
        if ((v & 2) == 0) {
            return v >> 2;
        }
        return vars[v >> 2];
    }

    public final int readU16(int i) {
        int value = (script[i + 1] & 0xff) << 8;
        value += script[i] & 0xff;
        return value;
    }

    public final int readU24(int i) {
        int high = readU16(i);
        return high + ((script[i + 2] & 0xff) << 16);
    }

    /**
     * The top byte is added sign-extended, which gives a full two's-complement 32-bit
     * little-endian value because the lower 24 bits are non-negative.
     */
    public final int readS32(int i) {
        int high = readU24(i);
        return high + (script[i + 3] << 24);
    }

    public final int readCount() {
        return script[headerOffset + readU16(headerOffset)];
    }

    /**
     * Each table entry holds an offset relative to the entry itself: an entry at 300 holding 40
     * puts the definition at 340.
     */
    public final int nodeOffset(int index) {
        int i = dataOffset + (index << 1);
        return i + readU16(i);
    }

    /**
     * The entry for index sits at headerOffset + 4 + 2 * index and is relative to itself. The
     * script ends where the next entry points, since (base + 2) + readU16(base + 2) is that
     * entry's target. Page p's enter, frame and exit scripts are entries listOffset + 3p, + 1 and
     * + 2.
     */
    public final void seekTo(int index) {
        int base = headerOffset + (index << 1);
        base += 4;
        scriptStart = base + readU16(base);
        scriptEnd = (base + readU16(base + 2)) + 2;
    }

    /**
     * Interprets one script from scriptStart to scriptEnd. pc is local, so op 16 can run a sub
     * script and then resume. Each op advances pc by its operand length, and the script returns 0
     * when pc reaches the end, or the operand of op 31.
     */
    public final int execute() {
        int pc = scriptStart;
        int end = scriptEnd;
        commands: while (true) {
            if (pc >= end) {
                return 0;
            }
            byte op = script[pc];
            switch (op) {
                case 0: {
                    // show one node
                    sortNeeded = true;
                    // Op 0, 3 bytes: shows a node. A node that is already visible is left alone,
                    // and -2 means anchors changed while it was hidden, so it is laid out first.
                    // The node is appended, and sortNeeded puts it into depth order.
                    int index = readValue(pc + 1);
                    pc += 3;
                    int stateSlot = (index << 4) + 1;
                    int position = itemData[stateSlot];
                    if (position >= 0) {
                        continue;
                    }
                    if (position == -2) {
                        loadImageNode(index, nodeOffset(index), true);
                    }
                    order[visibleCount] = (byte) index;
                    itemData[stateSlot] = visibleCount;
                    visibleCount++;
                    continue;
                }
                case 1:
                    // show all nodes
                    sortNeeded = true;
                    // Op 1, 1 byte: every built node becomes visible in index order.
                    for (int i = 0; i < itemCount; i++) {
                        order[i] = (byte) i;
                        itemData[(i << 4) + 1] = i;
                    }
                    visibleCount = itemCount;
                    pc++;
                    continue;
                case 2: {
                    // hide one node
                    sortNeeded = true;
                    // Op 2, 3 bytes: the last visible entry fills the hole and gets its new
                    // position, and visibleCount shrinks by one. Hiding position 1 of [4, 7, 2]
                    // leaves [4, 2].
                    int index = readValue(pc + 1);
                    pc += 3;
                    int stateSlot = (index << 4) + 1;
                    int position = itemData[stateSlot];
                    if (position < 0) {
                        continue;
                    }
                    itemData[stateSlot] = -1;
                    visibleCount--;
                    if (position != visibleCount) {
                        byte last = order[visibleCount];
                        order[position] = last;
                        itemData[(last << 4) + 1] = position;
                    }
                    continue;
                }
                case 3:
                    // hide all nodes
                    for (int i = 0; i < visibleCount; i++) {
                        itemData[(order[i] << 4) + 1] = -1;
                    }
                    visibleCount = 0;
                    pc++;
                    continue;
                case 4:
                    // Op 4, 3 bytes: an operand of 5 gives 500.
                    delayTimer = 100 * readValue(pc + 1);
                    pc += 3;
                    continue;
                case 5: {
                    // Op 5, 7 bytes: a node operand, then a packed 32-bit position at pc + 3.
                    int position = readS32(pc + 3);
                    updateNode(readValue(pc + 1), op, position);
                    pc += 7;
                    continue;
                }
                case 6:
                case 7:
                case 8:
                    // Ops 6 to 8, 5 bytes: the opcode itself is passed as updateNode's field
                    // selector (6 for depth, 7 for the text record).
                    updateNode(readValue(pc + 1), op, readValue(pc + 3));
                    pc += 5;
                    continue;
                case 10: {
                    sortNeeded = true;
                    // Op 10, 3 bytes: recomputes a node from its definition without touching its
                    // visibility.
                    int index = readValue(pc + 1);
                    loadImageNode(index, nodeOffset(index), false);
                    pc += 3;
                    continue;
                }
                case 13:
                case 14:
                case 15: {
                    // redefine an anchor rectangle
                    boolean changed = false;
                    // Ops 13 to 15, 9 bytes: two packed corners redefine anchor rectangle 1, 2 or
                    // 3 (index 4, 8 or 12). Each corner is evaluated against the anchor named
                    // inside it, so one rectangle can be placed inside another. Width and height
                    // are the bottom-right corner minus the new top-left.
                    int anchor = ((op - 13) << 2) + 4;
                    int topLeft = readS32(pc + 1);
                    int x = evalCoord(topLeft, 0, true);
                    if (x != anchors[anchor]) {
                        changed = true;
                        anchors[anchor] = (short) x;
                    }
                    int y = evalCoord(topLeft, 0, false);
                    if (y != anchors[anchor + 1]) {
                        changed = true;
                        anchors[anchor + 1] = (short) y;
                    }
                    int bottomRight = readS32(pc + 5);
                    int width = evalCoord(bottomRight, 0, true) - anchors[anchor];
                    if (width != anchors[anchor + 2]) {
                        changed = true;
                        anchors[anchor + 2] = (short) width;
                    }
                    int height = evalCoord(bottomRight, 0, false) - anchors[anchor + 1];
                    if (height != anchors[anchor + 3]) {
                        changed = true;
                        anchors[anchor + 3] = (short) height;
                    }
                    // After any change, visible nodes are laid out again at once; hidden ones get
                    // -2, so op 0 lays them out when they are shown.
                    if (changed) {
                        int base = 0;
                        for (int i = 0; i < itemCount; i++) {
                            if (itemData[base + 1] < 0) {
                                itemData[base + 1] = -2;
                            } else {
                                loadImageNode(i, nodeOffset(i), true);
                            }
                            base += 16;
                        }
                    }
                    pc += 9;
                    continue;
                }
                case 16: {
                    // call a sub script
                    seekTo(script[pc + 1]);
                    int exitCode = execute();
                    if (exitCode != 0) {
                        return exitCode;
                    }
                    pc += 2;
                    continue;
                }
                case 17: {
                    // conditional block: skip it unless all conditions hold
                    int jumpAt = pc + 1;
                    pc += 3;
                    conditions: while (true) {
                        byte cond = script[pc];
                        int code = cond & 0x7f;
                        if (code <= 31) {
                            if (((1 << code) & pendingFlags1) == 0) {
                                break;
                            }
                            pc++;
                        } else if (code <= 64) {
                            if (((1 << (code - 32)) & pendingFlags1) != 0) {
                                break;
                            }
                            pc++;
                        } else {
                            int left = readValue(pc + 1);
                            int right = readValue(pc + 3);
                            pc += 5;
                            switch (code) {
                                case 65:
                                    // Code 65 has no operands, so the four extra bytes are taken
                                    // back.
                                    if (delayTimer <= 0) {
                                        pc -= 4;
                                        break;
                                    }
                                    break conditions;
                                case 66:
                                    if (left == right) {
                                        break;
                                    }
                                    break conditions;
                                case 67:
                                    if (left != right) {
                                        break;
                                    }
                                    break conditions;
                                case 68:
                                    if (left > right) {
                                        break;
                                    }
                                    break conditions;
                                case 69:
                                    if (left < right) {
                                        break;
                                    }
                                    break conditions;
                                case 70:
                                    if (left >= right) {
                                        break;
                                    }
                                    break conditions;
                                case 71:
                                    if (left <= right) {
                                        break;
                                    }
                                    break conditions;
                                default:
                                    break conditions;
                            }
                        }
                        // Once the last condition passes, execution continues with the body right
                        // after it.
                        if (cond < 0) {
                            continue commands;
                        }
                    }
                    // Any failed condition, or an unknown code, skips the block: with 0x40 at pc +
                    // 1, control moves to pc + 1 + 0x40.
                    pc = jumpAt + readU16(jumpAt);
                    continue;
                }
                case 18:
                    skipRender = false;
                    // Ops 18 and 19, 2 and 3 bytes: the page switch takes effect on the next
                    // renderAll. Op 19 also names a tab, which makes renderAll tear down and
                    // rebuild the nodes.
                    requestedPage = script[pc + 1];
                    pc += 2;
                    continue;
                case 19:
                    skipRender = false;
                    requestedPage = script[pc + 1];
                    pageIndex = script[pc + 2];
                    pc += 3;
                    continue;
                case 20:
                    // Ops 20 to 27 and 38, 5 bytes: the destination index is at pc + 1 and the
                    // operand at pc + 3; results are stored back as shorts.
                    vars[readIndexed(pc + 1)] = (short) readValue(pc + 3);
                    pc += 5;
                    continue;
                case 21:
                    vars[readIndexed(pc + 1)] += (short) readValue(pc + 3);
                    pc += 5;
                    continue;
                case 22:
                    vars[readIndexed(pc + 1)] -= (short) readValue(pc + 3);
                    pc += 5;
                    continue;
                case 23:
                    vars[readIndexed(pc + 1)] *= (short) readValue(pc + 3);
                    pc += 5;
                    continue;
                case 24:
                    vars[readIndexed(pc + 1)] /= (short) readValue(pc + 3);
                    pc += 5;
                    continue;
                case 25:
                    vars[readIndexed(pc + 1)] %= (short) readValue(pc + 3);
                    pc += 5;
                    continue;
                case 26:
                    vars[readIndexed(pc + 1)] <<= (short) readValue(pc + 3);
                    pc += 5;
                    continue;
                case 27:
                    vars[readIndexed(pc + 1)] >>= (short) readValue(pc + 3);
                    pc += 5;
                    continue;
                case 28: {
                    // Op 28, 5 bytes: writes a number into the text slot given by the first
                    // operand, with the returned length stored in the slot's first cell.
                    int slot = readValue(pc + 1) << 5;
                    textBuffer[slot] = (short) GameTextRenderer.insertNumber(readValue(pc + 3), textBuffer, slot + 1, true, false);
                    pc += 5;
                    continue;
                }
                case 29:
                    // Ops 29 and 30, 6 bytes: pc + 3 is a raw field number inside the node's
                    // 16-int record, and op 30 reads its destination index at pc + 4.
                    itemData[(readValue(pc + 1) << 4) + script[pc + 3]] = readValue(pc + 4);
                    pc += 6;
                    continue;
                case 30:
                    vars[readIndexed(pc + 4)] = (short) itemData[(readValue(pc + 1) << 4) + script[pc + 3]];
                    pc += 6;
                    continue;
                case 31:
                    System.out.println("[DBG] COMMAND_EXIT triggered!!");
                    // Op 31 ends the script and hands its operand up through renderAll to paint.
                    return readValue(pc + 1);
                case 32:
                    skipRender = false;
                    pc++;
                    continue;
                case 33:
                    skipRender = true;
                    pc++;
                    continue;
                case 34: {
                    // draw one node into the offscreen image of another
                    int source = readValue(pc + 1) << 4;
                    int dx = itemData[source + 2];
                    int dy = itemData[source + 3];
                    Graphics target = (Graphics) imageObjects[itemData[source + 6]];
                    int node = readValue(pc + 3) << 4;
                    itemData[node + 2] -= dx;
                    itemData[node + 3] -= dy;
                    drawNode(node, target);
                    itemData[node + 2] += dx;
                    itemData[node + 3] += dy;
                    pc += 5;
                    continue;
                }
                case 35:
                    // Op 35, 5 bytes: an action number, then an index into vars where the action
                    // finds its argument.
                    runAction(readValue(pc + 1), readIndexed(pc + 3));
                    pc += 5;
                    continue;
                case 36:
                    // Ops 36 and 37, 5 bytes: copy the height (field 3) or the width (field 2) of
                    // the anchor rectangle given by the operand.
                    vars[readIndexed(pc + 1)] = anchors[(readValue(pc + 3) << 2) + 3];
                    pc += 5;
                    continue;
                case 37:
                    vars[readIndexed(pc + 1)] = anchors[(readValue(pc + 3) << 2) + 2];
                    pc += 5;
                    continue;
                case 38:
                    vars[readIndexed(pc + 1)] &= (short) readValue(pc + 3);
                    pc += 5;
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Changes one aspect of a laid-out node. Field 5 re-evaluates the packed position against the
     * node's own size, field 6 sets the depth and asks for a re-sort, and field 7 switches the
     * text record of types 5, 6 and 7; other fields change nothing.
     */
    public final void updateNode(int index, int field, int value) {
        int base = index << 4;
        switch (field) {
            case 5:
                // Image and canvas nodes are anchored by the image's size and type 1 by its region
                // size, so right or centre anchoring stays exact.
                switch (itemData[base]) {
                    case 0:
                    case 2:
                        Image img = (Image) imageObjects[itemData[base + 5] & 0xfff];
                        itemData[base + 2] = evalCoord(value, img.getWidth(), true);
                        itemData[base + 3] = evalCoord(value, img.getHeight(), false);
                        break;
                    case 1:
                        itemData[base + 2] = evalCoord(value, itemData[base + 12], true);
                        itemData[base + 3] = evalCoord(value, itemData[base + 13], false);
                        break;
                    case 8:
                    case 4:
                    	// Rectangles and panels move both corners by the same delta, keeping their
                    	// size: (10, 20) to (50, 60) moved to x 30 becomes (30, 20) to (70, 60).
                    	int dx = evalCoord(value, 0, true) - itemData[base + 2];
                        itemData[base + 2] += dx;
                        itemData[base + 10] += dx;
                        int dy = evalCoord(value, 0, false) - itemData[base + 3];
                        itemData[base + 3] += dy;
                        itemData[base + 11] += dy;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        byte[] text = (byte[]) imageObjects[itemData[base + 5]];
                        // Text width is the character count times charAdvance; type 7 takes the
                        // character count from its textBuffer slot.
                        GameTextRenderer.selectRecord(GameTextRenderer.getCount(text));
                        int width;
                        if (itemData[base] == 7) {
                            width = (textBuffer[itemData[base + 10] << 5] * GameTextRenderer.charAdvance);
                        } else {
                            width = GameTextRenderer.getRecordLength(text, itemData[base + 10]) * GameTextRenderer.charAdvance;
                        }
                        itemData[base + 2] = evalCoord(value, width, true);
                        itemData[base + 3] = evalCoord(value, GameTextRenderer.cellHeight, false);
                        break;
                    default:
                        break;
                }
                break;

            case 6:
                sortNeeded = true;
                itemData[base + 4] = value;
                break;

            case 7:
                switch (itemData[base]) {
                    case 7:
                    case 5:
                        itemData[base + 10] = value;
                        break;

                    // A type-6 box is re-wrapped for the new record, and field 15 is refreshed
                    // from the first line table entry.
                    case 6:
                        itemData[base + 10] = value;
                        byte p[] = (byte[]) imageObjects[itemData[base + 5]];
                        GameTextRenderer.wrapLines(itemData[base + 12], itemData[base + 13], p,
                                                    GameTextRenderer.getRecordOffset(p, value), GameTextRenderer.getRecordLength(p, value));
                        itemData[base + 15] = GameTextRenderer.lineTable[0];
                        break;
                    default:break;
                }
                break;

            default:break;
        }
    }

    /**
     * Draws the node record at base (already shifted by 4) at its stored position; unknown types,
     * including -127, draw nothing.
     */
    public final void drawNode(int base, Graphics g) {
        switch (itemData[base]) {
            case 0:
            case 2:
                    int flag = itemData[base + 5];
                    int trans = 0;
                    // Bit 15 wins when both transform bits are set, and the value is passed as
                    // drawImageRegion's last argument.
                    if ((flag & 0x8000) != 0) {
                        trans = 2;
                    } else if ((flag & 0x4000) != 0) {
                        trans = 1;
                    }
                    Image img = (Image) imageObjects[flag & 0xfff];
                    Engine.drawImageRegion(g, img, itemData[base + 2], itemData[base + 3], 0, 0,  img.getWidth(), img.getHeight(), trans);
                    break;

            // Type 1 draws a sub-rectangle with its source at fields 10 and 11 and its size at
            // fields 12 and 13.
            case 1:
                    Engine.drawImageRegion(g, (Image) imageObjects[itemData[base + 5]], itemData[base + 2], itemData[base + 3],
                                           itemData[base + 10], itemData[base + 11], itemData[base + 12], itemData[base + 13], 0);
                    break;

            case 4:
            {
                    // Type 4 fills from (field 2, field 3) up to, but not including, the corner in
                    // fields 10 and 11, in the colour held in field 12.
                    g.setColor(itemData[base + 12]);
                    int x = itemData[base + 2];
                    int y = itemData[base + 3];
                    g.fillRect(x, y, itemData[base + 10] - x, itemData[base + 11] - y);
                    break;
                }

            case 5:
            case 6:
            case 7:
                int slot = itemData[base + 5];
                byte p[] = (byte[]) imageObjects[slot];
                // The renderer statics screenMode, selectedIndex and infoIndex carry per-node
                // state for this draw only, and are reset to 0 at the end.
                GameTextRenderer.screenMode = slot;
                int record = itemData[base + 10];
                GameTextRenderer.selectedIndex = record;
                GameTextRenderer.selectRecord(GameTextRenderer.getCount(p));
                Image image = (Image) imageObjects[itemData[base + 6]];
                if (itemData[base] == 5) {
                    // Record 119 is not drawn from the node's text: resource 110 is loaded on each
                    // draw and drawn with the byte 118 in front of it.
                    if (record == 119) {
                        byte n[] = ResourceLoader.load(110);
                        byte m[] = new byte[n.length + 1];
                        m[0] = 118;
                        System.arraycopy(n, 0, m, 1, n.length);
                        GameTextRenderer.drawBytes(g, image, itemData[base + 2],
                                                    itemData[base + 3], m, 0, m.length);
                    } else {
                        GameTextRenderer.drawSprites(g, image, itemData[base + 2],
                                                    itemData[base + 3], p,
                                                    GameTextRenderer.getRecordOffset(p, record),
                                                    GameTextRenderer.getRecordLength(p, record));
                        // Logs the drawn record in the seven-entry ring. The unlock holds while
                        // any of the last seven entries is 0x92, so seven other records in a row
                        // turn it off.
                        recentKeys[frameCounter++ % 7] = record;
                        specialUnlocked = false;
                        for (int i = 0; i < 7; i++) {
                           if (recentKeys[i] == 0x92) {
                               specialUnlocked = true;
                           }
                        }
                    }
                } else if (itemData[base] == 6) {
                    // Type 6 wraps its record into the box size from fields 12 and 13, and passes
                    // field 14 to drawEntries.
                    GameTextRenderer.wrapLines(itemData[base + 12], itemData[base + 13], p,
                                                GameTextRenderer.getRecordOffset(p, record),
                                                GameTextRenderer.getRecordLength(p, record));
                    GameTextRenderer.infoIndex = record;
                    itemData[base + 15] = GameTextRenderer.lineTable[0];
                    GameTextRenderer.drawEntries(g, image, itemData[base + 2],
                                                    itemData[base + 3], itemData[base + 12], itemData[base + 13],
                                                    2, itemData[base + 14]);
                } else {
                    // Type 7 prints the dynamic text in textBuffer slot record, taking the length
                    // from the slot's first cell.
                    int ptr = record << 5;
                    GameTextRenderer.drawEncoded(g, image, itemData[base + 2],
                                                    itemData[base + 3], textBuffer, ptr + 1, textBuffer[ptr]);
                }
                GameTextRenderer.screenMode = 0;
                GameTextRenderer.selectedIndex = 0;
                GameTextRenderer.infoIndex = 0;
                break;

            case 8:
                drawPanel(base, g);
                break;
            default: break;
        }
    }

    /**
     * Resolves one axis of a packed position, where size is the drawn extent on that axis. Bits 26
     * and 27 pick anchor rectangle 0 to 3. x uses kind bits 30 and 31 with a 13-bit offset at bits
     * 13 to 25, and y uses kind bits 28 and 29 with an offset at bits 0 to 12.
     */
    public final int evalCoord(int value, int size, boolean x) {
        int anchor = (value >> 24) & 0xc;
        int raw = value;
        int kind;
        if (x) {
            raw >>= 13;
            kind = value >>> 30;
        } else {
            // Moving one index selects the rectangle's y, and that index + 2 is then its height.
            anchor++;
            kind = (value >> 28) & 3;
        }
        // Offsets are biased by 0x1000 and then decoded like readValue: a field of 0x1028 gives
        // offset 40, which is literal 20, and 0x1029 gives 41, which reads vars[10].
        int offset = (raw & 0x1fff) - 0x1000;
        int v;
        switch (offset & 3) {
            case 0:
            case 2:
                v = offset >> 1;
                break;
            case 1:
                v = vars[offset >> 2];
                break;
            default:
                v = vars[vars[offset >> 2]];
                break;
        }
        // Kind 0 measures from the start edge, kind 1 from the far edge inward, kind 2 from the
        // centre plus v, and kind 3 centres at v / 256 of the extent. With a 240-wide anchor at 0
        // and size 40: kind 1 with v 4 gives 196, kind 2 with v 0 gives 100, and kind 3 with v 64
        // gives 40.
        switch (kind) {
            case 0:
                return anchors[anchor] + v;

            case 1:
                return (anchors[anchor] + anchors[anchor + 2]) - size - v;

            case 2:
                return ((anchors[anchor] + (anchors[anchor + 2] >> 1)) - (size >> 1)) + v;

            default:
                return (anchors[anchor] + ((anchors[anchor + 2] * v) >> 8)) - (size >> 1);
        }
    }

    /**
     * Lays out the node with index base (shifted to its record base here) from the definition at
     * addr, whose first byte is the type. Returns false when a new resource had to be fetched and
     * true otherwise; forceRedraw hides the node first by writing -1 to field 1.
     */
    public final boolean loadImageNode(int base, int addr,boolean forceRedraw) {
        base = base << 4;
        boolean loaded = true;
        if(forceRedraw)
        itemData[base + 1] = -1;
        switch (itemData[base]) {
            case 0:
            case 1:
                Image img = null;
                // Types 0 and 1: the word at addr + 1 holds the image id in its low 12 bits and
                // the transform bits 0xc000. The packed position is at addr + 3 and the depth at
                // addr + 7. A cached image is shared, and a new one is appended.
                if (itemData[base + 5] < 0) {
                    int lo = readU16(addr + 1);
                    int flag = lo & 0xc000;
                    lo &= 0xfff;
                    int slot = findImageSlot(lo);
                    if (lo == 0x69) {
                        titleImageSlot = slot;
                    }
                    if (slot < 0) {
                        slot = imageCount++;
                        // Ids 0x33 and 96 come from fixed image files in the jar, and the slot
                        // keeps null if loading throws; every other id goes through ImageLoader.
                        if (lo != 0x33 && lo != 96) {
                            img = ImageLoader.loadImage(lo, 0);
                        } else {
                            try {
                                if (lo == 0x33) {
                                    img = Image.createImage("/INTERFACE_IMAGE_TITLE_MidRes.png");
                                } else {
                                    if (lo == 0x60) {
                                        img = Image.createImage("/MENU_IMAGE_FLAGS_LowRes_MidRes.png");
                                    }
                                }
                            } catch (Exception exception) {}
                        }
                        imageObjects[slot] = img;
                        imageIds[slot] = (short) lo;
                        loaded = false;
                    }
                    // The transform bits stay above the slot, so readers mask with 0xfff.
                    itemData[base + 5] = slot | flag;
                }
                if (img == null) {
                    img = (Image) imageObjects[itemData[base + 5] & 0xfff];
                }
                int position = readS32(addr + 3);
                itemData[base + 4] = script[addr + 7];
                if (script[addr] == 1) {
                    // Type 1 region bytes are stored with 127 added, so a byte of -97 gives 30.
                    itemData[base + 10] = script[addr + 8] + 127;
                    itemData[base + 11] = script[addr + 9] + 127;
                    itemData[base + 12] = script[addr + 10] + 127;
                    itemData[base + 13] = script[addr + 11] + 127;
                }
                // Type 1 is anchored by its region size, type 0 by the whole image.
                if (script[addr] == 1) {
                    itemData[base + 2] = evalCoord(position, itemData[base + 12], true);
                    itemData[base + 3] = evalCoord(position, itemData[base + 13], false);
                } else {
                    itemData[base + 2] = evalCoord(position, img.getWidth(), true);
                    itemData[base + 3] = evalCoord(position, img.getHeight(), false);
                }
                if(itemData[base+5]==titleImageSlot) {
                if ( (itemData[base + 10] == 0 && itemData[base + 10]!= 0)
                    || (itemData[base + 10] == 16 && itemData[base + 10]!= 16)
                    || (itemData[base + 10] == 32 && itemData[base + 10]!= 32)
                    ) {
                    int bgPos = itemData[base + 2];
                    int newPos=(bgPos==32) ? (screenWidth-17) :  32;
                    itemData[base + 2] = newPos;
                }
                }
                break;

            case 2:
                Image canvas = null;
                if (itemData[base + 5] < 0) {
                    // Type 2 creates a mutable image sized by the bytes at addr + 1 and addr + 2
                    // (offset by 127 like type 1), with its Graphics in the next slot and both
                    // slots taking id -1. The position is at addr + 3 and the depth at addr + 7.
                    Graphics canvasGraphics = (canvas = Image.createImage(script[addr + 1] + 127, script[addr + 2] + 127)).getGraphics();
                    itemData[base + 5] = imageCount;
                    imageObjects[imageCount] = canvas;
                    imageIds[imageCount] = -1;
                    imageCount++;
                    itemData[base + 6] = imageCount;
                    imageObjects[imageCount] = canvasGraphics;
                    imageIds[imageCount] = -1;
                    imageCount++;
                    loaded = false;
                }
                if (canvas == null) {
                    canvas = (Image) imageObjects[itemData[base + 5]];
                }
                int canvasPosition = readS32(addr + 3);
                itemData[base + 2] = evalCoord(canvasPosition, canvas.getWidth(), true);
                itemData[base + 3] = evalCoord(canvasPosition, canvas.getHeight(), false);
                itemData[base + 4] = script[addr + 7];
                break;

            case 4:
                // Type 4 holds a 24-bit colour at addr + 1, the top-left corner at addr + 4, the
                // bottom-right corner at addr + 8 and the depth at addr + 12.
                int color = readU24(addr + 1);
                itemData[base + 12] = color;
                int corner = readS32(addr + 4);
                itemData[base + 2] = evalCoord(corner, 0, true);
                itemData[base + 3] = evalCoord(corner, 0, false);
                corner = readS32(addr + 8);
                itemData[base + 10] = evalCoord(corner, 0, true);
                itemData[base + 11] = evalCoord(corner, 0, false);
                itemData[base + 4] = script[addr + 12];
                break;

            case 5:
            case 6:
            case 7:
                if (itemData[base + 5] < 0) {
                    // Types 5 to 7 resolve two cache slots. One is the text resource, whose id is
                    // the word at addr + 1 plus saveData byte 0xe0; the other is the font image
                    // whose id GameTextRenderer derives from that text. Both may be fetched in one
                    // call.
                    int textId = readU16(addr + 1) + readBits(0xe0, 1);
                    int textSlot = findImageSlot(textId);
                    if (textSlot < 0) {
                        textSlot = imageCount++;
                        byte[] data = ResourceLoader.load(textId);
                        imageObjects[textSlot] = data;
                        imageIds[textSlot] = (short) textId;
                        loaded = false;
                    }
                    itemData[base + 5] = textSlot;
                    int fontId = GameTextRenderer.getEntryAddress(GameTextRenderer.getCount((byte[]) imageObjects[textSlot]));
                    int fontSlot = findImageSlot(fontId);
                    if (fontSlot < 0) {
                        fontSlot = imageCount++;
                        Image fontImage = ImageLoader.loadImage(fontId, 0);
                        imageObjects[fontSlot] = fontImage;
                        imageIds[fontSlot] = (short) fontId;
                        loaded = false;
                    }
                    itemData[base + 6] = fontSlot;
                }
                // The record number is the unsigned byte at addr + 3.
                int record = script[addr + 3] & 0xff;
                itemData[base + 10] = record;
                byte text[];
                // Type 6 is a box: the corners at addr + 4 and addr + 8 become its position and
                // its size (fields 12 and 13), and the depth is at addr + 12. The text is wrapped
                // now, field 14 starts at 0, and field 15 gets the first line table entry.
                if (script[addr] == 6) {
                    text = (byte[]) imageObjects[itemData[base + 5]];
                    GameTextRenderer.selectRecord(GameTextRenderer.getCount(text));
                    int boxCorner = readS32(addr + 4);
                    itemData[base + 2] = evalCoord(boxCorner, 0, true);
                    itemData[base + 3] = evalCoord(boxCorner, 0, false);
                    boxCorner = readS32(addr + 8);
                    itemData[base + 12] = evalCoord(boxCorner, 0, true) - itemData[base + 2];
                    itemData[base + 13] = evalCoord(boxCorner, 0, false) - itemData[base + 3];
                    itemData[base + 4] = script[addr + 12];
                    GameTextRenderer.wrapLines(itemData[base + 12], itemData[base + 13], text,
                                                GameTextRenderer.getRecordOffset(text, record), GameTextRenderer.getRecordLength(text, record));
                    itemData[base + 14] = 0;
                    itemData[base + 15] = GameTextRenderer.lineTable[0];
                } else {
                    text = (byte[]) imageObjects[itemData[base + 5]];
                    GameTextRenderer.selectRecord(GameTextRenderer.getCount(text));
                    int width;
                    // Types 5 and 7 are single lines: a packed position at addr + 4 anchored by
                    // the text width and cell height, and the depth at addr + 8.
                    if (script[addr] == 7) {
                        width = textBuffer[record << 5] * GameTextRenderer.charAdvance;
                    } else {
                        width = GameTextRenderer.getRecordLength(text, record) * GameTextRenderer.charAdvance;
                    }
                    int pos = readS32(addr + 4);
                    itemData[base + 2] = evalCoord(pos, width, true);
                    itemData[base + 3] = evalCoord(pos, GameTextRenderer.cellHeight, false);
                    itemData[base + 4] = script[addr + 8];
                }
                text = null;
                break;

            case 8:
                // Type 8 holds the panel style byte at addr + 1, which goes into field 12 and
                // selects the drawPanel branch. The corners are at addr + 2 and addr + 6, and the
                // depth at addr + 10.
                byte style = script[addr + 1];
                itemData[base + 12] = style;
                int panelCorner = readS32(addr + 2);
                itemData[base + 2] = evalCoord(panelCorner, 0, true);
                itemData[base + 3] = evalCoord(panelCorner, 0, false);
                panelCorner = readS32(addr + 6);
                itemData[base + 10] = evalCoord(panelCorner, 0, true);
                itemData[base + 11] = evalCoord(panelCorner, 0, false);
                itemData[base + 4] = script[addr + 10];
                break;

            default:return loaded;
        }
        return loaded;
    }

    /**
     * Linear search of the cache; returns the first slot with this id, or -1.
     */
    public final int findImageSlot(int id) {
        for (int i = 0; i < imageCount; i++) {
            if (imageIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the game action a script asks for with op 35. arg is a vars index holding the action's
     * input, used by some actions. Several actions finish with saveRecord after changing saveData
     * through writeBits.
     */
    public final void runAction(int action, int arg) {
        switch (action) {
            case 0:
            	// Action 0 runs only when vars[200] is 9 or 11. In cup mode (vars[15] is 2) it
            	// zeroes the cup round and four bytes at 113, and marks the stored cup match empty
            	// with 255. League mode (vars[15] is 1) does the same for the league bytes. In
            	// both cases byte 0x101 is cleared and the record saved.
            	switch ( vars[200] ) {
                    case 11:
                    case 9:
                        if (vars[15] == 2) {
                            vars[32] = 0;
                            writeBits(0xde, 1, 0);
                            writeBits(113, 4, 0);
                            writeBits(0x11b, 1, 255);
                            writeBits(0x11c, 1, 255);
                            writeBits(0x11d, 1, 255);
                        } else
                        if (vars[15] == 1) {
                        	vars[31] = 0;
                            writeBits(0xdd, 1, 0);
                            writeBits(109, 4, 0);
                            writeBits(0x118, 1, 255);
                            writeBits(0x119, 1, 255);
                            writeBits(0x11a, 1, 255);
                        }
                        writeBits(0x101, 1, 0);
                        saveRecord();
                        return;
                    default:
                        return;
            	}

            case 4: {
                // Action 4 fills text slots 1 to 3 with the three best records from bytes 240 to
                // 242, or from 243 to 245 when vars[arg] is 1. A value is written as decimal
                // character codes with its length first, and 99 marks an empty entry.
                int first = 240;
                int last = 242;
                if (vars[arg] == 1) {
                    first = 243;
                    last = 0xf5;
                }
                int destPtr = 32;
                for (int i = first; i <= last; i++) {
                    if (saveData[i] != 99) {
                        byte v[] = (new StringBuffer()).append(saveData[i]).toString().getBytes();
                        textBuffer[destPtr] = (short) v.length;
                        for (int j = 0; j < v.length; j++) {
                            textBuffer[destPtr + j + 1] = (short) v[j];
                        }
                    } else {
                        // "N/A"
                        textBuffer[destPtr + 1] = 78;
                        textBuffer[destPtr + 2] = 47;
                        textBuffer[destPtr + 3] = 65;
                        textBuffer[destPtr] = 3;
                    }
                    destPtr += 32;
                }
                break;
            }

            case 6: {
                // Action 6 loads record 120 of text resource 57 plus byte 0xe0, which must already
                // be cached, into slot 0, and puts byte 212 at the slot's first '/'.
                byte p[] = (byte[]) imageObjects[findImageSlot(57 + readBits(0xe0, 1))];
                GameTextRenderer.selectRecord(0);
                loadTextSlot(120, p, 0);
                setText(saveData[212], 0, -1);
                break;
            }

            case 7: {
                byte p[] = (byte[]) imageObjects[findImageSlot(0x39 + readBits(0xe0, 1))];
                GameTextRenderer.selectRecord(0);
                loadTextSlot(97, p, 0);
                // Action 7 loads record 97 with the league round from byte 210, shown one higher
                // unless vars[2] is 2, the value drawPanel treats as the results view.
                int round = saveData[210];
                if (vars[2] != 2) {
                    round++;
                }
                setText(round, 0, -1);
                break;
            }

            case 8:
                // Action 8 stores the chosen team in byte 246 and as league team index 0,
                // schedules the league round held in byte 210, and saves.
                writeBits(246, 1, vars[arg]);
                writeBits(0, 1, vars[arg]);
                scheduleLeagueRound(saveData[210]);
                saveRecord();
                break;

            case 9: {
                // Action 9 advances the league round counter, mirrors it in vars[20], and plays
                // the current fixtures through applyResults.
                int round = readBits(0xd2, 1) + 1;
                writeBits(0xd2, 1, round);
                vars[20] = (byte) round;
                applyResults();
                break;
            }

            case 10: {
                // Action 10 records and shows a finished match. Slot 0 gets record 94 with the two
                // team names at positions 0 and 4, then both goal counts in home order.
                byte names[] = (byte[]) imageObjects[findImageSlot(0x39 + readBits(0xe0, 1))];
                GameTextRenderer.selectRecord(0);
                loadTextSlot(94, names, 0);
                drawText(70 + readBits(206, 1), names, 0, 0);
                drawText(70 + readBits(207, 1), names, 0, 4);
                int goalsA = readBits(249, 1);
                int goalsB = readBits(250, 1);
                int i = 0;
                // Packs the two goal counts as nibbles, swapped when save byte 248 is 1. That is
                // the flag scheduleLeagueRound and scheduleCupRound set when the player's team is
                // the high-nibble side.
                int score = goalsA + (goalsB << 4);
                if (readBits(248, 1) == 1) {
                    score = goalsB + (goalsA << 4);
                }
                // Byte 205 is the competition mode. Mode 1 ranks team index 0 and stores the score
                // as the result of league fixture 0; mode 2 stores it at the player's cup match
                // slot held in byte 223.
                switch (readBits(205, 1)) {
                    case 1:
                        computeRank();
                        writeBits(0x3c, 1, score);
                        break;

                    case 2:
                        writeBits(0x65 + readBits(223, 1), 1, score);
                        break;
                    default:break;
                }
                if (readBits(248, 1) == 1) {
                    goalsA = readBits(250, 1);
                    goalsB = readBits(249, 1);
                    i = 1;
                }
                setText(goalsA, 0, -1);
                setText(goalsB, 0, -1);
                for (int slot = 1; slot <= 4; slot++) {
                    loadTextSlot(96, names, slot);
                }
                loadTextSlot(95, names, 2);
                // Fills the eight match figures from bytes 0xfb to 0x102, two per slot in slots 1
                // to 4. When the sides are swapped, i alternates between 1 and -1, so each pair is
                // read the other way round: 0xfc, 0xfb, 0xfe, 0xfd and so on.
                for (int k = 0; k < 8; k++) {
                    setText(readBits(0xfb + k + i, 1), 1 + (k >> 1), -1);
                    if (i < 0) {
                        i = 1;
                    } else if (i != 0) {
                        i = -1;
                    }
                }

                // Then schedules the next match: in cup mode only while the round in byte 0xde is
                // at most 4, and in league mode for round vars[20].
                if (vars[15] == 2) {
                	int teamId = readBits(0xde, 1);
                    if (teamId <= 4) {
                    	scheduleCupRound(teamId);
                    	vars[33] = (byte) readBits(0xdf, 1);
                    }
                }else if ( vars[15] == 1) {
                	scheduleLeagueRound(vars[20]);
                }
                saveRecord();
                break;
            }

            case 11:
                // Action 11 sets the two teams of a single match from vars[arg] and vars[arg + 1],
                // with byte 248 cleared so action 20 lists byte 246 first.
                writeBits(246, 1, vars[arg]);
                writeBits(247, 1, vars[arg + 1]);
                writeBits(248, 1, 0);
                break;

            case 15:
                // Action 15 starts a cup: it stores the team, sets the cup round to 1, draws the
                // bracket and saves.
                writeBits(246, 1, vars[arg]);
                writeBits(0xde, 1, 1);
                vars[32] = (byte) readBits(0xde, 1);
                scheduleCupRound(1);
                vars[33] = (byte) readBits(0xdf, 1);
                saveRecord();
                break;

            case 16: {
                // Action 16 simulates the other matches of the current cup round, skipping the
                // player's slot in byte 0xdf, then advances the round.
                int round = readBits(0xde, 1);
                simulateCupRound(round, readBits(0xdf, 1));
                round++;
                writeBits(0xde, 1, round);
                vars[32] = (byte) round;
                saveRecord();
                break;
            }

            case 17:
           	    // Action 17 runs scheduleCupRound for the round stored in byte 0xde and mirrors
           	    // the player's slot in vars[33].
           	    scheduleCupRound(readBits(0xde, 1));
                vars[33] = (byte) readBits(0xdf, 1);
                break;

            case 18:
                // Action 18 inserts the league rank vars[22] into the ascending list at bytes 240
                // to 242.
                insertSorted(240, 0xf2, vars[22]);
                break;

            case 19:
                // Action 19 sets vars[30] to 55 when byte 249 is below byte 250 and to 54
                // otherwise, then inserts the cup round vars[32] into the descending list at bytes
                // 243 to 245.
                vars[30] = 54;
                if (readBits(249, 1) < readBits(250, 1)) {
                    vars[30] = 55;
                }
                insertSorted(243, 0xf5, vars[32]);
                break;

            case 20:
                // Action 20 restores the stored match of the current mode into bytes 246 to 248
                // unless it was marked empty with 255. It then lists the two teams in vars[16] and
                // vars[17], swapped when byte 248 is 1.
                if (vars[15] == 2) {
                    if (readBits(0x11b, 1) != 255) {
                        writeBits(0xf6, 1, readBits(0x11b, 1));
                        writeBits(0xf7, 1, readBits(0x11c, 1));
                        writeBits(248, 1, readBits(0x11d, 1));
                    }
                } else
                if (vars[15] == 1) {
                    if (readBits(0x118, 1) != 255) {
                        writeBits(246, 1, readBits(0x118, 1));
                        writeBits(0xf7, 1, readBits(0x119, 1));
                        writeBits(248, 1, readBits(0x11a, 1));
                    }
                }
                vars[16] = (short) readBits(246, 1);
                vars[17] = (short) readBits(0xf7, 1);
                if (readBits(248, 1) == 1) {
                    vars[16] = (short) readBits(0xf7, 1);
                    vars[17] = (short) readBits(246, 1);
                }
                // Rows of 42 pixels that fit below the first 25 pixels: a 320-pixel screen gives
                // 7.
                vars[4] = (byte) ((screenHeight - 25) / 42);
                break;

            case 21:
                System.out.println("trigger SMS event with param="+vars[arg]);
                // Action 21 hands vars[arg] to the purchase screen and requests state 0x100.
                MainCanvas.smsScreen.purchasePoint = vars[arg];
                System.out.println(":..> set SMS purchase point = "+vars[arg]);
                requestState(0x100);
                break;

            case 22: {
                short rankValue;
                // Action 22 sets vars[37] to 1 only when team index vars[arg] is not 1, 5, 14, 15
                // or 16 and above, and its bit in the three-byte value at 0x13a is clear;
                // otherwise it sets 0.
                if ((rankValue=vars[arg]) != 1 && rankValue != 5 && rankValue != 14 && rankValue != 15 && rankValue < 16) {
                   int boughtTeam=readBits(0x13a,3);
                   System.out.println(":. get SMS data = "+boughtTeam);
                   if ((boughtTeam & (1 << rankValue))==0)  {
                       System.out.println("-> need to buy team "+rankValue);
                       vars[37] = 1;

                   } else {
                       System.out.println("-> already bought team "+rankValue);
                       vars[37] = 0;
                   }
                } else {
                   System.out.println("-> no need to buy team "+rankValue);
                   vars[37] = 0;
                }
                break;
            }

            case 23:
               System.out.println("Lose the game, ask the user whether restart CUP match?");
               System.out.println("varTab[VAR_RESTART_CUP_MATCH] = "+vars[35]);
               System.out.println("current tabVars["+arg+"]= "+vars[arg]);
               // Action 23: value 15 requests the purchase screen with point 22, and value 7
               // requests state 0x20 only when vars[35] is 1.
               if ( 15==vars[arg] ) {
                  System.out.println("Send SMS ...");
                  MainCanvas.smsScreen.purchasePoint = 22;
                  requestState(0x100);
               }else
               if ( 7==vars[arg] ) {
                  System.out.println("tabVars[ConstantInterface.VAR_RESTART_CUP_MATCH] = "+vars[35]);
                  if ( vars[35] == 1) {
                     System.out.println("Change state!");
                     requestState(0x20);
                  }
               }
               break;

            case 24:
                // Action 24 stores vars[3] into byte 200.
                writeBits(200, 1, vars[3]);
                break;

            case 25:
                // Action 25 writes vars[10] to vars[34] back to bytes 200 to 224, re-encodes the
                // team count into byte 211, and saves.
                for (int index = 200; index < 225; index++) {
                    writeBits(index, 1, vars[index - 200 + 10]);
                }
                writeBits(211, 1, 4 + (vars[21] << 1));
                saveRecord();
                break;

            case 26:
            	// Action 26 switches the text set. Each cached resource with id 57, 66, 75 or 84
            	// plus the old offset in byte 0xe0 is replaced by the resource with the same base
            	// id plus vars[5]. The new offset is then saved, and the renderer's glyph data is
            	// reloaded from id 57 plus that offset.
            	for (int index = 0; index < 4; index++) {
                    int slot = findImageSlot(57 + (index * 9) + readBits(0xe0, 1));
                    if (slot==-1) {
                         continue;
                    }
                    int newId = imageIds[slot] - readBits(0xe0, 1) + vars[5];
                    imageObjects[slot] = null;
                    imageObjects[slot] = ResourceLoader.load(newId);
                    imageIds[slot] = (short) newId;
                }

                writeBits(0xe0, 1, vars[5]);
                writeBits(199, 1, 100);
                saveRecord();
                GameTextRenderer.glyphData = null;
                GameTextRenderer.glyphData = GameTextRenderer.loadSection(57 + readBits(0xe0, 1), 0);
                break;

            default:
                break;
        }
    }

    /**
     * Draws a type-8 panel, with field 12 picking the style: 1 a fixture or result list, 2 the
     * league table, 3 the cup bracket with a scroll bar, 4 a flag and a label, 5 an icon legend.
     * Fields 2 and 10 give the horizontal extent whose midpoint centres styles 1 and 2.
     */
    public final void drawPanel(int base, Graphics g) {
        Image flagSheet = (Image) imageObjects[findImageSlot(0x6a)];
        int centreX = itemData[base + 2] + ((itemData[base + 10] - itemData[base + 2]) >> 1);
        // League size from vars[21]: a value of 2 gives 8 teams.
        int teamCount = vars[21] * 2 + 4;
        byte names[] = (byte[]) imageObjects[findImageSlot(0x39 + readBits(0xe0, 1))];
        switch (itemData[base + 12]) {
            case 1: {
                int fixture = 50;
                int result = 60;
                int teamList = 0;
                boolean showResults = vars[2] == 2;
                if (showResults) {
                    centreX -= 8;
                    // The results view reads the previous round's fixtures, which
                    // scheduleLeagueRound copies from offset 50 to 55 before it writes a new round.
                    fixture = 55;
                }
                // Cup mode lists the bracket instead. Round vars[32] has 32 >> round teams (16 in
                // round 1), its fixtures start at 86, 94, 98 or 100, the results start at 101, and
                // the team ids sit at 70.
                if (vars[15] == 2) {
                    byte roundStarts[] = new byte[5];
                    roundStarts[1] = 86;
                    roundStarts[2] = 94;
                    roundStarts[3] = 98;
                    roundStarts[4] = 100;
                    teamCount = 32 >> vars[32];
                    fixture = roundStarts[vars[32]];
                    result = 101;
                    teamList = 70;
                    if (showResults) {
                        fixture = roundStarts[vars[32] - 1];
                        teamCount <<= 1;
                    }
                }
                Image glyphs = (Image) imageObjects[findImageSlot(0x2c)];
                GameTextRenderer.selectRecord(1);
                int rows = teamCount >> 1;
                // Centres the rows vertically below the title area: if the renderer's line height
                // is 16, 4 rows on 320 pixels start at 6 + (297 - 76) / 2 = 116.
                int start = 6 + ((screenHeight - 23 - rows * (GameTextRenderer.lineHeight + 3)) >> 1);
                for (int j = 0; j < rows; j++) {
                    // A fixture byte holds the home index in its low nibble and the away index in
                    // its high nibble. These are indices into the team list at teamList, not team
                    // ids.
                    byte home = saveData[teamList + (saveData[fixture] & 0xf)];
                	GameTextRenderer.drawLabel(g, glyphs, centreX - 33 - 27, start + 1, names, 70 + home, "dico");
                	GameTextRenderer.drawLabel(g, glyphs, centreX + 14 - 10, start + 1, names, 70 + saveData[teamList + ((saveData[fixture] & 0xf0) >> 4)], "dico");
                    if (showResults) {
                        String str = new String((new StringBuffer(String.valueOf(saveData[result] & 0xf)))
                                                 .append("-")
                                                 .append((saveData[result] & 0xf0) >> 4)
                                                 .toString());
                        // A result byte holds the home goals in its low nibble and the away goals
                        // in its high one; the score text sits right of centre.
                        GameTextRenderer.drawBytes(g, glyphs, centreX + 48 - (str.length() - 3) * 6 + 5, start,
                                                    str.getBytes(), 0, str.length());
                        result++;
                    }
                    GameTextRenderer.drawLabel(g, glyphs, centreX - 6 - 5, start + 1, names, 0x6d, "dico");
                    start += GameTextRenderer.lineHeight + 3 + 7;
                    fixture++;
                }
                break;
            }
            case 2: {
                Image glyphs = (Image) imageObjects[findImageSlot(0x2b)];
                GameTextRenderer.selectRecord(0);
                // Style 2 publishes the team count in vars[9], and in vars[4] the number of
                // 42-pixel rows that fit below a 35-pixel header.
                vars[9] = (byte) teamCount;
                int height = itemData[base + 11] - itemData[base + 3] - 35;
                vars[4] = (byte) (height / 42);
                int rowY = itemData[base + 3] + 35;
                byte ranking[] = new byte[10];
                boolean used[] = new boolean[10];
                int k = 0;
                for (int i = 0; i < teamCount; i++) {
                    used[i] = false;
                }
                // order the teams by points, then by wins or draws
                for (int i = 0; i < teamCount; i++) {
                    byte top = -1;
                    for (int j = 0; j < teamCount; j++) {
                        if (!used[j] && (saveData[10 + j] > top ||
                                saveData[10 + j] == top &&
                                 (saveData[20 + j] > saveData[20 + k] || saveData[30 + j] > saveData[30 + k]))) {
                            top = saveData[10 + j];
                            k = j;
                        }
                    }
                    used[k] = true;
                    ranking[i] = (byte) k;
                }

                centreX -= 4;
                // Draws rows from the scroll position vars[3] for vars[4] rows, stopping at the
                // last team.
                for (int j = vars[3]; j < Math.min(vars[4] + vars[3], vars[9]); j++) {
                    byte team = saveData[ranking[j]];
                    // Ranks below 10 get a leading space, so both forms are two characters wide.
                    if (j + 1 > 9) {
                        GameTextRenderer.drawBytes(g, glyphs, centreX - 50, rowY,
                                                    (new StringBuffer()).append(j + 1).toString().getBytes(), 0, 2);
                    } else {
                        GameTextRenderer.drawBytes(g, glyphs, centreX - 50, rowY,
                                                    (new StringBuffer(" ")).append(j + 1).toString().getBytes(), 0, 2);
                    }
                    GameTextRenderer.pendingIndex = team;
                    // Slot 1 gets record 106 with the team name at position 0 and the points at
                    // column 10; pendingIndex carries the team id only while this line is built
                    // and drawn.
                    loadTextSlot(106, names, 1);
                    drawText(70 + team, names, 1, 0);
                    setText(saveData[ranking[j] + 10], 1, 10);
                    GameTextRenderer.drawEncoded(g, glyphs, centreX - 22, rowY, textBuffer, 33, 20);
                    GameTextRenderer.pendingIndex = -1;
                    loadTextSlot(107, names, 2);
                    // Slot 2 gets record 107 with the counts at 20, 40 and 30 + index (wins,
                    // losses and draws as applyResults keeps them) at columns 2, 7 and 12.
                    setText(readBits(20 + ranking[j], 1), 2, 2);
                    setText(readBits(40 + ranking[j], 1), 2, 7);
                    setText(readBits(30 + ranking[j], 1), 2, 12);
                    GameTextRenderer.drawEncoded(g, glyphs, centreX - 34 - 7, rowY + 18, textBuffer, 65, textBuffer[64]);
                    // Flags sit in 20 by 16 cells, 14 per row, so team 17 uses source (60, 16).
                    Engine.drawImageRegion(g, flagSheet, centreX + 52, rowY, (team % 14) * 20, (team / 14) * 16, 20, 16, 0);
                    rowY += 42;
                }

                break;
            }
            case 3: {
                // Style 3 first draws the scroll track down the left edge: an 8 by 10 top cap at y
                // 23, middle pieces of up to 59 rows copied from source y 11, and a bottom cap
                // from source y 70 at screenHeight - 10. On a 320-pixel screen the pieces start at
                // 33, 92, 151, 210 and 269, the last one 41 rows tall.
                int step = 59;
                int bottom = screenHeight - 10;
                Image bar = (Image) imageObjects[findImageSlot(0x25)];
                Engine.drawImageRegion(g, bar, 0, 23, 0, 0, 8, 10, 0);
                for (int y = 33; y < bottom; y += step) {
                    if ((y + 59) > bottom) {
                        step = bottom - y;
                    }
                    Engine.drawImageRegion(g, bar, 0, y, 0, 11, 8, step, 0);
                }

                Engine.drawImageRegion(g, bar, 0, bottom, 0, 70, 8, 10, 0);
                if (vars[6] > 2) {
                    Image thumb = (Image) imageObjects[findImageSlot(0x63)];
                    // The thumb size is the track split into vars[6] - 1 steps, capped at 59, and
                    // the last row pins the thumb to the bottom. With 320 pixels and vars[6] of 5
                    // the step is 69, so row 4 puts a 59-row thumb at 251.
                    int length = (bottom - 33) / (vars[6] - 1);
                    int thumbY = 33 + (vars[2] * length);
                    if (vars[2] == vars[6] - 1) {
                        thumbY = bottom - Math.min(length, 59);
                    }
                    if (length > 59) {
                        length = 59;
                    }
                    Engine.drawImageRegion(g, thumb, 2, thumbY, 0, 0, thumb.getWidth(), length, 0);
                }
                // The bracket is clipped to the area right of x 32 and below y 48, and the
                // caller's clip is restored afterwards.
                int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
                g.setClip(32, 48, screenWidth - 32, (screenHeight - 48));

                Image box = (Image) imageObjects[findImageSlot(0x67)];
                Image glyphs = (Image) imageObjects[findImageSlot(44)];
                byte bracketNames[] = (byte[]) imageObjects[findImageSlot(0x4b + readBits(0xe0, 1))];
                GameTextRenderer.selectRecord(1);
                // Centres the box between x 32 and the screen edge: a 120-wide box on 240 pixels
                // starts at 76.
                int boxX = (32 + (screenWidth - box.getWidth())) >> 1;
                int top = 48;
                // vars[6] boxes with 7-pixel gaps are centred below y 48 when they fit; otherwise
                // the list starts at 54 and scrolls.
                int total = vars[6] * box.getHeight() + (vars[6] - 1) * 7;
                int margin = (screenHeight - 48 - total) >> 1;
                if (margin > 0) {
                    top = 48 + margin;
                } else {
                    top += 6;
                }
                int rowHeight = box.getHeight() + 7;
                int boxRight = boxX + box.getWidth();
                int lineEnd = boxRight + ((screenWidth - boxRight) >> 1);
                byte roundStarts[] = {86, 94, 98, 100};
                // vars[44] receives the number of rows that lie beyond the screen, which is the
                // scroll limit.
                int visible = (screenHeight - top) / rowHeight;
                if (vars[6] > visible) {
                    vars[44] = (short) (vars[6] - visible);
                } else {
                    vars[44] = 0;
                }
                int rowY = top - (vars[2] * rowHeight);
                g.setColor(-1);
                for (int i = 0; i < vars[6]; i++) {
                    // vars[4] is the round being viewed: round 1 has no incoming lines on the
                    // left, and round 4 no outgoing ones on the right. On the right, a vertical
                    // line joins the two stubs and a line runs on to the screen edge at rowY + 26.
                    if (vars[4] != 1) {
                        for (int line = 0; line < 2; line++) {
                            g.drawLine(32 + ((boxX - 32) >> 1), rowY + 7 + line * 36, boxX, rowY + 7 + line * 36);
                        }
                    }
                    if (vars[4] != 4) {
                        for (int line = 0; line < 2; line++) {
                            g.drawLine(boxRight, rowY + 7 + line * 36, lineEnd, rowY + 7 + line * 36);
                        }
                        g.drawLine(lineEnd + 1, rowY + 8, lineEnd + 1, rowY + 42);
                        g.drawLine(lineEnd + 1, rowY + 26, screenWidth, rowY + 26);
                    }
                    Engine.drawImageRegion(g, box, boxX, rowY, 0, 0, box.getWidth(), box.getHeight(), 0);
                    // Teams appear only for rounds already reached, that is when vars[4] is at
                    // most the cup round vars[32]. Fixture nibbles index the bracket ids at 70;
                    // the home flag goes top left and the away flag bottom right.
                    if (vars[4] <= vars[32]) {
                        int fixture = readBits(roundStarts[vars[4] - 1] + i, 1);
                        byte home = (byte) readBits(0x46 + (fixture & 0xf), 1);
                        byte away = (byte) readBits(0x46 + ((fixture >> 4) & 0xf), 1);
                        Engine.drawImageRegion(g, flagSheet, boxX, rowY + 15, (home % 14) * 20, (home / 14) * 16, 20, 16, 0);
                        Engine.drawImageRegion(g, flagSheet, boxX + box.getWidth() - 20, rowY + box.getHeight() - 15 - 16, (away % 14) * 20,
                                    (away / 14) * 16, 20, 16, 0);
                        int label = 4 + home;
                        for (int line = 0; line < 2; line++) {
                            // The first label, at rowY + 2, names the home team and the second, 36
                            // pixels lower, the away team, both from record 4 + team id.
                            GameTextRenderer.drawLabel(g, glyphs, boxX + 3, (rowY + 2) + (line * 36), bracketNames, label, "dicos");
                            label = 4 + away;
                        }
                    }
                    rowY += rowHeight;
                }

                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                break;
            }
            case 4: {
                Image flags = (Image) imageObjects[findImageSlot(96)];
                // Style 4 divides the free width after x 28 and the free height after y 33 into
                // four steps. The loop draws only the first 24 by 16 flag cell, with a fixed
                // shadowed string one row step below it.
                int colStep = (screenWidth - 28 - 72) >> 2;
                int x0 = 28 + colStep;
                int rowStep = (screenHeight - 33 - 72) >> 2;
                int y0 = 33 + rowStep;
                colStep += 24;
                rowStep += 16;
                for (int i = 0; i < 1; i++) {
                    Engine.drawImageRegion(g, flags, x0 + i % 3 * colStep, y0 + i / 3 * rowStep, i * 24, 0, 24, 16, 0);
                }
                GameTextRenderer.drawShadowText(g, "\u7b80\u4f53\u4e2d\u6587", x0, y0 + rowStep, 16748800);
                break;
            }
            case 5: {
                Image icons = (Image) imageObjects[findImageSlot(105)];
                int[] widths = {16, 16, 11, 9, 13};
                int[] heights = {14, 14, 14, 11, 13};
                int[] labels = {141, 142, 143, 139, 144};
                int from = 0;
                int to = 3;
                int total = 0;
                int srcX = 0;
                // Style 5 lists icons 0 to 2, or icons 3 and 4 when vars[7] is 6; in that case
                // srcX starts past the first three icon widths (43) in the strip.
                if (vars[7] == 6) {
                    from = 3;
                    to = 5;
                    srcX = widths[0] + widths[1] + widths[2];
                }
                for (int i = from; i < to; i++) {
                    total += heights[i];
                }
                // Centres the block below y 33: three 14-pixel rows with two 10-pixel gaps are 62
                // high and start at 145 on a 320-pixel screen.
                int blockHeight = total + (to - from - 1) * 10;
                int y = 33 + ((screenHeight - 33 - blockHeight) >> 1);
                Image glyphs = (Image) imageObjects[findImageSlot(43)];
                GameTextRenderer.selectRecord(0);
                // When vars[7] is 6, records 130 and 139 are drawn as a centred heading at y 66,
                // separated by a slash.
                if (vars[7] == 6) {
                    int firstWidth = GameTextRenderer.getRecordLength(names, 130) * GameTextRenderer.charAdvance;
                    int lineWidth = firstWidth + GameTextRenderer.getRecordLength(names, 139) * GameTextRenderer.charAdvance
                                    + GameTextRenderer.charAdvance;
                    int x = 28 + ((screenWidth - 28 - lineWidth) >> 1);
                    GameTextRenderer.drawLabel(g, glyphs, x, 66, names, 130, "dico");
                    int slashX = x + (firstWidth + 8);
                    GameTextRenderer.drawString(g, glyphs, slashX, 66, "/");
                    GameTextRenderer.drawLabel(g, glyphs, slashX + (GameTextRenderer.charAdvance + 5), 66, names, 139, "dico");
                }
                for (int i = from; i < to; i++) {
                    Engine.drawImageRegion(g, icons, 38, y, srcX, 0, widths[i], heights[i], 0);
                    // Label 144 is shown as 141. When vars[7] is 6, any label other than 141 gets
                    // a slash and a second label: 142 on the first row, 141 after that.
                    if (labels[i] == 144) {
                        labels[i] = 141;
                    }
                    GameTextRenderer.drawLabel(g, glyphs, 38 + widths[i] + 5, y, names, labels[i], "dico");
                    if (labels[i] == 141) {
                        srcX += widths[i];
                        y += heights[i] + 10;
                    } else {
                        if (vars[7] == 6) {
                            int slashX = 38 + widths[i] + 5 + GameTextRenderer.getRecordLength(names, labels[i]) * GameTextRenderer.charAdvance + 2;
                            GameTextRenderer.drawString(g, glyphs, slashX, y, "/");
                            GameTextRenderer.drawLabel(g, glyphs, slashX + (GameTextRenderer.charAdvance + 2), y, names, i == from ? 142 : 141, "dico");
                        }
                        srcX += widths[i];
                        y += heights[i] + 10;
                    }
                }
                break;
            }
            default:break;

        }
        names = null;
    }

    /**
     * Copies record recordIndex of text p into textBuffer slot slot, with the length in the slot's
     * first cell.
     */
    public final void loadTextSlot(int recordIndex, byte p[], int slot) {
        int offset = slot << 5;
        textBuffer[offset] = (byte) GameTextRenderer.getRecordLength(p, recordIndex);
        GameTextRenderer.decodeChars(p, GameTextRenderer.getRecordOffset(p, recordIndex), textBuffer[offset], textBuffer, offset + 1);
    }

    /**
     * Decodes a record into slot slot starting at character start and leaves the stored length
     * unchanged, so it overwrites part of the text loaded earlier.
     */
    public final void drawText(int recordIndex, byte p[], int slot, int start) {
        GameTextRenderer.decodeChars(p, GameTextRenderer.getRecordOffset(p, recordIndex), GameTextRenderer.getRecordLength(p, recordIndex), textBuffer, (slot << 5) + 1 + start);
    }

    /**
     * Writes value into text slot slot. Mode -1 puts it at the first '/' found in the slot. A mode
     * of 0 or more is a column, and single digits move one place further right so two-character
     * fields line up: value 7, slot 2, mode 2 lands at index 68.
     */
    public final void setText(int value, int slot, int mode) {
        boolean replace = false;
        int i = (slot << 5) + 1;
        if (mode == -1) {
            replace = true;
            mode = 0;
        }
        for (mode += i; (replace) && (mode < ((slot + 1) << 5)) && (textBuffer[mode] != '/'); mode++) {
            ;
        }
        if ((!replace) && (value < 10)) {
            mode++;
        }
        if (mode < (slot << 5)) {
            mode = slot << 5;
        }
        GameTextRenderer.insertNumber(value, textBuffer, mode, true, replace);
    }

    /**
     * Sets vars[22] to 1 plus the number of teams 1 to n - 1 ahead of team index 0. A team counts
     * as ahead with more points, or with equal points and a higher count at 20 + i, or failing
     * that a higher count at 30 + i.
     */
    public final void computeRank() {
        int n = readBits(211, 1);
        int points = readBits(10, 1);
        int rank = 0;
        for (int i = 1; i < n; i++) {
            if (saveData[10 + i] > points) {
                rank++;
            } else if (saveData[10 + i] == points) {
                if (saveData[20 + i] > readBits(20, 1)) {
                    rank++;
                } else if (saveData[30 + i] > readBits(30, 1)) {
                    rank++;
                }
            }
        }
        vars[22] = (short) (rank + 1);
    }

    /**
     * Writes the fixtures of league round round into bytes 50 onward, one byte per match with the
     * home index in the low nibble and the away index in the high one, and records the player's
     * match. Team 0 keeps its side and meets indices 1, 2, 3 in turn, while the others follow the
     * circle method, so rounds 0 to n - 2 pair every team once.
     */
    public final void scheduleLeagueRound(int round) {
        int next = 1;
        int n = readBits(211, 1);
        int numTeams = n >> 1;
        int numMatches = n - 1;
        int step = round % numMatches;
        int j = readBits(50, 1);
        int k = readBits(248, 1) == 0 ? 1 : 0;
        // Round 0 draws the season. A coin flip puts team 0 at home (0x10, byte 248 = 0) or away
        // (0x01, byte 248 = 1), and n - 1 distinct opponents are drawn from resource 0x35.
        if (round == 0) {
            byte pool[] = ResourceLoader.load(0x35);
            int poolStart = 0;
            int poolSize = 10;
            byte teams[] = new byte[n];
            if ((Engine.nextRandom() & 1) == 0) {
                j = 16;
                writeBits(248, 1, 0);
            } else {
                j = 1;
                writeBits(248, 1, 1);
            }
            teams[0] = (byte) readBits(0, 1);
            // Byte 204 picks the pool segment: entries 0 to 9, 10 to 19, or 20 to 34.
            switch (readBits(204, 1)) {
                case 1:
                    poolStart = 10;
                    poolSize = 10;
                    break;
                case 2:
                    poolStart = 20;
                    poolSize = 15;
                    break;
                default:
                    break;
            }
            while (true) {
                teams[next] = pool[poolStart + Engine.nextRandom() % poolSize];
                int dup;
                for (dup = 0; dup < next && teams[next] != teams[dup]; dup++) {
                    ;
                }
                // A candidate counts only if it has not been drawn already, and ids 16 and up also
                // need byte 215 + id - 16 set to 1; the loop keeps drawing until n teams are in
                // place.
                if (dup == next && (teams[next] < 16 || teams[next] >= 16 && readBits(215 + (teams[next] - 16), 1) == 1)) {
                    writeBits(0 + next, 1, teams[next]);
                    next++;
                }
                if (next >= n) {
                    // Clears the table counts and fixture bytes 10 to 69 for the new season.
                    for (int i = 10; i < 70; i++) {
                        saveData[i] = 0;
                    }
                    break;
                }
            }
        } else {
            // Later rounds keep the previous fixtures at 55 for the results view, then move team
            // 0's opponent on by one index in the nibble that is not team 0's.
            copyBytes(50, 55, numTeams);
            if (k != 0) {
                j += 16;
            } else {
                j++;
            }
        }
        // Round n - 1 replays round 0 with home and away swapped, using the copy at 65, and flips
        // byte 248.
        if (numMatches == round) {
            for (int i = 0; i < numTeams; i++) {
                int pair = readBits(65 + i, 1);
                writeBits(50 + i, 1, ((pair << 4) & 0xf0) + ((pair >> 4) & 0xf));
            }

            if (k != 0) {
                writeBits(248, 1, 1);
            } else {
                writeBits(248, 1, 0);
            }
        } else {
            // Circle pairs for matches 1 onward: one = step + 2i paired with its neighbour, both
            // wrapped into 1 to n - 1. With 6 teams, round 1 pairs 3 with 4 and 5 with 1 beside
            // team 0 against 2, so all six play. Rounds past n - 1 swap home and away.
            writeBits(50, 1, j);
            for (int i = 1; i < numTeams; i++) {
                int one = step + (i << 1);
                if (one > numMatches) {
                    one -= numMatches;
                }
                int other = one + 1;
                if (other > numMatches) {
                    other -= numMatches;
                }
                int pair;
                if (numMatches < round) {
                    pair = one + (other << 4);
                } else {
                    pair = (one << 4) + other;
                }
                writeBits(50 + i, 1, pair);
            }

        }
        // Match 0 is the player's: its team ids go to bytes 206 and 207 and to vars[16] and
        // vars[17], and whichever is not team 0's id becomes the opponent in byte 0xf7.
        int first = readBits(50, 1);
        byte home = saveData[first & 0xf];
        byte away = saveData[(first >> 4) & 0xf];
        writeBits(206, 1, home);
        writeBits(207, 1, away);
        vars[16] = home;
        vars[17] = away;
        if (home == saveData[0]) {
            writeBits(0xf7, 1, away);
        } else {
            writeBits(0xf7, 1, home);
        }
        // Round 0's fixtures are kept at 65 for the replay in round n - 1.
        if (round == 0) {
            copyBytes(50, 0x41, numTeams);
        }
        // The player's match is also stored in bytes 0x118 to 0x11a for action 20.
        writeBits(0x118, 1, readBits(246, 1));
        writeBits(0x119, 1, readBits(0xf7, 1));
        writeBits(0x11a, 1, readBits(248, 1));
    }

    /**
     * Copies length saveData bytes from src to dest in ascending order.
     */
    public final void copyBytes(int src, int dest, int length) {
        for (int i = 0; i < length; i++) {
            writeBits(dest + i, 1, readBits(src + i, 1));
        }

    }

    /**
     * Plays the league fixtures. Each match gets a score stored as home + (away << 4) at 60 + i,
     * points of 3, 1 or 0 added at 10 + index, and a win, draw or loss count raised at 20, 30 or
     * 40 + index.
     */
    public final void applyResults() {
        int n = readBits(211, 1) >> 1;
        for (int i = 0; i < n; i++) {
            int fixture = readBits(50 + i, 1);
            int home = fixture & 0xf;
            int away = (fixture >> 4) & 0xf;
            short homeWeight = vars[70 + (home * 7) + 6];
            short awayWeight = vars[70 + (away * 7) + 6];
            int homeGoals;
            int awayGoals;
            // Matches involving team index 0 use the player's real score, with byte 0xf9 holding
            // team 0's goals and 0xfa the other side's.
            if (home == 0) {
                homeGoals = readBits(0xf9, 1);
                awayGoals = readBits(0xfa, 1);
            } else
            if (away == 0) {
                homeGoals = readBits(0xfa, 1);
                awayGoals = readBits(0xf9, 1);
            } else
            if ((Engine.nextRandom() % (homeWeight + awayWeight)) < homeWeight) {
                homeGoals = Engine.nextRandom() % 6;
                if (homeGoals == 0) {
                    awayGoals = 0;
                } else {
                    awayGoals = Engine.nextRandom() % homeGoals;
                }
            } else {
                awayGoals = Engine.nextRandom() % 6;
                if (awayGoals == 0) {
                    homeGoals = 0;
                } else {
                    homeGoals = Engine.nextRandom() % awayGoals;
                }
            }
            writeBits(0x3c + i, 1, homeGoals + (awayGoals << 4));
            int homePoints;
            int awayPoints;
            if (homeGoals == awayGoals) {
                homePoints = 1;
                awayPoints = 1;
                writeBits(30 + home, 1, readBits(0x1e + home, 1) + 1);
                writeBits(30 + away, 1, readBits(0x1e + away, 1) + 1);
            } else
            if (homeGoals > awayGoals) {
                homePoints = 3;
                awayPoints = 0;
                writeBits(20 + home, 1, readBits(0x14 + home, 1) + 1);
                writeBits(40 + away, 1, readBits(0x28 + away, 1) + 1);
            } else {
                homePoints = 0;
                awayPoints = 3;
                writeBits(40 + home, 1, readBits(0x28 + home, 1) + 1);
                writeBits(20 + away, 1, readBits(0x14 + away, 1) + 1);
            }
            writeBits(10 + home, 1, saveData[10 + home] + homePoints);
            writeBits(10 + away, 1, saveData[10 + away] + awayPoints);
        }

    }

    /**
     * Inserts value into the list from offset to limit, shifting later entries down and dropping
     * the last; nothing changes when no place qualifies. At 240 the list is ascending, so [2, 5,
     * 99] with 3 becomes [2, 3, 5]. Elsewhere it is descending and 99 counts as 1, so [3, 99, 99]
     * with 2 becomes [3, 2, 99].
     */
    public final void insertSorted(int offset, int limit, short value) {
        if (offset == 240) {
            for (int i = offset; i <= limit; i++) {
                if (value < readBits(i, 1)) {
                    for (int j = limit; j > i; j--) {
                        writeBits(j, 1, readBits(j - 1, 1));
                    }

                    writeBits(i, 1, value);
                    return;
                }
            }

        } else {
            for (int i = offset; i <= limit; i++) {
                int limitValue = readBits(i, 1);
                if (limitValue == 99) {
                    limitValue = 1;
                }
                if (value > limitValue) {
                    for (int j = limit; j > i; j--) {
                        writeBits(j, 1, readBits(j - 1, 1));
                    }

                    writeBits(i, 1, value);
                    return;
                }
            }

        }
    }

    /**
     * Writes the pairings of cup round round and records the player's match in it. Bracket
     * positions 0 to 15 hold team ids at 0x46, and each fixture byte pairs two positions with home
     * in the low nibble. Round r has 16 >> r matches, starting at 86, 94, 98 and 100.
     */
    public final void scheduleCupRound(int round) {
        int team = readBits(0xf6, 1);
        int position = 0;
        int slot = 255;
        int match = 0;
        byte roundStarts[] = new byte[5];
        roundStarts[1] = 86;
        roundStarts[2] = 94;
        roundStarts[3] = 98;
        roundStarts[4] = 100;
        // Round 1 puts the player at a random position and fills the other 15 with distinct ids
        // from nextRandom() % 20; ids 16 and above are taken only when byte 0xd7 + id - 16 is 1.
        if (round == 1) {
            byte bracket[] = new byte[16];
            int dest = Engine.nextRandom() & 0xf;
            bracket[dest] = (byte) team;
            writeBits(0x46 + dest, 1, bracket[dest]);
            writeBits(0xdf, 1, 255);
            do {
                if (position != dest) {
                    bracket[position] = (byte) (Engine.nextRandom() % 0x14);
                    int k;
                    for (k = 0; k < position && bracket[position] != bracket[k]; k++) {
                        ;
                    }
                    if (k == position && bracket[k] != team
                            && (bracket[position] < 16 || bracket[position] >= 16 && readBits(0xd7 + (bracket[position] - 16), 1) == 1)) {
                        writeBits(0x46 + position, 1, bracket[position]);
                        position++;
                    }
                } else {
                    position++;
                }
            } while (position < 16);
            // First-round matches pair positions 2m and 2m + 1, so a player at position 5 plays
            // match 2 as the away side.
            slot = dest >> 1;
            for (int j = 0; j < 16; j += 2) {
                writeBits(0x56 + match, 1, j + ((j + 1) << 4));
                match++;
            }

        } else {
            int fixture = -1;
            // Later rounds pair the previous round's winners in order: winners 0 and 1 form match
            // 0, winners 2 and 3 match 1. The player's slot is found by team id; if the player did
            // not advance, slot stays 255 and only the fixtures are written.
            int winners = 32 >> round;
            for (int j = 0; j < winners; j++) {
                int winner = pickWinnerIndex(roundStarts[round - 1], j);
                if (readBits(0x46 + winner, 1) == team) {
                    slot = j >> 1;
                }
                if ((j & 1) == 0) {
                    fixture = winner;
                } else {
                    fixture += winner << 4;
                    writeBits(roundStarts[round] + (j >> 1), 1, fixture);
                }
            }
        }
        // Stores the slot in 0xdf, whether the player is away in 0xf8, and the two ids in 206,
        // 207, vars[16] and vars[17]. The opponent goes to 0xf7, with a copy of the match at 0x11b
        // to 0x11d for action 20.
        if (slot != 255) {
            writeBits(0xdf, 1, slot);
            int pair = readBits(roundStarts[round] + slot, 1);
            int home = readBits(0x46 + (pair & 0xf), 1);
            int away = readBits(0x46 + ((pair >> 4) & 0xf), 1);
            writeBits(0xf8, 1, home == team ? 0 : 1);
            writeBits(206, 1, home);
            writeBits(207, 1, away);
            vars[16] = (short) home;
            vars[17] = (short) away;
            if (home == team) {
                writeBits(0xf7, 1, away);
            } else {
                writeBits(0xf7, 1, home);
            }
            writeBits(0x11b, 1, readBits(0xf6, 1));
            writeBits(0x11c, 1, readBits(0xf7, 1));
            writeBits(0x11d, 1, readBits(0xf8, 1));
        }
        saveRecord();
    }

    /**
     * Returns the bracket position of a match's winner from its result at 0x65 + slot: the home
     * position when the low nibble is larger, and the away position otherwise, ties included.
     */
    public final int pickWinnerIndex(int index, int slot) {
        int fixture = readBits(index + slot, 1);
        int result = readBits(0x65 + slot, 1);
        if ((result & 0xf) > ((result >> 4) & 0xf)) {
            return (fixture & 0xf);
        }
        return (fixture >> 4) & 0xf;
    }

    /**
     * Scores every match of the round except the player's slot. A weighted draw picks the winner,
     * who gets nextRandom() % 5 + 1 goals while the loser gets a remainder of that; results go to
     * 0x65 + match for pickWinnerIndex.
     */
    public final void simulateCupRound(int round, int slot) {
        byte roundStarts[] = new byte[5];
        roundStarts[1] = 86;
        roundStarts[2] = 94;
        roundStarts[3] = 98;
        roundStarts[4] = 100;
        int matches = 16 >> round;
        for (int match = 0; match < matches; match++) {
            if (match == slot) {
                continue;
            }
            int fixture = readBits(roundStarts[round] + match, 1);
            int home = readBits(0x46 + (fixture & 0xf), 1);
            int away = readBits(0x46 + ((fixture >> 4) & 0xf), 1);
            short homeWeight = vars[70 + (home * 7) + 6];
            short awayWeight = vars[70 + (away * 7) + 6];
            int homeGoals;
            int awayGoals;
            if ((Engine.nextRandom() % (homeWeight + awayWeight)) < homeWeight) {
                homeGoals = (Engine.nextRandom() % 5) + 1;
                awayGoals = Engine.nextRandom() % homeGoals;
            } else {
                awayGoals = (Engine.nextRandom() % 5) + 1;
                homeGoals = Engine.nextRandom() % awayGoals;
            }
            writeBits(0x65 + match, 1, homeGoals + (awayGoals << 4));
        }

    }

}
