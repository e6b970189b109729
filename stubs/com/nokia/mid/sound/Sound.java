// Stand-in for the phone's Nokia UI API, which no registry serves: a sound effect that hands its
// WAV data on to javax.microedition.media. Where no audio device exists, the player cannot be
// made or started, and the sound stays stopped.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private Player player;

    public Sound( byte[] data, int type )
    {
        init( data, type );
    }

    public void init( byte[] data, int type )
    {
        this.data = data;
        player = null;
    }

    public void play( int loops )
    {
        try
        {
            if( player == null )
                player = Manager.createPlayer( new ByteArrayInputStream( data ), "audio/x-wav" );
            player.setLoopCount( loops );
            player.start();
        }
        catch( Exception e )
        {
            player = null;
        }
    }

    public void stop()
    {
        try
        {
            if( player != null )
                player.stop();
        }
        catch( Exception e ) {}
    }

    public int getState()
    {
        if( player != null && player.getState() == Player.STARTED )
            return SOUND_PLAYING;
        return SOUND_STOPPED;
    }
}
