/**
 * Anything on the stage: the hero, enemies, shots, items, terrain pieces and effects. Positions
 * are kept in fixed point (6 fractional bits) with the pixel x and y in step; the origin is the
 * middle of the feet. Templates are read by World; the game works on copies.
 */
public final class Actor {
    public byte type;
    public byte layer;
    public byte depth;
    public int x;
    public int y;
    public int fixedX;
    public int fixedY;
    public int vx;
    public int vy;
    public byte facing = 2;
    public byte state;
    public byte anim;
    public byte frame;
    public short timer;
    public byte param;
    public byte[] stats = new byte[11];
    public byte[] extras = new byte[4];
    public int[] prev = new int[2];
    public Actor[] riders = new Actor[0];
    public boolean visible = true;
    public short tileX;
    public short tileY;
    public BoxSet boxes;
    public BoxSet[][] animations;
    private BoxSet[][] mirrored;

    public Actor(BoxSet[][] animations, BoxSet[][] mirrored) {
        this.animations = animations;
        this.mirrored = mirrored;
        boxes = animations[0][0];
    }

    /**
     * An independent actor: frames are shared, stats, extras, prev and riders are its own.
     */
    public Actor copy() {
        Actor actor = new Actor(animations, mirrored);
        actor.type = type;
        actor.layer = layer;
        actor.depth = depth;
        actor.x = x;
        actor.y = y;
        actor.fixedX = fixedX;
        actor.fixedY = fixedY;
        actor.vx = vx;
        actor.vy = vy;
        actor.facing = facing;
        actor.state = state;
        actor.anim = anim;
        actor.frame = frame;
        actor.timer = timer;
        actor.param = param;
        actor.stats = (byte[]) stats.clone();
        actor.extras = (byte[]) extras.clone();
        actor.prev = (int[]) prev.clone();
        actor.riders = (Actor[]) riders.clone();
        actor.visible = visible;
        actor.tileX = tileX;
        actor.tileY = tileY;
        actor.boxes = boxes;
        return actor;
    }

    public void setPosition(int fx, int fy) {
        fixedX = fx;
        fixedY = fy;
        x = fx >> 6;
        y = fy >> 6;
    }

    public void applyVelocity() {
        setPosition(fixedX + vx, fixedY + vy);
    }

    /**
     * turn(2) mirrors the actor: facing 2 (right) and 6 (left) swap, and so do the drawn frames
     * and the boxes.
     */
    public void turn(int mirror) {
        facing = (byte) (8 - facing);
        BoxSet[][] other = mirrored;
        mirrored = animations;
        animations = other;
        boxes = animations[anim][frame];
    }

    public void setAnimation(int anim, int frame) {
        this.anim = (byte) anim;
        this.frame = (byte) frame;
        boxes = animations[anim][frame];
    }

    public void changeAnimation(int anim) {
        if (anim != this.anim) {
            setAnimation(anim, 0);
        }
    }

    public void loop() {
        setAnimation(anim, (frame + 1) % animations[anim].length);
    }

    /**
     * Plays frames from..to (clamped to the last frame) over and over.
     */
    public void loopFrames(int from, int to) {
        int last = Math.min(to, animations[anim].length - 1);
        setAnimation(anim, frame < from || frame >= last ? Math.min(from, last) : frame + 1);
    }

    /**
     * Steps toward the last frame; true once it is there.
     */
    public boolean playOnce() {
        int last = animations[anim].length - 1;
        if (frame < last) {
            setAnimation(anim, frame + 1);
        }
        return frame >= last;
    }

    /**
     * Steps toward frame 0; true once it is there.
     */
    public boolean playReverse() {
        if (frame > 0) {
            setAnimation(anim, frame - 1);
        }
        return frame <= 0;
    }

    /**
     * Steps one frame from a toward b (either way round); true once at b.
     */
    public boolean playFrames(int a, int b) {
        if (frame < Math.min(a, b) || frame > Math.max(a, b)) {
            setAnimation(anim, a);
        } else if (frame != b) {
            setAnimation(anim, frame + (b < a ? -1 : 1));
        }
        return frame == b;
    }

    public int getHeight() {
        return boxes.boxHeight(0);
    }

    public static Actor[] resizeArray(Actor[] array, int index, int delta) {
        return (Actor[]) Assets.copyResized(array, array.length, new Actor[array.length + delta], index, delta);
    }
}
