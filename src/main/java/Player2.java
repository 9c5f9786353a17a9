/**
 * Drives one actor whose state field picks a mode: STATE_IDLE and STATE_HURT are steered by the
 * key handlers, while the other modes run computer-controlled behaviour with their own sprite sets
 * and frame tables. On each tick, update dispatches on state to an update method. That method
 * copies requestedState into action, counts down hitCooldown and runs a per-action switch. The
 * switch steps extraCounter through a frame sequence and moves the actor through moveBy, pushMove
 * or moveHorizontally against the TileMap held in game.camera. setState only queues the next
 * action, and render then draws frameIndex at the drawX/drawY that update prepared.
 */
public final class Player2 extends Actor {

    public static final byte waveLimitStep = 6;

    /** Y偏移量 (Y-axis offset) */
    public static byte yOffset = 8;

    /** 游戏画布引用 (Game canvas reference) */
    public static CombatScreen game;
    
    // -------------------- 角色模式常量 --------------------
    public static final byte STATE_IDLE     = 0;
    /**
     * These values are stored in state, which initAt or setStage set. STATE_IDLE and STATE_HURT
     * are the key-driven modes; the rest select computer-controlled behaviour in update and sprite
     * sets in render. STATE_DIE and STATE_FALL are also passed to setState as the action numbers 7
     * and 4, where only their numeric value matters.
     */
    public static final byte STATE_WALK     = 1;
    public static final byte STATE_RUN      = 2;
    public static final byte STATE_JUMP_UP  = 3;
    public static final byte STATE_FALL     = 4;
    public static final byte STATE_HURT     = 5;
    public static final byte STATE_ATTACK   = 6;
    public static final byte STATE_DIE      = 7;
    public static final byte STATE_WIN      = 8;
    
    /**
     * 输入锁定标志
     */
    static boolean inputLocked;

    /** 射击模式 (0-3) */
    static int attackPhase;

    static final byte MOVE_NONE  = 0;
    static final byte MOVE_UP    = 1;
    static final byte MOVE_DOWN  = 2;
    static final byte MOVE_SIDE  = 3;

    // -------------------- 动作 (Actions) --------------------
    int idleTimer;
    /**
     * Index of the frame to draw. In STATE_IDLE and STATE_HURT, the ranges below 100, 100 to 199,
     * and 200 and above pick three sprite sets in render, and loadTryTable folds each into one row
     * of its table. The other modes use the value directly as a row and frame number.
     */
    int frameIndex;
    /**
     * Frame list of the current action, rebuilt by the action's case on every tick and indexed by
     * extraCounter.
     */
    int[] frameSequence;
    /**
     * Thresholds of the three frame ranges in the player modes: a frameIndex of 205 is past both
     * and draws frame 5 of the third set.
     */
    final int ANIM_BASE = 100;
    final int ANIM_BASE_ALT = 200;

    /**
     * Per-frame table last built by loadFrameData. Column 0 is the horizontal offset used when
     * facing right and column 1 the one used when facing left; loadTryTable also reads column 3
     * into frameExtra.
     */
    byte[][] tileTable;

    /**
     * Used only by action 44: queuedCount is the counter value that ends it, and
     * pendingDx/pendingDy are added to the position on each tick after the first.
     */
    int queuedCount;
    int pendingDx;
    int pendingDy;

    /** 网格尺寸 */
    int tileSize;
    /**
     * Reset by setState and increased each tick in some standing and walking actions. reactTo,
     * interactWith and collideWithEnemy compare it with 20 or 10 to time the next move.
     */
    int actionCount;
    /**
     * Cleared by every setState call.
     */
    boolean jumping;
    /** 下落计时 */
    int stateTicks;
    boolean freezeFlag;
    /**
     * Per-tick position or draw offsets of the current action, indexed by extraCounter.
     * updatePlayerState and resetOffsets set both to null at the start of their tick.
     */
    byte[] offsetXTable;
    byte[] offsetYTable;

    /** 攀爬时的纵向速度 */
    public byte climbSpeed;
    /**
     * Set on each fire press in onKeyPressed and cleared by resetInput on key release.
     */
    public boolean fireRequested;
    /**
     * Raised by onHit; checkStartInput lowers it when the fire key is held while standing.
     */
    boolean dashPending;
    int auxCounter;

    /** Action that setState asks for; the next update copies it into action. */
    byte requestedState;
    /** Ticks into the current action; the per-frame tables are indexed by it. */
    int extraCounter;
    /**
     * Ticks of invulnerability left. spendEnergy and drainEnergy set it to 15 and ignore damage
     * until the update methods have counted it back to 0. While it is above 0, render shows the
     * energy bar in every mode except STATE_IDLE.
     */
    int hitCooldown;
    /**
     * Full energy, and the divisor of the bar width in drawCostBar.
     */
    int maxEnergy;
    /**
     * Chooses the leading edge for collision probes, the sign of every horizontal step and the
     * mirror flag passed to SpriteDrawer.
     */
    boolean facingLeft;
    /**
     * Pixels per walking tick in the computer-controlled modes: initAt sets 4, or 8 for mode 6.
     */
    byte moveStep;
    /** Draw position: the frame offsets set in update, plus the world position. */
    int drawX;
    int drawY;
    /** Frame geometry read from the frame tables. */
    int frameOffX;
    int frameOffY;
    /**
     * Column 3 of the player table; only loadTryTable sets it.
     */
    int frameExtra;
    /** Extra width of the attack box beyond offsetY. */
    int attackExtent;
    int attackMargin;

    /**
     * A 16 px tile size feeds all the snapping arithmetic. The canvas goes into the static game
     * field, so every instance uses the canvas given to the most recently constructed one.
     */
    public Player2(CombatScreen canvas) {
        this.tileSize = 16;
        this.game = canvas;
    }
    
    /** 按关卡设置出生位置并初始化属性 */
    public void setStage(int stage) {
    	// Resets to standing before the stage switch: action 8 (STATE_WIN's value), also queued so
    	// no change is pending. It also sets damage 5, no invulnerability, no fall ticks and the
    	// player mode STATE_IDLE. The stage switch may then override the position, and sometimes
    	// the mode or action.
    	yOffset=8;
    	action = STATE_WIN;
        requestedState = STATE_WIN;
        damage = 5;
        hitCooldown = 0;
        stateTicks = 0;
        this.state = STATE_IDLE;

        // Each stage has a fixed spawn point. Stage 7 starts in STATE_HURT already running (21),
        // stage 9 starts with the appear animation 41, and stages 3 to 6 draw with no Y offset. An
        // unlisted stage keeps the previous position.
        switch (stage) {
            case 0: this.posX = -10; this.posY = 463; break;
            case 1: this.posX = -10; this.posY = 500; break;
            case 2: this.posX = 23; this.posY = 687; break;
            case 3:case 4:case 5:case 6:
            	yOffset=0;
            	this.posX = -10; this.posY = 287; break;
            case 7: this.posX = 20; this.posY = 245; this.state = STATE_HURT; action=21; requestedState=21; break;
            case 8: this.posX = 20; this.posY = 191; break;
            case 9: this.posX = 88; this.posY = 736; action=41; requestedState=41; break;
            case 10: this.posX = 374; this.posY = 464; break;
            case 11: this.posX = 824; this.posY = 528; break;
            case 12: this.posX = 44; this.posY = 144; break;
            case 13: case 18: this.posX = 100; this.posY = 272; break;  
            case 14: this.posX = 72; this.posY = 176; break; 
            case 15: this.posX = 72; this.posY = 208; break; 
            case 16: this.posX = 2006; this.posY = 240; break; 
            case 17: this.posX = 58; this.posY = 336; break;
            default: break;
        }
        // Sets a fixed 18 by 40 box for the camera snap below, which aims at posX + offsetY / 2.
        // loadFrameData replaces both values at the next moveBy or render.
        this.offsetY = 18;
        this.height = 40;
        maxEnergy = 33;
        // Energy starts full at 33.
        energy = this.maxEnergy;
        
        facingLeft = false;

        // 对齐相机
        this.game.camera.snapCamera(this.posX + (this.offsetY / 2), this.posY, this.facingLeft);

        // updatePlayerState also sets this back to 100 on every tick.
        this.idleTimer = 100;
    }

    /**
     * Called when a downward move meets ground. Only the falling actions 15 and 6 react. In the
     * player mode it hands over to checkIdleTimeout to judge the fall; any other mode returns to
     * running (21). Other actions land without a state change.
     */
    private void recoverFromBlock(){
        boolean guard = (this.action == 15) || (this.action == 6);
        if(guard){
            if(this.state == STATE_IDLE){
                checkIdleTimeout();
            }else{
                setState((byte)21);
            }
        }
    }


    /**
     * 落地判定：下落时间过长则能量清零
     */
    public void checkIdleTimeout() {
        // The fall-tick limit is 35 when game.state is above 6 and 25 otherwise. For example, 30
        // ticks of action 15 set energy to 0 at game.state 3, but at game.state 7 they only start
        // the landing action 29. stateTicks is cleared in both cases, so the next fall counts from
        // zero.
        if (this.stateTicks > (this.game.state > 6 ? 35 : 25)) {
            this.energy = 0;
        } else {
            setState((byte) 29);
        }
        this.stateTicks = 0;
    }

    /**
     * 移动
     * (Apply a movement delta and resolve collisions)
     */
    public void moveBy(int dx, int dy) {
        // 1. 初始化与环境检查
        TileMap map = this.game.camera;
        // Loaded first so offsetY, used as the box width, and height match the current frame
        // before any probe. This runs even in scenes 21 and 22, where the move then does nothing.
        this.loadFrameData(this.frameIndex);

        // scene 22 and 21 turn off collision movement. Code running in those states moves
        // posX/posY directly instead.
        if(GameCanvas.scene == 22){
            return;
        }
        if(GameCanvas.scene == 21){
            return;
        }

        // 2. 前方探测点
        int probeX;
        // probeX is the leading-edge probe. Moving left it is the left edge plus dx; moving right it
        // is posX + offsetY - 1 plus dx. For example posX 100, offsetY 21 and dx 4 probe at x 124.
        if (dx < 0) {
            probeX = dx;
        } else if (dx == 0) {
            // With no horizontal motion, the probe sits on the edge being faced, so a standing
            // actor is still pushed out of a wall on that side.
            if (this.facingLeft) {
                probeX = 0;
            } else {
                probeX = this.offsetY - 1;
            }
        } else {
            probeX = dx + this.offsetY - 1;
        }

        // 3. 攀爬状态
        if(this.action == 20 || this.action == 34){
            // Climbing (20 or 34) checks the ladder at the head, 45 px above the next feet
            // position. If it ends there, the actor is lifted onto the top by snapping to that
            // tile row plus 38, and starts action 30 with frame 107. If the ladder ends under the
            // feet, they are snapped one pixel above that tile and the actor stands (8). Climbing
            // never reaches the wall or ground code below.
            if (!map.isClimbable(this.posX+this.offsetY/2, this.posY+dy-45)) {
                this.posY=(short)(((this.posY+dy-45)/TileMap.tileWidth)*TileMap.tileWidth+38);
                setState((byte)30);
                this.frameIndex=107;
            }else if(!map.isClimbable(this.posX+this.offsetY/2, this.posY+dy)){
                this.posY=(short)(((this.posY+dy)/tileSize)*tileSize-1);
                setState((byte)8);
            }else{this.posY+=dy;}
            return;
        }
        // 4. 前方墙壁阻挡逻辑
        if (map.canStandAt(this.posX + probeX, this.posY)
                && map.canStandAt(this.posX + probeX, this.posY - this.height / 4)
                && map.canStandAt(this.posX + probeX, this.posY - 3 * this.height / 4)
                && map.canStandAt(this.posX + probeX, this.posY - this.height)) {
            // Reached only when canStandAt accepts the leading edge at the feet, a quarter, three
            // quarters and full height; otherwise posX is snapped flush to the blocking tile.
            this.posX += dx;
        } else {
            // 贴到格子边缘
            if (dx < 0 || (dx == 0 && this.facingLeft)) {
                // Moving left, the left edge goes to the right side of the blocking tile: posX 100
                // and dx -4 probe x 96 in tile 6, giving posX 96 + 16 = 112.
                this.posX = (short) (((this.posX+probeX) / tileSize) * tileSize + tileSize);
            } else {
                // Moving right, the right edge stops just before the blocking tile: probe x 124
                // lies in tile 7, so posX becomes 112 - 21 = 91 and the right edge 111.
                this.posX = (short) (((this.posX+probeX) / tileSize) * tileSize - this.offsetY);
            }
        }

        // 5. 垂直 (Y) 运动逻辑
        if (dy >= 0) {
            //向下
            boolean isGround = map.isClear(this.posX, this.posY + dy);
            // Both bottom corners are tested. Only when isClear holds under both does the actor
            // descend, so one foot on ground is enough to stand.
            boolean isGroundRight = map.isClear(this.posX + this.offsetY - 1, this.posY + dy);

            if (isGround && isGroundRight) {
                // 落在移动平台上
                if(this.game.camera.hitPlatform(this.posX+this.game.camera.landDx, this.posY+dy+this.game.camera.landDy, this.offsetY, this.height)){
                    this.posY = this.game.camera.landY;
                    this.posX = this.posX+this.game.camera.landDx;
                    recoverFromBlock();
                }else{
                    this.posY += dy; // 正常下降
                    // 如果正在下落、跳跃或受击，不切换
                    boolean isStable = (this.action == 15 || this.action == 6 || this.action == 7||
                            this.requestedState == 26);
                    // Actions 15, 6 and 7, or a pending hang (26), keep their animation while
                    // descending. Any other action becomes the fall 15, so standing on nothing
                    // starts a fall.
                    if (!isStable) {
                        setState((byte) 15);
                    }
                }
            } else {
                // 落地
                recoverFromBlock();
                // Feet go one pixel above the tile reached: posY 100 and dy 10 reach y 110 in tile
                // 6, so posY becomes 96 - 1 = 95.
                this.posY = (short) (((this.posY + dy) / tileSize) * tileSize - 1);
            }
        } else if (dy < 0) {
            // Moving up, both top corners at the new head height must pass canMoveTo. Otherwise
            // the head is put against the underside of the ceiling tile and the actor falls (15).
            // With posY 200, dy -10 and height 51, the head reaches y 139 in tile 8, so posY
            // becomes 128 + 16 + 51 = 195.
            boolean isCeiling=(map.canMoveTo(this.posX, this.posY + dy - this.height) &&
                    map.canMoveTo(this.posX + this.offsetY - 1, this.posY + dy - this.height));
            if (isCeiling) {
                this.posY += dy;
            } else {
                this.posY = (short) (((this.posY + dy - this.height) / tileSize) * tileSize + tileSize + this.height);
                setState((byte) 15);
            }
        }

        // 6. 抓住边缘
        if (this.facingLeft) {
            // Ledge grab, facing left and only while jumping or falling (5, 6, 15). A trigger tile
            // 10 px past the left edge and 38 px above the feet makes the actor hang (26). The
            // feet go to that tile row's top plus height, and the left edge one pixel past the
            // tile's right side.
            if (map.isTrigger(this.posX-10, this.posY - 38) &&
                    (this.action == 5 || this.action == 6 || this.action == 15)) {
                this.posY = (short) ((((this.posY - 38) / TileMap.tileHeight) * TileMap.tileHeight) + this.height);
                setState((byte) 26);
                this.posX = (short) ((((this.posX-10) / TileMap.tileWidth) * TileMap.tileWidth) + TileMap.tileWidth + 1);
            }
        } else {
        	// Facing right, the sensing point is 10 px past the right edge before game.state 9,
        	// and 10 px past posX from then on. In the later case, the hang position is also set
        	// one tile further back.
        	int sense=this.game.state<9 ? this.posX + this.offsetY + 10:this.posX + 10;
            if (map.isTrigger(sense, this.posY - 38) &&
                    (this.action == 5 || this.action == 6 || this.action == 15)) {
                setState((byte) 26);
                this.posX = (short) ((((sense) / TileMap.tileWidth) * TileMap.tileWidth) - this.offsetY - 1-(this.game.state<9 ? 0:TileMap.tileWidth));
                this.posY = (short) ((((this.posY - 38) / TileMap.tileHeight) * TileMap.tileHeight) + this.height);
            }
        }

        if (this.action != 21 && this.action == 8) {
        }

        // 7. 限制在地图范围内
        if (GameCanvas.scene == 7) {
            // Only scene 7 clamps to the map: x runs from 0 to the map width in pixels minus the
            // box width, and y is kept at 0 or above.
            this.posX = (short) Math.max(0, this.posX);
            this.posX = (short) Math.min(this.posX, TileMap.mapDims[0] * tileSize - this.offsetY);
            this.posY = (short) Math.max(0, this.posY);
        }
    }

