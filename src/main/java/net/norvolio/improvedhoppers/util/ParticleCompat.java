/*
 * Spawns coloured dust and item-break particles across Bukkit versions whose particle APIs differ.
 * At class load it works out which calls exist and then invokes them by reflection. The static
 * initializer probes for the Particle enum, the spawnParticle overloads (with or without a data
 * argument and a trailing force flag), the DustOptions constructor, the Spigot playEffect
 * overloads and the Material.getId and ItemStack.getDurability accessors, storing results in final
 * fields. Spawn methods try the newest route first and fall through to older ones, swallowing
 * failures.
 */
package net.norvolio.improvedhoppers.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public final class ParticleCompat {
    /**
     * True only when a dust particle constant was found and at least one spawnParticle overload
     * exists.
     */
    private static final boolean HAS_PARTICLE_API;
    private static final boolean HAS_DUST_OPTIONS;
    private static final boolean HAS_PARTICLE_DATA_API;
    private static final Constructor<?> DUST_OPTIONS_CTOR;
    private static final Object PARTICLE_REDSTONE;
    private static final Object PARTICLE_ITEM_CRACK;
    private static final Method SPAWN_PARTICLE_WITH_DATA;
    private static final Method SPAWN_PARTICLE_NO_DATA;
    /**
     * Each flag records whether the matched overload ends in a boolean force flag; when it does,
     * the invoke call appends Boolean.FALSE.
     */
    private static final boolean SPAWN_PARTICLE_WITH_DATA_USES_FORCE;
    private static final boolean SPAWN_PARTICLE_NO_DATA_USES_FORCE;
    private static final Method SPIGOT_PLAY_EFFECT;
    /**
     * Stays true unless the matched Spigot method takes doubles for its offsets and speed;
     * playEffectSpigot boxes those arguments to match.
     */
    private static final boolean SPIGOT_PLAY_EFFECT_USES_FLOATS;
    private static final Effect LEGACY_REDSTONE_EFFECT;
    private static final Effect LEGACY_ITEM_EFFECT;
    private static final Method MATERIAL_GET_ID;
    private static final Method ITEMSTACK_GET_DURABILITY;
    /**
     * DustOptions instances keyed by buildDustKey, so repeated spawns with one colour and size
     * reuse one object. Entries are only added, so the map grows with each distinct combination.
     */
    private static final ConcurrentHashMap<Long, Object> DUST_CACHE = new ConcurrentHashMap<>();

    static {
        Constructor<?> ctor = null;
        Class<?> particleClass = null;
        Object particleRedstone = null;
        Object particleItem = null;
        Method spawnWithData = null;
        Method spawnNoData = null;
        Method spigotPlayEffect = null;
        Method materialGetId = null;
        Method itemGetDurability = null;
        boolean hasDustOptions = false;
        boolean hasParticleApi = false;
        boolean hasParticleDataApi = false;
        boolean spawnWithDataUsesForce = false;
        boolean spawnNoDataUsesForce = false;
        boolean spigotPlayEffectUsesFloats = true;
        // Effects are looked up by name, so either spelling, or neither, may exist. A missing one
        // stays null and disables that legacy path.
        Effect legacyRedstoneEffect = resolveEffect("COLOURED_DUST", "COLORED_DUST");
        Effect legacyItemEffect = resolveEffect("ITEM_CRACK", "ITEM_BREAK");
        // LinkageError is caught along with ClassNotFoundException, so a partly present API leaves
        // the particle handles null instead of failing class initialization.
        try {
            particleClass = Class.forName("org.bukkit.Particle");
            particleRedstone = resolveParticle(particleClass, "REDSTONE", "DUST", "REDSTONE_DUST");
            particleItem = resolveParticle(particleClass, "ITEM", "ITEM_CRACK");
        } catch (ClassNotFoundException | LinkageError ignored) {
            particleClass = null;
            particleRedstone = null;
            particleItem = null;
        }
        if (particleClass != null) {
            // The overload ending in a boolean force flag is tried first, then the same signature
            // without it. The matching flag is recorded so invoke later passes the right argument
            // count.
            try {
                spawnNoData = World.class.getMethod(
                    "spawnParticle",
                    particleClass,
                    double.class,
                    double.class,
                    double.class,
                    int.class,
                    double.class,
                    double.class,
                    double.class,
                    double.class,
                    boolean.class
                );
                spawnNoDataUsesForce = true;
            } catch (NoSuchMethodException | LinkageError ignored) {
                try {
                    spawnNoData = World.class.getMethod(
                        "spawnParticle",
                        particleClass,
                        double.class,
                        double.class,
                        double.class,
                        int.class,
                        double.class,
                        double.class,
                        double.class,
                        double.class
                    );
                } catch (NoSuchMethodException | LinkageError ignoredOld) {
                    spawnNoData = null;
                }
            }
            try {
                spawnWithData = World.class.getMethod(
                    "spawnParticle",
                    particleClass,
                    double.class,
                    double.class,
                    double.class,
                    int.class,
                    double.class,
                    double.class,
                    double.class,
                    double.class,
                    Object.class,
                    boolean.class
                );
                spawnWithDataUsesForce = true;
                hasParticleDataApi = true;
            } catch (NoSuchMethodException | LinkageError ignored) {
                try {
                    spawnWithData = World.class.getMethod(
                        "spawnParticle",
                        particleClass,
                        double.class,
                        double.class,
                        double.class,
                        int.class,
                        double.class,
                        double.class,
                        double.class,
                        double.class,
                        Object.class
                    );
                    hasParticleDataApi = true;
                } catch (NoSuchMethodException | LinkageError ignoredOld) {
                    spawnWithData = null;
                }
            }
            // DustOptions is probed only when the Particle enum exists. Without the (Color, float)
            // constructor, spawnRedstone goes straight to the colour-in-offsets call.
            try {
                final Class<?> dustClass = Class.forName("org.bukkit.Particle$DustOptions");
                ctor = dustClass.getConstructor(Color.class, float.class);
                hasDustOptions = true;
            } catch (ClassNotFoundException | NoSuchMethodException | LinkageError ignored) {
                ctor = null;
            }
        }
        // The data flag is recomputed from the method alone, so it depends only on whether
        // spawnWithData was found.
        hasParticleApi = particleRedstone != null && (spawnNoData != null || spawnWithData != null);
        hasParticleDataApi = spawnWithData != null;
        // getId and getDurability are looked up reflectively. When they stay null,
        // resolveMaterialId and resolveItemData use their own fallbacks.
        try {
            materialGetId = Material.class.getMethod("getId");
        } catch (NoSuchMethodException ignored) {
            materialGetId = null;
        }
        try {
            itemGetDurability = ItemStack.class.getMethod("getDurability");
        } catch (NoSuchMethodException ignored) {
            itemGetDurability = null;
        }
        // Four shapes are tried: float offsets with and without a trailing int, then double
        // offsets with and without it. Index 4 is the first offset parameter (after Location,
        // Effect and two ints), so its type decides float or double boxing; with no match, the
        // float default stays.
        try {
            final Class<?> spigotClass = Class.forName("org.bukkit.World$Spigot");
            Class<?>[] parameters = null;
            try {
                spigotPlayEffect = spigotClass.getMethod(
                    "playEffect",
                    Location.class,
                    Effect.class,
                    int.class,
                    int.class,
                    float.class,
                    float.class,
                    float.class,
                    float.class,
                    int.class,
                    int.class
                );
            } catch (NoSuchMethodException ignored) {
                try {
                    spigotPlayEffect = spigotClass.getMethod(
                        "playEffect",
                        Location.class,
                        Effect.class,
                        int.class,
                        int.class,
                        float.class,
                        float.class,
                        float.class,
                        float.class,
                        int.class
                    );
                } catch (NoSuchMethodException ignoredAgain) {
                    try {
                        spigotPlayEffect = spigotClass.getMethod(
                            "playEffect",
                            Location.class,
                            Effect.class,
                            int.class,
                            int.class,
                            double.class,
                            double.class,
                            double.class,
                            double.class,
                            int.class,
                            int.class
                        );
                    } catch (NoSuchMethodException ignoredDouble) {
                        try {
                            spigotPlayEffect = spigotClass.getMethod(
                                "playEffect",
                                Location.class,
                                Effect.class,
                                int.class,
                                int.class,
                                double.class,
                                double.class,
                                double.class,
                                double.class,
                                int.class
                            );
                        } catch (NoSuchMethodException ignoredAgainDouble) {
                            spigotPlayEffect = null;
                        }
                    }
                }
            }
            if (spigotPlayEffect != null) {
                parameters = spigotPlayEffect.getParameterTypes();
            }
            if (parameters != null && parameters.length > 4) {
                spigotPlayEffectUsesFloats = parameters[4] == float.class;
            }
        } catch (ClassNotFoundException | LinkageError ignored) {
            spigotPlayEffect = null;
        }

        // The probe results are copied to the final fields in one place, so each field is assigned
        // exactly once whichever branches ran.
        DUST_OPTIONS_CTOR = ctor;
        SPAWN_PARTICLE_WITH_DATA = spawnWithData;
        SPAWN_PARTICLE_NO_DATA = spawnNoData;
        SPAWN_PARTICLE_WITH_DATA_USES_FORCE = spawnWithDataUsesForce;
        SPAWN_PARTICLE_NO_DATA_USES_FORCE = spawnNoDataUsesForce;
        SPIGOT_PLAY_EFFECT = spigotPlayEffect;
        SPIGOT_PLAY_EFFECT_USES_FLOATS = spigotPlayEffectUsesFloats;
        PARTICLE_REDSTONE = particleRedstone;
        PARTICLE_ITEM_CRACK = particleItem;
        HAS_DUST_OPTIONS = hasDustOptions;
        HAS_PARTICLE_API = hasParticleApi;
        HAS_PARTICLE_DATA_API = hasParticleDataApi;
        LEGACY_REDSTONE_EFFECT = legacyRedstoneEffect;
        LEGACY_ITEM_EFFECT = legacyItemEffect;
        MATERIAL_GET_ID = materialGetId;
        ITEMSTACK_GET_DURABILITY = itemGetDurability;
    }

    private ParticleCompat() {}

    /**
     * Returns silently when the location or its world is null; otherwise it delegates with the
     * location's coordinates.
     */
    public static void spawnRedstone(Location location, int r, int g, int b, float size) {
        if (location == null) {
            return;
        }
        final World world = location.getWorld();
        if (world == null) {
            return;
        }
        spawnRedstone(world, location.getX(), location.getY(), location.getZ(), r, g, b, size);
    }

    /**
     * Tries three routes and stops at the first that succeeds: one particle carrying cached
     * DustOptions, then the no-data call, then the legacy effect.
     */
    public static void spawnRedstone(World world, double x, double y, double z, int r, int g, int b, float size) {
        if (world == null) {
            return;
        }
        if (HAS_PARTICLE_API && PARTICLE_REDSTONE != null) {
            if (HAS_DUST_OPTIONS && DUST_OPTIONS_CTOR != null) {
                final Object dust = getOrCreateDustOptions(r, g, b, size);
                if (dust != null && spawnParticleWithData(world, PARTICLE_REDSTONE, x, y, z, 1, 0.0, 0.0, 0.0, 0.0, dust)) {
                    return;
                }
            }
            // The no-data call passes count 0, with the offsets carrying red, green and blue as
            // fractions of 255 and extra as 1.0. For example, r=255, g=128, b=0 gives 1.0, about
            // 0.502 and 0.0. Red is floored at 0.0001, so r=0 still passes a value above zero.
            final double red = Math.max(0.0001, r / 255.0);
            final double green = g / 255.0;
            final double blue = b / 255.0;
            if (spawnParticleNoData(world, PARTICLE_REDSTONE, x, y, z, 0, red, green, blue, 1.0)) {
                return;
            }
        }
        spawnLegacyRedstone(world, x, y, z, r, g, b);
    }

    /**
     * Returns the first name present in the Effect enum, or null when none is. valueOf throws for
     * unknown names, which moves the loop to the next candidate.
     */
    private static Effect resolveEffect(String... names) {
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null) {
                continue;
            }
            try {
                return Effect.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // Try next candidate.
            }
        }
        return null;
    }

    public static Object getItemParticleHandle() {
        return PARTICLE_ITEM_CRACK;
    }

    /**
     * The handle is only null-checked. Support depends on the data-taking overload, the only route
     * by which an item particle is spawned.
     */
    public static boolean hasParticleSupport(Object particleHandle) {
        return HAS_PARTICLE_DATA_API && particleHandle != null && SPAWN_PARTICLE_WITH_DATA != null;
    }

    /**
     * Spawns one particle with the stack as data. Returns false when support is missing, an
     * argument is null or the reflective call fails.
     */
    public static boolean spawnItemParticle(World world, double x, double y, double z, Object particleHandle, ItemStack stack) {
        if (!hasParticleSupport(particleHandle) || world == null || stack == null) {
            return false;
        }
        return spawnParticleWithData(world, particleHandle, x, y, z, 1, 0.0, 0.0, 0.0, 0.0, stack);
    }

    /**
     * First tries Spigot playEffect with the material id and durability as separate values, one
     * particle and zero offsets. If that is unavailable or fails, both values are packed into one
     * int for World.playEffect.
     */
    public static void spawnLegacyItemCrack(World world, double x, double y, double z, ItemStack stack) {
        if (world == null || stack == null || LEGACY_ITEM_EFFECT == null) {
            return;
        }
        final int typeId = resolveMaterialId(stack.getType());
        final int itemData = resolveItemData(stack);
        final Location location = new Location(world, x, y, z);
        if (playEffectSpigot(world, location, LEGACY_ITEM_EFFECT, typeId, itemData, 0.0f, 0.0f, 0.0f, 0.0f, 1)) {
            return;
        }
        final int packed = packItemData(typeId, itemData);
        playEffect(world, location, LEGACY_ITEM_EFFECT, packed);
    }

    /**
     * Colour goes into the offset arguments as fractions of 255, with speed 1.0 and particle count
     * 0, the same encoding as the no-data spawn. The plain playEffect fallback passes data 0 and
     * carries no colour.
     */
    private static void spawnLegacyRedstone(World world, double x, double y, double z, int r, int g, int b) {
        if (LEGACY_REDSTONE_EFFECT == null) {
            return;
        }
        final Location location = new Location(world, x, y, z);
        final float red = (float) Math.max(0.0001, r / 255.0);
        final float green = (float) (g / 255.0);
        final float blue = (float) (b / 255.0);
        if (playEffectSpigot(world, location, LEGACY_REDSTONE_EFFECT, 0, 0, red, green, blue, 1.0f, 0)) {
            return;
        }
        playEffect(world, location, LEGACY_REDSTONE_EFFECT, 0);
    }

    /**
     * The check and the insert are not atomic, so two threads can each construct an instance.
     * putIfAbsent keeps the first stored one, and both callers return that one. A failed
     * construction returns null and caches nothing; Color.fromRGB, for instance, rejects a
     * component outside 0–255.
     */
    private static Object getOrCreateDustOptions(int r, int g, int b, float size) {
        final long key = buildDustKey(r, g, b, size);
        final Object cached = DUST_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        final Object created;
        try {
            created = DUST_OPTIONS_CTOR.newInstance(Color.fromRGB(r, g, b), size);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | IllegalArgumentException ex) {
            return null;
        }
        final Object existing = DUST_CACHE.putIfAbsent(key, created);
        return existing != null ? existing : created;
    }

    /**
     * The 24-bit RGB goes in the high 32 bits and the raw float bits of size in the low 32, with
     * each colour masked to 8 bits. Example: r=255, g=0, b=0, size=1.0f gives rgb 0xFF0000 and
     * size bits 0x3F800000, so the key is 0x00FF00003F800000.
     */
    private static long buildDustKey(int r, int g, int b, float size) {
        final int rgb = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
        final int sizeBits = Float.floatToIntBits(size);
        return ((long) rgb << 32) | (sizeBits & 0xffffffffL);
    }

    /**
     * The raw cast lets Enum.valueOf work on a class obtained by name. The first listed constant
     * that exists is returned.
     */
    private static Object resolveParticle(Class<?> particleClass, String... names) {
        if (particleClass == null || names == null) {
            return null;
        }
        final Class<? extends Enum> enumClass = (Class<? extends Enum>) particleClass;
        for (String name : names) {
            if (name == null) {
                continue;
            }
            try {
                return Enum.valueOf(enumClass, name);
            } catch (IllegalArgumentException ignored) {
                // Try next candidate.
            }
        }
        return null;
    }

    /**
     * Returns true once invoke returns normally. Any reflective failure returns false, including
     * exceptions thrown inside the server method, which arrive wrapped in
     * InvocationTargetException.
     */
    private static boolean spawnParticleWithData(
            World world,
            Object particle,
            double x,
            double y,
            double z,
            int count,
            double offsetX,
            double offsetY,
            double offsetZ,
            double extra,
            Object data
    ) {
        if (!HAS_PARTICLE_DATA_API || SPAWN_PARTICLE_WITH_DATA == null || particle == null) {
            return false;
        }
        try {
            if (SPAWN_PARTICLE_WITH_DATA_USES_FORCE) {
                SPAWN_PARTICLE_WITH_DATA.invoke(world, particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data, Boolean.FALSE);
            } else {
                SPAWN_PARTICLE_WITH_DATA.invoke(world, particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
            }
            return true;
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Same contract as spawnParticleWithData, for the overload without a data argument.
     */
    private static boolean spawnParticleNoData(
            World world,
            Object particle,
            double x,
            double y,
            double z,
            int count,
            double offsetX,
            double offsetY,
            double offsetZ,
            double extra
    ) {
        if (!HAS_PARTICLE_API || SPAWN_PARTICLE_NO_DATA == null || particle == null) {
            return false;
        }
        try {
            if (SPAWN_PARTICLE_NO_DATA_USES_FORCE) {
                SPAWN_PARTICLE_NO_DATA.invoke(world, particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, Boolean.FALSE);
            } else {
                SPAWN_PARTICLE_NO_DATA.invoke(world, particle, x, y, z, count, offsetX, offsetY, offsetZ, extra);
            }
            return true;
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Dispatches on parameter count: with 10 parameters a fixed final 64 follows particleCount,
     * and with 9 the call ends at particleCount. Any other count, or a caught reflective or
     * linkage error, returns false and the caller falls back to World.playEffect.
     */
    private static boolean playEffectSpigot(
            World world,
            Location location,
            Effect effect,
            int data,
            int data2,
            float offsetX,
            float offsetY,
            float offsetZ,
            float speed,
            int particleCount
    ) {
        if (SPIGOT_PLAY_EFFECT == null || world == null || location == null || effect == null) {
            return false;
        }
        try {
            // spigot() is called inside the try, so a server lacking it raises NoSuchMethodError,
            // which is caught and reported as false.
            final Object spigot = world.spigot();
            if (spigot == null) {
                return false;
            }
            // Box as Float or Double to match the resolved method signature.
            final Object offsetXArg = SPIGOT_PLAY_EFFECT_USES_FLOATS ? (Object) offsetX : (Object) (double) offsetX;
            final Object offsetYArg = SPIGOT_PLAY_EFFECT_USES_FLOATS ? (Object) offsetY : (Object) (double) offsetY;
            final Object offsetZArg = SPIGOT_PLAY_EFFECT_USES_FLOATS ? (Object) offsetZ : (Object) (double) offsetZ;
            final Object speedArg = SPIGOT_PLAY_EFFECT_USES_FLOATS ? (Object) speed : (Object) (double) speed;
            final int parameterCount = SPIGOT_PLAY_EFFECT.getParameterCount();
            if (parameterCount == 10) {
                SPIGOT_PLAY_EFFECT.invoke(
                    spigot,
                    location,
                    effect,
                    data,
                    data2,
                    offsetXArg,
                    offsetYArg,
                    offsetZArg,
                    speedArg,
                    particleCount,
                    64
                );
                return true;
            }
            if (parameterCount == 9) {
                SPIGOT_PLAY_EFFECT.invoke(
                    spigot,
                    location,
                    effect,
                    data,
                    data2,
                    offsetXArg,
                    offsetYArg,
                    offsetZArg,
                    speedArg,
                    particleCount
                );
                return true;
            }
        } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException | NoSuchMethodError | NoClassDefFoundError ignored) {
            return false;
        }
        return false;
    }

    /**
     * Catching the linkage errors turns the call into a no-op on servers without this playEffect
     * signature.
     */
    private static void playEffect(World world, Location location, Effect effect, int data) {
        if (world == null || location == null || effect == null) {
            return;
        }
        try {
            world.playEffect(location, effect, data);
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            // API not available on the current server version.
        }
    }

    /**
     * Uses Material.getId when present; otherwise, or if the call fails, it returns the enum
     * ordinal. A null material gives 0.
     */
    private static int resolveMaterialId(Material material) {
        if (material == null) {
            return 0;
        }
        if (MATERIAL_GET_ID != null) {
            try {
                return (Integer) MATERIAL_GET_ID.invoke(material);
            } catch (IllegalAccessException | InvocationTargetException ignored) {
                // Fall back to ordinal.
            }
        }
        return material.ordinal();
    }

    /**
     * Returns the durability from getDurability when present. Gives 0 when the method is missing,
     * fails or returns a non-number.
     */
    private static int resolveItemData(ItemStack stack) {
        if (stack == null) {
            return 0;
        }
        if (ITEMSTACK_GET_DURABILITY != null) {
            try {
                final Object value = ITEMSTACK_GET_DURABILITY.invoke(stack);
                if (!(value instanceof Number)) {
                    return 0;
                }
                return ((Number) value).intValue();
            } catch (IllegalAccessException | InvocationTargetException ignored) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * The type id goes in the low 12 bits and the item data in the next 12, each masked to 0–4095.
     * Example: typeId 35 and itemData 14 give 35 | (14 << 12) = 57379.
     */
    private static int packItemData(int typeId, int itemData) {
        final int packedType = typeId & 0xFFF;
        final int packedData = itemData & 0xFFF;
        return packedType | (packedData << 12);
    }
}
