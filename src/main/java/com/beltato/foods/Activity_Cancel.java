package com.beltato.foods;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beltato.foods.Util.DivisaoConta;

import java.math.BigDecimal;

/**
 * Cancela uma cobranca pelo app de cancelamento da Stone (deeplink cancel-app://cancel).
 */
public class Activity_Cancel extends AppCompatActivity {

    private static final String RETURN_SCHEME_CANCEL = "foods-cancel";

    private EditText editCodStone;
    private EditText editAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel);

        editCodStone = findViewById(R.id.editCodStone);
        editAmount = findViewById(R.id.editAmount);
        findViewById(R.id.button).setOnClickListener(view -> cancelar());
    }

    // ATK ou valor em branco ficam para o app de cancelamento pedir. Valor em reais -> centavos.
    private void cancelar() {
        String atk = editCodStone.getText().toString().trim();
        BigDecimal valor = DivisaoConta.parseValor(editAmount.getText().toString());

        Uri.Builder builder = new Uri.Builder()
                .scheme("cancel-app")
                .authority("cancel")
                .appendQueryParameter("return_scheme", RETURN_SCHEME_CANCEL);
        if (!atk.isEmpty()) {
            builder.appendQueryParameter("atk", atk);
        }
        if (valor != null) {
            builder.appendQueryParameter("amount", String.valueOf(DivisaoConta.paraCentavos(valor)));
        }
        builder.appendQueryParameter("editable_amount", String.valueOf(valor == null));

        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível abrir o cancelamento Stone", Toast.LENGTH_LONG).show();
        }
    }

    // O retorno do app de cancelamento chega aqui via deeplink (singleTop).
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Uri data = intent.getData();
        if (data == null || !"cancel-response".equalsIgnoreCase(data.getHost())) return;

        String motivo = motivoRecusa(data);
        Toast.makeText(this, motivo == null ? "Cancelamento realizado." : "Cancelamento não autorizado: " + motivo,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Le o retorno dos apps Stone como o faturamento le: aprovado (success ou code 0) da null; senao
     * o motivo (reason, message ou o code).
     */
    static String motivoRecusa(Uri data) {
        String success = data.getQueryParameter("success");
        String code = data.getQueryParameter("code");
        if ("true".equalsIgnoreCase(success) || "0".equals(code)) {
            return null;
        }
        String reason = data.getQueryParameter("reason");
        if (reason == null) {
            reason = data.getQueryParameter("message");
        }
        return reason != null ? reason : code;
    }
}
