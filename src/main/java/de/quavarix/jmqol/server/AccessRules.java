/*
 * Decides whether per-player map data is served: everyPlayerData must be set, and at least one map
 * feature or everyone-level search must be enabled.
 */
package de.quavarix.jmqol.server;

import de.quavarix.jmqol.config.AccessLevel;
import de.quavarix.jmqol.config.BiomeMapRules;

public final class AccessRules {
	private AccessRules() {
	}

	public static boolean allowed(boolean everyPlayerData, BiomeMapRules effective) {
		return everyPlayerData && (effective.fullMap() || effective.fogBand() || effective.fogFull()
				|| effective.relief() || effective.slimeChunks() || effective.structures()
				|| effective.levels().search() == AccessLevel.EVERYONE);
	}
}
