/*
 * Provides a MySQL server as an SQL backend. The constructor reads host, port, database,
 * credentials and extra JDBC parameters from the plugin config once. getConnection assembles a
 * jdbc:mysql URL from them and opens a fresh connection on each call. init uses one connection to
 * create the same five tables as the other backends if they are absent, and to add columns an
 * existing table may lack, using MySQL types. A non-blank parameter string gets
 * allowPublicKeyRetrieval=true appended unless it already sets that option.
 */
package net.norvolio.improvedhoppers.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import net.norvolio.improvedhoppers.ImprovedHoppers;

public class MySqlDataStore extends AbstractSqlDataStore {
    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    /**
     * Empty, or a query string starting with '?' that getConnection appends right after the
     * database name.
     */
    private final String parameters;

    public MySqlDataStore(ImprovedHoppers plugin) {
        super(plugin);
        this.host = plugin.getConfig().getString("storage.mysql.host", "localhost");
        // getInt falls back to 3306 when the key is missing or its value is not a number.
        this.port = plugin.getConfig().getInt("storage.mysql.port", 3306);
        this.database = plugin.getConfig().getString("storage.mysql.database", "improvedhoppers");
        this.username = plugin.getConfig().getString("storage.mysql.username", "root");
        this.password = plugin.getConfig().getString("storage.mysql.password", "");
        this.parameters = normalizeParameters(plugin.getConfig().getString("storage.mysql.parameters", ""));
    }

    @Override
    protected Connection getConnection() throws SQLException {
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database + parameters;
        // Each call opens a new connection owned by the caller, which must close it.
        return DriverManager.getConnection(url, username, password);
    }

    @Override
    protected void init() {
        try (Connection conn = getConnection();
             Statement st = conn.createStatement()) {
            // Same columns as the other backends, using INT and VARCHAR where SQLite uses INTEGER
            // and TEXT; experienceStored is BIGINT so it can hold values beyond the INT range.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS hoppers (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "hopper_uuid VARCHAR(36)," +
                    "world VARCHAR(255) NOT NULL," +
                    "x INT NOT NULL," +
                    "y INT NOT NULL," +
                    "z INT NOT NULL," +
                    "owner VARCHAR(36) NOT NULL," +
                    "name VARCHAR(255)," +
                    "power INT," +
                    "maxPower INT," +
                    "smelterTier VARCHAR(32)," +
                    "smeltUnlocked INT," +
                    "colorR INT," +
                    "colorG INT," +
                    "colorB INT," +
                    "trustSlots INT," +
                    "transferMode VARCHAR(32)," +
                    "experienceStored BIGINT," +
                    "experienceProgress INT," +
                    "experienceEmpties INT," +
                    "experienceQueued INT" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS trusted (hopper_id INT,uuid VARCHAR(36),role VARCHAR(32))");
            // MySQL rejects ADD COLUMN for a column that already exists; the SQLException is
            // swallowed, so these statements only change tables that lack the column and init can
            // be repeated.
            try { st.executeUpdate("ALTER TABLE trusted ADD COLUMN role VARCHAR(32)"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN maxPower INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN hopper_uuid VARCHAR(36)"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN colorR INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN colorG INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN colorB INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN trustSlots INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN transferMode VARCHAR(32)"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceStored BIGINT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceProgress INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceEmpties INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceQueued INT"); } catch (SQLException ignored) {}
            st.executeUpdate("CREATE TABLE IF NOT EXISTS filters (hopper_id INT,material VARCHAR(64),idx INT,type VARCHAR(32),slot VARCHAR(32),smelt INT,world VARCHAR(255),tx INT,ty INT,tz INT,tx2 INT,ty2 INT,tz2 INT)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS fuel_links (hopper_id INT,idx INT,world VARCHAR(255),tx INT,ty INT,tz INT,tx2 INT,ty2 INT,tz2 INT)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS experience_bottles (hopper_id INT,xp INT,count INT)");
            // Placed after the filters and fuel_links CREATE statements so those tables exist
            // before they are altered.
            try { st.executeUpdate("ALTER TABLE filters ADD COLUMN tx2 INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE filters ADD COLUMN ty2 INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE filters ADD COLUMN tz2 INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE fuel_links ADD COLUMN tx2 INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE fuel_links ADD COLUMN ty2 INT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE fuel_links ADD COLUMN tz2 INT"); } catch (SQLException ignored) {}
        } catch (SQLException ex) {
            // Any failure outside the per-column try blocks stops the remaining statements and is
            // logged, not rethrown.
            plugin.getLogger().warning("Failed to initialize MySQL tables: " + ex.getMessage());
        }
    }

    @Override
    protected String getLogLabel() {
        return "MySQL";
    }

    /**
     * Trims the input, ensures a leading '?', and appends allowPublicKeyRetrieval=true unless the
     * text already names that option, compared case-insensitively.
     */
    private String normalizeParameters(String raw) {
        // Null or blank config yields no query string at all, so the driver option is not added in
        // that case.
        if (raw == null || raw.trim().isEmpty()) return "";
        String trimmed = raw.trim();
        String normalized = trimmed.startsWith("?") ? trimmed : "?" + trimmed;
        String parameterSection = normalized.substring(1);
        // A lone '?' leaves an empty section, so the option becomes the whole query: '?' gives
        // '?allowPublicKeyRetrieval=true'.
        if (parameterSection.isEmpty()) {
            return "?allowPublicKeyRetrieval=true";
        }
        // An existing setting, such as ALLOWPUBLICKEYRETRIEVAL=false, is kept as written rather
        // than overridden.
        if (parameterSection.toLowerCase().contains("allowpublickeyretrieval=")) {
            return normalized;
        }
        // Example: 'useSSL=false' becomes '?useSSL=false&allowPublicKeyRetrieval=true'.
        return normalized + "&allowPublicKeyRetrieval=true";
    }
}
