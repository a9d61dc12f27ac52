/*
 * Robolectric tests that drive the cancel screen and the reprint screen, then check the Uri each
 * sends to the Stone apps that Ambiente registers and the toast shown from the reply. The helpers
 * fill the fields and press the button. The cancel helper also has StoneApps answer at once, while
 * reprint tests answer themselves or, for a blank ATK, expect nothing to be sent.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.beltato.foods.stubs.StoneApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Cancelar uma cobrança e reimprimir um comprovante pelos apps da Stone (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CancelReimpressaoTest extends Ambiente {

    /**
     * Returns the controller so a test can still read the open activity's fields after
     * StoneApps.atende has answered the cancel request.
     */
    private ActivityController<Activity_Cancel> cancelamento(String atk, String valor) {
        ActivityController<Activity_Cancel> controle = Robolectric.buildActivity(Activity_Cancel.class).setup();
        ((EditText) controle.get().findViewById(R.id.editCodStone)).setText(atk);
        ((EditText) controle.get().findViewById(R.id.editAmount)).getText().append(valor); // como digitado
        controle.get().findViewById(R.id.button).performClick();
        StoneApps.atende(controle);
        return controle;
    }

    /**
     * Does not answer the request, so the blank-ATK test can check that no activity was started at
     * all.
     */
    private ActivityController<ReprinterActivity> reimpressao(String atk) {
        ActivityController<ReprinterActivity> controle = Robolectric.buildActivity(ReprinterActivity.class).setup();
        ReprinterActivity tela = controle.get();
        ((EditText) tela.findViewById(R.id.reprintAtkEditText)).setText(atk);
        ((Spinner) tela.findViewById(R.id.customerTypeSpinner)).setSelection(1); // MERCHANT
        ((CheckBox) tela.findViewById(R.id.showFeedbackScreenCheckbox)).setChecked(true);
        tela.findViewById(R.id.reprintWithScreenButton).performClick();
        return controle;
    }

    @Test
    public void cancelamentoEnviaAtkEValorEmCentavosEMostraAResposta() {
        // Appending a dot after the fact shows the field rejects it: the value stays "12,50".
        EditText valor = cancelamento("123456789012", "12,50").get().findViewById(R.id.editAmount);
        valor.getText().append(".");
        assertEquals("12,50", valor.getText().toString()); // o teclado não põe "." no valor

        Uri pedido = StoneApps.ultimoPedido(StoneApps.CANCELAMENTO);
        assertEquals("123456789012", pedido.getQueryParameter("atk"));
        // 12,50 reais becomes 1250 cents, and a filled-in value sends editable_amount as false.
        assertEquals("1250", pedido.getQueryParameter("amount"));
        assertEquals("false", pedido.getQueryParameter("editable_amount"));
        assertEquals("Cancelamento realizado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recusaMostraOMotivoEValorEmBrancoFicaParaOApp() {
        // Queues a refusal so the next answer is a denial carrying this reason, which the toast
        // shows after its fixed prefix.
        StoneApps.recusaProxima("Transacao ja cancelada");
        cancelamento("123456789012", "");

        Uri pedido = StoneApps.ultimoPedido(StoneApps.CANCELAMENTO);
        // With an empty value no amount parameter is sent and editable_amount is true, so the
        // Stone app asks for the amount.
        assertNull(pedido.getQueryParameter("amount"));
        assertEquals("true", pedido.getQueryParameter("editable_amount"));
        assertEquals("Cancelamento não autorizado: Transacao ja cancelada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reimpressaoDaViaDoLojistaEnviaAtkETipo() {
        ActivityController<ReprinterActivity> controle = reimpressao("987654321");
        StoneApps.atende(controle);

        Uri pedido = StoneApps.ultimoPedido(StoneApps.REIMPRESSAO);
        // The reprint request uses uppercase parameter keys, unlike the lowercase keys of the
        // cancel request.
        assertEquals("987654321", pedido.getQueryParameter("ATK"));
        assertEquals("MERCHANT", pedido.getQueryParameter("TYPE_CUSTOMER"));
        assertEquals("true", pedido.getQueryParameter("SHOW_FEEDBACK_SCREEN"));
        assertEquals("Reimpressão realizada.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reimpressaoSemAtkERecusadaAntesDeEnviar() {
        // A whitespace-only ATK counts as missing: the screen warns and starts no activity.
        reimpressao("   ");

        assertEquals("Informe o ATK da transação.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
