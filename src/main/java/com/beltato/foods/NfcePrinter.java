/*
 * Renders an NFC-e consumer invoice receipt as a single bitmap as wide as the printer, then hands
 * it to the inherited print routine. printNFCe is the entry point. createNFCeBitmap reads store
 * settings from Configuracoes and invoice data from ResultadoPagamento through DadosNfceXml.from,
 * then draws each block from top to bottom while moving a running baseline y. The XML helpers
 * return empty strings or zero for absent elements, so missing invoice data falls back to
 * settings, the current time or fixed text. The oversized canvas is cropped at the final y, and
 * any exception while drawing or sending is logged and shown to the user in a toast.
 */
package com.beltato.foods;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.Toast;

import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.ResultadoPagamento;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Gerador da impressão da NFC-e (cupom fiscal eletrônico para consumidor).
 *
 * Renderiza o DANFE como imagem de 384px de largura, incluindo o QR Code,
 * e envia a imagem para a impressora da Stone.
 *
 * Layout segue um DANFE NFC-e padrão: cabeçalho da empresa, data de emissão,
 * tabela de itens, totais, forma de pagamento, mensagens, tributos e QR Code.
 */
public class NfcePrinter extends BasePrinter {

    /**
     * Width and inset come from the BasePrinter constants, so every right-aligned value lines up
     * with the printable dot width.
     */
    private static final int  PAPER_WIDTH = PRINTER_WIDTH_DOTS;
    private static final int  SIDE_MARGIN = X_OFFSET;
    /**
     * Brazilian locale gives amounts a decimal comma: for example, %.2f of 12.5 prints "12,50".
     */
    private static final Locale BR = new Locale("pt", "BR");

    /**
     * Every field starts with a usable default. When the result is null, the XML is empty or
     * parsing fails partway, from() still returns an object, and fields assigned before a failure
     * keep their parsed values.
     */
    private static class DadosNfceXml {
        String cnpj = "";
        String ie = "";
        String im = "";
        String dataEmissaoFormatada = "";
        String protocolo = "";
        String dataProtocoloFormatada = "";
        /**
         * Replaced by the part of the QR payload before '?' when one exists.
         */
        String urlConsulta = "http://www.sefaz.mt.gov.br/nfce/consultanfce";
        String mensagemTributos = "Valor aproximado dos tributos R$ 0,00";
        double frete = 0;
        double outros = 0;
        String destNome = "";
        String destCpfCnpj = "";
        String destEndereco = "";
        String destCidadeUf = "";

