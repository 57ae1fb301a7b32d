/*
 * Exercises the game's enemies and mechanisms end to end through Driver. Each test sets up a
 * level, moves the hero with place, walkOnto or held and tapped keys, and lets frames run until a
 * condition holds or a time limit runs out. It then asserts on state read from GameScene's static
 * fields, the hero and individual sprites. Sprites and turrets are fetched again after every
 * Driver.level call rather than reused from the previous set-up.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Enemies and mechanisms: enemy kinds, gates, C4 doors, heavy gun, sniper, patrol car, barrels, mines. */
public class MechanismTest {

    /**
     * Reads the static field on every call instead of caching it, so it follows whatever hero the
     * latest Driver.level call left in GameScene.
     */
    static Player hero() {
        return GameScene.hero;
    }

    @Test
    public void aChargerRunsAtTheHeroHurtsItAndIsDestroyed() {
        Driver.level(8);
        // The charger is taken at (104, 816) and the hero placed 114 px straight below it in the
        // same column, so the run needs no turning.
        UnitSprite charger = Driver.enemyAt(104, 816);
        Driver.place(104, 930);
        Driver.waitFor(() -> charger.health <= 0, 8000);
        // The hero starts at 100, so 50 means the charge cost exactly half of it before the
        // charger was destroyed.
        assertEquals(50, hero().health);
    }

    @Test
    public void sleepersStayAsleepAndRespawnersWaitForTheTimerThenComeHome() {
        Driver.level(12);
        Driver.place(168, 1130);
        Driver.frames(20);
        for (UnitSprite u : Driver.all(UnitSprite.class)) {
            // Only units at y 1072 (tile row 67 at 16 px a tile) are checked, and state 6 is the
            // enemy model's rest or sleep state.
            if (u.y == 1072) {
                assertEquals("asleep", 6, u.state);
            }
        }

        Driver.level(10);
        UnitSprite respawner = Driver.enemyAt(248, 336);
        Driver.frames(10);
        // Ten frames in, the respawner has neither moved from x 248 nor joined the visible
        // targets.
        assertEquals("sits out while the timer is paused", 248, respawner.x);
        assertFalse(GameScene.visibleTargets.contains(respawner));
        Driver.place(248, 1375);
        // From y 1375, holding UP walks the hero onto the timer start strip at row 84 (y 1344 to
        // 1360), and the hold ends once the timer is no longer paused.
        Driver.hold(Driver.key(Canvas.UP), () -> !GameScene.timerPaused);
        respawner.takeDamage(100);
        // 100 damage takes its full health, so it passes through state 5 (dying) before
        // respawning, which the next wait detects by health returning to 100 and the y check
        // places back at its spawn.
        Driver.waitFor(() -> respawner.state == 5, 3000);
        Driver.waitFor(() -> respawner.health == 100, 5000);
        assertEquals(336, respawner.y);
    }

    @Test
    public void theKeyOpensTheGateWithTheCameraThere() {
        Driver.level(4);
        Monster gate = GameScene.firstTurret;
        KindSprite key = Driver.pickup(2);
        Driver.walkOnto(key.x, key.y);
        // Null here means walking onto the key consumed it.
        assertNull(Driver.pickup(2));
        assertTrue(GameScene.cameraMoving);
        Driver.waitFor(() -> gate.getState() == 2, 8000);
        // The camera has panned so the view's top lies above the gate while it opens.
        assertTrue(TileMap.viewY < gate.y);
        Driver.waitFor(() -> GameScene.state == 0, 8000);
        Driver.place(240, 540);
        // Walking up past y 470 from 540 proves the open gate no longer blocks.
        Driver.hold(Driver.key(Canvas.UP), () -> hero().y < 470);

        // with the key beside the gate in the map's corner, the camera is there already
        Driver.level(4);
        Monster cornerGate = GameScene.firstTurret;
        KindSprite cornerKey = Driver.pickup(2);
        // Moving gate and key to (64, 64) and (64, 110) puts both in the map's top-left corner, 46
        // px apart.
        cornerGate.x = 64;
        cornerGate.y = 64;
        cornerKey.x = 64;
        cornerKey.y = 110;
        Driver.walkOnto(cornerKey.x, cornerKey.y);
        Driver.waitFor(() -> cornerGate.getState() == 2 && GameScene.state == 0, 8000);
        Driver.hold(Driver.key(Canvas.DOWN), () -> hero().y > 140);
    }

