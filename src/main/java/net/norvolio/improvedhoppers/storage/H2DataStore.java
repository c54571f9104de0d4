/*
 * Provides an embedded H2 file database as an SQL backend. The constructor reads the file name,
 * extra URL options and credentials from the plugin config once. getConnection turns them into a
 * jdbc:h2:file URL and opens a fresh connection on each call. init opens one such connection to
 * create the hoppers, trusted, filters, fuel_links and experience_bottles tables if they are
 * absent, and to add columns that an existing table may lack. getLogLabel gives the base class the
 * backend's name.
 */
package net.norvolio.improvedhoppers.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import net.norvolio.improvedhoppers.ImprovedHoppers;

public class H2DataStore extends AbstractSqlDataStore {
    /**
     * Database location inside the plugin data folder, fixed at construction because the field is
     * final, so a config change needs a new instance.
     */
    private final File dbFile;
    /**
     * Either empty or a string starting with ';', ready to be appended to the URL as is.
     */
    private final String options;
    private final String username;
    private final String password;

    public H2DataStore(ImprovedHoppers plugin) {
        super(plugin);
        String fileName = plugin.getConfig().getString("storage.h2.file", "hoppers");
        // An empty or whitespace-only configured name falls back to hoppers, so the file name is
        // never blank.
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = "hoppers";
        }
        this.dbFile = new File(plugin.getDataFolder(), fileName);
        this.options = normalizeOptions(plugin.getConfig().getString("storage.h2.options", ""));
        this.username = plugin.getConfig().getString("storage.h2.username", "sa");
        this.password = plugin.getConfig().getString("storage.h2.password", "");
    }

    @Override
    protected Connection getConnection() throws SQLException {
        // The absolute path keeps the location independent of the server's working directory; with
        // data folder /srv/plugins/ImprovedHoppers, file hoppers and options ;MODE=MySQL the URL
        // is jdbc:h2:file:/srv/plugins/ImprovedHoppers/hoppers;MODE=MySQL.
        String url = "jdbc:h2:file:" + dbFile.getAbsolutePath() + options;
        // Each call opens a new connection that the caller owns and must close, as init does with
        // try-with-resources.
        return DriverManager.getConnection(url, username, password);
    }

    @Override
    protected void init() {
        try (Connection conn = getConnection();
             Statement st = conn.createStatement()) {
            // Full current layout of the hoppers table, applied only when the table does not exist
            // yet.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS hoppers (" +
                    "id INTEGER AUTO_INCREMENT PRIMARY KEY," +
                    "hopper_uuid VARCHAR(36)," +
                    "world VARCHAR(255) NOT NULL," +
                    "x INTEGER NOT NULL," +
                    "y INTEGER NOT NULL," +
                    "z INTEGER NOT NULL," +
                    "owner VARCHAR(36) NOT NULL," +
                    "name VARCHAR(255)," +
                    "power INTEGER," +
                    "maxPower INTEGER," +
                    "smelterTier VARCHAR(32)," +
                    "smeltUnlocked INTEGER," +
                    "colorR INTEGER," +
                    "colorG INTEGER," +
                    "colorB INTEGER," +
                    "trustSlots INTEGER," +
                    "transferMode VARCHAR(32)," +
                    "experienceStored BIGINT," +
                    "experienceProgress INTEGER," +
                    "experienceEmpties INTEGER," +
                    "experienceQueued INTEGER" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS trusted (hopper_id INTEGER,uuid VARCHAR(36),role VARCHAR(32))");
            // Each ADD COLUMN brings an existing table that lacks the column up to the CREATE
            // layout; where the column is already present H2 raises an SQLException, which is
            // swallowed so init can be repeated against the same database.
            try { st.executeUpdate("ALTER TABLE trusted ADD COLUMN role VARCHAR(32)"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN maxPower INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN hopper_uuid VARCHAR(36)"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN colorR INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN colorG INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN colorB INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN trustSlots INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN transferMode VARCHAR(32)"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceStored BIGINT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceProgress INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceEmpties INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceQueued INTEGER"); } catch (SQLException ignored) {}
            // The filters and fuel_links CREATE statements already include tx2, ty2 and tz2, so
            // the ALTERs below only change tables that exist without those columns.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS filters (hopper_id INTEGER,material VARCHAR(64),idx INTEGER,type VARCHAR(32),slot VARCHAR(32),smelt INTEGER,world VARCHAR(255),tx INTEGER,ty INTEGER,tz INTEGER,tx2 INTEGER,ty2 INTEGER,tz2 INTEGER)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS fuel_links (hopper_id INTEGER,idx INTEGER,world VARCHAR(255),tx INTEGER,ty INTEGER,tz INTEGER,tx2 INTEGER,ty2 INTEGER,tz2 INTEGER)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS experience_bottles (hopper_id INTEGER,xp INTEGER,count INTEGER)");
            // These ALTERs must follow the CREATE statements above, since altering a missing table
            // would fail and be skipped silently.
            try { st.executeUpdate("ALTER TABLE filters ADD COLUMN tx2 INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE filters ADD COLUMN ty2 INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE filters ADD COLUMN tz2 INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE fuel_links ADD COLUMN tx2 INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE fuel_links ADD COLUMN ty2 INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE fuel_links ADD COLUMN tz2 INTEGER"); } catch (SQLException ignored) {}
        } catch (SQLException ex) {
            // A failure outside the per-column try blocks stops the remaining statements and is
            // only logged; init does not rethrow it, so callers get no signal beyond the warning.
            plugin.getLogger().warning("Failed to initialize H2 tables: " + ex.getMessage());
        }
    }

    @Override
    protected String getLogLabel() {
        return "H2";
    }

    /**
     * Returns empty for null or blank input, otherwise the trimmed text with a leading ';' added
     * when missing: '  MODE=MySQL ' becomes ';MODE=MySQL', and ';MODE=MySQL' is returned
     * unchanged.
     */
    private String normalizeOptions(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }
        String trimmed = raw.trim();
        if (!trimmed.startsWith(";")) {
            return ";" + trimmed;
        }
        return trimmed;
    }
}
