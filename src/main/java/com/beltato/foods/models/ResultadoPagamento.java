/*
 * Holds a payment result read from JSON by Jackson, with each field bound to its snake_case key.
 * Keys the class does not map are skipped. Every String getter turns an absent value into an empty
 * string, so callers can test for emptiness and never for null.
 */
package com.beltato.foods.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Lets the response carry extra keys without making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultadoPagamento {

    @JsonProperty("status")
    private int status;

    @JsonProperty("nfce_autorizada")
    private boolean nfceAutorizada;

    @JsonProperty("nfce_chave")
    private String nfceChave;

    @JsonProperty("nfce_qrcode")
    private String nfceQrcode;

    @JsonProperty("nfce_numero")
    private int nfceNumero;

    @JsonProperty("nfce_serie")
    private int nfceSerie;

    @JsonProperty("nfce_xml")
    private String nfceXml;

    @JsonProperty("nfce_erro")
    private String nfceErro;

    @JsonProperty("nfce_situacao")
    private String nfceSituacao;

    @JsonProperty("nfce_emitindo")
    private boolean nfceEmitindo;

    public ResultadoPagamento() {
    }

    public boolean isNfceAutorizada() {
        return nfceAutorizada;
    }

    public int getNfceNumero() {
        return nfceNumero;
    }

    public int getNfceSerie() {
        return nfceSerie;
    }

    public String getNfceChave() {
        // Returns "" when the key was missing or null. getNfceQrcode, getNfceXml, getNfceErro and
        // getNfceSituacao follow the same rule.
        return nfceChave != null ? nfceChave : "";
    }

    public String getNfceQrcode() {
        return nfceQrcode != null ? nfceQrcode : "";
    }

    public String getNfceXml() {
        return nfceXml != null ? nfceXml : "";
    }

    public String getNfceErro() {
        return nfceErro != null ? nfceErro : "";
    }

    /**
     * Accepts null, but getNfceErro still reports a null value as "".
     */
    public void setNfceErro(String nfceErro) {
        this.nfceErro = nfceErro;
    }

    public boolean isNfceEmitindo() {
        return nfceEmitindo;
    }

    public String getNfceSituacao() {
        return nfceSituacao != null ? nfceSituacao : "";
    }
}
