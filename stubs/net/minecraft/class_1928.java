// Stand-in for Minecraft's GameRules.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1928 {
	/** keepInventory, off by default. */
	public static final class_12279<Boolean> field_19389 = new class_12279<>();
	/**
	 * Holds only keepInventory; Minecraft's GameRules holds every rule.
	 */
	private final Map<class_12279<?>, Object> values = new HashMap<>(Map.of(field_19389, false));

	@SuppressWarnings("unchecked")
	public <T> T method_76185(class_12279<T> rule) {
		return (T) values.get(rule);
	}

	public <T> void set(class_12279<T> rule, T value) {
		values.put(rule, value);
	}
}
