/*
 * Runs Activity_Pedido end to end, starting from a tap in the Activity_Mesas grid. It covers
 * loading an existing order, totals and occupants, adding and sending an item, printing, and
 * closing the order through activity_faturamento in cash. Activities launched for a result are
 * built by hand from the recorded intent. Their result is pushed back by calling onActivityResult
 * through reflection and then draining the main looper. Stone requests are answered with
 * StoneApps.atende, and printed images are read back with ImageIO, with one decoded by ZXing to
 * compare its QR code with the server's NFC-e. The class runs in Robolectric's native graphics
 * mode, where Canvas drawing produces real pixels.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.stubs.StoneApps;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** O pedido da mesa (Activity_Pedido) e o fechamento do pagamento (FechamentoPagamento). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PedidoTest extends Ambiente {

    /**
     * Kept so a test can go back to the tables screen after the order closes, as the cash test
     * does with pause and resume.
     */
    private ActivityController<Activity_Mesas> mesas;

    @Before
    public void logado() {
        FoodsAPI.setConfig(new Configuracoes(ctx));
        PesquisaProdutoTest.entra(ctx);
    }

    /** Toca na mesa da grade de Activity_Mesas e abre o pedido que ela iniciou. */
    private Activity_Pedido abrePedido(int numero) {
        mesas = Robolectric.buildActivity(Activity_Mesas.class).setup();
        Activity_Mesas m = mesas.get();
        // The tap goes through the table button built by the grid's adapter, just as it would in
        // the app.
        botaoDaMesa(m, numero).performClick();
        espera(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent aberta = shadowOf(m).getNextStartedActivity();
        assertEquals(Activity_Pedido.class.getName(), aberta.getComponent().getClassName());
        // Activity_Pedido is built separately from the intent the tables screen started, because
        // Robolectric only records started activities and does not launch them.
        return Robolectric.buildActivity(Activity_Pedido.class, PesquisaProdutoTest.copia(aberta)).setup().get();
    }

    private static Button botaoDaMesa(Activity_Mesas m, int numero) {
        GridView grade = m.findViewById(R.id.grdMesas);
        // Unlike the table helper in MesasTest, this helper waits for the adapter itself, because
        // abrePedido calls it right after setup.
        espera(() -> grade.getAdapter() != null);
        ListAdapter adaptador = grade.getAdapter();
        for (int i = 0; i < adaptador.getCount(); i++) {
            Button botao = adaptador.getView(i, null, grade).findViewById(R.id.btnMesa);
            if (botao.getText().toString().equals(String.valueOf(numero))) return botao;
        }
        throw new AssertionError("Mesa " + numero + " fora da grade");
    }

    /** Faturar em dinheiro (o valor dado, ou o saldo) e entregar o resultado ao pedido, como o Android. */
    private static void fatura(Activity_Pedido p, String valor) {
        p.findViewById(R.id.btnFaturamento).performClick();
        // The order screen has to start faturamento for a result, and the request code is kept so
        // the result can be handed back.
        ShadowActivity.IntentForResult pedida = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(activity_faturamento.class.getName(), pedida.intent.getComponent().getClassName());
        activity_faturamento f = Robolectric.buildActivity(activity_faturamento.class,
                PesquisaProdutoTest.copia(pedida.intent)).setup().get();
        // A null value leaves the field untouched, so the amount the faturamento screen proposes
        // is the one paid.
        if (valor != null) ((EditText) f.findViewById(R.id.etValorFaturamento)).setText(valor);
        f.findViewById(R.id.btnDinheiro).performClick();
        StoneApps.atende(f); // recibo do dinheiro
        // The result code and a copy of the result intent reach the order screen only after the
        // cash receipt has been answered.
        resultado(p, pedida.requestCode, shadowOf(f).getResultCode(), PesquisaProdutoTest.copia(shadowOf(f).getResultIntent()));
    }

    private static void resultado(android.app.Activity p, int pedido, int codigo, Intent dados) {
        // onActivityResult is protected, hence the reflective call with explicit parameter types.
        ReflectionHelpers.callInstanceMethod(p, "onActivityResult", ClassParameter.from(int.class, pedido),
                ClassParameter.from(int.class, codigo), ClassParameter.from(Intent.class, dados));
        // Idling the main looper runs whatever the result handler posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texto(View raiz, int id) {
        // Non-breaking spaces, which currency formatting can place after "R$", become plain spaces
        // so the expected strings can be typed normally.
        return ((TextView) raiz.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private static String texto(android.app.Activity tela, int id) {
        return texto(tela.getWindow().getDecorView(), id);
    }

    /** O único EditText sob a view (o do diálogo de CPF não tem id). */
    private static EditText campo(View v) {
        // Searches depth first, checking the view itself and then each child in order. It returns
        // the first EditText found, or null when there is none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = campo(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** statusenvio de cada pagamento gravado no Room, em ordem. */
    private String statusNoBanco() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> { // o Room não roda na thread principal
            StringBuilder s = new StringBuilder();
            // Rows are read in id order, so each character is one payment's statusenvio in
            // insertion order; one payment with status 1 gives "1".
            try (Cursor c = AppDatabase.getInstance(ctx).query("SELECT statusenvio FROM pagamento ORDER BY id", null)) {
                while (c.moveToNext()) s.append(c.getInt(0));
            }
            // Waits up to 10 seconds for the query running on its own thread.
            return s.toString();
        }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void mesaAbrePedidoComPizzaLegadaTotaisOcupantesNovoItemEnviadoEExtrato() throws Exception {
        Activity_Pedido p = abrePedido(3);
        ExpandableListView lista = p.findViewById(R.id.lstItensPedido);
        ExpandableListAdapter itens = lista.getExpandableListAdapter();
        // base + dois sabores de 1/2 viram uma pizza só
        assertEquals(2, itens.getGroupCount());
        // Group 0 is the merged pizza: 22.50 + 25.00 for the halves plus 8.00 for the border gives
        // its R$ 55.50.
        View pizza = itens.getGroupView(0, false, null, lista);
        assertEquals("PIZZA G", texto(pizza, R.id.txtProduto));
        assertEquals("R$ 55.50", texto(pizza, R.id.txtTotal));
        View sabores = itens.getChildView(0, 0, true, null, lista);
        assertEquals("1/2 CALABRESA (22.50)\n1/2 PORTUGUESA (25.00)", texto(sabores, R.id.txtSaboresValue));
        assertEquals("1 x BORDA Catupiry (8.00)", texto(sabores, R.id.txtComplementosValue));
        // The products total of 63.50 is that pizza plus 8.00 for the other group. The service
        // charge is 10% of it, 6.35, and the order total is 63.50 + 6.35 = 69.85.
        assertEquals("R$ 63,50", texto(p, R.id.txtVlrTotalPrd));
        assertEquals("R$ 6,35", texto(p, R.id.txtVlrTotalSer));
        assertEquals("R$ 69,85", texto(p, R.id.txtVlrTotalPed));
        assertEquals("R$ 20,00", texto(p, R.id.txtVlrPagoPed));
        // Starting from 3 occupants, two increments and one decrement leave 4.
        assertEquals("3", texto(p, R.id.txtOcupantes));

        shadowOf(p).clickMenuItem(R.id.btnMais);
        shadowOf(p).clickMenuItem(R.id.btnMais);
        shadowOf(p).clickMenuItem(R.id.btnMenos);
        assertEquals("4", texto(p, R.id.txtOcupantes));

        // novo item: Coca-Cola confirmada (não enviada) e Voltar; a pesquisa devolve o pedido com ela
        p.findViewById(R.id.btnNovoItem).performClick();
        // The editor's result is handed to the search before the search's result is handed to the
        // order, following the back navigation.
        Activity_Pesquisa_Produto pesquisa = PesquisaProdutoTest.abrePedida(p, Activity_Pesquisa_Produto.class);
        pesquisa.onProdutoSelecionado(PesquisaProdutoTest.produto(ctx, 1001));
        Activity_EditaItem editor = PesquisaProdutoTest.abrePedida(pesquisa, Activity_EditaItem.class);
        editor.findViewById(R.id.btnConfirmar).performClick();
        PesquisaProdutoTest.devolve(pesquisa, editor);
        pesquisa.onBackPressed();
        PesquisaProdutoTest.devolve(p, pesquisa);
        // The confirmed Coca-Cola adds a third group and raises products from 63.50 to 69.50. The
        // unsent change makes the send action visible.
        assertEquals(3, lista.getExpandableListAdapter().getGroupCount());
        assertEquals("R$ 69,50", texto(p, R.id.txtVlrTotalPrd));
        RoboMenu menu = new RoboMenu(p);
        p.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_enviar).isVisible());

        shadowOf(p).clickMenuItem(R.id.action_enviar);
        espera(() -> "Enviado com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        // After sending, the server's order has 5 lines, with the new item last at index 4, and it
        // carries the occupant count of 4 set above.
        JsonNode noServidor = servidor.pedidoDaMesa(3);
        assertEquals(5, noServidor.path("itens").size());
        assertEquals("Coca-Cola lata", noServidor.path("itens").get(4).path("descricao").asText());
        assertEquals(4, noServidor.path("qtdeOcupantes").asInt());
        assertEquals("Coca-Cola lata", texto(lista.getExpandableListAdapter().getGroupView(2, false, null, lista), R.id.txtProduto));

        p.findViewById(R.id.btnImprimirExtrato).performClick();
        // The statement print is answered by the Stone stub. The height check only bounds the
        // image from below.
        StoneApps.atende(p);
        assertEquals(1, StoneApps.impressoes().size());
        assertTrue(ImageIO.read(StoneApps.impressoes().get(0)).getHeight() > 700);

        // NFC-e ainda não emitida para este pedido: o erro do servidor aparece
        p.findViewById(R.id.btnImprimirNFCe).performClick();
        // The server's error message is shown after the prefix, and nothing further is printed.
        espera(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("NFC-e não emitida: "));
        assertEquals(1, StoneApps.impressoes().size());
    }

    @Test
    public void dinheiroDoSaldoGravaEnviaImprimeFechaELiberaAMesa() throws Exception {
        Activity_Pedido p = abrePedido(2);
        // Paying the balance in cash settles the order, so the screen prints the statement on
        // close and finishes.
        fatura(p, null);
        StoneApps.atende(p); // extrato ao fechar
        espera(p::isFinishing);

        // The server gets one cash payment of 89.10 with tipo_forma 1, and Room keeps it with
        // status 1.
        assertEquals(1, servidor.pagamentosRecebidos().size());
        assertEquals(89.10, servidor.pagamentosRecebidos().get(0).path("valor").asDouble(), 0.001);
        assertEquals(1, servidor.pagamentosRecebidos().get(0).path("tipo_forma").asInt());
        assertEquals("1", statusNoBanco());
        // There are two prints: the cash receipt from fatura and the closing statement.
        assertEquals(2, StoneApps.impressoes().size()); // recibo do dinheiro e extrato

        // de volta às mesas: a mesa 2 aparece livre
        mesas.pause().resume();
        Activity_Mesas m = mesas.get();
        espera(() -> "6\nLivres".equals(texto(m, R.id.btnLivres)));
        assertEquals(R.drawable.button_background_enabled_livre,
                shadowOf(botaoDaMesa(m, 2).getBackground()).getCreatedFromResId());
    }

    /** NFC-e ao pagar ligada no servidor e no app; sem extrato ao fechar. */
    private void emiteNfceSemExtrato() {
        // The flag is set on both sides, in the server settings and in the saved app settings. The
        // closing statement is switched off, so the only prints are the receipt and the NFC-e.
        servidor.configuracoes().put("emitenfceapospagamento", true);
        Configuracoes config = new Configuracoes(ctx);
        config.setEmiteNfceAposPagamento(true);
        config.setImprimeAoFechar(false);
        config.salva();
    }

    @Test
    public void nfceAposPagamentoPedeCpfRecusa10DigitosEImprimeComQrCode() throws Exception {
        emiteNfceSemExtrato();
        Activity_Pedido p = abrePedido(2);
        fatura(p, null);

        // After the full cash payment, the order screen asks for a CPF in a dialog whose text
        // field has no id, hence the campo() search.
        AlertDialog cpf = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText campo = campo(cpf.getWindow().getDecorView());
        // "123.456.789-0" has only 10 digits, so the dialog stays open, the field shows an error
        // and no payment is sent.
        campo.setText("123.456.789-0");
        cpf.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(cpf.isShowing());
        assertNotNull(campo.getError());
        assertTrue(servidor.pagamentosRecebidos().isEmpty());
        // With 11 digits the dialog closes, and the payment goes out with the digits only,
        // "12345678909".
        campo.setText("123.456.789-09");
        cpf.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(cpf.isShowing());

        espera(p::isFinishing);
        StoneApps.atende(p);
        assertEquals("12345678909", servidor.pagamentosRecebidos().get(0).path("cpf_cnpj").asText());
        assertEquals(2, StoneApps.impressoes().size()); // recibo do dinheiro e NFC-e (sem extrato)
        // Image 1 is the NFC-e. Its pixels are read row by row into an ARGB array, binarized and
        // decoded, and the decoded text must equal the server's nfce_qrcode.
        BufferedImage nfce = ImageIO.read(StoneApps.impressoes().get(1));
        int[] pixels = nfce.getRGB(0, 0, nfce.getWidth(), nfce.getHeight(), null, 0, nfce.getWidth());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(nfce.getWidth(), nfce.getHeight(), pixels)));
        assertEquals(servidor.ultimaNfce().path("nfce_qrcode").asText(), new QRCodeReader().decode(bits).getText());
    }

    @Test
    public void divisaoQuePagaPedeOCpfQueVaiNaNfce() {
        emiteNfceSemExtrato();
        Activity_Pedido p = abrePedido(2);
        // The split path pays the remainder in cash through the FaturamentoTest helpers, then
        // hands the result back the same way fatura does.
        p.findViewById(R.id.btnFaturamento).performClick();
        ShadowActivity.IntentForResult pedida = shadowOf(p).getNextStartedActivityForResult();
        activity_faturamento f = Robolectric.buildActivity(activity_faturamento.class,
                PesquisaProdutoTest.copia(pedida.intent)).setup().get();
        FaturamentoTest.porValor(f);
        FaturamentoTest.clica(f.findViewById(R.id.btnMaisDinheiro));
        FaturamentoTest.confirma(FaturamentoTest.dialogo()); // o restante todo, em dinheiro
        resultado(p, pedida.requestCode, shadowOf(f).getResultCode(), PesquisaProdutoTest.copia(shadowOf(f).getResultIntent()));

        AlertDialog cpf = (AlertDialog) ShadowDialog.getLatestDialog();
        campo(cpf.getWindow().getDecorView()).setText("123.456.789-09");
        cpf.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera(p::isFinishing);
        // The CPF typed in the dialog must reach the NFC-e XML as its CPF element.
        assertTrue(servidor.ultimaNfce().path("nfce_xml").asText().contains("<CPF>12345678909</CPF>"));
    }

    @Test
    public void fichaPagaImprimeOsTicketsEmLotesAbaixoDoLimite() {
        // A ticket order of type "F" with 100 units of one product goes straight from product
        // search to billing.
        Pedido ficha = new Pedido(34);
        ficha.setTipo("F");
        ItemPedido item = new ItemPedido(PesquisaProdutoTest.produto(ctx, 2001));
        item.setQuantidade(100);
        ficha.adicionaItem(item);
        Activity_Pesquisa_Produto tela = Robolectric.buildActivity(Activity_Pesquisa_Produto.class,
                new Intent(ctx, Activity_Pesquisa_Produto.class).putExtra("pedido", ficha)).setup().get();
        tela.onFaturarClick();
        espera(() -> shadowOf(tela).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pedida = shadowOf(tela).getNextStartedActivityForResult();
        // Also drains the plain started-activity queue, so nothing from this start is left in it.
        shadowOf(tela).getNextStartedActivity();
        activity_faturamento f = Robolectric.buildActivity(activity_faturamento.class,
                PesquisaProdutoTest.copia(pedida.intent)).setup().get();
        f.findViewById(R.id.btnDinheiro).performClick();
        StoneApps.atende(f); // recibo do dinheiro
        resultado(tela, pedida.requestCode, shadowOf(f).getResultCode(), PesquisaProdutoTest.copia(shadowOf(f).getResultIntent()));
        espera(tela::isFinishing);

        int lotes = 0;
        // Each call answers one pending print request, and a null return means none is left; each
        // answered batch is counted.
        while (StoneApps.atende(tela) != null) {
            lotes++;
            // Every batch's PRINTABLE_CONTENT stays under 410_000 characters, and more than one
            // batch is required, so the tickets were split.
            assertTrue(StoneApps.ultimoPedido(StoneApps.IMPRESSAO).getQueryParameter("PRINTABLE_CONTENT").length() < 410_000);
        }
        assertTrue(lotes > 1);
        // 101 images = 1 cash receipt + 100 tickets, one per unit.
        assertEquals(101, StoneApps.impressoes().size()); // recibo do dinheiro e um ticket por unidade
    }

    @Test
    public void parcialSemServidorDeixaATelaAbertaEOPagamentoPendente() throws Exception {
        Activity_Pedido p = abrePedido(2);
        // The server is stopped before paying, so the payment cannot be sent.
        servidor.para();
        // "5000" replaces the proposed amount and leaves a balance. The screen stays open, the
        // paid total shows R$ 50,00, and the payment keeps status 0 in Room.
        fatura(p, "5000");

        TextView aviso = p.findViewById(R.id.txtPendenciaPagamento);
        espera(() -> aviso.getVisibility() == View.VISIBLE);
        assertEquals("Este pedido tem 1 pagamento pendente de envio.", aviso.getText().toString());
        assertEquals("R$ 50,00", texto(p, R.id.txtVlrPagoPed));
        assertFalse(p.isFinishing());
        assertEquals("0", statusNoBanco());
        // Only the cash receipt is printed, because the statement is skipped while a balance
        // remains.
        assertEquals(1, StoneApps.impressoes().size()); // só o recibo: sem extrato com saldo

        // The unsent payment is also listed on the pending-payments screen.
        Activity_PagamentosPendentes pendentes = Robolectric.buildActivity(Activity_PagamentosPendentes.class).setup().get();
        RecyclerView rv = pendentes.findViewById(R.id.rvPagamentosPendentes);
        espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
    }
}
