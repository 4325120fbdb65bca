// Stand-in for Minecraft's LivingEntity.
package net.minecraft;

import java.util.UUID;

public class class_1309 {
	private final UUID uuid;

	/**
	 * Minecraft's takes entity type and world; its UUID is random.
	 */
	public class_1309(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID method_5667() {
		return uuid;
	}
}
