package com.beltato.foods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.beltato.foods.Util.NfceDocumentoHelper;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.database.AppDatabase;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.ResultadoPagamento;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Fecha o resultado do faturamento (activity_faturamento): usado pelo pedido e pelo Faturar da
 * pesquisa de produtos (fichas e venda).
 */
public class FechamentoPagamento {

    private static final String TAG = "FechamentoPagamento";

    // Enquanto a NFC-e estiver "emitindo", o status e consultado no maximo estas vezes.
    private static final int TENTATIVAS_CONSULTA_NFCE = 5;
    private static final long INTERVALO_CONSULTA_NFCE_MS = 2000;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public interface Listener {
        /** O pedido recebeu um pagamento e ainda tem saldo. */
        void onPagamentoRegistrado(Pedido pedido);

        /** O pedido esta pago: impressao e NFC-e ja foram pedidas. */
        void onPedidoFechado(Pedido pedido);
    }

    private final AppCompatActivity activity;
    private final Listener listener;
    private final Configuracoes configuracoes;

    public FechamentoPagamento(AppCompatActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.configuracoes = new Configuracoes(activity);
    }

    /** Trata o retorno do faturamento (resultCode e data de onActivityResult). */
    public void processa(Pedido pedido, int resultCode, Intent data) {
        // Faturamento recusado ou cancelado: nada muda.
        if (resultCode != Activity.RESULT_OK || data == null) return;

        Pedido pedidoPago = (Pedido) data.getSerializableExtra(activity_faturamento.EXTRA_PEDIDO_PAGO);
        if (pedidoPago != null) {
            // Divisao concluida: as parcelas ja foram gravadas e enviadas pelo faturamento. A NFC-e
            // sai com a ultima parcela.
            List<Pagamento> pagamentos = pedidoPago.getPagamentos();
            fecha(pedidoPago, pagamentos.get(pagamentos.size() - 1), false);
            return;
        }

        Pagamento pagamento = (Pagamento) data.getSerializableExtra("pagamento");
        if (pagamento == null) return;

        // Mesmos dados que o faturamento completa nas parcelas da divisao.
        pagamento.setEmpresa(pedido.getEmpresa());
        pagamento.setVenda(pedido.isVenda());
        pedido.adicionaPagamento(pagamento);

        if (!pedido.estaPago()) {
            new Thread(() -> {
                gravaEEnvia(pagamento);
                activity.runOnUiThread(() -> listener.onPagamentoRegistrado(pedido));
            }).start();
            return;
        }
        fecha(pedido, pagamento, true);
    }

    // Pago: o CPF/CNPJ e pedido antes, quando NfceDocumentoHelper manda; vai no pagamento da NFC-e.
    private void fecha(Pedido pedido, Pagamento pagamento, boolean gravar) {
        if (NfceDocumentoHelper.deveSolicitarAntesDaEmissaoAutomatica(
                configuracoes.isEmiteNfceAposPagamento(), pedido, pagamento)) {
            solicitaDocumento(documento -> {
                pagamento.setCpfCnpj(documento);
                concluiPedido(pedido, pagamento, gravar);
            });
        } else {
            concluiPedido(pedido, pagamento, gravar);
        }
    }

    /** Imprime de novo a NFC-e do pedido (consulta o status no servidor). */
    public void imprimeNFCe(Pedido pedido) {
        ProgressDialog progresso = ProgressDialog.show(activity, "Aguarde...", "Consultando NFC-e...");
        new Thread(() -> {
            ResultadoPagamento resultado;
            try {
                resultado = leResultado(FoodsAPI.getInstance().consultarStatusNFCeSync(pedido.getIdPedidoFoods()));
            } catch (Exception e) {
                resultado = erroNFCe(e);
            }
            ResultadoPagamento r = resultado;
            activity.runOnUiThread(() -> {
                progresso.dismiss();
                mostraNFCe(pedido, r);
            });
        }).start();
    }