    /** 
     * 移动（前方撞墙时进入状态48）
     * */
    public void pushMove(int dx, int dy) {
        // 1. 初始化与环境检查
        TileMap map = this.game.camera;

        // 更新帧属性
        this.loadFrameData(this.frameIndex);

        // 2. 前方探测点
        int probeX = dx + (this.facingLeft ? 0 : this.offsetY - 1 + 10);

        // 前方墙壁阻挡逻辑
        if (!map.isWall(this.posX + probeX, this.posY) || this.action == 48) {
            // Unlike moveBy, the right-facing probe sits 10 px beyond the right edge, and a wall
            // found there by isWall snaps the actor flush and starts the climb-over 48. Action 48
            // skips the wall test so its own pushes can carry the actor over, though canStandAt
            // can still hold it back.
            if (map.canStandAt(this.posX + probeX, this.posY)) {
                this.posX += dx;
            }
        } else {
            // 贴到格子边缘
            if (this.facingLeft) {
                this.posX = (short) (((this.posX+probeX) / tileSize) * tileSize + tileSize);
            } else {
                // Facing right, the snap adds the 10 px probe offset back: with offsetY 21, a
                // probe x of 124 gives 112 - 21 + 10 = 101.
                this.posX = (short) (((this.posX+probeX) / tileSize) * tileSize -this.offsetY+ 10);
            }
            setState((byte) 48);
        }

        // 3. 垂直 (Y) 运动逻辑
        if (dy >= 0) {
            //向下
            boolean isGround = map.isClear(this.posX, this.posY + dy);
            // Falling works as in moveBy but without the platform test. Any action other than 15,
            // 6, 7 or 48 becomes the arc 6 once the ground is gone.
            boolean isGroundRight = map.isClear(this.posX + this.offsetY - 1, this.posY + dy);

            if (isGround && isGroundRight) {
                this.posY += dy;
                boolean isSafe = (this.action == 15 || this.action == 6 || this.action == 7 ||
                        this.action == 48);
                if (!isSafe) {
                    setState((byte) 6);
                }
            } else {
                // On landing, recoverFromBlock sends STATE_HURT actions 6 and 15 to running (21),
                // and the feet are set one pixel above the tile.
                recoverFromBlock();
                this.posY = (short) (((this.posY + dy) / tileSize) * tileSize - 1);
            }
        } else if (dy < 0) {
            // Upward pushes are applied with no ceiling test.
            this.posY += dy;
        }
    }

    /**
     * 绘制角色；受击冷却中显示能量条
     */
    public void render() {
    		// Loads the current mode's frame table so frameOffX/frameOffY and the box match
    		// frameIndex before drawing.
    		this.loadFrameData(this.frameIndex);
    		
    		// While invulnerable after a hit, every mode except STATE_IDLE shows its energy bar at
    		// 200, 280 from the camera origin.
    		if(this.hitCooldown>0&&this.state!=STATE_IDLE) {
    			drawCostBar(TileMap.cameraX+240-40, TileMap.cameraY+320-40);
    		}
    		
        	// In STATE_IDLE and STATE_HURT, drawX/drawY already hold the final position from
        	// update. The other cases add posX/posY and the frame offset here, so render relies on
        	// an update having reset drawX/drawY since the last draw.
        	switch (this.state) {
            case STATE_IDLE:
            case STATE_HURT:
            	// Action 46 draws nothing, just as update skips it in STATE_IDLE.
            	if(this.action==46) {return;}
            	// Frames below 100 come from the first set; the other two ranges subtract their
            	// base, so frame 139 is frame 39 of role2Frames.
            	if (this.frameIndex < ANIM_BASE) {
                    SpriteDrawer.drawFrames((byte) 80, this.drawX, this.drawY, this.facingLeft, 
                    		CombatScreen.roleClips, CombatScreen.roleFrames[this.frameIndex],
                    		this.frameIndex, 20);
                } else if (this.frameIndex < ANIM_BASE_ALT) {
                    SpriteDrawer.drawFrames((byte) 81, this.drawX, this.drawY, this.facingLeft,
                    		CombatScreen.role2Clips, CombatScreen.role2Frames[this.frameIndex - ANIM_BASE],
                    		this.frameIndex - ANIM_BASE, 20);
                } else {
                    SpriteDrawer.drawFrames((byte) 82, this.drawX, this.drawY, this.facingLeft,
                    		CombatScreen.role3Clips, CombatScreen.role3Frames[this.frameIndex - ANIM_BASE_ALT],
                    		this.frameIndex - ANIM_BASE_ALT, 20);
                }
                break;
                
            case STATE_WALK:
                // Facing left, the offset comes from column 1 (frameOffY), and facing right from
                // column 0. The enemy sprite sets are drawn with the mirror flag inverted.
                this.drawX += this.posX + (this.facingLeft ? -this.frameOffY : -this.frameOffX);
	            this.drawY += this.posY + yOffset;
	            // The death sequences end in action 47, so a finished actor is no longer drawn.
	            if(this.action==47) {return;}
                SpriteDrawer.drawFrames((byte) 38, this.drawX, this.drawY, !this.facingLeft,
                		CombatScreen.enemy0Clips, CombatScreen.enemy0Frames[this.frameIndex],
                		this.frameIndex, 20);
            break;
            
            case STATE_RUN:
            case STATE_DIE:
	            this.drawX += this.posX + (this.facingLeft ? -this.frameOffY : -this.frameOffX);
	            // This sprite set sits 2 px lower in y than the walking set.
	            this.drawY += this.posY + yOffset-2;
	            if(this.action==47) {return;}
	            SpriteDrawer.drawFrames((byte) 40, this.drawX, this.drawY, !this.facingLeft,
	            		CombatScreen.enemy1Clips, CombatScreen.enemy1Frames[this.frameIndex],
	            		this.frameIndex, 20);
            break;
            
            case STATE_JUMP_UP:
            	this.drawX += this.posX + (this.facingLeft ? -this.frameOffY : -this.frameOffX);
	            this.drawY += this.posY + yOffset;
	            if(this.action==47) {return;}
	            SpriteDrawer.drawFrames((byte) 39, this.drawX, this.drawY, !this.facingLeft,
	            		CombatScreen.enemy0Clips, CombatScreen.enemy0Frames[this.frameIndex],
	            		this.frameIndex, 20);
            	break;
            	
            case STATE_FALL:
	            this.drawX += this.posX + (this.facingLeft ? -this.frameOffY : -this.frameOffX);
	            this.drawY += this.posY + yOffset-2;
	            if(this.action==47) {return;}
	            
	            SpriteDrawer.drawFrames((byte) 41, this.drawX, this.drawY, !this.facingLeft,
	            		CombatScreen.enemy1Clips, CombatScreen.enemy1Frames[this.frameIndex],
	            		this.frameIndex, 20);
                break;
                
            case STATE_ATTACK:
            	// STATE_ATTACK zeroes drawX/drawY before adding the position and draws 5 px lower
            	// in y.
            	this.drawX=0;
            	this.drawY=0;
	            this.drawX += this.posX + (this.facingLeft ? -this.frameOffY : -this.frameOffX);
	            this.drawY += this.posY + yOffset-5;
	            if(this.action==47) {return;}
	            SpriteDrawer.drawFrames((byte) 13, this.drawX, this.drawY, !this.facingLeft, 
	            		CombatScreen.boss2Clips, CombatScreen.boss2Frames[this.frameIndex],
	            		this.frameIndex, 20);
                break;

            case STATE_WIN:
            	this.drawX += this.posX + (this.facingLeft ? -this.frameOffY : -this.frameOffX);
	            this.drawY += this.posY + yOffset;
	            if(this.action==47) {return;}
	            SpriteDrawer.drawFrames((byte) 99, this.drawX, this.drawY, !this.facingLeft, 
	            		CombatScreen.enemy6Clips, CombatScreen.enemy6Frames[this.frameIndex],
	            		this.frameIndex, 20);
                break;

            default:
                break;
        }
        
        }

    /**
     * 每帧更新：按模式分派到对应的状态更新
     */
    public void update() {
        // Each mode has its own update method. STATE_IDLE and STATE_HURT also compute the final
        // draw position here, because their render case uses drawX/drawY unchanged.
        switch (this.state) {
            case STATE_IDLE:
                // Action 46 freezes the player: no input, movement, animation or draw position
                // update happens.
                if (this.action == 46) {
                    return;
                }
                this.updatePlayerState();
                this.loadFrameData(this.frameIndex);
                this.drawX += this.posX + (this.facingLeft ? -this.frameOffY : -this.frameOffX);
                this.drawY += this.posY + yOffset;
                break;
            case STATE_WALK:
            case STATE_JUMP_UP:
                this.updateLiveState();
                break;
            case STATE_RUN:
            case STATE_FALL:
                this.updateHitState();
                break;
            case STATE_HURT:
                // Outside scene 22 and unless already dying, STATE_HURT dies on zero energy or
                // when the feet pass 10 px above the map bottom; a map 30 tiles high gives posY
                // above 470. These checks run before updateAltPlayerState applies requestedState,
                // so the death action 7 starts on this same tick.
                if (GameCanvas.scene != 22 && this.action != 7) {
                    if (this.energy > 0) {
                        if (this.posY > TileMap.mapDims[1] * 16 - 10) {
                            this.energy = 0;
                            this.setState((byte) 7);
                        }
                    } else {
                        this.energy = 0;
                        this.setState((byte) 7);
                    }
                }
                this.updateAltPlayerState();
                this.loadFrameData(this.frameIndex);
                this.drawX += this.posX + (this.facingLeft ? -this.frameOffY : -this.frameOffX);
                this.drawY += this.posY + yOffset;
                break;
            case STATE_ATTACK:
                this.updateCharacterState();
                break;
            case STATE_DIE:
                this.updateDefeatState();
                break;
            case STATE_WIN:
                this.updateSpecialState();
                break;
            default:
                break;
        }
    }

