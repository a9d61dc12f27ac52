/*
 * Robolectric tests of the billing screen, driven through StoneApps, which records each request
 * sent to the payment app, answers it through atende, and keeps printed receipts. They cover
 * single payments by credit, debit, cash and others, including value checks and a declined card,
 * and how Configuracoes flags hide cash and others. They also cover split by value, where leaving
 * is blocked while entries remain, and split by person, where the last share takes the leftover
 * cent. Both splits must survive state restore or recreation without taking a payment twice. Every
 * click helper idles the main looper so dialogs and label updates have applied before the next
 * step. The field tela holds the live controller that atende and recreation act on.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.stubs.StoneApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Faturamento (activity_faturamento) pelo app de pagamento da Stone (stand-in), em dinheiro e dividido. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaturamentoTest extends Ambiente {

    /**
     * Replaced by each abre and by recreation; StoneApps.atende and recreate act on whatever it
     * holds when called.
     */
    private ActivityController<activity_faturamento> tela;

    /**
     * Saves the stored Configuracoes into FoodsAPI before each test.
     */
    @Before
    public void logado() {
        // o login deixa as configuracoes no FoodsAPI
        FoodsAPI.setConfig(new Configuracoes(ctx));
    }

    /** Pedido de tipo dado com um item do valor dado, ligado ao pedido 101 (aberto) do servidor. */
    private static Pedido pedido(String tipo, double valor) {
        // A single item of the given price, so the screen opens with that price as its total. 5501
        // comes back as order_id in the payment request, and 101 on the returned payment.
        Pedido pedido = new Pedido(7);
        pedido.setTipo(tipo);
        pedido.setIdPedidoFoods(101);
        pedido.setIdPedidoEllo(5501);
        ItemPedido item = new ItemPedido();
        item.setDescricao("Rodizio");
        item.setValorUnitario(valor);
        pedido.adicionaItem(item);
        return pedido;
    }

    private activity_faturamento abre(Pedido pedido) {
        Intent it = new Intent(ctx, activity_faturamento.class).putExtra("pedido", pedido);
        tela = Robolectric.buildActivity(activity_faturamento.class, it).setup();
        return tela.get();
    }

    static void clica(View v) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here instead of silently doing nothing.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialogo() {
        // Idles first so a dialog posted by the last click is shown before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirma(AlertDialog d) {
        clica(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static String texto(View v) {
        // Currency text may contain non-breaking spaces, which become plain spaces so the expected
        // strings can use ordinary spaces.
        return ((TextView) v).getText().toString().replace('\u00a0', ' ');
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     * It finds the amount field in the split dialogs without using its id.
     */
    private static EditText campoDe(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = campoDe(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private Pagamento pagamentoDevolvido(Activity a) {
        // RESULT_OK is checked before the payment extra is read, so a declined or cancelled flow
        // fails here.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return (Pagamento) shadowOf(a).getResultIntent().getSerializableExtra("pagamento");
    }

    private int pendentesNoBanco() {
        // A new single-thread executor runs the Room count. Any failure becomes an AssertionError,
        // so it can be called inside espera's condition without a checked exception.
        try { // o Room nao roda na thread principal
            return Executors.newSingleThreadExecutor().submit(
                    () -> AppDatabase.getInstance(ctx).pagamentoDao().countPagamentosPendentes()).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void creditoAbreOPagamentoEAprovacaoDevolvePagamento() {
        activity_faturamento a = abre(pedido("M", 100));
        // The field works in cents: deleting the last character of "R$ 100,00" turns 10000 cents
        // into 1000, shown as "R$ 10,00".
        EditText valor = a.findViewById(R.id.etValorFaturamento);
        assertEquals("R$ 100,00", texto(valor));
        // o operador apaga o ultimo digito: R$ 100,00 -> R$ 10,00
        valor.getText().delete(valor.length() - 1, valor.length());
        assertEquals("R$ 10,00", texto(valor));

        // amount is sent in cents ("1000" for R$ 10,00), credit is sent as CREDIT, and order_id is
        // the order's IdPedidoEllo.
        clica(a.findViewById(R.id.btnPagarCredito));
        Uri retorno = StoneApps.atende(tela);
        Uri pedido = StoneApps.ultimoPedido(StoneApps.PAGAMENTO);
        assertEquals("1000", pedido.getQueryParameter("amount"));
        assertEquals("CREDIT", pedido.getQueryParameter("transaction_type"));
        assertEquals("5501", pedido.getQueryParameter("order_id"));

        // A credit approval comes back as forma 3 with card type 1. NSU is taken from the reply's
        // atk parameter and the authorisation code from authorization_code.
        Pagamento pag = pagamentoDevolvido(a);
        assertTrue(a.isFinishing());
        assertEquals(10.0, pag.getValor(), 0.001);
        assertEquals(3, pag.getForma());
        assertEquals(1, pag.getTipoCartao());
        assertEquals("VISA", pag.getBandeira());
        assertEquals(retorno.getQueryParameter("atk"), pag.getNsuHost());
        assertEquals(retorno.getQueryParameter("authorization_code"), pag.getCodAut());
        assertEquals(101, pag.getIdPedidoFoods());
        assertTrue(pag.getUuid() != null && !pag.getUuid().isEmpty());
    }

    @Test
    public void valorZeroOuAcimaDoSaldoERecusaDoCartaoNaoPagam() {
        activity_faturamento a = abre(pedido("M", 100));
        EditText valor = a.findViewById(R.id.etValorFaturamento);
        // An empty value is refused before any Intent is started, so nothing is queued on the
        // application.
        valor.setText("");
        clica(a.findViewById(R.id.btnPagarCredito));
        assertEquals("O valor deve ser maior que zero.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        valor.setText("R$ 100,00");
        // Appending "1" to 10000 cents gives 100001 cents, "R$ 1.000,01", which is above the R$
        // 100,00 total and is refused too.
        valor.getText().append("1");
        assertEquals("R$ 1.000,01", texto(valor));
        clica(a.findViewById(R.id.btnPagarDebito));
        assertEquals("O valor não pode ser superior ao total do pedido.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(a.isFinishing());

        // o app de pagamento recusa: aviso e a tela volta sem pagamento
        valor.setText("5000");
        StoneApps.recusaProxima("Cartao sem saldo");
        clica(a.findViewById(R.id.btnPagarDebito));
        StoneApps.atende(tela);
        assertEquals("DEBIT", StoneApps.ultimoPedido(StoneApps.PAGAMENTO).getQueryParameter("transaction_type"));
        assertEquals("5000", StoneApps.ultimoPedido(StoneApps.PAGAMENTO).getQueryParameter("amount"));
        assertEquals("Pagamento não autorizado: Cartao sem saldo", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void dinheiroImprimeReciboEDevolvePagamento() throws Exception {
        // Cash prints one receipt image 384 pixels wide and over 300 tall, and returns forma 1 for
        // the full 100.0.
        activity_faturamento a = abre(pedido("M", 100));
        clica(a.findViewById(R.id.btnDinheiro));
        StoneApps.atende(tela);

        assertEquals(1, StoneApps.impressoes().size());
        BufferedImage recibo = ImageIO.read(StoneApps.impressoes().get(0));
        assertEquals(384, recibo.getWidth());
        assertTrue(recibo.getHeight() > 300);
        Pagamento pag = pagamentoDevolvido(a);
        assertEquals(1, pag.getForma());
        assertEquals(100.0, pag.getValor(), 0.001);
    }

    @Test
    public void outrosDeixaOTipoNoAppEConfiguracoesEscondemDinheiroEOutros() {
        activity_faturamento a = abre(pedido("M", 100));
        // Others sends no transaction_type, so the type is picked in the payment app; the reply
        // here is a voucher (type 2) with brand "ALELO".
        clica(a.findViewById(R.id.btnOutros));
        StoneApps.atende(tela);
        assertNull(StoneApps.ultimoPedido(StoneApps.PAGAMENTO).getQueryParameter("transaction_type"));
        Pagamento pag = pagamentoDevolvido(a);
        assertEquals(2, pag.getTipoCartao()); // voucher escolhido no app
        assertEquals("ALELO", pag.getBandeira());

        // With cash and others turned off and saved, a new screen hides both buttons and the
        // split's cash button, while credit stays.
        Configuracoes config = new Configuracoes(ctx);
        config.setPermiteFaturarEmDinheiro(false);
        config.setPermiteFaturarOutros(false);
        config.salva();
        a = abre(pedido("M", 100));
        assertEquals(View.GONE, a.findViewById(R.id.btnDinheiro).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnOutros).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnMaisDinheiro).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPagarCredito).getVisibility());
        // nem na escolha da forma de uma pessoa
        clica(a.findViewById(R.id.btnDividir));
        // The split dialog defaults to one person, so confirming it gives a single row; that
        // person's payment-form dialog also hides cash but shows PIX.
        confirma(dialogo());
        clica(((LinearLayout) a.findViewById(R.id.llPessoas)).getChildAt(0).findViewById(R.id.btnReceberPessoa));
        AlertDialog forma = dialogo();
        assertEquals(View.GONE, forma.findViewById(R.id.btnFormaDinheiro).getVisibility());
        assertEquals(View.VISIBLE, forma.findViewById(R.id.btnFormaPix).getVisibility());
    }

    @Test
    public void divisaoPorValorAteConcluirComSaidaBloqueada() {
        // Split by value starts with the full R$ 100,00 still missing.
        activity_faturamento a = abre(pedido("F", 100));
        porValor(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.containerDivisao).getVisibility());
        assertEquals("FALTA: R$ 100,00", texto(a.findViewById(R.id.txtFalta)));

        // The cash dialog is prefilled with the amount still missing. 150,00 is refused with an
        // error and the dialog stays open, while 30,00 is accepted and closes it.
        clica(a.findViewById(R.id.btnMaisDinheiro));
        AlertDialog d = dialogo();
        EditText campo = campoDe(d.getWindow().getDecorView());
        assertEquals("100,00", campo.getText().toString());
        campo.setText("150,00");
        confirma(d);
        assertTrue(d.isShowing());
        assertTrue(campo.getError().toString().startsWith("Maior que o restante"));
        campo.setText("30,00");
        confirma(d);
        assertFalse(d.isShowing());

        LinearLayout lancamentos = a.findViewById(R.id.llLancamentosDivisao);
        // Missing drops to R$ 70,00, the cash total shows R$ 30,00, and one entry labelled
        // "Dinheiro" appears.
        assertEquals("FALTA: R$ 70,00", texto(a.findViewById(R.id.txtFalta)));
        assertEquals("R$ 30,00", texto(a.findViewById(R.id.txtTotalDinheiro)));
        assertEquals(1, lancamentos.getChildCount());
        assertEquals("Dinheiro", texto(lancamentos.getChildAt(0).findViewById(R.id.txtPgForma)));

        // Back is blocked while any entry remains.
        a.onBackPressed();
        assertEquals("Remova os pagamentos para sair.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // Removing the only entry restores the full R$ 100,00. Back then returns to the simple
        // layout with the full value instead of finishing.
        clica(lancamentos.getChildAt(0).findViewById(R.id.icPgAcao));
        assertEquals(0, lancamentos.getChildCount());
        assertEquals("FALTA: R$ 100,00", texto(a.findViewById(R.id.txtFalta)));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.containerSimples).getVisibility());
        assertEquals("R$ 100,00", texto(a.findViewById(R.id.etValorFaturamento)));

        // parte no cartao vai ja ao servidor (Room fora da thread principal); a de dinheiro, ao concluir
        porValor(a);
        clica(a.findViewById(R.id.btnMaisCartao));
        d = dialogo();
        campoDe(d.getWindow().getDecorView()).setText("40,00");
        confirma(d);
        AlertDialog forma = dialogo();
        assertEquals(View.GONE, forma.findViewById(R.id.rowFormaDinheiroPix).getVisibility());
        clica(forma.findViewById(R.id.btnFormaCredito));
        StoneApps.atende(tela);
        assertEquals("4000", StoneApps.ultimoPedido(StoneApps.PAGAMENTO).getQueryParameter("amount"));
        espera(() -> servidor.pagamentosRecebidos().size() == 1);
        assertEquals(40.0, servidor.pagamentosRecebidos().get(0).path("valor").asDouble(), 0.001);
        assertEquals("capturado na Stone", texto(lancamentos.getChildAt(0).findViewById(R.id.txtPgSub)));
        // girar a tela a recria com a última intent (o retorno do cartão) e o estado salvo: não
        // recebe a parcela outra vez
        Bundle estado = new Bundle();
        // The activity is rebuilt from its last Intent, which holds the card reply, and from the
        // saved state. It still shows one entry and R$ 60,00 missing, so the reply was not taken
        // twice.
        tela.pause().stop().saveInstanceState(estado).destroy();
        tela = Robolectric.buildActivity(activity_faturamento.class, a.getIntent()).setup(estado);
        a = tela.get();
        lancamentos = a.findViewById(R.id.llLancamentosDivisao);
        assertEquals(1, lancamentos.getChildCount());
        assertEquals("FALTA: R$ 60,00", texto(a.findViewById(R.id.txtFalta)));
        // With card entries present, back names the amount still missing.
        a.onBackPressed();
        assertEquals("Conclua o pagamento da divisão antes de sair (FALTA R$ 60,00).",
                ShadowToast.getTextOfLatestToast().replace('\u00a0', ' '));

        // Cash for the remaining 60,00 (the prefilled value) completes the split. The result
        // carries the completed flag and an order with both payments, the cash share reaches the
        // server as tipo_forma 1, and no pending rows remain in the database.
        clica(a.findViewById(R.id.btnMaisDinheiro));
        confirma(dialogo());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent resultado = shadowOf(a).getResultIntent();
        assertTrue(resultado.getBooleanExtra(activity_faturamento.EXTRA_DIVISAO_CONCLUIDA, false));
        assertEquals(2, ((Pedido) resultado.getSerializableExtra(activity_faturamento.EXTRA_PEDIDO_PAGO)).getPagamentos().size());
        espera(() -> servidor.pagamentosRecebidos().size() == 2);
        assertEquals(1, servidor.pagamentosRecebidos().get(1).path("tipo_forma").asInt());
        assertEquals(60.0, servidor.pagamentosRecebidos().get(1).path("valor").asDouble(), 0.001);
        espera(() -> pendentesNoBanco() == 0);
    }

    @Test
    public void divisaoPorPessoaSobreviveARecriacao() {
        // The person count starts at 1; two taps on plus make three people.
        activity_faturamento a = abre(pedido("M", 100));
        clica(a.findViewById(R.id.btnDividir));
        AlertDialog d = dialogo();
        assertEquals("1", ((EditText) d.findViewById(R.id.edtQtdePessoas)).getText().toString());
        clica(d.findViewById(R.id.btnMaisPessoas));
        clica(d.findViewById(R.id.btnMaisPessoas));
        confirma(d);

        LinearLayout pessoas = a.findViewById(R.id.llPessoas);
        assertEquals(3, pessoas.getChildCount());
        // R$ 100,00 split three ways gives 33,33 twice, and the last share takes the leftover cent
        // as 33,34, so the shares add up to 100,00.
        String[] partes = {"R$ 33,33", "R$ 33,33", "R$ 33,34"};
        for (int i = 0; i < 3; i++) {
            assertEquals(partes[i], texto(pessoas.getChildAt(i).findViewById(R.id.txtPessoaValor)));
        }
        assertEquals("Total de R$ 100,00", texto(a.findViewById(R.id.txtPpTotal)));

        // After one share is paid in cash, the bar shows the rounded percentage: 33.33% → 33, and
        // later 66.66% → 67.
        recebe(a, 0, R.id.btnFormaDinheiro);
        assertEquals("Recebido R$ 33,33 · Falta R$ 66,67", texto(a.findViewById(R.id.txtPpProgresso)));
        assertEquals(33, ((ProgressBar) a.findViewById(R.id.pbPorPessoa)).getProgress());

        // a tela e recriada enquanto o app de pagamento esta na frente
        recebe(a, 1, R.id.btnFormaPix);
        // The screen is recreated while the PIX request for person 1 is still out, and the answer
        // reaches the new activity. Both paid rows and the progress are restored, and the screen
        // stays open.
        tela.recreate();
        a = tela.get();
        StoneApps.atende(tela);
        assertEquals("3333", StoneApps.ultimoPedido(StoneApps.PAGAMENTO).getQueryParameter("amount"));
        assertEquals("PIX", StoneApps.ultimoPedido(StoneApps.PAGAMENTO).getQueryParameter("transaction_type"));
        pessoas = a.findViewById(R.id.llPessoas);
        assertEquals(View.VISIBLE, a.findViewById(R.id.containerPorPessoa).getVisibility());
        assertEquals("Recebido · Dinheiro", texto(pessoas.getChildAt(0).findViewById(R.id.txtPessoaPago)));
        assertEquals("Recebido · PIX", texto(pessoas.getChildAt(1).findViewById(R.id.txtPessoaPago)));
        assertEquals("Recebido R$ 66,66 · Falta R$ 33,34", texto(a.findViewById(R.id.txtPpProgresso)));
        assertEquals(67, ((ProgressBar) a.findViewById(R.id.pbPorPessoa)).getProgress());
        assertFalse(a.isFinishing());

        // Credit for the last share (3334 cents) completes the split with three payments totalling
        // 100.0. PIX and credit were already sent, and the cash share goes when the split
        // completes, so the server ends with three.
        recebe(a, 2, R.id.btnFormaCredito);
        StoneApps.atende(tela);
        assertEquals("3334", StoneApps.ultimoPedido(StoneApps.PAGAMENTO).getQueryParameter("amount"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Pedido pago = (Pedido) shadowOf(a).getResultIntent().getSerializableExtra(activity_faturamento.EXTRA_PEDIDO_PAGO);
        assertEquals(3, pago.getPagamentos().size());
        assertEquals(100.0, pago.getTotalPago(), 0.001);
        // PIX e credito ja enviados; o dinheiro (guardado na recriacao) vai ao concluir
        espera(() -> servidor.pagamentosRecebidos().size() == 3);
    }

    /**
     * Opens the split dialog, switches it to by-value and confirms.
     */
    static void porValor(Activity a) {
        clica(a.findViewById(R.id.btnDividir));
        AlertDialog d = dialogo();
        ((RadioButton) d.findViewById(R.id.rbPorValor)).setChecked(true);
        confirma(d);
    }

    /**
     * Opens the payment-form dialog for the person at the given index and taps the chosen form
     * button.
     */
    private static void recebe(Activity a, int pessoa, int botaoForma) {
        clica(((LinearLayout) a.findViewById(R.id.llPessoas)).getChildAt(pessoa).findViewById(R.id.btnReceberPessoa));
        clica(dialogo().findViewById(botaoForma));
    }
}
