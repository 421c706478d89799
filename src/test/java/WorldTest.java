/*
 * Checks World's stage rules on level 0 without a running game: each test loads the level, copies
 * actors from its templates and calls the move, spawn or camera methods directly. The move methods
 * return contact bits, seen here as 1 floor, 2 and 4 side walls (met moving right and left), 8 a
 * jump-through tile, 16 a platform and 64 a ceiling.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The stage rules play rests on: contact bits, ledges, spawning, the camera. Level 0's map. */
public class WorldTest {
    private static World level0() {
        Emulator.device();
        World world = new World();
        world.loadLevel(0, 100, 100);
        return world;
    }

    private static Actor at(World world, int type, int x, int y, int vx, int vy) {
        Actor actor = world.templates[type].copy();
        // Pixels shifted left by 6 give the 1/64 units setPosition takes, while x and y read back
        // in pixels; a speed of 640 works out to 10 px in each move here.
        actor.setPosition(x << 6, y << 6);
        actor.vx = vx;
        actor.vy = vy;
        return actor;
    }

    @Test
    public void movesStopAtFloorsWallsAndCeilings() {
        World world = level0();
        // Falling 10 px from y 250 would pass the floor at 256, so the move stops there.
        Actor hero = at(world, 0, 100, 250, 0, 640);
        assertEquals(1, world.move(hero, null, false));
        assertEquals(256, hero.y);
        assertEquals("a floor clears vy", 0, hero.vy);
        // the solid column at tiles 0..2 stops a move left, vx is kept
        hero = at(world, 0, 60, 200, -640, 0);
        assertEquals(4, world.move(hero, null, false));
        assertEquals(48 + 6, hero.x);
        assertEquals(-640, hero.vx);
        assertEquals(4, world.moveSliding(hero, null, false, false));
        assertEquals(0, hero.vx);
        // Rising 15 px from 245 stops with the head 28 px above y, under the ceiling at 208.
        hero = at(world, 0, 40, 245, 0, -960);
        assertEquals(64, world.move(hero, null, false));
        assertEquals(208 + 28, hero.y);
    }

    @Test
    public void jumpThroughTilesHoldOnlyFromAbove() {
        World world = level0();
        // Moving up, the jump-through tile reports nothing both times; falling from 185, it
        // catches the feet at 192.
        Actor hero = at(world, 0, 160, 230, 0, -960);
        assertEquals(0, world.move(hero, null, false));
        assertEquals(0, world.move(hero, null, false));
        hero = at(world, 0, 160, 185, 0, 640);
        assertEquals(8, world.move(hero, null, false));
        assertEquals(192, hero.y);
    }

    @Test
    public void terrainActorsBlockWhileClosedAndCarry() {
        World world = level0();
        Actor door = at(world, 9, 200, 256, 0, 0);
        world.addActor(0, door);
        Actor hero = at(world, 0, 180, 256, 640, 0);
        assertEquals(2, world.move(hero, null, false));
        // The door's last opening frame lets the hero pass with no side bit.
        door.setAnimation(1, door.animations[1].length - 1);
        assertEquals(0, world.move(hero, null, false) & 6);
        Actor platform = at(world, 34, 100, 150, 0, 0);
        world.addActor(0, platform);
        hero = at(world, 0, 100, 130, 0, 960);
        assertEquals(16, world.move(hero, null, false));
        // Falling 15 px from 130 lands 8 px above the platform's y of 150.
        assertEquals(142, hero.y);
        hero = at(world, 0, 100, 180, 0, -640);
        assertEquals("a platform is passed from below", 0, world.move(hero, null, false));
    }

    @Test
    public void walkersTurnAtLedges() {
        World world = level0();
        // the pit of level 0 starts at x 272
        Actor walker = at(world, 4, 262, 256, 640, 0);
        assertEquals(2, world.moveEdgeCheck(walker, null, false, true, false) & 2);
        // At the ledge the walker gets bit 2 and keeps its x instead of stepping toward the pit.
        assertEquals(262, walker.x);
        assertEquals(0, world.moveEdgeCheck(at(world, 4, 200, 256, 640, 0), null, false, true, false) & 6);
    }

    @Test
    public void spawnWindowGivesNewEntriesOnce() {
        World world = level0();
        short[][] entries = world.loadLevel(0, 100, 100);
        world.setSpawnWindow(entries, 21, 15);
        short[][] first = world.spawnsAround(120, 144, 10, 7);
        assertTrue(contains(first, 9, 1) && !contains(first, 10, 26));
        short[][] next = world.spawnsAt(120 + 16 * 10, 144);
        assertTrue(contains(next, 10, 26) && !contains(next, 9, 1));
        // markCollected takes tile x first, then template, the reverse of an entry's order;
        // afterwards the entry no longer spawns.
        world.markCollected(26, 10);
        assertFalse(contains(world.spawnsAround(280, 144, 10, 7), 10, 26));
    }

    private static boolean contains(short[][] entries, int template, int tileX) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][0] == template && entries[i][1] == tileX) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cameraEasesAndStopsAtTheMapEdge() {
        World world = level0();
        Camera camera = world.createCamera();
        camera.setSize(240, 288);
        camera.lookAt(400, 144);
        assertEquals(400 - 120, camera.scrollX);
        camera.follow(100, 144, 25, 25);
        // The expected 210 lies a quarter of the way from 280 toward 0, the scroll at the left map
        // edge.
        assertEquals(280 - 70, camera.scrollX);
        for (int i = 0; i < 40 && !camera.isCenteredOn(20, 20); i++) {
            camera.follow(20, 20, 25, 25);
        }
        assertTrue(camera.isCenteredOn(20, 20));
        assertEquals(0, camera.scrollX);
        // An inactive camera ignores lookAt and keeps scroll 0.
        camera.active = false;
        camera.lookAt(400, 144);
        assertEquals(0, camera.scrollX);
    }
}