        /**
         * Takes the consultation address from the QR payload, then parses the invoice XML once and
         * fills fields by looking up local element names, so namespace prefixes don't matter.
         */
        static DadosNfceXml from(ResultadoPagamento resultado) {
            DadosNfceXml dados = new DadosNfceXml();
            if (resultado == null) return dados;

            String qrcode = safe(resultado.getNfceQrcode());
            int queryStart = qrcode.indexOf('?');
            if (queryStart > 0) dados.urlConsulta = qrcode.substring(0, queryStart);

            String xml = safe(resultado.getNfceXml()).trim();
            if (xml.isEmpty()) return dados;

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Namespace awareness is required for the "*" wildcard lookups in firstElement and
                // text to match elements by local name.
                factory.setNamespaceAware(true);
                // Recusa DOCTYPE para não resolver entidades externas
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (Exception ignored) {
                    // parser sem suporte a esse recurso
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new InputSource(new StringReader(xml)));

                // Each lookup takes the first match anywhere in the document and may be null.
                // text(Element, ...) then yields "", and parseXmlDouble turns that into 0.
                Element emit = firstElement(doc, "emit");
                Element dest = firstElement(doc, "dest");
                Element ICMSTot = firstElement(doc, "ICMSTot");
                Element infProt = firstElement(doc, "infProt");

                dados.cnpj = text(emit, "CNPJ");
                dados.ie = text(emit, "IE");
                // An empty or absent IM element becomes "ISENTO".
                dados.im = firstNonEmpty(text(emit, "IM"), "ISENTO");
                dados.dataEmissaoFormatada = formatXmlDate(text(doc, "dhEmi"));
                dados.protocolo = text(infProt, "nProt");
                dados.dataProtocoloFormatada = formatXmlDate(text(infProt, "dhRecbto"));
                dados.frete = parseXmlDouble(text(ICMSTot, "vFrete"));
                dados.outros = parseXmlDouble(text(ICMSTot, "vOutro"));

                if (dest != null) {
                    dados.destNome = text(dest, "xNome");
                    // CPF wins when both are present. CNPJ is used only when CPF is blank.
                    dados.destCpfCnpj = firstNonEmpty(text(dest, "CPF"), text(dest, "CNPJ"));

                    Element ender = firstElement(dest, "enderDest");
                    if (ender != null) {
                        String logradouro = text(ender, "xLgr");
                        String numero = text(ender, "nro");
                        String bairro = text(ender, "xBairro");
                        String cidade = text(ender, "xMun");
                        String uf = text(ender, "UF");

                        // Non-empty parts are joined by single spaces, and trim drops the leading
                        // space when the street is missing: number "10" and district "CENTRO" give
                        // "10 CENTRO".
                        StringBuilder endereco = new StringBuilder();
                        if (!logradouro.isEmpty()) endereco.append(logradouro);
                        if (!numero.isEmpty()) endereco.append(" ").append(numero);
                        if (!bairro.isEmpty()) endereco.append(" ").append(bairro);
                        dados.destEndereco = endereco.toString().trim().toUpperCase();

                        // City and state join with a hyphen, for example "CUIABA" and "MT" give
                        // "CUIABA-MT".
                        StringBuilder cidadeUf = new StringBuilder();
                        if (!cidade.isEmpty()) cidadeUf.append(cidade);
                        if (!uf.isEmpty()) cidadeUf.append("-").append(uf);
                        dados.destCidadeUf = cidadeUf.toString().trim().toUpperCase();
                    }
                }

                // If the additional-info text already mentions "valor aproximado"
                // (case-insensitive), it is printed as is. Otherwise a message is built from
                // vTotTrib, for example 3.456 gives "Valor aproximado dos tributos R$ 3,46", or R$
                // 0,00 when the total is absent.
                String infCpl = text(doc, "infCpl");
                if (!infCpl.toLowerCase(BR).contains("valor aproximado")) {
                    double vTotTrib = parseXmlDouble(text(ICMSTot, "vTotTrib"));
                    dados.mensagemTributos = String.format(BR, "Valor aproximado dos tributos R$ %.2f", vTotTrib);
                } else {
                    dados.mensagemTributos = infCpl;
                }
            } catch (Exception e) {
                // Malformed XML lands here. Fields set before the exception are kept, and the rest
                // keep their defaults.
                Log.w("NFCE_PRINT", "Nao foi possivel ler dados da NFC-e pelo XML", e);
            }

