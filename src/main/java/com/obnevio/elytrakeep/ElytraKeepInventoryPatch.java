/*
 * Keeps the item in a player's elytra slot across death and respawn when keepInventory is on.
 * Every class, field and method is found by name through reflection, and Fabric event callbacks
 * are built as dynamic proxies. ALLOW_DEATH saves the dying player's slot stack in a shared map
 * keyed by UUID. COPY_FROM and AFTER_RESPAWN each take that saved entry, or fall back to the old
 * player's slot, and put it into the new player's slot only if that slot is empty. Whichever
 * restore event runs first removes the map entry. The later one then reads the old player's slot
 * and stops once the new slot is filled.
 */
package com.obnevio.elytrakeep;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;

public final class ElytraKeepInventoryPatch implements ModInitializer {
	private static final String MOD_PREFIX = "[Elytra KeepInventory Patch] ";
	/**
	 * Holds one saved stack per UUID. A second death before any restore replaces the first entry,
	 * and an entry stays here until a restore event removes it.
	 */
	private static final Map<UUID, Object> SAVED_ELYTRAS = new ConcurrentHashMap<>();

	@Override
	public void onInitialize() {
		// Registration stops at the first class or field that fails to resolve, and any handler
		// registered before that point stays registered.
		try {
			Class<?> serverPlayerEvents = Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents");
			Class<?> copyFrom = Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents$CopyFrom");
			Class<?> afterRespawn = Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents$AfterRespawn");
			Class<?> livingEvents = Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents");
			Class<?> allowDeath = Class.forName("net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents$AllowDeath");

			Object deathHandler = Proxy.newProxyInstance(
				allowDeath.getClassLoader(),
				new Class<?>[]{allowDeath},
				(proxy, method, args) -> {
					// Calls for any other method, or with no arguments, just return true. The
					// handler never vetoes a death and only observes it.
					if (!"allowDeath".equals(method.getName()) || args == null || args.length < 1) {
						return true;
					}

					captureBeforeDeath(args[0]);
					return true;
				}
			);
			registerEvent(livingEvents, "ALLOW_DEATH", deathHandler);

			Object copyFromHandler = Proxy.newProxyInstance(
				copyFrom.getClassLoader(),
				new Class<?>[]{copyFrom},
				(proxy, method, args) -> {
					// args[0] is passed as the old player and args[1] as the new one. Returning
					// null fits a callback whose result is not used.
					if ("copyFromPlayer".equals(method.getName()) && args != null && args.length >= 3) {
						copyElytraIfPresent(args[0], args[1], "COPY_FROM");
					}
					return null;
				}
			);
			registerEvent(serverPlayerEvents, "COPY_FROM", copyFromHandler);

			Object afterRespawnHandler = Proxy.newProxyInstance(
				afterRespawn.getClassLoader(),
				new Class<?>[]{afterRespawn},
				(proxy, method, args) -> {
					if ("afterRespawn".equals(method.getName()) && args != null && args.length >= 3) {
						copyElytraIfPresent(args[0], args[1], "AFTER_RESPAWN");
					}
					return null;
				}
			);
			registerEvent(serverPlayerEvents, "AFTER_RESPAWN", afterRespawnHandler);

			System.out.println(MOD_PREFIX + "loaded. Listening on ALLOW_DEATH, COPY_FROM, and AFTER_RESPAWN.");
		} catch (Throwable t) {
			System.err.println(MOD_PREFIX + "failed to register respawn hook.");
			t.printStackTrace();
		}
	}

