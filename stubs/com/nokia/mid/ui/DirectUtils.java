// Stand-in for the phone's Nokia UI API, which no registry serves. MicroEmulator's Graphics is
// backed by a java.awt.Graphics2D (getGraphics), whose colour keeps the alpha that MIDP drops.
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics( final Graphics graphics )
    {
        return new DirectGraphics()
        {
            public void setARGBColor( int argb )
            {
                graphics.setColor( argb );
                try
                {
                    Object awt = graphics.getClass().getMethod( "getGraphics" ).invoke( graphics );
                    ( ( java.awt.Graphics )awt ).setColor( new Color( argb, true ) );
                }
                catch( Exception e ) {}
            }
        };
    }
}
