/*
 * Drives Activity_Login against the server object inherited from Ambiente. A successful entry must
 * open tables, fichas or sale search, depending on the saved mode, and must store the session and
 * the company settings. The tests also cover refusals for a wrong password, a stopped server and a
 * non-JSON reply, server name resolution, the settings menu round trip and the saved theme. Login
 * completes asynchronously, so entra waits with espera for a started activity and recusa waits for
 * a toast. salvaModo writes the mode flags before the screen is built.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.stubs.ServidorFoods;
import com.beltato.foods.ui.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A tela inicial (Activity_Login) contra o servidor substituto. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Ambiente {

    private Activity_Login abre() {
        // setup() takes the activity through create, start and resume, so the form is ready to be
        // clicked.
        return Robolectric.buildActivity(Activity_Login.class).setup().get();
    }

    /** Toca em Entrar e devolve a tela aberta depois do login e das configurações. */
    private Intent entra(Activity_Login tela) {
        tela.findViewById(R.id.btnEnt).performClick();
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity can still
        // return it.
        espera(() -> shadowOf(tela).peekNextStartedActivity() != null);
        return shadowOf(tela).getNextStartedActivity();
    }

    /** Toca em Entrar, espera o aviso e confirma que a tela ficou. */
    private String recusa(Activity_Login tela) {
        tela.findViewById(R.id.btnEnt).performClick();
        espera(() -> ShadowToast.getTextOfLatestToast() != null);
        // Once the toast has appeared, no activity may have been started.
        assertNull(shadowOf(tela).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    private void salvaModo(boolean ficha, boolean venda) {
        Configuracoes config = new Configuracoes(ctx);
        config.setModoFicha(ficha);
        config.setModoVenda(venda);
        // With ficha true the login opens Activity_Fichas, and with venda true it opens product
        // search.
        config.salva();
    }

    @Test
    public void entrarAbreAsMesasEGuardaOAtendente() {
        Activity_Login tela = abre();
        // The form opens with ServidorFoods.USUARIO already filled in.
        assertEquals(ServidorFoods.USUARIO, ((EditText) tela.findViewById(R.id.edtUsuario)).getText().toString());

        Intent aberta = entra(tela);

        assertEquals(Activity_Mesas.class.getName(), aberta.getComponent().getClassName());
        // The logged-in attendant is kept in the USER_SESSION preferences under idAtendente and
        // nomeUsuario.
        SharedPreferences sessao = ctx.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE);
        assertEquals(1, sessao.getInt("idAtendente", 0));
        assertEquals("Joao Garcom", sessao.getString("nomeUsuario", null));
        // Login sends a device-terminal-name header along with the credentials.
        assertTrue(servidor.cabecalhosLogin().containsKey("device-terminal-name"));
    }

    @Test
    public void modoFichaAbreAsFichas() {
        salvaModo(true, false);
        assertEquals(Activity_Fichas.class.getName(), entra(abre()).getComponent().getClassName());
    }

    @Test
    public void modoVendaAbreAPesquisaComUmPedidoDeVenda() {
        salvaModo(false, true);
        Intent aberta = entra(abre());
        assertEquals(Activity_Pesquisa_Produto.class.getName(), aberta.getComponent().getClassName());
        // In venda mode the search opens with a Pedido whose isVenda is true.
        assertTrue(((Pedido) aberta.getSerializableExtra("pedido")).isVenda());
    }

    @Test
    public void senhaErradaMostraARecusaEFica() {
        Activity_Login tela = abre();
        ((EditText) tela.findViewById(R.id.edtSenha)).setText("errada");

        assertEquals("Usuário ou senha inválidos.", recusa(tela));
        // The typed password is saved even though the login was refused.
        assertEquals("errada", new Configuracoes(ctx).getSenha());
    }

    @Test
    public void servidorParadoOuSemJsonMostraAvisoEFica() throws Exception {
        servidor.para();
        assertTrue(recusa(abre()).startsWith("Servidor não respondeu"));
        // no endereço responde outro servidor web: 200 com uma página
        ShadowToast.reset();
        // A 200 reply that is not JSON is refused with its own message instead of being taken as a
        // successful login.
        paginaHtml();
        assertEquals("Falha no login: resposta inválida do servidor.", recusa(abre()));
    }

    @Test
    public void nomeDoServidorSalvoResolveOIpAoAbrir() {
        Configuracoes config = new Configuracoes(ctx);
        config.setNomeServidor(ServidorFoods.NOME);
        config.setHost("127.0.0.2");
        config.salva();

        abre();

        // Outro processo pode ter o seu substituto na mesma porta UDP: só o host é certo.
        espera(() -> "127.0.0.1".equals(new Configuracoes(ctx).getHost()));
    }

    @Test
    public void loginSalvaEmpresaEConfiguracoesDoServidor() {
        // The server's settings are changed before login so that the saved values can be traced to
        // them: 12.5 percent service, billing and discount off, NFC-e after payment on.
        servidor.configuracoes().put("percServico", 12.5).put("permitefaturamento", false)
                .put("permitedesconto", false).put("emitenfceapospagamento", true);

        entra(abre());
        // The company data may be saved after the next activity has started, so the test waits
        // until the name is present.
        espera(() -> !new Configuracoes(ctx).getNomeEmpresa().isEmpty());

        Configuracoes salvas = new Configuracoes(ctx);
        assertEquals("Restaurante Bom Prato Ltda", salvas.getNomeEmpresa());
        assertEquals("12345678000195", salvas.getCnpjEmpresa());
        assertEquals("(65) 3333-4444", salvas.getTelefoneEmpresa());
        assertEquals(12.5f, salvas.getPercServico(), 0.001f);
        assertFalse(salvas.isPermiteFaturamento());
        assertFalse(salvas.isPermiteDesconto());
        assertTrue(salvas.isPermiteFaturarEmDinheiro());
        assertTrue(salvas.isEmiteNfceAposPagamento());
        assertTrue(salvas.getUsaMesas());
        // The logo string is saved exactly as the server sends it.
        assertEquals(servidor.configuracoes().get("logo_cliente").asText(), salvas.getLogoCliente());
    }

    @Test
    public void menuAbreAsConfiguracoesERecarregaAsDevolvidas() {
        Activity_Login tela = abre();
        assertTrue(shadowOf(tela).clickMenuItem(R.id.action_settings));
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        // The same launch is also recorded as a plain started activity, and draining it here keeps
        // entra from picking it up later.
        shadowOf(tela).getNextStartedActivity();
        assertEquals(Activity_Configuracoes.class.getName(), pedido.intent.getComponent().getClassName());

        // As telas de configuração gravaram outro usuário; o hub o devolve ao voltar.
        Configuracoes config = new Configuracoes(ctx);
        config.setUsuario("caixa");
        config.setSenha("4321");
        config.salva();
        // The hub is built from the launching intent, and its result on back is passed to the
        // login screen as the activity result.
        Activity_Configuracoes hub = Robolectric.buildActivity(Activity_Configuracoes.class, pedido.intent).setup().get();
        hub.onBackPressed();
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(hub).getResultIntent());

        // The login screen reloads the returned settings and shows "caixa", and logging in as that
        // user yields attendant id 2.
        assertEquals("caixa", ((EditText) tela.findViewById(R.id.edtUsuario)).getText().toString());
        entra(tela);
        assertEquals(2, ctx.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getInt("idAtendente", 0));
    }

    @Test
    public void temaSalvoEAplicadoAoAbrir() {
        // commit writes synchronously, so the theme is stored before the screen opens.
        ctx.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).edit()
                .putString("tema", ThemeManager.CLARO).commit();

        Activity_Login tela = abre();

        // The saved CLARO theme turns night mode off, both as the global default and in the
        // activity's own configuration.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                tela.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
