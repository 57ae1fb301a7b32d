/*
 * Controls the player character. Each tick, update reads the keys, moves the actor with clamping
 * and collision against tile shapes and GameScene's turret monsters, starts attacks, dashes and
 * climbs, and recentres the camera through TileMap.setView. paint draws a marker, the current
 * animation and up to three dash afterimages. Behaviour is a state machine on the inherited state
 * field (0 to 14) crossed with direction (0 up, 1 down, 2 left, 3 right), and in this class every
 * change goes through setState or setDirection, so the animation always comes from
 * animTable[state][direction]. The movement helpers fill the shared bounds array from getBox, and
 * later branches and the next tick read it again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player extends Actor {
	
	/**
	 * Animation number for each state (row, 0 to 14) and direction (column, 0 to 3), filled in the
	 * static block; a negative entry makes setAnimation show that animation flipped.
	 */
	private static int[][] animTable;
	
	/**
	 * Width and height of the first collision box, read once from getBox in moveBy or moveSimple;
	 * until then they are -1, so the right-edge clamp allows x up to mapCols * tileWidth + 1.
	 */
	private int spriteWidth = -1;
	private int spriteHeight = -1;
	
	/**
	 * Set true when a blocked push in state 12 turns into the climb of state 5, and cleared when
	 * that state's animation ends.
	 */
	boolean climbing;
	
	//ターゲット
	private Vector targets;
	
	int maxHealth = 3;
	
	//一度に攻撃する弾数
	int attackCount = 1;
	
	//移動スピード
	private int moveSpeed = 10;
	
	//ロック範囲の一辺 (画面の幅)
	int size = 240;
	
	//歩く速さ
	int walkSpeed = 5;
	
	
	//画像
	private Image[] faceCam;
	/**
	 * Each of these arrays holds three frames loaded in the constructor, and all four are handed
	 * to every afterimage slot.
	 */
	private Image[] attack;
	private Image[] shock;
	private Image[] damage;
	
	/**
	 * Three afterimage slots for the dash in state 8: update claims a free slot on each dash tick,
	 * and paint draws and ages it, freeing it after three frames.
	 */
	private ImageSet[] movingImages = new ImageSet[3];
	
	
	
	/**
	 * Class-wide. A value of 2 hides the player in paint and freezes update; moveBy switches it
	 * between 0 and 1 through setScreenState from the fifth turret's set-1 box.
	 */
	static int screenState;
	/**
	 * Camera lead in pixels on each axis, moved 10 per tick toward the facing side and held within
	 * -50..50; every setView call adds it to the centred view.
	 */
	int cameraOffsetX;
	int cameraOffsetY;
	
	/**
	 * waiting becomes true when energy runs out or after 20 ticks without a single shot, and while
	 * it is true update counts waitTicks; a single shot that leaves energy above zero clears both.
	 */
	static boolean waiting;
	static int waitTicks;
	static int chargeMax;
	
	/**
	 * Shots left for single fire; each single shot spends one, and reset() restores 30.
	 */
	int energy = 30;
	
	/**
	 * Only a real change has effect, and that change also turns the player to face down (direction
	 * 1) through setDirection, which restarts the animation.
	 */
	public final void setScreenState(int state) {
		if (screenState != state) {
			screenState = state;
			if (direction != 1) {
				setDirection(1);
			}
		}
	}

	//リセットする
	public final void reset() {
		// A cooldown of 20 counts as already elapsed, so the counter in update stays idle until
		// the next single shot sets it to 0.
		energy = 30;
		cooldown = 20;
		waiting = false;
		waitTicks = 0;
	}
	
	
	//初期化
	public Player(String anim, String imagePath){
		super(anim,imagePath);
		// Same Vector object as GameScene.effects, not a copy, so boards added to or removed from
		// it there are seen by the nearby-board scan in update.
		targets = GameScene.effects;
		
		attack = new Image[3];
		faceCam = new Image[3];
		shock = new Image[3];
		damage = new Image[3];
		
		
		
		//image
		for (int i = 0; i < 3; i++) {
			faceCam[i] = ImageUtil.loadImage("/s" + i + ".io");
			attack[i] = ImageUtil.loadImage("/x" + i + ".io");
			shock[i] = ImageUtil.loadImage("/z" + i + ".io");
			damage[i] = ImageUtil.loadImage("/y" + i + ".io");
		}
		// Each slot receives the same four arrays; update and paint then set its position, type,
		// frame and flipped flag.
		for (int i = 0; i < 3; i++) {
			movingImages[i] = new ImageSet(this,faceCam,attack,shock,damage);
		}
		
		
	}
	
	
	/**
	 * Counts the paints spent on the last frame of state 10 before the game-over screen is set.
	 */
	private int frameCounter;
	
	
	
	public final void paint(Graphics g) {
		// State 10 is the state takeDamage enters at zero health; once its animation rests on the
		// last frame, the twelfth paint there sets the game-over screen and puts the counter back
		// to 0.
		if (state == 10) {
			if (isLastFrame()) {
				if (GameCanvas.gameMode != GameCanvas.SCREEN_GAME_OVER) {
					frameCounter++;
					if (frameCounter == 12) {
						frameCounter = 0;
						GameCanvas.setScreen(GameCanvas.SCREEN_GAME_OVER);
					}
				}
				paintRelative(g, true);
			} else {
				paintRelative(g, false);
			}
			return;
		}
		// In screen state 2 nothing else is drawn, not even the marker.
		if (screenState == 2) {
			return;
		}
		
		// States 5, 7 and 14 get the small marker, and every other state gets the big one.
		if (state == 5 || state == 7 || state == 14) {
			GameScene.drawMarkerSmall(g, x, y);
		} else {
			GameScene.drawMarkerBig(g, x, y);
		}
		
		// Only state 8 skips the normal sprite and draws the afterimages instead.
		if (state != 8) {
			paintRelative(g, false);
			return;
		}
		
		ImageSet current;
		// 突進中の残像を描画
		for (int i = 0; i < 3; i++) {
			current = movingImages[i];
			// flipped marks a slot in use, and type is the direction stored when the slot was
			// claimed; it picks the array: 0 normalImages, 1 hoverImages, 2 pressedImages, 3
			// disabledImages.
			if (current.flipped) {
				switch (current.type) {
				
				case 0:
					g.drawImage(
						current.normalImages[current.frame], 
						current.x - TileMap.viewX, 
						current.y - TileMap.viewY, 
						Graphics.BOTTOM | Graphics.HCENTER);
					break;
					
	                case 1:
	                	g.drawImage(
	    					current.hoverImages[current.frame],
	    					current.x-TileMap.viewX,
	    					current.y-TileMap.viewY,
	    					Graphics.BOTTOM | Graphics.HCENTER);
	                    break;
	                    
	                case 2: 
	                	g.drawImage(
	    					current.pressedImages[current.frame],
	    					current.x-TileMap.viewX,
	    					current.y-TileMap.viewY,
	    					Graphics.BOTTOM | Graphics.HCENTER);
	                    break;
	                    
	                case 3:
	                	g.drawImage(
	    					current.disabledImages[current.frame],
	    					current.x-TileMap.viewX,
	    					current.y-TileMap.viewY,
	    					Graphics.BOTTOM | Graphics.HCENTER);
	                    break;
				}
				// Each paint advances a trail by one frame; after frames 0, 1 and 2 have been
				// drawn the slot is freed, so a trail lasts three paints.
				current.frame++;
				if (current.frame == 3) {
					current.flipped = false;
				}
			}
		}
	}

	

	/**
	 * Hits while in state 9 or 10 are ignored; otherwise health drops and the player enters 10 at
	 * zero or below, else 9. Example: health 3 and damage 100 give -97 and state 10.
	 */
	public final void takeDamage(int damage) {
		if (state == 9 || state == 10) {
			return;
		}
		health -= damage;
		setState(health <= 0 ? 10 : 9);
	}
	
	
	
	public final boolean collidesWith(Actor a) {
		// The && binds tighter than ||, so the variant/timerPaused test only applies as a pair.
		// Actors in state 9 or 5 never collide, whatever their variant.
		if (a.state == 9 || a.state == 5 || a.variant > 5 && GameScene.timerPaused) {
			return false;
		}
		// The lock box is size by size (240 by 240), centred on (x, y - 20), and only a's single
		// point (a.x, a.y - 20) is tested. Example: a player at (300, 400) gets a box from (180,
		// 260) to (420, 500).
		hitX = x - (size / 2);
		hitY = y - 20 - (size / 2);
		return GameCanvas.rectsOverlap(hitX, hitY, size, size, a.x, a.y - 20, 1, 1);
	}
	
	private int hitX;
	private int hitY;
	
	/**
	 * Uses the same 240 by 240 box as collidesWith and tests the point (x, y) against it.
	 */
	public final boolean hitsArea(int x, int y, int w, int h) {
		hitX = this.x - (size / 2);
		hitY = this.y - 20 - (size / 2);
		
		return GameCanvas.rectsOverlap(hitX, hitY, size, size, x, y, 1, 1);
	}
	
	private int[] bounds = new int[4];
	private int boxCount;
	
	/**
	 * Takes the first box of box set 0; with no box in that set it reports no hit, and otherwise
	 * it passes that rectangle to a.hitTest with set 0.
	 */
	public final boolean attacksTarget(Sprite a) {
		boxCount = getBoxCount(0);
		if (boxCount == 0) {
			return false;
		}
		getBox(0, 0, bounds);
		
		return a.hitTest(0, bounds[0], bounds[1], bounds[2], bounds[3]);
	}
	
	
	
	// 状態を更新
	private int savedX;
	/**
	 * savedX and savedY hold the position from before this tick's dash step, and the step falls
	 * back to them if it runs into a wall.
	 */
	private int savedY;
	
	/**
	 * The dash line runs from (startX, startY) to (targetX, targetY); state 11 sets it and state 8
	 * reads it to interpolate the cross axis.
	 */
	private int startX;
	private int startY;
	private int targetX;
	private int targetY;
	
	private int nearbyCount;
	
	/**
	 * Working references to GameScene's turret monsters and list entries, reassigned in moveBy and
	 * update each time they are used.
	 */
	private Monster northBarrier;
	private Monster southBarrier;
	private Monster eastBarrier;
	private Monster westBarrier;
	private Monster gate;
	private Monster platform;
	private Monster pickup;
	
	/**
	 * Up to ten boards found near the player in one action press; nearbyCount counts them.
	 */
	private Board[] hitTargets = new Board[10];
	
	/**
	 * The sprite found by the contact search or by state 11; the dash in state 8 heads for it.
	 */
	private Actor target;
	
	public final void update() {
		
		// Nothing happens in these scene states, while the camera moves, in state 10 or while
		// hidden by screen state 2, so no input is read and no camera lead builds up.
		if (GameScene.state == GameScene.HERO_STATE_SNIPER || GameScene.state == GameScene.HERO_STATE_TALK || GameScene.state == 3) {
			return;
		}
		if (GameScene.cameraMoving) {
			return;
		}
		if (state == 10) {
			return;
		}
		if (screenState == 2) {
			return;
		}


		
		// 向きに合わせてカメラをずらす
		if (direction == 0) {
			// Example: facing up from offset 0, the lead goes 0, -10, ..., -50 over five ticks;
			// the view is then (x - 120 + cameraOffsetX, y - 180 + cameraOffsetY), which is (180,
			// 170) for a player at (300, 400).
			if (cameraOffsetY > -50) {
				cameraOffsetY -= 10;
				if (cameraOffsetY < -50) {
					cameraOffsetY = -50;
				}
				TileMap.setView((x - 240 / 2) + cameraOffsetX, y - 320 / 2 - 20 + cameraOffsetY);
			}
		} else if (direction == 1) {
			if (cameraOffsetY < 50) {
				cameraOffsetY += 10;
				if (cameraOffsetY > 50) {
					cameraOffsetY = 50;
				}
				TileMap.setView((x - 240 / 2) + cameraOffsetX, y - 320 / 2 - 20 + cameraOffsetY);
			}
		} else if (direction == 2) {
			if (cameraOffsetX > -50) {
				cameraOffsetX -= 10;
				if (cameraOffsetX < -50) {
					cameraOffsetX = -50;
				}
				TileMap.setView((x - 240 / 2) + cameraOffsetX, y - 320 / 2 - 20 + cameraOffsetY);
			}
		} else if (direction == 3) {
			if (cameraOffsetX < 50) {
				cameraOffsetX += 10;
				if (cameraOffsetX > 50) {
					cameraOffsetX = 50;
				}
				TileMap.setView((x - 240 / 2) + cameraOffsetX, y - 320 / 2 - 20 + cameraOffsetY);
			}
		}

		if (GameScene.state != GameScene.HERO_STATE_AIM) {
			// An action press counts only outside aim mode and when the player is not in 4, 5, 7,
			// 8, 9, 11 or 14, so a running attack, climb, dash or hit reaction is never cut short.
			if (GameCanvas.isAction()
					&& state != 4 && state != 5 && state != 7 && state != 9 && state != 14
					&& state != 8 && state != 11 && GameScene.state != GameScene.HERO_STATE_SNIPER) {
				// 近くのターゲットを集める
				nearbyCount = 0;
				if (!targets.isEmpty()) {
					for (int i = 0; i < targets.size(); i++) {
						Board b = (Board)targets.elementAt(i);
						// Boards that are active, on levelIndex 0, in mode 1 or already restarted
						// are skipped; the rest count when (b.x, b.y) lies within 45 px to the
						// left or right and between 65 px above and 25 px below the player.
						if (b.active || (b.levelIndex == 0) || b.mode == 1
								|| b.restarted) {
							continue;
						}
						if (b.x >= x - 45 && b.x <= x + 45
							&& b.y >= y - 65 && b.y <= y + 25) {
							hitTargets[nearbyCount] = b;
							nearbyCount++;
						}
					}
				}
				// With no board nearby, the press goes to the first of these that applies: the
				// fifth turret, a touching sprite, or a shot.
				if (nearbyCount == 0) {
					
					// This needs screen state 0 and the 30 by 30 box above the feet touching the
					// turret's set-2 box; the turret goes to state 0 and the player to 11, which
					// then looks for a dash target.
					if (GameScene.fifthTurret != null && screenState == 0
						&& GameScene.fifthTurret.hitTest(2, x - 15, y - 30, 30, 30)) {
						GameScene.fifthTurret.setState(0);
						setState(11);
					} else {
						
						
						// 接触している敵を探す
						target = null;
						// Takes the first other living sprite whose 30 by 30 box above its feet
						// overlaps the player's; sprites with variant above 5 are skipped while
						// the scene timer is paused.
						for (int i = 0; i < attackCount; i++) {
							target = null;
							for (int j = 0; j < GameScene.spriteCount; j++) {
								if (GameScene.sprites[j] == this) {
									continue;
								}
								if (GameScene.sprites[j].variant > 5 && GameScene.timerPaused) {
									continue;
								}
								if (GameScene.sprites[j].health <= 0) {
									continue;
								}
								if (GameCanvas.rectsOverlap(x -15, y - 30,
									30, 30, GameScene.sprites[j].x - 15, GameScene.sprites[j].y - 30,
									30, 30)) {
									target = GameScene.sprites[j];
									break;
								}
							}
							
							if (target != null) {
								break;
							}
						}
						
						if (target != null) {
							// A target with variant % 3 == 1 that is not in state 6 is sent to
							// state 8 while the player plays state 13; any other target is reached
							// at once, as the player jumps onto it, deals 100 and enters 11 to
							// chain to the next target.
							if ((target.variant % 3) == 1 && target.state != 6) {
								target.setState(8);
								setDirection(GameScene.directionTo(target.x,target.y - 20));
								setState(13);
							}
							else {
								setDirection(GameScene.directionTo(target.x,target.y - 20));
								setPosition(target.x, target.y);
								target.takeDamage(100);
								setState(11);
							}
						} else {
								
							// With no energy left the press does nothing.
							if (energy != 0) {
								setState(2);	// 攻撃
								
								if (attackCount == 1) {
									// Each single shot uses one round; at 0 the reload wait
									// starts.
									energy -= 1;
									if (energy == 0) {
										waiting = true;
									} else if (waiting) {
										waiting = false;
										waitTicks = 0;
									}
									cooldown = 0;
								} else {
									// Multi-shot mode spends no energy; each volley lowers
									// sandanCount, and at 0 the player goes back to single shots
									// and fireReady is set.
									if (--GameScene.sandanCount == 0) {
										attackCount = 1;
										GameScene.fireReady = true;
									}
								}
					
								
								// 見えているターゲットの近くに弾を出す
								if (!GameScene.visibleTargets.isEmpty()) {
									// Each of the first attackCount visible targets, as many as
									// there are, gets a bullet offset from it by
									// GameCanvas.random(-10, 10) on each axis, and the player
									// turns toward the first. Every other sprite is offered that
									// point, with a flag telling whether multi-shot volleys
									// remain, and each hidden turret, last to first, gets onHit.
									for (int i = 0; i < attackCount; i++) {
										if (i >= GameScene.visibleTargets.size()) {
											break;
										}
										
										currentHit = (Sprite)GameScene.visibleTargets.elementAt(i);
										
										spawnX = currentHit.x + GameCanvas.random(-10, 10);
										spawnY = currentHit.y - 20 + GameCanvas.random(-10, 10);
										GameScene.activateBullet(spawnX, spawnY);
										
										if (i == 0) {
											setDirection(GameScene.directionTo(spawnX, spawnY));
										}
										
										for (int j = 0; j < GameScene.spriteCount; j++) {
											if (GameScene.sprites[j] == this) {
												continue;
											}
											GameScene.sprites[j].tryAttackAt(spawnX, spawnY, GameScene.sandanCount > 0);
										}
										
										if (!GameScene.hiddenTurrets.isEmpty()) {
											for (int j = GameScene.hiddenTurrets.size() - 1; j >= 0; j--) {
												platform = (Monster)GameScene.hiddenTurrets.elementAt(j);
												platform.onHit(spawnX, spawnY);
											}
										}
									}
								}
								// ターゲットがなければ向いている方向の画面端に撃つ
								else {
									// The shot lands 10 px inside the visible edge on the facing
									// side, jittered the same way: facing down it aims at viewY +
									// 310 on the player's column, and facing right at viewX + 230
									// at height y - 20.
									switch(direction) {
									case 0: GameScene.activateBullet(x + GameCanvas.random(-10,  10),
											TileMap.viewY + 10 + GameCanvas.random(-10, 10));
											break;
									case 1: GameScene.activateBullet(x + GameCanvas.random(-10,  10),
											TileMap.viewY + 320 - 10 + GameCanvas.random(-10, 10));
											break;
									case 2: GameScene.activateBullet(TileMap.viewX + 10 + GameCanvas.random(-10,  10),
											y - 20 + GameCanvas.random(-10, 10));
											break;
									case 3: GameScene.activateBullet(TileMap.viewX + 240 - 10 + GameCanvas.random(-10, 10),
											y - 20 + GameCanvas.random(-10, 10));
											break;
									}
								}
							}
						}
					}
					
					
					
				}
				else if (nearbyCount == 1) {
					// A single board is restarted while the player turns toward the aim point and
					// plays state 7; several boards are all restarted and the player plays state
					// 14.
					hitTargets[0].restart();
					setDirection(GameScene.directionTo(GameScene.aimWorldX, GameScene.aimWorldY));
					setState(7);
				}
				else {
					for (int i = 0; i < nearbyCount; i++) {
						hitTargets[i].restart();
					}
					setState(14);	// 複数
				}
			}
		}
		
		
		// Leaving the hit state: idle when the animation ends, then state 3 if the bounds from the
		// last getBox call touch shape 2.
		if (state == 9) {
			if (done) {
				setState(0);
				if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 2)) {
					setState(3);
				}
			}
			return;
		}
		if (screenState == 2) {
			return;
		}
		
		// Everything below, the cooldown included, runs only in the scene's normal state.
		if (GameScene.state != GameScene.HERO_STATE_NORMAL) {
			return;
		}
		
		// Each single shot sets cooldown to 0, and it climbs back by one per tick; reaching 20
		// starts the wait, so a shot followed by 20 quiet ticks sets waiting on the twentieth.
		if (cooldown < 20) {
			cooldown++;
			if (cooldown == 20) {
				waiting = true;
			}
			
		}
		if (waiting) {
			waitTicks++;
		}
		
		
		if (state == 2) {	//攻撃
			if (done) {
				setState(0);
				if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 2)) {
					setState(3);
				}
				return;
			}
		} else if (state == 4) {
			if (done) {
				setState(0);
				return;
			} else if (isLastFrame()) {
				if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 2)) {
					setState(3);
				}
				return;
			}
			else {
				switch(direction) {
				case 0: moveSimple(0, -7); break;
				case 1: moveSimple(0, 7); break;
				case 2: moveSimple(-7, 0); break;
				case 3: moveSimple(7, 0); break;
				}
				return;
			}
		} else if (state == 5) {
			if (done) {
				climbing = false;
				setState(0);
			}
			switch(direction) {
			case 0: moveFree(0, -7); break;
			case 1: moveFree(0, 7); break;
			case 2: moveFree(-8, 0); break;
			case 3: moveFree(8, 0); break;
			}
			return;
		} else if (state == 13) {
			if (done) {
				setState(0);
				if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 2)) {
					setState(3);
				}
			}
			return;
		} else if (state == 6) {
			if (done) {
				setState(0);
				if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 2)) {
					setState(3);
				}
			}
			return;
		} else if (state == 7) {
			if (done) {
				setState(0);
				if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 2)) {
					setState(3);
				}
			}
			return;
		} else if (state == 11) {
			if (done) {
				boolean found = false;
				for (int i = 0; i < GameScene.spriteCount; i++) {
					if (GameScene.sprites[i] == this) {
						continue;
					}
					if (GameScene.sprites[i].state == 4 || GameScene.sprites[i].state == 5 ||
						GameScene.sprites[i].state == 9) {
						continue;
					}
					hitX = x - 70;
					hitY = y - 20 - 70;
					if (GameCanvas.rectsOverlap(hitX, hitY, 140, 140, GameScene.sprites[i].x,
						GameScene.sprites[i].y - 20, 1, 1)) {
						target = GameScene.sprites[i];
						setDirection(GameScene.directionTo(target.x, target.y - 20));
						startX = x;
						startY = y;
						
						switch(direction) {
						case 0: targetX = target.x; targetY = target.y + 10; break;
						case 1: targetX = target.x; targetY = target.y - 10; break;
						case 2: targetX = target.x + 10; targetY = target.y; break;
						case 3: targetX = target.x - 10; targetY = target.y; break;
						}
						
						found = true;
						break;
					}
				}
				
				if (!found) {
					setState(0);
				} else {
					// Clearing all three trail slots before state 8 starts a fresh set of
					// afterimages for this dash.
					for (int u = 0; u < 3; u++) {
						movingImages[u].flipped = false;
						movingImages[u].frame = 0;
					}
					setState(8);
				}
			}
			return;
		} else if (state == 14) {
			if (done) {
				setState(0);
			}
			if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 2)) {
				setState(3);
			}
			return;
		} else if (state == 8) {	// ターゲットへ突進
			
			// The dash moves moveSpeed (10 px) per tick along the facing axis and interpolates the
			// other coordinate on the line from start to target; the equality checks keep the
			// divisions below from dividing by zero. Example: moving up from (100, 200) toward
			// (130, 150), one step gives y = 190 and x = 100 + (-10 * 30 * 1000) / -50 / 1000 =
			// 106.
			savedX = x;
			savedY = y;
			
			switch(direction) {
			case 0: // 上
				// The dash reaches its end in one of two ways. It ends at once when the target is
				// straight across on this axis, or when a step overshoots, in which case y is
				// clamped to targetY. Either way, a target with variant%3==1 that is not in state 6
				// goes to state 8 while the player goes to 13. Any other target makes the player
				// snap onto it, get notified with phase 100, and return to 11, which looks for the
				// next target.
				if (targetY == startY) {
					if (target.variant % 3 == 1 && target.state != 6) {
						target.setState(8);
						setState(13);
					} else {
						setPosition(target.x, target.y);
						target.takeDamage(100);
						setState(11);
					}
					break;
				}
				
				y -= moveSpeed;
				if (y < targetY) {
					y = targetY;
					x = startX + ((y - startY) * (targetX - startX) * 1000) / (targetY - startY) / 1000;
					if (target.variant % 3 == 1 && target.state != 6) {
						target.setState(8);
						setState(13);
					} else {
						setPosition(target.x, target.y);
						target.takeDamage(100);
						setState(11);
					}
					break;
				}
				x = startX + ((y - startY) * (targetX - startX) * 1000) / (targetY - startY) /1000;
				break;
				
			case 1: // 下
				if (targetY == startY) {
					if (target.variant % 3 == 1 && target.state != 6) {
						target.setState(8);
						setState(13);
					} else {
						setPosition(target.x, target.y);
						target.takeDamage(100);
						setState(11);
					}
					break;
				}
				
				y += moveSpeed;
				if (y > targetY) {
					y = targetY;
					x = startX + ((y - startY) * (targetX - startX) * 1000) / (targetY - startY) / 1000;
					if (target.variant % 3 == 1 && target.state != 6) {
						target.setState(8);
						setState(13);
					} else {
						setPosition(target.x, target.y);
						target.takeDamage(100);
						setState(11);
					}
					break;
				}
				x = startX + ((y - startY) * (targetX - startX) * 1000) / (targetY - startY) / 1000;
				break;
				
			// Sideways steps interpolate y instead. Example: moving left from (100, 50) toward
			// (40, 80), at x = 90 the term (30 * 1000) / -60 is -500, times -10 is 5000, and over
			// 1000 that gives y = 55.
			case 2: // 左
				if (targetX == startX) {
					if (target.variant % 3 == 1 && target.state != 6) {
						target.setState(8);
						setState(13);
					} else {
						setPosition(target.x, target.y);
						target.takeDamage(100);
						setState(11);
					}
					break;
				}
				
				x -= moveSpeed;
				if (x < targetX) {
					x = targetX;
					y = startY + ((targetY - startY) * 1000) / (targetX - startX) * (x - startX) / 1000;
					if (target.variant % 3 == 1 && target.state != 6) {
						target.setState(8);
						setState(13);
					} else {
						setPosition(target.x, target.y);
						target.takeDamage(100);
						setState(11);
					}
					break;
				}
				y = startY + ((targetY - startY) * 1000) / (targetX - startX) * (x - startX) / 1000;
				break;
				
			case 3: // 右
				if (targetX == startX) {
					if (target.variant % 3 == 1 && target.state != 6) {
						target.setState(8);
						setState(13);
					} else {
						setPosition(target.x, target.y);
						target.takeDamage(100);
						setState(11);
					}
					break;
				}
				
				x += moveSpeed;
				if (x > targetX) {
					x = targetX;
					y = startY + ((targetY - startY) * 1000) / (targetX - startX) * (x - startX) / 1000;
					if (target.variant % 3 == 1 && target.state != 6) {
						target.setState(8);
						setState(13);
					} else {
						setPosition(target.x, target.y);
						target.takeDamage(100);
						setState(11);
					}
					break;
				}
				y = startY + ((targetY - startY) * 1000) / (targetX - startX) * (x - startX) / 1000;
				break;
			}
			
			// 空いている残像に現在位置を登録
			for (int i = 0; i < 3; i++) {
				// Only the first free slot is claimed, so a tick with all three slots busy leaves
				// no trail.
				if (movingImages[i].flipped) {
					continue;
				}
				movingImages[i].x = x;
				movingImages[i].y = y;
				movingImages[i].type = direction;
				movingImages[i].flipped = true;
				movingImages[i].frame = 0;
				break;
			}
			
			// The 30 by 30 box above the feet is tested against shape 0; on contact the step is
			// undone and the dash ends in idle.
			if (TileMap.hitTestShape(x -15, y - 30, 30, 30, 0)) {
				setPosition(savedX, savedY);	// 壁に当たったら元の位置に戻す
				setState(0);
			}
			
			// Recentres the camera on the new dash position with the current lead.
			TileMap.setView((x - 240 / 2) + cameraOffsetX, y - 320 / 2 - 20 + cameraOffsetY);
			
			return;
		} else if (state == 10) {
			return;
		} else if (state == 2) {
			return;
		} else if (state == 0 || state == 1) {	// idle or walk
			if (GameCanvas.isUp()) {
				setDirection(0);
				setState(1);
				moveBy(0, -(walkSpeed));
			} else if (GameCanvas.isDown()) {
				setDirection(1);
				setState(1);
				moveBy(0, walkSpeed);
			} else if (GameCanvas.isLeft()) {
				setDirection(2);
				setState(1);
				moveBy(-(walkSpeed), 0);
			} else if (GameCanvas.isRight()) {
				setDirection(3);
				setState(1);
				moveBy(walkSpeed, 0);
			} else {
				setState(0);
			}
		}
		
		// States 3 and 12 use the same key order but move walkSpeed - 1 (4) px per tick.
		if (state == 3 || state == 12) {
			if (GameCanvas.isUp()) {
				setDirection(0);
				setState(12);
				moveBy(0, -(walkSpeed - 1));
			} else if (GameCanvas.isDown()) {
				setDirection(1);
				setState(12);
				moveBy(0, walkSpeed - 1);
			} else if (GameCanvas.isLeft()) {
				setDirection(2);
				setState(12);
				moveBy(-(walkSpeed - 1), 0);
			} else if (GameCanvas.isRight()) {
				setDirection(3);
				setState(12);
				moveBy(walkSpeed - 1, 0);
			} else {
				setState(3);
			}
		}
		
	}
	
	
	
	
	
	/**
	 * Clamps x to 0..mapCols * tileWidth - spriteWidth and y to 0..mapRows * tileHeight, then
	 * handles the monster blockers before the tile tests.
	 */
	private void moveBy(int xAmount, int yAmount) {
		x += xAmount;
		y += yAmount;
			
		x = (x < 0) ? 0 : x;
		x = x > TileMap.mapCols * TileMap.tileWidth - spriteWidth ?
			TileMap.mapCols * TileMap.tileWidth - spriteWidth : x;
		y = (y < 0) ? 0 : y;
		y = y > TileMap.mapRows * TileMap.tileHeight ?
			TileMap.mapRows * TileMap.tileHeight : y;
		
		
		if (GameScene.firstTurret != null) {
			northBarrier = GameScene.firstTurret;
			// Each blocker is tested with the 30 by 20 box just above the feet, and on contact the
			// player is set back on the side it came from, using boxBuffer as filled by the test.
			// Example: facing right into a box whose left edge is 200 puts x at 184, so the foot
			// box spans 169 to 199.
			if (northBarrier.hitTest(0, x - 15, y - 20, 30, 20)) {
				switch(direction) {
				case 0: y = northBarrier.boxBuffer[1] + northBarrier.boxBuffer[3] + spriteHeight + 1; break;
				case 1: y = northBarrier.boxBuffer[1] - 1; break;
				case 2: x = northBarrier.boxBuffer[0] + northBarrier.boxBuffer[2] + 15 + 1; break;
				case 3: x = northBarrier.boxBuffer[0] - 15 - 1; break;
				}
			}
		}
		
		if (GameScene.secondTurret != null) {
			southBarrier = GameScene.secondTurret;
			if (southBarrier.hitTest(0, x - 15, y - 20, 30, 20)) {
				switch(direction) {
				case 0: y = southBarrier.boxBuffer[1] + southBarrier.boxBuffer[3] + spriteHeight + 1; break;
				case 1: y = southBarrier.boxBuffer[1] - 1; break;
				case 2: x = southBarrier.boxBuffer[0] + southBarrier.boxBuffer[2] + 15 + 1; break;
				case 3: x = southBarrier.boxBuffer[0] - 15 - 1; break;
				}
			}
		}
		
		if (GameScene.thirdTurret != null) {
			eastBarrier = GameScene.thirdTurret;
			
			
			if (eastBarrier.hitTest(0, x - 15, y - 20, 30, 20)) {
				switch(direction) {
				case 0: y = eastBarrier.boxBuffer[1] + eastBarrier.boxBuffer[3] + spriteHeight + 1; break;
				case 1: y = eastBarrier.boxBuffer[1] - 1; break;
				case 2: x = eastBarrier.boxBuffer[0] + eastBarrier.boxBuffer[2] + 15 + 1; break;
				case 3: x = eastBarrier.boxBuffer[0] - 15 - 1; break;
				}
			}
			
			// While C4 remains, standing in this turret's set-1 box turns the bar on, zeroing
			// barFill only when it was off, and being outside it turns the bar off.
			if (GameScene.c4Count > 0) {
				if(eastBarrier.hitTest(1, x - 15, y - 20, 30, 20)) {
					if (!GameScene.barActive) {
						GameScene.barFill = 0;
						GameScene.barActive = true;
					}
				} else {
					if (GameScene.barActive) {
						GameScene.barActive = false;
					}
					
				}
			}
		}
		if (GameScene.fourthTurret != null) {
			
			westBarrier = GameScene.fourthTurret;
			
			
			if (westBarrier.hitTest(0, x - 15, y - 20, 30, 20)) {
				switch(direction) {
				case 0: y = westBarrier.boxBuffer[1] + westBarrier.boxBuffer[3] + spriteHeight + 1; break;
				case 1: y = westBarrier.boxBuffer[1] - 1; break;
				case 2: x = westBarrier.boxBuffer[0] + westBarrier.boxBuffer[2] + 15 + 1; break;
				case 3: x = westBarrier.boxBuffer[0] - 15 - 1; break;
				}
			}
			if (GameScene.c4Count > 0) {
				if(westBarrier.hitTest(1, x - 15, y - 20, 30, 20)) {
					if (!GameScene.barActive) {
						GameScene.barFill = 0;
						GameScene.barActive = true;
					}
				} else {
					if (GameScene.barActive) {
						GameScene.barActive = false;
					}
					
				}
			}
		}
		if (GameScene.fifthTurret != null) {
			gate = GameScene.fifthTurret;
			if (gate.hitTest(0, x - 15, y - 20, 30, 20)) {
				switch(direction) {
				case 0: y = gate.boxBuffer[1] + gate.boxBuffer[3] + spriteHeight + 1; break;
				case 1: y = gate.boxBuffer[1] - 1; break;
				case 2: x = gate.boxBuffer[0] + gate.boxBuffer[2] + 15 + 1; break;
				case 3: x = gate.boxBuffer[0] - 15 - 1; break;
				}
			} else if (gate.getState() == 0) {
				if (gate.hitTest(1, x - 15, y - 20, 30, 20)) {
					setScreenState(1);
				} else {
					setScreenState(0);
				}
			}
		}
		if (!GameScene.hiddenTurrets.isEmpty()) {
			for (int j = GameScene.hiddenTurrets.size() - 1; j >= 0; j--) {
				platform = (Monster)GameScene.hiddenTurrets.elementAt(j);
				if (platform.hitTest(0, x - 15, y - 20, 30, 20)) {
					switch(direction) {
					case 0: y = platform.boxBuffer[1] + platform.boxBuffer[3] + spriteHeight + 1; break;
					case 1: y = platform.boxBuffer[1] - 1; break;
					case 2: x = platform.boxBuffer[0] + platform.boxBuffer[2] + 15 + 1; break;
					case 3: x = platform.boxBuffer[0] - 15 - 1; break;
					}
				}
				
			}
			
		}
		
		// Pillars are checked last to first so that removing one does not skip the next; the hit
		// box is the pillar's rectangle inset 4 px on every side. Example: a pillar at (50, 100)
		// that is 32 by 40 gets the box (54, 64), 24 by 32. Touching one deals 100 to the player,
		// sets the pillar to state 1 and removes it.
		if (!GameScene.pillars.isEmpty()) {
			for (int j = GameScene.pillars.size() - 1; j >= 0; j--) {
				pickup = (Monster)GameScene.pillars.elementAt(j);
				if (GameCanvas.rectsOverlap(x - 15, y - 20, 30, 20, pickup.x + 4, pickup.y - pickup.height + 4, 
						pickup.width - 8, pickup.height - 8)) {
					takeDamage(100);
					pickup.setState(1);
					GameScene.pillars.removeElementAt(j);
				}
			}
		}
		
		// With no box in set 0, the tile tests, dialogs and wall handling are skipped for this
		// tick, but the camera is still updated.
		boxCount = getBoxCount(0);
		if (boxCount == 0) {
			
		} else {
			getBox(0, 0, bounds);
            if (spriteWidth == -1) {
                spriteWidth = bounds[2];
                spriteHeight = bounds[3];
            }
			// Walking onto shape 2 clears the held key and switches to state 3.
			if (state == 1 && TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 2)) {
				GameCanvas.pressedKey = 0;
				setState(3);
			}
			// In state 12, leaving shape 2 returns to walking; shape 2 56 px ahead vertically or
			// 63 px sideways, with no shape 0 in the box next to the player, starts state 4.
			if (state == 12) {
				if (!TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 2)) {
					setState(1);
				}
				switch(direction) {
				case 0:
					if (TileMap.hitTestShape(x - 15, y - 20 - 56, 30, 20, 2) &&
							!TileMap.hitTestShape(x - 15, y - 20 - 20, 30, 20, 0)) {
						setState(4);
					}
					break;
				case 1:
					if (TileMap.hitTestShape(x - 15, y - 20 + 56, 30, 20, 2) &&
							!TileMap.hitTestShape(x - 15, y, 30, 20, 0)) {
						setState(4);
					}
					break;
				case 2:
					if (TileMap.hitTestShape(x - 15 - 63, y - 20, 30, 20, 2) &&
							!TileMap.hitTestShape(x - 15 - 30, y - 20, 30, 20, 0)) {
						setState(4);
					}
					break;
				case 3:
					if (TileMap.hitTestShape(x - 15 + 63, y - 20, 30, 20, 2) &&
							!TileMap.hitTestShape(x + 15, y - 20, 30, 20, 0)) {
						setState(4);
					}
					break;
				}
			}
			
			// Touching shape 3 sets gameLost, and touching shape 4 resumes the timer only while it
			// is paused and introTimer is exactly 1000.
			if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 3)) {
				GameScene.gameLost = true;
			}
			
			if (GameScene.timerPaused && GameScene.introTimer == 1000 && 
					TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 4)) {
				GameScene.timerPaused = false;
			}
			
			// Touching shape i+5 opens dialog set i if it has not been opened. A few level/shape
			// pairs add their own conditions or side effects. Walking is stopped first so the
			// level starts from idle.
			if (GameScene.OPEN_STAGES != null) {
				for (int i = 0; i < 10; i++) {
					if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], i + 5)) {
						// On level 0, shape 13 (i = 8) also waits for canFire; on levels 2, 3 and
						// 5, shape 6 (i = 1) also sets Monster.active; and on level 13, shape 5 (i
						// = 0) also resumes the timer.
						if ((GameScene.level == 0 && i == 8)
						  ) {
							if (GameScene.canFire && !GameScene.OPEN_STAGES[i]) {
							
								if (state == 1) {
									GameCanvas.pressedKey = 0;
									setState(0);
								}
								GameScene.startDialog(i);
							}
						} else if (GameScene.level == 2 && i == 1) {
							if (!GameScene.OPEN_STAGES[i]) {
								if (state == 1) {
									GameCanvas.pressedKey = 0;
									setState(0);
								}
								GameScene.startDialog(i);
								Monster.active = true;
							}
						} else if (GameScene.level == 3 && i == 1) {
							if (!GameScene.OPEN_STAGES[i]) {
								if (state == 1) {
									GameCanvas.pressedKey = 0;
									setState(0);
								}
								GameScene.startDialog(i);
								Monster.active = true;
							}
						} else if (GameScene.level == 5 && i == 1) {
							if (!GameScene.OPEN_STAGES[i]) {
								if (state == 1) {
									GameCanvas.pressedKey = 0;
									setState(0);
								}
								GameScene.startDialog(i);
								Monster.active = true;
							}
						} else if (GameScene.level == 13 && i == 0) {
							if (!GameScene.OPEN_STAGES[i]) {
								if (state == 1) {
									GameCanvas.pressedKey = 0;
									setState(0);
								}
								GameScene.startDialog(i);
								GameScene.timerPaused = false;
							}
						} else if (!GameScene.OPEN_STAGES[i]) {
							if (state == 1) {
								GameCanvas.pressedKey = 0;
								setState(0);
							}
							GameScene.startDialog(i);
						}
					}
				}
			}
			// On wall contact the position is placed just outside the rectangle left in
			// TileMap.hitX, hitY, hitW and hitH, on the side the player came from. From state 12,
			// free space 56 px ahead (63 sideways) turns this into a climb in state 5; while
			// walking, the player slides 2 px toward whichever side has both probe points clear,
			// left or up first, so it can round corners.
			if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 0)) {
				switch(direction) {
				case 0:
					y = TileMap.hitY + TileMap.hitH + bounds[3] + 1;
					if (state == 12) {
						if (!TileMap.hitTestShape(x - 15, y - 20 - 56, 30, 20, 0)) {
							climbing = true;
							setState(5);
						} 
						
					} else {
						if (state != 1) {
						} else {
							// 角に引っかかったら横にずらす
							if (!TileMap.hitTestShape(bounds[0] - 2, bounds[1], 1, 1, 0) &&
									!TileMap.hitTestShape(bounds[0] - 2, y, 1, 1, 0)) {
								x -= 2;
							} else if (!TileMap.hitTestShape(bounds[0] + bounds[2] + 2, bounds[1], 1, 1, 0) &&
									!TileMap.hitTestShape(bounds[0] + bounds[2] + 2, y, 1, 1, 0)) {
								x += 2;
							}
						}
					}
					
					break;
				case 1:
					y = TileMap.hitY - 1;
					if (state == 12) {
						if (!TileMap.hitTestShape(x - 15, y - 20 + 56, 30, 20, 0)) {
							climbing = true;
							setState(5);
						}
					} else {
						if (state != 1) {
						} else {
							if (!TileMap.hitTestShape(bounds[0] - 2, y, 1, 1, 0) &&
								!TileMap.hitTestShape(bounds[0] - 2, bounds[1], 1, 1, 0)) {
								x -= 2;
							} else if (!TileMap.hitTestShape(bounds[0] + bounds[2] + 2, y, 1, 1, 0) &&
									!TileMap.hitTestShape(bounds[0] + bounds[2] + 2, bounds[1], 1, 1, 0)) {
								x += 2;
							}
						}
					}
					
					break;
				case 2:
					// Example: moving left into a wall ending at hitX + hitW = 160 with a box 20
					// wide gives x = 160 + 10 + 1 = 171.
					x = TileMap.hitX + TileMap.hitW + bounds[2] / 2 + 1;
					if (state == 12) {
						if (!TileMap.hitTestShape(x - 15 - 63, y - 20, 30, 20, 0)) {
							climbing = true;
							setState(5);
						}
					} else {
						if (state != 1) {
						} else {
							if (!TileMap.hitTestShape(bounds[0], bounds[1] - 2, 1, 1, 0) &&
								!TileMap.hitTestShape(bounds[0] + bounds[2], bounds[1] - 2, 1, 1, 0)) {
								y -= 2;
							} else if (!TileMap.hitTestShape(bounds[0], y + 2, 1, 1, 0) &&
									!TileMap.hitTestShape(bounds[0] + bounds[2], y + 2, 1, 1, 0)) {
								y += 2;
							}
						}
					}
					
					break;
				case 3:
					x = TileMap.hitX - bounds[2] / 2 - 1;
					if (state == 12) {
						if (!TileMap.hitTestShape(x - 15 + 63, y - 20, 30, 20, 0)) {
							climbing = true;
							setState(5);
						}
					} else {
						if (state != 1) {
							
						} else {
							if (!TileMap.hitTestShape(bounds[0] + bounds[2], bounds[1] - 2, 1, 1, 0) &&
								!TileMap.hitTestShape(bounds[0], bounds[1] - 2, 1, 1, 0)) {
								y -= 2;
							} else if (!TileMap.hitTestShape(bounds[0] + bounds[2], y + 2, 1, 1, 0) &&
									!TileMap.hitTestShape(bounds[0], y + 2, 1, 1, 0)) {
								y += 2;
							}
						}
					}
					
					break;
				}
			}
			
		}
		
		
		TileMap.setView((x - 240 / 2) + cameraOffsetX, y - 320 / 2 - 20 + cameraOffsetY);
	}
	
	
	
	
	/**
	 * Uses the same clamp as moveBy, but only tile walls (shape 0) push back, with no monsters,
	 * triggers, sliding or climbing; moving up, it stops two pixels below the wall.
	 */
	private void moveSimple(int xAmount, int yAmount) {
		x += xAmount;
		y += yAmount;
		x = (x < 0) ? 0 : x;
		x = x > TileMap.mapCols * TileMap.tileWidth - spriteWidth ?
			TileMap.mapCols * TileMap.tileWidth - spriteWidth : x;
		y = (y < 0) ? 0 : y;
		y = y > TileMap.mapRows * TileMap.tileHeight ?
			TileMap.mapRows * TileMap.tileHeight : y;
		
		boxCount = getBoxCount(0);
		if (boxCount == 0) {
			
		} else {
			getBox(0, 0, bounds);
            if (spriteWidth == -1) {
                spriteWidth = bounds[2];
                spriteHeight = bounds[3];
            }
			if (TileMap.hitTestShape(bounds[0], bounds[1], bounds[2], bounds[3], 0)) {
				switch(direction) {
				case 0:
					y = TileMap.hitY + TileMap.hitH + bounds[3] + 2;
					break;
				case 1:
					y = TileMap.hitY - 1;
					break;
				case 2:
					x = TileMap.hitX + TileMap.hitW + bounds[2] / 2 + 1;
					break;
				case 3:
					x = TileMap.hitX - bounds[2] / 2 - 1;
					break;
				}
				TileMap.setView((x - 240 / 2) + cameraOffsetX, y - 320 / 2 - 20 + cameraOffsetY);
			}
		}
		
		TileMap.setView((x - 240 / 2) + cameraOffsetX, y - 320 / 2 - 20 + cameraOffsetY);
	}
	
	/**
	 * Clamps to the map and recentres the camera with no collision at all, which lets the climb in
	 * state 5 pass over walls.
	 */
	private void moveFree(int xAmount, int yAmount) {
		x += xAmount;
		y += yAmount;
		x = (x < 0) ? 0 : x;
		x = x > TileMap.mapCols * TileMap.tileWidth - spriteWidth ?
			TileMap.mapCols * TileMap.tileWidth - spriteWidth : x;
		y = (y < 0) ? 0 : y;
		y = y > TileMap.mapRows * TileMap.tileHeight ?
			TileMap.mapRows * TileMap.tileHeight : y;
		
		TileMap.setView((x - 240 / 2) + cameraOffsetX, y - 320 / 2 - 20 + cameraOffsetY);
	}
	
	/**
	 * The animation is re-selected only on a change, so calling this every tick while walking does
	 * not restart the cycle. setState and setDirection each read the other's current value, so
	 * setDirection(0) followed by setState(1) ends on animTable[1][0] = 3.
	 */
	public final void setDirection(int direction) {
		if (direction != this.direction) {
			this.direction = direction;
			setAnimation(animTable[state][direction]);
		}
	}
	
	/**
	 * Example: state 1 facing right reads -4, so setAnimation shows animation 4 flipped.
	 */
	public final void setState(int state) {
		if (this.state != state) {
			this.state = state;
			setAnimation(animTable[this.state][direction]);
		}
	}
	
	
	/**
	 * Restarts at frame 0 with tick 0 and done cleared; done is the flag the states in update wait
	 * on before they end.
	 */
	public final void setAnimation(int animIndex) {
		
		frameIndex = 0;
		this.animIndex = Math.abs(animIndex);
		tick = 0;
		
		done = false;
		// 負の番号は反転表示
		if (animIndex < 0) {
			flip = true;
		} else {
			flip = false;
		}
	}
	
	/**
	 * Moves with no clamping or collision and recentres the camera with the current lead.
	 */
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		TileMap.setView((x - 240 / 2) + cameraOffsetX, y - 320 / 2 - 20 + cameraOffsetY);
	}
	
	static {
		// In rows 0 to 13 of the table below, the right-facing column is the left-facing number
		// negated, so facing right shows the left animation mirrored; row 14 uses 42 in every
		// column and never flips.
		chargeMax = 20;
		
		
		// 状態ごと、向きごとのアニメーション番号
		animTable = new int[][] {
		{
		    2, 0, 1, -1
		},{ 
		    5, 3, 4, -4
		},{
		    8, 6, 7, -7
		},{
		    11, 9, 10, -10
		},{
		    14, 13, 12, -12
		},{
		    17, 15, 16, -16
		},{
			20, 18, 19, -19
		},{
			23, 21, 22, -22
		},{
			26, 24, 25, -25
		},{
			29, 27, 28, -28
		},{
			32, 30, 31, -31
		},{
			35, 33, 34, -34
		},{
			38, 36, 37, -37
		},{
			41, 39, 40, -40
		},{
			42, 42, 42, 42
		} };
	}
	
	/**
	 * Scratch values for the shot loop in update: the visible target being served and the jittered
	 * bullet point.
	 */
	private Sprite currentHit;
	private int spawnX, spawnY;
	/**
	 * Ticks since the last single shot, capped at 20; a new Player starts at 0 until reset sets
	 * 20.
	 */
	private int cooldown;
	

	
	
}
