/*
 * Starts an external reprint app through a view deeplink built from the ATK typed on screen, the
 * chosen receipt copy and the feedback-screen option. The app answers with a deeplink using the
 * scheme in RETURN_SCHEME_REPRINT, which is handled in onNewIntent. Only answers whose host is
 * reprint-response are read. The refusal reason, if any, comes from Activity_Cancel.motivoRecusa
 * and is shown in a toast.
 */
package com.beltato.foods;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Reimprime o comprovante de uma transacao pelo app de reimpressao da Stone
 * (deeplink reprinter-app://reprint).
 */
public class ReprinterActivity extends AppCompatActivity {

    /**
     * Sent as SCHEME_RETURN so the reprint app knows which scheme to call back with its answer.
     */
    private static final String RETURN_SCHEME_REPRINT = "foods-reprint";

    private EditText reprintAtkEditText;
    private Spinner customerTypeSpinner;
    private CompoundButton showFeedbackScreenCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reprinter);

        reprintAtkEditText = findViewById(R.id.reprintAtkEditText);
        customerTypeSpinner = findViewById(R.id.customerTypeSpinner);
        showFeedbackScreenCheckbox = findViewById(R.id.showFeedbackScreenCheckbox);

        // Via do cliente ou do lojista, como o app de reimpressao espera.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"CLIENT", "MERCHANT"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        customerTypeSpinner.setAdapter(adapter);

        findViewById(R.id.reprintWithScreenButton).setOnClickListener(view -> reimprimir());
    }

    private void reimprimir() {
        // Trimmed, so an ATK of only spaces counts as empty and is refused before any app is
        // opened.
        String atk = reprintAtkEditText.getText().toString().trim();
        // O app de reimpressao exige o ATK.
        if (atk.isEmpty()) {
            Toast.makeText(this, "Informe o ATK da transação.", Toast.LENGTH_LONG).show();
            return;
        }

        Uri uri = new Uri.Builder()
                .scheme("reprinter-app")
                .authority("reprint")
                .appendQueryParameter("SHOW_FEEDBACK_SCREEN", String.valueOf(showFeedbackScreenCheckbox.isChecked()))
                .appendQueryParameter("SCHEME_RETURN", RETURN_SCHEME_REPRINT)
                .appendQueryParameter("ATK", atk)
                .appendQueryParameter("TYPE_CUSTOMER", customerTypeSpinner.getSelectedItem().toString())
                .build();

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Opens the reprint app in a task of its own rather than on top of this screen's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // startActivity throws when no installed app handles the URI; this turns that case into a
        // toast instead of a crash.
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível abrir a reimpressão Stone", Toast.LENGTH_LONG).show();
        }
    }

    // O retorno do app de reimpressao chega aqui via deeplink (singleTop).
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this answer instead of the launch intent.
        setIntent(intent);
        Uri data = intent.getData();
        // Any other deeplink that reaches this screen is ignored without a message.
        if (data == null || !"reprint-response".equalsIgnoreCase(data.getHost())) return;

        // A null reason means the reprint was done.
        String motivo = Activity_Cancel.motivoRecusa(data);
        Toast.makeText(this, motivo == null ? "Reimpressão realizada." : "Reimpressão não realizada: " + motivo,
                Toast.LENGTH_LONG).show();
    }
}
