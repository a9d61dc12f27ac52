/*
 * App settings backed by the private SharedPreferences file "USER_SESSION". The constructor opens
 * it and loads every field, callers change fields through setters, and salva writes them all back
 * with apply. Key names and defaults live in two parallel places, the load code and salva, so a
 * new setting must be added to both under the same key. With no Context the preferences stay null,
 * loading and saving do nothing, and every field keeps its Java default.
 */
package com.beltato.foods.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Configuracoes implements Serializable {
    private static final long serialVersionUID = 1L;
    private String host;
    private String nomeServidor;
    private int porta;
    private String usuario;
    private String senha;
    private String praca;
    private boolean usaMesas;
    private boolean pedeCliente;
    /**
     * Stored under the key "percComissao", not "percServico"; load and save must keep using that
     * key or saved values stop being read.
     */
    private float percServico;
    private String nomeEmpresa;
    private String cnpjEmpresa;
    private String enderecoEmpresa;
    private String telefoneEmpresa;
    private String logoCliente;
    private boolean permiteFaturamento;
    private boolean permiteFaturarEmDinheiro;
    private boolean permiteFaturarOutros;
    private boolean permiteDesconto;
    private boolean emiteNfceAposPagamento;
    private String nomeTerminal;
    private boolean modoFicha;
    private boolean modoVenda;
    private boolean modoCartao;
    private boolean imprimeAoFechar;
    private boolean abrirListaProdutos;
    /**
     * Transient, so it is not part of the serialized form; a deserialized copy has it null, and
     * salva does nothing until initPreferences is called with a Context.
     */
    private transient SharedPreferences preferences;

    /**
     * Reads host and nomeServidor here and the other keys in getPreferencesData. With a null
     * context it returns early, and fields stay at null, 0 or false rather than preference
     * defaults such as port 1032.
     */
    public Configuracoes(Context context) {
        initPreferences(context);
        if (this.preferences == null) {
            return;
        }
        // The default host applies only when the key was never saved.
        this.host = this.preferences.getString("host", "192.168.1.1");
        this.nomeServidor = this.preferences.getString("nomeServidor", "");
        getPreferencesData();
    }

    /**
     * Opens the preferences only once; a second call or a null context leaves the current
     * reference as it is. Being public, it lets a deserialized object reattach storage before
     * salva.
     */
    public void initPreferences(Context context) {
        if (this.preferences == null && context != null) {
            this.preferences = context.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE);
        }
    }

    /**
     * Defaults for keys never saved: port 1032, user "usuario", the four permission flags and
     * imprimeAoFechar true, the mode flags and usaMesas false, strings mostly "". Returns with no
     * change if preferences are missing.
     */
    private void getPreferencesData() {
        if (this.preferences == null) {
            return;
        }
        this.porta = this.preferences.getInt("porta", 1032);
        this.usuario = this.preferences.getString("usuario", "usuario");
        this.senha = this.preferences.getString("senha", "1");
        this.usaMesas = this.preferences.getBoolean("usaMesas", false);
        this.pedeCliente = this.preferences.getBoolean("pedeCliente", false);
        this.praca = this.preferences.getString("praca", "");
        this.percServico = this.preferences.getFloat("percComissao", 0.0f);
        this.nomeEmpresa = this.preferences.getString("nomeEmpresa", "");
        this.cnpjEmpresa = this.preferences.getString("cnpjEmpresa", "");
        this.enderecoEmpresa = this.preferences.getString("enderecoEmpresa", "");
        this.telefoneEmpresa = this.preferences.getString("telefoneEmpresa", "");
        this.logoCliente = this.preferences.getString("logoCliente", "");
        this.permiteFaturamento = this.preferences.getBoolean("permiteFaturamento", true);
        this.permiteFaturarEmDinheiro = this.preferences.getBoolean("permiteFaturarEmDinheiro", true);
        this.permiteFaturarOutros = this.preferences.getBoolean("permiteFaturarOutros", true);
        this.permiteDesconto = this.preferences.getBoolean("permiteDesconto", true);
        this.emiteNfceAposPagamento = this.preferences.getBoolean("emiteNfceAposPagamento", false);
        this.nomeTerminal = this.preferences.getString("nomeTerminal", "");
        this.modoFicha = this.preferences.getBoolean("modoFicha", false);
        this.modoVenda = this.preferences.getBoolean("modoVenda", false);
        this.modoCartao = this.preferences.getBoolean("modoCartao", false);
        this.imprimeAoFechar = this.preferences.getBoolean("imprimeAoFechar", true);
        this.abrirListaProdutos = this.preferences.getBoolean("abrirListaProdutos", false);
    }

    /**
     * Writes each field under the same key it was loaded from. Only nomeServidor is mapped from
     * null to ""; other null strings go straight to putString, which removes the key, so the next
     * load yields its default. apply returns before the data reaches disk.
     */
    public void salva() {
        if (this.preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("host", this.host);
        editor.putString("nomeServidor", this.nomeServidor == null ? "" : nomeServidor);
        editor.putInt("porta", this.porta);
        editor.putString("usuario", this.usuario);
        editor.putString("senha", this.senha);
        editor.putBoolean("usaMesas", this.usaMesas);
        editor.putBoolean("pedeCliente", this.pedeCliente);
        editor.putString("praca", this.praca);
        editor.putFloat("percComissao", this.percServico);
        editor.putString("nomeEmpresa", this.nomeEmpresa);
        editor.putString("cnpjEmpresa", this.cnpjEmpresa);
        editor.putString("enderecoEmpresa", this.enderecoEmpresa);
        editor.putString("telefoneEmpresa", this.telefoneEmpresa);
        editor.putString("logoCliente", this.logoCliente);
        editor.putBoolean("permiteFaturamento", this.permiteFaturamento);
        editor.putBoolean("permiteFaturarEmDinheiro", this.permiteFaturarEmDinheiro);
        editor.putBoolean("permiteFaturarOutros", this.permiteFaturarOutros);
        editor.putBoolean("permiteDesconto", this.permiteDesconto);
        editor.putBoolean("emiteNfceAposPagamento", this.emiteNfceAposPagamento);
        editor.putString("nomeTerminal", this.nomeTerminal);
        editor.putBoolean("modoFicha", this.modoFicha);
        editor.putBoolean("modoVenda", this.modoVenda);
        editor.putBoolean("modoCartao", this.modoCartao);
        editor.putBoolean("imprimeAoFechar", this.imprimeAoFechar);
        editor.putBoolean("abrirListaProdutos", this.abrirListaProdutos);
        editor.apply();
    }

    public String getHost() {
        return host;
    }

    /**
     * Like every setter here, this changes only the in-memory value; nothing persists until salva
     * runs.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public String getNomeServidor() {
        return nomeServidor;
    }

    public void setNomeServidor(String nomeServidor) {
        this.nomeServidor = nomeServidor;
    }

    /**
     * Widens the int port to long, while setPorta takes an int.
     */
    public long getPorta() {
        return porta;
    }

    public void setPorta(int porta) {
        this.porta = porta;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    /**
     * Maps an empty praca to null, so a never-saved praca, loaded as "", reads back as null; null
     * stays null.
     */
    public String getPraca() {
        if (this.praca != null && this.praca.equals("")) {
            return null;
        }
        return this.praca;
    }

    public void setPraca(String praca) {
        this.praca = praca;
    }

    public boolean getUsaMesas() {
        return usaMesas;
    }

    public void setUsaMesas(boolean usaMesas) {
        this.usaMesas = usaMesas;
    }

    public boolean getPedeCliente() {
        return pedeCliente;
    }

    public void setPedeCliente(boolean pedeCliente) {
        this.pedeCliente = pedeCliente;
    }

    public float getPercServico() {
        return percServico;
    }

    public void setPercServico(float percServico) {
        this.percServico = percServico;
    }

    public String getNomeEmpresa() {
        return nomeEmpresa;
    }

    public void setNomeEmpresa(String nomeEmpresa) {
        this.nomeEmpresa = nomeEmpresa;
    }
    public String getCnpjEmpresa() {
        return cnpjEmpresa;
    }

    public void setCnpjEmpresa(String cnpjEmpresa) {
        this.cnpjEmpresa = cnpjEmpresa;
    }

    public String getEnderecoEmpresa() {
        return enderecoEmpresa;
    }

    public void setEnderecoEmpresa(String enderecoEmpresa) {
        this.enderecoEmpresa = enderecoEmpresa;
    }

    public String getTelefoneEmpresa() {
        return telefoneEmpresa;
    }

    public void setTelefoneEmpresa(String telefoneEmpresa) {
        this.telefoneEmpresa = telefoneEmpresa;
    }

    public String getLogoCliente() {
        return logoCliente;
    }

    public void setLogoCliente(String logoCliente) {
        this.logoCliente = logoCliente;
    }

    /**
     * This and the next three permission flags read true when never saved, so a fresh install
     * allows them until they are switched off and saved.
     */
    public boolean isPermiteFaturamento() {
        return permiteFaturamento;
    }

    public void setPermiteFaturamento(boolean permiteFaturamento) {
        this.permiteFaturamento = permiteFaturamento;
    }

    public boolean isPermiteFaturarEmDinheiro() {
        return permiteFaturarEmDinheiro;
    }

    public void setPermiteFaturarEmDinheiro(boolean permiteFaturarEmDinheiro) {
        this.permiteFaturarEmDinheiro = permiteFaturarEmDinheiro;
    }

    public boolean isPermiteFaturarOutros() {
        return permiteFaturarOutros;
    }

    public void setPermiteFaturarOutros(boolean permiteFaturarOutros) {
        this.permiteFaturarOutros = permiteFaturarOutros;
    }

    public boolean isPermiteDesconto() {
        return permiteDesconto;
    }

    public void setPermiteDesconto(boolean permiteDesconto) {
        this.permiteDesconto = permiteDesconto;
    }

    public boolean isEmiteNfceAposPagamento() {
        return emiteNfceAposPagamento;
    }

    public void setEmiteNfceAposPagamento(boolean emiteNfceAposPagamento) {
        this.emiteNfceAposPagamento = emiteNfceAposPagamento;
    }

    public String getNomeTerminal() {
        return nomeTerminal;
    }

    public void setNomeTerminal(String nomeTerminal) {
        this.nomeTerminal = nomeTerminal;
    }

    /**
     * modoFicha, modoVenda and modoCartao are separate flags; nothing here keeps them mutually
     * exclusive.
     */
    public boolean isModoFicha() {
        return modoFicha;
    }

    public void setModoFicha(boolean modoFicha) {
        this.modoFicha = modoFicha;
    }

    public boolean isModoVenda() {
        return modoVenda;
    }

    public void setModoVenda(boolean modoVenda) {
        this.modoVenda = modoVenda;
    }

    public boolean isModoCartao() {
        return modoCartao;
    }

    public void setModoCartao(boolean modoCartao) {
        this.modoCartao = modoCartao;
    }

    /**
     * Reads true when never saved.
     */
    public boolean isImprimeAoFechar() {
        return imprimeAoFechar;
    }

    public void setImprimeAoFechar(boolean imprimeAoFechar) {
        this.imprimeAoFechar = imprimeAoFechar;
    }

    /**
     * Reads false when never saved; persisted only through salva.
     */
    public boolean isAbrirListaProdutos() {
        return abrirListaProdutos;
    }

    public void setAbrirListaProdutos(boolean abrirListaProdutos) {
        this.abrirListaProdutos = abrirListaProdutos;
    }
}
