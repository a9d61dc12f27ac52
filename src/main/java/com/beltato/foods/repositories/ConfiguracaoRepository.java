/*
 * Loads settings and company data from the API into a shared Configuracoes object and persists it.
 * carregarDados starts two independent asynchronous requests. The company request copies name,
 * CNPJ, address and phone and saves them without reporting back. The settings request is parsed
 * key by key and saved, then starts a background logo prebake before the caller's callback hears
 * success or failure. Both responses write to the same Configuracoes instance and each calls
 * salva(), in whatever order they arrive.
 */
package com.beltato.foods.repositories;

import android.content.Context;

import com.beltato.foods.BasePrinter;
import com.beltato.foods.api.FoodsAPI;
import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.Empresa;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Repositório para operações relacionadas a configurações.
 */
public class ConfiguracaoRepository {

    private final FoodsAPI api;
    private final Configuracoes configuracoes;
    private final Context context;

    public ConfiguracaoRepository(Context context, Configuracoes configuracoes) {
        this.api = new FoodsAPI(configuracoes);
        this.configuracoes = configuracoes;
        // Keeps the application context, so neither the repository nor the logo thread holds on to
        // the caller's context. A null context is allowed and only disables logo prebaking.
        this.context = context != null ? context.getApplicationContext() : null;
    }

    /**
     * Callback para operações assíncronas.
     */
    public interface ConfigCallback {
        void onComplete();
        void onError(String message);
    }

    /**
     * Carrega os dados das configurações e empresa.
     * @param callback Callback chamado quando a operação é concluída
     */
    public void carregarDados(final ConfigCallback callback) {
        // Started first and not awaited: the callback below reports only the settings request, so
        // onComplete does not mean company data has arrived.
        carregarDadosEmpresaSilenciosamente();

        api.obtemConfiguracoes(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // processarConfiguracoes swallows its own exceptions and reports them as false.
                if (response.isSuccessful() && response.body() != null && processarConfiguracoes(response.body())) {
                    callback.onComplete();
                } else {
                    callback.onError("Erro ao obter configurações");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failure; the message may be null and is passed on as is.
                callback.onError(t.getMessage());
            }
        });
    }

    private void carregarDadosEmpresaSilenciosamente() {
        api.obtemEmpresa(new Callback<Empresa>() {
            @Override
            public void onResponse(Call<Empresa> call, Response<Empresa> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Empresa empresa = response.body();
                    // Atualiza as configurações com os dados da empresa
                    configuracoes.setNomeEmpresa(empresa.getNome());
                    configuracoes.setCnpjEmpresa(empresa.getCnpj());
                    configuracoes.setEnderecoEmpresa(empresa.getEndereco());
                    configuracoes.setTelefoneEmpresa(empresa.getTelefone());
                    // Saves at once, since this request finishes independently of the settings
                    // request.
                    configuracoes.salva();
                }
            }

            @Override
            public void onFailure(Call<Empresa> call, Throwable t) {
                // Se falhar a busca da empresa, continua sem os dados
            }
        });
    }

    private boolean processarConfiguracoes(ResponseBody body) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode response = objectMapper.readTree(body.string());

            // Each key is applied only when present, so a missing key keeps whatever value
            // Configuracoes already holds.
            if (response.has("usaMesas"))
                configuracoes.setUsaMesas(response.get("usaMesas").asBoolean());

            if (response.has("percServico"))
                configuracoes.setPercServico((float)response.get("percServico").asDouble());

            // Configurações de faturamento
            if (response.has("permitefaturamento"))
                configuracoes.setPermiteFaturamento(response.get("permitefaturamento").asBoolean());

            if (response.has("permitefaturaremdinheiro"))
                configuracoes.setPermiteFaturarEmDinheiro(response.get("permitefaturaremdinheiro").asBoolean());

            if (response.has("permitefaturaroutros"))
                configuracoes.setPermiteFaturarOutros(response.get("permitefaturaroutros").asBoolean());

            if (response.has("permitedesconto"))
                configuracoes.setPermiteDesconto(response.get("permitedesconto").asBoolean());

            if (response.has("emitenfceapospagamento"))
                configuracoes.setEmiteNfceAposPagamento(response.get("emitenfceapospagamento").asBoolean());

            // Armazena logo do cliente
            JsonNode logoNode = firstExisting(response, "logo_cliente", "logoCliente", "logocliente");
            // Three spellings are tried in order: if both logo_cliente and logoCliente exist,
            // logo_cliente wins. A value that is not text, including JSON null, leaves the stored
            // logo unchanged.
            if (logoNode != null && logoNode.isTextual()) {
                configuracoes.setLogoCliente(logoNode.asText());
            }

            // Saved before the logo thread starts. Any exception above skips the save and returns
            // false, which carregarDados reports as an error.
            configuracoes.salva();

            // Pré-processa o logo em background
            prebakeLogoClienteEmBackground();
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private void prebakeLogoClienteEmBackground() {
        final String logo = configuracoes.getLogoCliente();
        // No thread starts without a context or when the stored logo is null or blank; for
        // example, a logo of "  " is skipped.
        if (context == null || logo == null || logo.trim().isEmpty()) return;

        // The prebake runs on its own thread alongside callback.onComplete, and its outcome is
        // never reported to the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BasePrinter.prebakeLogoCliente(context, logo);
            }
        }).start();
    }

    /**
     * Helper para tentar ler o campo por múltiplas chaves possíveis.
     */
    private JsonNode firstExisting(JsonNode node, String... keys) {
        // Returns the first key present even when its value is JSON null, and returns null when no
        // key matches.
        for (String k : keys) {
            if (node.has(k)) return node.get(k);
        }
        return null;
    }

}
