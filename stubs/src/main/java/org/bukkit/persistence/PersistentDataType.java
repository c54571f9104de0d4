// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataType (not the real API): only what ImprovedHoppers calls.
package org.bukkit.persistence;

/**
 * The type of a value kept in a {@link PersistentDataContainer}. Only the primitive types the
 * plug-in uses, whose stored form is the value itself.
 *
 * @param <P> the stored (primitive) type
 * @param <C> the type the caller sees
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /** A type whose stored and visible forms are the same class. */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<P> getComplexType() {
            return type;
        }

        @Override
        public String toString() {
            return type.getSimpleName().toUpperCase(java.util.Locale.ROOT);
        }
    }
}