    @Test
    public void c4PlantedAtTheDoorBlowsItOpen() {
        Driver.level(6);
        Monster door = GameScene.fourthTurret;
        KindSprite c4 = Driver.pickup(5);
        Driver.walkOnto(c4.x, c4.y);
        // The pickup is counted rather than used on the spot.
        assertEquals(1, GameScene.c4Count);
        Driver.place(292, 1120);
        Driver.down(1);
        assertTrue("the red bar fills", GameScene.barActive);
        // The count drops to 0 once the plant at (292, 1120) completes.
        Driver.waitFor(() -> GameScene.c4Count == 0, 6000);
        Driver.place(292, 1260);
        Driver.waitFor(() -> GameScene.gameOver, 6000);
        UnitSprite enemy = Driver.enemyAt(320, 640);
        // The enemy is moved right next to the door so the blast reaches it.
        enemy.x = 290;
        enemy.y = 1150;
        Driver.waitFor(() -> door.getState() == 1, 6000);
        assertTrue("hurt by the blast", enemy.health <= 0);
        // A probe rectangle at the door's spot must no longer collide with it.
        assertFalse("the way is open", door.hitTest(0, 300, 1100, 40, 20));
    }

    @Test
    public void heavyGunShootsTheHeroLosesItsGunnerToTheKnifeAndIsManned() {
        Driver.level(9);
        Driver.place(96, 700);
        Driver.waitFor(() -> hero().health < 100, 8000);

        Driver.level(9);
        Monster manned = GameScene.fifthTurret;
        Driver.place(96, 600);
        // between two bursts (the first four steps of its round), so that no shot hurts the hero first
        Driver.waitFor(() -> hero().state == 0 && manned.frameIndex >= 4 && manned.frameIndex < 12, 5000);
        // Tapping 5 beside the gun knifes the gunner: the gun drops to state 0 (empty) while the
        // hero is in state 11, the knife.
        Driver.tap(Canvas.KEY_NUM5, () -> manned.getState() == 0);
        assertEquals(11, hero().state);
        Driver.waitFor(() -> hero().state == 0, 3000);
        Driver.hold(Driver.key(Canvas.LEFT), () -> Player.screenState == 1);
        Driver.press(Canvas.KEY_POUND);
        assertEquals("manned", 2, Player.screenState);
        // States 8 to 14 are the hero's manning states; RIGHT and LEFT then switch between 8 and
        // 10.
        assertEquals(8, manned.getState());
        Driver.press(Driver.key(Canvas.RIGHT));
        assertEquals(10, manned.getState());
        Driver.press(Driver.key(Canvas.LEFT));
        assertEquals(8, manned.getState());
        UnitSprite enemy = Driver.enemyAt(136, 1072);
        // The enemy is moved to (96, 660), 60 px below the gun, into its line of fire.
        enemy.x = 96;
        enemy.y = 660;
        Driver.waitFor(() -> enemy.health < 100, 3000);
        Driver.press(Canvas.KEY_POUND);
        // POUND again leaves the gun, which returns to empty.
        assertEquals(1, Player.screenState);
        assertEquals(0, manned.getState());
    }

