/*
 * Stores, updates, deletes and reads rows of the `pagamento` table for `Pagamento` objects through
 * the Room database passed to the constructor. The constructor builds one insert adapter, one
 * update adapter and one shared delete statement, and the public methods reuse them. Each write
 * runs inside its own transaction that is committed only when the statement finishes without
 * throwing. The read methods bind their arguments, run a query, copy each cursor row into a new
 * `Pagamento`, and then close the cursor and release the query in a `finally` block.
 * `sincronizaPagamentos` wraps the base-class logic in one transaction, so any database calls that
 * logic makes on this thread commit or roll back together.
 */
package com.beltato.foods.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PagamentoDao_Impl extends PagamentoDao {
  // Database that owns every transaction, query and statement used here; the adapters below are
  // built against the same instance.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for `insert` and `insertAll`, so the SQL string and
  // bind logic are defined in one place.
  private final EntityInsertionAdapter<Pagamento> __insertionAdapterOfPagamento;

  // Used by `update`; it matches the row by `id`, so the object passed in must carry the id of an
  // existing row for anything to change.
  private final EntityDeletionOrUpdateAdapter<Pagamento> __updateAdapterOfPagamento;

  // Shared statement for `deleteByPedidoAndEmpresa`; it must be acquired before binding and
  // released afterwards so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByPedidoAndEmpresa;

  // All three helpers capture `__db`, so this object must be built with the same database its
  // callers use.
  public PagamentoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPagamento = new EntityInsertionAdapter<Pagamento>(__db) {
      @Override
      protected String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL, which lets an integer primary key column
        // assign a fresh key; any other id is written as given. `OR REPLACE` deletes a row that
        // conflicts on a key or unique constraint and writes the new one, so inserting an existing
        // id overwrites that row.
        return "INSERT OR REPLACE INTO `pagamento` (`id`,`id_pedido_ello`,`id_pedido_foods`,`idregistro_ello`,`empresa_ello`,`valor`,`parcelas`,`tipo`,`forma`,`data`,`nsu_host`,`bandeira`,`statusenvio`,`redeaut`,`codAut`,`terminal`,`cpf_cnpj`,`UUID`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Pagamento value) {
        // Bind positions 1 to 18 follow the column order of the INSERT text exactly; adding,
        // removing or reordering a column means changing both together.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getIdPedidoEllo());
        stmt.bindLong(3, value.getIdPedidoFoods());
        stmt.bindLong(4, value.getIdregistro());
        stmt.bindLong(5, value.getEmpresa());
        // `valor` is a boxed `Double`, so a missing amount is stored as SQL NULL rather than 0.0.
        // For example, a payment with `valor == null` binds NULL at position 6.
        if (value.getValor() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindDouble(6, value.getValor());
        }
        stmt.bindLong(7, value.getParcelas());
        stmt.bindLong(8, value.getTipoCartao());
        stmt.bindLong(9, value.getForma());
        // Each nullable text field is stored as NULL when absent, because binding a null string
        // directly is not allowed.
        if (value.getData() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getData());
        }
        if (value.getNsuHost() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getNsuHost());
        }
        if (value.getBandeira() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBandeira());
        }
        stmt.bindLong(13, value.getStatusEnvio());
        if (value.getRedeAut() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRedeAut());
        }
        if (value.getCodAut() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCodAut());
        }
        if (value.getTerminal() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getTerminal());
        }
        if (value.getCpfCnpj() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getCpfCnpj());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getUuid());
        }
      }
    };
    this.__updateAdapterOfPagamento = new EntityDeletionOrUpdateAdapter<Pagamento>(__db) {
      @Override
      protected String createQuery() {
        // `OR ABORT` stops this statement on a constraint violation and leaves the previous state
        // in place. The 18 SET placeholders are followed by a 19th for the WHERE clause, so the
        // placeholder count differs from the insert.
        return "UPDATE OR ABORT `pagamento` SET `id` = ?,`id_pedido_ello` = ?,`id_pedido_foods` = ?,`idregistro_ello` = ?,`empresa_ello` = ?,`valor` = ?,`parcelas` = ?,`tipo` = ?,`forma` = ?,`data` = ?,`nsu_host` = ?,`bandeira` = ?,`statusenvio` = ?,`redeaut` = ?,`codAut` = ?,`terminal` = ?,`cpf_cnpj` = ?,`UUID` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Pagamento value) {
        // Positions 1 to 18 mirror the insert binding, so both bind methods must be edited
        // together when a column changes.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getIdPedidoEllo());
        stmt.bindLong(3, value.getIdPedidoFoods());
        stmt.bindLong(4, value.getIdregistro());
        stmt.bindLong(5, value.getEmpresa());
        if (value.getValor() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindDouble(6, value.getValor());
        }
        stmt.bindLong(7, value.getParcelas());
        stmt.bindLong(8, value.getTipoCartao());
        stmt.bindLong(9, value.getForma());
        if (value.getData() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getData());
        }
        if (value.getNsuHost() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getNsuHost());
        }
        if (value.getBandeira() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBandeira());
        }
        stmt.bindLong(13, value.getStatusEnvio());
        if (value.getRedeAut() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRedeAut());
        }
        if (value.getCodAut() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCodAut());
        }
        if (value.getTerminal() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getTerminal());
        }
        if (value.getCpfCnpj() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getCpfCnpj());
        }
        if (value.getUuid() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getUuid());
        }
        // The WHERE placeholder uses the same id as the SET value at position 1, so the row keeps
        // its id and is found by it.
        stmt.bindLong(19, value.getId());
      }
    };
    this.__preparedStmtOfDeleteByPedidoAndEmpresa = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows with `statusenvio` equal to 9 are removed; rows for the same order and company
        // with any other status survive this delete.
        final String _query = "DELETE FROM pagamento WHERE id_pedido_ello = ? AND empresa_ello = ? AND statusenvio = 9";
        return _query;
      }
    };
  }

  // Returns the row id SQLite reports for the inserted or replaced row.
  @Override
  public long insert(final Pagamento pagamento) {
    // Fails fast when called while a suspending Room transaction is open, instead of starting a
    // blocking transaction inside it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the adapter throws, `setTransactionSuccessful` is skipped and `endTransaction` rolls
      // the insert back.
      long _result = __insertionAdapterOfPagamento.insertAndReturnId(pagamento);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The whole list shares one transaction, so a failure on any element discards the rows already
  // written in this call.
  @Override
  void insertAll(final List<Pagamento> pagamentos) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element goes through the same INSERT OR REPLACE, so duplicate ids in the list leave
      // only the last one stored.
      __insertionAdapterOfPagamento.insert(pagamentos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs as a single transaction, and an UPDATE that matches no row still commits without error.
  @Override
  public void update(final Pagamento pagamento) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // `handle` binds the object and executes the UPDATE; its affected-row count is not used
      // here.
      __updateAdapterOfPagamento.handle(pagamento);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Unlike the other methods, there is no suspending-transaction check here; the transaction only
  // groups whatever the base implementation does.
  @Override
  public void sincronizaPagamentos(final Pedido pedido) {
    // Opened before delegating, so writes made by the base-class method through this DAO on this
    // thread commit or roll back together.
    __db.beginTransaction();
    try {
      super.sincronizaPagamentos(pedido);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the rows of one order and company whose `statusenvio` is 9, inside its own
  // transaction.
  @Override
  void deleteByPedidoAndEmpresa(final long idPedido, final long idEmpresa) {
    __db.assertNotSuspendingTransaction();
    // `acquire` hands out the shared compiled statement, which must be released in the outer
    // `finally` even when binding or execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPedidoAndEmpresa.acquire();
    int _argIndex = 1;
    // Placeholders are 1-based, with the order id first and the company id second, as in the
    // DELETE text.
    _stmt.bindLong(_argIndex, idPedido);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, idEmpresa);
    // Binding happens before the transaction opens, and the nested `finally` blocks end the
    // transaction before the statement is released.
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Releasing lets the next call reuse the compiled statement instead of preparing it again.
      __preparedStmtOfDeleteByPedidoAndEmpresa.release(_stmt);
    }
  }

  // Returns a new list of every row whose `statusenvio` is 0; the list is empty, not null, when no
  // row matches.
  @Override
  public List<Pagamento> getPagamentosPendentes() {
    final String _sql = "SELECT * FROM pagamento WHERE statusenvio = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query is not cancellable (`null` signal) and runs as a plain read outside an explicit
    // transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws here
      // instead of reading the wrong value.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIdPedidoEllo = CursorUtil.getColumnIndexOrThrow(_cursor, "id_pedido_ello");
      final int _cursorIndexOfIdPedidoFoods = CursorUtil.getColumnIndexOrThrow(_cursor, "id_pedido_foods");
      final int _cursorIndexOfIdregistro = CursorUtil.getColumnIndexOrThrow(_cursor, "idregistro_ello");
      final int _cursorIndexOfEmpresa = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_ello");
      final int _cursorIndexOfValor = CursorUtil.getColumnIndexOrThrow(_cursor, "valor");
      final int _cursorIndexOfParcelas = CursorUtil.getColumnIndexOrThrow(_cursor, "parcelas");
      final int _cursorIndexOfTipoCartao = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
      final int _cursorIndexOfForma = CursorUtil.getColumnIndexOrThrow(_cursor, "forma");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfNsuHost = CursorUtil.getColumnIndexOrThrow(_cursor, "nsu_host");
      final int _cursorIndexOfBandeira = CursorUtil.getColumnIndexOrThrow(_cursor, "bandeira");
      final int _cursorIndexOfStatusEnvio = CursorUtil.getColumnIndexOrThrow(_cursor, "statusenvio");
      final int _cursorIndexOfRedeAut = CursorUtil.getColumnIndexOrThrow(_cursor, "redeaut");
      final int _cursorIndexOfCodAut = CursorUtil.getColumnIndexOrThrow(_cursor, "codAut");
      final int _cursorIndexOfTerminal = CursorUtil.getColumnIndexOrThrow(_cursor, "terminal");
      final int _cursorIndexOfCpfCnpj = CursorUtil.getColumnIndexOrThrow(_cursor, "cpf_cnpj");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "UUID");
      // Sized from the row count so the list does not grow during the loop.
      final List<Pagamento> _result = new ArrayList<Pagamento>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Pagamento _item;
        _item = new Pagamento();
        final int _tmpId;
        // Non-null numeric columns are read directly without an `isNull` check, while nullable
        // columns below get one.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpIdPedidoEllo;
        _tmpIdPedidoEllo = _cursor.getLong(_cursorIndexOfIdPedidoEllo);
        _item.setIdPedidoEllo(_tmpIdPedidoEllo);
        final long _tmpIdPedidoFoods;
        _tmpIdPedidoFoods = _cursor.getLong(_cursorIndexOfIdPedidoFoods);
        _item.setIdPedidoFoods(_tmpIdPedidoFoods);
        final long _tmpIdregistro;
        _tmpIdregistro = _cursor.getLong(_cursorIndexOfIdregistro);
        _item.setIdregistro(_tmpIdregistro);
        final long _tmpEmpresa;
        _tmpEmpresa = _cursor.getLong(_cursorIndexOfEmpresa);
        _item.setEmpresa(_tmpEmpresa);
        final Double _tmpValor;
        // Checked first so a NULL `valor` comes back as a null `Double` instead of 0.0, matching
        // how the insert stores it.
        if (_cursor.isNull(_cursorIndexOfValor)) {
          _tmpValor = null;
        } else {
          _tmpValor = _cursor.getDouble(_cursorIndexOfValor);
        }
        _item.setValor(_tmpValor);
        final int _tmpParcelas;
        _tmpParcelas = _cursor.getInt(_cursorIndexOfParcelas);
        _item.setParcelas(_tmpParcelas);
        final int _tmpTipoCartao;
        _tmpTipoCartao = _cursor.getInt(_cursorIndexOfTipoCartao);
        _item.setTipoCartao(_tmpTipoCartao);
        final int _tmpForma;
        _tmpForma = _cursor.getInt(_cursorIndexOfForma);
        _item.setForma(_tmpForma);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _item.setData(_tmpData);
        final String _tmpNsuHost;
        if (_cursor.isNull(_cursorIndexOfNsuHost)) {
          _tmpNsuHost = null;
        } else {
          _tmpNsuHost = _cursor.getString(_cursorIndexOfNsuHost);
        }
        _item.setNsuHost(_tmpNsuHost);
        final String _tmpBandeira;
        if (_cursor.isNull(_cursorIndexOfBandeira)) {
          _tmpBandeira = null;
        } else {
          _tmpBandeira = _cursor.getString(_cursorIndexOfBandeira);
        }
        _item.setBandeira(_tmpBandeira);
        final int _tmpStatusEnvio;
        _tmpStatusEnvio = _cursor.getInt(_cursorIndexOfStatusEnvio);
        _item.setStatusEnvio(_tmpStatusEnvio);
        final String _tmpRedeAut;
        if (_cursor.isNull(_cursorIndexOfRedeAut)) {
          _tmpRedeAut = null;
        } else {
          _tmpRedeAut = _cursor.getString(_cursorIndexOfRedeAut);
        }
        _item.setRedeAut(_tmpRedeAut);
        final String _tmpCodAut;
        if (_cursor.isNull(_cursorIndexOfCodAut)) {
          _tmpCodAut = null;
        } else {
          _tmpCodAut = _cursor.getString(_cursorIndexOfCodAut);
        }
        _item.setCodAut(_tmpCodAut);
        final String _tmpTerminal;
        if (_cursor.isNull(_cursorIndexOfTerminal)) {
          _tmpTerminal = null;
        } else {
          _tmpTerminal = _cursor.getString(_cursorIndexOfTerminal);
        }
        _item.setTerminal(_tmpTerminal);
        final String _tmpCpfCnpj;
        if (_cursor.isNull(_cursorIndexOfCpfCnpj)) {
          _tmpCpfCnpj = null;
        } else {
          _tmpCpfCnpj = _cursor.getString(_cursorIndexOfCpfCnpj);
        }
        _item.setCpfCnpj(_tmpCpfCnpj);
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _item.setUuid(_tmpUuid);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Same row mapping as `getPagamentosPendentes`, narrowed to one order id and one company.
  @Override
  public List<Pagamento> getPagamentosPendentesDoPedido(final long idPedido, final long empresa) {
    final String _sql = "SELECT * FROM pagamento WHERE statusenvio = 0 AND id_pedido_ello = ? AND empresa_ello = ?";
    // Declares two arguments so the pooled query has room for both bindings below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idPedido);
    _argIndex = 2;
    _statement.bindLong(_argIndex, empresa);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIdPedidoEllo = CursorUtil.getColumnIndexOrThrow(_cursor, "id_pedido_ello");
      final int _cursorIndexOfIdPedidoFoods = CursorUtil.getColumnIndexOrThrow(_cursor, "id_pedido_foods");
      final int _cursorIndexOfIdregistro = CursorUtil.getColumnIndexOrThrow(_cursor, "idregistro_ello");
      final int _cursorIndexOfEmpresa = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_ello");
      final int _cursorIndexOfValor = CursorUtil.getColumnIndexOrThrow(_cursor, "valor");
      final int _cursorIndexOfParcelas = CursorUtil.getColumnIndexOrThrow(_cursor, "parcelas");
      final int _cursorIndexOfTipoCartao = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
      final int _cursorIndexOfForma = CursorUtil.getColumnIndexOrThrow(_cursor, "forma");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfNsuHost = CursorUtil.getColumnIndexOrThrow(_cursor, "nsu_host");
      final int _cursorIndexOfBandeira = CursorUtil.getColumnIndexOrThrow(_cursor, "bandeira");
      final int _cursorIndexOfStatusEnvio = CursorUtil.getColumnIndexOrThrow(_cursor, "statusenvio");
      final int _cursorIndexOfRedeAut = CursorUtil.getColumnIndexOrThrow(_cursor, "redeaut");
      final int _cursorIndexOfCodAut = CursorUtil.getColumnIndexOrThrow(_cursor, "codAut");
      final int _cursorIndexOfTerminal = CursorUtil.getColumnIndexOrThrow(_cursor, "terminal");
      final int _cursorIndexOfCpfCnpj = CursorUtil.getColumnIndexOrThrow(_cursor, "cpf_cnpj");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "UUID");
      final List<Pagamento> _result = new ArrayList<Pagamento>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Pagamento _item;
        _item = new Pagamento();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpIdPedidoEllo;
        _tmpIdPedidoEllo = _cursor.getLong(_cursorIndexOfIdPedidoEllo);
        _item.setIdPedidoEllo(_tmpIdPedidoEllo);
        final long _tmpIdPedidoFoods;
        _tmpIdPedidoFoods = _cursor.getLong(_cursorIndexOfIdPedidoFoods);
        _item.setIdPedidoFoods(_tmpIdPedidoFoods);
        final long _tmpIdregistro;
        _tmpIdregistro = _cursor.getLong(_cursorIndexOfIdregistro);
        _item.setIdregistro(_tmpIdregistro);
        final long _tmpEmpresa;
        _tmpEmpresa = _cursor.getLong(_cursorIndexOfEmpresa);
        _item.setEmpresa(_tmpEmpresa);
        final Double _tmpValor;
        if (_cursor.isNull(_cursorIndexOfValor)) {
          _tmpValor = null;
        } else {
          _tmpValor = _cursor.getDouble(_cursorIndexOfValor);
        }
        _item.setValor(_tmpValor);
        final int _tmpParcelas;
        _tmpParcelas = _cursor.getInt(_cursorIndexOfParcelas);
        _item.setParcelas(_tmpParcelas);
        final int _tmpTipoCartao;
        _tmpTipoCartao = _cursor.getInt(_cursorIndexOfTipoCartao);
        _item.setTipoCartao(_tmpTipoCartao);
        final int _tmpForma;
        _tmpForma = _cursor.getInt(_cursorIndexOfForma);
        _item.setForma(_tmpForma);
        final String _tmpData;
        if (_cursor.isNull(_cursorIndexOfData)) {
          _tmpData = null;
        } else {
          _tmpData = _cursor.getString(_cursorIndexOfData);
        }
        _item.setData(_tmpData);
        final String _tmpNsuHost;
        if (_cursor.isNull(_cursorIndexOfNsuHost)) {
          _tmpNsuHost = null;
        } else {
          _tmpNsuHost = _cursor.getString(_cursorIndexOfNsuHost);
        }
        _item.setNsuHost(_tmpNsuHost);
        final String _tmpBandeira;
        if (_cursor.isNull(_cursorIndexOfBandeira)) {
          _tmpBandeira = null;
        } else {
          _tmpBandeira = _cursor.getString(_cursorIndexOfBandeira);
        }
        _item.setBandeira(_tmpBandeira);
        final int _tmpStatusEnvio;
        _tmpStatusEnvio = _cursor.getInt(_cursorIndexOfStatusEnvio);
        _item.setStatusEnvio(_tmpStatusEnvio);
        final String _tmpRedeAut;
        if (_cursor.isNull(_cursorIndexOfRedeAut)) {
          _tmpRedeAut = null;
        } else {
          _tmpRedeAut = _cursor.getString(_cursorIndexOfRedeAut);
        }
        _item.setRedeAut(_tmpRedeAut);
        final String _tmpCodAut;
        if (_cursor.isNull(_cursorIndexOfCodAut)) {
          _tmpCodAut = null;
        } else {
          _tmpCodAut = _cursor.getString(_cursorIndexOfCodAut);
        }
        _item.setCodAut(_tmpCodAut);
        final String _tmpTerminal;
        if (_cursor.isNull(_cursorIndexOfTerminal)) {
          _tmpTerminal = null;
        } else {
          _tmpTerminal = _cursor.getString(_cursorIndexOfTerminal);
        }
        _item.setTerminal(_tmpTerminal);
        final String _tmpCpfCnpj;
        if (_cursor.isNull(_cursorIndexOfCpfCnpj)) {
          _tmpCpfCnpj = null;
        } else {
          _tmpCpfCnpj = _cursor.getString(_cursorIndexOfCpfCnpj);
        }
        _item.setCpfCnpj(_tmpCpfCnpj);
        final String _tmpUuid;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _tmpUuid = null;
        } else {
          _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        }
        _item.setUuid(_tmpUuid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // `COUNT(*)` always yields one row, so the fallback to 0 only matters if the cursor comes back
  // empty.
  @Override
  public int countPagamentosPendentes() {
    final String _sql = "SELECT COUNT(*) FROM pagamento WHERE statusenvio = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // Reads column 0 because the query selects a single unnamed aggregate.
      if (_cursor.moveToFirst()) {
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

  // Counts the same rows `getPagamentosPendentesDoPedido` would return, without building objects.
  // For example, order 10 of company 3 with two rows at status 0 and one at status 9 gives 2.
  @Override
  public int countPagamentosPendentesDoPedido(final long idPedido, final long empresa) {
    final String _sql = "SELECT COUNT(*) FROM pagamento WHERE statusenvio = 0 AND id_pedido_ello = ? AND empresa_ello = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idPedido);
    _argIndex = 2;
    _statement.bindLong(_argIndex, empresa);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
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

  // Returns an empty list, so no type converters are needed to map any column of this table.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
