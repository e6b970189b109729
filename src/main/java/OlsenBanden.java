/*
 * Owns the application lifecycle and routes each frame of the canvas loop to the active screen by
 * screenState: 1 runs the startup loader and splash, 2 the SafeScreen, 3 the GameLevel. startApp
 * builds GameCanvas and its thread once, and that thread then calls update and render repeatedly.
 * The loader shows three splash images, then loads the SafeScreen icons and the GameLevel sprites
 * one per frame while a progress bar fills, and finally hands over to state 2. The input state the
 * screens read lives in keysHeld, keysPressed and heldDirection, which the canvas refreshes each
 * frame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class OlsenBanden extends MIDlet
{

    public OlsenBanden()
    {
        label = "";
        loadStep = 0;
        saveData = new int[6];
        screenState = 0;
        levelInProgress = false;
        errorMessage = "No Errors";
        phase = 0;
        splashImage = null;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    protected final void startApp()
    {
        // screenState is 0 only before the first start; a later call after a pause only shows the
        // existing canvas and starts no second thread.
        if(screenState == 0)
        {
            gameCanvas = new GameCanvas(this);
            phase = 1;
            loadIndex = 0;
            screenState = 1;
            Display.getDisplay(this).setCurrent(gameCanvas);
            (new Thread(gameCanvas)).start();
        } else
        {
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    protected final void destroyApp(boolean flag)
    {
        gameCanvas.releaseMemory();
    }

    final void quit()
    {
        // State is saved before destroyApp stops the loop and notifyDestroyed ends the app.
        introScreen.saveState();
        destroyApp(false);
        notifyDestroyed();
    }

    protected final void pauseApp()
    {
        pause();
    }

    final void update()
    {
        gameCanvas.updateInput();
        // Input is captured before the deferred release is replayed, so a key pressed and released
        // within one frame still shows as held and pressed for this frame.
        gameCanvas.active = true;
        if(gameCanvas.pendingKey != Integer.MIN_VALUE)
            gameCanvas.keyReleased(gameCanvas.pendingKey);
        switch(screenState)
        {
        case 1:
            advanceStartup();
            break;

        case 2:
            introScreen.update();
            break;

        case 3:
            gameScreen.update();
            break;

        default:
            return;
        }
    }

    final void render(Graphics g)
    {
        switch(screenState)
        {
        case 1:
            renderSplash(g);
            break;

        case 2:
            introScreen.paint(g);
            break;

        case 3:
            gameScreen.paint(g);
            break;
        }
    }

    final void pause()
    {
        if(screenState == 3)
        {
            // Pausing only acts during play. It switches to the intro screen in state 7 and stamps
            // pauseStart.
            introScreen.setState(7, 0);
            screenState = 2;
            gameScreen.pauseStart = System.currentTimeMillis();
        }
    }

    private final void advanceStartup()
    {
        switch(phase)
        {
        case 1:
            try
            {
                // Loads /s0.png, /s1.png and /s2.png in turn and paints each at once, pausing 2 s
                // after the first two. A failed load returns without advancing loadStep, so the
                // same image is tried again on the next frame.
                splashImage = Image.createImage((new StringBuffer()).append("/s").append(loadStep).append(".png").toString());
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
                loadStep++;
                if(loadStep < 3)
                    Thread.sleep(2000L);
                else
                {
                    // After the third image, the screens and the sound manager are created and
                    // their image arrays are sized for the per-frame loaders.
                    introScreen = new SafeScreen(this);
                    gameScreen = new GameLevel(this);
                    soundManager = new SoundManager(this);
                    introScreen.icons = new Image[SafeScreen.iconCount];
                    gameScreen.spriteImages = new Image[GameLevel.IMG_COUNT];
                    progress = 0;
                    phase = 2;
                }
                return;
            }
            catch(Exception exception)
            {
                return;
            }

        case 2:
            // Icons fill the first half of progress: loadIconImage returns 0 to 256, halved to 0
            // to 128. It reaches exactly 128 only when the last icon is in, because (k << 8) / n
            // stays below 256 for k below n. With 4 icons, the first gives 64 and so progress 32.
            progress = loadIconImage() >> 1;
            if(progress == 128)
            {
                phase = 3;
                // Resets the shared index so that sprite loading starts at its first image.
                loadIndex = 0;
                System.gc();
                soundManager.init();
                System.gc();
                gameScreen.createWallSegments();
                gameScreen.restoreWallSegments(28);
                gameScreen.loadStrings();
                gameScreen.loadTileSets();
                introScreen.loadStrings();
                introScreen.loadState();
                introScreen.setState(1, 0);
            }
            break;

        case 3:
            // Sprites fill the second half, 128 to 256, by the same rule.
            progress = (loadSpriteImage() >> 1) + 128;
            if(progress == 256)
            {
                screenState = 2;
                introScreen.onHide();
            }
            break;

        default:
            return;
        }
    }

    public final void renderSplash(Graphics g)
    {
        if(phase == 1)
        {
            if(splashImage != null)
            {
                g.setClip(0, 0, 176, 208);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);
                // The image is centred on the 176x208 screen.
                g.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                // Each image is drawn once; later repaints in phase 1 draw nothing until the next
                // image loads.
                splashImage = null;
            }
        } else
        {
            g.setColor(33611);
            g.fillRect(2, 200, 172, 6);
            g.setColor(0xfff8a4);
            // The filled width scales progress 0 to 256 onto 172 pixels, so progress 128 gives 86.
            g.fillRect(2, 200, (progress * 172) >> 8, 6);
            g.setColor(27466);
            g.drawRect(2, 200, 171, 5);
        }
    }

    public final int loadIconImage()
    {
        try
        {
            introScreen.icons[loadIndex] = Image.createImage(SafeScreen.iconPaths[loadIndex]);
        }
        catch(Exception exception)
        {
            // A missing image ends startup, because the exception passes out of update and the run
            // loop.
            throw new IllegalStateException(exception.toString());
        }
        loadIndex++;
        return (loadIndex << 8) / SafeScreen.iconCount;
    }

    public final int loadSpriteImage()
    {
        try
        {
            gameScreen.spriteImages[loadIndex] = Image.createImage(GameLevel.IMAGE_FILES[loadIndex]);
        }
        catch(Exception exception)
        {
            throw new IllegalStateException(exception.toString());
        }
        loadIndex++;
        return (loadIndex << 8) / GameLevel.IMG_COUNT;
    }

    String label;
    GameCanvas gameCanvas;
    SafeScreen introScreen;
    GameLevel gameScreen;
    SoundManager soundManager;
    int loadStep;
    int saveData[];
    /**
     * 0 before start, 1 while loading, 2 on the SafeScreen, 3 in play.
     */
    int screenState;
    boolean levelInProgress;
    int keysHeld;
    int keysPressed;
    /**
     * The mask from the previous frame, used to find newly pressed keys; resetInput zeroes it.
     */
    int keysPrevious;
    int heldDirection;
    int playerX;
    int playerY;
    int playerDirection;
    int cameraX;
    int cameraY;
    int maxTileTime;
    String errorMessage;
    int phase;
    Image splashImage;
    /**
     * Shared by both image loaders; it is reset between the icon and sprite phases.
     */
    int loadIndex;
    Font boldFont;
    Font smallFont;
    int progress;
}
