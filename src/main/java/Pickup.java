/*
 * Drives bonus items that rise up the lanes during the bonus phase. The frame index doubles as the
 * item kind: 0 is an enemy that stuns the player, and 1 to 3 are coins worth 1, 3 and 6 points.
 * Each update moves the item up by velY and recycles it once it leaves the top. A recycled item
 * gets a random lane, kind and speed below the area. A collision with LavaGameCanvas.playerSprite
 * is resolved through the shared Fighter.hitPause and score.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Pickup extends Sprite {

    public static Image[] frames;
    public static Random random = new Random();

    public Pickup() {
    }

    public Pickup(int x,int y,int screenWidth,int screenHeight,int kind,int speed){
        super(kind,0,0,1,x,y,0,speed,15,screenWidth,screenHeight,3);
        setFrames(frames);
    }

    public static final void loadFrames() throws IOException{
        byte[] palette = AssetLoader.loadBytes("/BonusItems.p");
        byte[] FramePixels = AssetLoader.loadBytes("/BonusItems.d");
        frames = new Image[4];
        for(int i = 0; i < 4; i++)
            frames[i] = AssetLoader.buildImage(15,16,20,FramePixels,palette,0,0,i,0);
    }

    /**
     * A positive dy moves the item upward, since update subtracts velY from y.
     */
    public final void spawn(int targetX,int targetY,int kind,int dy){
        x = targetX;
        y = targetY;
        velY = dy;
        frame = kind;
    }

    public final int update(){
        int futureX = x, futureY = y;
        // Nothing moves before tick 24 or outside the bonus phase.
        if(LavaGameCanvas.frameTick > 23 && LavaGameCanvas.isBonus){
            futureY = y-velY;
            moveTo(futureX, futureY);
            // Recycling stops once timeLeft is 5 or less, so items leaving the top then stay gone.
            // Example: lane 2 gives x = laneXs[2]+5, y 0 to 39 pixels below areaHeight, and speed
            // 4 to 13.
            if(edgeMode == 3 && futureY < areaY && LavaGameCanvas.timeLeft > 5){
                int randLane = Math.abs(random.nextInt())%4;
                futureX = LavaGameCanvas.laneXs[randLane]+5;
                futureY = areaHeight+(Math.abs(random.nextInt())%40);
                frame = Math.abs(random.nextInt())%4;
                velY = 4+(Math.abs(random.nextInt())%10);
                spawn(futureX,futureY,frame,velY);
            }
            boolean hit = collidesWith(LavaGameCanvas.playerSprite);
            if(LavaGameCanvas.timeLeft <= 0)
                hit = false; // upon timer end, bonuses can't be collected
            if (hit) {
                if (frame == 0) { // Touched an enemy (bad)
                    // Stun player
                    Fighter.hitPause = 7;
                    LavaGameCanvas.playerSprite.frame = 14;
                    LavaGameCanvas.inputEnabled = false;
                    // Respawn bonus
                    int randLane = Math.abs(random.nextInt())%4;
                    futureX = LavaGameCanvas.laneXs[randLane]+5;
                    futureY = areaHeight+(Math.abs(random.nextInt())%40);
                    frame = Math.abs(random.nextInt())%4;
                    velY = 4+(Math.abs(random.nextInt())%10);
                    spawn(futureX,futureY,frame,velY);
                }
                // After an enemy hit hitPause is 7, so this branch is skipped. While the player is
                // already stunned, a coin is neither scored nor respawned.
                if (Fighter.hitPause == 0) { // Touched a coin (good)
                    switch (frame) {
                        case 1:
                            LavaGameCanvas.score += 1;
                            break;
                        case 2:
                            LavaGameCanvas.score += 3;
                            break;
                        case 3:
                            LavaGameCanvas.score += 6;
                    }
                    // Respawn bonus
                    int randLane = Math.abs(random.nextInt())%4;
                    futureX = LavaGameCanvas.laneXs[randLane]+5;
                    futureY = areaHeight+(Math.abs(random.nextInt())%40);
                    frame = Math.abs(random.nextInt())%4;
                    velY = 4+(Math.abs(random.nextInt())%10);
                    spawn(futureX, futureY, frame, velY);
                }
            }
            // From tick 25 the item is hidden exactly while timeLeft is 0.
            if(LavaGameCanvas.frameTick > 24){
                if(LavaGameCanvas.timeLeft == 0)
                    hidden = true;
                else
                    hidden = false;
            }
        }
        return 0;
    }

}
