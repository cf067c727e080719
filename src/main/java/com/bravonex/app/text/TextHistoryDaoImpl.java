/*
 * Runs the SQL behind TextDao for the text_history_model table. Each TextItem2 maps onto a row
 * with its start time as id, its end time as ts, plus text and attrib. Writes go through Room's
 * entity adapters inside a transaction. Reads acquire a pooled query, turn the cursor into values
 * and release both cursor and statement in a finally block. Every method asserts that it is not
 * inside a suspending transaction before touching the database.
 */
package com.bravonex.app.text;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class TextHistoryDaoImpl implements TextDao {
  private final RoomDatabase __db;

  /**
   * The adapters are built once per DAO; each prepares its statement from createQuery and fills it
   * through bind.
   */
  private final EntityInsertionAdapter<TextItem2> __insertionAdapterOfTextHistoryModel;

  private final EntityDeletionOrUpdateAdapter<TextItem2> __deletionAdapterOfTextHistoryModel;

  private final EntityDeletionOrUpdateAdapter<TextItem2> __updateAdapterOfTextHistoryModel;

  public TextHistoryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTextHistoryModel = new EntityInsertionAdapter<TextItem2>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means inserting an item whose start time matches an existing id overwrites
        // that row instead of failing.
        return "INSERT OR REPLACE INTO `text_history_model` (`id`,`ts`,`text`,`attrib`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TextItem2 value) {
        stmt.bindLong(1, value.getStartTime());
        stmt.bindLong(2, value.getEndTime());
        // Null strings are bound as SQL NULL rather than as an empty string.
        if (value.getText() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getText());
        }
        if (value.getAttrib() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAttrib());
        }
      }
    };
    this.__deletionAdapterOfTextHistoryModel = new EntityDeletionOrUpdateAdapter<TextItem2>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `text_history_model` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TextItem2 value) {
        // Rows are matched for deletion by the item's start time alone, since that is the id
        // column.
        stmt.bindLong(1, value.getStartTime());
      }
    };
    this.__updateAdapterOfTextHistoryModel = new EntityDeletionOrUpdateAdapter<TextItem2>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `text_history_model` SET `id` = ?,`ts` = ?,`text` = ?,`attrib` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TextItem2 value) {
        stmt.bindLong(1, value.getStartTime());
        stmt.bindLong(2, value.getEndTime());
        if (value.getText() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getText());
        }
        if (value.getAttrib() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAttrib());
        }
        // The start time fills both the new id and the WHERE id, so an update never moves a row to
        // a different id.
        stmt.bindLong(5, value.getStartTime());
      }
    };
  }

  @Override
  public long insert(TextItem2 item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted row. The commit is marked only if the insert did
      // not throw; otherwise endTransaction rolls back.
      long _result = __insertionAdapterOfTextHistoryModel.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(TextItem2 item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An item with no matching id deletes nothing and raises no error.
      __deletionAdapterOfTextHistoryModel.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TextItem2> getAll() {
    // Rows come back newest first by ts: rows with ts 5, 9 and 7 are returned as 9, 7, 5.
    final String _sql = "select * from text_history_model ORDER BY ts DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up once before the loop, and a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfAttrib = CursorUtil.getColumnIndexOrThrow(_cursor, "attrib");
      final List<TextItem2> _result = new ArrayList<TextItem2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TextItem2 _item;
        _item = new TextItem2();
        final long _tmpStartTime;
        // The id column is read back into the start time, mirroring how insert writes it.
        _tmpStartTime = _cursor.getLong(_cursorIndexOfId);
        _item.setStartTime(_tmpStartTime);
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.setEndTime(_tmpEndTime);
        final String _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          _tmpText = _cursor.getString(_cursorIndexOfText);
        }
        _item.setText(_tmpText);
        final String _tmpAttrib;
        if (_cursor.isNull(_cursorIndexOfAttrib)) {
          _tmpAttrib = null;
        } else {
          _tmpAttrib = _cursor.getString(_cursorIndexOfAttrib);
        }
        _item.setAttrib(_tmpAttrib);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled statement are released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "select COUNT(*) from text_history_model";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row, so the zero fallback covers only an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getOldestIds() {
    // Returns at most 10 ids, smallest ts first: with 25 rows it returns the ids of the 10 oldest,
    // and with 4 rows just those 4.
    final String _sql = "select id from text_history_model ORDER BY ts ASC LIMIT 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
