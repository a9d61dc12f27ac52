/*
 * Tests the connection screen, where rows are edited through ConfiguracoesTest.edita, against
 * ServidorFoods and its network answers. A typed IP clears the saved server name, and an
 * out-of-range port is refused. Leaving through Up discards edits. A typed server name is resolved
 * over UDP to a host and port. Searching the network fills in the server when one answers and
 * warns when none does.
 */
package com.beltato.foods;

import static com.beltato.foods.ConfiguracoesTest.edita;
import static com.beltato.foods.ConfiguracoesTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.stubs.ServidorFoods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A tela de conexão (host por IP ou nome, porta, busca na rede) contra o substituto. */
@RunWith(RobolectricTestRunner.class)
public class ConexaoTest extends Ambiente {

    /**
     * Exact toast shown when a network search gets no answer; the last test repeats the search
     * until it sees this text.
     */
    private static final String NENHUM = "Nenhum servidor encontrado na rede";

    private Activity_Conexao abre() {
        return Robolectric.buildActivity(Activity_Conexao.class).setup().get();
    }

    private void gravaServidor(String host, String nome, int porta) {
        Configuracoes config = new Configuracoes(ctx);
        config.setHost(host);
        config.setNomeServidor(nome);
        config.setPorta(porta);
        config.salva();
    }

    /** Toca em Buscar na rede e espera o aviso do resultado. */
    private String buscaNaRede(Activity_Conexao tela) {
        // Clearing old toasts first makes the wait end only on this search's own result.
        ShadowToast.reset();
        tela.findViewById(R.id.btn_buscar_na_rede).performClick();
        espera(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void ipDigitadoLimpaONomeESalvarGrava() {
        gravaServidor("127.0.0.1", ServidorFoods.NOME, servidor.getPorta());
        Activity_Conexao tela = abre();
        // A saved name and host are shown together as the name followed by the IP in parentheses.
        assertEquals(ServidorFoods.NOME + "  (127.0.0.1)", texto(tela, R.id.tv_servidor));

        assertEquals(ServidorFoods.NOME, edita(tela, R.id.row_servidor, "127.0.0.9"));
        edita(tela, R.id.row_porta, "8080");
        assertEquals("127.0.0.9", texto(tela, R.id.tv_servidor));
        assertEquals("8080", texto(tela, R.id.tv_porta));
        tela.findViewById(R.id.btn_salvar).performClick();

        assertEquals("Conexão salva!", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.isFinishing());
        Configuracoes salvas = new Configuracoes(ctx);
        assertEquals("127.0.0.9", salvas.getHost());
        // Typing an IP saved the server name as empty, so only the host identifies the server.
        assertEquals("", salvas.getNomeServidor());
        assertEquals(8080, salvas.getPorta());
    }

    @Test
    public void portaForaDoIntervaloRecusadaESetaParaCimaNaoGrava() {
        Activity_Conexao tela = abre();
        String porta = String.valueOf(servidor.getPorta());

        // An eleven-digit value is far above the highest TCP port (65535) and is refused, so the
        // row keeps the saved port.
        edita(tela, R.id.row_porta, "99999999999");
        assertEquals("Porta inválida", ShadowToast.getTextOfLatestToast());
        assertEquals(porta, texto(tela, R.id.tv_porta));

        edita(tela, R.id.row_servidor, "127.0.0.9");
        edita(tela, R.id.row_porta, "8080");
        // Leaving through the Up button finishes the screen without saving, so the host and port
        // written by Ambiente remain.
        assertTrue(shadowOf(tela).clickMenuItem(android.R.id.home));

        assertTrue(tela.isFinishing());
        Configuracoes salvas = new Configuracoes(ctx);
        assertEquals("127.0.0.1", salvas.getHost());
        assertEquals(servidor.getPorta(), salvas.getPorta());
    }

    @Test
    public void nomeDoServidorResolvidoPorUdpPreencheHostEPorta() {
        // Port 1 works as a marker: seeing it after a failed lookup proves the earlier values were
        // kept.
        gravaServidor("127.0.0.2", "", 1);
        Activity_Conexao tela = abre();

        // Ninguém responde por este nome: o host e a porta anteriores ficam.
        edita(tela, R.id.row_servidor, "Outro-Servidor");
        // While the lookup runs, the row shows "(buscando...)" after the typed name.
        assertEquals("Outro-Servidor  (buscando...)", texto(tela, R.id.tv_servidor));
        espera(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\"Outro-Servidor\" não encontrado agora."));
        assertEquals("Outro-Servidor", texto(tela, R.id.tv_servidor));
        assertEquals("1", texto(tela, R.id.tv_porta));

        // O nome do substituto (sem diferença de maiúsculas) resolve para 127.0.0.1 e a sua porta.
        assertEquals("Outro-Servidor", edita(tela, R.id.row_servidor, "foods-servidor"));
        // Resolution is asynchronous, so the test polls until the row shows the resolved address.
        espera(() -> texto(tela, R.id.tv_servidor).equals("foods-servidor  (127.0.0.1)"));
        String porta = texto(tela, R.id.tv_porta);
        assertNotEquals("1", porta);
        tela.findViewById(R.id.btn_salvar).performClick();

        Configuracoes salvas = new Configuracoes(ctx);
        assertEquals("127.0.0.1", salvas.getHost());
        assertEquals("foods-servidor", salvas.getNomeServidor());
        // Outro processo de testes pode ter o seu substituto na mesma porta UDP: a porta é a anunciada.
        assertEquals(Long.parseLong(porta), salvas.getPorta());
    }

    @Test
    public void buscarNaRedeComUmServidorPreencheEComNenhumAvisa() {
        gravaServidor("127.0.0.2", "", 1);
        Activity_Conexao tela = abre();

        // The search toast names the server that answered, and the row then shows that name with
        // 127.0.0.1.
        assertEquals("Servidor encontrado: " + ServidorFoods.NOME, buscaNaRede(tela));
        assertEquals(ServidorFoods.NOME + "  (127.0.0.1)", texto(tela, R.id.tv_servidor));
        assertNotEquals("1", texto(tela, R.id.tv_porta));
        tela.findViewById(R.id.btn_salvar).performClick();
        assertEquals(ServidorFoods.NOME, new Configuracoes(ctx).getNomeServidor());
        assertEquals("127.0.0.1", new Configuracoes(ctx).getHost());

        // With this test's server stopped, the search is expected to find no one once no other
        // answer arrives.
        servidor.para();
        Activity_Conexao outra = abre();
        // O substituto de outro processo de testes pode estar na porta 4002: repete até ninguém responder.
        long limite = System.currentTimeMillis() + 120_000;
        // The do-while searches at least once. If the two-minute deadline passes first, the final
        // assert fails with the last toast seen.
        String aviso;
        do {
            aviso = buscaNaRede(outra);
        } while (!aviso.equals(NENHUM) && System.currentTimeMillis() < limite);
        assertEquals(NENHUM, aviso);
    }
}
