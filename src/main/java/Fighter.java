/*
 * Moves and animates a fighter sprite along the lanes and runs its stun state. loadFrames must run
 * first, because the constructor hands the static frames table to setFrames. Each update either
 * moves the sprite, steps its animation loop and stops it at the x for LavaGameCanvas.playerLane,
 * or counts down the static hitPause. Pickup sets hitPause on an enemy collision, and the
 * countdown flashes the stun frames until input is re-enabled.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Fighter extends Sprite {

    public static Image[] frames;
    public boolean engaged = false;
    /**
     * Shared stun countdown: at 0 update moves the sprite; above 0 update only counts it down.
     */
    public static int hitPause = 0;

    public Fighter() {
    }

    public Fighter(int x, int y, int screenWidth, int screenHeight, int style) {
        super(0,1,5,style,x,y,0,0,12,screenWidth,screenHeight,0);
        setFrames(frames);
    }

    public static final void loadFrames() throws IOException{
        byte[] palette = AssetLoader.loadBytes("/Close.p");
        byte[] RunData = AssetLoader.loadBytes("/Run.d");
        byte[] CloseData = AssetLoader.loadBytes("/Close.d");
        byte[] WinData = AssetLoader.loadBytes("/Win.d");
        byte[] StunData = AssetLoader.loadBytes("/Stun.d");
        // Frame table: 0 standing, 1-4 and 5-8 two run loops built from the same Run data, 9-11
        // Close, 12-13 Win, 14-15 Stun.
        frames = new Image[16];
        for(int i = 0; i < 16; i++){
            if (i == 0)
                frames[i] = Image.createImage("/Stand.i");
            else if (i < 5)
                frames[i] = AssetLoader.buildImage(37, 43, 17, RunData, palette, 0, 0,i-1, 0);
            else if (i < 9)
                frames[i] = AssetLoader.buildImage(37, 43, 17, RunData, palette, 0, 4,i-5, 0);
            else if (i < 12)
                frames[i] = AssetLoader.buildImage(45, 53, 17, CloseData, palette,0,0,i-9,0);
            else if (i < 14)
                frames[i] = AssetLoader.buildImage(29, 59, 17, WinData, palette, 0, 0,i-12,0);
            else
                frames[i] = AssetLoader.buildImage(29, 54, 17, StunData, palette,0,0,i-14,0);
        }
    }

    public final int update(){
        int random;
        // Stopping x grows 45 px per lane; with playerLane 2 it is 95.
        int max = 5+(LavaGameCanvas.playerLane)*45;
        int newX = x;
        int newY = y;
        if(hitPause == 0){
            newX += velX;
            newY += velY;
            // The run loops cycle 1-4 and 5-8, 9-11 play once and hold on 11, and 12 and 13 swap
            // only on ticks divisible by 3.
            if(frame == 1)
                frame = 2;
            else if(frame == 2)
                frame = 3;
            else if(frame == 3)
                frame = 4;
            else if(frame == 4)
                frame = 1;
            else if(frame == 5)
                frame = 6;
            else if(frame == 6)
                frame = 7;
            else if(frame == 7)
                frame = 8;
            else if(frame == 8)
                frame = 5;
            else if(frame == 9)
                frame = 10;
            else if(frame == 10)
                frame = 11;
            else if(frame == 12){
                if((LavaGameCanvas.frameTick % 3) == 0)
                    frame = 13;
            }else if(frame == 13){
                if((LavaGameCanvas.frameTick % 3) == 0)
                    frame = 12;
            }
            // Stopping applies only to an engaged fighter from tick 35 and not while retrying. The
            // move snaps to the stop x, the sprite stands, and the direction flag is cleared so
            // the stop fires once.
            if(engaged && !LavaGameCanvas.retrying && LavaGameCanvas.frameTick >= 35){
                if((newX >= max) && LavaGameCanvas.lastMovedRight){
                    newX = max;
                    frame = 0;
                    setVelocity(0,0);
                    engaged = false;
                    LavaGameCanvas.lastMovedRight = false;
                }
                if((newX <= max) && LavaGameCanvas.lastMovedLeft){
                    newX = max;
                    frame = 0;
                    setVelocity(0,0);
                    engaged = false;
                    LavaGameCanvas.lastMovedLeft = false;
                }
            }
            moveTo(newX, newY);
        }else if(hitPause > 1){
            hitPause--;
            frame = 15-(hitPause % 2);
        }else{
            // The final stun step picks the run loop matching the last move direction, or
            // standing, and gives control back.
            hitPause = 0;
            if(LavaGameCanvas.lastMovedLeft)
                frame = 1;
            else if(LavaGameCanvas.lastMovedRight)
                frame = 5;
            else
                frame = 0;
            LavaGameCanvas.inputEnabled = true;
        }
        return 0;
    }

}
