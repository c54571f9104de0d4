// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPluginLoader (not the real API): reads
// plugin.yml and loads the main class in the plug-in's own class loader, whose parent is the
// server's (or, in-process, the class path's).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /** From the jar, or with null from the class path (plugin.yml and the main class there). */
    public JavaPlugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        PluginDescriptionFile description = file == null ? classPathDescription() : jarDescription(file);
        ClassLoader parent;
        URL[] urls;
        if (file == null) {
            parent = classPathLoader();
            urls = new URL[0];
        } else {
            parent = Server.class.getClassLoader();
            try {
                urls = new URL[] {file.toURI().toURL()};
            } catch (MalformedURLException ex) {
                throw new InvalidPluginException("Cannot use " + file, ex);
            }
        }
        PluginClassLoader loader = new PluginClassLoader(description.getName(), urls, parent);
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new InvalidPluginException("main class `" + description.getMain()
                        + "' does not extend JavaPlugin");
            }
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException ex) {
            throw new InvalidPluginException("Cannot find main class `" + description.getMain() + "'", ex);
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new InvalidPluginException("Abnormal plugin type", ex);
        }
        // Bukkit puts the data folder beside the jar, in the jar's folder under the plug-in's
        // name; here it always lies under the server's work directory, also for a class-path load.
        File dataFolder = new File(new File(server.getWorkDir(), "plugins"), description.getName());
        plugin.init(server, description, dataFolder, file, loader);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        // Bukkit fires PluginEnableEvent after enabling and PluginDisableEvent on disable; this
        // stub fires neither.
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }

    private static ClassLoader classPathLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : Server.class.getClassLoader();
    }

    private static PluginDescriptionFile classPathDescription() throws InvalidDescriptionException {
        try (InputStream in = classPathLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new InvalidDescriptionException("no plugin.yml on the class path");
            }
            return new PluginDescriptionFile(in);
        } catch (IOException ex) {
            throw new InvalidDescriptionException(ex, "cannot read plugin.yml");
        }
    }

    private static PluginDescriptionFile jarDescription(File file) throws InvalidDescriptionException {
        if (!file.isFile()) {
            throw new InvalidDescriptionException(file + " is not a file");
        }
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        } catch (IOException ex) {
            throw new InvalidDescriptionException(ex, "cannot read " + file);
        }
    }

    /**
     * The plug-in's class loader. Resources are looked up in the plug-in's own jar first, so its
     * config.yml is found even when the server's class path has one of that name.
     */
    static final class PluginClassLoader extends URLClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        PluginClassLoader(String pluginName, URL[] urls, ClassLoader parent) {
            super("plugin-" + pluginName, urls, parent);
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            // Bukkit's PluginClassLoader answers getResource from its own jar only; this one falls
            // back to the parent.
            return own != null ? own : super.getResource(name);
        }
    }
}
