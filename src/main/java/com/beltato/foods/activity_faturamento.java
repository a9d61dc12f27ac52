package com.beltato.foods;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.beltato.foods.Util.DeviceInfoHeaders;
import com.beltato.foods.Util.DivisaoConta;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.database.PagamentoDao;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import retrofit2.Response;

public class activity_faturamento extends AppCompatActivity {

    /**
     * Result extra keys for the caller: a finished split sets EXTRA_DIVISAO_CONCLUIDA to true and
     * puts the paid order under EXTRA_PEDIDO_PAGO, while a single charge returns its payment under
     * the "pagamento" key instead.
     */
    public static final String EXTRA_DIVISAO_CONCLUIDA = "divisao_concluida";
    public static final String EXTRA_PEDIDO_PAGO = "pedido_pago";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; KEY_PEDIDO is also the intent extra
     * name the order arrives under on first creation.
     */
    private static final String KEY_PEDIDO = "pedido";
    private static final String KEY_MODO_DIVISAO = "modo_divisao";
    private static final String KEY_DIV_POR_PESSOA = "div_por_pessoa";
    private static final String KEY_DIV_QTDE = "div_qtde";
    private static final String KEY_DIV_PARCELAS = "div_parcelas";
    private static final String KEY_VALOR_A_PAGAR = "valor_a_pagar";
    private static final String KEY_TOTAL_INICIAL_DIV = "total_inicial_div";
    private static final String KEY_MODO_POR_PESSOA = "modo_por_pessoa";
    private static final String KEY_PESSOA_PAGA = "div_pessoa_paga";
    private static final String KEY_FORMA_PESSOA = "div_forma_pessoa";
    private static final String KEY_PARTES = "div_partes";

    /**
     * Sent as return_scheme in the payment deep link, so the external app answers with a URI of
     * this scheme, which reaches onNewIntent or, for a new instance, onCreate.
     */
    private static final String RETURN_SCHEME_PAY = "foods-ello-pay";

    /**
     * Codes stored in Pagamento.forma. In the split panel 1 counts as cash, 15 as PIX and any
     * other value as card.
     */
    private static final int FORMA_DINHEIRO = 1;

    /**
     * Given to every approved external payment whose type is not PIX, see
     * tipoStoneParaFormaPagamento.
     */
    private static final int FORMA_CARTAO = 3;
    private static final int FORMA_PIX    = 15;

    /**
     * Codes stored in Pagamento.tipoCartao by tipoStoneParaTipoCartao; debit (0) doubles as the
     * fallback for a missing or unknown type.
     */
    private static final int TIPO_CARTAO_DEBITO  = 0;
    private static final int TIPO_CARTAO_CREDITO = 1;
    private static final int TIPO_CARTAO_VOUCHER = 2;
    private static final int TIPO_PAGAMENTO_PIX  = 3;

    private static final String TAG = "StonePagamento";

    private EditText etValorFaturamento;
    private View btnPagarCredito, btnPagarDebito, btnPagarPix, btnPagarDinheiro, btnOutros;
    private View btnDividir;

    private Pedido pedido;

    private Configuracoes configuracoes;

    /**
     * Amount of the next charge. In simple mode it follows the text field; in split modes it is
     * overwritten with the chosen part right before iniciarPagamento. extraiPagamento records this
     * same value when the approval returns, so it must not change while the external app is open;
     * it is saved across recreation for that reason.
     */
    private BigDecimal valorAPagar;

    /**
     * modoDivisao alone selects the by-value panel, both flags true select the per-person list,
     * and both false mean the simple screen.
     */
    private boolean modoDivisao = false;
    /**
     * Choice from the quantity dialog; passed to sugestaoValor along with qtdePessoas to pick the
     * suggested part.
     */
    private boolean divisaoPorPessoa = true;
    private int qtdePessoas = 1;
    /**
     * Balance captured when the split started. It is the amount divided among people and shown as
     * the total, and it stays fixed while the live balance shrinks. It is null outside a split.
     */
    private BigDecimal totalInicialDivisao;
    /**
     * Number of parts registered in the current split. Back navigation leaves the split freely
     * only while it is 0, and removing a cash row decrements it.
     */
    private int parcelasNaSessao = 0;

    private View containerSimples, containerDivisao, containerPorPessoa;

    private TextView txtFalta, txtTotalDinheiro, txtTotalCartao, txtTotalPix;

    private LinearLayout llLancamentosDivisao;
    private View lblLancamentosDivisao;
    private View btnMaisDinheiro, btnMaisCartao, btnMaisPix;

    private boolean modoPorPessoa = false;
    private TextView txtPpTotal, txtPpProgresso;
    private ProgressBar pbPorPessoa;
    private LinearLayout llPessoas;
    private View btnCancelarPorPessoa;
    /**
     * Parallel arrays with one entry per person: share, paid flag and the label of the form used.
     * They are created together in prepararPartesPorPessoa and restored together, so their lengths
     * match.
     */
    private BigDecimal[] partesPorPessoa;
    private boolean[] pessoaPaga;
    private String[] formaPessoa;
    /**
     * Person whose external charge is in flight, or -1. verificarImpressaoEFinalizar marks that
     * person paid only when an approval comes back.
     */
    private int pendingPessoaIndex = -1;

    private static final String KEY_PENDING_PESSOA = "div_pending_pessoa";

    // identificadores (UUIDs) dos pagamentos lançados na sessão e ainda não enviados ao backend.
    private final HashSet<String> pendentesUuids = new HashSet<>();

    /**
     * The uuid set is saved as a string array under this key, because a Bundle has no HashSet
     * entry.
     */
    private static final String KEY_PENDENTES_UUID = "div_pendentes_uuid";

    /**
     * Guard against a second action while one is in progress. It is set when a charge starts and
     * cleared on refusal, on an invalid value, on a failed launch and after a part is registered,
     * so a double tap cannot launch two charges.
     */
    private boolean clicado = false;

    /**
     * True while this class writes into etValorFaturamento, so the TextWatcher ignores its own
     * setText calls instead of reparsing and recursing.
     */
    private boolean isUpdating = false;

    /**
     * Brazilian real format, e.g. 1234.5 is shown as R$ 1.234,50; the TextWatcher strips exactly
     * this symbol, the dot separators and spaces back out.
     */
    private final NumberFormat currencyFormat =
            NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    /**
     * A single thread, so database writes and backend posts run off the main thread one at a time,
     * in the order they were submitted.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    // Valores monetários: delegados aos helpers de DivisaoConta.
    private BigDecimal normalizarValorMonetario(double valor) { return DivisaoConta.normalizar(valor); }

    /**
     * Money limits in this class are checked by comparing paraCentavos results as longs, so both
     * sides are reduced to whole cents the same way before the comparison.
     */
    private BigDecimal normalizarValorMonetario(BigDecimal valor) { return DivisaoConta.normalizar(valor); }

    private long paraCentavos(BigDecimal valor) { return DivisaoConta.paraCentavos(valor); }

    /**
     * Returns true only to the first caller until clicado is cleared again; each payment button
     * calls it before doing anything.
     */
    private boolean tentarIniciarAcao() {
        if (clicado) {
            return false;
        }

        clicado = true;
        return true;
    }

