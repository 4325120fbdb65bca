// Stand-in for the elytra slot mod's platform service: one elytra slot per player entity.
package com.warwa.elytraslot.platform;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_1799;

public final class Services {
	public static final Platform PLATFORM = new Platform();

	public static class Platform {
		private final Map<class_1657, class_1799> slots = new WeakHashMap<>();

		public class_1799 getElytraSlot(class_1657 player) {
			return slots.getOrDefault(player, new class_1799(""));
		}

		public void setElytraSlot(class_1657 player, class_1799 stack) {
			slots.put(player, stack);
		}
	}
}
