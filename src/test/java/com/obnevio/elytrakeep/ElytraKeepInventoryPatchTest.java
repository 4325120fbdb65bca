/*
 * Checks how the mod keeps an elytra-slot item across death and respawn by firing the Fabric
 * events by hand against stub players. loadMod asserts that fabric.mod.json lists
 * ElytraKeepInventoryPatch as its main entrypoint, then calls onInitialize once, so whatever it
 * registers on the static events is shared by every test. Each test calls die to fire ALLOW_DEATH,
 * then respawn to fire COPY_FROM and AFTER_RESPAWN, and compares slots as strings, where a blank
 * stack reads "empty".
 */
package com.obnevio.elytrakeep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.warwa.elytraslot.platform.Services;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

class ElytraKeepInventoryPatchTest {
	@BeforeAll
	static void loadMod() throws Exception {
		try (InputStream in = ElytraKeepInventoryPatchTest.class.getResourceAsStream("/fabric.mod.json")) {
			String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The match is exact, spacing included, so reformatting the JSON fails here even if
			// the entrypoint is unchanged.
			assertTrue(json.contains("\"main\": [\"com.obnevio.elytrakeep.ElytraKeepInventoryPatch\"]"));
		}
		ModInitializer mod = new ElytraKeepInventoryPatch();
		mod.onInitialize();
	}

	private static class_3222 player(boolean keepInventory, String item) {
		class_3218 world = new class_3218();
		// Each player gets a fresh world, so one test's keepInventory setting cannot reach
		// another.
		world.method_64395().set(class_1928.field_19389, keepInventory);
		class_3222 player = new class_3222(UUID.randomUUID(), world);
		Services.PLATFORM.setElytraSlot(player, new class_1799(item));
		return player;
	}

	private static class_3222 sameInTheSameWorld(class_3222 oldPlayer) {
		// A new object with the same UUID and world, as a respawn makes; the stub slot map treats
		// it as a different player, so its slot starts empty.
		return new class_3222(oldPlayer.method_5667(), oldPlayer.method_51469());
	}

	private static boolean die(class_1309 entity) {
		return ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(entity, new class_1282(), 20f);
	}

	/**
	 * COPY_FROM runs before AFTER_RESPAWN; alive is false for a death respawn and true when
	 * leaving the End.
	 */
	private static void respawn(class_3222 oldPlayer, class_3222 newPlayer, boolean alive) {
		ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(oldPlayer, newPlayer, alive);
		ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(oldPlayer, newPlayer, alive);
	}

	private static String slot(class_3222 player) {
		return Services.PLATFORM.getElytraSlot(player).toString();
	}

	@Test
	void keepInventoryKeepsTheElytraOnce() {
		class_3222 oldPlayer = player(true, "elytra");
		assertTrue(die(oldPlayer));
		assertEquals("empty", slot(oldPlayer));
		class_3222 newPlayer = sameInTheSameWorld(oldPlayer);
		respawn(oldPlayer, newPlayer, false);
		assertEquals("elytra", slot(newPlayer));
		// The old slot stays empty, so the elytra is moved once rather than copied.
		assertEquals("empty", slot(oldPlayer));
	}

	@Test
	void withoutKeepInventoryTheElytraIsLeftToDrop() {
		class_3222 oldPlayer = player(false, "elytra");
		assertTrue(die(oldPlayer));
		assertEquals("elytra", slot(oldPlayer));
	}

	@Test
	void anItemInTheNewSlotIsNotReplaced() {
		class_3222 oldPlayer = player(true, "elytra");
		die(oldPlayer);
		class_3222 newPlayer = sameInTheSameWorld(oldPlayer);
		Services.PLATFORM.setElytraSlot(newPlayer, new class_1799("wings"));
		respawn(oldPlayer, newPlayer, false);
		assertEquals("wings", slot(newPlayer));
	}

	@Test
	void returningFromTheEndMovesTheElytra() {
		class_3222 oldPlayer = player(false, "elytra");
		class_3222 newPlayer = sameInTheSameWorld(oldPlayer);
		// No death happens and keepInventory is off, yet the elytra still moves.
		respawn(oldPlayer, newPlayer, true);
		assertEquals("elytra", slot(newPlayer));
		assertEquals("empty", slot(oldPlayer));
	}

	@Test
	void readingKeepInventoryCallsNoOtherPlayerMethod() {
		boolean[] cleared = {false};
		class_3222 player = new class_3222(UUID.randomUUID(), new class_3218()) {
			// Has a side effect, as clearing status effects would.
			public boolean method_6012() {
				return cleared[0] = true;
			}
		};
		// The override records any call to method_6012; the test fails if die reaches it.
		die(player);
		assertFalse(cleared[0]);
	}

	@Test
	void aDyingNonPlayerIsAllowedWithoutAFailure() {
		PrintStream err = System.err;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// Any output on System.err, such as a printed stack trace, fails the check at the end;
		// this entity is not a class_3222 and has no world to read keepInventory from.
		System.setErr(new PrintStream(logged));
		try {
			assertTrue(die(new class_1309(UUID.randomUUID())));
		} finally {
			System.setErr(err);
		}
		assertEquals("", logged.toString());
	}
}
