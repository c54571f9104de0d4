/*
 * Provides a local SQLite file as an SQL backend. The database always lives at hoppers.db in the
 * plugin data folder, with no config keys or credentials, and getConnection opens a fresh
 * connection to it on each call. init uses one connection to create the hoppers, trusted, filters,
 * fuel_links and experience_bottles tables if they are absent, and to add columns an existing
 * table may lack, using SQLite's TEXT and INTEGER types.
 */
package net.norvolio.improvedhoppers.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import net.norvolio.improvedhoppers.ImprovedHoppers;

public class SqliteDataStore extends AbstractSqlDataStore {
    /**
     * Fixed path, resolved against the plugin data folder at construction.
     */
    private final File dbFile;

    public SqliteDataStore(ImprovedHoppers plugin) {
        super(plugin);
        this.dbFile = new File(plugin.getDataFolder(), "hoppers.db");
    }

    @Override
    protected Connection getConnection() throws SQLException {
        // No username or password is passed; the driver opens the file at this absolute path, for
        // example jdbc:sqlite:/srv/plugins/ImprovedHoppers/hoppers.db, and by default creates it
        // if it does not exist. The caller owns the returned connection and must close it.
        return DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
    }

    @Override
    protected void init() {
        try (Connection conn = getConnection();
             Statement st = conn.createStatement()) {
            // INTEGER PRIMARY KEY AUTOINCREMENT makes id an alias of SQLite's rowid, and ids are
            // not reused after deletion; experienceStored is INTEGER because SQLite stores
            // integers in up to eight bytes, which covers the BIGINT the other backends use.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS hoppers (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "hopper_uuid TEXT," +
                    "world TEXT NOT NULL," +
                    "x INTEGER NOT NULL," +
                    "y INTEGER NOT NULL," +
                    "z INTEGER NOT NULL," +
                    "owner TEXT NOT NULL," +
                    "name TEXT," +
                    "power INTEGER," +
                    "maxPower INTEGER," +
                    "smelterTier TEXT," +
                    "smeltUnlocked INTEGER," +
                    "colorR INTEGER," +
                    "colorG INTEGER," +
                    "colorB INTEGER," +
                    "trustSlots INTEGER," +
                    "transferMode TEXT," +
                    "experienceStored INTEGER," +
                    "experienceProgress INTEGER," +
                    "experienceEmpties INTEGER," +
                    "experienceQueued INTEGER" +
                    ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS trusted (hopper_id INTEGER,uuid TEXT,role TEXT)");
            // SQLite fails ADD COLUMN with a duplicate column error when the column exists;
            // swallowing the SQLException lets init be repeated while still upgrading tables that
            // lack the column.
            try { st.executeUpdate("ALTER TABLE trusted ADD COLUMN role TEXT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN maxPower INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN hopper_uuid TEXT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN colorR INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN colorG INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN colorB INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN trustSlots INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN transferMode TEXT"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceStored INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceProgress INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceEmpties INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE hoppers ADD COLUMN experienceQueued INTEGER"); } catch (SQLException ignored) {}
            st.executeUpdate("CREATE TABLE IF NOT EXISTS filters (hopper_id INTEGER,material TEXT,idx INTEGER,type TEXT,slot TEXT,smelt INTEGER,world TEXT,tx INTEGER,ty INTEGER,tz INTEGER,tx2 INTEGER,ty2 INTEGER,tz2 INTEGER)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS fuel_links (hopper_id INTEGER,idx INTEGER,world TEXT,tx INTEGER,ty INTEGER,tz INTEGER,tx2 INTEGER,ty2 INTEGER,tz2 INTEGER)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS experience_bottles (hopper_id INTEGER,xp INTEGER,count INTEGER)");
            // Run after the filters and fuel_links CREATE statements, since altering a missing
            // table would fail and be skipped silently.
            try { st.executeUpdate("ALTER TABLE filters ADD COLUMN tx2 INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE filters ADD COLUMN ty2 INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE filters ADD COLUMN tz2 INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE fuel_links ADD COLUMN tx2 INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE fuel_links ADD COLUMN ty2 INTEGER"); } catch (SQLException ignored) {}
            try { st.executeUpdate("ALTER TABLE fuel_links ADD COLUMN tz2 INTEGER"); } catch (SQLException ignored) {}
        } catch (SQLException ex) {
            // Other failures end the remaining statements and are only logged; init does not
            // rethrow them.
            plugin.getLogger().warning("Failed to initialize SQLite tables: " + ex.getMessage());
        }
    }

    @Override
    protected String getLogLabel() {
        return "SQLite";
    }
}
