/*
 * Collects key events into a bit mask and a direction code, and drives the game loop on its own
 * thread. keyPressed and keyReleased update keyMask and mappedKey from the event thread and wake
 * the loop through monitor. Once per frame the midlet's update calls updateInput, which copies
 * that state into the midlet's keysHeld, keysPressed and heldDirection. A release that arrives
 * between a press and the next frame is deferred in pendingKey so that the press is seen for at
 * least one frame. run repeats update, repaint and a timed wait until stopLoop clears running.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{

    GameCanvas(OlsenBanden midlet)
    {
        active = true;
        // Integer.MIN_VALUE marks that no key release is waiting.
        pendingKey = Integer.MIN_VALUE;
        running = true;
        monitor = new Object();
        keyMask = 0;
        mappedKey = -1;
        alternateMap = false;
        // Direction codes for digit keys 0 to 9, indexed by keyCode minus KEY_NUM0; the -1 entries
        // for 0 and 5 mean no direction.
        numpadMap = (new int[] {
            -1, 7, 0, 1, 6, -1, 2, 5, 4, 3
        });
        // Used instead of numpadMap while alternateMap is set; here every digit gets a code.
        numpadAltMap = (new int[] {
            1, 7, 6, 6, 5, 4, 4, 3, 2, 2
        });
        this.midlet = midlet;
    }

    protected final void paint(Graphics g)
    {
        midlet.render(g);
    }

    final void updateInput()
    {
        midlet.keysHeld = keyMask;
        // Only bits newly set since the previous frame count as pressed: a previous mask of 0x800
        // and a current mask of 0x802 give keysPressed 0x2.
        midlet.keysPressed = keyMask & ~midlet.keysPrevious;
        midlet.keysPrevious = keyMask;
        midlet.heldDirection = mappedKey;
    }

    final void resetInput()
    {
        keyMask = 0;
        mappedKey = -1;
        midlet.keysPrevious = 0;
        active = true;
        pendingKey = Integer.MIN_VALUE;
    }

    final void setAlternateMap(boolean flag)
    {
        alternateMap = flag;
    }

    protected final void keyPressed(int keyCode)
    {
        // Marks that input changed since the last frame; keyReleased defers releases until update
        // sets active again.
        active = false;
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            // Digit keys use bits 12 to 21, so KEY_NUM3 sets 0x1000 << 3 = 0x8000. This path
            // returns before monitor is notified.
            keyMask |= 0x1000 << keyCode - KEY_NUM0;
            if(alternateMap)
                mappedKey = numpadAltMap[keyCode - KEY_NUM0];
            else
                mappedKey = numpadMap[keyCode - KEY_NUM0];
            return;
        }
        switch(keyCode)
        {
        case -5: 
            keyMask |= 0x800;
            break;

        case -7: 
            keyMask |= 0x400;
            break;

        case -6: 
            keyMask |= 0x200;
            break;

        case -4:
        case 5:
            // Each opposing pair (bits 1 and 2, bits 4 and 8) is exclusive: pressing one side
            // clears the other, so the mask never holds both.
            keyMask &= ~1;
            keyMask |= 2;
            break;

        case -2:
        case 6:
            keyMask &= ~4;
            keyMask |= 8;
            break;

        case -3:
        case 2:
            keyMask &= ~2;
            keyMask |= 1;
            break;

        case -1:
        case 1:
            keyMask &= ~8;
            keyMask |= 4;
            break;

        case KEY_STAR:
            keyMask |= 0x800000;
            break;

        case KEY_POUND:
            keyMask |= 0x400000;
            break;
        }
        // Wakes run from its frame wait, so a key press starts the next frame early.
        synchronized(monitor)
        {
            monitor.notifyAll();
        }
    }

    protected final void keyReleased(int keyCode)
    {
        // Between a press and the next update, the first release is stored in pendingKey for
        // update to replay. A second release in that gap clears all input through resetInput
        // instead of being queued.
        if(!active)
        {
            if(pendingKey != Integer.MIN_VALUE)
                resetInput();
            else
                pendingKey = keyCode;
            return;
        }
        pendingKey = Integer.MIN_VALUE;
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            // Releasing any digit clears mappedKey, even if another digit is still held.
            keyMask &= ~(0x1000 << keyCode - KEY_NUM0);
            mappedKey = -1;
            return;
        }
        switch(keyCode)
        {
        case -5: 
            keyMask &= ~0x800;
            break;

        case -7: 
            keyMask &= ~0x400;
            break;

        case -6: 
            keyMask &= ~0x200;
            break;

        case -4:
        case 5:
            keyMask &= ~2;
            break;

        case -2:
        case 6:
            keyMask &= ~8;
            break;

        case -3:
        case 2:
            keyMask &= ~1;
            break;

        case -1:
        case 1:
            keyMask &= ~4;
            break;

        case KEY_STAR:
            keyMask &= ~0x800000;
            break;

        case KEY_POUND:
            keyMask &= ~0x400000;
            break;
        }
        synchronized(monitor)
        {
            monitor.notifyAll();
        }
    }

    final void releaseMemory()
    {
        // The loop ends after its current frame, before a collection is requested.
        stopLoop();
        System.gc();
    }

    protected final void hideNotify()
    {
        midlet.pause();
    }

    private final synchronized void stopLoop()
    {
        running = false;
    }

    public final void run()
    {
        while(running)
        {
            long start = System.currentTimeMillis();
            // update reads input and advances the state, and the frame is then painted
            // synchronously before the elapsed time is measured.
            midlet.update();
            repaint();
            serviceRepaints();
            long elapsed = System.currentTimeMillis() - start;
            // target frame time, doubled on the victory stage
            long frameTime = 50L;
            // 50 ms gives at most 20 updates a second, and the victory stage runs at half that.
            if(midlet.screenState == 3 && midlet.gameScreen.isVictoryStage)
                frameTime <<= 1;
            if(elapsed < frameTime)
                try
                {
                    synchronized(monitor)
                    {
                        // Waits out the rest of the frame; a key event's notifyAll cuts the wait
                        // short, and the catch swallows an interrupt.
                        monitor.wait(frameTime - elapsed);
                    }
                }
                catch(Exception exception) { }
        }
    }

    /**
     * Cleared by keyPressed and set by update each frame; keyReleased defers while it is false.
     */
    boolean active;
    int pendingKey;
    static int frameCount = 0;
    static int timestamp = 0;
    static int gcCount = 0;
    boolean running;
    Object monitor;
    OlsenBanden midlet;
    /**
     * Bit mask of held keys, written by key events and read once per frame by updateInput.
     */
    int keyMask;
    /**
     * Direction code of the last digit pressed, or -1.
     */
    int mappedKey;
    boolean alternateMap;
    int numpadMap[];
    int numpadAltMap[];
}