	private static void captureBeforeDeath(Object deadPlayer) {
		try {
			// Entities that are not instances of net.minecraft.class_3222 are ignored, so the
			// saving runs only for that class.
			Class<?> serverPlayerClass = Class.forName("net.minecraft.class_3222");
			if (!serverPlayerClass.isInstance(deadPlayer)) {
				return;
			}

			if (!keepInventoryEnabled(deadPlayer)) {
				System.out.println(MOD_PREFIX + "ALLOW_DEATH: keepInventory is off, not saving elytra slot.");
				return;
			}

			Object elytra = getElytraSlot(deadPlayer);
			if (elytra == null || isEmpty(elytra)) {
				System.out.println(MOD_PREFIX + "ALLOW_DEATH: elytra slot is empty before death.");
				return;
			}

			UUID uuid = uuidOf(deadPlayer);
			if (uuid == null) {
				System.out.println(MOD_PREFIX + "ALLOW_DEATH: could not resolve player UUID.");
				return;
			}

			// Stores the value returned by method_51164 on the slot stack, not the stack object
			// read from the slot.
			SAVED_ELYTRAS.put(uuid, copyStack(elytra));
			System.out.println(MOD_PREFIX + "ALLOW_DEATH: saved elytra slot for respawn.");
		} catch (Throwable t) {
			System.err.println(MOD_PREFIX + "failed to save elytra before death.");
			t.printStackTrace();
		}
	}

	private static void copyElytraIfPresent(Object oldPlayer, Object newPlayer, String source) {
		try {
			Object saved = null;
			// The lookup uses the new player's UUID, so a saved entry is used only when it matches
			// the UUID recorded at death.
			UUID uuid = uuidOf(newPlayer);
			if (uuid != null) {
				saved = SAVED_ELYTRAS.remove(uuid);
			}

			// For example, if ALLOW_DEATH saved stack S, the first restore uses S. The second
			// finds no entry and reads the old player's slot instead.
			Object oldElytra = saved != null ? saved : getElytraSlot(oldPlayer);
			if (oldElytra == null || isEmpty(oldElytra)) {
				System.out.println(MOD_PREFIX + source + ": old elytra slot is empty.");
				return;
			}

			Object newElytra = getElytraSlot(newPlayer);
			// The code never overwrites an item already in the new slot, so running both restore
			// events cannot place two items.
			if (newElytra != null && !isEmpty(newElytra)) {
				System.out.println(MOD_PREFIX + source + ": new elytra slot already has an item.");
				return;
			}

			setElytraSlot(newPlayer, copyStack(oldElytra));
			System.out.println(MOD_PREFIX + source + ": restored elytra slot after respawn.");
		} catch (Throwable t) {
			System.err.println(MOD_PREFIX + "failed to copy elytra slot after respawn.");
			t.printStackTrace();
		}
	}

	private static Object getElytraSlot(Object player) throws ReflectiveOperationException {
		Object platform = platform();
		// The platform method is looked up again on every call, with net.minecraft.class_1657 as
		// its parameter type.
		Method method = platform.getClass().getMethod("getElytraSlot", Class.forName("net.minecraft.class_1657"));
		return method.invoke(platform, player);
	}

	private static void setElytraSlot(Object player, Object stack) throws ReflectiveOperationException {
		Object platform = platform();
		Method method = platform.getClass().getMethod(
			"setElytraSlot",
			Class.forName("net.minecraft.class_1657"),
			Class.forName("net.minecraft.class_1799")
		);
		method.invoke(platform, player, stack);
	}

	private static Object platform() throws ReflectiveOperationException {
		Class<?> services = Class.forName("com.warwa.elytraslot.platform.Services");
		Field field = services.getField("PLATFORM");
		// PLATFORM is read as a public static field, so the call passes null as the instance.
		return field.get(null);
	}

	private static boolean isEmpty(Object stack) throws ReflectiveOperationException {
		Method method = stack.getClass().getMethod("method_7960");
		return (boolean) method.invoke(stack);
	}

	private static Object copyStack(Object stack) throws ReflectiveOperationException {
		Method method = stack.getClass().getMethod("method_51164");
		return method.invoke(stack);
	}

