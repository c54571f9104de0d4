// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration (not the real API): only what
// ImprovedHoppers, bStats and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;

/** A configuration read from and written to text; files are UTF-8. */
public abstract class FileConfiguration extends Configuration {

    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        String text = saveToString();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(text);
        }
    }

    public abstract String saveToString();

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Reads the reader to its end and closes it. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (Reader in = reader) {
            char[] buf = new char[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                text.append(buf, 0, n);
            }
        }
        loadFromString(text.toString());
    }

    /** Replaces the current values with those of the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
