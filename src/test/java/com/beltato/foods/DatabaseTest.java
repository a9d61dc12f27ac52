/*
 * Tests PagamentoDao through the app's AppDatabase singleton, submitting every DAO call and raw
 * query to a single-thread executor instead of the test thread. The first test checks that pending
 * payments are counted globally and per order and company, that all eighteen columns survive a
 * round trip, that a missing value comes back as null, and that a changed status drops a row from
 * the pending set. The second checks that sincronizaPagamentos stores a server order's payments as
 * status 9 rows, replaces them on each sync per order, and never touches local pending rows or
 * other orders.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.database.PagamentoDao;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** PagamentoDao pelo AppDatabase do app (fora da thread principal, como o app o usa). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends Ambiente {

    /**
     * One worker thread means the submitted tasks run in submit order, so every insert has
     * finished before the counts that follow it.
     */
    private final ExecutorService banco = Executors.newSingleThreadExecutor();

    @After
    public void fechaBanco() {
        // Interrupts the worker after each test so its thread does not carry over to the next one.
        banco.shutdownNow();
    }

    private <T> T noBanco(Callable<T> tarefa) throws Exception {
        // A call that hangs fails after 10 seconds with TimeoutException instead of blocking the
        // run. A DAO exception comes back wrapped in ExecutionException.
        return banco.submit(tarefa).get(10, TimeUnit.SECONDS);
    }

    private PagamentoDao dao() {
        return AppDatabase.getInstance(ctx).pagamentoDao();
    }

    /**
     * Sets only order, company and value; the tests show that a row built this way, with status
     * left unset, counts as pending.
     */
    private static Pagamento pagamento(long idPedidoEllo, long empresa, double valor) {
        Pagamento pagamento = new Pagamento();
        pagamento.setIdPedidoEllo(idPedidoEllo);
        pagamento.setEmpresa(empresa);
        pagamento.setValor(valor);
        return pagamento;
    }

    /** As 18 colunas do pagamento, em texto (um campo trocado de coluna muda o texto). */
    private static String colunas(Pagamento p) {
        // List.toString joins the getters in a fixed order, so a field saved into the wrong column
        // shows up as a different string. The getter order must stay the same on both sides of the
        // comparison.
        return Arrays.asList(p.getId(), p.getIdPedidoEllo(), p.getIdPedidoFoods(), p.getIdregistro(), p.getEmpresa(),
                p.getValor(), p.getParcelas(), p.getTipoCartao(), p.getForma(), p.getData(), p.getNsuHost(),
                p.getBandeira(), p.getStatusEnvio(), p.getRedeAut(), p.getCodAut(), p.getTerminal(), p.getCpfCnpj(),
                p.getUuid()).toString();
    }

    /** Valores das linhas de status 9 (espelho do servidor) do pedido. */
    private List<Double> espelho(long idPedidoEllo) throws Exception {
        // Reads the status 9 rows with raw SQL instead of through the DAO. It is ordered by valor
        // so list comparisons do not depend on insert order, and try-with-resources closes the
        // cursor.
        return noBanco(() -> {
            List<Double> valores = new ArrayList<>();
            try (Cursor c = AppDatabase.getInstance(ctx).query(
                    "SELECT valor FROM pagamento WHERE statusenvio = 9 AND id_pedido_ello = ? ORDER BY valor",
                    new Object[]{idPedidoEllo})) {
                while (c.moveToNext()) valores.add(c.getDouble(0));
            }
            return valores;
        });
    }

    @Test
    public void pendentesGravadosContadosPorPedidoAteSeremEnviados() throws Exception {
        Pagamento cartao = pagamento(10, 1, 45.5);
        cartao.setIdPedidoFoods(101);
        cartao.setIdregistro(7);
        cartao.setParcelas(3);
        cartao.setTipoCartao(1);
        cartao.setForma(3);
        cartao.setData("2025-01-10 20:15:00");
        cartao.setNsuHost("NSU9");
        cartao.setBandeira("VISA");
        cartao.setRedeAut("STONE");
        cartao.setCodAut("A1B2");
        cartao.setTerminal("T8-01");
        cartao.setCpfCnpj("12345678909");
        cartao.garantirUuid();
        // insert returns the new row id, which is copied back onto the object so the column
        // comparison also covers id.
        long id = noBanco(() -> dao().insert(cartao));
        cartao.setId((int) id);
        // Rows now stand at (10,1) twice, (11,1) and (10,2): four pending in all but two for order
        // 10 of company 1, so company is part of the filter.
        noBanco(() -> dao().insert(pagamento(10, 1, 5.0)));
        noBanco(() -> dao().insert(pagamento(11, 1, 7.0)));
        noBanco(() -> dao().insert(pagamento(10, 2, 3.0)));

        assertEquals(4, (int) noBanco(() -> dao().countPagamentosPendentes()));
        assertEquals(4, noBanco(() -> dao().getPagamentosPendentes()).size());
        assertEquals(2, (int) noBanco(() -> dao().countPagamentosPendentesDoPedido(10, 1)));
        List<Pagamento> doPedido = noBanco(() -> dao().getPagamentosPendentesDoPedido(10, 1));
        assertEquals(2, doPedido.size());
        // The DAO's row order is not assumed; the row with the inserted id is picked.
        Pagamento lido = doPedido.get(0).getId() == id ? doPedido.get(0) : doPedido.get(1);
        assertEquals(colunas(cartao), colunas(lido));

        // Status 1 takes the card row out of the pending set: 4 becomes 3 and (10,1) drops to the
        // single 5.0 row.
        lido.setStatusEnvio(1);
        noBanco(() -> {
            dao().update(lido);
            return null;
        });
        assertEquals(3, (int) noBanco(() -> dao().countPagamentosPendentes()));
        assertEquals(1, (int) noBanco(() -> dao().countPagamentosPendentesDoPedido(10, 1)));
        assertEquals(5.0, noBanco(() -> dao().getPagamentosPendentesDoPedido(10, 1)).get(0).getValor(), 0.001);

        // sem valor: guardado como NULL e lido de volta como null, nao 0
        Pagamento semValor = new Pagamento();
        // With no setValor the boxed value is stored as NULL and read back as null, not 0.0.
        semValor.setIdPedidoEllo(12);
        semValor.setEmpresa(1);
        noBanco(() -> dao().insert(semValor));
        assertNull(noBanco(() -> dao().getPagamentosPendentesDoPedido(12, 1)).get(0).getValor());
    }

    /** Pedido da empresa 1 com os pagamentos que o servidor tem dele. */
    private static Pedido pedido(long idPedidoEllo, Pagamento... pagamentos) {
        // Every order built here belongs to company 1; each given payment is attached to it as the
        // server's copy.
        Pedido pedido = new Pedido(2);
        pedido.setIdPedidoEllo(idPedidoEllo);
        pedido.setEmpresa(1);
        for (Pagamento pagamento : pagamentos) pedido.adicionaPagamento(pagamento);
        return pedido;
    }

    private void sincroniza(Pedido pedido) throws Exception {
        // Wrapped as a Callable returning null so it fits the same submit-and-wait path as the
        // queries.
        noBanco(() -> {
            dao().sincronizaPagamentos(pedido);
            return null;
        });
    }

    @Test
    public void sincronizaPagamentosEspelhaOsDoServidorComoStatus9() throws Exception {
        // Pending rows for orders 20 and 30, plus a mirror row for 30, are set up first, so the
        // later syncs of order 20 can be checked not to touch them.
        noBanco(() -> dao().insert(pagamento(20, 1, 10.0)));
        noBanco(() -> dao().insert(pagamento(30, 1, 99.0)));
        sincroniza(pedido(30, pagamento(30, 1, 1.0)));

        // The two server payments become status 9 rows 5.0 and 15.0, while the global pending
        // count stays at the two local inserts.
        sincroniza(pedido(20, pagamento(20, 1, 15.0), pagamento(20, 1, 5.0)));
        assertEquals(Arrays.asList(5.0, 15.0), espelho(20));
        // o espelho nunca e reenviado: so os pendentes locais contam
        assertEquals(2, (int) noBanco(() -> dao().countPagamentosPendentes()));

        // a proxima sincronizacao substitui o espelho do pedido
        sincroniza(pedido(20, pagamento(20, 1, 20.0)));
        // A second sync of order 20 replaces its mirror rather than adding to it.
        assertEquals(Arrays.asList(20.0), espelho(20));

        // sem pagamentos no servidor: as linhas de status 9 do pedido saem, as do outro pedido e os pendentes ficam
        sincroniza(pedido(20));
        // An order with no server payments clears its own mirror. Order 30's 1.0 and order 20's
        // local pending row remain.
        assertEquals(new ArrayList<Double>(), espelho(20));
        assertEquals(Arrays.asList(1.0), espelho(30));
        assertEquals(1, (int) noBanco(() -> dao().countPagamentosPendentesDoPedido(20, 1)));
        assertEquals(2, (int) noBanco(() -> dao().countPagamentosPendentes()));
    }
}
