/*
 * A map hazard or enemy whose whole per-frame behaviour runs inside paint, which both draws it and
 * advances its state, dispatching on the type chosen at construction. The constructor takes its
 * size from FRAME_SIZES, sets the starting animation state, and for types 2, 3, 7 and 8 builds an
 * explosion sub-sprite from GameScene's bomb template. Each type then reads and writes GameScene
 * statics (hero, sprites, gameOver, camera, hiddenTurrets) and TileMap collision results. Static
 * fields such as active and MAX_IDLE_TIME are shared by every instance, so one monster's changes
 * affect the others.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster extends ImageSprite {
	private static int minSpeed = 5;
	
	private static int maxSpeed = 8;
	
	//记录monster类型
	private int type;
	/**
	 * Width and height per type, indexed by type; for example, type 2 gives 66 by 110. The
	 * visibility checks in paint use these values.
	 */
	private static final int[][] FRAME_SIZES = {{64, 107}, {20, 110}, {66, 110}, {22, 94}, {64, 94}, {65, 164}, {96, 86}, {24, 42}, {28, 28}};
	
	private int frame;
	
	int width;
	int height;
	
	/**
	 * Indexed as [getAnimFrame()][frame][k]; each entry holds two shot points relative to x,y, and
	 * j<<1 picks (x1,y1) for j=0 or (x2,y2) for j=1.
	 */
	private static final int[][][] ATTACK_OFFS = {
		/* x1, y1, x2, y2 */
		{{-87, 41, -50, 28}, {-126, 68, -97, 62}, {-163, 95, -135, 89}, {-204, 123, -175, 119}},
		{{-51, 66, -25, 50}, {-79, 106, -52, 90}, {-105, 140, -78, 130}, {-135, 185, -108, 174}},
		{{0, 75, 13, 58}, {-16, 124, 5, 100}, {-28, 167, -12, 148}, {-42, 220, -25, 195}},
		{{23, 84, 36, 63}, {23, 131, 36, 111}, {22, 173, 35, 153}, {23, 218, 36, 192}},
		{{43, 58, 56, 76}, {54, 100, 71, 124}, {64, 148, 82, 167}, {76, 195, 96, 219}},
		{{80, 50, 106, 66}, {107, 90, 134, 106}, {133, 130, 160, 140}, {162, 173, 190, 184}},
		{{105, 28, 142, 41}, {152, 60, 181, 69}, {191, 89, 219, 95}, {232, 120, 259, 123}}
	};
	
	/**
	 * Explosion sprite for types 2, 3, 7 and 8; it stays null for the other types, and type 7
	 * clears it once its explosion finishes.
	 */
	private PositionedSprite subSprite;
	
	boolean activated;
	
	/**
	 * Static, so one flag turns the type 6 movement and damage on or off for every instance at
	 * once.
	 */
	static boolean active;
	
	private boolean finished;		//标记是否已经完成
	
	private int speed;
	
	private int idleTime;
	
	/**
	 * Static and shared, so a type 5 monster that rerolls it changes the limit for all of them.
	 */
	private static int MAX_IDLE_TIME = GameCanvas.random(10, 20);
	
	/**
	 * Filled by getBox; it is allocated only for type 6, the only type that reads it.
	 */
	private int[] box;
	private int boxCount;
	
	private boolean horizontal;
	private int bulletX;
	private int bulletY;

	/**
	 * Each trace step moves the bullet 10 px along its major axis, and with MAX_SHOT_COUNT of 16 a
	 * traced shot stops after at most 160 px on that axis.
	 */
	private static final int SHOT_INTERVAL = 10;

	private int shotCount;

	private static final int MAX_SHOT_COUNT = 16;
	
	/**
	 * Walls stop a traced bullet only while the hero's state is 3 or 12; otherwise only the step
	 * limit cuts the shot short.
	 */
	private boolean checkWalls;
	
	private int animFrame;
	
	private Monster monster;
	
	/**
	 * Reused scratch values: they hold absolute hero distances while aiming, then random shot
	 * targets or shot points while firing.
	 */
	private int distX;
	private int distY;
	
	public Monster(CartoonModel animSet, Image[] frameCache, int x, int y, int type) {
		//设置动画
		super(animSet, frameCache);
		
		//设置obstacle的x与y
		this.x = x;
		this.y = y;
		
		width = FRAME_SIZES[type][0];
		//monster的height设置
		height = FRAME_SIZES[type][1];

		this.type = type;
		
		layer = 2;
		
		switch (type) {
			case 0:
				break;
				
			case 1:
				break;
				
			case 2:
				subSprite = new PositionedSprite(this, GameScene.bombTemplate, GameScene.bombFrames, x, y);
				subSprite.setState(2);
				break;
				
			case 3:
				// Type 3 places its explosion 30 px left of the monster, while type 2 centres it
				// on x.
				subSprite = new PositionedSprite(this, GameScene.bombTemplate, GameScene.bombFrames, x - 30, y);
				subSprite.setState(2);
				break;
				
			case 4:
				setState(1);
				break;
			
			case 5:
				setState(1);
				break;
				
			case 6:
				setState(3);
				box = new int[4];
				speed = minSpeed;
				break;
			
			case 7:
				subSprite = new PositionedSprite(this, GameScene.bombTemplate, GameScene.bombFrames, x, y - 16);
				subSprite.setState(1);
				break;
				
			case 8:
				subSprite = new PositionedSprite(this, GameScene.bombTemplate, GameScene.bombFrames, x, y - 16);
				subSprite.setState(0);
				break;
		}
	}
	
	/**
	 * Probes a 1x1 point against collision box set 1; it can only set activated, and type 7 is
	 * what clears it.
	 */
	public final void onHit(int hitX, int hitY) {
		if (hitTest(1, hitX, hitY, 1, 1)) {
			activated = true;
		}
	}
	
	/**
	 * Scans from the end and accepts a state equal to an entry or to an entry minus 7, so two
	 * states 7 apart share one row. It returns 0 when nothing matches.
	 */
	private int getAnimFrame() {
		for (int i = GameScene.wheelFrames.length - 1; i >= 0; i--) {
			if (state == GameScene.wheelFrames[i] || (state == GameScene.wheelFrames[i] - 7)) {
				return i;
			}
		}
		
		return 0;
	}

	public final void paint(Graphics g) {
		if (finished)
			return;
		
		// While the hero is talking, every type is only drawn, so all movement, firing and timers
		// pause.
		if (GameScene.state == GameScene.HERO_STATE_TALK) {
			paintRelative(g, false);
			return;
		}
		
		switch (type) {
			case 0:
			case 1:
				if (!TileMap.isVisible(x, y - height, width, height))
					return;
				
				paintRelative(g, false);
				if (state == 0 && GameScene.pursuing) {
					setState(1);
				}
				
				if (state == 1 && done) {
					setState(2);
					// The camera target is clamped to be non-negative; for example, cameraPath
					// {-20, 50} starts a move to (0, 50).
					int offsX = GameScene.cameraPath[0];
					int offsY = GameScene.cameraPath[1];
					GameScene.startCameraMove(offsX < 0? 0: offsX, offsY < 0? 0: offsY);
					GameScene.state = GameScene.HERO_STATE_NORMAL;
				}
				
				break;
			 
			case 2:
			case 3:
				//如果无法展示obstacle，则返回不做展示
				if (!TileMap.isVisible(x - width / 2, y - height, width, height))
					return;
				
				//在game地图上画出obstalce
				paintRelative(g, false);
				
				// The explosion runs only while GameScene.gameOver is set. It damages each sprite
				// whose area, starting 15 px left of and 30 px above its position, meets the
				// explosion.
				if (GameScene.gameOver) {
					subSprite.paintRelative(g, false);
					for (int i = 0; i < GameScene.spriteCount; i++) {
						if (subSprite.hitTest(0, GameScene.sprites[i].x - 15, GameScene.sprites[i].y - 30, 30, 0)) {
 							GameScene.sprites[i].takeDamage(100);
						}
					}
					
					// Ending the explosion also clears GameScene.gameOver, which ends this branch
					// for every type 2 and 3 monster.
					if (subSprite.done) {
						setState(1);
						GameScene.gameOver = false;
						GameScene.activateHole(x + width / 2, y);
					}
				}
				
				// Once the closing animation of state 1 ends, finished makes every later paint
				// return immediately.
				if (state == 1 && done) {
					finished = true;
					return;
				}
				
				break;
				
			case 4:
				if (TileMap.isVisible(x, y - height, width, height)) {
					paintRelative(g, false);
				}
				if (state == 0) {
					return;
				}
				
				// The aim state depends on the hero's side and distance bands: even states are
				// used when the hero is left, odd states when right. For example, the hero on the
				// left with distX 20 and distY 100 gives state 4. Within 40 px horizontally but
				// 180 px or more vertically, it falls back to state 1.
				if (state < 8) {
					//人物在怪物的左边
					if (GameScene.hero.x < x + 32) {
						distX = Math.abs(GameScene.hero.x - (x + 32));
						distY = Math.abs(GameScene.hero.y - y);
						if (distX >= 0 && distX < 40) {
							if (distY >= 120 && distY < 180) {
								setState(2);
							} else if (distY >= 60 && distY < 120) {
								setState(4);
							} else if (distY >= 0 && distY < 60) {
								setState(6);
							} else {
								
								setState(1);
							}
						} else if (distX >= 40 && distX < 120) {
							if (distY >= 60 && distY < 120) {
								setState(4);
							} else if (distY >= 0 && distY < 60) {
								setState(6);
							} else {
								setState(2);
							}	
						} else if (distX >= 120 && distX < 200) {
							if (distY >= 0 && distY < 60) {
								setState(6);
							} else {
								setState(4);
							}
						} else {
							setState(6);
						}
						
					//人物在怪物右边
					} else {
						distX = Math.abs(GameScene.hero.x - (x + 32));
						distY = Math.abs(GameScene.hero.y - y);
						if (distX >= 0 && distX < 40) {
							if (distY >= 120 && distY < 180) {
								setState(3);
							} else if (distY >= 60 && distY < 120) {
								setState(5);
							} else if (distY >= 0 && distY < 60) {
								setState(7);
							} else {
								
								setState(1);
							}
						} else if (distX >= 40 && distX < 120) {
							if (distY >= 60 && distY < 120) {
								setState(5);
							} else if (distY >= 0 && distY < 60) {
								setState(7);
							} else {
								setState(3);
							}	
						} else if (distX >= 120 && distX < 200) {
							if (distY >= 0 && distY < 60) {
								setState(7);
							} else {
								setState(5);
							}
						} else {
							setState(7);
						}
					}
				}
				
				// Shots fire only on the first four frames of the aim animation and only while the
				// monster lies inside a 480x640 area around the hero.
				if (frameIndex < 4) {
					//判断是否处于屏幕显示区域
					if (!GameCanvas.rectsOverlap(x, y, 1, 1, GameScene.hero.x - 240, GameScene.hero.y - 20 - 320, 480, 640))
						return;
					
					if (state < 8) {
  						// When the hero is lower than the monster, it fires two traced bullets at
  						// random points near the hero, and those bullets can damage the hero.
  						if (GameScene.hero.y > y) {
                            for (int i = 0; i < 2; i++) {
                                distX = GameScene.hero.x + GameCanvas.random(-50, 50);
                                distY = GameScene.hero.y + GameCanvas.random(-50, 50);
								int fromX = x + width / 2;
								int fromY = y;
								int toX = distX;
								int toY = distY;
								checkWalls = GameScene.hero.state == 3 || GameScene.hero.state == 12;
								shotCount = 0;
								bulletX = fromX;
								bulletY = fromY;
								// The bullet steps along whichever axis covers more distance, so
								// each step moves a full SHOT_INTERVAL and the other coordinate
								// follows the line.
								horizontal = Math.abs(fromX - toX) > Math.abs(fromY - toY);
								//沿直线逐步推进子弹，遇墙或步数用尽时停在当前位置，否则落在目标点
								trace: {
									reachTarget: {
										if (horizontal) {
											if (fromX > toX) {
												do {
													if (bulletX <= toX) {
														break reachTarget;
													}
													shotCount++;
													bulletX -= SHOT_INTERVAL;
													// The slope is scaled by 1000 to keep its fraction
													// in integer maths; for example, from (0,0) to
													// (100,50) the slope is 500, so bulletX 10 gives
													// bulletY 500*10/1000 = 5.
													bulletY = (toY - fromY) * 1000 / (toX - fromX) * (bulletX - fromX) / 1000 + fromY;
													// An overshooting step snaps to the exact target.
													if (bulletX <= toX) {
														bulletX = toX;
														bulletY = toY;
													}
												} while ((!checkWalls || !TileMap.hitTestInView(bulletX, bulletY, 1, 1, 0)) && shotCount != MAX_SHOT_COUNT);
												// Leaving through break trace keeps the position
												// where a wall or the 16-step limit stopped the
												// bullet.
												break trace;
											}
											if (fromX < toX) {
												do {
													if (bulletX >= toX) {
														break reachTarget;
													}
													shotCount++;
													bulletX += SHOT_INTERVAL;
													bulletY = (toY - fromY) * 1000 / (toX - fromX) * (bulletX - fromX) / 1000 + fromY;
													if (bulletX >= toX) {
														bulletX = toX;
														bulletY = toY;
													}
												} while ((!checkWalls || !TileMap.hitTestInView(bulletX, bulletY, 1, 1, 0)) && shotCount != MAX_SHOT_COUNT);
												break trace;
											}
										} else {
											if (fromY > toY) {
												do {
													if (bulletY <= toY) {
														break reachTarget;
													}
													shotCount++;
													bulletY -= SHOT_INTERVAL;
													bulletX = (bulletY - fromY) * (toX - fromX) * 1000 / (toY - fromY) / 1000 + fromX;
													if (bulletY <= toY) {
														bulletX = toX;
														bulletY = toY;
													}
												} while ((!checkWalls || !TileMap.hitTestInView(bulletX, bulletY, 1, 1, 0)) && shotCount != MAX_SHOT_COUNT);
												break trace;
											}
											if (fromY < toY) {
												do {
													if (bulletY >= toY) {
														break reachTarget;
													}
													shotCount++;
													bulletY += SHOT_INTERVAL;
													bulletX = (bulletY - fromY) * (toX - fromX) * 1000 / (toY - fromY) / 1000 + fromX;
													if (bulletY >= toY) {
														bulletX = toX;
														bulletY = toY;
													}
												} while ((!checkWalls || !TileMap.hitTestInView(bulletX, bulletY, 1, 1, 0)) && shotCount != MAX_SHOT_COUNT);
												break trace;
											}
										}
									}
									// Reached when the bullet already stood at or past the target,
									// including when start and target match on the stepping axis,
									// so the shot lands on the target.
									bulletX = toX;
									bulletY = toY;
								}
								GameScene.activateBullet(bulletX, bulletY);
								//判断主角是否有效地被子弹碰撞
								if (GameScene.hero.hitTest(1, bulletX, bulletY, 1, 1)) {
									//处理主角受攻击的影响
									GameScene.hero.takeDamage(10);
								}
							}
							
  						} else {
	                        // When the hero is not below, only the fixed shot points from
	                        // ATTACK_OFFS, jittered by a few pixels, are shown, and no damage is
	                        // applied.
	                        animFrame = getAnimFrame();
	                        for (int j = 0; j < 2; j++) {
								distX = x + ATTACK_OFFS[animFrame][frame][0 + (j << 1)] + GameCanvas.random(-5, 5);
								distY = y + ATTACK_OFFS[animFrame][frame][1 + (j << 1)] + GameCanvas.random(-5, 5);
								GameScene.activateBullet(distX, distY);
	                        }
  						}
					} else {
                        // States 8 and above use the same shot points, but each point is passed to
                        // every sprite's tryAttackAt.
                        animFrame = getAnimFrame();
                        for (int j = 0; j < 2; j++) {
							distX = x + ATTACK_OFFS[animFrame][frame][0 + (j << 1)] + GameCanvas.random(-5, 5);
							distY = y + ATTACK_OFFS[animFrame][frame][1 + (j << 1)] + GameCanvas.random(-5, 5);
							GameScene.activateBullet(distX, distY);
							for (int i = 0; i < GameScene.spriteCount; i++) {
								GameScene.sprites[i].tryAttackAt(distX, distY, false);
							}
                        }
					}
				}
				
				// frame cycles 0 to 3 and selects the column of ATTACK_OFFS.
				frame++;
				
				if (frame == 4) {
					frame = 0;
				}
				 
				break;
				
			case 5:
				//判断是否处于显示区域中
				if (!TileMap.isVisible(x, y - height, width, height))
					return;
				
				paintRelative(g, false);
				
				// State 6 is the resting end state: the monster is drawn with no further logic.
				if (state == 6)
					return;
				
				if (state == 4) {
					if (done) {
						// After the state 4 animation, the direction comes from
						// GameScene.oppositeDirection, and the idle count restarts with a fresh
						// shared limit.
						setState(GameScene.oppositeDirection(x, y));
						idleTime = 0;
						MAX_IDLE_TIME = GameCanvas.random(10, 20);
					}
					return;
				}
				 
				if (state == 5) {
					if (done) {
						setState(6);
					}
					return;
				}
				
				idleTime++;
				// At or past the limit: another monster may lower the shared limit below idleTime.
				if (idleTime >= MAX_IDLE_TIME) {
					setState(4);
				}
				break;
				
			case 6:
				paintRelative(g, false);

				// Type 6 is always drawn but moves and deals damage only while the static active
				// flag is set.
				if (!active)
					return;
				
				// Any sprite whose 30x30 area above its position overlaps this monster's box set 0
				// takes 100 damage.
				boxCount = getBoxCount(0);
				if (boxCount != 0) {
					getBox(0, 0, box);
					//碰撞框
					for (int i = 0; i < GameScene.spriteCount; i++) {
						if (GameCanvas.rectsOverlap(box[0], box[1], box[2], box[3], GameScene.sprites[i].x - 15, GameScene.sprites[i].y - 30, 30, 30)) { 
							GameScene.sprites[i].takeDamage(100);
						}
					}
				}
				
				// States 0 to 3 move up, down, left and right at minSpeed; states 8 to 11 are the
				// same directions at maxSpeed, chosen while the hero is ahead within 30 px of the
				// line of travel. A wall hit snaps the monster beside the wall and enters a turn
				// state from 4 to 7. During a turn it does not move.
				switch (state) {
				  case 0:
				  case 8:	
					  if (GameScene.hero.y < y) {
						  if (GameScene.hero.x > x - 30 && GameScene.hero.x < x + 30) {
							  speed = maxSpeed;
							  setState(8);
						  }
					  } else {
						  if (speed == maxSpeed) {
							  speed = minSpeed;
							  setState(0);
						  }
					  }
					  
					  if (boxCount != 0) {
						  if (TileMap.hitTestShape(box[0], box[1], box[2], box[3], 0)) {
							  // The monster is placed one pixel past the wall's bottom edge, with
							  // the 32 px offset between box and position; for example, a wall
							  // bottom at 200 gives y = 233.
							  y = TileMap.hitY + TileMap.hitH + 32 + 1;
							  setState(4);
						  } else {
							  y -= speed;
						  }
					  }

					  break;
					  
				  case 1:
				  case 9:
					  if (GameScene.hero.y > y) {
						  if (GameScene.hero.x > x - 30 && GameScene.hero.x < x + 30) {
							  speed = maxSpeed;
							  setState(9);
						  }		
					  } else {
						  if (speed == maxSpeed) {
							  speed = minSpeed;
							  setState(1);
						  }
					  }
					  if (boxCount != 0) {
						  if (TileMap.hitTestShape(box[0], box[1], box[2], box[3], 0)) {
							  y = TileMap.hitY - box[3] + 32 - 1;
							  setState(5);
						  } else {
							  y += speed;
						  }
					  }
					  break;
					  
				  case 2:
				  case 10:
					  if (GameScene.hero.x < x) {
						  if (GameScene.hero.y > y - 30 && GameScene.hero.y < y + 30) {
							  speed = maxSpeed;
							  setState(10);
						  }
					  } else {
						  if (speed == maxSpeed) {
							  speed = minSpeed;
							  setState(2);
						  }
					  }

					  if (boxCount != 0) {
						  if (TileMap.hitTestShape(box[0], box[1], box[2], box[3], 0)) {
							  x = TileMap.hitX + TileMap.hitW + 32 + 1;
							  setState(6);  
						  } else {
							  x -= speed;
						  }
					  }
					  break;
					  
				  case 3:
				  case 11:
					  if (GameScene.hero.x > x) {
						  if (GameScene.hero.y > y - 30 && GameScene.hero.y < y + 30) {
							  speed = maxSpeed;
							  setState(11);
						  }
					  } else {
						  if (speed == maxSpeed) {
							  speed = minSpeed;
							  setState(3);
						  }
					  }

					  if (boxCount != 0) {
						  if (TileMap.hitTestShape(box[0], box[1], box[2], box[3], 0)) {
							  x = TileMap.hitX - box[2] - 1 + 32;
							  setState(7);
						  } else {
							  x += speed;
						  }
					  }
					  break; 
				}
				
				// Each finished turn picks the next direction: up turns to left, left to down,
				// down to right and right to up.
				if (state > 3 && state < 8 && done) {
					if (state == 4) {
						setState(2);
					} else if (state == 5) {
						setState(3);
					} else if (state == 6) {
						setState(1);
					} else if (state == 7) {
						setState(0);
					}
					return;
				}
				break;
				
			case 7:
				// Once activated, it keeps running even off screen so its explosion can finish.
				if (!TileMap.isVisible(x - width / 2, y - height, width, height) && !activated)
					return;
				
				// After the explosion, subSprite is null, so activating it again only draws the
				// base sprite.
				if (activated && subSprite != null) {
					subSprite.paintRelative(g, false);

					if (!GameScene.hiddenTurrets.isEmpty()) {
						// Scans backwards over the shared list and skips itself. While in state 0,
						// its explosion activates every inactive entry whose 20x30 spot it
						// touches, which spreads the chain to other entries.
						for (int i = GameScene.hiddenTurrets.size() - 1; i >= 0; i--) {
							monster = (Monster) GameScene.hiddenTurrets.elementAt(i);
							if (monster == this) {
								continue;
							}
							/* Touch other turrets */
							if (!monster.activated && state == 0 && subSprite.hitTest(0, monster.x, monster.y - 30, 20, 30)) {
								monster.activated = true;
							}
						}
					}

					for (int i = 0; i < GameScene.spriteCount; i++) {
						if (subSprite.hitTest(0, GameScene.sprites[i].x - 15, GameScene.sprites[i].y - 30, 30, 30)) {
 							GameScene.sprites[i].takeDamage(100);
						}
					}
					
					if (subSprite.done) {
						// Clearing subSprite and activated ends the explosion branch for good; the
						// state 1 animation then runs.
						subSprite = null;
						setState(1);
						activated = false;
						GameScene.activateHole(x + width / 2, y);
					}
				} else
					paintRelative(g, false);
				
				if (state == 1 && done) {
					finished = true;
					// When finished, it removes itself from hiddenTurrets so other entries no
					// longer scan it.
					GameScene.hiddenTurrets.removeElement(this);
					return;
				}
				break;
				
			case 8:
				//如果obstacle不能进行展示，则返回
				if (!TileMap.isVisible(x - width / 2, y - height, width, height))
					return;
				paintRelative(g, false);
				
				// Type 8 explodes only in state 1, and it becomes finished and leaves a hole when
				// the explosion animation ends.
				if (state == 1) {
					subSprite.paintRelative(g, false);
					if (subSprite.done) {
						finished = true;
						GameScene.activateHole(x + width / 2, y);
					}
				}
				break;
		}
	}
}
