/*
 * NAMES is the DawProfile.dawNames array itself, not a copy.
 */
package de.rennotro.cs;

import de.rennotro.controlsurface.DawProfile;

/** Names of the built-in DAW profiles, which a custom profile file may not take. */
public class DefaultProfiles {
	public static final String[] NAMES = DawProfile.dawNames;
}
