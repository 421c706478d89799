import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage: the tile map of a level, its spawn entries, the actor templates and the ten layers
 * of live actors (0 terrain, 2 items, 3 hero, 4 hazards, 5 enemies, 6 shots, 8 afterimages, 9
 * effects). Everything comes from /world.pak: entries 0..9 the levels, 10 the templates, 11..13
 * the solid, jump-through and hazard tiles, then the actor images.
 */
public final class World {
    /** Tile kinds, in the map text '.', '#', '=' and '^'. */
    private static final String TILE_CHARS = ".#=^";

    public Actor[] templates;
    public Actor[][] layers = new Actor[10][0];
    public int tileWidth = 16;
    public int tileHeight = 16;
    public int mapWidth;
    public int mapHeight;
    public Camera view;
    private byte[][] tiles;
    private Image[] tileImages;
    private short[][] entries = new short[0][];
    private boolean[] collected;
    private int windowWidth;
    private int windowHeight;
    private int windowX;
    private int windowY;

    /**
     * Reads the level's map and entries ({template, tileX, tileY, facing code, param}) and, the
     * first time, the templates. The loading bar moves from fromPercent to toPercent the way
     * GameCanvas.enterMenu drives it.
     */
    public short[][] loadLevel(int level, int fromPercent, int toPercent) {
        int delta = toPercent - fromPercent;
        if (delta > 0 && fromPercent == 0) {
            GameCanvas.startLoading();
        }
        Assets.openPack("/world.pak");
        if (templates == null) {
            loadTemplates();
        }
        if (delta > 0) {
            Assets.loadTarget += 50 * delta / 100;
        }
        loadTileImages();
        String[] lines = Assets.split(Assets.loadText(level), '\n');
        Assets.closePack();
        Vector rows = new Vector();
        Vector found = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '/') {
                continue;
            } else if (TILE_CHARS.indexOf(line.charAt(0)) >= 0) {
                rows.addElement(line);
            } else {
                int[] values = numbers(line, 0);
                found.addElement(new short[]{(short) values[0], (short) values[1], (short) values[2],
                        (short) values[3], (short) values[4]});
            }
        }
        int columns = 0;
        for (int i = 0; i < rows.size(); i++) {
            columns = Math.max(columns, ((String) rows.elementAt(i)).length());
        }
        tiles = new byte[rows.size()][columns];
        for (int row = 0; row < tiles.length; row++) {
            String line = (String) rows.elementAt(row);
            for (int col = 0; col < line.length(); col++) {
                tiles[row][col] = (byte) Math.max(0, TILE_CHARS.indexOf(line.charAt(col)));
            }
        }
        mapWidth = columns * tileWidth;
        mapHeight = tiles.length * tileHeight;
        entries = new short[found.size()][];
        found.copyInto(entries);
        collected = new boolean[entries.length];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Actor[0];
        }
        if (delta > 0) {
            Assets.loadTarget = toPercent;
        }
        return entries;
    }

    private void loadTileImages() {
        tileImages = new Image[]{null, Assets.loadImage(11), Assets.loadImage(12), Assets.loadImage(13)};
    }

    /**
     * Reads the template text of the open pack; see src/main/packs/world/templates.txt for its
     * lines.
     */
    private void loadTemplates() {
        templates = new Actor[38];
        Image[] images = new Image[Assets.pakEntries.length];
        String[] lines = Assets.split(Assets.loadText(10), '\n');
        int start = 0;
        for (int i = 0; i <= lines.length; i++) {
            if (i == lines.length || lines[i].startsWith("actor")) {
                if (i > start && lines[start].startsWith("actor")) {
                    Actor template = buildTemplate(lines, start, i, images);
                    templates[template.type] = template;
                }
                start = i;
            }
        }
    }

    private static Actor buildTemplate(String[] lines, int start, int end, Image[] images) {
        int[] head = numbers(lines[start], 5);
        BoxSet base = new BoxSet();
        base.image = image(images, head[3]);
        int[][] anims = new int[0][];
        int count = 1;
        for (int i = start + 1; i < end; i++) {
            int[] v = numbers(lines[i], 0);
            if (lines[i].startsWith("box")) {
                setBox(base, v[0], v, 1);
            } else if (lines[i].startsWith("anim")) {
                anims = Assets.resizeArray(anims, anims.length, 1);
                anims[anims.length - 1] = new int[]{v[0], v[1], v.length > 2 ? v[2] : head[3], v.length > 3 ? v[3] : 0};
                count = Math.max(count, v[0] + 1);
            }
        }
        BoxSet[][] frames = new BoxSet[count][];
        for (int a = 0; a < anims.length; a++) {
            int[] anim = anims[a];
            frames[anim[0]] = new BoxSet[anim[1]];
            for (int f = 0; f < anim[1]; f++) {
                frames[anim[0]][f] = base.copy();
                frames[anim[0]][f].image = image(images, anim[2] + f * anim[3]);
            }
        }
        for (int a = 0; a < count; a++) {
            if (frames[a] == null) {
                frames[a] = new BoxSet[]{base};
            }
        }
        for (int i = start + 1; i < end; i++) {
            int[] v = numbers(lines[i], 0);
            boolean set = lines[i].startsWith("set");
            if (set || lines[i].startsWith("flag")) {
                for (int f = v[1]; f <= v[2] && f < frames[v[0]].length; f++) {
                    if (set) {
                        setBox(frames[v[0]][f], v[3], v, 4);
                    } else {
                        frames[v[0]][f].flags[v[3]] = (byte) v[4];
                    }
                }
            }
        }
        BoxSet[][] mirrored = new BoxSet[count][];
        for (int a = 0; a < count; a++) {
            mirrored[a] = new BoxSet[frames[a].length];
            for (int f = 0; f < frames[a].length; f++) {
                mirrored[a][f] = frames[a][f].mirror();
            }
        }
        Actor template = new Actor(frames, mirrored);
        template.type = (byte) head[0];
        template.layer = (byte) head[1];
        template.depth = (byte) head[2];
        return template;
    }

    private static void setBox(BoxSet set, int box, int[] v, int from) {
        for (int i = 0; i < 4; i++) {
            set.rects[(box << 2) + i] = (short) v[from + i];
        }
        set.flags[box] = (byte) v[from + 4];
    }

    private static Image image(Image[] images, int entry) {
        if (images[entry] == null) {
            images[entry] = Assets.loadImage(entry);
        }
        return images[entry];
    }

    /**
     * The whole numbers of a line after its first word (a line that starts with a number is read
     * from the start); at least minimum of them, missing ones 0.
     */
    private static int[] numbers(String line, int minimum) {
        if (line.startsWith("#")) {
            return new int[minimum];
        }
        String[] words = Assets.split(line.trim(), ' ');
        int[] values = new int[Math.max(minimum, words.length)];
        int count = 0;
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() > 0 && (words[i].charAt(0) == '-' || Character.isDigit(words[i].charAt(0)))) {
                values[count++] = Integer.parseInt(words[i]);
            }
        }
        int[] result = new int[Math.max(minimum, count)];
        System.arraycopy(values, 0, result, 0, result.length);
        return result;
    }

    public Camera createCamera() {
        if (tileImages == null) {
            Assets.openPack("/world.pak");
            loadTileImages();
            Assets.closePack();
        }
        view = new Camera(mapWidth, mapHeight);
        return view;
    }

    /**
     * Drops the view and the tile images while a menu covers the stage; createCamera brings them
     * back.
     */
    public void releaseResources() {
        view = null;
        tileImages = null;
    }

    public void setSpawnWindow(short[][] entries, int width, int height) {
        this.entries = entries;
        windowWidth = width;
        windowHeight = height;
    }

    /**
     * The entries not yet collected within tilesX and tilesY tiles of the point (cx, cy); the
     * window is remembered for spawnsAt.
     */
    public short[][] spawnsAround(int cx, int cy, int tilesX, int tilesY) {
        windowX = Assets.floorDiv(cx, tileWidth);
        windowY = Assets.floorDiv(cy, tileHeight);
        return select(tilesX, tilesY, Integer.MIN_VALUE >> 1, 0);
    }

    /**
     * The entries that the spawn window centred on (cx, cy) holds and the previous window did not.
     */
    public short[][] spawnsAt(int cx, int cy) {
        int oldX = windowX;
        int oldY = windowY;
        windowX = Assets.floorDiv(cx, tileWidth);
        windowY = Assets.floorDiv(cy, tileHeight);
        return select(windowWidth >> 1, windowHeight >> 1, oldX, oldY);
    }

    private short[][] select(int halfX, int halfY, int oldX, int oldY) {
        Vector found = new Vector();
        for (int i = 0; i < entries.length; i++) {
            short[] e = entries[i];
            if (!collected[i] && Math.abs(e[1] - windowX) <= halfX && Math.abs(e[2] - windowY) <= halfY
                    && (Math.abs(e[1] - oldX) > halfX || Math.abs(e[2] - oldY) > halfY)) {
                found.addElement(e);
            }
        }
        short[][] result = new short[found.size()][];
        found.copyInto(result);
        return result;
    }

    public void markCollected(int tileX, int tileY) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][1] == tileX && entries[i][2] == tileY) {
                collected[i] = true;
            }
        }
    }

    public void addActor(int layer, Actor actor) {
        layers[layer] = Actor.resizeArray(layers[layer], layers[layer].length, 1);
        layers[layer][layers[layer].length - 1] = actor;
    }

    public void removeActor(int layer, Actor actor) {
        for (int i = layers[layer].length - 1; i >= 0; i--) {
            if (layers[layer][i] == actor) {
                layers[layer] = Actor.resizeArray(layers[layer], i, -1);
                return;
            }
        }
    }

    public static boolean boxesOverlap(Actor a, int boxA, Actor b, int boxB, boolean unused) {
        BoxSet sa = a.boxes;
        BoxSet sb = b.boxes;
        if (!sa.hasBox(boxA) || !sb.hasBox(boxB)) {
            return false;
        }
        int ax = a.x + sa.boxX(boxA);
        int ay = a.y + sa.boxY(boxA);
        int bx = b.x + sb.boxX(boxB);
        int by = b.y + sb.boxY(boxB);
        return ax < bx + sb.boxWidth(boxB) && bx < ax + sa.boxWidth(boxA) && ay < by + sb.boxHeight(boxB)
                && by < ay + sa.boxHeight(boxA);
    }

    /**
     * Indices in layer of the actors (other than a) whose targetBox overlaps a's box.
     */
    public byte[] findOverlaps(Actor a, int box, Actor[] layer, int targetBox, boolean unusedA, boolean unusedB) {
        byte[] found = new byte[layer.length];
        int count = 0;
        for (int i = 0; i < layer.length; i++) {
            if (layer[i] != a && boxesOverlap(a, box, layer[i], targetBox, false)) {
                found[count++] = (byte) i;
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    public boolean overlapsAny(Actor a, int box, Actor[] layer, int targetBox, boolean unused) {
        return findOverlaps(a, box, layer, targetBox, false, false).length > 0;
    }

    /**
     * True when a's box touches a hazard tile or the attack box (4) of an actor in layer.
     */
    public boolean hitsHazard(Actor a, int box, int layer, boolean unused) {
        if (overlapsAny(a, box, layers[layer], 4, false)) {
            return true;
        }
        int left = a.x + a.boxes.boxX(box);
        int top = a.y + a.boxes.boxY(box);
        return a.boxes.hasBox(box) && tileIn(left, top, left + a.boxes.boxWidth(box) - 1, top + a.boxes.boxHeight(box) - 1, 3);
    }

    private boolean tileIn(int left, int top, int right, int bottom, int kind) {
        for (int row = Assets.floorDiv(top, tileHeight); row <= Assets.floorDiv(bottom, tileHeight); row++) {
            for (int col = Assets.floorDiv(left, tileWidth); col <= Assets.floorDiv(right, tileWidth); col++) {
                if (row >= 0 && col >= 0 && row < tiles.length && col < tiles[row].length && tiles[row][col] == kind) {
                    return true;
                }
            }
        }
        return false;
    }

    public int move(Actor a, int[] out, boolean unused) {
        return moveBy(a, out, false, a.vx, a.vy);
    }

    /**
     * move that clears vx on a wall unless keepSpeed is set.
     */
    public int moveSliding(Actor a, int[] out, boolean unused, boolean keepSpeed) {
        int result = move(a, out, false);
        if (!keepSpeed && Assets.hasFlag(result, 6)) {
            a.vx = 0;
        }
        return result;
    }

    /**
     * move where, with ledgeIsWall set, a grounded actor whose leading edge would step off a ledge
     * stays where it was and gets the wall bit, so walkers turn.
     */
    public int moveEdgeCheck(Actor a, int[] out, boolean unused, boolean ledgeIsWall, boolean unusedB) {
        int oldX = a.fixedX;
        int feet = a.boxes.boxY(0) + a.boxes.boxHeight(0);
        boolean grounded = groundAt(a.x, a.y + feet);
        int result = move(a, out, false);
        int front = a.vx > 0 ? a.boxes.boxX(0) + a.boxes.boxWidth(0) : a.boxes.boxX(0) - 1;
        if (ledgeIsWall && grounded && a.vx != 0 && !groundAt(a.x + front, a.y + feet)) {
            a.setPosition(oldX, a.fixedY);
            result |= a.vx > 0 ? 2 : 4;
        }
        return result;
    }

    /**
     * True when the pixel is in a solid or jump-through tile or a terrain actor's flagged box 0.
     */
    private boolean groundAt(int px, int py) {
        if (tileIn(px, py, px, py, 1) || tileIn(px, py, px, py, 2)) {
            return true;
        }
        for (int i = 0; i < layers[0].length; i++) {
            Actor t = layers[0][i];
            int left = t.x + t.boxes.boxX(0);
            int top = t.y + t.boxes.boxY(0);
            if (t.boxes.flags[0] != 0 && Assets.pointInRect(px, py, left, top, t.boxes.boxWidth(0), t.boxes.boxHeight(0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a's box 0 by (dx, dy) fixed units against the solid tiles and the solid (flag 2) and
     * one-way (flag 1) box 0 of terrain actors. Bits: 1 floor tile, 8 jump-through tile, 16 an
     * actor's top, 2 and 4 walls right and left, 64 ceiling. A floor or ceiling clears vy.
     * Terrain actors and actors without box 0 move freely.
     */
    public int moveBy(Actor a, int[] out, boolean unused, int dx, int dy) {
        int targetX = a.fixedX + dx;
        int targetY = a.fixedY + dy;
        if (a.layer == 0 || !a.boxes.hasBox(0)) {
            a.setPosition(targetX, targetY);
            return 0;
        }
        int result = 0;
        int stepX = (targetX >> 6) - a.x;
        int x = a.x;
        int sign = stepX > 0 ? 1 : -1;
        for (int i = 0; i != stepX; i += sign) {
            if (blockedAt(a, x + sign, a.y, 0, a.y) != 0) {
                result |= sign > 0 ? 2 : 4;
                targetX = x << 6;
                break;
            }
            x += sign;
        }
        int stepY = (targetY >> 6) - a.y;
        int y = a.y;
        sign = stepY > 0 ? 1 : -1;
        for (int i = 0; i != stepY; i += sign) {
            int hit = blockedAt(a, x, y + sign, sign, a.y);
            if (hit != 0) {
                result |= sign > 0 ? hit : 64;
                targetY = y << 6;
                a.vy = 0;
                break;
            }
            y += sign;
        }
        a.setPosition(targetX, targetY);
        return result;
    }

    /**
     * What stops a's box 0 at (x, y): 0 nothing, else the landing bit (1 solid tile, 8
     * jump-through tile, 16 a terrain actor). Jump-through tiles and one-way tops stop only a box
     * moving down (dirY 1) whose bottom was above them at startY.
     */
    private int blockedAt(Actor a, int x, int y, int dirY, int startY) {
        BoxSet s = a.boxes;
        int left = x + s.boxX(0);
        int top = y + s.boxY(0);
        int right = left + s.boxWidth(0) - 1;
        int bottom = top + s.boxHeight(0) - 1;
        int oldBottom = startY + s.boxY(0) + s.boxHeight(0) - 1;
        if (tileIn(left, top, right, bottom, 1)) {
            return 1;
        }
        if (dirY > 0 && Assets.floorDiv(bottom, tileHeight) > Assets.floorDiv(oldBottom, tileHeight)
                && tileIn(left, bottom, right, bottom, 2)) {
            return 8;
        }
        Actor[] terrain = layers[0];
        for (int i = 0; i < terrain.length; i++) {
            Actor t = terrain[i];
            BoxSet ts = t.boxes;
            if (t == a || !ts.hasBox(0) || ts.flags[0] == 0) {
                continue;
            }
            int tLeft = t.x + ts.boxX(0);
            int tTop = t.y + ts.boxY(0);
            if (left <= tLeft + ts.boxWidth(0) - 1 && tLeft <= right && top <= tTop + ts.boxHeight(0) - 1 && tTop <= bottom
                    && (Assets.hasFlag(ts.flags[0], 2) || dirY > 0 && oldBottom < tTop)) {
                return 16;
            }
        }
        return 0;
    }

    /**
     * Draws the tiles and the visible actors, lower depth first, through the view; the clip is
     * given back as it was found.
     */
    public void paint(Graphics g) {
        if (view == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(view.screenX, view.screenY, view.width, view.height);
        Assets.fillRect(g, view.screenX, view.screenY, view.width, view.height, 0xff102030);
        int originX = view.screenX - view.scrollX;
        int originY = view.screenY - view.scrollY;
        for (int row = view.scrollY / tileHeight; row <= (view.scrollY + view.height) / tileHeight && row < tiles.length; row++) {
            for (int col = view.scrollX / tileWidth; col <= (view.scrollX + view.width) / tileWidth && col < tiles[row].length; col++) {
                if (tiles[row][col] != 0) {
                    Assets.drawImage(g, tileImages[tiles[row][col]], originX + col * tileWidth, originY + row * tileHeight, 0);
                }
            }
        }
        for (int depth = -1; depth < 16; depth++) {
            for (int layer = 0; layer < layers.length; layer++) {
                for (int i = 0; i < layers[layer].length; i++) {
                    Actor a = layers[layer][i];
                    Image image = a.boxes.image;
                    if (a.depth == depth && a.visible && image != null) {
                        Assets.drawImage(g, image, originX + a.x - (image.getWidth() >> 1), originY + a.y - image.getHeight(),
                                a.boxes.transform);
                    }
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
