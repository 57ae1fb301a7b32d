/*
 * Checks start-up and level set-up. Driver.start records the screens shown and the load steps
 * reached, and a fire key then leads from the title into level 0. Every level from 0 to 13 is then
 * set up in turn, and its sprites are counted by class.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start job and the levels: loading, title, level 0, and each level's map placed. */
public class StartTest {

    @Test
    public void loadsThenTitleThenLevelZeroOnAKey() {
        Driver.start();
        // The first recorded screen is loading and the last is the title.
        assertEquals(GameCanvas.SCREEN_LOADING, (int) Driver.screens.firstElement());
        assertEquals(GameCanvas.SCREEN_TITLE, (int) Driver.screens.lastElement());
        assertTrue(Driver.loadSteps.contains(30) && Driver.loadSteps.contains(49));
        if (GameCanvas.gameMode != GameCanvas.SCREEN_TITLE) {
            // another test played first: the ending leads back to the title
            Driver.canvas.onAllLevelsDone();
            Driver.fire();
            Driver.waitFor(() -> GameCanvas.gameMode == GameCanvas.SCREEN_TITLE, 5000);
        }
        Driver.fire();
        Driver.waitFor(() -> GameCanvas.gameMode == GameCanvas.SCREEN_GAME, 20000);
        assertEquals(0, GameScene.level);
        // 15 * 16 + 8 = 248 is the centre of column 15; 87 * 16 = 1392 is the bottom edge of row
        // 86, where the hero's spawn code sits.
        assertEquals(15 * 16 + 8, GameScene.hero.x);
        assertEquals(87 * 16, GameScene.hero.y);
        assertEquals(100, GameScene.hero.health);
        assertEquals(30, GameScene.hero.energy);
    }

    @Test
    public void everyLevelPlacesItsMap() {
        // level: enemies, pickups and mechanisms on the map
        int[][] counts = {{5, 4, 3}, {5, 1, 0}, {3, 3, 5}, {2, 1, 1}, {3, 2, 2}, {2, 1, 1}, {3, 2, 3},
                {3, 1, 3}, {3, 1, 0}, {3, 1, 1}, {3, 1, 0}, {2, 1, 1}, {4, 2, 0}, {5, 0, 0}};
        // One pass for each of the 14 rows of counts, one row per level.
        for (int level = 0; level < 14; level++) {
            Driver.level(level);
            assertEquals(1, Driver.count(Player.class));
            assertEquals(15 * 16 + 8, GameScene.hero.x);
            assertEquals(87 * 16, GameScene.hero.y);
            assertEquals("enemies of level " + level, counts[level][0], Driver.count(UnitSprite.class));
            assertEquals("pickups of level " + level, counts[level][1], Driver.count(KindSprite.class));
            assertEquals("mechanisms of level " + level, counts[level][2], Driver.count(Monster.class));
            // Five item sprites on every level.
            assertEquals("ground, walls and big objects", 5, Driver.count(ItemSprite.class));
        }
    }
}
