// Stand-in for the phone's Nokia UI API, which no registry serves: the one member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
    /**
     * Sets the colour, alpha included, of the fills that follow on the Graphics.
     */
    void setARGBColor( int argb );
}