    private String formatarMoeda(double valor) {
        return currencyFormat.format(valor);
    }

    /**
     * Converts through double, so the text reflects the double nearest to the BigDecimal amount.
     */
    private String formatarMoeda(BigDecimal valor) {
        return currencyFormat.format(valor.doubleValue());
    }

    /**
     * initViews runs before the state is read because later steps touch the views. The order is
     * loaded from the saved state or the intent, then the amount is set, the listeners are wired,
     * and finally either the incoming reply is handled or the restored mode is redrawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faturamento);

        configuracoes = new Configuracoes(this);

        initViews();

        // A recreation restores the whole split in progress, including the shares, paid flags,
        // pending person and unsent uuids, so a reply that arrives after recreation still finds
        // the person it belongs to.
        if (savedInstanceState != null) {
            pedido = (Pedido) savedInstanceState.getSerializable(KEY_PEDIDO);
            modoDivisao = savedInstanceState.getBoolean(KEY_MODO_DIVISAO, false);
            divisaoPorPessoa = savedInstanceState.getBoolean(KEY_DIV_POR_PESSOA, true);
            qtdePessoas = savedInstanceState.getInt(KEY_DIV_QTDE, 1);
            parcelasNaSessao = savedInstanceState.getInt(KEY_DIV_PARCELAS, 0);

            String valorStr = savedInstanceState.getString(KEY_VALOR_A_PAGAR);
            // Amounts are saved as plain strings, so rebuilding them with new BigDecimal keeps the
            // exact value.
            if (valorStr != null) valorAPagar = new BigDecimal(valorStr);

            String totalStr = savedInstanceState.getString(KEY_TOTAL_INICIAL_DIV);
            if (totalStr != null) totalInicialDivisao = new BigDecimal(totalStr);

            // Recuperar estado do modo "Dividir por Pessoa"
            modoPorPessoa = savedInstanceState.getBoolean(KEY_MODO_POR_PESSOA, false);
            pendingPessoaIndex = savedInstanceState.getInt(KEY_PENDING_PESSOA, -1);
            pessoaPaga = savedInstanceState.getBooleanArray(KEY_PESSOA_PAGA);
            formaPessoa = savedInstanceState.getStringArray(KEY_FORMA_PESSOA);

            // Shares come back as strings and are rebuilt element by element, in the same order
            // they were saved.
            String[] partesStr = savedInstanceState.getStringArray(KEY_PARTES);
            if (partesStr != null) {
                partesPorPessoa = new BigDecimal[partesStr.length];
                for (int i = 0; i < partesStr.length; i++) partesPorPessoa[i] = new BigDecimal(partesStr[i]);
            }

            // recupera os uuids das parcelas ainda não enviadas.
            String[] uuids = savedInstanceState.getStringArray(KEY_PENDENTES_UUID);
            if (uuids != null) {
                pendentesUuids.clear();
                for (String u : uuids) {
                    pendentesUuids.add(u);
                }
            }
        } else {
            // Receber pedido via Serializable
            pedido = (Pedido) getIntent().getSerializableExtra(KEY_PEDIDO);
        }

        // Without an order nothing can be charged, so the screen closes without setting a result.
        if (pedido == null) {
            Toast.makeText(getApplicationContext(), "Erro: Dados do pedido não encontrados.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Only computed when nothing was restored, so an amount in the middle of an external
        // charge survives. A negative net total is clamped to zero, which isValorValido then
        // rejects.
        if (valorAPagar == null) {
            valorAPagar = normalizarValorMonetario(pedido.getTotalLiquido());
            if (valorAPagar.compareTo(BigDecimal.ZERO) < 0) valorAPagar = BigDecimal.ZERO;
        }

        // Listeners are wired only after pedido is known, because configurarBotaoDividir reads it.
        setupPaymentButtons();
        setupDivisaoButtons();
        configurarBotaoDividir();

        aplicarRestricoesFaturamento();

        // A return already handled before a recreation is in the saved state, not handled again.
        Uri data = getIntent().getData();
        if (data != null && savedInstanceState == null) {
            tratarRetornoStone(data);
        } else {
            // Without a new reply, the restored mode is redrawn from the restored arrays; passing
            // false skips the quantity dialog.
            if (modoDivisao) {
                if (modoPorPessoa) {
                    entrarModoPorPessoa(false);
                } else {
                    entrarModoDivisao(false);
                }
            } else {
                atualizarValorTotal();
            }
        }
    }

    /**
     * Hides the cash and other buttons when the settings forbid them. The per-person form dialog
     * applies the cash rule again on its own in mostrarDialogFormaPagamento.
     */
    private void aplicarRestricoesFaturamento() {
        if (!configuracoes.isPermiteFaturarEmDinheiro()) {
            btnPagarDinheiro.setVisibility(View.GONE);
            btnMaisDinheiro.setVisibility(View.GONE);
        }

        if (!configuracoes.isPermiteFaturarOutros()) {
            btnOutros.setVisibility(View.GONE);
        }
    }

// ----- Estado da tela (baseado em onSaveInstanceState) -----
@Override
protected void onSaveInstanceState(Bundle outState) {
    // Writes everything onCreate reads back. The BigDecimal amounts are stored with toPlainString,
    // so values such as 1E+1 are not written in exponent form.
    super.onSaveInstanceState(outState);
    outState.putSerializable(KEY_PEDIDO, pedido);
    outState.putBoolean(KEY_MODO_DIVISAO, modoDivisao);
    outState.putBoolean(KEY_DIV_POR_PESSOA, divisaoPorPessoa);
    outState.putInt(KEY_DIV_QTDE, qtdePessoas);
    outState.putInt(KEY_DIV_PARCELAS, parcelasNaSessao);

    if (valorAPagar != null) outState.putString(KEY_VALOR_A_PAGAR, valorAPagar.toPlainString());
    if (totalInicialDivisao != null) outState.putString(KEY_TOTAL_INICIAL_DIV, totalInicialDivisao.toPlainString());

    outState.putBoolean(KEY_MODO_POR_PESSOA, modoPorPessoa);
    outState.putInt(KEY_PENDING_PESSOA, pendingPessoaIndex);

    if (pessoaPaga != null) outState.putBooleanArray(KEY_PESSOA_PAGA, pessoaPaga);
    if (formaPessoa != null) outState.putStringArray(KEY_FORMA_PESSOA, formaPessoa);

    // Each share is converted to a string at the same index, keeping it aligned with pessoaPaga
    // and formaPessoa.
    if (partesPorPessoa != null) {
        String[] arr = new String[partesPorPessoa.length];
        for (int i = 0; i < partesPorPessoa.length; i++) arr[i] = partesPorPessoa[i].toPlainString();
        outState.putStringArray(KEY_PARTES, arr);
    }

    // persiste os uuids das parcelas pendentes (sobrevive a rotação).
    outState.putStringArray(KEY_PENDENTES_UUID, pendentesUuids.toArray(new String[0]));
}

    // O retorno do Stone Pay chega aqui via deeplink.
    @Override
    protected void onNewIntent(Intent intent) {
        // A reply from the external app reaching an already running instance lands here. It is
        // handled against the in-memory split state, with no restore involved.
        super.onNewIntent(intent);
        // Replacing the intent makes getIntent return the reply. If the activity is recreated
        // later, onCreate sees this data but skips it because saved state exists.
        setIntent(intent);
        Uri data = intent.getData();
        if (data == null) return;
        tratarRetornoStone(data);
    }

