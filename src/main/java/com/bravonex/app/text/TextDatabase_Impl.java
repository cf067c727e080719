/*
 * Room database backing the text history store, with a single table, text_history_model.
 * createOpenHelper supplies the version 1 schema and, on open, checks that the table on disk
 * matches the expected columns. It also forwards create, open and destructive-migration events to
 * registered callbacks. The invalidation tracker watches the same table so observers hear about
 * changes. getTextDao lazily builds the one DAO instance that queries go through.
 */
package com.bravonex.app.text;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class TextDatabase_Impl extends TextDatabase {
  /**
   * This field is volatile so the unsynchronized first read in getTextDao sees a fully built DAO.
   */
  private volatile TextDao _textHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version Room checks when opening.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is NOT NULL and id is the primary key, so a second row with the same id
        // conflicts with the first.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `text_history_model` (`id` INTEGER NOT NULL, `ts` INTEGER NOT NULL, `text` TEXT NOT NULL, `attrib` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity in Room's master table so a later open can tell whether the
        // schema changed.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e0e9c139ebef1554b0abc2a8b5fb2d95')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `text_history_model`");
        // Callbacks hear of a destructive migration only after the table has been dropped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference and invalidation tracker are set up before user callbacks run, so
        // those callbacks can already query through Room.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected description gives each column's type, not-null flag and primary key
        // position: id is position 1 and the rest are 0.
        final HashMap<String, TableInfo.Column> _columnsTextHistoryModel = new HashMap<String, TableInfo.Column>(4);
        _columnsTextHistoryModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTextHistoryModel.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTextHistoryModel.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTextHistoryModel.put("attrib", new TableInfo.Column("attrib", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTextHistoryModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTextHistoryModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTextHistoryModel = new TableInfo("text_history_model", _columnsTextHistoryModel, _foreignKeysTextHistoryModel, _indicesTextHistoryModel);
        final TableInfo _existingTextHistoryModel = TableInfo.read(_db, "text_history_model");
        // Any mismatch, such as a missing or retyped column, fails validation with both
        // descriptions in the message.
        if (! _infoTextHistoryModel.equals(_existingTextHistoryModel)) {
          return new RoomOpenHelper.ValidationResult(false, "text_history_model(com.bravonex.app.text.TextHistoryModel).\n"
                  + " Expected:\n" + _infoTextHistoryModel + "\n"
                  + " Found:\n" + _existingTextHistoryModel);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e0e9c139ebef1554b0abc2a8b5fb2d95", "213833ef7f376e8577772243fb071bc7");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "text_history_model");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs inside a transaction, and the finally block ends it whether or not it
      // succeeded. It then forces a full WAL checkpoint and vacuums only when no outer transaction
      // is open, since SQLite cannot VACUUM inside one.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `text_history_model`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TextDao getTextDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads from each building one.
    if (_textHistoryDao != null) {
      return _textHistoryDao;
    } else {
      synchronized(this) {
        if(_textHistoryDao == null) {
          _textHistoryDao = new TextHistoryDaoImpl(this);
        }
        return _textHistoryDao;
      }
    }
  }
}
