/*
 * Exercises helper classes: ThemeManager's saved night mode, DeviceUtils' terminal detection from
 * Build values, the DeviceInfoHeaders sent on login, DivisaoConta's bill splitting and parsing,
 * Teclado's keyboard show and hide, and Currency's Brazilian formatting and ABNT rounding. Build
 * and focus state are changed through Robolectric shadows. reinicia resets the AppCompatDelegate
 * default before ThemeManager.aplica, so each theme check reflects only the saved preference.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import com.beltato.foods.Util.Currency;
import com.beltato.foods.Util.DeviceInfoHeaders;
import com.beltato.foods.Util.DeviceUtils;
import com.beltato.foods.Util.DivisaoConta;
import com.beltato.foods.Util.Teclado;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.ui.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import okhttp3.ResponseBody;

/** Tema, aparelho (Stone ou celular), cabecalhos do aparelho, divisao da conta, teclado, valores. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest extends Ambiente {

    /** Liga o app de novo: o modo noturno volta ao de fabrica ate o tema salvo ser aplicado. */
    private void reinicia() {
        // Resetting to UNSPECIFIED keeps a mode set earlier in the test from satisfying a later
        // assertion.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ThemeManager.aplica(ctx);
    }

    private static int noturno(Context contexto) {
        // The mask keeps only the night bits of uiMode, giving UI_MODE_NIGHT_YES or
        // UI_MODE_NIGHT_NO.
        return contexto.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    @Test
    public void temaSalvoAplicadoEDesconhecidoViraEscuro() {
        // With nothing saved, aplica chooses night mode YES, so dark is the default.
        reinicia();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        ThemeManager.salva(ctx, ThemeManager.CLARO);
        reinicia();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_NO, noturno(ThemeManager.comTema(ctx)));

        // An unknown saved value is read back as ESCURO and applied as dark.
        ThemeManager.salva(ctx, "roxo");
        reinicia();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(ThemeManager.ESCURO, ThemeManager.lido(ctx));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, noturno(ThemeManager.comTema(ctx)));

        // SISTEMA takes effect on salva itself, without reinicia, and comTema then returns the
        // same context unchanged.
        ThemeManager.salva(ctx, ThemeManager.SISTEMA);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertSame(ctx, ThemeManager.comTema(ctx));
    }

    @Test
    public void stoneQuandoOsAppsDaStoneRespondemOuOAparelhoEUmT8() {
        // In this environment the check is true by default, semStone makes the device a phone, and
        // a null context alone gives false.
        assertTrue(DeviceUtils.isStoneTerminal(ctx));
        semStone();
        assertTrue(DeviceUtils.isCelular(ctx));
        assertFalse(DeviceUtils.isStoneTerminal(null));

        // A model of "t8-s", or the manufacturer set on the next lines, makes the check true from
        // Build alone, even with a null context.
        ShadowBuild.setModel("t8-s");
        assertTrue(DeviceUtils.isStoneTerminal(ctx));
        ShadowBuild.setModel("Pixel");
        ShadowBuild.setManufacturer("TecToy");
        assertTrue(DeviceUtils.isStoneTerminal(null));
    }

    @Test
    public void cabecalhosDoAparelhoChegamAoServidorNoLogin() {
        Configuracoes config = new Configuracoes(ctx);
        // The terminal name is trimmed before it is sent as a header, and a manufacturer of
        // "unknown" is left out.
        config.setNomeTerminal(" CAIXA 2 ");
        config.salva();
        ShadowBuild.setManufacturer("unknown");
        FoodsAPITest.<ResponseBody>responde(cb -> new FoodsAPI(config).login(DeviceInfoHeaders.build(ctx), cb));

        Map<String, String> cabecalhos = servidor.cabecalhosLogin();
        assertEquals("CAIXA 2", cabecalhos.get("device-terminal-name"));
        assertEquals(Build.MODEL, cabecalhos.get("device-model"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), cabecalhos.get("device-sdk"));
        // valores "unknown" nao sao enviados
        assertFalse(cabecalhos.containsKey("device-manufacturer"));

        // sem nome do terminal: modelo-serial do aparelho
        config.setNomeTerminal("");
        // With an empty terminal name the header falls back to Build.MODEL, a hyphen and the
        // serial, for example MODEL-SN123.
        config.salva();
        ShadowBuild.setSerial("SN123");
        assertEquals(Build.MODEL + "-SN123", DeviceInfoHeaders.build(ctx).get("Device-Terminal-Name"));
    }

    @Test
    public void divisaoDaContaFechaNoCentavo() {
        // 100.00 / 3 rounds to 33.33, and the leftover cent goes to the last share: 33.33 + 33.33
        // + 33.34 = 100.00.
        BigDecimal[] partes = DivisaoConta.dividirIgual(new BigDecimal("100.00"), 3);
        assertEquals(Arrays.asList(new BigDecimal("33.33"), new BigDecimal("33.33"), new BigDecimal("33.34")),
                Arrays.asList(partes));

        // "R$", the dot thousands separator and the comma decimal are all handled; "12,5" becomes
        // 12.50 with two decimals, and blank or non-numeric text gives null.
        assertEquals(new BigDecimal("1234.56"), DivisaoConta.parseValor("R$ 1.234,56"));
        assertEquals(new BigDecimal("12.50"), DivisaoConta.parseValor("12,5"));
        assertNull(DivisaoConta.parseValor(" "));
        assertNull(DivisaoConta.parseValor("doze"));
        assertEquals(123456, DivisaoConta.paraCentavos(DivisaoConta.parseValor("1.234,56")));
        // 12.345 is 1234.5 cents, which becomes 1235, so the half cent is rounded up rather than
        // to even.
        assertEquals(1235, DivisaoConta.paraCentavos(new BigDecimal("12.345")));

        BigDecimal total = new BigDecimal("100.00");
        // Splitting 100.00 among 3 suggests 33.33, but the suggestion is capped at the 20.00 still
        // owed, and a negative remainder gives 0.
        assertEquals(new BigDecimal("33.33"), DivisaoConta.sugestaoValor(total, total, true, 3));
        // a parte de cada pessoa nao passa do que falta pagar
        assertEquals(new BigDecimal("20.00"), DivisaoConta.sugestaoValor(new BigDecimal("20"), total, true, 3));
        assertEquals(0, DivisaoConta.sugestaoValor(new BigDecimal("-5"), total, false, 0).signum());
    }

    @Test
    public void tecladoMostradoEEscondidoDoCampoComFoco() {
        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        EditText campo = new EditText(tela);
        // The EditText is the content view, so Teclado has a focused field and a window to use.
        tela.setContentView(campo);
        // o Robolectric informa o foco da tela pela sombra da Activity
        shadowOf(tela).setCurrentFocus(campo);
        ShadowInputMethodManager teclado = shadowOf((InputMethodManager) tela.getSystemService(Context.INPUT_METHOD_SERVICE));

        Teclado.mostra(tela);
        assertTrue(teclado.isSoftInputVisible());
        Teclado.esconde(tela);
        assertFalse(teclado.isSoftInputVisible());

        // sem campo com foco nao ha janela de onde esconder
        Teclado.mostra(tela);
        // A fresh activity has no focused field, so hiding from it leaves the first activity's
        // keyboard visible.
        Teclado.esconde(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(teclado.isSoftInputVisible());
    }

    @Test
    public void valoresNoFormatoBrasileiroEArredondamentoABNT() {
        // Formatting uses two decimals with dot thousands and a comma decimal. Parsing accepts a
        // comma or a dot as the decimal separator, and unreadable text becomes 0.
        assertEquals("1,00", Currency.toString(1));
        assertEquals("1.234,50", Currency.toString(1234.5));
        assertEquals(2, Currency.fromString("2"), 0);
        assertEquals(1.5, Currency.fromString("1,5"), 0);
        assertEquals(1.5, Currency.fromString("1.5"), 0);
        assertEquals(1234.5, Currency.fromString(Currency.toString(1234.5)), 0);
        assertEquals(0, Currency.fromString("abc"), 0);

        // 45.00 / 2 is exactly 22.50, and 10.00 / 3 rounds to 3.33.
        assertEquals(22.50, Currency.roundABNT(45.00 / 2, 2), 0);
        assertEquals(3.33, Currency.roundABNT(10.00 / 3, 2), 0);
        // NBR 5891: 5 seguido de nada arredonda para o par; seguido de mais digitos, sobe
        assertEquals(2.34, Currency.roundABNT(2.345, 2), 0);
        // In 2.355 the digit before the 5 is odd, so it rounds up to 2.36; in 2.3451 the extra 1
        // after the 5 pushes it up to 2.35.
        assertEquals(2.36, Currency.roundABNT(2.355, 2), 0);
        assertEquals(2.35, Currency.roundABNT(2.3451, 2), 0);
    }
}
