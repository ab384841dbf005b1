package com.sap.b1i.utilities;

import java.util.Timer;

/**
 * A timer whose thread bears a name
 */
public class NamedTimer extends Timer
{
	public NamedTimer(String name, boolean isDaemon) {
		super(name, isDaemon);
	}
}
