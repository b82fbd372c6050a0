/*
 * Shows a logo and a progress bar while the game loads. Progress climbs in steps of 20, capped at
 * 100, and the constructor reaches 20. run, on the thread startApp starts, reaches 40 and waits
 * about two seconds. It then builds the LavaGameCanvas and queues its screen 11, reaching 60, 80
 * and 100 around those steps.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

    public MainMidlet midlet;
    public Thread thread;
    public boolean running = true;
    public int progress = 0;
    public Image logo;

    public SplashCanvas(MainMidlet midlet){
        this.midlet = midlet;
        try{
            logo = Image.createImage("/CompanyLogo.i");
        }catch(Exception e){
            System.out.println("logo image not found\n"+e);
        }
        advance();
        setFullScreenMode(true);
    }

    public final void advance(){
        if(progress < 100)
            progress += 20;
        repaint();
        // serviceRepaints paints at once, so the bar updates even while the calling thread is busy
        // loading.
        serviceRepaints();
    }

    public final void paint(Graphics g){
        g.setColor(255,255,255);
        g.fillRect(0,0,getWidth(),getHeight());
        if(running){
            if(logo != null)
                g.drawImage(logo,getWidth()/2,getHeight()/2,Graphics.VCENTER|Graphics.HCENTER);
            g.setColor(0,0,0);
            // A black 104x9 frame and a white 102x7 interior hold a grey bar whose width is
            // progress, so 100 leaves one pixel free at each side.
            g.fillRect(getWidth()/2-52,getHeight()-15,104,9);
            g.setColor(255,255,255);
            g.fillRect(getWidth()/2-51,getHeight()-14,102,7);
            g.setColor(155,155,155);
            g.fillRect(getWidth()/2-50,getHeight()-13,progress,5);
        }
    }

    public final void run(){
        advance();
        try{
            Thread.sleep(1000);
            repaint();
            serviceRepaints();
            Thread.sleep(1000);
            repaint();
            serviceRepaints();
        }
        catch (Exception e) {
        }
        advance();
        midlet.game = new LavaGameCanvas(midlet);
        advance();
        midlet.game.changeScreenDelayed(11);
        advance();
        System.gc();
    }

}
