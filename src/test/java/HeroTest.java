/*
 * Drives the hero with simulated keys on levels 0, 7 and 12. Each action is checked against the
 * scene's static state and against the enemies Driver finds nearest to fixed map positions. The
 * actions covered are walking into walls, drawing order, cover and vaulting, rifle and shotgun
 * shots, the knife chain, grenade aiming and blast, kicking back an enemy grenade, pickups, and
 * damage from enemy fire. Several positions are written as a tile number times 16.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The hero's jobs: walk, cover, rifle, knife, grenades, pickups, damage. */
public class HeroTest {

    static Player hero() {
        return GameScene.hero;
    }

    @Test
    public void walksByItsSpeedTheViewFollowsAndWallsStop() {
        Driver.level(12);
        Driver.place(248, 1000);
        int y = hero().y;
        int viewY = TileMap.viewY;
        // Walks more than 25 px up. Each frame moves the hero by walkSpeed, so the distance is a
        // whole multiple of it, and the view must scroll up with the hero.
        Driver.hold(Driver.key(Canvas.UP), () -> hero().y < y - 25);
        assertTrue(hero().y < y - 10);
        assertEquals(0, (y - hero().y) % hero().walkSpeed);
        assertTrue(TileMap.viewY < viewY);
        // Walks left until x is 43 = 32 + 10 + 1. Two more frames must not move the hero, and its
        // state must be back to 0.
        Driver.hold(Driver.key(Canvas.LEFT), () -> hero().x <= 32 + 10 + 1);
        Driver.left(2);
        assertEquals("stopped by the left wall", 32 + 10 + 1, hero().x);
        assertEquals(0, hero().state);
    }

    @Test
    public void theViewDrawsEveryTileAndNearerSpritesOverFartherOnes() {
        Driver.level(12);
        // a column with an empty cell above its tiles, all drawn at once as the view jumps there
        SpriteSheet ground = ((TileMap) Driver.scene("mapView")).layers[0];
        // In column 10, row 24 is emptied (-1) and rows 25 to 29 are set to tile 2, so the view
        // must still draw the tiles below an empty cell.
        for (int row = 24; row < 30; row++) {
            ground.tileIndices[row][10] = row == 24 ? -1 : 2;
        }
        Driver.place(248, 500);
        int[] tile = new int[1];
        // Reads the centre pixel (8, 8) of tile 2's image.
        ground.images[2].getRGB(tile, 0, 1, 8, 8, 1, 1);
        // Screen position of the centre of column 10, row 28: world (168, 456) minus the view
        // origin.
        assertEquals("below the empty cell", tile[0] & 0xffffff,
                Driver.pixel(10 * 16 + 8 - TileMap.viewX, 28 * 16 + 8 - TileMap.viewY));

        // a sleeper just in front of the hero, both nearer than every other object, covers it
        UnitSprite sleeper = Driver.enemyAt(168, 1072);
        // The sleeper is moved 10 px in front of the hero (y 1400 against 1390).
        sleeper.x = 200;
        sleeper.y = 1400;
        Driver.place(200, 1390);
        int heroOnly = Driver.pixel(190 - TileMap.viewX, 1352 - TileMap.viewY);
        // At y 1352 only the hero is drawn. At y 1380 the nearer sleeper must cover it, so that
        // pixel differs.
        assertNotEquals(heroOnly, Driver.pixel(190 - TileMap.viewX, 1380 - TileMap.viewY));
    }

    @Test
    public void coverCrouchesClimbsTheLowWallAndVaultsToTheNext() {
        Driver.level(12);
        Driver.place(112, 1230);
        // Walking up into the low wall first gives state 3, and more up starts the climb. After
        // the climb the hero must be above row 72 (y 1152).
        Driver.hold(Driver.key(Canvas.UP), () -> hero().state == 3);
        Driver.hold(Driver.key(Canvas.UP), () -> hero().climbing);
        Driver.waitFor(() -> !hero().climbing, 5000);
        assertTrue("over the low wall", hero().y < 72 * 16);

        Driver.place(360, 745);
        Driver.hold(Driver.key(Canvas.UP), () -> hero().state == 3);
        Driver.hold(Driver.key(Canvas.UP), () -> hero().state == 4);
        Driver.waitFor(() -> hero().state != 4, 3000);
        assertEquals("landed in the cover beyond", 3, hero().state);
        // The vault ends in state 3 again, at or above y 660 = 40 * 16 + 20.
        assertTrue(hero().y <= 40 * 16 + 20);
    }

