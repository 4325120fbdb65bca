// Stand-in for Minecraft's ItemStack: an item name, empty when blank.
package net.minecraft;

public class class_1799 {
	private String item;

	public class_1799(String item) {
		this.item = item;
	}

	public boolean method_7960() {
		return item.isEmpty();
	}

	/** copyAndEmpty: a new stack with this one's item, leaving this one empty. */
	public class_1799 method_51164() {
		class_1799 copy = new class_1799(item);
		item = "";
		return copy;
	}

	@Override
	public String toString() {
		return method_7960() ? "empty" : item;
	}
}
