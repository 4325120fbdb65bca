// Stand-in for Minecraft's ServerPlayerEntity.
package net.minecraft;

import java.util.UUID;

public class class_3222 extends class_1657 {
	private final class_3218 world;

	/**
	 * Minecraft's gets its UUID from a GameProfile.
	 */
	public class_3222(UUID uuid, class_3218 world) {
		super(uuid);
		this.world = world;
	}

	public class_3218 method_51469() {
		return world;
	}
}
