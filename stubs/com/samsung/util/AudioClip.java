package com.samsung.util;

import java.io.IOException;

/**
 * Stand-in for the Samsung handset's sound API, which only the device has. It checks that the
 * named sound is on the classpath, as the device does, and prints what would sound instead of
 * playing it.
 */
public class AudioClip
{
    private final String name;

    public AudioClip(int type, String name) throws IOException
    {
        if (AudioClip.class.getResourceAsStream(name) == null)
        {
            throw new IOException("no sound " + name);
        }
        this.name = name;
    }

    public void play(int loop, int volume)
    {
        System.out.println("AudioClip play " + name + " loop " + loop + " volume " + volume);
    }

    public void stop()
    {
        System.out.println("AudioClip stop " + name);
    }
}
