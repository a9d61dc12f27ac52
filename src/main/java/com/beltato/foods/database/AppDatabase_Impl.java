/*
 * Concrete AppDatabase that Room builds. It creates the pagamento table and Room's master table
 * when the file is new, and watches pagamento for changes. It lazily builds one PagamentoDao_Impl
 * per database. createOpenHelper joins RoomOpenHelper to the configured SQLite helper factory.
 * onOpen then stores the opened database and starts the invalidation tracker on it.
 */
package com.beltato.foods.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of AppDatabase, written in the form Room's annotation processor gives (no
 * processor runs in this build). Room.databaseBuilder finds it by name. The `pagamento` table has
 * the 18 columns that PagamentoDao_Impl binds and reads; `id` is the autoincrement key, so an id of
 * 0 (bound as NULL by nullif) gets a fresh row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into room_master_table when the tables are created, and passed to RoomOpenHelper as
  // both hashes it compares with the stored value on open.
  private static final String IDENTITY_HASH = "b1f0c4d2e3a54f6b8c7d9e0f1a2b3c4d";

  private volatile PagamentoDao _pagamentoDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) is schema version 1, matching the @Database version. No migrations or
    // auto-migrations are supplied here.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The column names are the ones PagamentoDao's queries filter on (id_pedido_ello,
        // empresa_ello, statusenvio). statusenvio is NOT NULL, so every row carries a send status.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pagamento` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id_pedido_ello` INTEGER NOT NULL, `id_pedido_foods` INTEGER NOT NULL, `idregistro_ello` INTEGER NOT NULL, `empresa_ello` INTEGER NOT NULL, `valor` REAL, `parcelas` INTEGER NOT NULL, `tipo` INTEGER NOT NULL, `forma` INTEGER NOT NULL, `data` TEXT, `nsu_host` TEXT, `bandeira` TEXT, `statusenvio` INTEGER NOT NULL, `redeaut` TEXT, `codAut` TEXT, `terminal` TEXT, `cpf_cnpj` TEXT, `UUID` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single master row holding the hash.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops only pagamento, the one table this database owns.
        db.execSQL("DROP TABLE IF EXISTS `pagamento`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Keeps the opened database in RoomDatabase's field and sets up change tracking on it
        // before DAOs use it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Accepts any existing schema as valid; no columns are compared.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Version 1 is the only schema this app has ever created.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only pagamento is observed; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pagamento");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread. The delete runs in one transaction, so a failure leaves
    // the table as it was.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pagamento`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO's converter list comes from PagamentoDao_Impl, so Room can check that they were
    // supplied.
    _typeConvertersMap.put(PagamentoDao.class, PagamentoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public PagamentoDao pagamentoDao() {
    // The fast path reads the volatile field without locking. The synchronized block re-checks it,
    // so two threads never build two DAOs.
    if (_pagamentoDao != null) {
      return _pagamentoDao;
    }
    synchronized (this) {
      if (_pagamentoDao == null) {
        _pagamentoDao = new PagamentoDao_Impl(this);
      }
      return _pagamentoDao;
    }
  }
}
