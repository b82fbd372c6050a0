/*
 * Animates screen transitions as a Sprite whose frame counts the steps of a wipe over a
 * rectangular area. configure sets the area, frame count, target screen, style and repeat count,
 * then resets to frame 0. update advances one frame per call, restarts at the last frame and
 * returns 1 when the final counted cycle ends; render draws the current step. Each style either
 * fills shapes or, given an image, clips to those shapes and draws the image centred in the area
 * so only those slices show. A wipe out shrinks the covered parts as frames advance, and a wipe in
 * grows them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WipeTransition extends Sprite {

    public int nextScreen; // 0 = wipe out, else wipe in to this screen
    /**
     * True paints flat fills, and false reveals slices of the image given to render; it is forced
     * true whenever render gets a null image.
     */
    public boolean solid;

    public final int update() {
        // A repeatCount of 0 freezes the wipe; a negative count never reaches the countdown, so it
        // loops forever.
        if(!hidden && repeatCount != 0){
            nextFrame();
            if(frame == frameCount - 1){
                // This is the end, my friend
                if(repeatCount > 0){
                    repeatCount--;
                    if(repeatCount == 0){
                        // Only a wipe out hides itself at the end; a wipe in stays visible on its
                        // last frame, and the 1 returned tells the caller the transition finished.
                        if(nextScreen == 0)
                            hidden = true;
                        return 1;
                    }
                }
                // Restarting also picks solid or image again at random for the next cycle.
                reset();
            }
        }
        return 0;
    }

    public final void render(Graphics g,Image image) {
        if (!hidden) {
            int color = 0;
            if(image == null)
                solid = true;

            // The grey level follows progress, and frameCount 0 skips the division, leaving black.
            // A wipe in with frameCount 8 at frame 3 gives 4*127/8 = 63 in every byte, 0x3F3F3F3F.
            // A wipe out at frame 3 also gives 63 and falls to 0 at frame 7.
            if((style == 5 || solid) && frameCount != 0){
                int red = (nextScreen == 0) ? ((((frameCount-(frame+1))*127)/frameCount)) : (((frame+1)*127)/frameCount);
                int green = (nextScreen == 0) ? ((((frameCount-(frame+1))*127)/frameCount)) : (((frame+1)*127)/frameCount);
                int blue = (nextScreen == 0) ? ((((frameCount-(frame+1))*127)/frameCount)) : (((frame+1)*127)/frameCount);
                int alpha = (nextScreen == 0) ? ((((frameCount-(frame+1))*127)/frameCount)) : (((frame+1)*127)/frameCount);
                color = (alpha<<24)|(red<<16)|(green<<8)|blue;
            }

            g.setColor(color);

            switch (style) {

                // left to right...

                case 1:
                    g.setColor(color);
                    // Strips frameCount wide run across the area, each covered from its left edge:
                    // frameCount-frame wide on a wipe out and frame+1 on a wipe in. With
                    // frameCount 8 at frame 2, that is 6 or 3 pixels of every 8.
                    for(int x = areaX; x < areaX+areaWidth; x += frameCount){
                        if(nextScreen == 0){
                            if(solid)
                                g.fillRect(x,areaY,frameCount-frame,areaHeight);
                            else{
                                g.setClip(x,areaY,frameCount-frame,areaHeight);
                                g.drawImage(image,areaX+(areaWidth >> 1),areaY+(areaHeight >> 1),Graphics.VCENTER|Graphics.HCENTER);
                            }
                        }else{
                            if(solid)
                                g.fillRect(x,areaY,frame+1,areaHeight);
                            else{
                                g.setClip(x,areaY,frame+1,areaHeight);
                                g.drawImage(image,areaX+(areaWidth >> 1),areaY+(areaHeight >> 1),Graphics.VCENTER|Graphics.HCENTER);
                            }
                        }
                    }
                    break;

                // top to bottom...

                case 2:
                    g.setColor(color);
                    // Bands are frameCount tall. A wipe out covers each band from row frame+1
                    // downward, and a wipe in covers frame+1 rows starting at row
                    // frameCount-frame.
                    for(int y = areaY; y < areaY+areaHeight; y += frameCount){
                        if(nextScreen == 0){
                            if(solid)
                                g.fillRect(areaX,y+(frame+1),areaWidth,frameCount-frame);
                            else{
                                g.setClip(areaX,y+(frame+1),areaWidth,frameCount-frame);
                                g.drawImage(image,areaX+(areaWidth >> 1),areaY+(areaHeight >> 1),Graphics.VCENTER|Graphics.HCENTER);
                            }
                        }else{
                            if(solid)
                                g.fillRect(areaX,y+(frameCount-frame),areaWidth,frame+1);
                            else{
                                g.setClip(areaX,y+(frameCount-frame),areaWidth,frame+1);
                                g.drawImage(image,areaX+(areaWidth >> 1),areaY+(areaHeight >> 1),Graphics.VCENTER|Graphics.HCENTER);
                            }
                        }
                    }
                    break;

                // right to left...

                case 3:
                    g.setColor(color);
                    // Mirrors the left-to-right case: each strip's covered part starts frame+1 or
                    // frameCount-frame pixels in from its left edge.
                    for(int x = areaX; x < areaX+areaWidth; x += frameCount){
                        if(nextScreen == 0){
                            if(solid)
                                g.fillRect(x+(frame+1),areaY,frameCount-frame,areaHeight);
                            else{
                                g.setClip(x+(frame+1),areaY,frameCount-frame,areaHeight);
                                g.drawImage(image,areaX+(areaWidth >> 1),areaY+(areaHeight >> 1),Graphics.VCENTER|Graphics.HCENTER);
                            }
                        }else{
                            if(solid)
                                g.fillRect(x+(frameCount-frame),areaY,frame+1,areaHeight);
                            else{
                                g.setClip(x+(frameCount-frame),areaY,frame+1,areaHeight);
                                g.drawImage(image,areaX+(areaWidth >> 1),areaY+(areaHeight >> 1),Graphics.VCENTER|Graphics.HCENTER);
                            }
                        }
                    }
                    break;

                // box

                case 4:
                    g.setColor(color);
                    // Cells lie 2*frameCount apart, each covered by a square from its top-left
                    // corner. With frameCount 8 at frame 3, a wipe in draws 8x8 squares every 16
                    // pixels and a wipe out draws 10x10.
                    for(int x = areaX; x < areaX+areaWidth; x += frameCount*2){
                        for(int y = areaY; y < areaY+areaHeight; y += frameCount*2){
                            if(nextScreen == 0){
                                if(solid)
                                    g.fillRect(x,y,2*(frameCount-frame),2*(frameCount-frame));
                                else{
                                    g.setClip(x,y,2*(frameCount-frame),2*(frameCount-frame));
                                    g.drawImage(image,areaX+(areaWidth >> 1),areaY+(areaHeight >> 1),Graphics.VCENTER|Graphics.HCENTER);
                                }
                            }else{
                                if(solid)
                                    g.fillRect(x,y,2*(frame+1),2*(frame+1));
                                else{
                                    g.setClip(x,y,2*(frame+1),2*(frame+1));
                                    g.drawImage(image,areaX+(areaWidth >> 1),areaY+(areaHeight >> 1),Graphics.VCENTER|Graphics.HCENTER);
                                }
                            }
                        }
                    }
                    break;

                // clock

                case 5:
                    g.setColor(color);
                    // The sweep angle grows with progress: frameCount 8 at frame 1 gives 90. The
                    // arc's box is twice the area and offset by half, so it is centred on the area
                    // and covers its corners. A wipe in fills clockwise from 12 o'clock, and a
                    // wipe out fills the remaining 270 degrees starting at 3 o'clock.
                    int angle = ((frame+1)*360)/frameCount;
                    g.setClip(areaX,areaY,areaWidth,areaHeight);
                    if(nextScreen == 0) // wipe out
                        g.fillArc(areaX-(areaWidth >> 1),areaY-(areaHeight >> 1),2*areaWidth,2*areaHeight,90-angle,-(360-angle));
                    else // wipe in
                        g.fillArc(areaX-(areaWidth >> 1),areaY-(areaHeight >> 1),2*areaWidth,2*areaHeight,90,-angle);
                    g.setClip(0,0,screenWidth,screenHeight);
                    break;

                // curtains (centered)

                case 6:
                    g.setColor(0,0,0);
                    g.setClip(areaX,areaY,areaWidth,areaHeight);
                    // Black bars are drawn at top and bottom. A wipe in grows each bar by 20
                    // pixels per frame, so frame 2 gives 40. A wipe out shrinks the top bar by 18
                    // per frame and sizes the bottom bar (8-frame)*18, so a 220-high area at frame
                    // 2 gives 74 and 108.
                    if(nextScreen == 0){
                        g.fillRect(areaX,areaY,areaWidth,(areaHeight >> 1)-frame*18);
                        g.fillRect(areaX,areaHeight-(8-frame)*18,areaWidth,(8-frame)*18);
                    }else{
                        g.fillRect(areaX,areaY,areaWidth,frame*20);
                        g.fillRect(areaX,areaHeight-frame*20,areaWidth,frame*20);
                    }
                    g.setClip(0,0,screenWidth,screenHeight);
                    break;

                // top to bottom...

                default:
                    g.setColor(color);
                    // Top-anchored bands frameCount tall get frameCount-frame rows on a wipe out
                    // and frame+1 on a wipe in.
                    for(int y = areaY; y < areaY+areaHeight; y += frameCount){
                        if(nextScreen == 0){
                            if(solid)
                                g.fillRect(areaX,y,areaWidth,frameCount-frame);
                            else{
                                g.setClip(areaX,y,areaWidth,frameCount-frame);
                                g.drawImage(image,areaX+(areaWidth >> 1),areaY+(areaHeight >> 1),Graphics.VCENTER|Graphics.HCENTER);
                            }
                        }else{
                            if(solid)
                                g.fillRect(areaX,y,areaWidth,frame+1);
                            else{
                                g.setClip(areaX,y,areaWidth,frame+1);
                                g.drawImage(image,areaX+(areaWidth >> 1),areaY+(areaHeight >> 1),Graphics.VCENTER|Graphics.HCENTER);
                            }
                        }
                    }
            }
        }
    }

    public final void reset(){
        frame = 0;
        solid = (RandomUtil.nextInt(2) == 0);
        hidden = false;
    }

    /**
     * nextScreen 0 wipes out; any other screen wipes in, and the canvas then changes to it. cycles
     * is the number of repeats. The step values are fixed at 1.
     */
    public final void configure(int x,int y,int w,int h,int frames,int nextScreen,int theStyle,int cycles) {
        stepX = 1;
        stepY = 1;
        frameStep = 1;
        areaX = x;
        areaY = y;
        areaWidth = w;
        areaHeight = h;
        frameCount = frames;
        this.nextScreen = nextScreen;
        style = theStyle;
        repeatCount = cycles;
        // Without this reset the wipe would resume from the previous transition's frame and hidden
        // state.
        reset();
    }

}
