/*
 * Loads the menu's images and text from /cover.pak and its frame tiles from /list.pak, paints the
 * cover picture once, and reads a summary of each of the three save slots into options. update and
 * paint both branch on GameCanvas.subState: 0 waits for a key, 1 runs the shared menu, 2 is slot
 * selection, where the chosen slot's box slides in and keys switch, start, or clear a slot, and 3
 * shows a message box before state 6. Slot boxes are built from 16 px tiles by drawFrame and
 * drawCorners, and drawAligned and drawTiles assemble bordered panels from tileImages. The
 * selected slot lives in byte setting 2, which loadOptions changes and then restores.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main menu state implementation
public final class MainScreen implements GameState {
    /**
     * One entry per slot: null when that slot's byte option 4 is zero, otherwise four strings that
     * drawOptionButton lays out in a 2x2 grid.
     */
    public String[][] options = new String[3][];
    private MessageBox dialog;

    /**
     * Holds entries 0 to 37 of /cover.pak in load order, so images[i] is pack entry i.
     */
    private ImageList allImages;
    /**
     * Eight images, from /list.pak entries 3 to 7 and 27 to 29; drawTiles picks them by position 0
     * to 7.
     */
    private ImageList tileImages;
    /**
     * Entries 18 to 27 of allImages, passed to drawImageText together with the character '0'.
     */
    private ImageList fontImages;

    public Image coverImage;
    /**
     * Decoded from pack entry 38, the entry after the images; shown in the dialog when an empty
     * slot is started.
     */
    public String text;

    public static final int menuX = GameCanvas.offsetX + 16;
    public static final int menuTop = GameCanvas.offsetY + 8 + 4;
    /**
     * Screen width in 16 px cells minus six; e.g. a 240 px width gives 15 - 6 = 9, so
     * hiddenSlotWidth is 5.
     */
    public static final int maxSlotWidth = GameCanvas.viewWidth / 16 - 4 - 2;
    /**
     * Always four cells below maxSlotWidth, so slideSlot's steps of 2 reach the full width in
     * exactly two frames.
     */
    public static final int hiddenSlotWidth = maxSlotWidth - 4;

    /**
     * Holds pixels at this point; the instance initializer below turns it into cells before the
     * constructor body runs.
     */
    public int frameHeightCells = GameCanvas.viewHeight - 30;
    /**
     * Current width in cells and current x of each slot box, changed every frame by slideSlot.
     */
    public int[] slotWidths = new int[3];
    public int[] slidePositions = new int[3];
    public int slotHeightCells = GameCanvas.viewHeight - 30;

    {
        // Each division truncates: a 320 px height gives 290 / 3 = 96, then / 16 = 6, so
        // slotHeightCells is 6 and frameHeightCells is 6 - 2 = 4.
        frameHeightCells /= 3;
        frameHeightCells /= 16;
        frameHeightCells--;
        frameHeightCells--;
        slotHeightCells /= 3;
        slotHeightCells /= 16;
    }

    public MainScreen() {
        dialog = new MessageBox(2, GameCanvas.viewWidth - 10 - 16 - 16, GameCanvas.viewHeight - 33 - 64, -1, -16777216, 0, 0);
        // Every slot starts narrow and 32 px to the right, so the first slot to be selected slides
        // in.
        for(int slot = 0; slot < 3; slot++) {
            slotWidths[slot] = hiddenSlotWidth;
            slidePositions[slot] = menuX + 32;
        }
        Assets.prepare(8);
        // An off-screen image the size of the view, painted once here and then copied by paint on
        // every frame.
        coverImage = Assets.createImage(GameCanvas.viewWidth, GameCanvas.viewHeight);
        Assets.openPack("/cover.pak");
        allImages = new ImageList();
        int uiTotal = 38;
        for(int index = 0; index < uiTotal; index++) {
            allImages.add(Assets.loadImage(index));
        }
        // Read before closePack, because the text is the pack entry that follows the 38 images.
        text = Assets.decodeText(Assets.loadBytes(uiTotal));
        Assets.closePack();
        // Images 9 and 10 are drawn onto the cover in that order, so image 10 is painted over
        // image 9.
        for(int index = 0; index < 2; index++) {
            Assets.drawImageInBox(coverImage.getGraphics(), allImages.images[9 + index], 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 17);
        }
        fontImages = new ImageList();
        for(int index = 18; index <= 27; index++) {
            fontImages.add(allImages.images[index]);
        }
        // The first main menu continues the start-up bar from loadTarget; later ones start a new bar.
        GameCanvas.enterMenu(0, GameCanvas.initialLoad ? Assets.loadTarget : 0, 100);
        // Fills options for all three slots before the tile pack is opened.
        loadOptions();
        Assets.openPack("/list.pak");
        loadTiles();
        Assets.closePack();
    }

    /**
     * Must run while /list.pak is open. The add order fixes positions 0 to 4 as entries 3 to 7 and
     * positions 5 to 7 as entries 27 to 29.
     */
    private void loadTiles() {
        tileImages = new ImageList();
        for(int index = 3; index <= 7; index++) {
            tileImages.add(Assets.loadImage(index));
        }
        tileImages.add(Assets.loadImage(27));
        tileImages.add(Assets.loadImage(28));
        tileImages.add(Assets.loadImage(29));
    }

    /**
     * Picks a tile and a transform for every cell of a rows x cols grid, based on its shape: one
     * column, one row, one cell, or a full rectangle. Counts below 1 are raised to 1, so at least
     * one tile is always drawn.
     */
    private void drawTiles(Graphics graphics, int rows, int cols, int x, int y) {
        rows = (rows < 1 ? 1 : rows);
        cols = (cols < 1 ? 1 : cols);
        // each cell packs the tile index in the high 16 bits and the transform in the low 16 bits
        int[][] cells = new int[rows][cols];
        // For a single column, both ends use tile 6 (flags 6 at the top, 5 at the bottom) and
        // every cell between them uses tile 5.
        if(cols == 1 && rows > 1) {
            for(int row = 0; row < rows; row++) {
                cells[row][0] = 0x50006;
            }
            cells[0][0] = 0x60006;
            cells[rows - 1][0] = 0x60005;
        } else if(rows == 1 && cols > 1) {
            for(int col = 0; col < cols; col++) {
                cells[0][col] = 0x50000;
            }
            cells[0][0] = 0x60000;
            cells[0][cols - 1] = 0x60002;
        } else if(rows == 1 && cols == 1) {
            cells[0][0] = 0x70000;
        } else if(rows > 1 && cols > 1) {
            for(int row = 0; row < rows; row++) {
                for(int col = 0; col < cols; col++) {
                    cells[row][col] = 0x40000;
                }
            }
            cells[0][0] = 0x00000;
            cells[0][cols - 1] = 0x00002;
            cells[rows - 1][0] = 0x00001;
            cells[rows - 1][cols - 1] = 0x00003;
            if(rows > 2) {
                for(int row = 1; row < rows - 1; row++) {
                    cells[row][0] = 0x10006;
                    cells[row][cols - 1] = 0x10005;
                }
            }
            if(cols > 2) {
                for(int col = 1; col < cols - 1; col++) {
                    cells[0][col] = 0x10000;
                    cells[rows - 1][col] = 0x10001;
                }
            }
            // With four or more rows, the second and second-last cells of each side become tile 2.
            // With exactly four rows, those are rows 1 and 2.
            if(rows >= 4) {
                cells[0 + 1][0] = 0x20006;
                cells[0 + 1][cols - 1] = 0x20007;
                cells[rows - 1 - 1][0] = 0x20004;
                cells[rows - 1 - 1][cols - 1] = 0x20005;
            }
            // With six or more columns, the top and bottom edges get a centre piece. For cols 6,
            // col is 3, so columns 2 and 3 take tile 2. For cols 7, columns 2 and 4 take tile 2
            // and column 3 takes tile 3.
            if(cols >= 6) {
                int col = cols >> 1;
                if(cols % 2 == 0) {
                    cells[0][col - 1] = 0x20000;
                    cells[0][col] = 0x20002;
                    cells[rows - 1][col - 1] = 0x20001;
                    cells[rows - 1][col] = 0x20003;
                } else {
                    cells[0][col - 1] = 0x20000;
                    cells[0][col + 1] = 0x20002;
                    cells[0][col] = 0x30000;
                    cells[rows - 1][col] = 0x30001;
                    cells[rows - 1][col - 1] = 0x20001;
                    cells[rows - 1][col + 1] = 0x20003;
                }
            }
        }
        // Drawn from the bottom-right to the top-left, so cells nearer the top-left are painted
        // last and end up on top where drawings overlap.
        for(int row = rows - 1; row >= 0; row--) {
            for(int col = cols - 1; col >= 0; col--) {
                // Unpacks a cell such as 0x60005 into image 6 and flags 5. The index stays small,
                // so the sign-extending shift gives a positive value.
                int imageIndex = (cells[row][col] & 0xffff0000) >> 16;
                int flags = cells[row][col] & 0x0000ffff;
                Assets.drawImage(graphics, tileImages.images[imageIndex], x + col * 16, y + row * 16, flags);
            }
        }
    }

    /**
     * Uses the bit values of Graphics.LEFT (4), HCENTER (1), RIGHT (8), TOP (16), VCENTER (2) and
     * BOTTOM (32), checked in that order, so the first bit found in each axis wins. An axis with
     * none of its bits set is drawn at 0, not at x or y. For example, align 20 puts the top-left
     * corner at (x, y).
     */
    private void drawAligned(Graphics graphics, int rows, int cols, int x, int y, int align) {
        int drawX = 0;
        int drawY = 0;
        if((align & 4) != 0) {
            drawX = x;
        } else if((align & 1) != 0) {
            drawX = x - (cols * 16 >> 1);
        } else if((align & 8) != 0) {
            drawX = x - (cols * 16);
        }
        if((align & 16) != 0) {
            drawY = y;
        } else if((align & 2) != 0) {
            drawY = y - (rows * 16 >> 1);
        } else if((align & 32) != 0) {
            drawY = y - (rows * 16);
        }
        drawTiles(graphics, rows, cols, drawX, drawY);
    }

    /**
     * Points byte setting 2 at each slot in turn and loads store 1 for it. A slot whose store
     * fails to load is reset and saved, so it reads as empty. Option 4 of zero means the slot is
     * empty. Otherwise the strings are options 1 and 0, option 2 plus one, and option 4 times ten;
     * for example, option 4 of 5 shows "50".
     */
    private void loadOptions() {
        byte previousSlot = GameCanvas.getByteSetting(2);
        for(int index = 0; index < 3; index++) {
            GameCanvas.setByteSetting(2, index);
            if(!GameCanvas.loadStore(1)) {
                GameCanvas.resetStore(1);
                GameCanvas.saveStore(1);
            }
            if(GameCanvas.getByteOption(4) != 0) {
                options[index] = new String[4];
                options[index][0] = Integer.toString(GameCanvas.getByteOption(1));
                options[index][1] = Integer.toString(GameCanvas.getByteOption(0));
                options[index][2] = Integer.toString((GameCanvas.getByteOption(2) + 1));
                options[index][3] = Integer.toString(GameCanvas.getByteOption(4) * 10);
            } else {
                options[index] = null;
            }
        }
        // Restores the selection, so the scan leaves the chosen slot unchanged.
        GameCanvas.setByteSetting(2, previousSlot);
    }

    public final void enter() {
    }

    public final void update() {
        switch(GameCanvas.subState) {
        case 0:
            if(GameCanvas.isKeyPressed(-1)) {
                GameCanvas.queueSubState(1);
            }
            break;
        case 1:
            // A result of -2 goes back to sub-state 0 and 3 opens slot selection; any other result
            // stays in the menu.
            int result = GameCanvas.updateMenu();
            switch(result) {
            case -2:
                GameCanvas.queueSubState(0);
                break;
            case 3:
                GameCanvas.queueSubState(2);
                break;
            }
            break;
        case 2:
            // The slide animation runs before input is read, on every frame of this sub-state.
            for(int slot = 0; slot < 3; slot++) {
                slideSlot(slot);
            }
            if(GameCanvas.isKeyPressed(8448)) {
                // The selection wraps around: from 2, +1 gives 0. Going down, the +3 keeps the
                // operand non-negative, since Java's % keeps the sign; from 0 this gives (0 - 1 +
                // 3) % 3 = 2.
                GameCanvas.setByteSetting(2, (GameCanvas.getByteSetting(2) + 1) % 3);
            } else if(GameCanvas.isKeyPressed(4100)) {
                GameCanvas.setByteSetting(2, (GameCanvas.getByteSetting(2) - 1 + 3) % 3);
            } else if(GameCanvas.isKeyPressed(327712) || GameCanvas.isSoftKeyHit(GameCanvas.selectedLeft)) {
                GameCanvas.saveStore(0);
                GameCanvas.loadStore(1);
                if(GameCanvas.getByteOption(4) == 0) {
                    GameCanvas.queueSubState(3);
                    dialog.setText(this.text);
                    dialog.delay = 20;
                } else {
                    GameCanvas.gotoState(6);
                }
            } else if(GameCanvas.isKeyPressed(131072) || GameCanvas.isSoftKeyHit(GameCanvas.selectedRight)) {
                GameCanvas.queueSubState(1);
                GameCanvas.pendingMode = 3;
            } else if(GameCanvas.isKeyPressed(1) || GameCanvas.isPointerInRect(GameCanvas.clearRectX, GameCanvas.clearRectY, GameCanvas.clearRectWidth, GameCanvas.clearRectHeight)) {
                GameCanvas.resetStore(1);
                GameCanvas.saveStore(1);
                loadOptions();
            }
            break;
        case 3:
            // Leaves for state 6 as soon as dialog.tick returns true or key 1 is pressed.
            if(dialog.tick() || GameCanvas.isKeyPressed(1)) {
                GameCanvas.gotoState(6);
            }
            break;
        }
    }

    private void slideSlot(int slot) {
        if(GameCanvas.getByteSetting(2) == slot) {
            // Starting at hiddenSlotWidth, two steps reach maxSlotWidth while moving 32 px left,
            // from menuX + 32 to menuX.
            if(slotWidths[slot] < maxSlotWidth) {
                slotWidths[slot] += 2;
                slidePositions[slot] -= 16;
            } else {
                // Pins the width at the maximum; the position stays at menuX after the second
                // step.
                slotWidths[slot] = maxSlotWidth;
            }
        } else {
            // Unselected slots snap back at once, so selecting a slot again replays the slide.
            slotWidths[slot] = hiddenSlotWidth;
            slidePositions[slot] = menuX + 32;
        }
    }

    public final void paint(Graphics graphics) {
        // The mask 25 is binary 11001, so in sub-state 1 the cover is drawn only for menuMode 0, 3
        // or 4.
        if(GameCanvas.subState == 0 || (GameCanvas.subState == 1 && (1 << GameCanvas.menuMode & 25) != 0)) {
            graphics.drawImage(coverImage, GameCanvas.offsetX, GameCanvas.offsetY, Graphics.LEFT | Graphics.TOP);
            drawFooter(graphics);
        }
        switch(GameCanvas.subState) {
        case 0:
            // Blinks by drawing on 7 out of every 10 frames. Image 37 sits just above footer image
            // 11: its y is the view bottom minus both heights.
            if(Assets.frameCount % 10 < 7) {
                Assets.drawImageInBox(graphics, allImages.images[37], GameCanvas.offsetX, GameCanvas.offsetY + GameCanvas.viewHeight - allImages.images[11].getHeight() - allImages.images[37].getHeight(), GameCanvas.viewWidth, allImages.images[37].getHeight(), 0, 17);
            }
            break;
        case 1:
            if(GameCanvas.menuMode == 2 || GameCanvas.menuMode == 1) {
                // Fills the view with a tiled panel that has its top-left corner at the view
                // offset.
                drawAligned(graphics, GameCanvas.viewHeight / 16, GameCanvas.viewWidth / 16, GameCanvas.offsetX, GameCanvas.offsetY, 20);
                GameCanvas.drawSoftKeys(graphics, false, true);
            }
            GameCanvas.drawMenu(graphics);
            break;
        case 2:
            GameCanvas.fillScreen(graphics, -1);
            drawBackdrop(graphics);
            for(int slot = 0; slot < 3; slot++) {
                // Each slot box sits slotHeightCells cells plus 3 px below the previous one.
                drawSlot(graphics, slot, (GameCanvas.getByteSetting(2) == slot), slidePositions[slot], (menuTop + slot * (slotHeightCells * 16 + 3)), slotWidths[slot], frameHeightCells);
            }
            // Image 35 is drawn only when the selected slot has saved data.
            if(options[GameCanvas.getByteSetting(2)] != null) {
                Assets.drawImageInBox(graphics, allImages.images[35], GameCanvas.offsetX, GameCanvas.offsetY - 16, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 33);
            }
            GameCanvas.drawSoftKeys(graphics, true, true);
            break;
        case 3:
            clearScreen(graphics);
            // A panel 2 cells narrower and 4 cells shorter than the view, placed 16 px right and
            // 32 px down, with the dialog inset 6 px inside it.
            drawAligned(graphics, GameCanvas.viewHeight / 16 - 4, GameCanvas.viewWidth / 16 - 2, GameCanvas.offsetX + 16, GameCanvas.offsetY + 32, 20);
            dialog.paint(graphics, GameCanvas.offsetX + 6 + 16, GameCanvas.offsetY + 6 + 32);
            Image image = allImages.images[16];
            if(Assets.frameCount % 10 < 7) {
                // Image 16 is centred horizontally at the bottom of the view and blinks on the
                // same 7-in-10 cycle.
                Assets.drawImage(graphics, image, GameCanvas.offsetX + (GameCanvas.viewWidth - image.getWidth() >> 1), GameCanvas.offsetY + GameCanvas.viewHeight - image.getHeight(), 0);
            }
            break;
        }
    }

    private void drawFooter(Graphics graphics) {
        Assets.drawImageInBox(graphics, allImages.images[11], GameCanvas.offsetX, GameCanvas.offsetY + GameCanvas.viewHeight - allImages.images[11].getHeight(), GameCanvas.viewWidth, allImages.images[11].getHeight(), 0, 3);
    }

    private void drawBackdrop(Graphics graphics) {
        drawBackground(graphics);
    }

    private static void clearScreen(Graphics graphics) {
        Assets.fillRect(graphics, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight, 0xff000000);
    }

    private void drawBackground(Graphics graphics) {
        Assets.drawImage(graphics, allImages.images[9], GameCanvas.offsetX, GameCanvas.offsetY, 0);
    }

    /**
     * The box passed to drawOptionButton, 16 * (4 + widthCells) by 32 + 16 * heightCells, matches
     * the outer span of the tiles placed by drawFrame.
     */
    private void drawSlot(Graphics graphics, int slot, boolean isSelected, int x, int y, int widthCells, int heightCells) {
        // Black fill under the frame, inset 9 px and 5 px: e.g. widthCells 9 and heightCells 4
        // give 192 x 85 px.
        Assets.fillRect(graphics, x + 9, y + 5, 16 * (2 + widthCells + 1), 16 * (heightCells + 1) + 5, 0xff000000);
        drawFrame(graphics, x, y, widthCells, heightCells, isSelected ? 1 : 0);
        drawOptionButton(graphics, slot, isSelected, x, y, 16 * 4 + 16 * widthCells, 32 + 16 * heightCells);
    }

    /**
     * An unselected slot shows image 34 and a selected empty slot shows image 36. A selected slot
     * with data is split into a 2x2 grid of half-size cells, each holding one string shifted 16 px
     * left and label image 29 + i shifted 16 px right.
     */
    private void drawOptionButton(Graphics graphics, int slot, boolean isSelected, int x, int y, int width, int height) {
        if(!isSelected) {
            Assets.drawImageInBox(graphics, allImages.images[34], x, y, width, height, 0, 3);
        } else if(options[slot] == null) {
            Assets.drawImageInBox(graphics, allImages.images[36], x, y, width, height, 0, 3);
        } else {
            int cellWidth = width / 2;
            int cellHeight = height / 2;
            int textIndex = 0;
            Image indicatorImage = allImages.images[33];
            for(int row = 0; row < 2; row++) {
                for(int col = 0; col < 2; col++) {
                    if(textIndex < options[slot].length) {
                        // The bottom-right cell is narrowed by the width of indicator image 33 so
                        // that the indicator, drawn next, fits beside the text.
                        if(row == 1 && col == 1) {
                            Assets.drawImageText(graphics, fontImages, '0', 1, options[slot][textIndex++], x + col * cellWidth - 16, y + row * cellHeight, cellWidth - indicatorImage.getWidth(), cellHeight, 10, 0);
                            // textIndex has already been incremented, so textIndex - 1 is the
                            // string just drawn, pairing images 29 to 32 with strings 0 to 3.
                            Assets.drawImageInBox(graphics, allImages.images[29 + textIndex - 1], x + col * cellWidth + 16, y + row * cellHeight, cellWidth - indicatorImage.getWidth(), cellHeight, 0, 6);
                            Assets.drawImageInBox(graphics, indicatorImage, x + col * cellWidth - 16 + 2, y + row * cellHeight, cellWidth, cellHeight, 0, 10);
                        } else {
                            Assets.drawImageText(graphics, fontImages, '0', 1, options[slot][textIndex++], x + col * cellWidth - 16, y + row * cellHeight, cellWidth, cellHeight, 10, 0);
                            Assets.drawImageInBox(graphics, allImages.images[29 + textIndex - 1], x + col * cellWidth + 16, y + row * cellHeight, cellWidth, cellHeight, 0, 6);
                        }
                    }
                }
            }
        }
    }

    /**
     * State 0 uses edge tiles 6 and 7, and corners 4 and 5 in drawCorners; state 1 uses 2 and 3,
     * and 0 and 1. The top and bottom edges start 32 px in, after the two-tile corners. The side
     * edges fill the heightCells rows between the top and bottom corners.
     */
    private void drawFrame(Graphics graphics, int x, int y, int widthCells, int heightCells, int state) {
        int frameWidth = widthCells * 16;
        int frameHeight = heightCells * 16;
        drawCorners(graphics, x, y, frameWidth, frameHeight, state);
        int topTile;
        int bottomTile;
        int leftTile;
        int rightTile;
        topTile = bottomTile = state == 0 ? 6 : 2;
        leftTile = rightTile = state == 0 ? 7 : 3;
        for(int col = 0; col < widthCells; col++) {
            Assets.drawImage(graphics, allImages.images[topTile], x + 16 + 16 + col * 16, y, 0);
            Assets.drawImage(graphics, allImages.images[bottomTile], x + 16 + 16 + col * 16, y + frameHeight + 16, 1);
        }
        for(int row = 0; row < heightCells; row++) {
            Assets.drawImage(graphics, allImages.images[leftTile], x, y + 16 + row * 16, 0);
            Assets.drawImage(graphics, allImages.images[rightTile], x + frameWidth + 16 + 16 + 16, y + 16 + row * 16, 2);
        }
    }

    /**
     * Each corner is two tiles wide: tile A outermost, tile B next to it. The flags are 0 at the
     * top-left, 2 at the top-right, 1 at the bottom-left and 3 at the bottom-right. The right pair
     * ends at x + width + 64.
     */
    private void drawCorners(Graphics graphics, int x, int y, int width, int height, int state) {
        int cornerTileA = state == 0 ? 4 : 0;
        int cornerTileB = state == 0 ? 5 : 1;
        Assets.drawImage(graphics, allImages.images[cornerTileA], x, y, 0);
        Assets.drawImage(graphics, allImages.images[cornerTileB], x + 16, y, 0);
        Assets.drawImage(graphics, allImages.images[cornerTileA], x + width + 32 + 16, y, 2);
        Assets.drawImage(graphics, allImages.images[cornerTileB], x + width + 32, y, 2);
        Assets.drawImage(graphics, allImages.images[cornerTileA], x, y + 16 + height, 1);
        Assets.drawImage(graphics, allImages.images[cornerTileB], x + 16, y + height + 16, 1);
        Assets.drawImage(graphics, allImages.images[cornerTileA], x + width + 32 + 16, y + height + 16, 3);
        Assets.drawImage(graphics, allImages.images[cornerTileB], x + width + 32, y + height + 16, 3);
    }
}