    @Test
    public void theEnemySniperHitsOutOfCoverAndDiesToAHeadShot() {
        Driver.level(0);
        Driver.place(112, 735);
        // State 3 is cover; holding UP ends as soon as the hero takes it.
        Driver.hold(Driver.key(Canvas.UP), () -> hero().state == 3);
        Driver.frames(40);
        assertEquals("cover keeps the count back", 100, hero().health);
        Driver.place(100, 790);
        Driver.down(1);
        // Out of cover at (100, 790), the sniper keeps hitting until the hero reaches state 10,
        // dead.
        Driver.waitFor(() -> hero().state == 10, 10000);

        Driver.level(0);
        Monster sniper = (Monster) Driver.scene("sixthTurret");
        KindSprite ammo = Driver.pickup(4);
        Driver.walkOnto(ammo.x, ammo.y);
        Driver.closeDialog();
        assertNull(Driver.pickup(4));
        Driver.place(112, 735);
        Driver.hold(Driver.key(Canvas.UP), () -> hero().state == 3);
        // Each attempt must first enter the sniper view from cover and wait for the camera to
        // settle before firing.
        Driver.tap(Canvas.KEY_POUND, () -> GameScene.state == GameScene.HERO_STATE_SNIPER);
        Driver.waitFor(() -> !GameScene.cameraMoving, 5000);
        // a miss puts the ammo back: the aim goes clear of the head, with room for its drift of up to 3 px a frame
        int[] head = new int[4];
        // head[0] is the left edge of the sniper's head box, box 0 of its model.
        sniper.getBox(0, 0, head);
        Driver.hold(Driver.key(Canvas.LEFT), () -> GameScene.aimWorldX < head[0] - 30);
        // The tap repeats until the ammo pickup reappears, which is how a miss shows.
        Driver.tap(Canvas.KEY_NUM5, () -> Driver.pickup(4) != null);
        assertNotEquals(5, sniper.getState());
        Driver.waitFor(() -> GameScene.state == 0 && !GameScene.cameraMoving, 8000);

        Driver.walkOnto(ammo.x, ammo.y);
        Driver.place(112, 735);
        Driver.hold(Driver.key(Canvas.UP), () -> hero().state == 3);
        Driver.tap(Canvas.KEY_POUND, () -> GameScene.state == GameScene.HERO_STATE_SNIPER);
        Driver.waitFor(() -> !GameScene.cameraMoving, 5000);
        // A hit drops the sniper into state 5 (dying) and then 6 (dead).
        Driver.tap(Canvas.KEY_NUM5, () -> sniper.getState() == 5);
        assertTrue("the key can be used", GameScene.canFire);
        Driver.waitFor(() -> sniper.getState() == 6, 3000);
    }

    @Test
    public void thePatrolCarStartsWithItsDialogSpeedsAtTheHeroAndKills() {
        Driver.level(3);
        Monster car = (Monster) Driver.scene("seventhTurret");
        Driver.frames(5);
        // Five frames in, the car still stands at x 96, because it waits for its dialog.
        assertEquals(96, car.x);
        Driver.place(248, 970);
        Driver.hold(Driver.key(Canvas.UP), () -> GameScene.dialogShowing);
        Driver.closeDialog();
        Driver.waitFor(() -> car.x > 96, 3000);
        Driver.place(400, 830);
        // State 11 is among the car's fast states, 8 to 11; the hero dies next, and the car ends
        // in state 7, a turn.
        Driver.waitFor(() -> car.getState() == 11, 8000);
        Driver.waitFor(() -> hero().state == 10, 8000);
        Driver.waitFor(() -> car.getState() == 7, 8000);
    }

    @Test
    public void aShotBarrelBurstsSetsOffItsNeighbourAndHurtsAround() {
        Driver.level(7);
        // The hidden turrets are read by position: index 0 is the far barrel, 1 and 2 the pair
        // next to each other.
        Monster far = (Monster) GameScene.hiddenTurrets.elementAt(0);
        Monster left = (Monster) GameScene.hiddenTurrets.elementAt(1);
        Monster right = (Monster) GameScene.hiddenTurrets.elementAt(2);
        // out of the enemy's sight, which the blast then finds beside the barrels
        Driver.place(127, 1190);
        // Fire is tapped until either barrel of the pair is hit.
        Driver.tap(Canvas.KEY_NUM5, () -> left.activated || right.activated);
        UnitSprite enemy = Driver.enemyAt(120, 1008);
        enemy.x = 100;
        enemy.y = 1040;
        // Both bursting shows one barrel set off the other.
        Driver.waitFor(() -> left.getState() == 1 && right.getState() == 1, 5000);
        assertTrue(enemy.health <= 0);
        assertEquals("the far barrel stands", 0, far.getState());
    }

    @Test
    public void theDetectorShowsTheMinesAndAMineKills() {
        Driver.level(2);
        Driver.hold(Driver.key(Canvas.UP), () -> GameScene.dialogShowing);
        Driver.closeDialog();
        // Walking up until pickup 6 is gone collects the detector.
        Driver.hold(Driver.key(Canvas.UP), () -> Driver.pickup(6) == null);
        for (Object mine : GameScene.pillars) {
            // State 2 is the mine model's shown state.
            assertEquals("shown", 2, ((Monster) mine).getState());
        }
        Driver.hold(Driver.key(Canvas.UP), () -> hero().state == 10);
        // After the death, two mines are still listed.
        assertEquals(2, GameScene.pillars.size());
    }
}