    // Pedido pago: extrato (ou tickets da ficha) se imprimeAoFechar; grava e envia o pagamento
    // simples; emite a NFC-e se configurado; so entao avisa o listener.
    private void concluiPedido(Pedido pedido, Pagamento pagamento, boolean gravar) {
        if (configuracoes.isImprimeAoFechar() && pedido.imprimeFichasPorItem()) {
            // Tickets da ficha lote a lote, cada lote abaixo do limite de um pedido de impressao.
            for (List<String> lote : StonePrinterDeeplink.montarLotesTicketsFicha(activity, pedido, nomeUsuario())) {
                StonePrinterDeeplink.imprimirLoteBase64(activity, lote);
            }
        } else if (configuracoes.isImprimeAoFechar()) {
            StonePrinterDeeplink.printExtratoAsImage(activity, pedido, nomeUsuario());
        }

        boolean emiteNfce = configuracoes.isEmiteNfceAposPagamento();
        ProgressDialog progresso = emiteNfce
                ? ProgressDialog.show(activity, "Aguarde...", "Emitindo NFC-e...") : null;

        new Thread(() -> {
            if (gravar) {
                gravaEEnvia(pagamento);
            }
            ResultadoPagamento resultado = emiteNfce ? emiteNFCe(pedido, pagamento) : null;
            activity.runOnUiThread(() -> {
                if (progresso != null) {
                    progresso.dismiss();
                    mostraNFCe(pedido, resultado);
                }
                listener.onPedidoFechado(pedido);
            });
        }).start();
    }

    // Grava o pagamento com statusEnvio 0 e o envia com os demais pendentes (SincronizadorPagamento:
    // 1 so apos o servidor aceitar; se falhar, fica pendente para reenvio). Fora da main: Room e a
    // chamada sincrona da API sao bloqueantes.
    private void gravaEEnvia(Pagamento pag) {
        try {
            pag.garantirUuid();
            pag.setStatusEnvio(Pagamento.STATUS_NAO_ENVIADO);
            pag.setId((int) AppDatabase.getInstance(activity.getApplicationContext()).pagamentoDao().insert(pag));
            new SincronizadorPagamento(activity).sincronizar();
        } catch (Exception ex) {
            Log.e(TAG, "Erro ao gravar/enviar pagamento (ficará pendente).", ex);
        }
    }

    // Pede a emissao; enquanto o servidor responder "emitindo", consulta o status algumas vezes.
    private ResultadoPagamento emiteNFCe(Pedido pedido, Pagamento pagamento) {
        try {
            ResultadoPagamento resultado = leResultado(FoodsAPI.getInstance().emitirNFCeSync(pagamento));
            for (int i = 0; i < TENTATIVAS_CONSULTA_NFCE && resultado.isNfceEmitindo(); i++) {
                Thread.sleep(INTERVALO_CONSULTA_NFCE_MS);
                resultado = leResultado(FoodsAPI.getInstance().consultarStatusNFCeSync(pedido.getIdPedidoFoods()));
            }
            return resultado;
        } catch (Exception e) {
            return erroNFCe(e);
        }
    }

    private ResultadoPagamento leResultado(Response<ResponseBody> resp) throws IOException {
        if (!resp.isSuccessful()) {
            throw new IOException("servidor respondeu " + resp.code());
        }
        return MAPPER.readValue(resp.body().string(), ResultadoPagamento.class);
    }

    private ResultadoPagamento erroNFCe(Exception e) {
        Log.e(TAG, "Erro na NFC-e", e);
        ResultadoPagamento resultado = new ResultadoPagamento();
        resultado.setNfceErro(e.getMessage());
        return resultado;
    }

    private void mostraNFCe(Pedido pedido, ResultadoPagamento resultado) {
        if (resultado.isNfceAutorizada()) {
            StonePrinterDeeplink.printNFCe(activity, pedido, resultado);
        } else if (resultado.isNfceEmitindo()) {
            Toast.makeText(activity, "NFC-e ainda em emissão.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "NFC-e não emitida: " + resultado.getNfceErro(), Toast.LENGTH_LONG).show();
        }
    }

    private interface DocumentoCallback { void onDocumento(String documento); }

    // CPF/CNPJ da nota: vazio e aceito; so 11 ou 14 digitos passam; vai so com os digitos.
    private void solicitaDocumento(DocumentoCallback cb) {
        final EditText edt = new EditText(activity);
        edt.setInputType(InputType.TYPE_CLASS_NUMBER);
        edt.setHint("CPF/CNPJ (opcional)");

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(50, 20, 50, 10);
        container.addView(edt);

        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle("CPF/CNPJ na NFC-e")
                .setView(container)
                .setCancelable(false)
                .setPositiveButton("Confirmar", null)
                .create();

        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String documento = edt.getText().toString();
            if (!NfceDocumentoHelper.documentoValidoOuVazio(documento)) {
                edt.setError("Informe um CPF (11 dígitos) ou CNPJ (14 dígitos), ou deixe em branco.");
                return;
            }
            dlg.dismiss();
            cb.onDocumento(NfceDocumentoHelper.somenteDigitos(documento));
        }));
        dlg.show();
    }

    private String nomeUsuario() {
        return activity.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getString("nomeUsuario", "N/A");
    }
}