	private static UUID uuidOf(Object player) {
		// Known accessor names are tried in order. One that is missing, throws, or returns
		// something other than a UUID is skipped.
		for (String methodName : new String[]{"method_5667", "getUuid", "getUUID", "getUuidAsString"}) {
			try {
				Method method = player.getClass().getMethod(methodName);
				Object value = method.invoke(player);
				if (value instanceof UUID uuid) {
					return uuid;
				}
			} catch (Throwable ignored) {
				// Try the next known accessor.
			}
		}

		// As a fallback, each public no-argument method is invoked. It returns the first UUID
		// found, or the first UUID from a returned object's getId. Because getMethods has no fixed
		// order, the code does not fix which method wins.
		for (Method method : player.getClass().getMethods()) {
			if (method.getParameterCount() != 0) {
				continue;
			}

			try {
				Object value = method.invoke(player);
				if (value instanceof UUID uuid) {
					return uuid;
				}

				if (value != null) {
					try {
						Method profileId = value.getClass().getMethod("getId");
						Object id = profileId.invoke(value);
						if (id instanceof UUID uuid) {
							return uuid;
						}
					} catch (Throwable ignored) {
						// No usable getId on the returned object, keep scanning.
					}
				}
			} catch (Throwable ignored) {
				// Keep scanning accessible player methods.
			}
		}

		return null;
	}

	private static boolean keepInventoryEnabled(Object player) {
		try {
			// Every failure path here counts keepInventory as enabled, so the elytra is saved when
			// the rule cannot be read.
			Object gameRules = findGameRules(player);
			if (gameRules == null) {
				System.out.println(MOD_PREFIX + "ALLOW_DEATH: could not read keepInventory, assuming enabled.");
				return true;
			}

			Class<?> gameRulesClass = gameRules.getClass();
			// field_19389 is read as a static key, and its declared type selects the overload of
			// method_76185.
			Field keepInventory = gameRulesClass.getField("field_19389");
			Method getBoolean = gameRulesClass.getMethod("method_76185", keepInventory.getType());
			Object value = getBoolean.invoke(gameRules, keepInventory.get(null));
			// Only a Boolean false returns false. A null or non-Boolean result counts as enabled.
			return !(value instanceof Boolean enabled) || enabled;
		} catch (Throwable ignored) {
			System.out.println(MOD_PREFIX + "ALLOW_DEATH: keepInventory lookup failed, assuming enabled.");
			return true;
		}
	}

	/**
	 * Searches the holder itself, then the result of each zero-argument getter whose return type
	 * has the game rules accessor, one level deep only.
	 */
	private static Object findGameRules(Object dataHolder) {
		Object rules = tryGetGameRules(dataHolder);
		if (rules != null) {
			return rules;
		}

		for (Method method : dataHolder.getClass().getMethods()) {
			if (method.getParameterCount() != 0 || method.getReturnType() == Void.TYPE) {
				continue;
			}

			try {
				// This call works only as a filter. A return type without method_64395 throws, and
				// the getter is then skipped without being invoked.
				method.getReturnType().getMethod("method_64395");
				Object nested = method.invoke(dataHolder);
				rules = tryGetGameRules(nested);
				if (rules != null) {
					return rules;
				}
			} catch (Throwable ignored) {
				// Keep scanning the remaining getters.
			}
		}

		return null;
	}

	private static Object tryGetGameRules(Object dataHolder) {
		// Getters that return null are reported as having no game rules.
		if (dataHolder == null) {
			return null;
		}

		try {
			Method method = dataHolder.getClass().getMethod("method_64395");
			return method.invoke(dataHolder);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static void registerEvent(Class<?> eventsClass, String fieldName, Object handler) throws ReflectiveOperationException {
		Field field = eventsClass.getField(fieldName);
		Object event = field.get(null);
		// The register method is found with an Object parameter, which matches a generic
		// register(T) after type erasure.
		Method register = event.getClass().getMethod("register", Object.class);
		register.invoke(event, handler);
	}
}
