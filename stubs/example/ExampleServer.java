// Example host: loads the mod as Fabric Loader would, then each player dies and respawns.
// java -cp target/classes example.ExampleServer <keepInventory: true|false> <name>=<item> ...
package example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.warwa.elytraslot.platform.Services;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class ExampleServer {
	public static void main(String[] args) throws Exception {
		String modJson;
		try (InputStream in = ExampleServer.class.getResourceAsStream("/fabric.mod.json")) {
			modJson = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Only the first string in the main array is matched and started; Fabric Loader starts
		// every main entrypoint and also accepts object entries, which this pattern rejects.
		Matcher main = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(modJson);
		if (!main.find()) {
			throw new IllegalStateException("fabric.mod.json names no main entrypoint");
		}
		((ModInitializer) Class.forName(main.group(1)).getDeclaredConstructor().newInstance()).onInitialize();

		class_3218 world = new class_3218();
		world.method_64395().set(class_1928.field_19389, Boolean.parseBoolean(args[0]));
		for (int i = 1; i < args.length; i++) {
			String name = args[i].substring(0, args[i].indexOf('='));
			UUID uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
			class_3222 oldPlayer = new class_3222(uuid, world);
			Services.PLATFORM.setElytraSlot(oldPlayer, new class_1799(args[i].substring(name.length() + 1)));

			if (ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(oldPlayer, new class_1282(), 20f)) {
				class_1799 left = Services.PLATFORM.getElytraSlot(oldPlayer);
				if (!left.method_7960()) {
					System.out.println(name + " dropped " + left);
					Services.PLATFORM.setElytraSlot(oldPlayer, new class_1799(""));
				}
			}

			class_3222 newPlayer = new class_3222(uuid, world);
			ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(oldPlayer, newPlayer, false);
			ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(oldPlayer, newPlayer, false);
			System.out.println(name + " respawned, elytra slot: " + Services.PLATFORM.getElytraSlot(newPlayer));
		}
	}
}
