/*
 * Plays levels through Driver's simulated keys and checks the flow around them: trigger dialogs
 * freeze the scene and open only once, a level timer starts on its strip and ends the level, the
 * exit leads to the next level or to the ending, death leads to game over and a replay, and hiding
 * the canvas pauses play. The tests read GameScene's static state directly and share Driver's
 * single running game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Level flow: dialogs, level timer, exit to the next level and the ending, game over, pause. */
public class FlowTest {

    static Player hero() {
        return GameScene.hero;
    }

    static int scene(String name) {
        return (Integer) Driver.scene(name);
    }

    @Test
    public void aTriggerOpensItsDialogOnceAndFreezesTheSprites() {
        Driver.level(0);
        Driver.hold(Driver.key(Canvas.UP), () -> GameScene.dialogShowing);
        assertEquals(GameScene.HERO_STATE_TALK, GameScene.state);
        Paginator box = (Paginator) Driver.scene("dialogBox");
        assertTrue("typing", box.initialized);
        UnitSprite grenadier = Driver.enemyAt(360, 1040);
        int x = grenadier.x;
        int y = hero().y;
        // FIRE while a page is typed shows it whole in the frame that reads it, however the font wraps it
        Driver.fire();
        assertFalse("typing ends at once", box.initialized);
        // The typed row is the page's last one: min(perPage, entries left from this page) - 1.
        // With perPage 4, 6 entries and offset 1, that is min(4, 2) - 1 = 1.
        assertEquals("the whole page: its last row", Math.min(box.perPage, box.entries.length - box.offset * box.perPage) - 1, box.page);
        // The second tap moves to the next dialog or to the next page, whichever this dialog has.
        Driver.tap(Canvas.KEY_NUM5, () -> scene("dialogIndex") == 1 || box.offset == 1);
        Driver.frames(5);
        assertEquals("sprites stand still", x, grenadier.x);
        Driver.up(3);
        // Holding up during the dialog leaves the hero where it was.
        assertEquals(y, hero().y);
        Driver.press(Canvas.KEY_POUND);
        assertFalse(GameScene.dialogShowing);
        assertEquals(GameScene.HERO_STATE_NORMAL, GameScene.state);
        Driver.down(2);
        // Walks back over the same trigger. The walk stops once the hero is past it or a dialog
        // opens, and no dialog may open.
        Driver.hold(Driver.key(Canvas.UP), () -> hero().y < y || GameScene.dialogShowing);
        assertFalse("only once", GameScene.dialogShowing);

        // the key's dialog waits for the enemy sniper's death
        Driver.place(212, 580);
        // onto the middle of its trigger (columns 14 to 18)
        Driver.hold(Driver.key(Canvas.RIGHT), () -> hero().x >= 16 * 16 + 8 || GameScene.dialogShowing);
        assertFalse(GameScene.dialogShowing);
        // With canFire set, the second walk reaches the dialog the first walk did not open, which
        // is entry 8 of level 0's dialogs.
        GameScene.canFire = true;
        Driver.hold(Driver.key(Canvas.RIGHT), () -> GameScene.dialogShowing);
        assertSame(((String[][]) Driver.scene("dialogsLevel0"))[8], Driver.scene("currentDialog"));

        // level 13's dialog starts the timer
        Driver.level(13);
        Driver.place(248, 1340);
        Driver.hold(Driver.key(Canvas.UP), () -> GameScene.dialogShowing);
        assertFalse(GameScene.timerPaused);
    }

    @Test
    public void theTimerStartsOnItsStripCountsDownAndEndsTheLevel() {
        Driver.level(12);
        Driver.frames(5);
        assertTrue(GameScene.timerPaused);
        assertEquals(1000, GameScene.introTimer);
        Driver.hold(Driver.key(Canvas.UP), () -> !GameScene.timerPaused);
        int left = GameScene.introTimer;
        Driver.frames(5);
        assertTrue(GameScene.introTimer < left);
        // A timer of 3 runs out within a few frames, and the loop then loads the next level.
        GameScene.introTimer = 3;
        Driver.waitFor(() -> GameScene.level == 13 && GameCanvas.gameMode == GameCanvas.SCREEN_GAME, 8000);
    }

    @Test
    public void theExitLoadsTheNextLevelAndAfterTheLastTheEndingLeadsToTheTitle() {
        Driver.level(12);
        Driver.place(248, 70);
        Driver.hold(Driver.key(Canvas.UP), () -> GameScene.level == 13);
        Driver.waitFor(() -> GameScene.level == 13 && GameCanvas.gameMode == GameCanvas.SCREEN_GAME, 8000);
        // Waits for the new level's start row, 87 * 16, before walking to the exit again.
        Driver.waitFor(() -> hero().y == 87 * 16, 8000);
        Driver.place(248, 70);
        Driver.hold(Driver.key(Canvas.UP), () -> GameCanvas.gameMode == GameCanvas.SCREEN_ENDING);
        Driver.fire();
        // FIRE on the ending screen counts as any key, so the level goes back to 0 and the title
        // shows.
        assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.gameMode);
        assertEquals(0, GameScene.level);
    }

    @Test
    public void afterDeathTheGameOverScreenShowsAndAKeyReplaysTheLevel() {
        Driver.level(5);
        hero().takeDamage(100);
        assertEquals(10, hero().state);
        Driver.waitFor(() -> GameCanvas.gameMode == GameCanvas.SCREEN_GAME_OVER, 5000);
        Driver.fire();
        Driver.waitFor(() -> GameCanvas.gameMode == GameCanvas.SCREEN_GAME, 8000);
        // The replay loads the same level fresh, with full health, the start row and a paused
        // timer.
        assertEquals(5, GameScene.level);
        assertEquals(100, hero().health);
        assertEquals(87 * 16, hero().y);
        assertTrue(GameScene.timerPaused);
    }

    @Test
    public void playStopsWhileTheGameIsHiddenAndGoesOnWhenShown() {
        Driver.level(12);
        Display display = Display.getDisplay(GameMidlet.instance);
        // Showing another displayable hides the canvas and hideNotify pauses the loop, so held
        // keys then move nothing.
        display.setCurrent(new Form("away"));
        Driver.waitFor(() -> GameCanvas.paused, 3000);
        int y = hero().y;
        UnitSprite shooter = Driver.enemyAt(248, 336);
        int x = shooter.x;
        Driver.up(10);
        assertEquals(y, hero().y);
        assertEquals(x, shooter.x);
        display.setCurrent(Driver.canvas);
        Driver.waitFor(() -> !GameCanvas.paused, 3000);
        // showNotify clears the pause, and walking works again.
        Driver.hold(Driver.key(Canvas.UP), () -> hero().y < y);
    }
}