    @Test
    public void rifleShotsTakeARoundEachHurtTheLockedTargetAndReload() {
        Driver.level(12);
        Driver.place(168, 1180);
        UnitSprite sleeper = Driver.enemyAt(168, 1072);
        assertTrue("the sleeper is locked", GameScene.visibleTargets.contains(sleeper));
        for (int shot = 1; shot <= 3; shot++) {
            // The hero's energy holds the rifle rounds, 30 when full: shot 1 leaves 29 and shot 3
            // leaves 27.
            int rounds = 30 - shot;
            Driver.tap(Canvas.KEY_NUM5, () -> hero().energy <= rounds);
            assertEquals("one round a shot", rounds, hero().energy);
        }
        assertTrue(sleeper.health < 100);
        assertEquals("woken", 100, sleeper.energy);
        // out of the woken enemies' sight, the rounds come back after a pause in firing
        Driver.place(420, 1390);
        // Moved out of the woken enemies' sight, the test waits for all 30 rounds to come back.
        Driver.waitFor(() -> hero().energy == 30, 8000);

        // shotgun ammo: three targets at once, 30 more damage
        Driver.level(12);
        KindSprite ammo = Driver.pickup(3);
        Driver.walkOnto(ammo.x, ammo.y);
        assertNull(Driver.pickup(3));
        // The shotgun ammo gives 100 shells and three targets per shot.
        assertEquals(100, GameScene.sandanCount);
        assertEquals(3, hero().attackCount);
        Driver.place(168, 1180);
        UnitSprite left = Driver.enemyAt(104, 1072);
        UnitSprite middle = Driver.enemyAt(168, 1072);
        UnitSprite right = Driver.enemyAt(232, 1072);
        Driver.tap(Canvas.KEY_NUM5, () -> GameScene.sandanCount < 100);
        // One shell per shot. The two sleepers drop from 100 to 50, and the charger on the right
        // only to 65.
        assertEquals(99, GameScene.sandanCount);
        assertEquals(50, left.health);
        assertEquals(50, middle.health);
        assertEquals("a charger takes less", 65, right.health);
    }

    @Test
    public void knifeKillsATouchedEnemyAndDashesToTheNext() {
        Driver.level(12);
        Driver.place(104, 1090);
        // A tap beside the first enemy at y 1072 starts the knife (state 11). The test waits until
        // every enemy on that row is dead, with the hero ending within 10 px of x 232.
        Driver.tap(Canvas.KEY_NUM5, () -> hero().state == 11);
        Driver.waitFor(() -> {
            for (UnitSprite u : Driver.all(UnitSprite.class)) {
                if (u.y == 1072 && u.health > 0) {
                    return false;
                }
            }
            return true;
        }, 8000);
        assertTrue("ended at the last one", Math.abs(hero().x - 232) <= 10);
    }

    @Test
    public void anAwakeGrenadierIsStunnedNotKnifed() {
        Driver.level(7);
        UnitSprite grenadier = Driver.enemyAt(328, 720);
        Driver.place(grenadier.x, grenadier.y + 5);
        Driver.tap(Canvas.KEY_NUM5, () -> grenadier.state == 8);
        assertEquals(8, grenadier.state);
        assertEquals(100, grenadier.health);
        assertEquals(13, hero().state);
    }

    /**
     * Taps arrow keys until the aim is within 5 px on both axes, fixing x first while it is off by
     * more than 5 and then y. Each tap waits for the aim to move.
     */
    static void aimAt(int x, int y) {
        while (Math.abs(GameScene.aimWorldX - x) > 5 || Math.abs(GameScene.aimWorldY - y) > 5) {
            int dx = x - GameScene.aimWorldX;
            int dy = y - GameScene.aimWorldY;
            int key = Math.abs(dx) > 5 ? (dx < 0 ? Canvas.LEFT : Canvas.RIGHT) : (dy < 0 ? Canvas.UP : Canvas.DOWN);
            int ax = GameScene.aimWorldX;
            int ay = GameScene.aimWorldY;
            Driver.tap(Driver.key(key), () -> GameScene.aimWorldX != ax || GameScene.aimWorldY != ay);
        }
    }