    // ----- Saída bloqueada quando houver divisão em andamento -----
    @Override
    public void onBackPressed() {
        // Example: on a ficha order with one card part registered and a balance left, back is
        // blocked with a message. In a split with no parts it returns to the simple screen.
        // Otherwise the default back behaviour finishes without setting a result.
        if (modoDivisao) {
            if (pedido.isFicha() && parcelasNaSessao > 0 && !pedido.estaPago()) {
                Toast.makeText(this, msgBloqueioSaida(), Toast.LENGTH_LONG).show();
                return;
            }
            if (parcelasNaSessao == 0) {
                sairModoDivisao();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Any non-cash part, or per-person mode, means the split can only be finished, so the message
     * shows the remaining balance. With only cash parts the user is told to remove them instead.
     */
    private String msgBloqueioSaida() {
        boolean temCartaoOuPix = false;
        if (pedido.getPagamentos() != null) {
            for (Pagamento p : pedido.getPagamentos()) {
                if (p.getForma() != FORMA_DINHEIRO) { temCartaoOuPix = true; break; }
            }
        }
        if (modoPorPessoa || temCartaoOuPix) {
            return "Conclua o pagamento da divisão antes de sair (FALTA " + formatarMoeda(saldoAtual()) + ").";
        }
        return "Remova os pagamentos para sair.";
    }

    // ----- Limpeza de recursos -----
    @Override
    protected void onDestroy() {
        // shutdown refuses new tasks but lets queued ones finish, so sends queued by
        // finalizarDivisao just before finish still run.
        dbExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Dispatches on the URI host; a reply with any host other than the two handled ones is ignored
     * and changes nothing.
     */
    private void tratarRetornoStone(Uri data) {
        Log.i(TAG, "Retorno Deeplink: " + data);

        String host = data.getHost();

        if ("cancel-response".equalsIgnoreCase(host)) {
            tratarRetornoCancelamentoStone(data);
            return;
        }

        if (!"pay-response".equalsIgnoreCase(host)) {
            return;
        }

        tratarRetornoPagamentoStone(data);
    }

    /**
     * A refused cancellation keeps the screen in its current mode through pagamentoNegado; an
     * accepted one closes it with RESULT_CANCELED.
     */
    private void tratarRetornoCancelamentoStone(Uri data) {
        String success = data.getQueryParameter("success");
        String code = data.getQueryParameter("code");

        // It counts as a failure only when success is not "true" and code is not "0". The message
        // takes the reason parameter, then message, then the raw code, whichever is present first.
        if (!"true".equalsIgnoreCase(success) && !"0".equals(code)) {
            String reason = data.getQueryParameter("reason");

            if (reason == null) {
                reason = data.getQueryParameter("message");
            }

            if (reason == null) {
                reason = code;
            }

            pagamentoNegado("Cancelamento não autorizado: " + reason);
            return;
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * A refused reply goes through pagamentoNegado; an approved one is turned into a Pagamento and
     * handled like a cash payment from this point on.
     */
    private void tratarRetornoPagamentoStone(Uri data) {
        if (!stoneAprovado(data)) {
            String reason = data.getQueryParameter("reason");

            if (reason == null) {
                reason = data.getQueryParameter("message");
            }

            pagamentoNegado("Pagamento não autorizado: " + reason);
            return;
        }

        verificarImpressaoEFinalizar(extraiPagamento(data));
    }

    /**
     * Approved when either test passes: success=true in any letter case, or code exactly "0". For
     * example, success=false&code=0 still counts as approved.
     */
    private boolean stoneAprovado(Uri data) {
        String success = data.getQueryParameter("success");
        String code = data.getQueryParameter("code");

        return "true".equalsIgnoreCase(success) || "0".equals(code);
    }

    /**
     * In a split the screen stays open: the guard and pending person are cleared so the same part
     * can be tried again, and the current panel is redrawn. Outside a split the screen closes with
     * RESULT_CANCELED.
     */
    private void pagamentoNegado(String mensagem) {
        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();

        if (modoDivisao) {
            clicado = false;
            // The person keeps their unpaid flag. Their formaPessoa label may already be set, but
            // renderPessoas only shows it once the paid flag is true.
            pendingPessoaIndex = -1;

            if (modoPorPessoa) {
                entrarModoPorPessoa(false);
            } else {
                entrarModoDivisao(false);
            }

            return;
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Looks up every view used later. Several methods dereference these fields without checks, so
     * this must run before any of them.
     */
    private void initViews() {
        etValorFaturamento = findViewById(R.id.etValorFaturamento);
        btnPagarCredito = findViewById(R.id.btnPagarCredito);
        btnPagarDebito = findViewById(R.id.btnPagarDebito);
        btnPagarPix = findViewById(R.id.btnPagarPix);
        btnPagarDinheiro = findViewById(R.id.btnDinheiro);
        btnOutros = findViewById(R.id.btnOutros);

        btnDividir = findViewById(R.id.btnDividir);
        containerSimples = findViewById(R.id.containerSimples);
        containerDivisao = findViewById(R.id.containerDivisao);
        txtFalta = findViewById(R.id.txtFalta);
        txtTotalDinheiro = findViewById(R.id.txtTotalDinheiro);
        txtTotalCartao = findViewById(R.id.txtTotalCartao);
        txtTotalPix = findViewById(R.id.txtTotalPix);
        llLancamentosDivisao = findViewById(R.id.llLancamentosDivisao);
        lblLancamentosDivisao = findViewById(R.id.lblLancamentosDivisao);
        btnMaisDinheiro = findViewById(R.id.btnMaisDinheiro);
        btnMaisCartao = findViewById(R.id.btnMaisCartao);
        btnMaisPix = findViewById(R.id.btnMaisPix);

        containerPorPessoa = findViewById(R.id.containerPorPessoa);
        txtPpTotal = findViewById(R.id.txtPpTotal);
        txtPpProgresso = findViewById(R.id.txtPpProgresso);
        pbPorPessoa = findViewById(R.id.pbPorPessoa);
        llPessoas = findViewById(R.id.llPessoas);
        btnCancelarPorPessoa = findViewById(R.id.btnCancelarPorPessoa);
        // Cancel goes through onBackPressed, so it follows the same exit rules as the system back
        // button.
        btnCancelarPorPessoa.setOnClickListener(v -> onBackPressed());

        etValorFaturamento.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // setText below fires this watcher again; the flag makes that nested call return
                // at once.
                if (isUpdating) return;
                isUpdating = true;
                // Keeps only the digits, so the field behaves like a cash register. Example: after
                // typing 4 into "R$ 1,23" the text is "R$ 1,234", which becomes 1234 and then
                // 12.34, shown as R$ 12,34. Deleting from R$ 1,23 gives 12, which becomes 0.12.
                String digitos = s.toString().replaceAll("[R$\\.\\s\\u00A0]", "").replace(",", "");
                try {
                    // The digits are read as whole cents and the point moves two places left.
                    BigDecimal parsed = BigDecimal.valueOf(Long.parseLong(digitos)).movePointLeft(2);
                    valorAPagar = normalizarValorMonetario(parsed);
                    String formatted = formatarMoeda(valorAPagar);
                    etValorFaturamento.setText(formatted);
                    // The cursor goes to the end, so the next digit is appended after the
                    // reformatted text.
                    etValorFaturamento.setSelection(formatted.length());
                } catch (NumberFormatException e) {
                    // Empty text, or digits too long for a long, gives zero. The text is not
                    // reformatted in that case.
                    valorAPagar = BigDecimal.ZERO;
                }
                isUpdating = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Writes the amount with the watcher muted, so the value is not reparsed from its own
     * formatted text.
     */
    private void atualizarValorTotal() {
        isUpdating = true;
        etValorFaturamento.setText(formatarMoeda(valorAPagar));
        isUpdating = false;
    }

    /**
     * The value must be above zero and no larger than the order's net total. For example, with a
     * total of 50.00, 50.01 is rejected as 5001 cents against 5000. The split dialog checks
     * against the remaining balance separately.
     */
    private boolean isValorValido() {
        if (valorAPagar.compareTo(BigDecimal.ZERO) <= 0) {
            Toast.makeText(this, "O valor deve ser maior que zero.", Toast.LENGTH_SHORT).show();
            return false;
        }
        BigDecimal total = normalizarValorMonetario(pedido.getTotalLiquido());
        if (paraCentavos(valorAPagar) > paraCentavos(total)) {
            Toast.makeText(this, "O valor não pode ser superior ao total do pedido.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Each button passes through tentarIniciarAcao first, so only one charge can start. The code
     * that refuses a charge clears the guard again.
     */
    private void setupPaymentButtons() {
        btnPagarCredito.setOnClickListener(v -> {
            if (!tentarIniciarAcao()) return;
            iniciarPagamento("CREDIT");
        });
        btnPagarDebito.setOnClickListener(v -> {
            if (!tentarIniciarAcao()) return;
            iniciarPagamento("DEBIT");
        });
        btnPagarPix.setOnClickListener(v -> {
            if (!tentarIniciarAcao()) return;
            iniciarPagamento("PIX");
        });
        btnPagarDinheiro.setOnClickListener(v -> {
            if (!tentarIniciarAcao()) return;
            pagamentoEmDinheiro();
        });
        btnOutros.setOnClickListener(v -> {
            if (!tentarIniciarAcao()) return;
            iniciarPagamento("OUTROS");
        });
    }

    // Diálogo de forma de pagamento unificado (mesmo visual do seletor por pessoa).
    // callback recebe (payKey, nome): "CREDIT"|"DEBIT"|"DINHEIRO"|"PIX" e rótulo.
    private interface FormaCallback { void onForma(String payKey, String nome); }

    /**
     * Builds a custom dialog with card, debit, cash and PIX options and passes the chosen one to
     * cb.
     */
    private void mostrarDialogFormaPagamento(String subtitulo, boolean incluirDinheiroPix, FormaCallback cb) {
        View v = getLayoutInflater().inflate(R.layout.dialog_forma_pagamento, null);
        ((TextView) v.findViewById(R.id.txtFormaSub)).setText(subtitulo);

        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();
        // A transparent window background lets the inflated layout's own background be the visible
        // shape.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View linhaDinheiroPix = v.findViewById(R.id.rowFormaDinheiroPix);
        View btnDinheiro = v.findViewById(R.id.btnFormaDinheiro);
        // false hides the whole cash/PIX row, leaving card choices only. true keeps the row but
        // still hides cash when the settings forbid it.
        if (incluirDinheiroPix) {
            if (!configuracoes.isPermiteFaturarEmDinheiro()) {
                btnDinheiro.setVisibility(View.GONE);
            }
        } else {
            linhaDinheiroPix.setVisibility(View.GONE);
        }

        // Each option dismisses before calling back, so the dialog is gone before a payment app or
        // another dialog opens. Closing does nothing else; callers set clicado inside their
        // callbacks.
        v.findViewById(R.id.btnFormaCredito).setOnClickListener(x -> { dlg.dismiss(); cb.onForma("CREDIT", "Crédito"); });
        v.findViewById(R.id.btnFormaDebito).setOnClickListener(x -> { dlg.dismiss(); cb.onForma("DEBIT", "Débito"); });
        btnDinheiro.setOnClickListener(x -> { dlg.dismiss(); cb.onForma("DINHEIRO", "Dinheiro"); });
        v.findViewById(R.id.btnFormaPix).setOnClickListener(x -> { dlg.dismiss(); cb.onForma("PIX", "PIX"); });
        v.findViewById(R.id.btnFormaFechar).setOnClickListener(x -> dlg.dismiss());
        dlg.show();
    }

    private void configurarBotaoDividir() {
        // The button is visible whenever an order is loaded and always opens the quantity dialog.
        btnDividir.setVisibility(pedido != null ? View.VISIBLE : View.GONE);
        btnDividir.setOnClickListener(v -> mostrarDialogQuantidade());
    }

    private void setupDivisaoButtons() {
        // A cash part in the by-value panel is registered directly with no external app. The guard
        // is set only after a value is confirmed, so cancelling the value dialog leaves the
        // buttons usable.
        btnMaisDinheiro.setOnClickListener(v -> {
            if (clicado) return;
            solicitarValorParcela("Dinheiro", valor -> {
                clicado = true;
                Pagamento pag = montarPagamentoBase();
                pag.setValor(valor.doubleValue());
                pag.setForma(FORMA_DINHEIRO);
                pag.setData(agoraFormatado());
                registrarPagamentoDivisao(pag, false);
            });
        });

        // For card, the value is asked first and then the credit or debit choice; the guard is set
        // only when a type is chosen.
        btnMaisCartao.setOnClickListener(v -> {
            if (clicado) return;
            solicitarValorParcela("Cartão", valor -> escolherTipoCartaoEPagar(valor));
        });

        // PIX starts the external charge for the confirmed value right away.
        btnMaisPix.setOnClickListener(v -> {
            if (clicado) return;
            solicitarValorParcela("PIX", valor -> {
                clicado = true;
                valorAPagar = valor;
                iniciarPagamento("PIX");
            });
        });
    }

    /**
     * Asks for the split type and the head count. Confirming captures the current balance as the
     * split total and starts the chosen mode from zero parts.
     */
    private void mostrarDialogQuantidade() {
        View v = getLayoutInflater().inflate(R.layout.dialog_quantidade_pessoas, null);
        RadioButton rbPorPessoa = v.findViewById(R.id.rbPorPessoa);
        RadioButton rbPorValor = v.findViewById(R.id.rbPorValor);
        EditText edtQtde = v.findViewById(R.id.edtQtdePessoas);
        Button btnMenos = v.findViewById(R.id.btnMenosPessoas);
        Button btnMais = v.findViewById(R.id.btnMaisPessoas);
        LinearLayout llStepper = v.findViewById(R.id.llStepperPessoas);

        // Starts from the order's occupant count, with a minimum of 1.
        edtQtde.setText(String.valueOf((int) Math.max(1L, pedido.getQtdeOcupantes())));

        // Minus never goes below 1; plus has no upper bound. An unreadable field counts as 1
        // through lerQtde.
        btnMenos.setOnClickListener(x -> edtQtde.setText(String.valueOf(Math.max(1, lerQtde(edtQtde) - 1))));
        btnMais.setOnClickListener(x -> edtQtde.setText(String.valueOf(lerQtde(edtQtde) + 1)));

        // Checking the by-value option dims and disables the stepper.
        rbPorValor.setOnCheckedChangeListener((b, checked) -> habilitarStepper(llStepper, !checked));

        new AlertDialog.Builder(this)
                .setView(v)
                .setPositiveButton("Confirmar", (d, w) -> {
                    // Per-person mode always rebuilds its shares here, so an earlier split's
                    // shares are never reused.
                    divisaoPorPessoa = rbPorPessoa.isChecked();
                    qtdePessoas = Math.max(1, lerQtde(edtQtde));
                    totalInicialDivisao = saldoAtual();
                    parcelasNaSessao = 0;
                    if (divisaoPorPessoa) {
                        prepararPartesPorPessoa();
                        entrarModoPorPessoa(false);
                    } else {
                        entrarModoDivisao(false);
                    }
                })
                .setNegativeButton("Fechar", null)
                .show();
    }

    /**
     * Disabling each child turns off the buttons and the text field together; the alpha shows that
     * they are inactive.
     */
    private void habilitarStepper(LinearLayout stepper, boolean enable) {
        stepper.setAlpha(enable ? 1f : 0.4f);
        for (int i = 0; i < stepper.getChildCount(); i++) {
            stepper.getChildAt(i).setEnabled(enable);
        }
    }

    /**
     * Any unreadable text, including empty text, counts as 1. Callers still clamp the result to at
     * least 1.
     */
    private int lerQtde(EditText edt) {
        try {
            return Integer.parseInt(edt.getText().toString().trim());
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * With false it shows the by-value panel and keeps an existing split total, which is how a
     * restored split resumes without recapturing the smaller live balance.
     */
    private void entrarModoDivisao(boolean perguntarQuantidade) {
        if (perguntarQuantidade) {
            mostrarDialogQuantidade();
            return;
        }

        modoDivisao = true;
        modoPorPessoa = false;
        clicado = false;
        if (totalInicialDivisao == null) {
            totalInicialDivisao = saldoAtual();
        }

        containerSimples.setVisibility(View.GONE);
        containerPorPessoa.setVisibility(View.GONE);
        containerDivisao.setVisibility(View.VISIBLE);
        atualizarPainelDivisao();
    }

    /**
     * Resets the split flags and the total, and fills the charge field with the remaining balance
     * so a simple charge can settle it.
     */
    private void sairModoDivisao() {
        modoDivisao = false;
        modoPorPessoa = false;
        clicado = false;
        totalInicialDivisao = null;

        containerDivisao.setVisibility(View.GONE);
        containerPorPessoa.setVisibility(View.GONE);
        containerSimples.setVisibility(View.VISIBLE);

        valorAPagar = saldoAtual();
        atualizarValorTotal();
    }

    /**
     * The order's balance with negative values clamped away, so the panels and limits never show a
     * negative amount.
     */
    private BigDecimal saldoAtual() {
        return DivisaoConta.saldoNaoNegativo(BigDecimal.valueOf(pedido.getSaldo()));
    }

    /**
     * The suggestion depends on the live balance, the split total, the mode and the head count; it
     * only prefills the value dialog.
     */
    private BigDecimal sugestaoValor() {
        return DivisaoConta.sugestaoValor(BigDecimal.valueOf(pedido.getSaldo()),
                totalInicialDivisao, divisaoPorPessoa, qtdePessoas);
    }

    /**
     * Rebuilds the part list and per-form totals from the order's payments each time, so the panel
     * always matches the order after an add or a removal.
     */
    private void atualizarPainelDivisao() {
        BigDecimal saldo = saldoAtual();
        txtFalta.setText("FALTA: " + formatarMoeda(saldo));

        llLancamentosDivisao.removeAllViews();
        double totalDin = 0, totalCar = 0, totalPix = 0;

        if (pedido.getPagamentos() != null) {
            for (Pagamento p : pedido.getPagamentos()) {
                // A payment with no value counts as 0, both in the totals and in its row.
                double v = p.getValor() != null ? p.getValor() : 0d;
                String categoria;
                // Only codes 1 and 15 have their own totals; every other code adds to the card
                // total.
                switch (p.getForma()) {
                    case FORMA_DINHEIRO:
                        totalDin += v;
                        categoria = "Dinheiro";
                        break;
                    case FORMA_PIX:
                        totalPix += v;
                        categoria = "PIX";
                        break;
                    default:
                        totalCar += v;
                        categoria = "Cartão";
                        break;
                }
                adicionarLinhaPagamento(p, categoria, v);
            }
        }

        txtTotalDinheiro.setText(formatarMoeda(totalDin));
        txtTotalCartao.setText(formatarMoeda(totalCar));
        txtTotalPix.setText(formatarMoeda(totalPix));

        // Cabeçalho "Lançamentos" só aparece quando há linhas.
        lblLancamentosDivisao.setVisibility(llLancamentosDivisao.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    // Uma parcela registrada: cartão/pix fixos (capturados na Stone) ou dinheiro removível.
    private void adicionarLinhaPagamento(Pagamento pag, String categoria, double valor) {
        // Inflated with the list as parent but not attached, so the row gets the list's layout
        // params; it is added at the end.
        View row = getLayoutInflater().inflate(R.layout.item_pagamento_divisao, llLancamentosDivisao, false);
        TextView txtPgIcone = row.findViewById(R.id.icPgAcao);
        TextView txtPgForma = row.findViewById(R.id.txtPgForma);
        TextView txtPgSub   = row.findViewById(R.id.txtPgSub);
        TextView txtPgValor = row.findViewById(R.id.txtPgValor);

        txtPgForma.setText(categoria);
        txtPgValor.setText(formatarMoeda(valor));

        // Cash rows get a remove action; other rows are locked because those parts were already
        // captured by the external app.
        if (pag.getForma() == FORMA_DINHEIRO) {
            // parcela de DINHEIRO: botão de remover (única forma removível pela UI).
            txtPgIcone.setText("✕");
            txtPgIcone.setTextColor(ContextCompat.getColor(this, R.color.red));
            txtPgSub.setText("toque em ✕ para remover");
            // The listener keeps this exact Pagamento, and removal works on that object.
            txtPgIcone.setOnClickListener(v -> removerPagamentoDinheiro(pag));
        } else {
            // cartão/PIX: capturados na Stone, não podem ser removidos aqui.
            // Cadeado fixo e clique inativo.
            txtPgIcone.setText("🔒");
            txtPgIcone.setTextColor(ContextCompat.getColor(this, R.color.text_light));
            txtPgIcone.setClickable(false);
            txtPgSub.setText("capturado na Stone");
        }

        llLancamentosDivisao.addView(row);
    }

    /**
     * Removing the uuid first means the part will not be posted when the split ends. The part
     * count never goes below zero, and the panel is rebuilt from the order.
     */
    private void removerPagamentoDinheiro(Pagamento pag) {
        if (pag.getForma() != FORMA_DINHEIRO) return;
        pendentesUuids.remove(pag.getUuid());
        if (pedido.getPagamentos() != null) pedido.getPagamentos().remove(pag);
        if (parcelasNaSessao > 0) parcelasNaSessao--;
        atualizarPainelDivisao();
    }

    // Diálogo para digitar o valor da parcela. Seleciona e pré-preenche a sugestão de valor.
    // O Confirmar é tratado no OnShowListener para validar sem fechar quando o valor é
    // inválido/excede o restante.
    private void solicitarValorParcela(String formaLabel, ValorCallback cb) {
        // Number input with decimals allowed.
        final EditText edt = new EditText(this);
        edt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edt.setHint("Valor");
        // Prefilled with the suggestion in pt-BR format with two decimals and a comma, e.g. 12.5
        // becomes "12,50". Select-all-on-focus lets typing replace it.
        edt.setText(String.format(new Locale("pt", "BR"), "%.2f", sugestaoValor().doubleValue()));
        edt.setSelectAllOnFocus(true);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(50, 20, 50, 10);
        container.addView(edt);

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(formaLabel + " - FALTA " + formatarMoeda(saldoAtual()))
                .setView(container)
                .setPositiveButton("Confirmar", null)
                .setNegativeButton("Cancelar", null)
                .create();

        // Replacing the positive button's listener after show keeps the dialog open when
        // validation fails.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            BigDecimal valor = parseValor(edt.getText().toString());
            if (valor == null || valor.compareTo(BigDecimal.ZERO) <= 0) {
                edt.setError("Informe um valor válido.");
                return;
            }
            // Example: with FALTA R$ 30,00, typing 45,00 compares 4500 cents with 3000, shows the
            // error and keeps the dialog open.
            if (paraCentavos(valor) > paraCentavos(saldoAtual())) {
                edt.setError("Maior que o restante (FALTA " + formatarMoeda(saldoAtual()) + ").");
                return;
            }
            dlg.dismiss();
            cb.onValor(valor);
        }));
        dlg.show();
    }

    /**
     * Parsing is delegated to DivisaoConta. A null result, like a non-positive value, is rejected
     * by the value dialog.
     */
    private BigDecimal parseValor(String s) {
        return DivisaoConta.parseValor(s);
    }

    private interface ValorCallback { void onValor(BigDecimal v); }

    // Cartão do painel fixo: pergunta Crédito/Débito após confirmar o valor.
    private void escolherTipoCartaoEPagar(BigDecimal valor) {
        // Only card choices are offered. The chosen value becomes valorAPagar just before
        // launching, so the approval records that value.
        mostrarDialogFormaPagamento("Cartão · " + formatarMoeda(valor), false, (payKey, nome) -> {
            clicado = true;
            valorAPagar = valor;
            iniciarPagamento(payKey);
        });
    }

    /**
     * Splits the split total, or the live balance if there is none, into n shares, and resets the
     * paid flags, the labels and the pending person for a fresh round.
     */
    private void prepararPartesPorPessoa() {
        int n = Math.max(1, qtdePessoas);
        BigDecimal total = (totalInicialDivisao != null) ? totalInicialDivisao : saldoAtual();
        partesPorPessoa = DivisaoConta.dividirIgual(total, n);
        pessoaPaga = new boolean[n];
        formaPessoa = new String[n];
        pendingPessoaIndex = -1;
    }

    /**
     * With false it shows the per-person list. Shares are built only when missing, so restored
     * shares and paid flags survive a recreation.
     */
    private void entrarModoPorPessoa(boolean perguntar) {
        if (perguntar) {
            mostrarDialogQuantidade();
            return;
        }
        modoDivisao = true;
        modoPorPessoa = true;
        clicado = false;
        if (totalInicialDivisao == null) {
            totalInicialDivisao = saldoAtual();
        }
        if (partesPorPessoa == null) {
            prepararPartesPorPessoa();
        }

        containerSimples.setVisibility(View.GONE);
        containerDivisao.setVisibility(View.GONE);
        containerPorPessoa.setVisibility(View.VISIBLE);
        renderPessoas();
    }

    /**
     * Redraws one row per share. Paid rows show a check and the form label; unpaid rows get a
     * receive button bound to their index.
     */
    private void renderPessoas() {
        if (partesPorPessoa == null) return;
        BigDecimal total = (totalInicialDivisao != null) ? totalInicialDivisao : saldoAtual();
        txtPpTotal.setText("Total de " + formatarMoeda(total));

        llPessoas.removeAllViews();
        for (int i = 0; i < partesPorPessoa.length; i++) {
            View row = getLayoutInflater().inflate(R.layout.item_divisao_pessoa, llPessoas, false);
            TextView txtPessoaNum   = row.findViewById(R.id.txtPessoaNum);
            TextView txtPessoaLabel = row.findViewById(R.id.txtPessoaLabel);
            TextView txtPessoaValor = row.findViewById(R.id.txtPessoaValor);
            TextView txtPessoaPago  = row.findViewById(R.id.txtPessoaPago);
            TextView btnReceberPessoa     = row.findViewById(R.id.btnReceberPessoa);
            TextView txtPessoaCheck = row.findViewById(R.id.txtPessoaCheck);

            txtPessoaLabel.setText("Pessoa " + (i + 1) + " de " + partesPorPessoa.length);
            txtPessoaValor.setText(formatarMoeda(partesPorPessoa[i]));

            if (pessoaPaga != null && pessoaPaga[i]) {
                txtPessoaNum.setText("✓");
                btnReceberPessoa.setVisibility(View.GONE);
                txtPessoaCheck.setVisibility(View.VISIBLE);
                txtPessoaPago.setVisibility(View.VISIBLE);
                String f = (formaPessoa != null && formaPessoa[i] != null) ? formaPessoa[i] : "";
                txtPessoaPago.setText(f.isEmpty() ? "Recebido" : "Recebido · " + f);
            } else {
                // número da pessoa + botão "Receber" dedicado.
                txtPessoaNum.setText(String.valueOf(i + 1));
                btnReceberPessoa.setVisibility(View.VISIBLE);
                txtPessoaCheck.setVisibility(View.GONE);
                txtPessoaPago.setVisibility(View.GONE);
                // The index is copied into a final local so each row's click handler keeps its own
                // person.
                final int idx = i;
                btnReceberPessoa.setOnClickListener(v -> iniciarRecebimentoPessoa(idx));
            }
            llPessoas.addView(row);
        }

        // Progress is the sum of paid shares against the fixed total. Example: with a total of
        // 100.00 and two of three 33.33 shares paid, 66.66 received gives 67 percent and Falta R$
        // 33,34.
        double recebido = recebidoPorPessoa();
        double totalD = total.doubleValue();
        double falta = Math.max(0, totalD - recebido);
        txtPpProgresso.setText("Recebido " + formatarMoeda(recebido) + " · Falta " + formatarMoeda(falta));
        pbPorPessoa.setProgress(totalD > 0 ? (int) Math.round((recebido / totalD) * 100) : 0);
    }

    /**
     * Adds only the shares flagged paid. Without arrays it returns 0.
     */
    private double recebidoPorPessoa() {
        double r = 0;
        if (partesPorPessoa == null || pessoaPaga == null) return r;
        for (int i = 0; i < partesPorPessoa.length; i++) {
            if (pessoaPaga[i]) r += partesPorPessoa[i].doubleValue();
        }
        return r;
    }

    /**
     * Ignored while another charge is in flight, for an index out of range, or for a person
     * already paid.
     */
    private void iniciarRecebimentoPessoa(int idx) {
        if (clicado || pessoaPaga == null || idx < 0 || idx >= pessoaPaga.length || pessoaPaga[idx]) return;
        mostrarDialogFormaPagamento("Pessoa " + (idx + 1) + " · " + formatarMoeda(partesPorPessoa[idx]), true, (payKey, nome) -> {
            // Cash is settled locally at once; any other choice goes to the external app.
            if ("DINHEIRO".equals(payKey)) {
                pagarPessoaDinheiro(idx);
            } else {
                pagarPessoaStone(idx, payKey, nome);
            }
        });
    }

    /**
     * A cash share is marked paid immediately and saved only as a pending uuid, to be posted when
     * the split completes.
     */
    private void pagarPessoaDinheiro(int idx) {
        clicado = true;
        Pagamento pag = montarPagamentoBase();
        pag.setValor(partesPorPessoa[idx].doubleValue());
        pag.setForma(FORMA_DINHEIRO);
        pag.setData(agoraFormatado());
        pessoaPaga[idx] = true;
        if (formaPessoa != null) formaPessoa[idx] = "Dinheiro";
        registrarPagamentoDivisao(pag, false);
    }

    /**
     * The label is stored now, but the paid flag waits for approval in
     * verificarImpressaoEFinalizar through pendingPessoaIndex.
     */
    private void pagarPessoaStone(int idx, String payKey, String nome) {
        clicado = true;
        pendingPessoaIndex = idx;
        if (formaPessoa != null) formaPessoa[idx] = nome;
        valorAPagar = partesPorPessoa[idx];
        iniciarPagamento(payKey);
    }

    /**
     * Copies the order identifiers and the terminal name into a new payment; callers then fill in
     * value, form and date.
     */
    private Pagamento montarPagamentoBase() {
        Pagamento pag = new Pagamento();
        pag.setIdPedidoEllo(pedido.getIdPedidoEllo());
        pag.setIdPedidoFoods(pedido.getIdPedidoFoods());
        pag.setIdregistro(pedido.getIdregistro());
        pag.setEmpresa(pedido.getEmpresa());
        pag.setTerminal(nomeTerminal());
        return pag;
    }

    /**
     * Uses the configured terminal name unless it is null or blank, otherwise the device default.
     */
    private String nomeTerminal() {
        String t = configuracoes.getNomeTerminal();
        return (t != null && !t.trim().isEmpty()) ? t : DeviceInfoHeaders.getDefaultTerminalName();
    }

    // Registra o pagamento. enviarAgora=true → grava e envia já ao backend (cartão/pix, retorno Stone).
    // enviarAgora=false → guarda o uuid para envio no fim da divisão (dinheiro).
    private void registrarPagamentoDivisao(Pagamento pag, boolean enviarAgora) {
        // These fields are overwritten from the order, so parts built from a deep-link reply carry
        // them too.
        pag.setEmpresa(pedido.getEmpresa());
        pag.setIdregistro(pedido.getIdregistro());
        pag.setVenda(pedido.isVenda());
        if (pag.getTerminal() == null || pag.getTerminal().trim().isEmpty()) {
            pag.setTerminal(nomeTerminal());
        }
        // The part is added to the order and counted before the paid check below, so the last part
        // can complete the split.
        pedido.adicionaPagamento(pag);
        parcelasNaSessao++;

        if (enviarAgora) {
            persistirEEnviar(pag);
        } else {
            // The uuid is fixed now, so a later removal and the final send can both match this
            // part.
            pag.garantirUuid();
            pendentesUuids.add(pag.getUuid());
        }

        // The guard is cleared before the paid check, so the next part can start once the panel is
        // redrawn.
        clicado = false;
        if (pedido.estaPago()) {
            finalizarDivisao();
        } else {
            containerSimples.setVisibility(View.GONE);
            if (modoPorPessoa) {
                containerDivisao.setVisibility(View.GONE);
                containerPorPessoa.setVisibility(View.VISIBLE);
                renderPessoas();
            } else {
                containerPorPessoa.setVisibility(View.GONE);
                containerDivisao.setVisibility(View.VISIBLE);
                atualizarPainelDivisao();
            }
        }
    }

    // Persiste a parcela com statusEnvio=0 e só marca 1 após resposta de sucesso do backend. Se o
    // envio falhar, a parcela fica com statusEnvio=0, pendente para reenvio. Roda em background
    // (dbExecutor): Room e a chamada síncrona da API são bloqueantes e não podem rodar na main.
    private void persistirEEnviar(Pagamento pag) {
        // Runs on dbExecutor, because the database calls and the synchronous backend call block.
        dbExecutor.execute(() -> {
            try {
                PagamentoDao dao = AppDatabase.getInstance(getApplicationContext()).pagamentoDao();
                pag.garantirUuid();
                pag.setStatusEnvio(Pagamento.STATUS_NAO_ENVIADO);
                // A payment without an id is inserted and keeps the generated id; one that already
                // has an id is updated instead.
                if (pag.getId() <= 0) {
                    pag.setId((int) dao.insert(pag));
                } else {
                    dao.update(pag);
                }

                // A synchronous Retrofit call is acceptable here because this code runs on the
                // worker thread.
                Response<?> resp = FoodsAPI.getInstance().enviarPagamentoSync(pag);
                if (resp.isSuccessful()) {
                    // Status 1 is written only after a successful response. A failed response or
                    // an exception leaves the part stored as not sent.
                    pag.setStatusEnvio(1);
                    dao.update(pag);
                } else {
                    Log.e(TAG, "Falha ao enviar parcela da divisão. Código: " + resp.code()
                            + ". Ficará pendente para reenvio automático.");
                }
            } catch (Exception ex) {
                Log.e(TAG, "Erro ao gravar/enviar parcela da divisão (ficará pendente).", ex);
            }
        });
    }

    // Ao concluir o pagamento total da divisão: envia ao backend as parcelas pendentes e
    // devolve o pedido pago.
    private void finalizarDivisao() {
        // Pending sends are queued before finish, and the executor's shutdown in onDestroy still
        // lets them run.
        enviarPagamentosPendentes();
        Intent it = new Intent();
        it.putExtra(EXTRA_PEDIDO_PAGO, pedido);
        it.putExtra(EXTRA_DIVISAO_CONCLUIDA, true);
        setResult(RESULT_OK, it);
        finish();
    }

    // Envia ao backend as parcelas cujo uuid ficou pendente e já estão no pedido.
    private void enviarPagamentosPendentes() {
        // Only parts still in the order whose uuid is pending are posted; removed cash parts are
        // no longer in either place.
        if (pendentesUuids.isEmpty() || pedido.getPagamentos() == null) return;
        for (Pagamento p : pedido.getPagamentos()) {
            if (p.getUuid() != null && pendentesUuids.contains(p.getUuid())) {
                persistirEEnviar(p); // marca statusEnvio=1 se o backend confirmar
            }
        }
        // The set is cleared after queuing, so a second call cannot queue the same parts again.
        pendentesUuids.clear();
    }

    private String agoraFormatado() {
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("pt", "BR")).format(new Date());
    }

    // ----- Pagamento (simples) -----
    private void pagamentoEmDinheiro() {
        // An invalid value releases the guard so the user can correct it and try again.
        if (!isValorValido()) {
            clicado = false;
            return;
        }

        Pagamento pag = new Pagamento();
        pag.setIdPedidoEllo(pedido.getIdPedidoEllo());
        pag.setIdPedidoFoods(pedido.getIdPedidoFoods());
        pag.setIdregistro(pedido.getIdregistro());
        pag.setValor(valorAPagar.doubleValue());
        pag.setForma(FORMA_DINHEIRO);
        pag.setData(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("pt", "BR")).format(new Date()));
        pag.setTerminal(nomeTerminal());

        verificarImpressaoEFinalizar(pag);
    }

    /**
     * Common end point for an approved external reply and for a simple cash charge. In a split the
     * part is registered and posted at once; otherwise the payment is returned to the caller.
     */
    private void verificarImpressaoEFinalizar(Pagamento pag) {
        if (modoDivisao) {
            // Bounds are checked because the index may come from a restored state.
            if (modoPorPessoa && pessoaPaga != null && pendingPessoaIndex >= 0 && pendingPessoaIndex < pessoaPaga.length) {
                pessoaPaga[pendingPessoaIndex] = true;
                pendingPessoaIndex = -1;
            }
            registrarPagamentoDivisao(pag, true);
            return;
        }

        // Only cash prints a receipt here, using the session user name or "N/A".
        if (pag.getForma() == FORMA_DINHEIRO) {
            SharedPreferences sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE);
            String nomeUsuario = sharedPref.getString("nomeUsuario", "N/A");
            StonePrinterDeeplink.printPaymentReceipt(this, pedido, pag, nomeUsuario);
        }

        enviarResultado(pag);
    }

    /**
     * A uuid is assigned before the payment leaves this screen as the result.
     */
    private void enviarResultado(Pagamento pagamento) {
        pagamento.garantirUuid();
        Intent it = new Intent();
        it.putExtra("pagamento", pagamento);
        setResult(RESULT_OK, it);
        finish();
    }

    // ----- DeepLink SPA -----
    private void iniciarPagamento(String transactionType) {
        // Validates, converts the amount to cents and opens the external app. Example: 12.34 is
        // sent as amount=1234, and CREDIT adds installment_type=NONE.
        if (!isValorValido()) {
            clicado = false;
            return;
        }

        long valorCentavos = paraCentavos(valorAPagar);

        Uri.Builder b = new Uri.Builder()
                .scheme("payment-app")
                .authority("pay")
                .appendQueryParameter("return_scheme", RETURN_SCHEME_PAY)
                .appendQueryParameter("third_party_theme_enabled", "true")
                .appendQueryParameter("editable_amount", "0")
                .appendQueryParameter("order_id", String.valueOf(pedido.getIdPedidoEllo()))
                .appendQueryParameter("amount", String.valueOf(valorCentavos));

        // OUTROS sends no transaction_type, leaving the choice to the payment app.
        if (transactionType.equals("OUTROS")) {
            // OUTROS: sem transaction_type, a escolha fica no app de pagamento.
        } else if (transactionType.equals("CREDIT")) {
            b.appendQueryParameter("transaction_type", "CREDIT");
            b.appendQueryParameter("installment_type", "NONE");
        } else {
            b.appendQueryParameter("transaction_type", transactionType);
        }

        Intent it = new Intent(Intent.ACTION_VIEW, b.build());
        // The payment app is started as a new task; its reply returns through the return_scheme
        // URI.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(it);
        } catch (Exception e) {
            // If no app can open the link, the guard is cleared and pagamentoNegado runs, which
            // closes the screen outside a split.
            clicado = false;
            pagamentoNegado("Não foi possível abrir o pagamento Stone");
        }
    }

    /**
     * Builds the payment from the reply's query parameters and the order. If parsing throws, the
     * error is logged and the partly filled payment is still returned.
     */
    private Pagamento extraiPagamento(Uri data) {
        Pagamento p = new Pagamento();
        try {
            String type = data.getQueryParameter("type");

            p.setIdPedidoEllo(pedido.getIdPedidoEllo());
            p.setIdPedidoFoods(pedido.getIdPedidoFoods());
            p.setForma(tipoStoneParaFormaPagamento(type));
            p.setIdregistro(pedido.getIdregistro());
            // The value comes from valorAPagar, the amount this screen requested, not from the
            // reply.
            p.setValor(valorAPagar.doubleValue());
            p.setBandeira(data.getQueryParameter("brand"));
            p.setTipoCartao(tipoStoneParaTipoCartao(type));
            p.setNsuHost(data.getQueryParameter("atk"));
            p.setCodAut(data.getQueryParameter("authorization_code"));
            p.setData(data.getQueryParameter("authorization_date_time"));
            String acquirer = data.getQueryParameter("acquirer_name");
            // With no acquirer_name parameter, a fixed default acquirer name is stored.
            p.setRedeAut(acquirer != null ? acquirer : "STONE");
                // A missing or unreadable installment count becomes 1, and anything below 1 is
                // raised to 1.
                p.setParcelas(Math.max(1, parseIntSafe(data.getQueryParameter("installments"), 1)));
            p.setTerminal(nomeTerminal());

        } catch (Exception e) {
            Log.e(TAG, "Falha no parser do pagamento", e);
        }
        return p;
    }

    /**
     * Any parse failure, including null, returns def.
     */
    private int parseIntSafe(String v, int def) { try { return Integer.parseInt(v); } catch (Exception e) { return def; } }

    // Converte o QueryParameter "type" da Stone para tipoCartao da Ello.
    public static int tipoStoneParaTipoCartao(String tipoStone) {
        // Unknown, debit and missing types all map to debit (0).
        if (tipoStone == null) return TIPO_CARTAO_DEBITO;

        // Example: "Crédito" loses its accent, becomes "CREDITO" and maps to credit (1).
        String t = removerAcentos(tipoStone).trim().toUpperCase();

        switch (t) {
            case "CREDITO": return TIPO_CARTAO_CREDITO;
            case "PIX": return TIPO_PAGAMENTO_PIX;
            case "VOUCHER": return TIPO_CARTAO_VOUCHER;
            default: return TIPO_CARTAO_DEBITO;
        }

    }

    /**
     * Only a PIX type, ignoring accents, case and surrounding spaces, gives 15; everything else,
     * null included, gives the card code 3.
     */
    public static int tipoStoneParaFormaPagamento(String tipoStone) {
        if (tipoStone == null) return FORMA_CARTAO;
        String t = removerAcentos(tipoStone).trim().toUpperCase();
        if ("PIX".equals(t)) return FORMA_PIX;
        return FORMA_CARTAO;
    }

    /**
     * NFD splits each accented letter into its base letter plus combining marks, and the regex
     * removes the marks, so "é" becomes "e". null passes through.
     */
    public static String removerAcentos(String texto) {
        if (texto == null) return null;
        String normalized = Normalizer.normalize(texto, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(normalized).replaceAll("");
    }


}