    /**
     * STATE_HURT 模式下的玩家状态更新
     */
    public void updateAltPlayerState() {
        // As in every update method, a pending request replaces the action and restarts its
        // counter here; this is where setState's request takes effect.
        if (this.requestedState != this.action) {
            this.extraCounter = 0;
            this.action = this.requestedState;
        }
        this.drawX = 0;
        this.drawY = 0;
        // Counts down once per tick, whatever the action.
        if (this.hitCooldown > 0) {
            this.hitCooldown--;
        }
        switch (this.action) {
            case 5: {
                this.frameSequence = new int[]{139, 140, 140};
                this.frameIndex = this.frameSequence[this.extraCounter];
                byte[] offset = {-28, -28, -28};
                // Each jump tick pushes twice with half the rise, 5 px across and 14 px up each,
                // so every collision probe covers half the step. After three ticks the jump
                // becomes the fall arc 6.
                this.pushMove(this.facingLeft ? -5 : 5, offset[this.extraCounter] / 2);
                this.pushMove(this.facingLeft ? -5 : 5, offset[this.extraCounter] / 2);
                this.extraCounter++;
                if (this.extraCounter >= this.frameSequence.length) {
                    this.setState((byte) 6);
                }
                break;
            }
            case 6:
                // extraCounter keeps growing here and only picks one of three frames. The action
                // ends when pushMove lands, or in scene 22 on the third tick.
                if (this.extraCounter == 0) {
                    // Tick 0 shows frame 141 and moves 7 across and 7 down. Tick 1 shows frame 39
                    // and every later tick frame 40, each moving 10 down.
                    this.frameIndex = 141;
                    if (GameCanvas.scene != 22) {
                        this.pushMove(this.facingLeft ? -7 : 7, 7);
                    }
                } else if (this.extraCounter == 1) {
                    this.frameIndex = 39;
                    if (GameCanvas.scene != 22) {
                        this.pushMove(this.facingLeft ? -7 : 7, 10);
                    }
                } else {
                    this.frameIndex = 40;
                    if (GameCanvas.scene != 22) {
                        this.pushMove(this.facingLeft ? -7 : 7, 10);
                    }
                }
                if (GameCanvas.scene == 22) {
                    // Scene 22 uses no collision here: the actor drifts 10 px right and 9 px down
                    // per tick and starts running (21) on the third tick.
                    this.posX += 10;
                    this.posY += 9;
                    if (this.extraCounter == 2) {
                        this.setState((byte) 21);
                    }
                }
                // Counts ticks spent in the arc.
                this.stateTicks++;
                this.extraCounter++;
                break;
            case 7:
                // The death action leaves to scene 15 at once.
                GameCanvas.changeScene((byte) 15);
                break;
            case 8:
                this.frameSequence = new int[]{200, 200, 201, 201, 202, 202};
                // The modulo lets extraCounter keep rising while the six frames repeat; counter 7
                // gives index 1, frame 200.
                this.frameIndex = this.frameSequence[this.extraCounter % this.frameSequence.length];
                this.extraCounter++;
                break;
            case 15:
                this.frameIndex = 40;
                // Falls with a fixed push of 6 px in x and 10 px down per tick until pushMove
                // lands; stateTicks counts the fall.
                this.pushMove(6, 10);
                this.stateTicks++;
                break;
            case 21:
                this.frameSequence = new int[]{11, 11, 12, 12, 13, 13, 8, 8, 14, 14, 19, 19};
                // The +200 picks the third sprite set. The run pushes 10 px a tick and loops every
                // 12 ticks until another action is requested.
                this.frameIndex = this.frameSequence[this.extraCounter] + 200;
                this.pushMove(this.facingLeft ? -10 : 10, 10);
                this.extraCounter++;
                if (this.extraCounter >= this.frameSequence.length) {
                    this.extraCounter = 0;
                }
                break;
            case 29:
                this.frameSequence = new int[]{30, 31};
                this.frameIndex = this.frameSequence[this.extraCounter];
                // Uses moveBy rather than pushMove, so this landing follows moveBy's collision and
                // platform rules.
                this.moveBy(0, 5);
                this.extraCounter++;
                if (this.extraCounter >= this.frameSequence.length) {
                    this.setState((byte) 21);
                }
                break;
            case 32:
                this.frameSequence = new int[]{16, 16, 17, 17, 20, 20, 21, 21};
                if (this.extraCounter == 1) {
                    // One shot on the second tick, 42 px above the feet. It starts 22 px before
                    // the left edge or 19 px past the right edge, moves at speed 20 and goes into
                    // CombatScreen.playerShots.
                    this.game.addShot(this.posX + (this.facingLeft ? -22 : (this.offsetY + 19)), this.posY - 32 - 10,
                            86, this.facingLeft, (this.facingLeft ? -20 : 20),
                            12, 3, 0, 0, CombatScreen.playerShots);
                }
                this.frameIndex = this.frameSequence[this.extraCounter] + 200;
                this.pushMove(this.facingLeft ? -6 : 6, 10);
                this.extraCounter++;
                if (this.extraCounter >= this.frameSequence.length) {
                    this.setState((byte) 21);
                }
                break;
            case 48:
                this.frameSequence = new int[]{43, 44, 45, 46};
                this.frameIndex = this.frameSequence[this.extraCounter];
                // Climb-over: drawY takes the values 15, 0, -5 and -15 (table plus 15), and the
                // actor is pushed 0, then 20 px on each of the next three ticks, 60 px in all.
                // Action 48 skips pushMove's wall test, so the push is not snapped back. After
                // four ticks the actor runs again (21).
                this.offsetYTable = new byte[]{0, -15, -20, -30};
                this.offsetXTable = new byte[]{0, 20, 20, 20};
                this.drawY = this.offsetYTable[this.extraCounter] + 15;
                this.pushMove(this.facingLeft ? -this.offsetXTable[this.extraCounter] : (int) this.offsetXTable[this.extraCounter], 0);
                this.extraCounter++;
                if (this.extraCounter == this.frameSequence.length) {
                    this.setState((byte) 21);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 重置绘制偏移并同步状态
     */
    public void resetOffsets() {
        // Does the shared start-of-tick steps: clears the per-frame tables and draw offsets,
        // applies a pending setState request and counts down hitCooldown. The switch has no cases,
        // so no action runs.
        this.offsetXTable = null;
        this.offsetYTable = null;
        this.drawX=0;
        this.drawY=0;
        if (this.requestedState != this.action) {
            this.extraCounter = 0;
            this.action = this.requestedState;
        }
        if (this.hitCooldown > 0) {
            this.hitCooldown--;
        }
        switch(this.action) {
        default:
        	return;
        } 
    }

    /** 
     * STATE_WALK / STATE_JUMP_UP 模式的状态更新
     */
    public void updateLiveState() { 
        // Same start-of-tick steps as the other update methods.
        if (this.requestedState != this.action) {
            this.extraCounter = 0;
            this.action = this.requestedState;
        }

        this.drawX=0;
        this.drawY=0;
        if (this.hitCooldown > 0) {
            this.hitCooldown--;
        }
        // 死亡检查
        if(this.energy <= 0 && this.action != 47 && this.action != 7){
            this.energy = 0;
            this.setState((byte) STATE_DIE);
        }
        // The AI reacts to the player only in scene 7.
        if(GameCanvas.scene == 7) {
        	this.reactTo(this.game.player);
        }
        
        switch(this.action) {
            case 4:
            // Action 4 holds frame 12 without moving.
            this.frameIndex = 12;
            break;

            case 7:
            this.frameSequence = new int[]{
                    16,17,18,18,18,
            };
            // Death shows a hit effect at the head on the first tick, plays five frames, then
            // moves to 47, which render no longer draws.
            if (this.extraCounter == 0)
                CombatScreen.addEffect(this.posX+this.offsetY/2-11,this.posY+yOffset-this.height-5,
                        16, 0);
            this.frameIndex = this.frameSequence[this.extraCounter];
            this.extraCounter++;
            if (this.extraCounter == this.frameSequence.length)
                setState((byte)47);
            break;

            case 8:
            this.frameIndex = 8;
            // Standing: actionCount counts idle ticks, and reactTo starts walking once it passes
            // 20.
            this.actionCount++;
            this.extraCounter++;
            break;

            case 17:
            this.frameSequence = new int[]{
                    16,17,18,18,18,
            };
            this.frameIndex = this.frameSequence[this.extraCounter];
            this.extraCounter++;
            // A five-frame hit reaction, then back to walking.
            if (this.extraCounter == this.frameSequence.length)
                setState((byte)21);
            break;

            case 21:
            this.frameSequence = new int[]{
                    0,1,2,3,4,5,6
            };
            // In scene 21 the walk ignores collision and turnaround; moveHorizontally would
            // return early in that state anyway.
            if(GameCanvas.scene == 21){
                this.posX+=this.facingLeft?-moveStep:(int)moveStep;
            }else{
            	this.moveHorizontally(facingLeft ? -moveStep : (int)moveStep,5);
            }
            // Walk frames 0 to 6 loop. Turning at walls and ledges is left to moveHorizontally and
            // reactTo.
            this.frameIndex = this.frameSequence[this.extraCounter];
            this.extraCounter++;
            if (this.extraCounter >= this.frameSequence.length)
                this.extraCounter = 0;
            break;

            case 35:
            this.frameSequence = new int[]{
                    8,8,8,8,8,9,9,9,9,9,9,9,10,10,11,11
            };
            // frameIndex still holds the previous tick's frame here. So on even ticks, image 36 is
            // queued at the head unless the last frame shown was 10. After 16 ticks the actor
            // walks on.
            if(this.extraCounter%2==0&&this.frameIndex!=10){
                SpriteDrawer.queueImage(0, this.posX+this.offsetY/2, this.posY-this.height, 
	                36,(byte)0,21);
            }
            this.frameIndex = this.frameSequence[this.extraCounter];
            this.extraCounter++;
            if (this.extraCounter == this.frameSequence.length){
                setState((byte)21);
            }
            break;

            default:
            break;
        }
        
    }

    /**
     * STATE_DIE 模式的状态更新
     */
    public void updateDefeatState() {
            if (this.requestedState != this.action) {
                this.extraCounter = 0;
                this.action = this.requestedState;
            }
            this.drawX=0;
            this.drawY=0;
            if (this.hitCooldown > 0) {
                this.hitCooldown--;
            }
            // 死亡检查
            if(this.energy <= 0 && this.action != 47 && this.action != 7){
                this.energy = 0;
                this.setState((byte) STATE_DIE);
            }
            switch(this.action) {
                case 7:
                this.frameSequence = new int[]{
                        15,16,16,16,17
                };
                // 死亡动画的逐帧偏移
                this.offsetYTable = new byte[]{0, -8, -10, -8, 0};

                // Facing right, drawX steps to -40, and facing left to +40, so the body is thrown
                // backwards while drawY follows the hop table.
                if(!this.facingLeft){
                    this.offsetXTable = new byte[]{0, -10, -20, -30, -40};
                }else{
                    this.offsetXTable = new byte[]{0, 10, 20, 30, 40};
                }

                this.frameIndex = this.frameSequence[this.extraCounter];
                if (this.extraCounter == 0)
                    CombatScreen.addEffect(this.posX+this.offsetY/2-11,this.posY+yOffset-this.height-5,
                            16, 0);

                this.drawY=this.offsetYTable[this.extraCounter];
                this.drawX=this.offsetXTable[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter == this.frameSequence.length)
                    this.setState((byte)47);
                break;

                case 8:
                this.frameIndex = 8;
                this.actionCount++;
                this.extraCounter++;
                // Standing waits until SpriteDrawer.inView accepts the box, then starts the attack
                // 35. No AI method runs in this mode.
                if(SpriteDrawer.inView(this.posX, this.posY, this.offsetY, this.height, 
                		36))
                    this.setState((byte)35);
                break;

                case 35:
                this.frameSequence = new int[]{
                        8,8,8,8,8,8,8,8,9,9
                };
                if (this.extraCounter == 1) {
                    // A single shot on the second tick, at speed 14, into CombatScreen.enemyShots.
                    // After ten ticks the actor stands again with actionCount cleared.
                    this.game.addShot(this.posX + (this.facingLeft?-22:(this.offsetY+19)), this.posY-32-8-5+2, 
                            86, this.facingLeft, (this.facingLeft?-14:14), 
                            12, 3, 0, 8, CombatScreen.enemyShots);
                }
                this.frameIndex = this.frameSequence[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter == this.frameSequence.length) {
                    this.actionCount = 0;
                    this.setState((byte)8);
                }
                break;

                default:break;
            }
    }

    /**
     * STATE_ATTACK 模式的状态更新
     */
    public void updateCharacterState() {
            if (this.requestedState != this.action) {
                this.extraCounter = 0;
                this.action = this.requestedState;
            }
            this.drawX=0;
            this.drawY=0;
            if (this.hitCooldown > 0) {
                this.hitCooldown--;
            }
            // While CombatScreen.flags[0] is 0, this mode only counts down its cooldown: no death
            // check, AI or animation runs.
            if(CombatScreen.flags[0] == 0){return;}
            if((this.energy <= 0 ) && this.action != 47 && this.action != 7)
            {
                this.energy = 0;
                this.setState((byte) STATE_DIE);
            }
            // The AI reacts to game.player before the switch, and its setState calls take effect
            // on the next tick.
            interactWith(this.game.player);
            switch(this.action) {
                case 7:
                this.frameSequence = new int[]{
                        11,11,11,12,12
                };
                if (this.extraCounter == 0)
                    CombatScreen.addEffect(this.posX+this.offsetY/2-11,this.posY+yOffset-this.height-5,
                            16, 0);
                // On the fourth death tick, and only while flags[1] is 0, the stage changes to 8.
                // Setting flags[1] makes this happen once.
                if(this.extraCounter==3 && CombatScreen.flags[1]==0){
                    this.game.changeStage(8);
                    CombatScreen.flags[1] = 1;
                }

                this.frameIndex = this.frameSequence[this.extraCounter];
                // The dying actor slides 4 px a tick away from its facing direction.
                this.moveHorizontally(this.facingLeft?4:-4,5);

                this.extraCounter++;
                if (this.extraCounter == this.frameSequence.length)
                    this.setState((byte)47);
                break;

                case 8:
                this.frameIndex = 8;
                this.frameSequence = new int[]{
                        0,0,1,1};
                // Standing animates frames 0, 0, 1, 1 and attacks (35) after 30 ticks, unless
                // interactWith has requested another action first.
                this.frameIndex = this.frameSequence[this.extraCounter%this.frameSequence.length];
                this.actionCount++;
                this.extraCounter++;
                if (this.extraCounter == 30)
                {
                    this.setState((byte)35);
                }
                break;

                case 17:
                this.frameSequence = new int[]{
                		9,9,9,9};
                	this.frameIndex = this.frameSequence[this.extraCounter];
                // On the third tick the hit reaction requests the vanish 39. setState zeroes
                // extraCounter, so the counter is 1 after the increment below, and 39 replaces
                // this action on the next tick.
                if (this.extraCounter == 2)
                    this.setState((byte)39);
                this.extraCounter++;

                if (this.extraCounter == this.frameSequence.length) {
                	this.setState((byte)21);
                }
                break;

                case 21:
                    this.frameSequence = new int[]{
                    		2,3
                    };
                    this.moveHorizontally(facingLeft ? -moveStep : (int)moveStep,5);
                    this.frameIndex = this.frameSequence[this.extraCounter];
                    this.extraCounter++;
                    if (this.extraCounter >= this.frameSequence.length)
                        this.extraCounter = 0;
                break;
                
                case 32:
                this.frameSequence = new int[]{
                		10,15,16,17,17
                };
                // frameIndex still holds the frame shown on the previous tick, so this test looks
                // at the frame drawn before this one.
                if (this.frameIndex<=2){
                	SpriteDrawer.queueImage(0, this.posX+this.offsetY/2, this.posY-this.height, 
        	                36,(byte)0,21);
                }
                if (this.extraCounter == 3) 
                {
                    // On the fourth tick, an effect and one shot at speed 15 go out, the shot
                    // starting 5 px further out than its side offset, into enemyShots.
                    CombatScreen.addEffect(this.posX + (this.facingLeft?-42:(this.offsetY+19)), this.posY-32, 
                            14, this.facingLeft?1:0);
                	this.game.addShot((this.posX + (this.facingLeft?-22:(this.offsetY+19)))+5, this.posY-32, 
                            87, this.facingLeft, (this.facingLeft?-15:15), 
                            6, 6, 0, 5, CombatScreen.enemyShots);
                }
                this.frameIndex = this.frameSequence[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter >= this.frameSequence.length){
                	// nextInt()>>>1 is never negative, so the remainder is 0 to 99. Values 41 to
                	// 99 (59 of them) walk on, and 0 to 40 vanish (39).
                	if((CombatScreen.random.nextInt()>>>1)%100>40){
                    this.setState((byte)21);
                	}else{
                	this.setState((byte)39);}
                		
                }
                break;

                case 35:
                this.frameSequence = new int[]{
                        10,10,4,4,4,4,4,4,4,4
                };
                // Entered from frames other than 4, the image is queued on the first three ticks,
                // while the previous frame is 8, 0, 1, 9, 2, 3 or 10. On the remaining seven ticks
                // the actor moves 10 px each through moveHorizontally, then stands.
                if (this.frameIndex != 4){
                    SpriteDrawer.queueImage(0, this.posX+this.offsetY/2, this.posY-this.height, 
	                		36,(byte)0,21);
                }else{
                    this.moveHorizontally(this.facingLeft?-10:10,5);
                }

                this.frameIndex = this.frameSequence[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter == this.frameSequence.length) {
                        this.setState((byte)8);
                }
                break;

                case 39:/* 消失，并移到玩家身边 */
                this.frameSequence = new int[]{
                        9,9,7,7
                };
                this.frameIndex = this.frameSequence[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter == this.frameSequence.length){
                	setState((byte)41);
                	if((CombatScreen.random.nextInt()>>>1)%100<60){
                		// After vanishing, the actor reappears beside game.player at the same
                		// posY. Rolls 0 to 59 put it 4 px past the player's right edge; the rest
                		// put its right side 4 px before the player's left edge.
                		this.posX = this.game.player.posX + this.game.player.offsetY + 4;
                	}else{
                		this.posX = this.game.player.posX - this.offsetY - 4;
                	}
                	}
                break;

                case 41:/* 出现并面向玩家 */
                this.frameSequence = new int[]{
                		7,7,9,9
                };
                this.frameIndex = this.frameSequence[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter == this.frameSequence.length){
                	// At the end of appearing, it turns toward the player by comparing box
                	// centres, then charges (35).
                	if(this.posX + (this.offsetY/2)>this.game.player.posX+(this.game.player.offsetY/2)) {this.facingLeft=true;}
                	else {this.facingLeft=false;}
                    this.setState((byte)35);
                	}
                break;

                default:
                break;
            }
    }
    
    /**
     * STATE_RUN / STATE_FALL 模式的状态更新
     */
    public void updateHitState() {
        if (this.requestedState != this.action) {
            this.extraCounter = 0;
            this.action = this.requestedState;
        }
        this.drawX=0;
        this.drawY=0;
        if (this.hitCooldown > 0) {
            this.hitCooldown--;
        }
        if((this.energy <= 0 ) &&
                this.action != 47 && this.action != 7){
            this.energy = 0;
            this.setState((byte) STATE_DIE);
        }
        if (GameCanvas.scene == 7) {
            // Scene 7 runs the long-reach AI before the switch.
            this.collideWithEnemy(this.game.player);
        }
        switch(this.action) {
            case 7:
                this.frameSequence = new int[]{
                        15,16,16,16,17
                };
                this.offsetYTable = new byte[]{
                        0,-8,-10,-8,0,};

                if(!this.facingLeft){
                    this.offsetXTable = new byte[]{
                            0,-10,-20,-30,-40,};
                }else{
                    this.offsetXTable = new byte[]{
                            0,10,20,30,40,};
                }

                this.frameIndex = this.frameSequence[this.extraCounter];
                if (this.extraCounter == 0)
                    CombatScreen.addEffect(this.posX+this.offsetY/2-11,this.posY+yOffset-this.height-5,
                            16, 0);

                this.drawY=this.offsetYTable[this.extraCounter];
                this.drawX=this.offsetXTable[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter == this.frameSequence.length)
                    this.setState((byte)47);
                break;

            case 8:
                this.frameIndex = 8;
                this.actionCount++;
                this.extraCounter++;
                break;

            case 17:
                this.frameSequence = new int[]{
                        15,16,16,16,17,17,17
                };
                this.offsetYTable = new byte[]{
                		0,-8,-10,-8,0,0,0};
                this.frameIndex = this.frameSequence[this.extraCounter];
                // Hit reaction: drawY hops over the first four ticks, then frame 17 holds for
                // three ticks before walking on; there is no horizontal knockback.
                this.drawY=this.offsetYTable[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter == this.frameSequence.length)
                    this.setState((byte)21);
                break;

            case 21:
                this.frameSequence = new int[]{
                        0,1,2,3,4};
                // At game.state 0, walking moves posX directly with no collision and no turning;
                // otherwise moveHorizontally handles walls and ledges.
                if(this.game.state==0){
                    this.posX+=this.facingLeft?-moveStep:(int)moveStep;
                }else{
                	this.moveHorizontally(facingLeft ? -moveStep : (int)moveStep,5);
                }
                this.actionCount++;
                this.frameIndex = this.frameSequence[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter >= this.frameSequence.length)
                    this.extraCounter = 0;
                break;

            case 35:
                this.frameSequence = new int[]{
                        8,8,8,8,8,8,8,8,9,9
                };
                // Queues image 36 on even ticks while the previous frame was not 9. The shot
                // leaves on the eighth tick (counter 7) at speed 10, 45 px above the feet.
                if(this.extraCounter%2==0&&this.frameIndex!=9){
                    SpriteDrawer.queueImage(0, this.posX+this.offsetY/2, this.posY-this.height, 
        	                36,(byte)0,21);
                }
                if (this.extraCounter == 7) {
                    this.game.addShot(this.posX + (this.facingLeft?-22:(this.offsetY+19)), this.posY-32-8-5, 
                            86, this.facingLeft, (this.facingLeft?-10:10), 
                            12, 3, 0, 8, CombatScreen.enemyShots);
                }
                this.frameIndex = this.frameSequence[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter == this.frameSequence.length) {
                    this.actionCount = 0;
                    this.setState((byte)21);
                }
                break;

            default:break;
        }
    }
    
    /**
     * STATE_WIN 模式的状态更新
     */
    public void updateSpecialState() {
        if (this.requestedState != this.action) {
            this.extraCounter = 0;
            this.action = this.requestedState;
        }
        this.drawX=0;
        this.drawY=0;
        if (this.hitCooldown > 0) {
            this.hitCooldown--;
        }
        if((this.energy <= 0 ) &&
                this.action != 47 && this.action != 7){
            this.energy = 0;
            this.setState((byte) STATE_DIE);
        }
        if (GameCanvas.scene == 7) {
            this.collideWithEnemy(this.game.player);
        }
    	switch(this.action) {
            case 7:
            this.frameSequence = new int[]{
                    15,16,16,16,17
            };
            this.offsetYTable = new byte[]{
                    0,-8,-10,-8,0,};

            if(!this.facingLeft){
                this.offsetXTable = new byte[]{
                        0,-10,-20,-30,-40,};
            }else{
                this.offsetXTable = new byte[]{
                        0,10,20,30,40,};
            }

            this.frameIndex = this.frameSequence[this.extraCounter];
            if (this.extraCounter == 0)
                CombatScreen.addEffect(this.posX+this.offsetY/2-11,this.posY+yOffset-this.height-5,
                        16, 0);

            this.drawY=this.offsetYTable[this.extraCounter];
            this.drawX=this.offsetXTable[this.extraCounter];
            this.extraCounter++;
            if (this.extraCounter == this.frameSequence.length)
                this.setState((byte)47);
            break;

            case 8:
            this.frameIndex = 8;
            this.actionCount++;
            this.extraCounter++;
            break;
            
            case 17:
            this.frameSequence = new int[]{
                    15,16,16,16,17,17,17
            };
            this.offsetYTable = new byte[]{
            		0,-8,-10,-8,0,0,0};
            this.frameIndex = this.frameSequence[this.extraCounter];
            this.drawY=this.offsetYTable[this.extraCounter];
            this.extraCounter++;
            if (this.extraCounter == this.frameSequence.length)
                this.setState((byte)21);
            break;

            case 21:/*前进*/
                this.frameSequence = new int[]{
                        0,1,2,3,4};
                if(this.game.state==0){
                    this.posX+=this.facingLeft?-moveStep:(int)moveStep;
                }else{
                	this.moveHorizontally(facingLeft ? -moveStep : (int)moveStep,5);
                }
                this.actionCount++;
                this.frameIndex = this.frameSequence[this.extraCounter];
                this.extraCounter++;
                if (this.extraCounter >= this.frameSequence.length)
                    this.extraCounter = 0;
            break;
            
            case 35:
            this.frameSequence = new int[]{
                    8,8,8,8,8,8,9,9,9,9,
            };
            if(this.extraCounter%2==0&&this.frameIndex!=9){
                SpriteDrawer.queueImage(0, this.posX+this.offsetY/2, this.posY-this.height, 
    	                36,(byte)0,21);
            }
            // The shot leaves on the ninth tick (counter 8), 39 px above the feet, at speed 10.
            if (this.extraCounter == 8) {
                this.game.addShot(this.posX + (this.facingLeft?-22:(this.offsetY+19)), this.posY-32-5-2, 
                        86, this.facingLeft, (this.facingLeft?-10:10), 
                        12, 3, 0, 8, CombatScreen.enemyShots);
            }
            this.frameIndex = this.frameSequence[this.extraCounter];
            this.extraCounter++;
            if (this.extraCounter == this.frameSequence.length) {
                this.actionCount = 0;
                setState((byte)21);
            }
            break;
            
            
            default:break;
        	
    	}
    }

    /**
     * 玩家操控模式 (STATE_IDLE) 的状态更新
     */
    public void updatePlayerState() {
    	// Player mode clears the tables and idle timer, lets held direction keys start a run, and
    	// runs the death checks. All of this happens before the pending request is applied, so a
    	// run or death requested here starts on this same tick.
    	this.offsetXTable = null;
        this.offsetYTable = null;
        this.idleTimer = 100;
        this.checkStartInput();
        if (GameCanvas.scene != 22 && this.action != 7) {
            if (this.energy > 0) {
                if (this.posY > TileMap.mapDims[1]*16 - 10) {
                    this.energy = 0;
                    this.setState((byte)STATE_DIE);
                }
            } else {
                this.energy = 0;
                this.setState((byte)STATE_DIE);
            }
        }
        if (this.requestedState != this.action) {
            this.extraCounter = 0;
            this.action = this.requestedState;
        }
        this.drawX=0;
        this.drawY=0;
        if (this.hitCooldown > 0) {
            this.hitCooldown--;
        }
        
        switch(this.action) {
        	case 0:
             this.frameSequence = new int[]{
                     61,62,63,62
                };
             this.frameIndex = this.frameSequence[this.extraCounter];
             // Sequences 0 and 1 play once with moveBy(0, 5) applying gravity each tick, then
             // stand (8).
             this.moveBy(0, 5);
             this.extraCounter++;
             if(this.extraCounter >= this.frameSequence.length){
                 this.setState((byte)8);
             }
             break;
            
            case 1:
            	this.frameSequence = new int[]{
            			69,70,71,72,73,7,
                    };
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            this.moveBy(0, 5);
	            this.extraCounter++;
	            if(this.extraCounter >= this.frameSequence.length){
	            	this.setState((byte)8);
	            }
	            break;
	            
            case 4:
	            // Holds frame 31 with gravity; in onKeyPressed the fire, up and down keys lead out
	            // of action 4.
	            this.frameIndex = 31;
	            this.moveBy(0, 5);
	            break;

            case 5: {
	            this.frameSequence = new int[]{
	                    30,31,139,140,140
	            };
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            // Jump: the first two ticks only wind up, with tick 1 nudging drawX. Then three
	            // ticks each call moveBy twice with 10 across and 14 up, a rise of 28 px a tick or
	            // 84 in all, before the fall arc 6.
	            byte[] offset={0,0,-28,-28,-28,};
	            if (this.extraCounter < 2) {
	                if (this.extraCounter == 1) {
	                    this.drawX = this.facingLeft ? -1 : 3;
	                }
	            } else if (GameCanvas.scene != 22) {
	                this.moveBy(this.facingLeft?-10:10,offset[this.extraCounter]/2);
	                this.moveBy(this.facingLeft?-10:10,offset[this.extraCounter]/2);
	            } else {
	                // Scene 22 scripts the jump without collision: 10 px right and 10 px up per
	                // tick.
	                this.posX+=10;
	                this.posY-=10;
	            }
	            this.extraCounter++;
	            if (this.extraCounter >= this.frameSequence.length) {
	                this.setState((byte)6);
	            }
	            break;
            }

            case 6:
	            // extraCounter only picks the frame here. The action lasts until moveBy lands, or
	            // in scene 22 until the third tick.
	            if (this.extraCounter == 0) {
	                this.frameIndex = 141;
	                // A landing inside moveBy goes through recoverFromBlock to checkIdleTimeout,
	                // which requests 29, or sets energy to 0 if stateTicks is over the limit.
	                if(GameCanvas.scene!=22)
	                    this.moveBy(this.facingLeft?-7:7,7);
	            } else if (this.extraCounter == 1) {
    				this.frameIndex = 39;
    				if(GameCanvas.scene!=22)
    				    this.moveBy(this.facingLeft?-7:7,10);
    			} else {
    				this.frameIndex = 40;
    				if(GameCanvas.scene!=22)
    				    this.moveBy(this.facingLeft?-7:7,10);
    			}
	            if(GameCanvas.scene==22){
	                this.posX+=10;
	                this.posY+=9;
	                if(this.extraCounter==2){
	                    this.setState((byte)21);
	                }
	            }
	            this.extraCounter++;
	            break;

            case 7:
	             // Player death: nine frames with a 10 px knockback each tick opposite the facing
	             // direction and a hop in drawY, then scene 15.
	             this.frameSequence = new int[]{53,54,54,54,55,55,55,55,55};
	             this.offsetYTable = new byte[]{0,-8,-10,-8,0,0,0,0,0,0,0,0};
	             this.frameIndex = this.frameSequence[this.extraCounter];
	             this.moveBy(this.facingLeft?10:-10, 5);
	             this.drawY = this.offsetYTable[this.extraCounter];
	             this.extraCounter++;
	             if(this.extraCounter >= this.frameSequence.length){
	                 GameCanvas.changeScene((byte)15);
	             }
	             break;

            case 8:
	            this.frameSequence = new int[]{
	                    200,200,201,201,202,202,
	            };
	            this.frameIndex = this.frameSequence[this.extraCounter%this.frameSequence.length];
	            // Standing keeps gravity: if the floor is gone, moveBy requests the fall 15. Scene
	            // 22 skips this.
	            if(GameCanvas.scene!=22)this.moveBy(0, 5);
	            this.extraCounter++;
	            break;

            case 9:
	            // The first six ticks play 5, 5, 3, 3, 4, 4, and then 6, 6, 7, 7 loops by modulo.
	            // Counter 6 gives index 2, frame 7, and counter 8 gives index 0, frame 6.
	            if(this.extraCounter<6) {
	                this.frameSequence = new int[]{
	                        5,5,3,3,4,4,
	                };
	            }else{
	                this.frameSequence = new int[]{
	                        6,6,7,7,
	                };
	            }
	            this.frameIndex = this.frameSequence[this.extraCounter%this.frameSequence.length];
	            if(GameCanvas.scene!=22)this.moveBy(0, 5);
	            this.extraCounter++;
	            break;

            case 11:
	            this.frameSequence = new int[]{
	                    74,74,75,75,74,74,75,75};
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            this.moveBy(0, 5);
	            this.extraCounter++;
	            if (this.extraCounter >= this.frameSequence.length) {
	                this.setState((byte)8);
	            }
	            break;

            case 15:
	            this.frameIndex = 40;
	            // Free fall at 10 px a tick, with stateTicks growing each tick. checkIdleTimeout
	            // compares it on landing, so 26 ticks of falling from zero set energy to 0 when
	            // game.state is 6 or below.
	            this.moveBy(0, 10);
	            this.stateTicks++;
	            break;

            case 17:
	            this.frameSequence = new int[]{
	                    53,54,54,54,55};
	            this.offsetYTable = new byte[]{0,-8,-10,-8,0};
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            // Hit reaction: knocked back 10 px a tick against the facing direction for five
	            // ticks, with gravity, then stands.
	            this.moveBy(this.facingLeft?10:-10, 5);
	            this.drawY = this.offsetYTable[this.extraCounter];
	            this.extraCounter++;
	            if(this.extraCounter >= this.frameSequence.length){
	                this.setState((byte)8);
	            }
	            break;

            case 18:
	            this.frameSequence = new int[]{
	                    36,37,38,7,};
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            this.loadFrameData(this.frameIndex);
	            // Ledge pull-up after snapToTile: over four ticks posY changes by 0, -8, -25 and
	            // 0, 33 px up in all. posX moves 18 px forward on the third tick, then the actor
	            // stands.
	            this.offsetXTable = new byte[]{0,0,18,0};
	            this.offsetYTable = new byte[]{0,-8,-25,0};
	            this.posY+= this.offsetYTable[this.extraCounter];
	            this.posX+= facingLeft ? -this.offsetXTable[this.extraCounter] : (int) this.offsetXTable[this.extraCounter];
	            this.extraCounter++;
	            if(this.extraCounter >= this.frameSequence.length){
	                this.setState((byte)8);
	            }
	            break;

            case 19:
	            this.frameSequence = new int[]{
	                    42,43,44,45,46
	            };
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            // Moves posY down 58 px over five ticks (11 four times, then 14), then starts
	            // climbing. Holding down at that moment makes the climb head down at 5.
	            this.offsetYTable = new byte[]{11,11,11,11,14};
	            this.loadFrameData(this.frameIndex);
	            this.posY += this.offsetYTable[this.extraCounter];
	            this.extraCounter++;
	            if (this.extraCounter >= this.frameSequence.length) {
	                this.setState((byte)20);
	                if(GameCanvas.isKeyHeld(-2)||GameCanvas.isKeyHeld(56)){
	                    this.climbSpeed=5;
	                }
	            }
	            break;

            case 20:
	            this.frameSequence = new int[]{
	                    103,104,105,106,
	            };
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            // climbSpeed: -5 goes up, 5 goes down, 0 holds. The
	            // animation advances only while moving, and a key release sets the speed to 0 in
	            // resetInput.
	            this.moveBy(0, this.climbSpeed);
	            if(this.climbSpeed!=0){
	                this.extraCounter++;
	            }
	            if (this.extraCounter >= this.frameSequence.length) {
	                this.extraCounter=0;
	            }
	            break;

            case 21:
	            this.frameSequence = new int[]{
	                    7,8,11,12,13,8,14,19
	            };
	            // Run start: eight frames from the third sprite set. On every tick but the first,
	            // the table distance is split into two moveBy halves; counter 1 moves 3 + 3 px and
	            // counter 7 moves 8 + 8. Then the run loop 43 takes over.
	            this.frameIndex = this.frameSequence[this.extraCounter%this.frameSequence.length]+200;
	            this.loadFrameData(this.frameIndex);
	            if (GameCanvas.scene != 22) {
	                this.offsetXTable = new byte[]{26,6,16,13,0,14,21,17};
	                if(this.extraCounter!=0)
	                {
	                    this.moveBy(this.facingLeft?-this.offsetXTable[this.extraCounter%this.frameSequence.length]/2:this.offsetXTable[this.extraCounter%this.frameSequence.length]/2,5);
	                    this.moveBy(this.facingLeft?-this.offsetXTable[this.extraCounter%this.frameSequence.length]/2:this.offsetXTable[this.extraCounter%this.frameSequence.length]/2,5);
	                }
	            } else {
	                // Scene 22 moves 10 px right with no collision.
	                this.posX+=10;
	            }
	            this.extraCounter++;
	            if (this.extraCounter >= this.frameSequence.length) {
	                this.setState((byte)43);
	            }
	            break;

            case 25:
	            this.frameSequence = new int[]{
	                    42,142,142,142,
	            };
	            this.offsetXTable = new byte[]{1,0,0,0};
	            this.offsetYTable = new byte[]{-1,0,0,0};
	            // Hang entry: a one-tick nudge of drawX and drawY, three ticks of frame 142, then
	            // the hang 26.
	            this.drawX = this.facingLeft?-2:this.offsetXTable[this.extraCounter]+5;
	            this.drawY = this.offsetYTable[this.extraCounter];
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            this.extraCounter++;
	            if (this.extraCounter >= this.frameSequence.length) {
	                this.setState((byte)26);
	            }
	            break;

            case 26:
	            // Hanging uses fixed draw offsets per facing and frame 41. There is no moveBy
	            // call, so no gravity applies until up (27) or down (15) is pressed.
	            if(this.facingLeft){
	                this.drawX=2;
	                this.drawY=9;
	            }else{
	                this.drawX=11;
	                this.drawY=-1;
	            }
	            this.frameIndex = 41;
	            break;

            case 27:
	            this.frameSequence = new int[]{
	                    41,42,43,44,45,46,120,121
	            };
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            this.loadFrameData(this.frameIndex);
	            if (this.facingLeft) {
	                this.drawX = -3;
	                this.drawY = 5;
	            }else{
	                this.drawX = 7;
	            }
	            // Climbing up from the hang over eight ticks moves posY a net 56 px up and posX 52
	            // px forward, then lands (29).
	            this.offsetXTable = new byte[]{0,0,0,0,12,20,10,10};
	            this.offsetYTable = new byte[]{0,-9,-20,-25,0,-17,10,5,5};
	            this.posY+= this.offsetYTable[this.extraCounter];
	            this.posX+= facingLeft ? -this.offsetXTable[this.extraCounter] : (int) this.offsetXTable[this.extraCounter];
	            this.extraCounter++;
	            if (this.extraCounter >= this.frameSequence.length) {
	                this.setState((byte)29);
	            }
	            break;

            case 29:
	            this.frameSequence = new int[]{
	                    30,31,
	            };
	            // Two landing frames with gravity, then stands.
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            this.moveBy(0, 5);
	            this.extraCounter++;
	            if (this.extraCounter >= this.frameSequence.length) {
	                this.setState((byte)8);
	            }
	            break;

            case 30:
	            this.frameSequence = new int[]{
	                    107,107,108,30,
	            };
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            // Climb off a ladder top: posY changes by -34, -15, -15 and +17, 47 px up in all.
	            // Then the actor stands, and moveBy(0, 15) settles the feet onto the floor.
	            this.offsetYTable = new byte[]{-34,-15,-15,17};
	            this.loadFrameData(this.frameIndex);
	            this.posY += this.offsetYTable[this.extraCounter];
	            this.extraCounter++;
	            if (this.extraCounter >= this.frameSequence.length) {
	                this.setState((byte)8);
	                this.moveBy(0, 15);
	            }
	            break;

            case 32: // 射击
	            this.frameSequence = new int[]{
	                    8,9,10,10,10,
	            };
	            // The sound plays on the third tick, the same tick on which every shot pattern
	            // starts.
	            if (this.extraCounter == 2) {
	                GameCanvas.playMusic(1);
	            }
	            // attackPhase picks the pattern. Phase 0 fires one shot at speed 14 from 42 px
	            // above the feet, and phase 1 one shot at 15 with an effect. Phase 2 fires on
	            // ticks 2 and 4, and phase 3 on ticks 2, 3 and 4. Any other value fires nothing.
	            switch (attackPhase) {
	                case 0:
	                    if (this.extraCounter == 2) {
	                        this.game.addShot(this.posX + (this.facingLeft?-22:(this.offsetY+19)), this.posY-32-10, 
	                                86, this.facingLeft, (this.facingLeft?-14:14), 
	                                12, 3, 0, 0, CombatScreen.playerShots);
	                    }
	                    break;
	                case 1:
	                    if (this.extraCounter == 2) {
	                        CombatScreen.addEffect(this.posX + (this.facingLeft?-42:(this.offsetY+19)), this.posY-32, 
	                                14, this.facingLeft?1:0);
	                        this.game.addShot((this.posX + (this.facingLeft?-22:(this.offsetY+19)))+5, this.posY-32, 
	                                86, this.facingLeft, (this.facingLeft?-15:15), 
	                                6, 6, 0, 5, CombatScreen.playerShots);
	                    }
	                    break;
	                case 2:
	                    if (this.extraCounter == 2||this.extraCounter == 4) {
	                        CombatScreen.addEffect(this.posX + (this.facingLeft?-42:(this.offsetY+19)), this.posY-32, 
	                                14, this.facingLeft?1:0);
	                        this.game.addShot((this.posX + (this.facingLeft?-22:(this.offsetY+19)))+5, this.posY-32, 
	                                86, this.facingLeft, (this.facingLeft?-15:15), 
	                                6, 6, 0, 5, CombatScreen.playerShots);
	                    }
	                    break;
	                case 3:
	                    if (this.extraCounter == 2||this.extraCounter == 4||this.extraCounter == 3) {
	                        CombatScreen.addEffect(this.posX + (this.facingLeft?-42:(this.offsetY+19)), this.posY-32, 
	                                14, this.facingLeft?1:0);
	                        this.game.addShot((this.posX + (this.facingLeft?-22:(this.offsetY+19)))+5, this.posY-32, 
	                                86, this.facingLeft, (this.facingLeft?-15:15), 
	                                6, 6, 0, 5, CombatScreen.playerShots);
	                    }
	                    break;
	                default:
	                    break;
	            }
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            // Gravity stays on while shooting.
	            this.moveBy(0, 5);
	            this.extraCounter++;
	            if (this.extraCounter >= this.frameSequence.length) {
	            	this.setState((byte)8);
	            }
	            break;

            case 33:
	            this.frameSequence = new int[]{
	                    120,122,122,122,122,122,
	            };
	            // The first tick only settles 1 px. Each later tick moves 16 px forward in two
	            // moveBy calls, five times or 80 px in all, before returning to 4.
	            if (this.extraCounter == 0) {
	                this.moveBy(0, 1);
	            } else {
	                this.moveBy(this.facingLeft?-8:8, 1);
	                this.moveBy(this.facingLeft?-8:8, 1);
	            }
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            this.extraCounter++;
	            if (this.extraCounter == this.frameSequence.length) {
	            		this.setState((byte)4);
	            }
	            break;

            case 35:
	            this.frameSequence = new int[]{
	                    51, 52, 52, 52
	            };
	            // The sound plays on the second tick, then the player stands after four frames.
	            if(this.extraCounter==1){
	                GameCanvas.playMusic(3);
	            }
	            this.frameIndex = this.frameSequence[this.extraCounter];
	            this.moveBy(0, 5);
	            this.extraCounter++;
	            if (this.extraCounter >= this.frameSequence.length) {
	                this.setState((byte)8);
	            }
	            break;

            case 39:
             this.frameSequence = new int[]{
                     10,11,12,13,14,14,14
             };

             // Warp through a checkpoint uses frames from the second sprite set while rising 5 px
             // on each of the first five ticks. At the end, column 2 of this checkpoint is
             // cleared, the player moves to the camera target, and action 42 hides it.
             this.frameIndex = this.frameSequence[this.extraCounter] + 100;

             if(this.extraCounter<5)this.posY-=5;

             this.extraCounter++;
             if (this.extraCounter == this.frameSequence.length) {
                 this.setState((byte)42);
                 this.game.camera.checkpoints[this.game.camera.checkpointIndex][2]=0;
                 this.posX=this.game.camera.targetX;this.posY=this.game.camera.targetY;
             }
             break;

            case 40:
             this.frameSequence = new int[]{
                     10,11,12,13,14,14,14
             };

             this.frameIndex = this.frameSequence[this.extraCounter] + 100;

             if(this.extraCounter<5)this.posY-=5;

             this.extraCounter++;
             if (this.extraCounter == this.frameSequence.length) {
                 // Same rise as 39, but ends by leaving to scene 15.
                 GameCanvas.changeScene((byte)15);
             }
             break;

            case 41:
             this.frameSequence = new int[]{
                     15,16,17,18,19,19,19
             };

             // Reappear: posY drops 5 px on ticks 1 to 3, 15 px in all, then the player stands.
             this.frameIndex = this.frameSequence[this.extraCounter] + 100;

             if(this.extraCounter>0&&this.extraCounter<4)this.posY+=5;

             this.extraCounter++;
             if (this.extraCounter == this.frameSequence.length) {
                 this.setState((byte)8);
             }
             break;

            case 42: // 等待相机到位
             // A drawX of -1000 draws the sprite 1000 px left of its place, since update then adds
             // posX. Once the camera has not moved since the last tick, the paired checkpoint is
             // re-armed: index 4 re-arms 5, and index 5 re-arms 4.
             this.drawX=-1000;
             if(TileMap.cameraX==TileMap.prevCameraX&&TileMap.cameraY==TileMap.prevCameraY){
                 this.setState((byte)41);
                 if(this.game.camera.checkpointIndex%2==0)
                     this.game.camera.checkpoints[this.game.camera.checkpointIndex+1][2]=1;
                 else
                     this.game.camera.checkpoints[this.game.camera.checkpointIndex-1][2]=1;
             }
             break;

            case 43:
             this.frameSequence = new int[]{
                     11,11,12,12,13,13,8,8,14,14,19,19};

             this.frameIndex = this.frameSequence[this.extraCounter] + 200;

             // Run loop: two 6 px moveBy calls per tick over 12 frames, repeating until resetInput
             // or a key requests another action.
             if(GameCanvas.scene!=22)	{this.moveBy(this.facingLeft?-6: 6, 5);
             this.moveBy(this.facingLeft?-6: 6, 5);}

             this.extraCounter++;
             if (this.extraCounter >= this.frameSequence.length) {
                 this.extraCounter=0;
             }
             break;

            case 44:
             this.frameIndex = 47;
             this.drawY=29;

             // After the first tick, pendingDx/pendingDy move the actor without collision, and an
             // effect appears on counters 1, 5, 9 and so on. The action ends when extraCounter
             // reaches queuedCount, so queuedCount must be 1 or more. The final moveBy applies
             // collision once more before the fall takes over.
             if(this.extraCounter!=0){
                 this.posX+=pendingDx;
                 this.posY+=pendingDy;
             }
             if(this.extraCounter%4==1)
                 CombatScreen.addEffect(this.posX, this.posY, 15, this.facingLeft?0:1);
             this.extraCounter++;
             if(this.extraCounter==this.queuedCount){
                 this.queuedCount=0;
                 this.moveBy(pendingDx,pendingDy);
                 setState((byte)15);
             }
             break;

            default:
             break;
        }
    }
    
    /** 
     * 吸附到边缘格子（状态18）
     */
    public void snapToTile() {
        // Starts the pull-up 18 and snaps the feet 32 px below the top of the tile row 30 px above
        // them. With tileHeight 16 and posY 100, row 70 / 16 = 4 gives posY 64 + 32 = 96.
        this.setState((byte) 18);
        this.posY=(short)((int)((posY-30)/TileMap.tileHeight)*TileMap.tileHeight+30+2);
        if (this.facingLeft) {
            // The side is set just clear of the ledge tile probed 3 px beyond the facing edge, the
            // same point the up key tests.
            this.posX = (short)((int)((posX-3)/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth+1);
        }else{
            this.posX = (short)((int)((posX+offsetY+3)/TileMap.tileWidth)*TileMap.tileWidth-this.offsetY-1);
        }
    }

    /**
     * 对齐格子中心
     */
    public void centerOnTile() {
        // Centres the box on the column under its midpoint; the flip value of the layer-0 tile
        // there picks one of two offsets. With tileWidth 16, offsetY 21 and posX 100, the centre
        // 110 lies in column 6. Unflipped gives 96 + 8 - 2 = 102; flipped gives 96 + 8 - 10 - 8 =
        // 86.
        if(TileMap.getTileFlip(TileMap.getLayerTile(this.posX+this.offsetY/2, this.posY, 0))==0) {
            this.posX=(short)((int)((posX+this.offsetY/2)/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth/2-2);
        }else{
            this.posX=(short)((int)((posX+this.offsetY/2)/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth/2-this.offsetY/2-8);
        }
    }
    
    /** 落到格子上 */
    public void landOnTile(int posy) {
        // Puts the feet on the bottom line of the tile row that contains posy: posy 100 with
        // tileWidth 16 gives 96 + 16 = 112. Then the ladder-top climb 30 starts.
        this.posY=(short)((int)(posy/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth);
        this.setState((byte) 30);
    }

    public void handleGameKey(int key) {
        // STATE_HURT uses the reduced key set in handleDebugKey; every other mode uses
        // onKeyPressed.
        switch (state) {
            case STATE_HURT:
                this.handleDebugKey(key);
                break;
            default:
                this.onKeyPressed(key);
                break;
        }
    }

    public void handleDebugKey(int key) {
        if (inputLocked) return;
        switch (key) {
	        // Fire shoots only while running (21 or 43), turning works only from standing (8 or
	        // 9), and up jumps only while running.
	        case 53: // fire
	        case -5:
	        	switch (this.action) {
	        		case 21: case 43:
	        			this.setState((byte)32);// 射击
	        			break;
	        		default:
	        			break;
	        	}
	        	break;
	
	        case 54: // right
	        case -4:
	        	switch (this.action) {
	        		case 8: case 9: 
	                	this.setState((byte)21);
	                	this.facingLeft = false;
		            break;
	        		default:
	        			break;
	        	}
	        break;
	        case 52: // left
	        case -3:
	        	switch(action){
	        		case 8: case 9: 
	        			this.setState((byte)21);
	            		this.facingLeft = true;
	            	break;
	        		default:
	        			break;
	        	}
	        break;
	
	        case 50: // up
	        case -1:
	        	switch(action){
	        		case 21: case 43: 
	                	this.setState((byte)5);
	                break;
	        		default:
	        			break;
	        	}
	        break;
			
	        case 35:
        // Key 35 prints the position and game.state to standard output.
        System.out.println("{"+this.posX+","+this.posY+",},"+"gamerank"+this.game.state);
        break;

	        default:
	        break;
    }
     
        
    }
    
    /**
     * 按键事件
     * */
    public void onKeyPressed(int key) {
        if (inputLocked) return;
        switch (key) {
            case 53: // fire
            case -5:
                fireRequested=true;
                // fireRequested is set on every fire press, but an action starts only from 8 or 4.
                // It is the close attack 35 when game.isEnemyNear() is true, otherwise shooting
                // 32.
                if(this.action == 8 || this.action == 4)
                {
                	if (this.game.isEnemyNear()){
                        this.setState((byte)35);
                    }else{
                	this.setState((byte)32);// 射击
                    }
                	}
                break;
            case 54: // right
            case -4:
                switch (this.action) {
                    case 4:
                    case 8:
                    case 9:
                        this.setState((byte)21);
                    	this.facingLeft = false;
                        break;
                    // On a ladder (20), a side key that matches the facing direction jumps off
                    // (5); otherwise it only turns.
                    case 20:
                        if(!this.facingLeft){
                            this.setState((byte)5);
                        }else{
                            this.facingLeft = false;
                        }
                        break;
                    default:
                        break;
                }
            break;
            case -3:
            case 52: // left
                switch(action){
                    case 4:
                    case 8:
                    case 9:
                        this.setState((byte)21);
                        this.facingLeft = true;
                    	break;
                    case 20:
                        if(this.facingLeft){
                            this.setState((byte)5);
                        }else{
                            this.facingLeft = true;
                        }
                        break;
                    default:
                        break;
                }
            break;

            case 56: // down
            case -2:
                switch(action){
                    case 4:
                    	// Down from 4 climbs down if the tile 24 px below the feet is climbable.
                    	// The actor is centred on it as in centerOnTile, posY is set to its row
                    	// top plus 80, and climbing starts holding still. With no ladder there,
                    	// action 33 starts.
                    	if (this.game.camera.isClimbable(this.posX+this.offsetY/2, this.posY + this.tileSize+8)) {
                        	if(TileMap.getTileFlip(TileMap.getLayerTile(this.posX+this.offsetY/2, this.posY + this.tileSize+8, 0))==0) {
                                this.posX=(short)((int)((posX+this.offsetY/2)/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth/2-2);
                            }else{
                                this.posX=(short)((int)((posX+this.offsetY/2)/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth/2-this.offsetY/2-8);
                            }
                        	this.posY=(short)((int)((this.posY)/TileMap.tileWidth)*TileMap.tileWidth+80);
                            this.climbSpeed=0;
                            this.setState((byte)20);
                    	}else{
                    	this.setState((byte)33);}
                	break;
                    case 8:
                    case 21:
                        // From standing or running, down starts action 4, using STATE_FALL's
                        // value.
                        this.setState((byte)STATE_FALL);
                	break;
                    case 20:
                        // On a ladder, down sets the climb speed downward; from the hang it drops
                        // into a fall.
                        this.climbSpeed = 5;
                	break;
                    case 26:
                        this.setState((byte)15);
                    break;
                    default:
                    break;
                }
            break;
            case 50: // up
            case -1:
                switch(action){

                    case 4:
                    	// Up from 4 stands only if both top corners have 40 px of headroom.
                    	if(game.camera.canMoveTo(this.posX, this.posY-40)&&game.camera.canMoveTo(this.posX+this.offsetY-1, this.posY-40)){
                    		setState((byte)8);
                    	}
                	break;
                    case 5:
                    case 6:
                    	// In the air, a climbable tile at the head, one height higher from
                    	// game.state 9, is grabbed, climbing up at 5 px a tick.
                    	if(this.game.camera.isClimbable(this.posX+this.offsetY/2, this.posY-this.height-(this.game.state<9 ? 0:this.height)))
                    	{this.setState((byte)20);
                    	this.climbSpeed=-5;}
                	break;
                    case 8:
                    case 9:
                    case 21:
                    case 43:
                        // Up from standing or running tries, in order: checkPortal (40), then
                        // activateCheckpoint (39). Next comes a ladder at the head, which centres
                        // the actor, lifts it 20 px and climbs. Then a trigger 3 px ahead and 30
                        // px up, which pulls up onto the ledge. Last comes a jump.
                        if (this.game.camera.checkPortal()) {
                        	this.setState((byte)40);
                        } else if (this.game.camera.activateCheckpoint()) {
                        	this.setState((byte)39);
                        } else if(this.game.camera.isClimbable(this.posX+this.offsetY/2, this.posY-this.height)){
                        	if(TileMap.getTileFlip(TileMap.getLayerTile(this.posX+this.offsetY/2, this.posY - this.height, 0))==0) {
                                this.posX=(short)((int)((posX+this.offsetY/2)/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth/2-2);
                            }else{
                                this.posX=(short)((int)((posX+this.offsetY/2)/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth/2-this.offsetY/2-8);
                            }
                        	this.posY-=20;
                            this.setState((byte) 20);
                            this.climbSpeed = -5;
                    	}else 
                    	if (this.game.camera.isTrigger(this.posX+(this.facingLeft ? -3:this.offsetY+3), (this.posY-30))) {
                            this.snapToTile();
                    	}else{
                    		this.setState((byte)5);
                    	}
                	break;
                    case 20:
                        this.climbSpeed=-5;
                	break;
                    case 26:
                        // Up from the hang climbs onto the ledge.
                        this.setState((byte)27);
                    break;
                    default:
                    break;
                }
            break;

            case 35:
                System.out.println("{"+this.posX+","+this.posY+",},"+"gamerank"+this.game.state);
            break;

            default:
            break;
        }
    }
    
    /**
     * 被击中：受到伤害（见spendEnergy）
     * */
    public void onHit(int damage) {
        this.spendEnergy(damage);
        // dashPending is raised even when spendEnergy ignores the hit during cooldown.
        this.dashPending=true;
    }

    /**
     * 松开按键时的处理
     * */
    public void resetInput() {
    	switch (this.state) {
            case STATE_HURT:break;
            default:
                // On key release, a run, active or requested, stops to standing, climbing halts
                // and the fire flag drops. STATE_HURT ignores releases, so its run continues.
                if(this.action==21||this.requestedState==21||this.action==43||this.requestedState==43){
                    this.setState((byte)8);
                }
                this.climbSpeed=0;
                this.fireRequested=false;
                break;
        }
    }

    /**
     * 按模式加载帧偏移数据
     */
    public void loadFrameData(int character) {
    	// Each loader also sets offsetY and height, so the box size follows the mode. moveBy,
    	// pushMove, moveHorizontally and render all call this before using the box.
    	switch(this.state){
	    	case STATE_IDLE:
	    	case STATE_HURT:
	    	this.loadTryTable(character);
	        break;
	        case STATE_WALK:
	    	case STATE_JUMP_UP:
	    	this.loadVoidTable(character);
	        break;
	    	case STATE_RUN:
	    	case STATE_FALL:
	    	case STATE_DIE:
	    	this.loadElseTable(character);
	        break;
	    	case STATE_ATTACK:
	    	this.loadCharTable(character);
	        break;
	    	case STATE_WIN:
	    	this.loadNewTable(character);
	    	break;
	    	default:
	    	break;
    	}
    }

    public void loadCharTable(int character) {
        // 每帧: {frameOffX, frameOffY, ...}
        this.tileTable = new byte[][]{{0, 0, 0, 0},
                {0, 1, 0, 0},
                {0, 10, 0, 0},
                {0, 11, 0, 0},
                {0, 19, 0, 0},
                {0, 50, 0, 0},
                {0, 18, 0, 0},
                {0, 0, 0, 0},
                {0, 15, 0, 0},
                {0, 1, 0, 0},
                {0, 7, 0, 0},
                {24, 0, 0, 0},
                {29, 0, 0, 0},
                {14, 1, 0, 0},
                {11, 1, 0, 0},
                {1, 16, 0, 0},
                {1, 29, 0, 0},
                {1, 28, 0, 0},
                
        };
        // In STATE_ATTACK every frame shares a 20 by 44 box; only columns 0 and 1 are read.
        this.offsetY = 20;
        this.height = 44;
        this.frameOffX = this.tileTable[character][0];
        this.frameOffY = this.tileTable[character][1];
    }

    public void loadNewTable(int character) {
        this.tileTable = new byte[][]{{4, 16, 5, 0},
        		{1, 12, 5, 0},
                {6, 11, 4, 0},
                {-1, 14, 5, 0},
                {-1, 14, 5, 0},
                {6, 14, 4, 0},
                {0, 12, 6, 0},
                {0, 12, 6, 0},
                {0, 12, 7, 0},
                {3, 14, 10, 0},
                {1, 19, 6, 0},
                {0, 11, 12, 0},
                {0, 11, 13, 0},
                {0, 12, 3, 0},
                {9, 2, 3, 0},
                {14, 12, -12, 0},
                {16, 14, -20, 0},
                {0, 26, -3, 0},
                {0, 26, -4, 0},
                
        };
        this.offsetY = 18;
        this.height = 38;
        this.frameOffX = this.tileTable[character][0];
        this.frameOffY = this.tileTable[character][1];
    }

    public void loadElseTable(int character) {

        this.tileTable = new byte[][]{

                {0, 2, 5, 0},
                {-2, -1, 7, 0},
                {-2, -2, 6, 0},
                {0, 2, 5, 1},
                {-1, 2, 5, 0},
                {0, 19, -11, 0},
                {0, 15, -11, 0},
                {0, 8, -24, 0},
                {0, 11, 6, 0},
                {0, 2, 10, 0},
                {-1, 0, -20, 0},
                {-2, -2, -30, 0},
                {2, 0, -24, 0},
                {0, -2, -20, 0},
                {5, 6, -31, 0},
                {10, 0, -1, 0},
                {17, 5, -17, -4},
                {20, 5, -25, 0},
        };
        this.offsetY = 21;
        this.height = 50;
        this.frameOffX = this.tileTable[character][0];
        this.frameOffY = this.tileTable[character][1];
    }

    public void loadVoidTable(int character) {
        this.tileTable = new byte[][]{
                {3,  5,   5, 0},
                {4,  7,   5, 0},
                {11,  9,  5, -1},
                {3, 12,   5, 0},
                {5,  18,  5, 1},
                {10, 14,    5, 1},
                {6,    12,   5, 1},
                {0,    7,    4, 0},
                {0,    7,    3, 0},
                {12,    6,    3, 0},
                {0,    26,    10, 1},
                {0,    28,    1, 1},
                {12,    8,    -8, 0},
                {6,    8,    -7, 0},
                {0,    23,    -13, 1},
                {4,    7,    -8, 0},
                {3,    12,    -1, 1},
                {5,    10,    -11, 1},
                {14,    29,    -34, 0},

        };
        this.offsetY = 21;
        this.height = 45;
        this.frameOffX = this.tileTable[character][0];
        this.frameOffY = this.tileTable[character][1];
    }

    public void loadTryTable(int character) {
        this.offsetY = 21;
        this.height = 51;
        // Frames 30, 31, 120, 121 and 122 use a 35 px high box instead of 51, which the ceiling
        // and headroom tests then use. The test runs before the index is remapped.
        if (character == 30 || character == 31 || character == 120 || character == 122 || character == 121) {
            this.height = 35;
        }
        // 100-199 与 200 以上的帧映射到表内下标
        if (character > 99) {
            // Frame 139 reads row 95 (139 - 100 + 56), and frame 205 reads row 105 (205 - 200 +
            // 100).
            if (character < 200) {
                character = character - 100 + 56;
            } else {
                character = character - 200 + 100;
            }
        }
        this.tileTable = new byte[][]{
				{6, 2, 2, 1},
                {9, 2, 2, 1},
                {11, 2, 2, 1},
                {15, 2, 2, 1},
                {7, 2, 2, 1},
                {15,2,2,1},
                {9, 2, 10, 1},
                {11, 2, 9, 1},
        		{7,  2,   2, 1},
        		{3,  18,   2, 1},
        		{3,  13,   2, 1},
        		{7,  9,  -5, 2},
        		{6,    7,    -4, 0},
        		{11,   7,    -5, 1},
        		{5,    8,    -5, 0},
        		{8,    8,    -5, 0},
                {3,   4,    1, 0},
                {4,    7,    1, 0},
                {11,    9,    0, 1},
                {2,    6,    0, 1},
                {10,    12,    1, 1},
        		{5,    21,    1, 0},
        		{0,    29,    0, 1},
        		{-3,    29,    0, 1},
        		{12,    19,    0, 1},
        		{12,    19,    0, 1},
        		{10,    1,    -1, 1},
        		{6,    7,    0, 0},
        		{8,    5,    -3, 0},
        		{5,    19,    2, 0},
        		{9,    -1,    -13, 0},
        		{6,    0,    -13, 0},
        		{16,    15,    -13, 0},
        		{15,    10,    -13, 0},
        		{15,    15,    -13, 0},
        		{16,    10,    -13, 0},
        		{6,    -2,    -20, 0},
        		{6,    1,    -18, 2},
        		{1,    7,    -15, 1},
        		{13,    9,    13, 0},
        		{14,    5,    10, 0},
        		{0,    2,   2, 5},
        		{13,    2,   2, -3},
        		{5,    4,   -7, 0},
        		{14,    7,  -21, 0},
        		{-5,    6,  10, 0},
        		{1,    28,  2, -21},
        		{-7,    32,  2, -6},
        		{-10,    32,  2, -6},
        		{-13,    11,  2, 10},
        		{16,    -5,  -1, 2},
        		{6,    31,  -4, 0},
				{6,    22,  -4, 0},
        		{8,    4,  0, 1},
                {15,    13,  -14, 1},
				{16,    19,  -31, 0},
				{5,    5,  -3, 0},
				{6,    30,  -13, 1},
        		{6,    30,  -15, 1},
				{0,    2,    4, 1},
				{1,    1,    2, 0},
				{2,    0,    5, 0},
				{2,    0,    1, 1},
				{2,    5,    1, 2},
				{-1,     3,    -3, 0},
				{2,    3,    1, 0},
				{2,    2,    1, 0},
				{1,    3,    1, 0},
				{1,    4,    1, 0},
				{1,    3,    1, 0},
				{-2,     6,    2, 0},
				{2,    1,    0, 0},
				{1,    2,    -1, 0},
				{0,    3,    -1, 0},
				{-1,    2,    0, 0},
				{3,    5,    -1, 0},
				{17,    -1,    -17, 0},
				{17,    -1,    -17, 0},
				{14,    11,    -26, 2},
				{7,  20,    -8, 0},
				{7,  20,    -8, 0},
				{0,  29,    -12, 2},
				{14,  23,    1, 0},
				{13,  24,    1, 0},
				{19,  18,    -1, 0},
				{16,  21,    1, 0},
				{17,  20,    1, 0},
				{3,  22,    0, 0},
				{4,  23,    1, 0},
				{11,  18,    1, 0},
				{4,  18,    1, 0},
				{11,  18,    2, 0},
				{2,  2,    -26, 0},
				{2,  2,    -26, 0},
				{8,  5,    -22, 0},
				{10,  -2,    0, 0},
				{11,  7,    -8, 0},
				{16,  6,    -9, 0},
				{25,  3,    2, -1},
				{7,  2,    1, 1},
				{0,  9,    2, 0},
				{0,  11,    2, 0},
				{0,  13,    2, 0},
				{10,  5,    0, 0},
				{12,  2,    0, 0},
				{11,  2,    -1, 1},
				{11,  7,    0, 0},
				{4,  5,    0, 0},
				{6,  2,    -1, 0},
				{10,  4,    -2, 1},
				{6,  17,    -1, 0},
				{6,  15,    0, 0},
				{12,  12,    -2, 1},
				{18,  7,    -1, 0},
				{14,  15,    -3, 1},
				{23,  6,    -1, 0},
				{9,  19,    0, 0},
				{11,  21,    -1, 0},
				{18,  17,    -1, 0},
				{14,  9,    -1, 0},
				{15,  17,    -1, 0},
				{14,  23,    -2, 0},
				{17,  3,    -1, 0},
				{20,  4,    5, -4},
				{29,  2,    2, -18},
				{26,  6,    6, -22},
				{28,  2,    17, -18},
				{13,  15,    14, -15},
        };
        this.frameOffX = this.tileTable[character][0];
        this.frameOffY = this.tileTable[character][1];
        this.frameExtra = this.tileTable[character][3];
    }

    /**
     * 请求切换状态；非玩家模式死亡时加分
     */
    public void setState(byte action){
        // Records the request only. Each update method copies requestedState into action at the
        // start of the next tick, so the current tick's switch still runs the old action. Action 7
        // is the death sequence: STATE_DIE is reused here as an action number. Outside the player's
        // modes STATE_IDLE and STATE_HURT each such request adds 20 points, capped at 9999, so
        // 9990 becomes 9999.
        if(this.state!=STATE_IDLE && this.state!=STATE_HURT && action == STATE_DIE){
            CombatScreen.score+=20;
            if(CombatScreen.score> 9999){
                CombatScreen.score= 9999;
            }
        }
        this.extraCounter=0;
        this.requestedState = action;
        // actionCount restarts so the AI's tick counts measure time spent in the new action.
        this.actionCount=0;
        this.jumping = false;
    }

    /**
     * 受到伤害（带无敌时间）
     */
    public void spendEnergy(int mp){
        // Damage lands only when hitCooldown is 0, and then grants 15 ticks of invulnerability.
        // The hit reaction 17 is requested only with 40 px of headroom over both top corners,
        // outside the ladder-top climb 30, and when game.state is not 7. The hit effect shows
        // either way.
        if (this.hitCooldown == 0) {
            this.energy -= mp;
            this.hitCooldown = 15;
            if(game.camera.canMoveTo(this.posX, this.posY-40)&&game.camera.canMoveTo(this.posX+this.offsetY, this.posY-40)
            		&&this.action!=30&&this.game.state!=7) {
            this.setState((byte) 17);
            }
            CombatScreen.addEffect(this.posX + (this.offsetY / 2) - 5, this.posY - this.height / 2,
                    5, this.facingLeft ? 1 : 0);
        }
    }

    /**
     * 受到伤害；消失/出现过程中不受伤
     */
    public void drainEnergy(int mp) {
        // Hits during vanish 39 and reappear 41 are ignored entirely. Otherwise every accepted hit
        // requests 17 without a headroom test.
        if(this.action==39||this.action==41) //vanishing
        {
            return;
        }
        if (this.hitCooldown == 0) {
            this.energy -= mp;
            this.hitCooldown = 15;
            this.setState((byte) 17);
            CombatScreen.addEffect(this.posX + (this.offsetY / 2) - 5, this.posY - this.height / 2,
                    5, this.facingLeft ? 1 : 0);
        }
    }


    /** 检查输入：站立时按住方向键开始行走 */
    public void checkStartInput() {
    	// Acts only when standing with nothing pending. A held fire key is checked first and
    	// blocks the direction checks. Holding left or right starts a run that way, which begins
    	// this tick because updatePlayerState applies requests after this call.
    	if( this.action==8 &&this.requestedState==8) {
    	if (GameCanvas.isKeyHeld(53) || GameCanvas.isKeyHeld(-5)) {
    		if(dashPending) {
            dashPending = false;
        }
    	}
        else if(GameCanvas.isKeyHeld(52) || GameCanvas.isKeyHeld(-3)) {
    		facingLeft = true;
            this.setState((byte)21);
        }
    	else if(GameCanvas.isKeyHeld(54) || GameCanvas.isKeyHeld(-4)) {
            facingLeft = false;
            this.setState((byte)21);
        } 
    	}
    }

    
    /**
     * 在指定位置以指定模式初始化
     */
    public void initAt(int xx, int yy,int state) {
        // drawX/drawY start at the position; the mode's update method resets them before render
        // adds the position again.
        this.posX = xx;
        this.posY = yy;
        this.drawX=xx;
        this.drawY=yy;
        this.state = (byte)state;
        // In scene 21 the actor starts walking (21), otherwise standing (8). requestedState
        // matches, so no change is pending.
        if(GameCanvas.scene==21) {
            this.action=21;
        }else{this.action = 8;}
        this.requestedState = this.action;

        this.moveStep=4;
        switch(state) {
            case 1:
            case 2:
                // Stats scale with game.state. At game.state 6, modes 1-2 get 7 energy and damage
                // 4, and modes 3-4 get 8 and 6. Modes not listed keep their previous maxEnergy and
                // damage.
                this.maxEnergy = (short) (1 + this.game.state);
                this.damage = (short) (2 + this.game.state/3);
            break;

            case 3:
            case 4:
                this.maxEnergy = (short) (2 + this.game.state);
                this.damage = (short) (4 + this.game.state/3);
            break;

            case 6:
                // Mode 6 gets 100 energy, damage 6 and an 8 px walk step; modes 6 to 8 all start
                // facing left.
                this.maxEnergy = 100;
                this.damage = 6;
                this.moveStep=8;
                this.facingLeft = true;
            break;

            case 7:
                this.maxEnergy = 1;
                this.damage = 7;
                this.facingLeft = true;
            break;

            case 8:
                this.maxEnergy = 10;
                this.damage = 6;
                this.facingLeft = true;
            break;

            default:
            break;
        }

        // Energy fills to maxEnergy, so an unlisted mode such as 5 reuses whatever maxEnergy held
        // before.
        this.energy = this.maxEnergy;
    }
    
    /** 对目标的反应：靠近则攻击，可随机远程射击，前方受阻则掉头 */
    public void interactWith(Actor other) {
    	// Positions are compared by box centres. A standing actor (8) attacks (35) when the target
    	// is within 50 px across and 30 px in posY, on the side it faces; selfX 200, otherX 170
    	// facing left qualifies. Otherwise, a roll above 70 (29 of 100), while on screen, level
    	// and facing, fires 32. After more than 20 idle ticks it walks.
    	int selfX = this.posX+this.offsetY/2;
    	int otherX = other.posX+other.offsetY/2;
        switch (this.action) {
	        case 8:
	        if (Math.abs(selfX-otherX)<50 && Math.abs(this.posY-other.posY)< 30 
	        		&&((selfX>otherX && facingLeft) || (selfX<otherX && !facingLeft))
	        	) {
                this.setState((byte)35);
            } else if((CombatScreen.random.nextInt()>>>1)%100>70 && selfX>TileMap.cameraX && selfX<TileMap.cameraX+TileMap.viewWidth
                    &&Math.abs(this.posY-other.posY)< 30 &&
                    ((selfX>otherX && this.facingLeft) || (selfX<otherX && !this.facingLeft))){
                this.setState((byte)32);
            } else if(this.actionCount>20){
                this.setState((byte)21);
            } 
        break;

        case 17:
            // During the hit reaction, it turns toward the target on the second tick.
            if(this.extraCounter==1){
                if(selfX<otherX){
                    this.facingLeft=false;
                }else{
                    this.facingLeft=true;
                }
            }
            break;

        case 21:/*前进*/
        	if (Math.abs(selfX-otherX)<50 && Math.abs(this.posY-other.posY)< 30 
            		&&((selfX>otherX && facingLeft) || (selfX<otherX && !facingLeft))
            	) {
                    this.setState((byte)35);
                } else if((CombatScreen.random.nextInt()>>>1)%100>70 && selfX>TileMap.cameraX && selfX<TileMap.cameraX+TileMap.viewWidth
                        &&Math.abs(this.posY-other.posY)< 30 &&
                        ((selfX>otherX && this.facingLeft) || (selfX<otherX && !this.facingLeft))){
                    this.setState((byte)32);
                } else { 
        		// Walking checks the next step's leading edge. A missing floor 5 px below, a
        		// trigger tile 16 px ahead, or blocking at the feet or head stops the actor. It is
        		// then snapped flush to that tile as moveBy does, and turned around.
        		int moveX=this.facingLeft ? -moveStep : (int) moveStep+this.offsetY-1;
        		int testY=5;
	            if (this.game.camera.isClear(this.posX+moveX, this.posY + testY)
	                    || game.camera.isTrigger(this.posX+(this.facingLeft ? -16 : 16+this.offsetY-1), this.posY + testY)
	                    || !this.game.camera.canStandAt(this.posX+moveX,this.posY)
	                    || !this.game.camera.canStandAt(this.posX+moveX,this.posY-this.height)
	            ) {
                    this.setState((byte) 8);
                    if(this.facingLeft)
                        this.posX=(short)(((this.posX+moveX)/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth);
                    else
                        this.posX=(short)(((this.posX+moveX)/TileMap.tileWidth)*TileMap.tileWidth-this.offsetY);
                    this.facingLeft = !this.facingLeft;
                }
	        }
		        break;

		        default:
		        break;
	        }
    	
    	}
    
    /** 对目标的反应：靠近则攻击，前方受阻则掉头 */
    public void reactTo(Actor other) {
    	// Same reactions as interactWith, without the random ranged shot.
    	int selfX = this.posX+this.offsetY/2;
    	int otherX = other.posX+other.offsetY/2;
        switch (this.action) {
	        case 8:
	        if (Math.abs(selfX-otherX)<50 && Math.abs(this.posY-other.posY)< 30 
	        		&&((selfX>otherX && facingLeft) || (selfX<otherX && !facingLeft))
	        	) {
                this.setState((byte)35);
            } else if(this.actionCount>20){
                this.setState((byte)21);
            } 
        break;

        case 17:
            if(this.extraCounter==1){
                if(selfX<otherX){
                    this.facingLeft=false;
                }else{
                    this.facingLeft=true;
                }
            }
            break;

        case 21:/*前进*/
        	if (Math.abs(selfX-otherX)<50 && Math.abs(this.posY-other.posY)< 30 
            		&&((selfX>otherX && facingLeft) || (selfX<otherX && !facingLeft))
            	) {
                this.setState((byte)35);
            } else { 
        		int moveX=this.facingLeft ? -moveStep : (int) moveStep+this.offsetY-1;
        		int testY=5;
	            if (this.game.camera.isClear(this.posX+moveX, this.posY + testY)
	                    || game.camera.isTrigger(this.posX+(this.facingLeft ? -16 : 16+this.offsetY-1), this.posY + testY)
	                    || !this.game.camera.canStandAt(this.posX+moveX,this.posY)
	                    || !this.game.camera.canStandAt(this.posX+moveX,this.posY-this.height)
	            ) {
                    this.setState((byte) 8);
                    if(this.facingLeft)
                        this.posX=(short)(((this.posX+moveX)/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth);
                    else
                        this.posX=(short)(((this.posX+moveX)/TileMap.tileWidth)*TileMap.tileWidth-this.offsetY);
                    this.facingLeft = !this.facingLeft;
                }
	        }
		        break;

		        default:
		        break;
	        }
    	
    	}
    
    /** 对目标的反应：较远距离即攻击，前方受阻则掉头 */
    public void collideWithEnemy(Actor other) {
    	// Like reactTo, but with a 100 px reach; while walking, the attack also waits for more
    	// than 10 walk ticks.
    	int selfX = this.posX+this.offsetY/2;
    	int otherX = other.posX+other.offsetY/2;
        switch (this.action) {
	        case 8:
	        if (Math.abs(selfX-otherX)<100 && Math.abs(this.posY-other.posY)< 30 
	        		&&((selfX>otherX && facingLeft) || (selfX<otherX && !facingLeft))
	        	) {
                this.setState((byte)35);
            } else if(this.actionCount>20){
            	this.setState((byte)21);
            }
        break;

        case 17:
            actionCount=20;
            if(this.extraCounter==1){
                if(selfX<otherX){
                    this.facingLeft=false;
                }else{
                    this.facingLeft=true;
                }
            }
            break;

        case 21:/*前进*/
        	if (Math.abs(selfX-otherX)<100 && Math.abs(this.posY-other.posY)< 30 
            		&&((selfX>otherX && facingLeft) || (selfX<otherX && !facingLeft))
            		&&this.actionCount>10
            	) {
                this.setState((byte)35);
            	} else { 
        		int moveX=this.facingLeft ? -moveStep : (int) moveStep+this.offsetY-1;
        		int testY=5;
	            if (this.game.camera.isClear(this.posX+moveX, this.posY + testY)
	                    || game.camera.isTrigger(this.posX+(this.facingLeft ? -16 : 16+this.offsetY-1), this.posY + testY)
	                    || !this.game.camera.canStandAt(this.posX+moveX,this.posY)
	                    || !this.game.camera.canStandAt(this.posX+moveX,this.posY-this.height)
	            ) {
                    this.setState((byte) 8);
                    if(this.facingLeft)
                        this.posX=(short)(((this.posX+moveX)/TileMap.tileWidth)*TileMap.tileWidth+TileMap.tileWidth);
                    else
                        this.posX=(short)(((this.posX+moveX)/TileMap.tileWidth)*TileMap.tileWidth-this.offsetY);
                    this.facingLeft = !this.facingLeft;
                }
	        }
		        break;

		        default:
		        break;
	        }
    	
    }
    
    /**
     * 水平移动；脚下落空或遇到障碍时掉头
     */
    public void moveHorizontally(int dx,int testY) {
    	// Returns before loading frame data in scene 21 and 22, unlike moveBy.
    	if(GameCanvas.scene == 22){
            return;
    	}
    	
    	if(GameCanvas.scene == 21){
    		return;
    	}
    	
    	TileMap map = this.game.camera;
    	
    	this.loadFrameData(this.frameIndex);
    	int probeX;
        // Same leading-edge probe as moveBy.
        if (dx < 0) {
            probeX = dx;
        } else if (dx == 0) {
            if (this.facingLeft) {
                probeX = 0;
            } else {
                probeX = this.offsetY - 1;
            }
        } else {
            probeX = dx + this.offsetY - 1;
        }

        //垂直墙
        if (map.canStandAt(this.posX + probeX, this.posY) &&
                map.canStandAt(this.posX + probeX, this.posY - this.height )) {
            // Only the feet and full head height are probed, two points instead of moveBy's four.
            this.posX += dx;
        } else {
            // 贴到格子边缘
            if (dx < 0 || (dx == 0 && this.facingLeft)) {
                this.posX = (short) (((this.posX+probeX) / tileSize) * tileSize + tileSize);
            } else {
                this.posX = (short) (((this.posX+probeX) / tileSize) * tileSize - this.offsetY);
            }
        }

    	// 脚下落空或遇到标记时掉头
		if(testY>=0 && (map.isClear(this.posX,this.posY+testY)||
		    	map.isClear(this.posX+this.offsetY-1,this.posY+testY)
		    	||game.camera.isDeadly(this.posX+this.offsetY/2,this.posY+5) 
		    	||game.camera.isHalfBlock(this.posX,this.posY+5) )) {
		        // Reached when the floor is missing under either bottom corner at testY below, or
		        // a deadly or half-block tile lies 5 px under the feet. Facing flips but the step
		        // already taken stays; a negative testY turns this check off.
		        this.facingLeft=!this.facingLeft;
		}
		
    	if(GameCanvas.scene == 7){
            this.posX=(short)Math.max(0,this.posX);
            // Keeps posY at 10 or above here, where moveBy keeps it at 0 or above.
            this.posX=(short)Math.min(this.posX,TileMap.mapDims[0]*tileSize-this.offsetY);
            this.posY=(short)Math.max(10,this.posY);
        }
    }
    
    /**
     * 绘制能量条
     */
    public void drawCostBar(int x,int y) {
        SpriteDrawer.queueRectCulled((byte)1,x,y,40,5,true,20, 0xe60e28,1000);
        // The foreground width scales 40 px by energy over maxEnergy with integer division,
        // multiplying first: 10 of 33 gives 400 / 33 = 12 px.
        SpriteDrawer.queueRectCulled((byte)1,x,y,40*this.energy/this.maxEnergy,5,true,20, 0xf7e908,1001);
    }
}
