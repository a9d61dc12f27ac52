/*
 * Settings screen that maps one mode choice plus three switches onto Configuracoes flags. onCreate
 * checks the radio button that matches the stored flags and shows the ficha and venda options only
 * when DeviceUtils.isStoneTerminal returns true. Saving writes all four mode flags together,
 * persists them with salva and closes the screen.
 */
package com.beltato.foods;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.beltato.foods.Util.DeviceUtils;
import com.beltato.foods.models.Configuracoes;

public class Activity_Funcionalidades extends AppCompatActivity {

  private Configuracoes configuracoes;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_funcionalidades);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle("Funcionalidades");
    }

    configuracoes = new Configuracoes(this);

    RadioGroup rgModo = findViewById(R.id.rg_modo);
    RadioButton rbFicha = findViewById(R.id.rb_ficha);
    RadioButton rbVenda = findViewById(R.id.rb_venda);
    SwitchCompat swSolicitarCliente = findViewById(R.id.sw_solicitar_cliente);
    SwitchCompat swImprimir = findViewById(R.id.sw_imprimir);
    SwitchCompat swAbrirLista = findViewById(R.id.sw_abrir_lista);

    boolean deviceStone = DeviceUtils.isStoneTerminal(this);
    rbFicha.setVisibility(deviceStone ? View.VISIBLE : View.GONE);
    rbVenda.setVisibility(deviceStone ? View.VISIBLE : View.GONE);

    // Stored flags are checked in the order ficha, venda, cartão, mesas, with cartão as the
    // fallback. Ficha and venda count only on the detected terminal type, so another device with
    // modoFicha stored shows cartão, and saving there then clears modoFicha.
    if (deviceStone && configuracoes.isModoFicha()) {
      rgModo.check(R.id.rb_ficha);
    } else if (deviceStone && configuracoes.isModoVenda()) {
      rgModo.check(R.id.rb_venda);
    } else if (configuracoes.isModoCartao()) {
      rgModo.check(R.id.rb_cartao);
    } else if (configuracoes.getUsaMesas()) {
      rgModo.check(R.id.rb_mesa);
    } else {
      rgModo.check(R.id.rb_cartao);
    }
    swSolicitarCliente.setChecked(configuracoes.getPedeCliente());
    swImprimir.setChecked(configuracoes.isImprimeAoFechar());
    swAbrirLista.setChecked(configuracoes.isAbrirListaProdutos());

    findViewById(R.id.btn_salvar).setOnClickListener(v -> {
      // Each branch sets all four flags so that only one mode stays active. The cartão branch,
      // which is also used when nothing is checked, sets usaMesas to true as well, while ficha and
      // venda clear it.
      int checkedId = rgModo.getCheckedRadioButtonId();
      if (checkedId == R.id.rb_ficha) {
        configuracoes.setModoFicha(true);
        configuracoes.setModoVenda(false);
        configuracoes.setModoCartao(false);
        configuracoes.setUsaMesas(false);
      } else if (checkedId == R.id.rb_venda) {
        configuracoes.setModoFicha(false);
        configuracoes.setModoVenda(true);
        configuracoes.setModoCartao(false);
        configuracoes.setUsaMesas(false);
      } else if (checkedId == R.id.rb_mesa) {
        configuracoes.setModoFicha(false);
        configuracoes.setModoVenda(false);
        configuracoes.setModoCartao(false);
        configuracoes.setUsaMesas(true);
      } else {
        configuracoes.setModoFicha(false);
        configuracoes.setModoVenda(false);
        configuracoes.setModoCartao(true);
        configuracoes.setUsaMesas(true);
      }
      configuracoes.setPedeCliente(swSolicitarCliente.isChecked());
      configuracoes.setImprimeAoFechar(swImprimir.isChecked());
      configuracoes.setAbrirListaProdutos(swAbrirLista.isChecked());
      // Changes are persisted only by salva; the toast and finish follow it.
      configuracoes.salva();

      Toast.makeText(this, "Funcionalidades salvas!", Toast.LENGTH_SHORT).show();
      finish();
    });
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }
}