    @Test
    public void grenadeAimsThrowsAlongTheArcAndItsBlastHurts() {
        Driver.level(12);
        KindSprite grenade = Driver.pickup(1);
        Driver.walkOnto(grenade.x, grenade.y);
        assertNull(Driver.pickup(1));
        Driver.place(168, 1200);
        Driver.up(1);
        Driver.press(Canvas.KEY_STAR);
        assertEquals(GameScene.HERO_STATE_AIM, GameScene.state);
        Driver.press(Canvas.KEY_STAR);
        assertEquals("cancelled", GameScene.HERO_STATE_NORMAL, GameScene.state);

        Driver.press(Canvas.KEY_STAR);
        Driver.down(1);
        // After one step down the aim is still too near the hero, so FIRE throws nothing.
        assertFalse("too near the hero", GameScene.aimInRange);
        Driver.fire();
        assertTrue(GameScene.effects.isEmpty());

        // aimed to the side, the arc from the hero's chest has its top at the aim
        aimAt(48, 1060);
        int x0 = hero().x;
        int y0 = hero().y - 20;
        int x2 = GameScene.aimWorldX;
        int y2 = GameScene.aimWorldY;
        for (int i = 0; i < Trajectory.pointCount; i++) {
            // The arc is a parabola with its top at the aim (x2, y2), passing through the chest
            // point (x0, y0 = hero y - 20). With t = (x - x2) / (x0 - x2) and y = y2 + (y0 - y2) *
            // t * t, t 0 gives the aim and t 1 gives the chest. Each point may be 1 px off, and
            // aiming at x 48 keeps x0 - x2 from being 0.
            double t = (Trajectory.points[i][0] - x2) / (double) (x0 - x2);
            assertEquals("on the arc", y2 + (y0 - y2) * t * t, Trajectory.points[i][1], 1);
        }

        aimAt(168, 1062);
        assertTrue(GameScene.aimInRange);
        Driver.fire();
        assertEquals(GameScene.HERO_STATE_NORMAL, GameScene.state);
        assertEquals(1, GameScene.effects.size());
        Board board = (Board) GameScene.effects.firstElement();
        Driver.waitFor(() -> board.mode == 1, 5000);
        // Once the board's mode is 1, it has come down within 15 px of the aimed y 1062.
        assertTrue(Math.abs(board.cursor.y - 1062) <= 15);
        UnitSprite sleeper = Driver.enemyAt(168, 1072);
        // The blast takes the sleeper at 168 from 100 to 50 and leaves the one at 104 untouched.
        Driver.waitFor(() -> sleeper.health == 50, 3000);
        Driver.waitFor(GameScene.effects::isEmpty, 3000);
        assertEquals(100, Driver.enemyAt(104, 1072).health);
    }

    @Test
    public void anEnemyGrenadeIsKickedBack() {
        Driver.level(7);
        UnitSprite grenadier = Driver.enemyAt(328, 720);
        Driver.place(grenadier.x, grenadier.y + 140);
        Board[] board = new Board[1];
        Driver.waitFor(() -> {
            for (Object o : GameScene.effects) {
                Board b = (Board) o;
                // Picks the enemy grenade (levelIndex 1) in mode 0 at elapsed 3, lying within 40
                // px of the hero sideways and from 60 px above to 20 px below it.
                if (b.levelIndex == 1 && b.mode == 0 && b.elapsed == 3 && Math.abs(b.x - hero().x) <= 40
                        && b.y >= hero().y - 60 && b.y <= hero().y + 20) {
                    board[0] = b;
                    return true;
                }
            }
            return false;
        }, 15000);
        // FIRE at that moment restarts the grenade, which is then in mode 2.
        Driver.tap(Canvas.KEY_NUM5, () -> board[0].restarted);
        assertEquals(2, board[0].mode);
    }

    @Test
    public void pickupsAreTakenByWalkingOntoThem() {
        Driver.level(0);
        // Takes 60 damage and waits for state 9 to end. The health pickup must then restore 100.
        hero().takeDamage(60);
        Driver.waitFor(() -> hero().state != 9, 3000);
        KindSprite health = Driver.pickup(0);
        Driver.walkOnto(health.x, health.y);
        Driver.closeDialog();
        assertNull(Driver.pickup(0));
        assertEquals(100, hero().health);

        // the key stays while the enemy sniper lives
        KindSprite key = Driver.pickup(2);
        Driver.walkOnto(key.x, key.y);
        // The key pickup is still the same object after the walk, and the camera stays still.
        assertSame(key, Driver.pickup(2));
        assertFalse(GameScene.cameraMoving);
    }

    @Test
    public void enemyShotsHurtTheHero() {
        Driver.level(12);
        UnitSprite shooter = Driver.enemyAt(248, 336);
        // Standing 60 px below the shooter, the test waits up to 15 s for the hero's state 9 and
        // some lost health.
        Driver.place(shooter.x, shooter.y + 60);
        Driver.waitFor(() -> hero().state == 9, 15000);
        assertTrue(hero().health < 100);
    }
}
