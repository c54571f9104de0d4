// Stand-in for the LuckPerms plug-in (not LuckPerms itself): an implementation of the real
// net.luckperms:api 5.4 reduced to what ImprovedHoppers calls: LuckPermsProvider.get(),
// LuckPerms.getEventBus(), EventBus.subscribe, and UserDataRecalculateEvent with
// getUser().getUniqueId(). Any other API method throws UnsupportedOperationException.
package standin.hooks;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class StandInLuckPerms implements EventBus {
    private final LuckPerms api = proxy(LuckPerms.class, Map.of("getEventBus", () -> this));
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    /** Makes LuckPermsProvider.get() answer this instance, as the LuckPerms plug-in does on load. */
    void register() {
        callProvider("register", new Class<?>[] {LuckPerms.class}, api);
    }

    void unregister() {
        callProvider("unregister", new Class<?>[0]);
    }

    // LuckPermsProvider keeps register/unregister package-private for the LuckPerms plug-in.
    private static void callProvider(String name, Class<?>[] types, Object... args) {
        try {
            Method m = LuckPermsProvider.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LuckPermsProvider." + name + " failed", e);
        }
    }

    /**
     * The player's permissions changed: LuckPerms recalculates the user's cached data and posts
     * UserDataRecalculateEvent from one of its own threads. The caller waits for the handlers,
     * so whatever they schedule on the main thread runs on the next tick.
     */
    void recalculated(Player player) {
        UUID uuid = player.getUniqueId();
        User user = proxy(User.class, Map.of("getUniqueId", () -> uuid));
        UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, Map.of(
                "getUser", () -> user,
                "getLuckPerms", () -> api,
                "getEventType", () -> UserDataRecalculateEvent.class));
        Thread thread = new Thread(() -> post(event), "luckperms-worker");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void post(LuckPermsEvent event) {
        for (Subscription<?> s : subscriptions) {
            // A handler that throws ends this loop, so later subscriptions miss the event, where
            // LuckPerms catches each handler's exception and goes on.
            s.offer(event);
        }
    }

    @Override
    public <T extends LuckPermsEvent> EventSubscription<T> subscribe(Class<T> eventClass, Consumer<? super T> handler) {
        return subscribe(null, eventClass, handler);
    }

    @Override
    public <T extends LuckPermsEvent> EventSubscription<T> subscribe(Object plugin, Class<T> eventClass, Consumer<? super T> handler) {
        Subscription<T> s = new Subscription<>(plugin, eventClass, handler);
        subscriptions.add(s);
        return s;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends LuckPermsEvent> Set<EventSubscription<T>> getSubscriptions(Class<T> eventClass) {
        return subscriptions.stream().filter(s -> s.eventClass == eventClass)
                .map(s -> (EventSubscription<T>) s).collect(Collectors.toSet());
    }

    private final class Subscription<T extends LuckPermsEvent> implements EventSubscription<T> {
        private final Object owner;
        private final Class<T> eventClass;
        private final Consumer<? super T> handler;

        Subscription(Object owner, Class<T> eventClass, Consumer<? super T> handler) {
            this.owner = owner;
            this.eventClass = eventClass;
            this.handler = handler;
        }

        void offer(LuckPermsEvent event) {
            // A subscription bound to a plug-in ends when that plug-in is disabled.
            if (owner instanceof Plugin p && !p.isEnabled()) {
                // This is closed only when the next event arrives, so isActive() stays true until
                // then, where LuckPerms drops the subscriptions as the plug-in disables.
                close();
                return;
            }
            if (eventClass.isInstance(event)) {
                handler.accept(eventClass.cast(event));
            }
        }

        @Override
        public Class<T> getEventClass() {
            return eventClass;
        }

        @Override
        public boolean isActive() {
            return subscriptions.contains(this);
        }

        @Override
        public void close() {
            subscriptions.remove(this);
        }

        @Override
        public Consumer<? super T> getHandler() {
            return handler;
        }
    }

    /** An API interface answering only the named no-argument methods. */
    private static <T> T proxy(Class<T> type, Map<String, Supplier<Object>> answers) {
        Object p = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    if (method.getParameterCount() == 0) return "StandIn" + type.getSimpleName();
                    break;
                case "hashCode":
                    if (method.getParameterCount() == 0) return System.identityHashCode(self);
                    break;
                case "equals":
                    if (method.getParameterCount() == 1) return self == args[0];
                    break;
                default:
                    Supplier<Object> answer = answers.get(method.getName());
                    if (answer != null && method.getParameterCount() == 0) return answer.get();
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName()
                    + " is not part of the LuckPerms stand-in");
        });
        return type.cast(p);
    }
}
