/*
 * A settings hub: four cards each open a sub-screen, and a status area sums up the terminal name,
 * host, port, user and praça. onResume rebuilds Configuracoes each time the screen returns to the
 * front, so the status area shows edits saved by the sub-screens. Leaving with back hands the
 * current object to the caller as the result.
 */
package com.beltato.foods;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.beltato.foods.Util.DeviceInfoHeaders;
import com.beltato.foods.models.Configuracoes;

public class Activity_Configuracoes extends AppCompatActivity {

    private Configuracoes configuracoes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__configuracoes);

        configuracoes = new Configuracoes(this);

        LinearLayout cardConexao         = findViewById(R.id.card_conexao);
        LinearLayout cardCredenciais     = findViewById(R.id.card_credenciais);
        LinearLayout cardTerminal        = findViewById(R.id.card_terminal);
        LinearLayout cardFuncionalidades = findViewById(R.id.card_funcionalidades);

        cardConexao.setOnClickListener(v ->
                startActivity(new Intent(this, Activity_Conexao.class)));

        cardCredenciais.setOnClickListener(v ->
                startActivity(new Intent(this, Activity_Credenciais.class)));

        cardTerminal.setOnClickListener(v ->
                startActivity(new Intent(this, Activity_Terminal.class)));

        cardFuncionalidades.setOnClickListener(v ->
                startActivity(new Intent(this, Activity_Funcionalidades.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recarrega as configurações para exibir os valores alterados nas telas filhas
        configuracoes = new Configuracoes(this);
        atualizarStatusBar();
    }

    private void atualizarStatusBar() {
        String host    = tracoSeVazio(configuracoes.getHost());
        String porta   = String.valueOf(configuracoes.getPorta());
        String usuario = tracoSeVazio(configuracoes.getUsuario());
        String praca   = tracoSeVazio(configuracoes.getPraca());
        String terminal = configuracoes.getNomeTerminal();
        if (terminal == null || terminal.trim().isEmpty()) {
            terminal = DeviceInfoHeaders.getDefaultTerminalName();
        }

        TextView tvStatusTitle = findViewById(R.id.tv_status_title);
        TextView tvStatusSub   = findViewById(R.id.tv_status_sub);

        tvStatusTitle.setText("Terminal · " + terminal);
        tvStatusSub.setText(host + " : " + porta + " · " + usuario + " · Praça " + praca);
    }

    /**
     * Treats whitespace-only strings as empty, so "  " also becomes a dash.
     */
    private String tracoSeVazio(String s) {
        return (s != null && !s.trim().isEmpty()) ? s : "—";
    }

    @Override
    public void onBackPressed() {
        // Putting the object into an Intent extra requires Configuracoes to be Serializable or
        // Parcelable. The result must be set before super.onBackPressed(), which finishes the
        // activity.
        setResult(Activity.RESULT_OK, new Intent().putExtra("configuracoes", configuracoes));
        super.onBackPressed();
    }
}
