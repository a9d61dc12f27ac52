/*
 * Drives the fichas screen: a blank ficha number must show a toast and start nothing, a padded
 * number must start product search carrying a Pedido with that number and type "F", and the config
 * menu item must start the settings screen.
 */
package com.beltato.foods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.beltato.foods.models.Pedido;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** O número da ficha abre a pesquisa de produtos com um pedido tipo "F". */
@RunWith(RobolectricTestRunner.class)
public class FichasTest extends Ambiente {

    @Test
    public void fichaEmBrancoRecusadaNumeroAbrePesquisaComPedidoF() {
        Activity_Fichas tela = Robolectric.buildActivity(Activity_Fichas.class).setup().get();
        EditText campo = tela.findViewById(R.id.edtNumeroFicha);

        // Input made only of spaces counts as blank, so the click is refused before any activity
        // is started.
        campo.setText("   ");
        tela.findViewById(R.id.btnAbrirFicha).performClick();
        assertEquals("Informe o numero da ficha.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tela).getNextStartedActivity());

        // The surrounding spaces are trimmed before parsing, so " 25 " becomes ficha number 25.
        campo.setText(" 25 ");
        tela.findViewById(R.id.btnAbrirFicha).performClick();
        Intent aberta = shadowOf(tela).getNextStartedActivity();
        assertEquals(Activity_Pesquisa_Produto.class.getName(), aberta.getComponent().getClassName());
        Pedido pedido = (Pedido) aberta.getSerializableExtra("pedido");
        assertEquals(25, pedido.getNumero());
        assertEquals("F", pedido.getTipo());

        // The earlier getNextStartedActivity call consumed the search intent, so this call reads
        // only what the menu item launched.
        shadowOf(tela).clickMenuItem(R.id.action_config);
        assertEquals(Activity_Configuracoes.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }
}
