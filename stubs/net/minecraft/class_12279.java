// Stand-in for Minecraft's game rule key.
package net.minecraft;

public class class_12279<T> {
}
