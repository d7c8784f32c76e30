/*
 * Stand-in for the Nokia UI device API, which no served package holds. The emulator has no
 * backlight to drive, so setting the lights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights( int num, int level )
	{
	}
}