            return dados;
        }
    }

    /**
     * Tries the namespace wildcard first, then the tag name as written. Returns the first match in
     * document order, or null.
     */
    private static Element firstElement(Document doc, String localName) {
        if (doc == null) return null;
        NodeList list = doc.getElementsByTagNameNS("*", localName);
        if (list == null || list.getLength() == 0) list = doc.getElementsByTagName(localName);
        if (list == null || list.getLength() == 0) return null;
        return (Element) list.item(0);
    }

    /**
     * Same lookup limited to the descendants of parent at any depth. A null parent yields null, so
     * callers can chain lookups on missing sections.
     */
    private static Element firstElement(Element parent, String localName) {
        if (parent == null) return null;
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        if (list == null || list.getLength() == 0) list = parent.getElementsByTagName(localName);
        if (list == null || list.getLength() == 0) return null;
        return (Element) list.item(0);
    }

    /**
     * Trimmed text content of the first match, which includes the text of nested children. Returns
     * "" when the element is absent.
     */
    private static String text(Document doc, String localName) {
        Element el = firstElement(doc, localName);
        return el == null ? "" : safe(el.getTextContent()).trim();
    }

    /**
     * Repeats the two-step lookup inline and returns "" when parent is null or nothing matches, so
     * callers never receive null.
     */
    private static String text(Element parent, String localName) {
        if (parent == null) return "";
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        if (list == null || list.getLength() == 0) list = parent.getElementsByTagName(localName);
        if (list == null || list.getLength() == 0 || list.item(0) == null) return "";
        return safe(list.item(0).getTextContent()).trim();
    }

    /**
     * Accepts either decimal separator: "12,50" becomes 12.5. Empty or non-numeric input throws
     * inside and yields 0.
     */
    private static double parseXmlDouble(String value) {
        try {
            return Double.parseDouble(safe(value).replace(',', '.'));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Tries each pattern in order and reformats the first one that parses as dd/MM/yyyy HH:mm:ss
     * in the device's default time zone. Input that matches none is returned unchanged.
     */
    private static String formatXmlDate(String value) {
        String raw = safe(value).trim();
        if (raw.isEmpty()) return "";
        String normalized = raw;
        // Remove os dois-pontos do fuso (-03:00 -> -0300) para o padrão "Z"
        if (normalized.matches(".*[+-]\\d{2}:\\d{2}$")) {
            normalized = normalized.substring(0, normalized.length() - 3) + normalized.substring(normalized.length() - 2);
        }

        // The last pattern has no zone, so the value is read in the default zone, and any trailing
        // text after the seconds is ignored by parse.
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ss"
        };
        for (String pattern : patterns) {
            try {
                Date date = new SimpleDateFormat(pattern, Locale.US).parse(normalized);
                return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", BR).format(date);
            } catch (ParseException ignored) {
                // tenta o próximo formato
            }
        }
        return raw;
    }

    /**
     * Keeps digits only and masks by length: "12345678901" becomes "123.456.789-01", and
     * "12345678000190" becomes "12.345.678/0001-90". Any other length returns the input as given.
     */
    private static String formatCpfCnpj(String val) {
        String nums = safe(val).replaceAll("\\D", "");
        if (nums.length() == 11)
            return nums.substring(0, 3) + "." + nums.substring(3, 6) + "." + nums.substring(6, 9) + "-" + nums.substring(9);
        if (nums.length() == 14)
            return nums.substring(0, 2) + "." + nums.substring(2, 5) + "." + nums.substring(5, 8) + "/" + nums.substring(8, 12) + "-" + nums.substring(12);
        return val;
    }

    /**
     * Returns the trimmed value when it has visible characters. Otherwise returns the fallback,
     * which is not trimmed.
     */
    private static String firstNonEmpty(String value, String fallback) {
        return safe(value).trim().isEmpty() ? safe(fallback) : safe(value).trim();
    }

    /**
     * The amount ends at the right margin. The label starts where the label, two spaces and the
     * amount together would end at that margin, so the label sits two spaces' width before the
     * amount.
     */
    private static void drawRightTotal(Canvas canvas, Paint paint, String label, double value, int y) {
        String valueText = String.format(BR, "R$ %.2f", value);
        float x = PAPER_WIDTH - paint.measureText(label + "  " + valueText) - SIDE_MARGIN;
        canvas.drawText(label, x, y, paint);
        canvas.drawText(valueText, PAPER_WIDTH - paint.measureText(valueText) - SIDE_MARGIN, y, paint);
    }

    private static void drawDashedLine(Canvas canvas, int y) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStrokeWidth(2);
        p.setStyle(Paint.Style.STROKE);
        // Draws 5 px dashes separated by 5 px gaps, using a fresh Paint so the shared text paint
        // is untouched.
        p.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        canvas.drawLine(SIDE_MARGIN, y, PAPER_WIDTH - SIDE_MARGIN, y, p);
    }

    /**
     * Only codes 1, 2, 3 and 15 have their own labels. Every other code prints as "Outros".
     */
    private static String formaPagamentoLabel(int forma) {
        switch (forma) {
            case 1: return "Dinheiro";
            case 2: return "Cheque";
            case 3: return "Cartao";
            case 15: return "PIX";
            default: return "Outros";
        }
    }

    /**
     * Uses medium error correction, a one-module quiet zone and UTF-8 content. The matrix is
     * copied pixel by pixel into a black-and-white bitmap. Any encoding failure returns null, and
     * the caller then leaves the QR area blank.
     */
    private static Bitmap gerarQrCode(String conteudo, int sizePx) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            BitMatrix matrix = new QRCodeWriter().encode(conteudo, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            int w = matrix.getWidth(), h = matrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the full receipt image first and sends it only if that succeeds. A failure in either
     * step is logged and shown to the user with the exception message.
     */
    public static void printNFCe(Activity activity, Pedido pedido, ResultadoPagamento resultado) {
        try {
            Bitmap bitmap = createNFCeBitmap(activity, pedido, resultado);
            sendToStonePrinter(activity, bitmap, "foods-print-return");
        } catch (Exception ex) {
            Log.e("NFCE_PRINT", "Erro ao imprimir NFC-e", ex);
            Toast.makeText(activity, "Erro na impressao da NFC-e: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws every section onto one tall canvas. y is the text baseline for the next line, and each
     * block advances it by its own line heights.
     */
    private static Bitmap createNFCeBitmap(Activity activity, Pedido pedido, ResultadoPagamento resultado) {
        Configuracoes config = new Configuracoes(activity);
        DadosNfceXml dados = DadosNfceXml.from(resultado);

        int qtdItens = pedido != null && pedido.getItens() != null ? pedido.getItens().size() : 0;
        // The height is a generous estimate, for example 3 items give 2200 + 330 = 2530 px. It is
        // cropped to the used height at the end.
        int bitmapHeight = 2200 + (qtdItens * 110);
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        Typeface mono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        Typeface regular = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        Typeface bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

        int y = 30;

        paint.setTypeface(bold);
        paint.setTextSize(28);
        // The wrapping helper's return value is taken as the next baseline, so wrapped multi-line
        // text pushes everything below it down.
        y = drawTextWrappedCentered(canvas, paint, safe(config.getNomeEmpresa()).toUpperCase(), PAPER_WIDTH, y, 32);

        paint.setTypeface(regular);
        paint.setTextSize(16);
        y = drawTextWrappedCentered(canvas, paint, safe(config.getNomeEmpresa()).toUpperCase(), PAPER_WIDTH, y, 20);

        // A CNPJ from the XML takes precedence over the configured one.
        String cnpjEmpresa = firstNonEmpty(dados.cnpj, config.getCnpjEmpresa());
        String docLinha = "CNPJ:" + safe(cnpjEmpresa)
                        + " IE:" + safe(dados.ie)
                        + " IM:" + firstNonEmpty(dados.im, "ISENTO");
        y = drawTextWrappedCentered(canvas, paint, docLinha, PAPER_WIDTH, y, 20);

        y = drawTextWrappedCentered(canvas, paint, safe(config.getEnderecoEmpresa()).toUpperCase(), PAPER_WIDTH, y, 20);
        if (!safe(config.getTelefoneEmpresa()).isEmpty()) {
            y = drawTextWrappedCentered(canvas, paint, "FONE: " + config.getTelefoneEmpresa(), PAPER_WIDTH, y, 20);
        }

        drawLine(canvas, PAPER_WIDTH, y + 10);
        y += 34;

        paint.setTypeface(regular);
        paint.setTextSize(16);
        // This emission text is reused in the fiscal area and as the fallback date on the protocol
        // line.
        String emissao = firstNonEmpty(dados.dataEmissaoFormatada,
                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", BR).format(new Date()));
        // Prefers IdPedidoEllo when positive, otherwise IdPedidoFoods, or 0 without an order. %06d
        // pads 42 to "000042". A blank terminal name prints as "001".
        long pedidoNum = pedido != null ? (pedido.getIdPedidoEllo() > 0 ? pedido.getIdPedidoEllo() : pedido.getIdPedidoFoods()) : 0;
        String terminal = config.getNomeTerminal();
        if (terminal == null || terminal.trim().isEmpty()) terminal = "001";
        String linhaEmissao = "Emiss\u00e3o: " + emissao;
        String linhaNumero = String.format(BR, "N\u00b0 PEDIDO: %06d  TERMINAL: %s", pedidoNum, terminal.toUpperCase());
        drawCentered(canvas, paint, linhaEmissao, PAPER_WIDTH, y);
        drawCentered(canvas, paint, linhaNumero, PAPER_WIDTH, y + 20);

        drawLine(canvas, PAPER_WIDTH, y + 30);
        y += 54;

        paint.setTypeface(bold);
        paint.setTextSize(20);
        drawCentered(canvas, paint, "DANFE NFC-e - Documento Auxiliar", PAPER_WIDTH, y);
        drawCentered(canvas, paint, "da Nota Fiscal Eletr\u00f4nica para Consumidor Final", PAPER_WIDTH, y + 22);

        paint.setTypeface(bold);
        paint.setTextSize(17);
        drawCentered(canvas, paint, "N\u00e3o permite aproveitamento de cr\u00e9dito de ICMS", PAPER_WIDTH, y + 44);

        drawLine(canvas, PAPER_WIDTH, y + 70);
        y += 90;

        paint.setTypeface(regular);
        paint.setTextSize(18);
        // Column headers: the left text starts at the margin, and "Valor Total" is right-aligned
        // by measuring its width.
        canvas.drawText("Item C\u00f3digo Descri\u00e7\u00e3o", SIDE_MARGIN, y, paint);
        String tituloVal = "Valor Total";
        float tituloWidth = paint.measureText(tituloVal);
        canvas.drawText(tituloVal, PAPER_WIDTH - tituloWidth - SIDE_MARGIN, y, paint);
        drawLine(canvas, PAPER_WIDTH, y + 10);
        y += 30;

        // A monospace font keeps the padded item and product numbers aligned across rows.
        paint.setTypeface(mono);
        paint.setTextSize(15);
        List<ItemPedido> itens = pedido != null ? pedido.getItens() : null;

        if (itens != null) {
            int index = 1;
            // Each item takes two lines, 18 + 22 = 40 px. The first line holds the index padded to
            // three digits, the product id padded to six and the description. The second holds the
            // quantity, the unit price and the right-aligned line total.
            for (ItemPedido item : itens) {
                String num = String.format(BR, "%03d", index);
                String cod = String.format(BR, "%06d", item.getIdProduto());
                String nome = safe(item.getDescricao()).toUpperCase();
                String totalFmt = String.format(BR, "%.2f", item.getTotal());

                canvas.drawText(num + " " + cod + " " + nome, SIDE_MARGIN, y, paint);
                y += 18;

                // For example, quantity 2 at 12.5 prints "    2,00 UN X 12,50".
                String detalhe = String.format(BR, "    %.2f UN X %.2f", item.getQuantidade(), item.getValorUnitario());
                canvas.drawText(detalhe, SIDE_MARGIN, y, paint);
                float w = paint.measureText(totalFmt);
                canvas.drawText(totalFmt, PAPER_WIDTH - w - SIDE_MARGIN, y, paint);
                y += 22;

                index++;
            }
        }

        drawLine(canvas, PAPER_WIDTH, y);
        y += 24;

        paint.setTypeface(regular);
        paint.setTextSize(16);
        canvas.drawText("Qtd. total de itens", SIDE_MARGIN, y, paint);
        String totalProdutosFmt = String.format(BR, "R$ %.2f", pedido != null ? pedido.getTotalProdutos() : 0.0);
        canvas.drawText("Total dos Produtos", PAPER_WIDTH - paint.measureText("Total dos Produtos  " + totalProdutosFmt) - SIDE_MARGIN, y, paint);
        canvas.drawText(totalProdutosFmt, PAPER_WIDTH - paint.measureText(totalProdutosFmt) - SIDE_MARGIN, y, paint);
        y += 20;

        paint.setTypeface(bold);
        // Prints the number of item lines, not the sum of quantities: 3 lines print "003".
        canvas.drawText(String.format(BR, "%03d", qtdItens), 24, y, paint);
        paint.setTypeface(regular);
        drawRightTotal(canvas, paint, "Descontos", pedido != null ? pedido.getTotalDesconto() : 0.0, y);
        y += 20;
        // Freight and other charges come from the XML totals and print R$ 0,00 when absent.
        drawRightTotal(canvas, paint, "Frete", dados.frete, y);
        y += 20;
        drawRightTotal(canvas, paint, "Outros", dados.outros, y);
        y += 30;

        paint.setTypeface(bold);
        paint.setTextSize(20);
        canvas.drawText("VALOR TOTAL", SIDE_MARGIN, y, paint);
        // Computed from the order: products + services + cover − discount, for example 50 + 5 + 10
        // − 3 gives "R$ 62,00".
        String total = String.format(BR, "R$ %.2f", pedido != null
                ? pedido.getTotalProdutos() + pedido.getTotalServicos() + pedido.getTotalCouvert() - pedido.getTotalDesconto()
                : 0.0);
        // The size grows only after the label is drawn, so just the amount prints larger.
        paint.setTextSize(30);
        canvas.drawText(total, PAPER_WIDTH - paint.measureText(total) - SIDE_MARGIN, y, paint);
        y += 30;

        drawLine(canvas, PAPER_WIDTH, y);
        y += 24;

        paint.setTypeface(regular);
        paint.setTextSize(17);
        canvas.drawText("FORMA DE PAGAMENTO", SIDE_MARGIN, y, paint);
        String pagoTit = "VALOR PAGO";
        canvas.drawText(pagoTit, PAPER_WIDTH - paint.measureText(pagoTit) - SIDE_MARGIN, y, paint);
        y += 18;

        List<Pagamento> pags = pedido != null ? pedido.getPagamentos() : null;
        if (pags != null) {
            // One row per payment: the method label on the left and the amount on the right, 22 px
            // apart.
            for (Pagamento pag : pags) {
                String forma = formaPagamentoLabel(pag.getForma());
                String valor = String.format(BR, "R$ %.2f", pag.getValor());
                canvas.drawText(forma, SIDE_MARGIN, y, paint);
                canvas.drawText(valor, PAPER_WIDTH - paint.measureText(valor) - SIDE_MARGIN, y, paint);
                y += 22;
            }
        }

        drawDashedLine(canvas, y + 10);
        y += 40;

        paint.setTypeface(bold);
        paint.setTextSize(13);
        drawCentered(canvas, paint, "\u00c1REA DE MENSAGEM DE INTERESSE DO CONTRIBUINTE", PAPER_WIDTH, y);
        y += 24;

        paint.setTypeface(regular);
        paint.setTextSize(14);
        // Each wrapped block adds 10 px of spacing below the baseline returned by the helper.
        y = drawTextWrappedCentered(canvas, paint, "DOCUMENTO EMITIDO POR ME OU EPP OPTANTE PELO SIMPLES NACIONAL N\u00c3O GERA DIREITO A CR\u00c9DITO FISCAL DE IPI.", PAPER_WIDTH, y, 18) + 10;
        y = drawTextWrappedCentered(canvas, paint, "PROCON-MT AV. HISTORIADOR RUBENS DE MENDON\u00c7A (AV CPA) FONE 151 CUIABA-MT CEP-78045-100", PAPER_WIDTH, y, 18) + 10;
        y = drawTextWrappedCentered(canvas, paint, dados.mensagemTributos, PAPER_WIDTH, y, 18);

        drawLine(canvas, PAPER_WIDTH, y + 20);
        y += 44;

        paint.setTypeface(bold);
        paint.setTextSize(13);
        drawCentered(canvas, paint, "\u00c1REA DE MENSAGEM FISCAL", PAPER_WIDTH, y);
        y += 20;

        paint.setTypeface(regular);
        paint.setTextSize(15);
        // The number is padded to 9 digits and the series to 3. The line is skipped when there is
        // no payment result.
        if (resultado != null) {
            drawCentered(canvas, paint, String.format(BR, "N\u00famero %09d S\u00e9rie %03d Emiss\u00e3o %s",
                    resultado.getNfceNumero(), resultado.getNfceSerie(), emissao), PAPER_WIDTH, y);
            y += 20;
        }
        drawCentered(canvas, paint, "Consulte pela Chave de Acesso em", PAPER_WIDTH, y);
        y += 18;
        drawCentered(canvas, paint, dados.urlConsulta, PAPER_WIDTH, y);
        y += 22;

        paint.setTypeface(bold);
        drawCentered(canvas, paint, "CHAVE DE ACESSO", PAPER_WIDTH, y);
        y += 20;

        paint.setTypeface(mono);
        paint.setTextSize(14);
        // The access key is printed in monospace on one centered line, or as an empty line without
        // a result.
        drawCentered(canvas, paint, resultado != null ? safe(resultado.getNfceChave()) : "", PAPER_WIDTH, y);
        y += 26;

        drawLine(canvas, PAPER_WIDTH, y);
        y += 24;

        paint.setTextSize(15);
        // Without a CPF/CNPJ, only the name is printed, or the unidentified-consumer label when
        // there is no name. With one, the block prints a heading, the name, the masked document,
        // the address and the city.
        if (dados.destCpfCnpj.isEmpty()) {
            paint.setTypeface(bold);
            drawCentered(canvas, paint, dados.destNome.isEmpty() ? "CONSUMIDOR N\u00c3O IDENTIFICADO" : dados.destNome.toUpperCase(), PAPER_WIDTH, y);
            y += 20;
        } else {
            paint.setTypeface(bold);
            drawCentered(canvas, paint, "CONSUMIDOR", PAPER_WIDTH, y);
            y += 18;
            paint.setTypeface(regular);
            // Skips a name that just repeats the unidentified-consumer label, so it isn't printed
            // under the CONSUMIDOR heading.
            if (!dados.destNome.isEmpty() && !dados.destNome.equalsIgnoreCase("CONSUMIDOR N\u00c3O IDENTIFICADO")) {
                y = drawTextWrappedCentered(canvas, paint, dados.destNome, PAPER_WIDTH, y, 18);
            }
            drawCentered(canvas, paint, "CPF/CNPJ: " + formatCpfCnpj(dados.destCpfCnpj), PAPER_WIDTH, y);
            y += 18;
            if (!dados.destEndereco.isEmpty()) {
                y = drawTextWrappedCentered(canvas, paint, dados.destEndereco, PAPER_WIDTH, y, 18);
            }
            if (!dados.destCidadeUf.isEmpty()) {
                y = drawTextWrappedCentered(canvas, paint, dados.destCidadeUf, PAPER_WIDTH, y, 18);
            }
        }

        paint.setTypeface(regular);
        paint.setTextSize(15);
        drawCentered(canvas, paint, "Consulta via leitor de QR Code", PAPER_WIDTH, y);
        y += 20;

        String qrcodeData = resultado != null ? safe(resultado.getNfceQrcode()) : "";
        if (!qrcodeData.isEmpty()) {
            // The QR code is requested at 320 px and drawn at x = 32, inside the 340 px band
            // reserved below.
            Bitmap qr = gerarQrCode(qrcodeData, 320);
            if (qr != null) {
                canvas.drawBitmap(qr, 32, y, null);
            }
        }
        // Espaço do QR Code é reservado mesmo sem imagem
        y += 340;

        paint.setTypeface(bold);
        paint.setTextSize(13);
        // Missing protocol data prints "-" and falls back to the emission date.
        drawCentered(canvas, paint, "Protocolo de Autoriza\u00e7\u00e3o: " + firstNonEmpty(dados.protocolo, "-") + " " + firstNonEmpty(dados.dataProtocoloFormatada, emissao), PAPER_WIDTH, y);

        y += 30;
        drawLine(canvas, PAPER_WIDTH, y);
        y += 20;

        paint.setTextSize(13);
        // Fixed footer: one text at the left margin and another right-aligned on the same
        // baseline.
        canvas.drawText("www.acme-sistemas.example", SIDE_MARGIN, y, paint);
        String suporte = "ACME Sistemas (00) 5555-0100";
        canvas.drawText(suporte, PAPER_WIDTH - paint.measureText(suporte) - SIDE_MARGIN, y, paint);
        y += 30;

        // Crops to the last baseline reached, capped at the allocated height so createBitmap never
        // reads past the source.
        return Bitmap.createBitmap(bitmap, 0, 0, PAPER_WIDTH, Math.min(y, bitmap.getHeight()));
    }
}
