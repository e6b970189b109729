/*
 * Loads the effect clips into Sound objects and the looping MIDI theme into an MMAPI Player when
 * init is called, then plays them on request while enabled is set. playSound lets only one effect
 * sound at a time by stopping the last one it started. Load and play errors are printed or
 * ignored. Sounds that failed to load stay null, so later calls on them fail inside catch blocks.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Loads and plays the sound effects and the background music
public class SoundManager
{

    String soundPaths[] = {
        "/bang.wav", "/beep.wav", "/get-put.wav", "/open-close.wav", "/shoot.wav", "/step.wav", "/splash.wav", "/gurgle.wav", "/illegal-action.wav"
    };
    private OlsenBanden midlet;
    private Sound sounds[];
    public boolean enabled;
    private Player player;
    private int lastSound;

    public SoundManager(OlsenBanden midlet)
    {
        this.midlet = midlet;
        enabled = true;
    }

    public final void init()
    {
        // Sized to the path list so that sounds[i] matches soundPaths[i]; before init runs,
        // playSound fails inside its catch.
        sounds = new Sound[soundPaths.length];
        loadSounds();
        loadMusic();
    }

    private void loadMusic()
    {
        InputStream inputstream = getClass().getResourceAsStream("/theme.mid");
        try
        {
            player = Manager.createPlayer(inputstream, "audio/midi");
            player.prefetch();
            // A count of -1 loops the theme until it is stopped.
            player.setLoopCount(-1);
            inputstream.close();
            inputstream = null;
        }
        catch(Exception exception)
        {
            // On failure player stays null, and each later playMusic call then fails inside its
            // catch.
            exception.printStackTrace();
        }
    }

    private void loadSounds()
    {
        int i = soundPaths.length - 1;
        try
        {
            // Loads from the last path down, and an error ends the loop, so the failing entry and
            // every lower index stay null.
            for(; i >= 0; i--)
            {
                InputStream inputstream = getClass().getResourceAsStream(soundPaths[i]);
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                int j;
                // Copies the resource into memory a byte at a time, because Sound takes a byte
                // array.
                while((j = inputstream.read()) != -1) 
                    bytearrayoutputstream.write(j);
                inputstream.close();
                bytearrayoutputstream.close();
                if(soundPaths[i].indexOf("wav") != -1)
                {
                    sounds[i] = new Sound(bytearrayoutputstream.toByteArray(), 5);
                    sounds[i].init(bytearrayoutputstream.toByteArray(), 5);
                } else
                {
                    sounds[i] = new Sound(bytearrayoutputstream.toByteArray(), 1);
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The theme plays while the menus want it and sound is on; otherwise it stops.
     */
    final void playMusic(boolean wanted)
    {
        try
        {
            if(wanted && enabled)
                player.start();
            else
                player.stop();
        }
        catch(Exception exception) { }
    }

    final void playSound(int effect)
    {
        if(!enabled)
            return;
        try
        {
            // Stops the previous effect if it is still playing, so effects cut each other off
            // rather than overlap.
            if(sounds[lastSound] != null && sounds[lastSound].getState() == Sound.SOUND_PLAYING)
                sounds[lastSound].stop();
            // The effect is stopped before play, so a repeat of the same effect starts it anew.
            sounds[effect].stop();
            sounds[effect].play(1);
        }
        catch(Exception exception) { }
        // Errors, including an index whose sound never loaded, are ignored, and lastSound still
        // moves to effect.
        lastSound = effect;
    }
}
