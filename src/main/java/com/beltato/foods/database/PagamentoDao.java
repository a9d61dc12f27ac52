package com.beltato.foods.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;

import java.util.List;

/**
 * Pagamentos guardados no aparelho ate o servidor confirmar o recebimento (statusenvio 0 =
 * pendente). PagamentoDao_Impl executa o SQL de cada anotacao.
 */
@Dao
public abstract class PagamentoDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract long insert(Pagamento pagamento);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insertAll(List<Pagamento> pagamentos);

    @Update
    public abstract void update(Pagamento pagamento);

    /**
     * Substitui o espelho local dos pagamentos que o servidor ja tem para o pedido: remove os de
     * status 9 do pedido e grava os atuais com STATUS_NAO_ENVIAR, para nunca serem reenviados. Cada
     * copia ganha id novo (nao substitui linha local) e as chaves do pedido (a proxima troca a acha).
     */
    @Transaction
    public void sincronizaPagamentos(Pedido pedido) {
        deleteByPedidoAndEmpresa(pedido.getIdPedidoEllo(), pedido.getEmpresa());
        List<Pagamento> pagamentos = pedido.getPagamentos();
        if (pagamentos == null || pagamentos.isEmpty()) return;
        for (Pagamento pagamento : pagamentos) {
            pagamento.setId(0);
            pagamento.setIdPedidoEllo(pedido.getIdPedidoEllo());
            pagamento.setEmpresa(pedido.getEmpresa());
            pagamento.setStatusEnvio(Pagamento.STATUS_NAO_ENVIAR);
        }
        insertAll(pagamentos);
    }

    @Query("DELETE FROM pagamento WHERE id_pedido_ello = :idPedido AND empresa_ello = :idEmpresa AND statusenvio = 9")
    abstract void deleteByPedidoAndEmpresa(long idPedido, long idEmpresa);

    @Query("SELECT * FROM pagamento WHERE statusenvio = 0")
    public abstract List<Pagamento> getPagamentosPendentes();

    @Query("SELECT * FROM pagamento WHERE statusenvio = 0 AND id_pedido_ello = :idPedido AND empresa_ello = :empresa")
    public abstract List<Pagamento> getPagamentosPendentesDoPedido(long idPedido, long empresa);

    @Query("SELECT COUNT(*) FROM pagamento WHERE statusenvio = 0")
    public abstract int countPagamentosPendentes();

    @Query("SELECT COUNT(*) FROM pagamento WHERE statusenvio = 0 AND id_pedido_ello = :idPedido AND empresa_ello = :empresa")
    public abstract int countPagamentosPendentesDoPedido(long idPedido, long empresa);
}
