/*
 * Runs the player car of a top-down driving game. Steering, pedals, gears, hops, spins and
 * collision slides advance once per update() call, and paint() runs an optional guided sequence
 * over the game. Nearly all state is static and shared with the rest of the game through public
 * fields such as x, y, speed, scoreValue and raceTime, in 24.8 fixed point where 256 is one pixel.
 * update() dispatches on state. The driving path turns input into faceAngle and speed, then
 * moveTo() tests the move with collides() against the tile map; when the move is blocked it picks
 * a slide target that the colliding or scrape states walk to. The constructor needs the career
 * data to exist, and drawing reads the screenX and screenY that setCameraOffset() derives from x
 * and y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarController extends Entity implements GameConstants {
   /* State machine constants */
   static final int STATE_DRIVING = 0;
   /**
    * update() also uses two states with no named constant: 5, the landing after an enemy jump, and
    * 6, the turning slide after a blocked move.
    */
   static final int STATE_BOUNCING = 1;
   static final int STATE_COLLIDING = 3;
   static final int STATE_JUMPING = 4;

   /* Drive mode constants */
   private static final int DRIVE_FORWARD = 0;
   /**
    * driveMode can also be 4 or 5, the left and right spins. update() sets them and isSpinning()
    * tests for them.
    */
   private static final int DRIVE_REVERSE = 1;
   private static final int DRIVE_SLOWING = 2;
   private static final int DRIVE_AT_REST = 3;
   /**
    * Index into GameScreen.customerPool of the customer being carried, or -1 when there is none.
    * payTip() pays nothing while it is -1.
    */
   static int targetIndex;
   static int lastTarget;
   /**
    * Heading of the last move that moveTo() accepted. A blocked move with no free slide falls back
    * to it.
    */
   private static int savedFaceAngle;
   private static int savedFaceDir;
   /**
    * Frame time after which update() pays an idle tip. resetIdleTimer() moves it forward.
    */
   static long idleDeadline;
   /**
    * Counts driving ticks at 3.5 px per tick or more with the steering held at its limit. Any such
    * tick with the steering below its limit resets it to 0.
    */
   private static int honkCount;

   /**
    * Builds the 44-point outline that collides() tests. It is the perimeter of a rectangle from -5
    * to +5 px in x and -6 to +6 px in y, one point per pixel, walked clockwise on screen from the
    * top-left corner.
    */
   public CarController(){
    // 20 points cover the two 10-point horizontal edges and 24 cover the two 12-point vertical
    // edges, so every point is written exactly once.
    collisionCount = 20;
    collisionCount += 24;
new StringBuffer().append("Collision Array Size= ").append(collisionCount).toString();
    collisionOffsetsX = new int[collisionCount];
    collisionOffsetsY = new int[collisionCount];
    int j = 0;
    int curX = -1280;
    int curY = -1536;
    // Top edge: x runs from -5 to +4 px at y -6. curX ends at +5 px, where the right edge starts.
    for(int i = 0; i < 10; ++i) {
       collisionOffsetsX[j] = curX;
       collisionOffsetsY[j] = -1536;
       curX += 256;
       ++j;
    }

    // Right edge: y runs from -6 to +5 px at x +5. curY ends at +6.
    for(int i = 0; i < 12; ++i) {
       collisionOffsetsX[j] = curX;
       collisionOffsetsY[j] = curY;
       curY += 256;
       ++j;
    }

    // Bottom edge: x runs from +5 down to -4 px at y +6. curX ends at -5.
    for(int i = 0; i < 10; ++i) {
       collisionOffsetsX[j] = curX;
       collisionOffsetsY[j] = curY;
       curX -= 256;
       ++j;
    }

    // Left edge: y runs from +6 up to -5 px at x -5, which closes the loop just before the first
    // point.
    for(int i = 0; i < 12; ++i) {
       collisionOffsetsX[j] = curX;
       collisionOffsetsY[j] = curY;
       curY -= 256;
       ++j;
    }

    new StringBuffer().append("j=").append(j).toString();

    // initRound() reads the selected level from the career data, so that must already exist when
    // the car is built.
    this.initRound();
    resetStatics();
 }

 /**
  * Resets everything that carries over between rounds: score, tips, clock, target, customers and
  * level. initRound() deliberately leaves these alone.
  */
 public static void resetStatics() {
    scoreValue = 0;
    tipsValue = 0;
    // 135000 ms, so a new game starts with 135 seconds on the clock.
    raceTime = 135000L;
    targetIndex = -1;
    savedCustomers = 0;
    levelIndex = 0;
    // Both timers start at now. This stops the first clock tick from seeing a huge gap, and stops
    // the first collision from counting as a repeat hit within one second.
    lastCollideTime = lastTickTime = System.currentTimeMillis();
    nextLevel = -1;
    tutorialMode = 0;
    Mole.score = 0;
 }

 /**
  * Draws a white box with a black border, 22 px tall, along the bottom of the screen inside a 2 px
  * side margin, and puts scroll text entry 190 in it.
  */
 public static void drawPanel(Graphics g) {
    int width = AppCore.getScreenWidth() - 4;
    int panelY = AppCore.getScreenHeight() - 5 - 18;
    g.setColor(16777215);
    g.fillRect(2, panelY - 1, width, 22);
    g.setColor(0);
    g.drawRect(2, panelY - 1, width, 22);
    GameGlobals.gameCanvas.drawScrollText(g, 190, 0, panelY + 1 - 2, width, 18, 1);
    GameScreen.clipToScreen(g);
 }

 /**
  * Restarts the guided sequence at phase 0 with page 0 on screen. Clearing the flags also stops
  * the car.
  */
 public final void resetAll() {
   clearPhaseFlags();
   phase = 0;
   overlayPage = 0;
   overlayShown = 1;
}

/**
 * Besides the goal flags, this also zeroes speed and velocity. paint() calls it on every overlay
 * frame, which holds the car still while a page is shown.
 */
