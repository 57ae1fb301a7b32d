/*
 * Runs one enemy unit on the tile map. The constructor picks stats from variant % 3: kind 0 fires
 * bullets, kind 1 throws grenades and kind 2 charges into the player. Each frame update() moves
 * the unit and ends finished animations. Its AI then uses energy as a mode flag: 100 means alerted
 * and chasing or attacking; below 100 the unit patrols a small box and alternates walking (state
 * 1) with resting (state 6). move() keeps the unit inside the map, pillars, tiles and its patrol
 * box. paint() draws the unit, its death blink and its health bar. takeDamage() alerts this unit
 * and its neighbours.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UnitSprite extends Actor {

    /**
     * Respawn point for variants above 5. Set only for them and read when their death blink ends.
     */
    private int homeX;
    private int homeY;

    /**
     * Collision-box size, -1 until the first move() with a box copies it from collisionRect.
     * paint() and move() use it for visibility and the right map edge.
     */
    private int boundsWidth = -1;
    private int boundsHeight = -1;
    
    /**
     * Shared counter: frames of the death blink in state 5, and updates waited before the next
     * shot or throw while alerted. setState() zeroes it on every state change.
     */
    private int animTimer;
    
    private Player target;
    private int energyDrain;
    private int energyRegen;

    /**
     * Patrol rectangle as left, top, right, bottom. The constructor sets it from the start point,
     * 80 to 100 wide and 40 to 50 tall, and move() enforces it only while not alerted.
     */
    private int[] patrolBounds = new int[4];
    
    /**
     * True when the x distance to the aim point is larger than the y distance, so the line-of-fire
     * walk steps along x.
     */
    private boolean steepSlope;
    private int waypointX;
    private int waypointY;
    
    /**
     * Pixels advanced per step of the line-of-fire walk.
     */
    private static int stepSize = 10;
    
    /**
     * Aim point of the current shot: the target's point plus a random offset of up to 30 in each
     * axis.
     */
    private int destX;
    private int destY;
    /**
     * Top-left corner of the last detection square, rewritten by each range check.
     */
    private int rangeLeft;
    private int rangeTop;
    /**
     * Collision box filled by getBox() as x, y, width, height. It feeds the push-out after a tile
     * hit.
     */
    private int[] collisionRect = new int[4];
    private int boxCount;
    private Monster pillar;
    /**
     * Updates since the last tile collision, capped at 5. The AI re-aims at the target only when
     * it has reached 5, so a turn made by a collision holds for five updates.
     */
    private int idleTicks;
    
    private int bonusRange;

    /**
     * Side of the square, centred on the unit, in which an alerted unit sees the target and
     * attacks.
     */
    private int sightRange;
    private int speed;
    private int animDelay;

    /**
     * Screen position of the health bar, recomputed each paint.
     */
    private int barX;
    private int barY;
    private int barWidth = 30;
    private int barHeight = 4;

    // animation ids per state (rows) and direction (columns); negative ids are drawn mirrored
    private static int[][] frameTable = new int[][]{
        {2, 0, 1, -1},
        {5, 3, 4, -4},
        {8, 6, 7, -7},
        {11, 9, 10, -10},
        {14, 12, 13, -13},
        {17, 15, 16, -16},
        {20, 18, 19, -19},
        {23, 21, 22, -22},
        {26, 24, 25, -25},
        {23, 21, 22, -22},
    };

    /**
     * Builds a unit at a start point facing direction 1 in state 0, with energy 99 so it begins
     * patrolling and not alerted.
     */
    public UnitSprite(CartoonModel model, Image[] tileset, int startX, int startY, int monsterType) {
        super(model, tileset);
        this.x = startX;
        this.y = startY;
        this.setDirection(1);
        this.setState(0);
        this.target = GameScene.hero;
        this.variant = monsterType;
        this.energy = 99;

        // Only variant % 3 matters here. Example: variant 4 gets the kind-1 stats of sight 300,
        // speed 3, throw delay 10 to 13, drain 2, regen 2.
        switch (monsterType % 3) {
            case 0: {
                this.sightRange = 284;
                this.speed = 3;
                this.animDelay = GameCanvas.random(0, 3);
                this.energyDrain = 1;
                this.energyRegen = 3;

                this.patrolBounds[0] = startX;
                this.patrolBounds[1] = startY;
                this.patrolBounds[2] = startX + GameCanvas.random(80, 100);
                this.patrolBounds[3] = startY + GameCanvas.random(40, 50);
                break;
            }
            case 1: {
                this.sightRange = 300;
                this.speed = 3;
                this.animDelay = GameCanvas.random(10, 13);
                this.energyDrain = 2;
                this.energyRegen = 2;

                this.patrolBounds[0] = startX;
                this.patrolBounds[1] = startY;
                this.patrolBounds[2] = startX + GameCanvas.random(80, 100);
                this.patrolBounds[3] = startY + GameCanvas.random(40, 50);
                break;
            }
            case 2: {
                this.sightRange = 236;
                this.speed = 7;
                this.animDelay = 0;
                this.energyDrain = 3;
                this.energyRegen = 1;

                this.patrolBounds[0] = startX;
                this.patrolBounds[1] = startY;
                this.patrolBounds[2] = startX + GameCanvas.random(80, 100);
                this.patrolBounds[3] = startY + GameCanvas.random(40, 50);
                break;
            }
        }

        // Variants 3 to 5 start resting in state 6. update() has no AI case for them, so they stay
        // idle until takeDamage() turns them into 0 to 2.
        if (monsterType > 2 && monsterType < 6) {
            this.setState(6);
        }

        // Variants above 5 remember their start point and start alerted at energy 100. paint() can
        // later bring them back here.
        if (monsterType > 5) {
            this.homeX = startX;
            this.homeY = startY;
            this.energy = 100;
        }
    }

    /**
     * Tests whether the target's point (its y lifted by 20) falls in a fixed 320-pixel square
     * centred on the unit's point. Example: at (500, 300) the square spans x 340 to 660 and y 120
     * to 440.
     */
    private boolean isTargetInReach() {
        this.rangeLeft = this.x - 160;
        this.rangeTop = this.y - 20 - 160;
        return GameCanvas.rectsOverlap(this.rangeLeft, this.rangeTop, 320, 320, this.target.x, this.target.y - 20, 1, 1);
    }

    /**
     * Turns by a quarter toward the target. A vertical heading (0 or 1) becomes left or right by
     * comparing x, a horizontal one becomes up or down by comparing y. The unit then walks, which
     * gets it around the tile it just hit.
     */
    private void turnTowardTarget() {
        switch (this.direction) {
            case 0:
            case 1: {
                if (this.x > this.target.x) {
                    this.setDirection(2);
                } else {
                    this.setDirection(3);
                }
                break;
            }
            case 2:
            case 3: {
                if (this.y > this.target.y) {
                    this.setDirection(0);
                } else {
                    this.setDirection(1);
                }
                break;
            }
        }
        this.setState(1);
    }

    /**
     * Same test as isTargetInReach but with a sightRange square. Example: sightRange 284 puts the
     * left edge at x - 142.
     */
    private boolean isTargetInSight() {
        this.rangeLeft = this.x - this.sightRange / 2;
        this.rangeTop = this.y - 20 - this.sightRange / 2;
        return GameCanvas.rectsOverlap(this.rangeLeft, this.rangeTop, this.sightRange, this.sightRange, this.target.x, this.target.y - 20, 1, 1);
    }

    /**
     * Restarts the animation only when the heading really changes, so calling it every update does
     * not freeze the animation on frame 0.
     */
    private void setDirection(int direction) {
        if (this.direction != direction) {
            this.direction = direction;
            this.setAnimationFrames(UnitSprite.frameTable[this.state][this.direction]);
        }
    }

    /**
     * Changing state zeroes animTimer and loads the frameTable row for the new state. State 9
     * loads nothing because the unit is no longer drawn or updated.
     */
    public final void setState(int state) {
        if (this.state != state) {
            this.state = state;
            this.animTimer = 0;
            // State 9 is the removed state: paint() and update() both return at once for it.
            if (this.state == 9) {
                return;
            }
            this.setAnimationFrames(UnitSprite.frameTable[this.state][this.direction]);
        }
    }

    // negative values mean mirrored
    public final void setAnimationFrames(int animIdx) {
        // Example: -4 selects animation 4 drawn mirrored. Clearing done and tick makes code that
        // waits on done wait for the new animation to finish.
        this.frameIndex = 0;
        this.animIndex = Math.abs(animIdx);
        this.tick = 0;
        this.done = false;
        if (animIdx < 0) {
            this.flip = true;
        } else {
            this.flip = false;
        }
    }

    /**
     * Variants above 5 stay hidden while the scene timer is paused, and removed units are never
     * drawn.
     */
    public final void paint(Graphics g) {
        if (this.variant > 5 && GameScene.timerPaused) {
            return;
        }
        if (this.state == 9) {
            return;
        }
        // Dying: the death animation plays, then its last frame blinks. It is drawn on animTimer 0
        // to 5 and afterwards only when animTimer is a multiple of 3, for 15 frames in all.
        if (this.state == 5) {
            if (this.isLastFrame()) {
                if (this.animTimer <= 5 || this.animTimer % 3 == 0) {
                    this.paintRelative(g, true);
                }

                ++this.animTimer;
                if (this.animTimer >= 15) {
                    this.animTimer = 0;
                    // Variants above 5 respawn while introTimer is positive: they go back home
                    // with full health in state 0. Otherwise they are removed.
                    if (this.variant > 5) {
                        if (GameScene.introTimer > 0) {
                            this.x = this.homeX;
                            this.y = this.homeY;
                            this.health = 100;
                            this.setState(0);
                        } else {
                            this.setState(9);
                        }
                    } else {
                        this.setState(9);
                    }
                }
            } else {
                this.paintRelative(g, false);
            }
        } else if (this.state == 4) {
            // A unit being hit is drawn even off view, skipping the visibility test applied to
            // other states.
            this.paintRelative(g, false);
        } else if (TileMap.isVisible(this.x - this.boundsWidth / 2, this.y - this.boundsHeight, this.boundsWidth, this.boundsHeight)) {
            this.paintRelative(g, false);
        }

        // transition states after specific animations
        if (this.state == 7 && this.done) {
            this.setState(1);
        }

        // Health bar and marker for live units that are on screen.
        if (this.state != 5 && this.state != 9) {
            if (!TileMap.isVisible(this.x - this.boundsWidth / 2, this.y - this.boundsHeight, this.boundsWidth, this.boundsHeight)) {
                return;
            }
            // Centres the bar on x, 40 pixels above the feet and shifted by the view origin.
            this.barX = this.x - this.barWidth / 2 - TileMap.viewX;
            this.barY = this.y - 40 - this.barHeight - TileMap.viewY;
            GameCanvas.setClipView(g);
            g.setColor(16711680);
            // Red fill, so health 60 gives 30 * 60 / 100 = 18 pixels. A black outline of the full
            // 30 by 4 size is drawn over it.
            g.fillRect(this.barX, this.barY, this.barWidth * this.health / 100, this.barHeight);
            g.setColor(0);
            g.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);

            // The knife marker shows while engaged is set. update() clears it before each AI pass.
            // Kind-1 units add the second image unless they are resting.
            if (this.engaged) {
                GameCanvas.setClipView(g);
                g.drawImage(GameScene.knifeImage, this.x - TileMap.viewX, this.y - 40 - TileMap.viewY, Graphics.BOTTOM | Graphics.HCENTER);
                if (this.variant % 3 == 1 && this.state != 6) {
                    g.drawImage(GameScene.notKnifeImage, this.x - TileMap.viewX, this.y - 40 - TileMap.viewY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Per-frame logic: movement for the current state, then animation-driven state exits, then the
     * AI chosen by variant.
     */
    public final void update() {
        // The whole unit freezes while the hero is talking.
        if (GameScene.state == GameScene.HERO_STATE_TALK) {
            return;
        }
        if (this.state == 5 || this.state == 9) {
            return;
        }
        if (this.variant > 5 && GameScene.timerPaused) {
            return;
        }

        // Chargers move only while charging (state 2). Other kinds move while walking (state 1)
        // and treat state 2 as a shot animation that returns to state 0 once done.
        if (this.variant % 3 == 2) {
            if (this.state == 2) {
                switch (this.direction) {
                    case 0: {
                        this.move(0, -this.speed);
                        break;
                    }
                    case 1: {
                        this.move(0, this.speed);
                        break;
                    }
                    case 2: {
                        this.move(-this.speed, 0);
                        break;
                    }
                    case 3: {
                        this.move(this.speed, 0);
                        break;
                    }
                }
            }
        } else {
            if (this.state == 1) {
                switch (this.direction) {
                    case 0: {
                        this.move(0, -this.speed);
                        break;
                    }
                    case 1: {
                        this.move(0, this.speed);
                        break;
                    }
                    case 2: {
                        this.move(-this.speed, 0);
                        break;
                    }
                    case 3: {
                        this.move(this.speed, 0);
                        break;
                    }
                }
            }

            if (this.state == 2 && this.done) {
                this.setState(0);
                return;
            }
        }

        // Hit reaction: when the animation ends the unit dies (state 5) if health is at or below
        // 0, else returns to idle. The AI is skipped until then.
        if (this.state == 4) {
            if (this.done) {
                if (this.health <= 0) {
                    this.setState(5);
                    return;
                }
                this.setState(0);
            }
            return;
        }
        // Grenade throw animation. No new decision is made until it finishes.
        if (this.state == 3) {
            if (this.done) {
                this.setState(0);
            }
            return;
        }
        if (this.variant % 3 == 1 && this.state == 8) {
            if (this.done) {
                this.setState(0);
            }
            return;
        }

        // Cleared each AI pass, so the knife marker needs engaged to be set again for every frame
        // it should show.
        this.engaged = false;
        if (this.idleTicks < 5) {
            ++this.idleTicks;
        }

        // The raw variant chooses the case. Variants 3 to 5 match none and make no decision here.
        int idx = this.variant;
        switch (idx) {
            case 0:
            case 6: {
                if (this.energy == 100) {
                    // Alerted shooter with the target in sight: fire once every animDelay + 1
                    // updates, and only when not already in the shot animation.
                    if (this.isTargetInSight()) {
                        ++this.animTimer;
                        if (this.animTimer >= this.animDelay) {
                            this.animTimer = 0;
                            if (this.state != 2) {
                                // Aim randomly within 30 pixels of the target's point so shots can
                                // miss.
                                this.destX = this.target.x + GameCanvas.random(-30, 30);
                                this.destY = this.target.y - 20 + GameCanvas.random(-30, 30);
                                final int startX = this.x;
                                final int startY = this.y - 20;
                                final int aimX = this.destX;
                                final int aimY = this.destY;

                                // step along the line of fire; an obstacle keeps the stepped point, otherwise the shot lands on the aim point
                                blocked:
                                {
                                    outer:
                                    {
                                        // The walk runs only when the target's state is 3 or 12.
                                        // In every other case the code falls through and the shot
                                        // lands on the aim point.
                                        if (this.target.state == 3 || this.target.state == 12) {
                                            this.waypointX = startX;
                                            this.waypointY = startY;
                                            // Steps along the longer axis so each step moves 10
                                            // pixels along it and the other coordinate follows the
                                            // line.
                                            this.steepSlope = (Math.abs(startX - aimX) > Math.abs(startY - aimY));
                                            if (this.steepSlope) {
                                                if (startX > aimX) {
                                                    do {
                                                        if (this.waypointX <= aimX) {
                                                            break outer;
                                                        }
                                                        this.waypointX -= UnitSprite.stepSize;
                                                        // The slope is scaled by 1000 to keep integer
                                                        // precision. Example: start (100, 80), aim (50, 60),
                                                        // first step x = 90: y = -20*1000/-50 * -10 / 1000 +
                                                        // 80 = 76.
                                                        this.waypointY = (aimY - startY) * 1000 / (aimX - startX) * (this.waypointX - startX) / 1000 + startY;
                                                        if (this.waypointX <= aimX) {
                                                            this.waypointX = aimX;
                                                            this.waypointY = aimY;
                                                        }
                                                    } while (!TileMap.hitTestInView(this.waypointX, this.waypointY, 1, 1, 0));
                                                    // Leaving through this label keeps the first stepped
                                                    // point that hits a tile, so the bullet stops at the
                                                    // obstacle.
                                                    break blocked;
                                                }
                                                if (startX < aimX) {
                                                    do {
                                                        if (this.waypointX >= aimX) {
                                                            break outer;
                                                        }
                                                        this.waypointX += UnitSprite.stepSize;
                                                        this.waypointY = (aimY - startY) * 1000 / (aimX - startX) * (this.waypointX - startX) / 1000 + startY;
                                                        if (this.waypointX >= aimX) {
                                                            this.waypointX = aimX;
                                                            this.waypointY = aimY;
                                                        }
                                                    } while (!TileMap.hitTestInView(this.waypointX, this.waypointY, 1, 1, 0));
                                                    break blocked;
                                                }
                                            } else {
                                                if (startY > aimY) {
                                                    do {
                                                        if (this.waypointY <= aimY) {
                                                            break outer;
                                                        }
                                                        this.waypointY -= UnitSprite.stepSize;
                                                        // The y-major form multiplies before dividing, and
                                                        // the divisor aimY - startY is nonzero on this path.
                                                        // If start and aim coincide, neither y branch runs
                                                        // and the aim point is used.
                                                        this.waypointX = (this.waypointY - startY) * (aimX - startX) * 1000 / (aimY - startY) / 1000 + startX;
                                                        if (this.waypointY <= aimY) {
                                                            this.waypointX = aimX;
                                                            this.waypointY = aimY;
                                                        }
                                                    } while (!TileMap.hitTestInView(this.waypointX, this.waypointY, 1, 1, 0));
                                                    break blocked;
                                                }
                                                if (startY < aimY) {
                                                    do {
                                                        if (this.waypointY >= aimY) {
                                                            break outer;
                                                        }
                                                        this.waypointY += UnitSprite.stepSize;
                                                        this.waypointX = (this.waypointY - startY) * (aimX - startX) * 1000 / (aimY - startY) / 1000 + startX;
                                                        if (this.waypointY >= aimY) {
                                                            this.waypointX = aimX;
                                                            this.waypointY = aimY;
                                                        }
                                                    } while (!TileMap.hitTestInView(this.waypointX, this.waypointY, 1, 1, 0));
                                                    break blocked;
                                                }
                                            }
                                        }
                                    }
                                    // Reached when the walk reaches the aim without a hit, or when
                                    // no walk was done.
                                    this.waypointX = aimX;
                                    this.waypointY = aimY;
                                }

                                // The bullet is spawned at the end point, and the shooter then
                                // faces the target along whichever axis has the larger distance.
                                GameScene.activateBullet(this.waypointX, this.waypointY);
                                if (Math.abs(this.y - (this.target.y - 20)) > Math.abs(this.x - this.target.x)) {
                                    if (this.y < this.target.y - 20) {
                                        this.setDirection(1);
                                    } else {
                                        this.setDirection(0);
                                    }
                                } else if (this.x < this.target.x) {
                                    this.setDirection(3);
                                } else {
                                    this.setDirection(2);
                                }

                                // State 2 plays the shot animation, and update() returns to state
                                // 0 when it is done.
                                this.setState(2);

                                // check impact against player immediately
                                if (this.target.hitTest(1, this.waypointX, this.waypointY, 1, 1)) {
                                    this.target.takeDamage(5);
                                }
                            }
                        }
                    } else {
                        // Target out of sight: re-aim along the dominant axis unless a tile
                        // collision turned the unit within the last five updates, then walk.
                        if (this.idleTicks == 5) {
                            if (Math.abs(this.x - this.target.x) > Math.abs(this.y - this.target.y)) {
                                if (this.x > this.target.x) {
                                    this.setDirection(2);
                                } else {
                                    this.setDirection(3);
                                }
                            } else if (this.y > this.target.y) {
                                this.setDirection(0);
                            } else {
                                this.setDirection(1);
                            }
                        }
                        this.setState(1);
                    }
                } else if (this.isTargetInReach()) {
                    this.energy = 100;
                } else {
                    // Patrol: idle becomes walking. Walking may break into state 7, and paint()
                    // returns it to walking when that animation is done.
                    if (this.state == 0) {
                        this.setState(1);
                    }
                    if (this.state == 1) {
                        if (GameCanvas.chance(5)) {
                            this.setState(7);
                            return;
                        }
                        // Walking drains energy until it reaches 0, then the unit rests and
                        // regains it up to 99. Example for kind 0 (drain 1, regen 3): 99 updates
                        // walking, then 33 resting. The cap of 99 keeps patrol energy apart from
                        // the alert value 100.
                        if (this.energy > 0) {
                            this.energy -= this.energyDrain;
                            if (this.energy <= 0) {
                                this.energy = 0;
                                this.setState(6);
                            }
                        }
                    } else if (this.state == 6 && this.energy < 99) {
                        this.energy += this.energyRegen;
                        if (this.energy >= 99) {
                            this.energy = 99;
                            this.setState(1);
                        }
                    }
                }
                break;
            }
            case 1:
            case 7: {
                if (this.energy == 100) {
                    if (this.isTargetInSight()) {
                        ++this.animTimer;
                        if (this.animTimer >= this.animDelay) {
                            this.animTimer = 0;
                            // Throws only when not already throwing and when the scene reports the
                            // unit's position in range. The flight path is computed from the unit
                            // to the target before the grenade effect is added.
                            if (this.state != 3 && GameScene.isAimInRange(this.x, this.y)) {
                                GameScene.aimInRange = true;
                                Trajectory.computePath(this.x, this.y - 20, this.target.x, this.target.y - 20);
                                GameScene.addEffect(new Board(GameScene.grenadeTemplate, GameScene.grenadeFrames, 1));
                                this.setState(3);
                                this.animTimer = 0;
                                return;
                            }
                        }
                    } else {
                        // Same re-aim-and-walk as the shooter when the target is out of sight.
                        if (this.idleTicks == 5) {
                            if (Math.abs(this.x - this.target.x) > Math.abs(this.y - this.target.y)) {
                                if (this.x > this.target.x) {
                                    this.setDirection(2);
                                } else {
                                    this.setDirection(3);
                                }
                            } else if (this.y > this.target.y) {
                                this.setDirection(0);
                            } else {
                                this.setDirection(1);
                            }
                        }
                        this.setState(1);
                    }
                } else if (this.isTargetInReach()) {
                    this.energy = 100;
                } else {
                    if (this.state == 0) {
                        this.setState(1);
                    }
                    if (this.state == 1) {
                        if (GameCanvas.chance(5)) {
                            this.setState(7);
                            return;
                        }
                        if (this.energy > 0) {
                            this.energy -= this.energyDrain;
                            if (this.energy <= 0) {
                                this.energy = 0;
                                this.setState(6);
                            }
                        }
                    } else if (this.state == 6 && this.energy < 99) {
                        this.energy += this.energyRegen;
                        if (this.energy >= 99) {
                            this.energy = 99;
                            this.setState(1);
                        }
                    }
                }
                break;
            }
            case 2:
            case 8: {
                // An alerted charger never checks sight: it keeps re-aiming along the dominant
                // axis and charges in state 2 until move() makes it hit something.
                if (this.energy == 100) {
                    if (this.idleTicks == 5) {
                        if (Math.abs(this.x - this.target.x) > Math.abs(this.y - this.target.y)) {
                            if (this.x > this.target.x) {
                                this.setDirection(2);
                            } else {
                                this.setDirection(3);
                            }
                        } else if (this.y > this.target.y) {
                            this.setDirection(0);
                        } else {
                            this.setDirection(1);
                        }
                    }
                    this.setState(2);
                } else {
                    // The charger's patrol is like the others but has no random state-7 break.
                    if (this.isTargetInReach()) {
                        this.energy = 100;
                        return;
                    }
                    if (this.state == 0) {
                        this.setState(1);
                    }
                    if (this.state == 1) {
                        if (this.energy > 0) {
                            this.energy -= this.energyDrain;
                            if (this.energy <= 0) {
                                this.energy = 0;
                                this.setState(6);
                            }
                        }
                    } else if (this.state == 6 && this.energy < 99) {
                        this.energy += this.energyRegen;
                        if (this.energy >= 99) {
                            this.energy = 99;
                            this.setState(1);
                        }
                    }
                }
                break;
            }
        }
    }

    /*
        motion and world collision handling
     */
    private void move(int amountX, int amountY) {
        // Moves first and then corrects the position. Each map edge clamps the position and picks
        // a random new heading.
        this.x += amountX;
        this.y += amountY;

        if (this.x < 0) {
            this.x = 0;
            this.setDirection(GameCanvas.random(0, 3));
        }

        // The right limit keeps the collision width inside the map, while the bottom limit is the
        // map height itself because y is the feet line.
        if (this.x > TileMap.mapCols * TileMap.tileWidth - this.boundsWidth) {
            this.x = TileMap.mapCols * TileMap.tileWidth - this.boundsWidth;
            this.setDirection(GameCanvas.random(0, 3));
        }

        if (this.y < 0) {
            this.y = 0;
            this.setDirection(GameCanvas.random(0, 3));
        }

        if (this.y > TileMap.mapRows * TileMap.tileHeight) {
            this.y = TileMap.mapRows * TileMap.tileHeight;
            this.setDirection(GameCanvas.random(0, 3));
        }

        int i;
        if (!GameScene.pillars.isEmpty()) {
            // Walks backwards so removeElementAt does not skip the next pillar. A pillar touching
            // the unit's 30 by 20 foot box (against the pillar's box inset 4 pixels per side)
            // kills the unit and is used up.
            for (i = GameScene.pillars.size() - 1; i >= 0; --i) {
                this.pillar = (Monster) GameScene.pillars.elementAt(i);
                if (GameCanvas.rectsOverlap(this.x - 15, this.y - 20, 30, 20, this.pillar.x + 4, this.pillar.y - this.pillar.height + 4, this.pillar.width - 8, this.pillar.height - 8)) {
                    this.takeDamage(100);
                    this.pillar.setState(1);
                    GameScene.pillars.removeElementAt(i);
                }
            }
        }

        // Only animation frames with a collision box take part in tile and patrol checks.
        this.boxCount = this.getBoxCount(0);
        if (this.boxCount != 0) {
            this.getBox(0, 0, this.collisionRect);
            // The first box seen fixes boundsWidth and boundsHeight for later visibility and edge
            // checks.
            if (this.boundsWidth == -1) {
                this.boundsWidth = this.collisionRect[2];
                this.boundsHeight = this.collisionRect[3];
            }
            // On a tile hit the unit is pushed just outside the hit rectangle on the side it came
            // from, and idleTicks is reset so the AI does not re-aim for five updates.
            if (TileMap.hitTestShape(this.collisionRect[0], this.collisionRect[1], this.collisionRect[2], this.collisionRect[3], 0)) {
                this.idleTicks = 0;
                switch (this.direction) {
                    case 0: {
                        // y is the bottom of the unit, so moving up it lands the box height plus 1
                        // below the tile's bottom edge. Horizontally x is the centre, so half the
                        // width is used.
                        this.y = TileMap.hitY + TileMap.hitH + this.collisionRect[3] + 1;
                        // Alerted units other than variant 1 turn toward the target. The rest turn
                        // along a fixed cycle: up to left, down to right, left to down, right to
                        // up.
                        if (this.energy == 100 && this.variant != 1) {
                            this.turnTowardTarget();
                        } else {
                            this.setDirection(2);
                        }
                        break;
                    }
                    case 1: {
                        this.y = TileMap.hitY - 1;
                        if (this.energy == 100 && this.variant != 1) {
                            this.turnTowardTarget();
                        } else {
                            this.setDirection(3);
                        }
                        break;
                    }
                    case 2: {
                        this.x = TileMap.hitX + TileMap.hitW + this.collisionRect[2] / 2 + 1;
                        if (this.energy == 100 && this.variant != 1) {
                            this.turnTowardTarget();
                        } else {
                            this.setDirection(1);
                        }
                        break;
                    }
                    case 3: {
                        this.x = TileMap.hitX - this.collisionRect[2] / 2 - 1;
                        if (this.energy == 100 && this.variant != 1) {
                            this.turnTowardTarget();
                        } else {
                            this.setDirection(0);
                        }
                        break;
                    }
                }
            }
            // While not alerted, reaching a patrol edge clamps the position and turns the same way
            // as the tile cycle, so the unit keeps circling its patrol box.
            if (this.energy != 100) {
                switch (this.direction) {
                    case 0: {
                        if (this.y < this.patrolBounds[1]) {
                            this.y = this.patrolBounds[1];
                            this.setDirection(2);
                        }
                        break;
                    }
                    case 1: {
                        if (this.y > this.patrolBounds[3]) {
                            this.y = this.patrolBounds[3];
                            this.setDirection(3);
                        }
                        break;
                    }
                    case 2: {
                        if (this.x < this.patrolBounds[0]) {
                            this.x = this.patrolBounds[0];
                            this.setDirection(1);
                        }
                        break;
                    }
                    case 3: {
                        if (this.x > this.patrolBounds[2]) {
                            this.x = this.patrolBounds[2];
                            this.setDirection(0);
                        }
                        break;
                    }
                }
            }
        }

        // A charging unit that touches the target in a 30 by 40 box above its feet deals 50 damage
        // and destroys itself. Units already hit, dying or removed are skipped.
        if (this.variant % 3 == 2) {
            if (this.state == 4 || this.state == 5 || this.state == 9) {
                return;
            }
            if (this.target.hitTest(1, this.x - 15, this.y - 40, 30, 40)) {
                this.target.takeDamage(50);
                this.takeDamage(100);
                return;
            }
        }
    }

    /**
     * Ignored while hit, dying or removed, so repeated hits during the hit animation do no harm.
     * Any accepted hit alerts the unit and wakes resting variants 3 to 5 into 0 to 2.
     */
    public final void takeDamage(int damage) {
        if (this.state != 4 && this.state != 5 && this.state != 9) {
            this.energy = 100;
            if (this.variant > 2 && this.variant < 6) {
                this.variant -= 3;
            }
            // Unless the unit was resting, every other sprite except the target whose point lies
            // in a 300 square around it is alerted and woken the same way.
            if (this.state != 6) {
                for (int i = 0; i < GameScene.spriteCount; ++i) {
                    if (GameScene.sprites[i] != this && GameScene.sprites[i] != this.target) {
                        if (GameCanvas.rectsOverlap(this.x - 150, this.y - 20 - 150, 300, 300, GameScene.sprites[i].x, GameScene.sprites[i].y - 20, 1, 1)) {
                            GameScene.sprites[i].energy = 100;
                            if (GameScene.sprites[i].variant > 2 && GameScene.sprites[i].variant < 6) {
                                GameScene.sprites[i].variant -= 3;
                            }
                        }
                    }
                }
            }
            // Health may go to 0 or below here. The death state is entered only when the hit
            // animation ends in update().
            this.health -= damage;
            this.setState(4);
        }
    }

    /**
     * An attack point inside the 30 by 30 box above the feet hurts the unit. Chargers take 5 and
     * other kinds 20, each plus 30 with the bonus (e.g. 35 for a charger).
     */
    public final void tryAttackAt(int attackX, int attackY, boolean hasBonus) {
        this.bonusRange = (hasBonus ? 30 : 0);
        if (GameCanvas.rectsOverlap(this.x - 15, this.y - 30, 30, 30, attackX, attackY, 1, 1)) {
            if (this.variant % 3 == 2) {
                this.takeDamage(5 + this.bonusRange);
            } else {
                this.takeDamage(20 + this.bonusRange);
            }
        } else if (this.energy != 100) {
            this.rangeLeft = this.x - this.sightRange / 2;
            this.rangeTop = this.y - 20 - this.sightRange / 2;
            if (GameCanvas.rectsOverlap(this.rangeLeft, this.rangeTop, this.sightRange, this.sightRange, attackX, attackY, 1, 1)) {
                this.energy = 100;
            }
        }
    }
}