private static void clearPhaseFlags() {
   flagTopSpeed = 0;
   flagBrake = 0;
   flagSteer = 0;
   flagBurst = 0;
   flagSlide = 0;
   flagSpin = 0;
   flagHop = 0;
   speed = 0;
   velX = 0;
   velY = 0;
}

    /**
     * Guided-sequence state machine. It does nothing while tutorialMode is 0. While an overlay is up it
     * only draws the overlay and clears the goal flags, so input made while reading does not
     * count. Otherwise each phase waits for its flag, then moves to phase 10. Phase 10 waits until
     * phaseDeadline and then shows the overlay for nextPhase.
     */
    public final void paint(Graphics g) {
       if( tutorialMode == 0 ) return;
       Image image;
       if( overlayShown == 1 ) {
          GameScreen.clipToScreen(g);
          g.setColor(16777215);
          g.fillRect(2, 17, 124, 80);
          g.setColor(0);
          g.drawRect(2, 17, 124, 80);
          // The second rectangle sits 1 px up and to the left, which thickens the border on those
          // two sides.
          g.drawRect(1, 16, 124, 80);
          // Text entries are consecutive from 178, so overlayPage picks the page. For example,
          // page 2 draws entry 180.
          GameGlobals.gameCanvas.drawScrollText(g, 178 + overlayPage, 4, 19, 108, 76, 0);
          drawPanel(g);
          image = AppCore.store.getImage(64055997332514L);
          g.setClip(20, 101, 24, 25);
          g.drawImage(image, 20, 101, Graphics.TOP | Graphics.LEFT);
          // Only a 9 by 5 px slice shows. The clip sits at (32,96) and the image is placed at
          // (-5,78), so the image's pixels from (37,18) to (45,22) appear.
          image = AppCore.store.getImage(37383409724054L);
          g.setClip(32, 96, 9, 5);
          g.drawImage(image, -5, 78, Graphics.TOP | Graphics.LEFT);
          // A fire press dismisses the overlay. The flags are still cleared below on this frame.
          if( firePressed ) {
             overlayShown = 0;
          }
          clearPhaseFlags();
          return;
       }

       GameScreen2.scrollLine = 0;
       switch(phase) {
       case 0:
          // Phase 0 ends once top speed, steering and braking have each been done and the car has
          // stopped again. After the 4 s wait, page 1 is shown, and restartPending makes phase 1
          // put the car back at the start.
          if( flagTopSpeed == 1 && flagSteer == 1 && flagBrake == 1 && speed == 0 ) {
             phase = 10;
             overlayPage = 0;
             nextPhase = 1;
             phaseDeadline = GameScreen.getFrameTime() + 4000L;
             restartPending = true;
          } 
          break;
       case 1:
          // Runs only on the first phase 1 frame. It puts the car back at the level start and
          // snaps the camera to it.
          if( restartPending ) {
             initRound();
             GameScreen.tileMap.updateCamera(true);
             GameScreen.needsRecenter = true;
             restartPending = false;
          }
          // Phase 1 waits for targetIndex to become set. Phase 2 then waits for it to return to
          // -1.
          if( targetIndex > -1 ) {
             phase = 10;
             nextPhase = 2;
             overlayPage = 1;
             phaseDeadline = GameScreen.getFrameTime() + 2000L;
          } 
          break;
       case 2:
          if( targetIndex == -1 ) {
             phase = 10;
             nextPhase = 3;
             overlayPage = 2;
             phaseDeadline = GameScreen.getFrameTime() + 2000L;
          } 
          break;
       case 3:
          // phaseDeadline was set when phase 2 ended, and the wait in phase 10 has already passed
          // it. So page 4 appears as soon as page 3 is dismissed.
          if( GameScreen.getFrameTime() > phaseDeadline ) {
             overlayShown = 1;
             phase = 4;
             overlayPage = 4;
          } 
          break;
       case 4:
          // Phases 4 to 7 each wait for one flag from update(): a burst, a hard stop, a finished
          // spin and a finished hop. Each then waits 2 s, or 4 s after the last one, before the
          // next page.
          if( flagBurst == 1 ) {
             phase = 10;
             nextPhase = 5;
             overlayPage = 4;
             phaseDeadline = GameScreen.getFrameTime() + 2000L;
          }
          break;
       case 5:
          if( flagSlide == 1 ) {
             phase = 10;
             nextPhase = 6;
             overlayPage = 5;
             phaseDeadline = GameScreen.getFrameTime() + 2000L;
          }
          break;
       case 6:
          if( flagSpin == 1 ) {
             phase = 10;
             nextPhase = 7;
             overlayPage = 6;
             phaseDeadline = GameScreen.getFrameTime() + 2000L;
          }
          break;
       case 7:
          if( flagHop == 1 ) {
             phase = 10;
             nextPhase = 8;
             overlayPage = 7;
             phaseDeadline = GameScreen.getFrameTime() + 4000L;
          }
          break;
       case 8:
          // Final phase: holds score and clock at zero on every frame.
          scoreValue = 0;
          raceTime = 0L;
          break;
       case 10:
          // phase and overlayPage both take nextPhase, so the page shown always matches the phase
          // that runs once it is dismissed. For example, nextPhase 5 shows page 5 and then starts
          // phase 5. This case then falls into the empty default.
          if( GameScreen.getFrameTime() > phaseDeadline ) {
             overlayShown = 1;
             overlayPage = phase = nextPhase;
          } 
       default:
       }

    }

     /**
     * Position and movement (all fixed-point 24.8)
     */
    public static int x;
    public static int y;
    /**
     * Top-left corner of the car's 16 px sprite in screen pixels, set by setCameraOffset().
     */
    public static int screenX;
    public static int screenY;
    /**
     * Actual displacement of the last accepted move, x minus prevX. Each new move adds 207/256 of
     * it again, which gives the car momentum.
     */
    public static int velX;
    public static int velY;
    /**
     * Last position that moveTo() accepted. Collision probing starts here, and a failed slide
     * returns the car here.
     */
    private static int prevX;
    private static int prevY;
    /**
     * Slide destination that the colliding and scrape states walk toward.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Whole-pixel position of the last outline point that collides() tested. When collides()
     * returns true, this is the point that blocked.
     */
    private static int hitPixelX;
    private static int hitPixelY;
    /**
     * True when the point just tested lay on a kind-4 tile.
     */
    private static boolean hitWall;

    /**
     * Vertical lift of the sprite in 24.8, where negative is up and 0 means on the ground.
     * drawCar() adds it to the screen y, and drawShadow() draws only while it is nonzero.
     */
    public static int bounceVel;
    /**
     * Added to bounceVel on each hop tick, and itself grows by 64 per tick.
     */
    private static int bounceAccel;
    /**
     * Accepted brake presses in a row while moving forward. At 4 the car switches to coasting.
     */
    private static int brakeCount;
    private static int idleCount;

    public static boolean canReverse;
    /**
     * Allow one gear change per accepted pedal press. Both are re-armed on any tick where no pedal
     * press is accepted, including throttled ticks where the pedal is still held.
     */
    private static boolean canAccelStep;
    private static boolean canBrakeStep;
    /**
     * While true, pressing accelerate from rest selects forward gear 0. Accelerating while rolling
     * backward in gear 0 clears it, and initRound() sets it again.
     */
    static boolean firstPress;
    /**
     * Set by a double-tap stop. It makes DRIVE_SLOWING brake by 128 with skid marks, and it blocks
     * another hard stop or a reverse start until the car is back at rest.
     */
    private static boolean hardStopping;

    /**
     * Both are in milliseconds. update() takes 62 off each per tick outside the guided sequence
     * and stops them at 0.
     */
    public static long raceTime;
    public static long timeLeft;
    /**
     * lastTickTime is when the clock step last ran. lastCollideTime is when the last slide ended;
     * a new slide less than 1 s later stops the car dead.
     */
    private static long lastTickTime;
    private static long lastCollideTime;

    /**
     * Double-tap detection. A release time is stamped on the first tick the key is seen up, and
     * the ready flag is true while it stays up. A press less than 500 ms after that stamp counts
     * as a double tap.
     */
    private static long leftReleaseTime;
    private static long rightReleaseTime;
    private static boolean leftReady;
    private static boolean rightReady;
    private static long accelReleaseTime;
    private static long brakeReleaseTime;
    private static boolean accelReady;
    private static boolean brakeReady;

    public static int scoreValue;
    public static int tipsValue;

    /* Values copied by saveState() */
    public static int savedX;
    public static int savedY;
    public static int savedDir;
    public static int savedScore;
    public static int savedTips;
    public static int savedCustomers;
    public static int savedTargetIndex;

    /**
     * Car outline in 24.8 pixels relative to the centre at angle 0, filled by the constructor.
     * collisionCount gives its length, 44.
     */
    private static int[] collisionOffsetsX;
    private static int[] collisionOffsetsY;
    /**
     * 1 when the base tile under the car centre is -127 (see isRoadBlocked()), otherwise 0. It is
     * refreshed at the end of every update().
     */
    public static int onRoadTile;

    // Collision system
    private static int collisionCount;
    /**
     * Angle at which an automatic turn stops.
     */
    private static int targetFace;
    /**
     * Automatic turn in progress: 0 is none, 1 turns toward smaller angles and 2 toward larger
     * ones.
     */
    private static int turnDir;

    /**
     * Heading in 24.8 over a full turn of 92160 (360 << 8), so 1280 is 5 degrees. Angle 0 moves up
     * the screen, because movement uses sin for x and minus cos for y.
     */
    public static int faceAngle;
    /**
     * faceAngle reduced to one of 16 directions by updateFacing(). It picks the sprite frame and
     * indexes the direction tables.
     */
    public static int faceDir;
    /* speed is expressed in fixed-point 24.8 format */
    public static int speed;
    /**
     * Forward gears are 0 to 3 and index gearSpeeds. Reverse uses 0 to -3, with the absolute value
     * as the index.
     */
    public static int gear;


    /**
     * Added to faceAngle on each driving tick. Its limit is steerRate plus twice the speed, capped
     * by maxSteer.
     */
    private static int steerAngle;
    /**
     * True on a tick where the steering reached that limit.
     */
    private static boolean steerClamped;
    private static boolean lamppostHit;

    /**
     * Skid particles spawned in the current spin or stretch of normal driving, capped at 30.
     */
    private static int skidCount;
    /**
     * The hit sound waits until the frame time passes this, so it plays at most once per second.
     */
    private static long hitSfxDeadline;
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    public static boolean accelHeld = false;
    public static boolean brakeHeld = false;
    public static boolean firePressed = false;
    static int state;
    private static int driveMode;

    /**
     * A nonzero value runs the guided sequence in paint() and stops the race clock. A value of 1
     * also freezes update() while a page is up.
     */
    public static int tutorialMode = 0;
    public static int phase;


    /**
     * The phase that phase 10 moves to once phaseDeadline passes.
     */
    private static int nextPhase;
    private static int overlayPage;

    /**
     * Goal flags. update() sets each to 1 when its move is done, paint() reads them, and
     * clearPhaseFlags() zeroes them.
     */
    private static int flagTopSpeed;
    private static int flagBrake;
    private static int flagSteer;
    private static int flagBurst;
    private static int flagSlide;
    private static int flagSpin;
    private static int flagHop;

    /**
     * 1 while a text page is on screen. A fire press sets it back to 0.
     */
    public static int overlayShown;

    private static long phaseDeadline;


    /**
     * Indexes the per-level handling tables steerRate, maxSteer and spinThreshold. restoreState()
     * loads it from the career data, while initRound() places the car by careerData.level.
     */
    public static byte levelIndex;

    public static int nextLevel;

    /* The driver 0..3 chosen in the menus */
    public static int carType;

    /**
     * Set by phase 0 so that phase 1 restarts the round exactly once.
     */
    private boolean restartPending = false;


    /**
     * The crowd sound waits until the frame time passes this. After it plays, this is set 3 s
     * ahead.
     */
    private static long crowdDeadline;
    /**
     * The enemy being jumped over, read by jumpUp().
     */
    private static byte hitEnemyIndex;


    /**
     * Set in moveTo() when the chosen slide also turns the car. The car then enters state 6.
     */
    private static byte spunFlag;
    /**
     * Side of the last finished scrape turn, 1 for left and 2 for right. Within 1 s of a
     * collision, moveTo() drops a new turn that goes the other way.
     */
    private static byte turnHitSide;
    /**
     * Tile kind at the last outline point tested in a real move. Kind 0 allows skid particles, 2
     * and 3 select the diagonal bounce tables, and 5 to 7 add trail particles.
     */
    private static byte surfaceType;
    /* Tip bonuses left for quick stops and for hops */
    public  int stopTipsLeft = 0;
    public int hopTipsLeft = 0;

    /**
     * A pedal press is accepted at most once per 200 ms. pedalTime is when the last one was
     * accepted.
     */
    private static long pedalTime = 0L;
    private static boolean pedalReady = true;

    /**
     * Start position and heading for a level index, read from the same tables that initRound()
     * uses.
     */
    public static int startX(int index){
        return GameConstants.levelStartX[index];
    }
    public static int startY(int index){
        return GameConstants.levelStartY[index];
    }
    public static int startFace(int index){
        return GameConstants.levelStartAngle[index];
    }

    /**
     * Places the car at the selected level's start, stopped and at rest (drive mode ends up as
     * AT_REST on the next update), with all input timers and one-shot permissions re-armed. Score,
     * clock and target are untouched. The round state is saved at the end, so restarting returns
     * here.
     */
    private static void initRound() {
        x = GameConstants.levelStartX[GameGlobals.careerData.level];
        y = GameConstants.levelStartY[GameGlobals.careerData.level];

        state = STATE_DRIVING;
        driveMode = DRIVE_SLOWING;

        speed = 0;

        faceAngle = GameConstants.levelStartAngle[GameGlobals.careerData.level];
        steerAngle = 0;
        velX = 0;
        velY = 0;
        // prevX is set equal to x, so the first move's velocity is only its own step.
        prevX = x;
        prevY = y;
        turnDir = 0;


        steerAngle = 0;
        bounceVel = 0;
        onRoadTile = 0;
        brakeCount = 0;
        idleCount = 0;
        canReverse = true;
        canBrakeStep = true;
        canAccelStep = true;
        firstPress = true;
        gear = 0;

        // Release times are set to now. A release soon after a restart can therefore register as a
        // double tap within 500 ms.
        leftReleaseTime = System.currentTimeMillis();
        rightReleaseTime = System.currentTimeMillis();
        leftReady = true;
        rightReady = true;
        accelReleaseTime = System.currentTimeMillis();
        brakeReleaseTime = System.currentTimeMillis();
        accelReady = true;
        brakeReady = true;


        skidCount = 0;

        turnHitSide = 0;  // 0=none, 1=left, 2=right
        hitSfxDeadline = 0L;
        crowdDeadline = 0L;
        honkCount = 0;
        GameScreen.timeUpPending = false;  // Clear a pending time-up
        saveState();

    }

    public final void reset() {
        this.initRound();
    }

    /**
     * Drops every held button and the fire press. Until new key events arrive, update() sees no
     * input.
     */
    public static void clearInputs(){
       accelHeld=false;
       brakeHeld=false;
       leftHeld=false;
       rightHeld=false;
       firePressed=false;
    }
    /**
     * Main update called from the game loop
     */
    public final void update() {
        int probeX = 0;
        int probeY = 0;
     // lastTarget keeps the last carried target after targetIndex returns to -1.
     if( targetIndex > -1 ) lastTarget = targetIndex;
     // While the guided sequence shows a page, the whole tick is skipped: no movement, no clock
     // and no effects.
     if(tutorialMode==1&& overlayShown==1){
        return;
     }
        switch(state) {
        case STATE_DRIVING:
           boolean jumped = false;
           // A jump over an active enemy is tried only when moving forward with faceDir 2 to 6,
           // headings that move toward +x, matching jumpUp(), which advances x. The car's 10 by 14
           // px box is tested against an equal box 8 px below the enemy's position.
           if(faceDir >= 2 && faceDir <= 6 && speed > 0) {
              for(byte i = 0; i < Enemy.count; ++i) {
                 if(GameScreen.enemies[i].status == 0) {
                  Enemy enemy = GameScreen.enemies[i];
                  if(GameScreen.rectsOverlap(x, y, 2560, 3584, enemy.x, enemy.y + 2048, 2560, 3584)) {
                         hitEnemyIndex = i;
                         state=STATE_JUMPING;
                         this.jumpUp();
                         payTip(500);
                         jumped=true;
                         break;
                  }
                 }
              }
           }

         if(!jumped) {
               // The snapshot is taken before this tick's move, so the saved fields hold where the
               // car started the tick.
               saveState();
               // A spin starts only when driving forward at 3 px per tick or more, steering past
               // the level's threshold, and the same direction was last released under 500 ms ago.
               // That is a quick re-tap into a hard turn. Modes 4 and 5 are the left and right
               // spins that isSpinning() checks for.
               if(driveMode == DRIVE_FORWARD && speed >= 768 &&
                 GameScreen.absValue(steerAngle) > GameConstants.spinThreshold[levelIndex]) {
                  if(leftHeld) {
                     if(System.currentTimeMillis() - leftReleaseTime < 500L &&
                       steerAngle < 0) {
                        driveMode = 4;
                        payTip(100);
                        GameScreen.playSfx(6);
                     }
                  } else if(rightHeld && System.currentTimeMillis() - rightReleaseTime < 500L &&
                    steerAngle > 0) {
                     driveMode = 5;
                     payTip(100);
                     GameScreen.playSfx(6);
                  }
               }

               if(isSpinning() == 0) {
                  skidCount = 0;
                  // For example, at speed 768 the limit is steerRate + 1536, unless the level's
                  // maxSteer is lower.
                  int steerStep = GameConstants.steerRate[levelIndex];
                  int absSpeed = GameScreen.absValue(speed);
                  int speedBonus = absSpeed << 1;
                  int steerLimit;
                  if((steerLimit = GameConstants.steerRate[levelIndex] + speedBonus) >
                    GameConstants.maxSteer[levelIndex]) {
                     steerLimit = GameConstants.maxSteer[levelIndex];
                  }

                  steerClamped = false;
                  // Holding a direction turns by steerRate per tick until the limit. Reaching the
                  // limit also cancels any automatic turn.
                  if(leftHeld) {
                     flagSteer = 1;
                     steerAngle -= steerStep;
                     if(steerAngle < -steerLimit) {
                        turnDir = 0;
                        steerAngle = -steerLimit;
                        steerClamped = true;
                     }

                     // A held key clears its ready flag. The first tick with neither key held then
                     // stamps the release time below.
                     leftReady = false;
                  } else if(rightHeld) {
                     flagSteer = 1;
                     steerAngle += steerStep;
                     if(steerAngle > steerLimit) {
                        turnDir = 0;
                        steerAngle = steerLimit;
                        steerClamped = true;
                     }

                     rightReady = false;
                  } else {
                     if(!leftReady) {
                        leftReleaseTime = System.currentTimeMillis();
                     }

                     if(!rightReady) {
                        rightReleaseTime = System.currentTimeMillis();
                     }

                     leftReady = true;
                     rightReady = true;
                     // With no steering key held, the steer angle unwinds by 1280 (5 degrees) per
                     // tick. When less than 5 degrees is left, it drops to 0 and an automatic turn
                     // starts: toward directionAngles[faceDir + 1] after steering right, or toward
                     // directionAngles[faceDir] after steering left. For example, 3000 becomes
                     // 1720 and then drops to 0 on the next tick.
                     if(steerAngle > 0) {
                        steerAngle -= 1280;
                        if(steerAngle < 1280) {
                           steerAngle = 0;
                           turnDir = 2;
                           int nextDir;
                           // Past direction 15 the target wraps to direction 0, and faceAngle
                           // jumps straight to 0.
                           if((nextDir = faceDir + 1) >= 16) {
                              nextDir = 0;
                              faceAngle = 0;
                           }

                           targetFace = GameConstants.directionAngles[nextDir];
                        }
                     } else if(steerAngle < 0) {
                        steerAngle += 1280;
                        if(steerAngle > -1280) {
                           steerAngle = 0;
                           turnDir = 1;
                           int nextDir;
                           if((nextDir = faceDir) < 0) {
                              nextDir = 15;
                              faceAngle = 91904;
                           }

                           targetFace = GameConstants.directionAngles[nextDir];
                        }
                     }

                     // The automatic turn moves faceAngle 5 degrees per tick and stops exactly on
                     // targetFace, so the car settles on one of the table headings.
                     if(steerAngle == 0) {
                        if(turnDir == 1) {
                           faceAngle -= 1280;
                           if(faceAngle <= targetFace) {
                              faceAngle = targetFace;
                              steerAngle = 0;
                              turnDir = 0;
                           }

                           faceAngle = wrapAngle(faceAngle);
                        } else if(turnDir == 2) {
                           faceAngle += 1280;
                           if(faceAngle >= targetFace) {
                              faceAngle = targetFace;
                              steerAngle = 0;
                              turnDir = 0;
                           }

                           faceAngle = wrapAngle(faceAngle);
                        } else {
                           steerAngle = 0;
                        }
                     }
                  }

                  // Below 1.5 px per tick (384), steering has no effect, so a stopped car cannot
                  // turn on the spot.
                  if(GameScreen.absValue(speed) < 384) {
                     steerAngle = 0;
                  }

                  // faceAngle is wrapped before updateFacing() so that faceDir stays within 0 to
                  // 15.
                  faceAngle += steerAngle;
                  faceAngle = wrapAngle(faceAngle);
                  updateFacing();
                  if(System.currentTimeMillis() - pedalTime > 200L) {
                     pedalReady = true;
                  }

                  // Accelerate takes priority when both pedals are held.
                  if(accelHeld && pedalReady) {
                     boolean doubleTap = false;
                     // The press counts as a double tap if accelerate was up and its release was
                     // stamped less than 500 ms ago.
                     if(accelReady && System.currentTimeMillis() - accelReleaseTime < 500L) {
                        doubleTap = true;
                     }

                     pedalTime = System.currentTimeMillis();
                     pedalReady = false;
                     brakeCount = 0;
                     // From rest, accelerate selects forward gear 0 only while firstPress is true.
                     if(speed == 0) {
                        if(firstPress) {
                           gear = 0;
                           driveMode = DRIVE_FORWARD;
                        }
                     } else if(speed < 0) {
                        // When rolling backward, a double tap halves speed into a hard stop, and
                        // reverse gear 0 coasts to a stop. Otherwise ++gear moves the negative
                        // reverse gear one step toward 0, giving a slower reverse.
                        if(doubleTap && !hardStopping) {
                           hardStopping = true;
                           spawnSkid();
                           flagSlide = 1;
                           GameScreen.playSfx(7);
                           speed = GameScreen.fixedMul(speed, 128);
                           driveMode = DRIVE_SLOWING;
                           if(this.stopTipsLeft > 0) {
                              payTip(25);
                              --this.stopTipsLeft;
                           }
                        } else if(gear == 0) {
                           driveMode = DRIVE_SLOWING;
                           hardStopping = false;
                           firstPress = false;
                           if(speed != 0) {
                              spawnSkid();
                              GameScreen.playSfx(7);
                           }
                        } else {
                           spawnSkid();
                           GameScreen.playSfx(7);
                           if(gear < 3) {
                              ++gear;
                              driveMode = DRIVE_REVERSE;
                           }
                        }
                     } else if(speed > 0 && doubleTap) {
                        // A forward double tap is a burst: top gear plus 1.5 px per tick, capped
                        // at 4.5 px per tick (1152). It applies only while speed is at or below
                        // top-gear speed.
                        gear = 3;
                        if(speed <= GameConstants.gearSpeeds[3]) {
                           speed += 384;
                           if(speed > 1152) {
                              speed = 1152;
                           }

                           spawnSkidMarks();
                           payTip(25);
                           spawnSkid();
                           flagBurst = 1;
                        }
                     } else if(gear < 3 && canAccelStep) {
                        // A plain press while moving forward shifts up one gear, at most once per
                        // accepted press.
                        canAccelStep = false;
                        ++gear;
                     }
                  } else if(brakeHeld && pedalReady) {
                     pedalTime = System.currentTimeMillis();
                     pedalReady = false;
                     boolean doubleTap = false;
                     if(brakeReady && System.currentTimeMillis() - brakeReleaseTime < 500L) {
                        doubleTap = true;
                     }

                     // Braking from rest enters reverse once. canReverse is cleared by forward
                     // braking and re-set only by initRound().
                     if(speed == 0) {
                        if(!hardStopping && canReverse) {
                           driveMode = DRIVE_REVERSE;
                           canReverse = false;
                        }
                     } else if(speed < 0) {
                        // A reverse double tap mirrors the forward burst. Beyond reverse top
                        // speed, speed is set back to that speed.
                        if(doubleTap) {
                           gear = -3;
                           if(speed >= -GameConstants.gearSpeeds[3]) {
                              speed -= 384;
                              if(speed < -1152) {
                                 speed = -1152;
                              }

                              spawnSkidMarks();
                              payTip(25);
                              spawnSkid();
                              flagBurst = 1;
                           } else {
                              speed = -GameConstants.gearSpeeds[3];
                           }
                        } else if(canBrakeStep) {
                           // A plain brake press while reversing selects a deeper reverse gear,
                           // down to -3.
                           canBrakeStep = false;
                           if(gear > -3) {
                              --gear;
                           }
                        }
                     } else if(speed > 0) {
                        // Braking while moving forward works as follows. A double tap starts a
                        // hard stop, and four accepted brake presses in a row start coasting.
                        // Otherwise each press drops a gear, or stops the car when in gear 0.
                        flagBrake = 1;
                        if(doubleTap && !hardStopping) {
                           hardStopping = true;
                           spawnSkid();
                           flagSlide = 1;
                           GameScreen.playSfx(7);
                           speed = GameScreen.fixedMul(speed, 128);
                           driveMode = DRIVE_SLOWING;
                           if(this.stopTipsLeft > 0) {
                              payTip(25);
                              --this.stopTipsLeft;
                           }
                        } else if(speed > 0 && brakeCount >= 4) {
                           canReverse = false;
                           hardStopping = false;
                           driveMode = DRIVE_SLOWING;
                        } else if(canBrakeStep) {
                           // Braking in gear 0 stops the car at once (AT_REST). A higher gear
                           // instead drops one step per press.
                           if(gear == 0) {
                              driveMode = DRIVE_AT_REST;
                              canReverse = false;
                              if(speed != 0) {
                                 spawnSkid();
                                 GameScreen.playSfx(7);
                              }
                           }

                           if(gear > 0) {
                              spawnSkid();
                              GameScreen.playSfx(7);
                              --gear;
                              canBrakeStep = false;
                           }
                        }
                     }

                     // An accepted accelerate press zeroes brakeCount. The no-pedal branch drops
                     // it back to 1 while moving, so reaching 4 needs accepted brake presses on
                     // consecutive ticks.
                     ++brakeCount;
                  } else {
                     // No pedal press was accepted this tick. The ready flags, release stamps and
                     // one-step permissions are kept up to date here, even while a pedal is held
                     // but throttled.
                     if(accelHeld) {
                        accelReady = false;
                     }

                     if(brakeHeld) {
                        brakeReady = false;
                     }

                     canBrakeStep = true;
                     canAccelStep = true;
                     if(!accelReady) {
                        accelReleaseTime = System.currentTimeMillis();
                     }

                     if(!brakeReady) {
                        brakeReleaseTime = System.currentTimeMillis();
                     }

                     if(!accelHeld) {
                        accelReady = true;
                     }

                     if(!brakeHeld) {
                        brakeReady = true;
                     }

                     // A stopped car is pinned in AT_REST with zero speed. It leaves only through
                     // one of the pedal branches above.
                     if(speed == 0 || driveMode == DRIVE_AT_REST) {//stationary
                        driveMode = DRIVE_AT_REST;
                        speed = 0;
                        idleCount = 0;
                        brakeCount = 0;
                        hardStopping = false;
                     }

                     if(brakeCount > 0 && driveMode != DRIVE_AT_REST) {
                        brakeCount = 1;
                        ++idleCount;
                     }
                  }

                  int savedGear;
                  switch(driveMode) {
                  case DRIVE_FORWARD:
                     // Above top-gear speed, for example after a burst, speed decays by 8 per
                     // tick. It then moves 50 per tick toward the selected gear's speed without
                     // overshooting: with a gear speed of 1024, a speed of 1000 becomes 1024, not
                     // 1050.
                     if(speed > GameConstants.gearSpeeds[3]) {
                        speed -= 8;
                        if(speed < GameConstants.gearSpeeds[3]) {
                           speed = GameConstants.gearSpeeds[3];
                        }
                     }

                     if(speed == GameConstants.gearSpeeds[3]) {
                        flagTopSpeed = 1;
                     }

                     if(speed != GameConstants.gearSpeeds[gear]) {
                        if(speed < GameConstants.gearSpeeds[gear]) {
                           speed += 50;
                           if(speed > GameConstants.gearSpeeds[gear]) {
                              speed = GameConstants.gearSpeeds[gear];
                           }
                        } else {
                           speed -= 50;
                           if(speed < GameConstants.gearSpeeds[gear]) {
                              speed = GameConstants.gearSpeeds[gear];
                           }
                        }
                     }
                     break;
                  // Reverse uses the same table, negated. gear may be negative here, so its
                  // absolute value is used as the index and then restored.
                  case DRIVE_REVERSE:
                     if(speed < -GameConstants.gearSpeeds[3]) {
                        speed += 8;
                        if(speed > -GameConstants.gearSpeeds[3]) {
                           speed = -GameConstants.gearSpeeds[3];
                        }
                     }

                     if(speed == -GameConstants.gearSpeeds[3]) {
                        flagTopSpeed = 1;
                     }

                     savedGear = gear;
                     if(gear < 0) {
                        gear = -gear;
                     }

                     if(speed != -GameConstants.gearSpeeds[gear]) {
                        if(speed > -GameConstants.gearSpeeds[gear]) {
                           speed -= 50;
                           if(speed < -GameConstants.gearSpeeds[gear]) {
                              speed = -GameConstants.gearSpeeds[gear];
                           }
                        } else {
                           speed += 50;
                           if(speed > -GameConstants.gearSpeeds[gear]) {
                              speed = -GameConstants.gearSpeeds[gear];
                           }
                        }
                     }

                     gear = savedGear;
                     break;
                  case DRIVE_SLOWING:
                     // Coasting: below 150, speed stops at once. Otherwise 150 comes off per tick,
                     // or 128 with skid marks each tick during a hard stop. gear follows as the
                     // highest of 0 to 2 whose speed is still reached.
                     if(GameScreen.absValue(speed) < 150) {
                        speed = 0;
                        driveMode = DRIVE_AT_REST;
                     } else {
                        int brake;
                        if(hardStopping) {
                           brake = 128;
                           spawnSkidMarks();
                           spawnSkid();
                        } else {
                           brake = 150;
                        }

                        if(speed > 0) {
                           speed -= brake;

                           for(savedGear = 0; savedGear < 3; ++savedGear) {
                              if(speed >= GameConstants.gearSpeeds[savedGear]) {
                                 gear = savedGear;
                              }
                           }

                           if(speed <= 0) {
                              speed = 0;
                              driveMode = DRIVE_AT_REST;
                           }
                        } else {
                           // Reverse loses the brake amount twice per tick, so it stops twice as
                           // fast. For example, -1000 becomes -700.
                           speed += brake;
                           speed += brake;

                           if(speed > 0) {
                              speed = 0;
                              gear = 0;
                              driveMode = DRIVE_AT_REST;
                           }
                        }
                     }
                     break;
                  case DRIVE_AT_REST:
                     // At rest the heading snaps to the exact table angle of faceDir, which drops
                     // any leftover fraction.
                     speed = 0;
                     gear = 0;
                     faceAngle = GameConstants.directionAngles[faceDir];
                     break;
                  default:
                  }

                  // Dividing by 1280 (5.0 in 24.8) makes the step one fifth of speed along the
                  // heading. The target also adds 207/256 of last tick's real displacement. In
                  // steady motion the displacement therefore builds up to 256/49 times the step,
                  // about 1.045 times speed.
                  int moveAngle = faceAngle >> 8;
                  int moveX = GameScreen.fixedMul(speed, GameScreen.sinFixed(moveAngle));
                  int moveY = -GameScreen.fixedMul(speed, GameScreen.cosFixed(moveAngle));
                  int stepX = GameScreen.fixedDiv(moveX, 1280);
                  int stepY = GameScreen.fixedDiv(moveY, 1280);
                  int nextX = x + stepX;
                  int nextY = y + stepY;
                  // moveTo() returns true only when it starts a collision slide. This block
                  // therefore follows an ordinary move, or a blocked one that found no slide.
                  if(!this.moveTo(nextX + GameScreen.fixedMul(velX, 207),
                    nextY + GameScreen.fixedMul(velY, 207))) {
                     // A fire press turns the move into a hop. bounceAccel starts at -2 px per
                     // tick squared, so bounceVel goes up first and then comes back to 0, which
                     // ends STATE_BOUNCING.
                     if(firePressed) {
                        state = STATE_BOUNCING;
                        if(this.hopTipsLeft > 0) {
                           payTip(25);
                           --this.hopTipsLeft;
                        }

                        if(speed != 0 && speed <= GameConstants.gearSpeeds[3] && speed > 1152) {
                           speed = 1152;
                        }

                        spawnSkidMarks();
                        // With bounceAccel starting at -512 and growing by 64 each tick, bounceVel
                        // goes -448, -832, -1152 and so on. It peaks at -1792 (7 px up) after 7
                        // ticks and passes 0 on the 16th tick.
                        bounceAccel = -512;
                        bounceVel = 0;
                        GameScreen.playSfx(4);
                     } else if(GameScreen.absValue(speed) >= 896) {
                        // At 3.5 px per tick or more with the steering at its limit, each tick
                        // puffs exhaust and counts up. The crowd sound plays when the count
                        // reaches exactly 10, at most once every 3 s.
                        if(steerClamped) {
                           ++honkCount;
                           spawnExhaust();
                           if(crowdDeadline < GameScreen.getFrameTime() &&
                             honkCount == 10) {
                              GameScreen.playSfx(6);
                              crowdDeadline = GameScreen.getFrameTime() + 3000L;
                           }
                        } else {
                           honkCount = 0;
                           crowdDeadline = GameScreen.getFrameTime();
                        }
                     }
                  }
               } else {
                  spawnExhaust();
                  // Each spin tick turns the car 15 degrees (3840) while it moves along a heading
                  // 30 degrees behind the turn, so it slides sideways. Letting go of the steering
                  // key ends the spin.
                  spin: {
                     int trailAngle;
                     if(driveMode == 4) {
                        if(!leftHeld) {
                           recoverFromSpin();
                           break spin;
                        }

                        faceAngle -= 3840;
                        trailAngle = faceAngle + 7680;
                     } else {
                        if(!rightHeld) {
                           recoverFromSpin();
                           break spin;
                        }

                        faceAngle += 3840;
                        trailAngle = faceAngle - 7680;
                     }

                     faceAngle = wrapAngle(faceAngle);
                     int moveAngle = wrapAngle(trailAngle) >> 8;
                     int moveX = GameScreen.fixedMul(speed, GameScreen.sinFixed(moveAngle));
                     int moveY = -GameScreen.fixedMul(speed, GameScreen.cosFixed(moveAngle));
                     int stepX = GameScreen.fixedDiv(moveX, 1280);
                     int stepY = GameScreen.fixedDiv(moveY, 1280);
                     int nextX = x + stepX;
                     int nextY = y + stepY;
                     // If moveTo() starts a slide, the spin drive mode is replaced.
                     if(this.moveTo(nextX + GameScreen.fixedMul(velX, 207), nextY + GameScreen.fixedMul(velY, 207))) {
                        if(!lamppostHit) {
                           driveMode = DRIVE_AT_REST;
                        } else {
                           driveMode = DRIVE_FORWARD;
                        }
                     }

                     // Below 0.5 px per tick the spin ends on its own, and recoverFromSpin() adds
                     // 3 px per tick back.
                     if(speed < 128) {
                        recoverFromSpin();
                     }

                     updateFacing();
                  }

                  // Up to 30 skid particles per spin or per stretch of normal driving, and only on
                  // surface 0. skidCount is zeroed every non-spin tick.
                  if(skidCount < 30 && surfaceType == 0) {
                     ++skidCount;
                     Particle.spawnEffect(17, x, y, faceAngle,
                       GameConstants.skidFrames[faceDir], 0);
                  }
               }

               applyGravity();
               // On a cell whose base tile is -127, the overlay tile under the car centre is
               // checked against the level's roadTiles list, which ends with -127. Each match
               // spawns effect 30.
               if(onRoadTile == 1) {
                  for(int cnt=0;GameConstants.roadTiles[TileMap.levelIndex][cnt] != -127;cnt++){
                     if( (TileMap.getOverlayTile(((x>>8)/8), ((y>>8)/8)) == GameConstants.roadTiles[TileMap.levelIndex][cnt] )){
                        Particle.spawnEffect(30, x, y, 1, 0, 0);
                     } 
                  }
               }

               // Kinds 5, 6 and 7 each leave their own trail effect while the car is moving.
               if(speed != 0) {
               switch(surfaceType) {
               case 5:
                  Particle.spawnEffect(30, x, y, 1, 0, 0);
                  break;
               case 6:
                  Particle.spawnEffect(3, x, y, 1, 0, 0);
                  break;
               case 7:
                  Particle.spawnEffect(31, x, y, 1, 0, 0);
               }
               }

               // When no tip has been paid for 1,000,000 ms, the timer restarts and a carried
               // customer pays 250.
               if(GameScreen.getFrameTime() > idleDeadline) {
                  resetIdleTimer();
                  if(targetIndex > -1) {
                     payTip(250);
                  }
               }
            }
            break;
        case STATE_BOUNCING:
          // Bouncing keeps moving along the heading like normal driving, while bounceVel gives the
          // vertical hop. The hop ends when bounceVel comes back down to 0. flagHop is set
          // then, and the car is back in STATE_DRIVING.
          int moveAngle=(faceAngle) >>8;
          int moveX=GameScreen.fixedMul(speed,GameScreen.sinFixed(moveAngle));
          int moveY=-GameScreen.fixedMul(speed,GameScreen.cosFixed(moveAngle));
          int stepX=GameScreen.fixedDiv(moveX,1280);
          int stepY=GameScreen.fixedDiv(moveY,1280);
          int nextX=x+stepX;
          int nextY=y+stepY;
          nextX=nextX+GameScreen.fixedMul(velX,207);
          nextY=nextY+GameScreen.fixedMul(velY,207);
          bounceAccel+=64;
          bounceVel+=bounceAccel;
          if(bounceVel>0){
           bounceVel=0;
           state=STATE_DRIVING;
           flagHop=1;
          }
          // During a hop collides() skips decor, so the car passes over it without breaking it.
          // moveTo() can still switch to a slide state, where applyGravity() brings the car down.
          this.moveTo(nextX, nextY);
          resetIdleTimer();
          break;
        case STATE_COLLIDING:
           // Walks 2 px per tick on each axis toward the slide target. The state ends only on
           // reaching the target exactly.
           x = approachValue(x, targetX, 512);
           y = approachValue(y, targetY, 512);
           if(x == targetX && y == targetY) {
new StringBuffer().append("collide done,speed=").append(speed).append(",accel=").append(driveMode).toString();
              prevX = x;
              prevY = y;
              // Probes 4 px ahead along the heading (behind when reversing) with realMove on. This
              // refreshes the surface and lamppost state and can break decor in front of the car.
              int pushAngle = faceAngle >> 8;
              int push = 1024;
              if(speed < 0) {
                  push = -1024;
              }

              probeX = GameScreen.fixedMul(push, GameScreen.sinFixed(pushAngle));
              probeY = -GameScreen.fixedMul(push, GameScreen.cosFixed(pushAngle));
              collides(x + probeX, y + probeY, false);
              // A second collision within 1 s of the last one stops the car dead. Otherwise
              // velocity is cleared: a car moving forward keeps going at reboundSpeed, and a
              // reversing car stops.
              if(System.currentTimeMillis() - lastCollideTime < 1000L) {
                  speed = 0;
                  gear = 0;
                  velX = 0;
                  velY = 0;
              } else if(lamppostHit) {
                  velX /= 2;//recoil
                  velY /= 2;
              } else {
                  velX = 0;
                  velY = 0;
                  if(speed > 0) {
                     speed = GameConstants.reboundSpeed;
                     driveMode = DRIVE_FORWARD;
                  } else {
                     speed = 0;
                     driveMode = DRIVE_AT_REST;
                  }
              }

              lastCollideTime = System.currentTimeMillis();
              state = STATE_DRIVING;
           }

           // applyGravity() lets a hop that a slide cut short settle back to the ground.
           applyGravity();
           resetIdleTimer();
           break;
        case STATE_JUMPING:
           this.jumpUp();
           break;
        case 5:// landing after jumping past an enemy
           // Finishes the jump like the end of a hop, moving 4 px right per tick until bounceVel
           // rises above 0.
           bounceAccel += 64;
           bounceVel += bounceAccel;
           speed = 1024;
           x += speed;
           if(bounceVel > 0) {
              bounceVel = 0;
              velY = 0;
              prevX = x;
              prevY = y;
              savedFaceDir = faceDir;
              state = STATE_DRIVING;
              spawnSkidMarks();
           }
           break;
        case 6://SIDESCRAPE STATE
           // Slides 2 px per axis toward the target while turning 16 degrees (4096) per tick
           // toward targetFace. turnHitSide records which way the turn went.
           x = approachValue(x, targetX, 512);
           y = approachValue(y, targetY, 512);
           spawnSparks();
           if(turnDir == 1) {
              faceAngle -= 4096;
              if(faceAngle <= targetFace) {
                 faceAngle = targetFace;
                 steerAngle = 0;
                 turnDir = 0;
                 turnHitSide = 1;
              }

              faceAngle = wrapAngle(faceAngle);
           } else if(turnDir == 2) {//Turning right
              faceAngle += 4096;
              if(faceAngle >= targetFace) {
                 faceAngle = targetFace;
                 steerAngle = 0;
                 turnHitSide = 2;
                 turnDir = 0;
              }

              faceAngle = wrapAngle(faceAngle);
           }

           // The state ends only once both the slide and the turn are done. Holding brake at that
           // point stops the car.
           if(x == targetX && y == targetY && turnDir == 0) {
              velX = 0;
              velY = 0;
              prevX = x;
              prevY = y;
              if(speed > 0) {
                 driveMode = DRIVE_FORWARD;
              }
                  
              if(brakeHeld) {
                 speed = 0;
                 driveMode = DRIVE_AT_REST;
              }

              state = STATE_DRIVING;
              updateFacing();
              lastCollideTime = System.currentTimeMillis();
           }

           applyGravity();
           resetIdleTimer();
        }

        // Refreshed after every state, so the next moveTo() decides turns using the current cell.
        onRoadTile=isRoadBlocked(x,y);
        if(tutorialMode == 0 ){
        long elapsed;
        // A gap of more than 500 ms since the last update is not charged. Otherwise each update
        // costs a fixed 62 ms whatever the real time, so the clock follows the update rate. For
        // example, at 16 updates a second it drops 992 ms per second.
        if((elapsed = System.currentTimeMillis() - lastTickTime) > 500L) {
            lastTickTime = System.currentTimeMillis();
        } else {
            lastTickTime = System.currentTimeMillis();
            raceTime -= 62L;
            timeLeft -= 62L;
        }

        if(raceTime < 0L) {
            raceTime = 0L;
        }

        if(timeLeft < 0L) {
            timeLeft = 0L;
        }
        }
    }

    /**
     * Pushes the idle deadline 1,000,000 ms ahead. payTip() and the non-driving states call this.
     */
    public static void resetIdleTimer() {
        idleDeadline = GameScreen.getFrameTime() + 1000000L;
    }

    /**
     * Hit by another vehicle: debris appears between the two positions, speed and velocity are cut
     * to 180/256 (about 70%), and any spin ends.
     */
    public static void onHit(HudPanel vehicle) {
        GameScreen.playSfx(5);
        // + binds tighter than >>, so this is the average of the car's and the vehicle's x.
        int carAndHitX = x + vehicle.position.x >> 1;
        int carAndHitY = y + vehicle.position.y >> 1;

        for (int i = 0; i < 20; ++i) {
            // Each particle is offset from the midpoint by random(3072) minus 1536 on each axis.
            Particle.spawnEffect(7, carAndHitX + (GameGlobals.gameScreen.random(3072) - 1536),
                carAndHitY + (GameGlobals.gameScreen.random(3072) - 1536), 0, 0, 0);
        }

        velX = GameScreen.fixedMul(velX, 180);
        velY = GameScreen.fixedMul(velY, 180);
        speed = GameScreen.fixedMul(speed, 180);
        if (isSpinning() == 1) {
           recoverFromSpin();
        }
    }

    /**
     * Centre minus 8 gives the sprite's top-left corner. For example, x 25600 (100 px) with camX
     * 40 gives 52.
     */
    public static void setCameraOffset(int camX, int camY) {
        screenX = (x >> 8) - camX - 8;
        screenY = (y >> 8) - camY - 8;
    }

    /**
     * Corrects by at most one full turn, so inputs must lie within one turn of the range 0 to
     * 92159. For example, -1280 becomes 90880.
     */
    public static int wrapAngle(int angle) {
        if(angle < 0) {
            angle += 92160;
        }

        if(angle >= 92160) {
            angle -= 92160;
        }

        return angle;
    }

    /**
     * Moves current by step toward target and never past it. For example, 1000 toward 1200 by 512
     * gives 1200. Equal values come back unchanged.
     */
    public static int approachValue(int current,int target,int step) {
        if(current < target) {
           current += step;
           if(current > target) {
              current = target;
           }
        } else if(current > target && (current -= step) < target) {
           current = target;
        }

        return current;
     }

    /**
     * While passing over an enemy, speed eases to 1024 by 256 per tick and is added directly to x.
     * y eases toward 10 px below the enemy, and the lift is half the distance already passed. Once
     * the car is more than 36.5 px (9344) past the enemy, landing state 5 takes over.
     */
    private void jumpUp() {
        int enemyX = GameScreen.enemies[hitEnemyIndex].x;
        int enemyY = GameScreen.enemies[hitEnemyIndex].y;
        speed = approachValue(speed, 1024, 256);
        x += speed;
        y = approachValue(y, enemyY + 2560, 1024);
new StringBuffer().append("jumpup:").append(y>>8).toString();
        int pastEnemy;
        if(  (pastEnemy = x - enemyX)<0){
          pastEnemy=0;
        }
        if(pastEnemy > 9344) {
            state = 5;
            bounceAccel = -512;
        } else {
            // For example, 16 px past (4096) gives a lift of 2048, which drawCar() shows 8 px
            // higher. faceAngle 23040 is a quarter turn, direction 4.
            bounceVel = -(pastEnemy >> 1);
            faceAngle = 23040;
            updateFacing();
        }

    }

    /**
     * Spawns one particle (the loop runs once) 8 px behind the centre, or 8 px ahead when
     * reversing. It is aimed half a turn from the heading plus a small random spread, with a frame
     * from random(4).
     */
    private static void spawnExhaust() {
        int angle = faceAngle >> 8;

        for (int shotAngle = wrapAngle(faceAngle + 46080 + GameGlobals.gameScreen.random(2048) + 4), shotFrame = GameGlobals.gameScreen
            .random(4), offset = -2048, n = 0; n < 1; ++n) {
            if (speed < 0) {
                offset = 2048;
            }

            int offsetX = GameScreen.fixedMul(offset,
                GameScreen.sinFixed(angle));
            int offsetY = -GameScreen.fixedMul(offset,
                GameScreen.cosFixed(angle));
            Particle.spawnEffect(1, offsetX + x, offsetY + y, shotAngle, shotFrame, 0);
        }

    }

    /**
     * Skid particles appear only on surface kind 0.
     */
    private static void spawnSkid() {
        if (surfaceType == 0) {
            Particle.spawnEffect(17, x, y, faceAngle, faceDir, 0);
        }

    }

    /**
     * Returns 1 when the base tile of the 8 px cell holding the point is -127, otherwise 0. Adding
     * 127 and testing for 0 is the same check.
     */
    public static int isRoadBlocked(int px,int py){
        int cx = (px >> 8) / 8;
        int cy = (py >> 8) / 8;
        int tile = TileMap.getBaseTile(cx, cy);
        tile += 127;
        if(tile == 0) {
           return 1;
        }
        return 0;
    }
    /**
     * Does the same step as a hop tick, but clamps bounceVel at 0 instead of ending a state.
     */
    private static void applyGravity() {
        bounceAccel += 64;
        bounceVel += bounceAccel;
        if (bounceVel > 0) {
            bounceVel = 0;
        }

    }

    /**
     * The loop runs once. Both effects go at the last tested outline point, converted back to
     * 24.8.
     */
    private static void spawnSparks() {
        for (int i = 0; i < 1; ++i) {
            Particle.spawnEffect(27, hitPixelX << 8, hitPixelY << 8, 0, 0, 0);
            Particle.spawnEffect(28, hitPixelX << 8, hitPixelY << 8, 0, 0, 0);
        }

    }

    /**
     * Tries the move with a real collision test, and if it is free, commits it and returns false.
     * If it is blocked, it finds the first colliding point along the way, then tries up to 24
     * small offsets from the bounce tables. The first free offset sets the colliding or scrape
     * state and returns true. If none is free, the car goes back to the last accepted position and
     * the method returns false.
     */
    private boolean moveTo(int targetx,int targety) {
     //try moving to target based on current direction
        boolean collided = collides(targetx, targety, true);
        int scrape = 0;
     //if no collision movement is successful!
        if(!collided) {
           x = targetx;
           y = targety;
           // velX is the real displacement, which feeds the momentum term of the next move.
           velX = x - prevX;
           velY = y - prevY;
           prevX = x;
           prevY = y;
           savedFaceAngle = faceAngle;
           savedFaceDir = faceDir;
           return false;
        } else {
         //handle collision spark/scrape particle effects
           if(!hitWall) {
              if((! lamppostHit)) {
                 scrape = 1;
              }
           } else {
              // A wall hit puffs dust near its 8 px cell. For example, hit pixel (37,50) puts the
              // dust at (36,50).
              int dustX = (hitPixelX / 8) << 3;
              dustX += 4;
              int dustY = (hitPixelY / 8) << 3;
              dustY += 2;
              Particle.spawnEffect(3, dustX<<8, dustY<<8, 1, 0, 0);
           }

           int originalAngle = faceAngle;
           int secondPass = 0;
           // First-pass probes test the outline at the exact table angle of faceDir. The second
           // pass restores the real angle.
           faceAngle = GameConstants.directionAngles[faceDir];
           new StringBuffer().append("lerp. lx=").append(targetx >> 8).append(", ly=").append(targety >> 8).
           append(", oldx=").append(prevX>>8).append(", oldy=").append(prevY>>8).toString();

           int newx=prevX;
           int newy=prevY;
           int orderBase = faceDir << 2;
           int steps = 0;
           boolean colliding = false;

         //step from the last valid position towards the target until it collides
           while(steps < 16 && !colliding){
              newx = approachValue(newx, targetx, 256);
              newy = approachValue(newy, targety, 256);
              new StringBuffer().append("lx=").append(newx >> 8).append(", ly=").append(newy >> 8).toString();
              colliding = collides(newx, newy, false);
              steps++;
           }
new StringBuffer().append("Collision iterations=").append(steps).toString();

           // In the first pass, attempts 0 to 3 use the order table for the tile kind; for
           // ordinary tiles the entry is faceDir * 4 + attempt. If all four fail, attempt is reset
           // to 0 and the loop step makes it 1. The second pass therefore tries orders 1 to 23,
           // offset from the blocked target itself.
           for(int attempt = 0; attempt < 24; ++attempt) {
              int order = attempt;

              if(attempt < 4 && secondPass == 0) {
                 switch(surfaceType) {
                 case 2:
                    order = GameConstants.leftBounceOrder[attempt];
                    new StringBuffer().append("new (LEFT)bounce order:").append(attempt).toString();
                    break;
                 case 3:
                    order = GameConstants.rightBounceOrder[attempt];
                    new StringBuffer().append("new (RIGHT)bounce order:").append(attempt).toString();
                    break;
                 default:
                    order = GameConstants.bounceOrder[orderBase + attempt];
                    new StringBuffer().append("new bounce order:").append(orderBase + attempt).toString();
                 }
              } else {
                 newx = targetx;
                 newy = targety;
                 new StringBuffer().append("restored newx, newy").append(attempt).toString();
              }

              int slideX = newx + GameConstants.bounceOffsetX[order];
              int slideY = newy + GameConstants.bounceOffsetY[order];

              boolean blocked = collides(slideX, slideY, false);
              spunFlag=0;
              // On the first two attempts of the first pass, while moving forward, a free slide
              // may also turn the car by the tile kind's delta table. For ordinary tiles the index
              // is (faceDir / 4) * 8 + attempt * 4 + faceDir % 4. For example, direction 6 on
              // attempt 1 uses entry 14.
              if(!blocked && speed > 0 && secondPass == 0 && attempt < 2) {
                 int oldFaceDir = faceDir;
                 int oldFaceAngle = faceAngle;
                 switch(surfaceType) {
                 case 2:
                    faceDir += GameConstants.leftSpinDelta[faceDir];
                    break;
                 case 3:
                    faceDir += GameConstants.rightSpinDelta[faceDir];
                    break;
                 default:
                    int quarter = faceDir & 3;
                    orderBase = (faceDir >> 2) << 3;
                    faceDir += GameConstants.spinDelta[orderBase + (attempt<<2) + quarter];
                 }

                 faceDir &= 15;
                 faceAngle = GameConstants.directionAngles[faceDir];
                 //confirm the proposed new face isnt colliding
                 if(blocked = collides(slideX, slideY, false)) {
                    new StringBuffer().append("cant spin car from ").append(oldFaceDir).append(" to faceDir:").append(faceDir).toString();
                    // If the outline is blocked at the new direction, the turn is dropped but the
                    // slide is still taken.
                    blocked = false;
                    faceAngle = oldFaceAngle;
                    faceDir = oldFaceDir;
                 } else {
                 //prepare to spin to alternative face trajectory
                    new StringBuffer().append("car spun from:").append(oldFaceDir).append(", to:").append(faceDir).toString();
                    spunFlag=1;
                    // The heading is restored here, and state 6 performs the turn gradually.
                    // turnDir takes the shorter way: if the gap is at most half a turn (46080), it
                    // turns directly toward targetFace, otherwise it goes the other way round.
                    targetFace = GameConstants.directionAngles[faceDir];
                    faceAngle = oldFaceAngle;
                    faceDir = oldFaceDir;
                    if(faceAngle < targetFace) {
                       if(GameScreen.absValue(faceAngle - targetFace) <= 46080) {
                          turnDir = 2;
                       } else {
                          turnDir = 1;
                       }
                    } else if(GameScreen.absValue(faceAngle - targetFace) > 46080) {
                       turnDir = 2;
                    } else {
                       turnDir = 1;
                    }

                    new StringBuffer().append("car turning:").append(turnDir).append(",dir=").append(faceAngle).append(",dest=").append(turnDir).toString();
                 }
              }

              if(!blocked) {
                 // A turn is dropped when it would go against a scrape turn finished less than 1 s
                 // ago, or when the car is on a -127 base cell.
                 if(System.currentTimeMillis() - lastCollideTime < 1000L && turnHitSide != 0 && turnDir != turnHitSide) {
                    spunFlag = 0;
                 }

                 if(onRoadTile == 1) {
                    spunFlag = 0;
                 }

                 if(spunFlag == 1) {
                    state = 6;
                 } else { //reset turn animation
                    state = STATE_COLLIDING;
                    turnDir = 0;
                 }

                 targetX = slideX;
                 targetY = slideY;
                 // Sparks mark a block that was not a kind-4 wall. Walls get dust instead.
                 if(scrape == 1) {
                    Particle.spawnEffect(2, hitPixelX << 8, hitPixelY << 8, 0, 0, 0);
                    spawnSparks();
                 }

                 return true;
              }

              if(attempt >= 3 && secondPass == 0) {
                 secondPass = 1;
                 faceAngle = originalAngle;
                 attempt = 0;//restarts the check cycle with the original angle
              }
           }

           // No offset was free, so the car returns to the last accepted position and heading. If
           // even that collides at the restored heading, the round restarts at the level start.
           velX = 0;
           velY = 0;
           x = prevX;
           y = prevY;
           faceAngle = savedFaceAngle;
           faceDir = savedFaceDir;
           turnDir = 0;
           if(collides(x, y, false)) {
              initRound();
              GameScreen.tileMap.updateCamera(true);
           }

           return false;
        }
    }

 /**
  * Returns the nearest column to the left of cell whose decor is -127; cell itself is never read.
  * For example, if column 9 holds part of an object and column 8 is empty, scanLeft(10, row)
  * returns 8.
  */
 private static int scanLeft(int cell, int row) {
    int left = cell;
    for (byte tile = -126; tile != -127; tile = TileMap.getDecorTile(left, row)) {
       --left;
    }

    return left;
 }

 /**
  * Each clearDecor helper writes -127, which collides() treats as no decor, over a block of cells
  * whose top-left corner is (x, y). The block is 3 columns by 2 rows here.
  */
 private static void clearDecor3x2(int x, int y) {
    for(int j = 0; j < 3; ++j) {
       TileMap.setDecorTile((byte)-127, x + j, y);
       TileMap.setDecorTile((byte)-127, x + j, y + 1);
    }
 }

 private static void clearDecor1x2(int x, int y) {
    TileMap.setDecorTile((byte)-127, x, y);
    TileMap.setDecorTile((byte)-127, x, y + 1);
 }

 private static void clearDecor2x2(int x, int y) {
    clearDecor1x2(x, y);
    clearDecor1x2(x + 1, y);
 }

 private static void clearDecor2x1(int x, int y) {
    TileMap.setDecorTile((byte)-127, x, y);
    TileMap.setDecorTile((byte)-127, x + 1, y);
 }

 /**
  * Each debris helper converts a decor cell to 24.8 pixels (cell times 8 px, shifted left by 8)
  * for the effect position.
  */
 private static void spawnDebrisA(int x, int y) {
    Particle.spawnEffect(14, x << 3 << 8, y << 3 << 8, 12, 256, 256);
 }

 private static void spawnDebrisB(int x, int y) {
    Particle.spawnEffect(14, x << 3 << 8, y << 3 << 8, 12, 256, 256);
 }

 private static void spawnDebrisC(int x, int y) {
    Particle.spawnEffect(9, x << 3 << 8, y << 3 << 8, 0, 0, 0);
    Particle.spawnEffect(14, x << 3 << 8, y << 3 << 8, 12, 256, 256);
 }

 private static void spawnDebrisD(int x, int y) {
    Particle.spawnEffect(13, x << 3 << 8, y << 3 << 8, 8, 384, 384);
 }

 private static void spawnDebrisE(int x, int y) {
    Particle.spawnEffect(8, x << 3 << 8, y << 3 << 8, 6, 48, 48);
 }

 private static void spawnDebrisF(int x, int y) {
    Particle.spawnEffect(29, x << 3 << 8, y << 3 << 8, 3, 48, 48);
 }

    /**
     * Tests all outline points, rotated by the current heading, against the tile map. It returns
     * true on the first blocking point. realMove is true for a real move: only then are the surface
     * type updated, sounds played, decor knocked down and lampposts handled. The probes in moveTo
     * pass false so they have no side effects.
     */
    private static boolean collides(int px, int py, boolean realMove) {
        if (realMove) {
            lamppostHit = false;
        }

        // Each offset is rotated by the heading (x cos - y sin, y cos + x sin), added to the
        // point, and reduced to whole pixels and then to 8 px cells.
        int angle = faceAngle >> 8;

        for (int i = 0; i < collisionCount; ++i) {
            int pixelX = GameScreen.fixedMul(collisionOffsetsX[i],
                GameScreen.cosFixed(angle)) - GameScreen
                .fixedMul(collisionOffsetsY[i], GameScreen.sinFixed(angle));
            pixelX += px;
            int pixelY = GameScreen.fixedMul(collisionOffsetsY[i],
                GameScreen.cosFixed(angle)) + GameScreen.fixedMul(
                collisionOffsetsX[i], GameScreen.sinFixed(angle));
            pixelY += py;
            pixelX >>= 8;
            pixelY >>= 8;
            hitWall = false;
            hitPixelX = pixelX;
            hitPixelY = pixelY;
            int tileX = pixelX / 8;
            int tileY = pixelY / 8;
            boolean hasDecor = false;
            byte decorTile = 0;
            int decorX = 0;
            int decorY = 0;
            byte found;
            // Decor values from -126 to -100 count only on real moves outside a hop. Probes and
            // hops therefore never break decor.
            if (realMove && state != STATE_BOUNCING && (found = TileMap.getDecorTile(tileX, tileY))
                  > -127 && found <= -100) {
                hasDecor = true;
                decorTile = found;
                decorX = tileX;
                decorY = tileY;
            }

            byte baseTile = TileMap.getBaseTile(tileX, tileY);
            byte kind = TileMap.lookupByte(baseTile);
            if (realMove) {
                // surfaceType is overwritten for each point tested, so it ends as the kind of the
                // last point reached.
                surfaceType = kind;
            }

            // Kinds 0, 5, 6 and 7 are open ground where decor breaks. Kinds 1 and 4 are solid, and
            // 2 and 3 block half of each cell along a diagonal. Any other kind is open.
            switch (kind) {
            case 0:
            case 5:
            case 6:
            case 7:
                if (hasDecor) {
                    // Every decor break pays a 100 tip and plays a sound, except for -111. For
                    // example, -112 turns into -111 on its first hit, and later hits on -111 match
                    // no case, so they pay nothing and change nothing.
                    if (decorTile != -111) {
                        payTip(100);
                        GameScreen.playSfx(5);
                    }

                    int left;
                    switch (decorTile) {
                    case -126:
                    case -125:
                        // Objects -126 to -121 are cleared as 3 by 2 cells from the column that
                        // scanLeft() finds. -126 and -125 start at their own row; -124 to -121
                        // start at the row above.
                        left = scanLeft(decorX, decorY);
                        clearDecor3x2(left, decorY);
                        spawnDebrisC(left + 1, decorY + 1);
                        break;
                    case -124:
                    case -123:
                    case -122:
                    case -121:
                        left = scanLeft(decorX, decorY);
                        clearDecor3x2(left, decorY - 1);
                        spawnDebrisC(left + 1, decorY);
                        break;
                    // Paired values mark the cells of one object. The second value of a pair
                    // starts the cleared block one cell to the left (-119, -109, -105) or one cell
                    // up (-117, -115, -108, -104, -100). -107 and -103 start it one cell left and
                    // one cell up.
                    case -120:
                        clearDecor2x1(decorX, decorY);
                        spawnDebrisE(decorX, decorY);
                        break;
                    case -119:
                        clearDecor2x1(decorX - 1, decorY);
                        spawnDebrisE(decorX - 1, decorY);
                        break;
                    case -118:
                        clearDecor1x2(decorX, decorY);
                        spawnDebrisE(decorX, decorY);
                        break;
                    case -117:
                        clearDecor1x2(decorX, decorY - 1);
                        spawnDebrisE(decorX, decorY - 1);
                        break;
                    case -116:
                        clearDecor1x2(decorX, decorY);
                        spawnDebrisD(decorX, decorY);
                        break;
                    case -115:
                        clearDecor1x2(decorX, decorY - 1);
                        spawnDebrisD(decorX, decorY - 1);
                        break;
                    case -114:
                    case -113:
                        TileMap.setDecorTile((byte)-127, decorX, decorY);
                        Particle.spawnEffect(15, decorX << 3 << 8,
                            decorY << 3 << 8, 2, 384, 384);
                        break;
                    // -112 is not cleared but swapped for -111. Three effects appear 4 px right of
                    // the cell's corner.
                    case -112: {
                        TileMap.setDecorTile((byte)-111, decorX, decorY);
                        int effectX = (decorX << 3 << 8) + 1024;
                        int effectY = decorY << 3 << 8;
                        Particle.spawnEffect(0, effectX, effectY, 0, 15, 16);
                        Particle.spawnEffect(2, effectX, effectY, 0, 0, 0);
                        Particle.spawnEffect(3, effectX, effectY, 1, 0, 0);
                        break;
                    }
                    case -110:
                        clearDecor2x2(decorX, decorY);
                        spawnDebrisA(decorX, decorY);
                        break;
                    case -109:
                        clearDecor2x2(decorX - 1, decorY);
                        spawnDebrisA(decorX - 1, decorY);
                        break;
                    case -108:
                        clearDecor2x2(decorX, decorY - 1);
                        spawnDebrisA(decorX, decorY - 1);
                        break;
                    case -107:
                        clearDecor2x2(decorX - 1, decorY - 1);
                        spawnDebrisA(decorX - 1, decorY - 1);
                        break;
                    case -106:
                    case -102:
                        clearDecor2x2(decorX, decorY);
                        spawnDebrisB(decorX, decorY);
                        break;
                    case -105:
                        clearDecor2x2(decorX - 1, decorY);
                        spawnDebrisB(decorX - 1, decorY);
                        break;
                    case -104:
                        clearDecor2x2(decorX, decorY - 1);
                        spawnDebrisB(decorX, decorY - 1);
                        break;
                    case -103:
                        clearDecor2x2(decorX - 1, decorY - 1);
                        spawnDebrisB(decorX - 1, decorY - 1);
                        break;
                    case -101:
                        clearDecor1x2(decorX, decorY);
                        spawnDebrisF(decorX, decorY);
                        break;
                    case -100:
                        clearDecor1x2(decorX, decorY - 1);
                        spawnDebrisF(decorX, decorY - 1);
                        break;
                    default:
                        break;
                    }
                }
                break;
            // Kind 4 marks a wall and then falls through to the solid case.
            case 4:
                hitWall = true;
                // a wall blocks the same way as a solid tile
            case 1:
                if (realMove) {
                    // The hit sound plays at most once per second.
                    if (GameScreen.getFrameTime() > hitSfxDeadline) {
                        GameScreen.playSfx(5);
                        hitSfxDeadline = GameScreen.getFrameTime() + 1000L;
                    }

                    // A lamppost hit halves speed, zeroes velocity and returns not blocked at
                    // once, so the remaining points are not tested.
                    if (lamppostHit = TileMap.hitLamppost(baseTile, tileX, tileY)) {
                        lamppostHit = false;
                        speed /= 2;
                        velX = 0;
                        velY = 0;
                        return false;
                    }
                }

                return true;
            case 2:
                // Kind 2 blocks where the x remainder exceeds the y remainder, the triangle above
                // the diagonal from top-left to bottom-right. For example, (6,5) blocks and (5,6)
                // does not.
                if (pixelX % 8 > pixelY % 8) {
                    if (realMove && GameScreen.getFrameTime() > hitSfxDeadline) {
                        GameScreen.playSfx(5);
                        hitSfxDeadline = GameScreen.getFrameTime() + 1000L;
                    }

                    return true;
                }
                break;
            case 3:
                // Kind 3 blocks where the two remainders sum to less than 8, the top-left
                // triangle. For example, (3,1) blocks and (6,5) does not.
                if (pixelX % 8 < 8 - pixelY % 8) {
                    if (realMove && GameScreen.getFrameTime() > hitSfxDeadline) {
                        GameScreen.playSfx(5);
                        hitSfxDeadline = GameScreen.getFrameTime() + 1000L;
                    }

                    return true;
                }
                break;
            default:
                break;
            }
        }

        // No outline point was blocked.
        return false;
    }

    public static void drawCar(Graphics g) {
        int drawX = screenX;
        // The hop lifts the sprite by bounceVel pixels. The sheet holds 16 px frames side by side,
        // with frame 16 used for the jumping pose.
        int drawY = screenY + (bounceVel >> 8);
        Image carImage = AppCore.store.getImage(18135012390L);
        int frame = faceDir;
        if (state == STATE_JUMPING) {
            frame = 16;
        }

        g.setClip(drawX, drawY, 16, 16);//draw
        // Shifting the sheet left by frame * 16 inside a 16 px clip shows just that frame. For
        // example, faceDir 4 shows the sheet's pixels 64 to 79.
        g.drawImage(carImage, drawX - frame * 16, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows whole thousands of timeLeft, modulo 100, as two digits drawn 9 px apart. For example,
     * 47320 shows "47".
     */
    public static void drawTimeLeft(Graphics g, int x, int y) {
        long shown = timeLeft / 1000L % 100L;
        Image digits = AppCore.store.getImage(68370389821494L);
        x -= 12;
        y -= 18;
        GameScreen.drawSmallDigit(g, x, y, (int)shown/10, digits);
        x += 9;
        GameScreen.drawSmallDigit(g, x, y, (int)shown%10, digits);
    }
 /**
  * Draws 16 px frame number frame from the icon sheet at (x, y).
  */
 public static void drawIcon(Graphics g,int x, int y, int frame) {
    GameScreen.drawClipped(x, y, 16, 16, AppCore.store.getImage(45765549011046L), g,
      frame * 16, 0);
 }

    /**
     * Draws only while the car is off the ground. It uses the ground position without the lift
     * that drawCar() adds, and the faceDir frame.
     */
    public static void drawShadow(Graphics g) {
        int x = screenX;
        int y = screenY;
        if (bounceVel != 0) {
            Image overlay = AppCore.store.getImage(47500913143878L);
            g.setClip(x, y, 16, 16);
            g.drawImage(overlay, x - faceDir * 16, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Spawns one mark under each of two wheel offsets, rotated by the heading like the collision
     * outline, plus four exhaust puffs.
     */
    private static void spawnSkidMarks() {
        int angle = faceAngle >> 8;
        int wheel = 0;

        while (wheel < 2) {
            int wheelX = GameScreen.fixedMul(GameConstants.wheelOffsetX[wheel],
                GameScreen.cosFixed(angle)) - GameScreen
                .fixedMul(GameConstants.wheelOffsetY[wheel],
                    GameScreen.sinFixed(angle));
            int wheelY = GameScreen.fixedMul(GameConstants.wheelOffsetY[wheel],
                GameScreen.cosFixed(angle)) + GameScreen.fixedMul(
                GameConstants.wheelOffsetX[wheel], GameScreen.sinFixed(angle));
            Particle.spawnEffect(26, wheelX + x, wheelY + y, 0, 0, 0);
            ++wheel;
        }

        for (int i = 0; i < 4; i++) {
            spawnExhaust();
        }

    }

   /**
    * Returns 1 for the left (4) and right (5) spin modes, and 0 otherwise.
    */
   private static int isSpinning() {
        return driveMode == 4 || driveMode == 5 ? 1 : 0;
    }

    /**
     * Caps the score at 9999999, the largest seven-digit value.
     */
    public static void addScore(int points) {
        scoreValue += points;
        if (scoreValue > 9999999) {
            scoreValue = 9999999;
        }
    }

    /**
     * faceAngle 23040 is a quarter of 92160, so fixedDiv gives 64 (0.25), and times 16 that is
     * direction 4. The largest angle gives 15.
     */
    private static void updateFacing() {// maps the full angle range onto the 16 facing frames
        int fraction = GameScreen.fixedDiv(faceAngle, 92160);
        faceDir = GameScreen.fixedMul(fraction, 16);
    }
   /**
    * Ends a spin in forward drive with +3 px per tick, capped at top-gear speed, and marks the
    * spin goal.
    */
   private static void recoverFromSpin() {
      driveMode = DRIVE_FORWARD;
      updateFacing();
      speed+=768;
      if(speed > GameConstants.gearSpeeds[3]) {
         speed=GameConstants.gearSpeeds[3];
      }

      flagSpin = 1;
   }
   /**
    * Tips count only while a target is carried. Each paid tip restarts the idle timer and sends a
    * particle from the car's screen position, along the dirX and dirY that computeDirection() sets
    * for the point (screen width, 0).
    */
   private static void payTip(int points) {
       if (targetIndex == -1) return;
       if(points==500){
           GameScreen.playSfx(3);
       }
        tipsValue += points;
        GameScreen.computeDirection(screenX << 8, screenY << 8,
            AppCore.getScreenWidth() << 8, 0, 2304);
        Particle.spawnEffect(25, screenX << 8, screenY << 8,
            GameScreen.dirX, GameScreen.dirY, 0);
        resetIdleTimer();
    }

    /**
     * Snapshot used for restarts and saves. It is taken on every driving tick before the move, and
     * after each round reset, load or pickup.
     */
    public static void saveState() {
        savedX = x;
        savedY = y;
        savedDir = faceAngle;
        savedScore = scoreValue;
        savedTips = tipsValue;
        savedTargetIndex = targetIndex;
    }

    /**
     * Loads a saved game from the career data, re-derives the direction from the angle, and marks
     * the held target's effect active. It then re-saves so that a later round restart returns
     * here.
     */
    public static void restoreState() {
        // prevX is set to the loaded position, so the first move's velocity is only its own step.
        x = GameGlobals.careerData.carX;
        y = GameGlobals.careerData.carY;
        prevX = x;
        prevY = y;
        faceAngle = GameGlobals.careerData.carDir;
        updateFacing();
        savedFaceDir = faceDir;
        scoreValue = GameGlobals.careerData.score;
        tipsValue = GameGlobals.careerData.tips;
        targetIndex = GameGlobals.careerData.targetIndex;
        raceTime = GameGlobals.careerData.raceTime;
        timeLeft = GameGlobals.careerData.timeLeft;
        levelIndex = (byte) GameGlobals.careerData.level;
        savedCustomers = GameGlobals.careerData.customers;
        new StringBuffer().append("player.restored customers").append(savedCustomers).toString();
        // A carried customer is set back to state 1, as carryFirstCustomer() does.
        if( targetIndex > -1 ) GameScreen.customerPool[targetIndex].state = 1;
        Mole.score = GameGlobals.careerData.moleScore;
        saveState();
    }
    /**
     * Makes customer 0 the carried target, marks it state 1 and saves, so tips are paid from then
     * on.
     */
    public static void carryFirstCustomer(){
       targetIndex=0;
       GameScreen.customerPool[targetIndex].state = 1;
       saveState();
    }
}
