/*
 * Renders restaurant order documents onto white bitmaps at the printer width and passes them to
 * the inherited Stone sending helpers: an account statement, a cash payment receipt, and one ficha
 * ticket per unit of each item. Each drawing method keeps a running baseline y. It advances y
 * after every line, either by a fixed step or by the value returned from the wrapping helpers,
 * then crops the oversized canvas down to the final y. The public entry points catch exceptions
 * and log them, and the statement and receipt paths also show a toast. Ficha tickets can instead
 * be encoded to base64 and grouped into size-limited batches by montarLotesTicketsFicha, which a
 * caller then sends one batch at a time through imprimirLoteBase64.
 */
package com.beltato.foods;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.Toast;

import com.beltato.foods.models.Configuracoes;
import com.beltato.foods.models.ExtratoItemFormatter;
import com.beltato.foods.models.ItemPedido;
import com.beltato.foods.models.Pagamento;
import com.beltato.foods.models.Pedido;
import com.beltato.foods.models.ResultadoPagamento;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StonePrinterDeeplink extends BasePrinter {

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private StonePrinterDeeplink() {}

    public static void printExtratoAsImage(Activity activity, Pedido pedido, String nomeUsuario) {
        try {
            // The order's own flag chooses the layout: either one ficha bitmap per unit of every
            // item, sent as a list, or a single statement bitmap. A null order takes the statement
            // path, which draws "-" placeholders.
            if (pedido != null && pedido.imprimeFichasPorItem()) {
                List<Bitmap> bitmaps = createFichaReceiptBitmapsByItem(activity, pedido, nomeUsuario);
                sendToStonePrinter(activity, bitmaps, "foods-print-return");
            } else {
                Bitmap bitmap = createReceiptBitmap(activity, pedido, nomeUsuario);
                sendToStonePrinter(activity, bitmap, "foods-print-return");
            }
        } catch (Exception e) {
            Log.e("STONE_PRINT", "Erro ao imprimir extrato", e);
            Toast.makeText(activity, "Erro na impressao: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Batches are filled greedily in ticket order. A ticket starts a new batch when adding its
     * base64 length would push the current batch past LIMITE_BASE64_POR_INTENT. For example, with
     * a limit of 100 and tickets encoding to 60, 50 and 30 characters, the result is [60] and [50,
     * 30], because 60+50 exceeds 100 and 50+30 does not.
     */
    public static List<List<String>> montarLotesTicketsFicha(Activity activity, Pedido pedido, String nomeUsuario) {
        List<Bitmap> bitmaps =
                createFichaReceiptBitmapsByItem(activity, pedido, nomeUsuario);
        List<List<String>> lotes = new ArrayList<>();
        List<String> atual = new ArrayList<>();
        int bytesAtual = 0;
        int base64Total = 0;
        int maiorTicket = 0;
        for (Bitmap ticket : bitmaps) {
            String base64 = bitmapToBase64PngMonocromatico(ticket);
            // Limite de tamanho (base64) de cada lote enviado para impressao
            if (!atual.isEmpty() && bytesAtual + base64.length() > LIMITE_BASE64_POR_INTENT) {
                lotes.add(atual);
                atual = new ArrayList<>();
                bytesAtual = 0;
            }
            atual.add(base64);
            bytesAtual += base64.length();
            base64Total += base64.length();
            maiorTicket = Math.max(maiorTicket, base64.length());
        }
        // This flushes the last partial batch. An order with no items yields an empty list of
        // batches.
        if (!atual.isEmpty()) lotes.add(atual);
        Log.d("FechaPedido", "tickets da ficha (PNG mono): " + bitmaps.size() + " em "
                + lotes.size() + " lote(s), base64Total=" + base64Total
                + ", maiorTicket=" + maiorTicket);
        return lotes;
    }

    /**
     * Uses the same return scheme as the other print paths, with feedback turned off.
     */
    public static boolean imprimirLoteBase64(Activity activity, List<String> lote) {
        return imprimirLoteBase64(activity, lote, "foods-print-return", false);
    }

    /**
     * Returns false only when sending, or the logging that follows it, throws. No exception is
     * rethrown to the caller.
     */
    public static boolean imprimirLoteBase64(Activity activity, List<String> lote,
            String returnScheme, boolean mostrarFeedback) {
        try {
            enviarLoteBase64(activity, lote, returnScheme, mostrarFeedback);
            // The ticket count and total base64 length are computed after sending, for the log
            // line only. A null batch is logged as zero tickets.
            int total = lote != null ? lote.size() : 0;
            int bytes = 0;
            if (lote != null) {
                for (String b : lote) bytes += b.length();
            }
            Log.d("FechaPedido", "lote enviado para impressao (tickets=" + total
                    + ", base64Total=" + bytes + " bytes)");
            return true;
        } catch (Exception e) {
            Log.e("STONE_PRINT", "Erro ao imprimir ticket da ficha", e);
            return false;
        }
    }

    public static void printNFCe(Activity activity, Pedido pedido, ResultadoPagamento rp) {
        NfcePrinter.printNFCe(activity, pedido, rp);
    }

    /** @deprecated usar {@link #printNFCe(Activity, Pedido, ResultadoPagamento)} com o pedido. */
    @Deprecated
    public static void printNFCe(Activity activity, ResultadoPagamento rp) {
        // Forwards a null order, so NfcePrinter receives only the payment result.
        NfcePrinter.printNFCe(activity, null, rp);
    }

    public static void printPaymentReceipt(Activity activity, Pedido pedido, Pagamento pagamento, String nomeUsuario) {
        try {
            Bitmap bitmap = createPaymentReceiptBitmap(activity, pedido, pagamento, nomeUsuario);
            sendToStonePrinter(activity, bitmap, "foods-print-return");
        } catch (Exception e) {
            Log.e("STONE_PRINT", "Erro ao imprimir recibo", e);
            Toast.makeText(activity, "Erro na impressao do recibo: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws on a fixed canvas 1000 pixels high, then crops it to the last baseline plus a 24-pixel
     * margin, capped at the canvas height.
     */
    private static Bitmap createPaymentReceiptBitmap(Activity activity, Pedido pedido, Pagamento pagamento, String nomeUsuario) {
        Configuracoes config = new Configuracoes(activity);
        int width = PRINTER_WIDTH_DOTS;
        int y = 24;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        Typeface regular = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        Bitmap bitmap = Bitmap.createBitmap(width, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        paint.setTypeface(bold);
        paint.setTextSize(22);
        // Each header line is drawn only when its configured value is non-empty. The wrapping
        // helper returns the baseline for the next line, which is why y is reassigned.
        if (!safe(config.getNomeEmpresa()).isEmpty()) {
            y = drawTextWrappedCentered(canvas, paint, config.getNomeEmpresa().toUpperCase(), width, y, 26);
        }
        paint.setTypeface(regular);
        paint.setTextSize(16);
        if (!safe(config.getCnpjEmpresa()).isEmpty()) {
            y = drawTextWrappedCentered(canvas, paint, "CNPJ: " + config.getCnpjEmpresa(), width, y, 20);
        }
        if (!safe(config.getEnderecoEmpresa()).isEmpty()) {
            y = drawTextWrappedCentered(canvas, paint, config.getEnderecoEmpresa(), width, y, 20);
        }
        if (!safe(config.getTelefoneEmpresa()).isEmpty()) {
            y = drawTextWrappedCentered(canvas, paint, "Telefone: " + config.getTelefoneEmpresa(), width, y, 20);
        }

        y += 18;
        paint.setTypeface(bold);
        paint.setTextSize(26);
        // drawCentered does not return a baseline, so y is advanced by hand at the next steps.
        drawCentered(canvas, paint, "RECIBO DE PAGAMENTO", width, y);

        paint.setTypeface(regular);
        paint.setTextSize(20);
        y += 40;

        // Only a type of "M", in any case, prints "Mesa"; every other value prints "Comanda".
        // Calling equalsIgnoreCase on the literal keeps the comparison working even when the type
        // is null.
        String tipoNum = "M".equalsIgnoreCase(safe(pedido.getTipo())) ? "Mesa" : "Comanda";
        canvas.drawText(tipoNum + ": " + pedido.getNumero(), 4, y, paint); y += 26;
        canvas.drawText("Codigo: #" + safe(String.valueOf(pedido.getIdPedidoEllo())), 4, y, paint); y += 26;
        canvas.drawText("Data: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR")).format(new Date()), 4, y, paint); y += 26;
        canvas.drawText("Atendente: " + safe(nomeUsuario), 4, y, paint); y += 38;

        String dash = repeat("-", 32);
        canvas.drawText(dash, 4, y, paint); y += 38;

        paint.setTypeface(bold);
        paint.setTextSize(24);
        canvas.drawText("VALOR RECEBIDO:", 4, y, paint); y += 30;
        paint.setTextSize(32);
        // The pt-BR locale uses a decimal comma, so a value of 12.5 prints as "R$ 12,50".
        String valor = String.format(new Locale("pt", "BR"), "R$ %.2f", pagamento.getValor());
        drawCentered(canvas, paint, valor, width, y); y += 40;

        paint.setTypeface(regular);
        paint.setTextSize(18);
        // The form label is fixed text here; the payment's forma field is not consulted.
        canvas.drawText("Forma: DINHEIRO", 4, y, paint); y += 38;

        canvas.drawText(dash, 4, y, paint); y += 38;
        paint.setTextSize(16);
        drawCentered(canvas, paint, "Obrigado pela preferencia!", width, y); y += 42;

        return Bitmap.createBitmap(bitmap, 0, 0, width, Math.min(y + 24, bitmap.getHeight()));
    }

    private static Bitmap createReceiptBitmap(Activity activity, Pedido pedido, String nomeUsuario) {
        Configuracoes config = new Configuracoes(activity);
        int width = PRINTER_WIDTH_DOTS; int y = 24;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        Typeface regular = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

        // Sums the positive payments under a display label, and LinkedHashMap keeps the labels in
        // first-seen order. Code 1 maps to DINHEIRO, code 3 maps to CARTAO plus its bandeira when
        // one is present, and any other code maps to OUTROS. For example, cash 10, VISA card 20
        // and cash 5 give DINHEIRO 15 and CARTAO VISA 20.
        Map<String, Double> pgtos = new LinkedHashMap<>();
        if (pedido != null && pedido.getPagamentos() != null) {
            for (Pagamento p : pedido.getPagamentos()) {
                if (p.getValor() == null || p.getValor() <= 0) continue;
                String forma;
                switch (p.getForma()) {
                    case 1:
                        forma = "DINHEIRO";
                        break;
                    case 3:
                        forma = (p.getBandeira() == null || p.getBandeira().isEmpty()) ? "CARTAO" : "CARTAO " + p.getBandeira();
                        break;
                    default:
                        forma = "OUTROS";
                        break;
                }
                Double atual = pgtos.get(forma);
                pgtos.put(forma, (atual == null ? 0d : atual) + p.getValor());
            }
        }

        // The canvas height is estimated before drawing. Starting from 40 lines, it adds two lines
        // per item and two lines per detail string of each item.
        List<ItemPedido> itens = ExtratoItemFormatter.prepararItens(pedido != null ? pedido.getItens() : null);
        int linhas = 40 + (itens.size() * 2);
        for (ItemPedido item : itens) linhas += ExtratoItemFormatter.detalhes(item).size() * 2;

        // Each estimated line and each payment label adds 26 pixels to an 846-pixel base. For
        // example, three items with one detail each give 40+6+6=52 lines, or 846+1352=2198 pixels,
        // and two payment labels bring this to 2250. The final crop trims the unused space.
        Bitmap bitmap = Bitmap.createBitmap(width, 846 + (linhas * 26) + (pgtos.size() * 26), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        y = drawLogoCliente(activity, canvas, config.getLogoCliente(), y);
        // A returned baseline that has moved past the starting 24 means something was drawn, so a
        // 26-pixel gap is added after it.
        if (y != 24) y += 26;

        paint.setTypeface(bold);
        paint.setTextSize(24);
        if (!safe(config.getNomeEmpresa()).isEmpty()) {
            y = drawTextWrappedCentered(canvas, paint, config.getNomeEmpresa().toUpperCase(), width, y, 30);
        }
        paint.setTypeface(regular);
        paint.setTextSize(16);
        if (!safe(config.getCnpjEmpresa()).isEmpty())
            y = drawTextWrappedCentered(canvas, paint, "CNPJ: " + config.getCnpjEmpresa(), width, y, 20);
        if (!safe(config.getEnderecoEmpresa()).isEmpty())
            y = drawTextWrappedCentered(canvas, paint, config.getEnderecoEmpresa(), width, y, 20);
        if (!safe(config.getTelefoneEmpresa()).isEmpty())
            y = drawTextWrappedCentered(canvas, paint, "Telefone: " + config.getTelefoneEmpresa(), width, y, 20);

        y += 23;
        paint.setTypeface(bold);
        paint.setTextSize(26);
        drawCentered(canvas, paint, "Extrato da Conta", width, y);

        paint.setTypeface(regular);
        paint.setTextSize(20);
        y += 30;

        String tipoNum = (pedido != null && "M".equalsIgnoreCase(safe(pedido.getTipo()))) ? "Mesa" : "Comanda";
        drawCentered(canvas, paint, tipoNum + " " + (pedido != null ? safe(String.valueOf(pedido.getNumero())) : "-"), width, y); y += 26;
        canvas.drawText("Cliente: " + (pedido != null ? safe(pedido.getCliente()) : "-"), 4, y, paint); y += 26;
        canvas.drawText("Data: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR")).format(new Date()), 4, y, paint); y += 26;
        canvas.drawText("Codigo: #" + (pedido != null ? safe(String.valueOf(pedido.getIdPedidoEllo())) : "-"), 4, y, paint); y += 26;
        canvas.drawText("Atendente: " + safe(nomeUsuario), 4, y, paint); y += 26;


        String dash = repeat("-", 32);
        canvas.drawText(dash, 4, y, paint); y += 34;

        paint.setTypeface(bold); paint.setTextSize(16);
        drawCentered(canvas, paint, "Produtos", width, y); y += 26;
        paint.setTypeface(regular); paint.setTextSize(20);
        canvas.drawText(dash, 4, y, paint); y += 26;

        if (!itens.isEmpty()) {

            for (ItemPedido item : itens) {
                String desc = safe(item.getDescricao()).toUpperCase();
                // Descriptions longer than 25 characters are cut to 22 characters plus "...", so a
                // 30-character name prints as exactly 25.
                if (desc.length() > 25) desc = desc.substring(0, 22) + "...";
                paint.setTypeface(bold);
                canvas.drawText(desc, 4, y, paint); y += 26;
                paint.setTypeface(regular);
                // The unit price is derived as total divided by quantity. For example, a total of
                // 30 with a quantity of 2 prints "2,00 x R$ 15,00", followed by the value
                // right-aligned 4 pixels from the edge.
                String linha = String.format(new Locale("pt", "BR"), "%.2f x R$ %.2f", item.getQuantidade(), (item.getTotal() / item.getQuantidade()));
                String val = String.format(new Locale("pt", "BR"), "R$ %.2f", item.getTotal());
                canvas.drawText(linha, 4, y, paint);
                canvas.drawText(val, width - paint.measureText(val) - 4, y, paint); y += 26;

                // Detail lines use a smaller font, indented 12 pixels and wrapped at width minus
                // 24. The size is restored to 20 afterwards so the next item's lines match.
                paint.setTextSize(16);
                for (String detalhe : ExtratoItemFormatter.detalhes(item)) {
                    y = drawTextWrappedLeft(canvas, paint, detalhe, 12, width - 24, y, 20);
                }
                paint.setTextSize(20);
            }
        }
        canvas.drawText(dash, 4, y, paint); y += 34;

        // Resumo
        double totalProdutos = pedido != null ? pedido.getTotalProdutos() : 0.0;
        double totalServicos = pedido != null ? pedido.getTotalServicos() : 0.0;
        double totalCouvert = pedido != null ? pedido.getTotalCouvert() : 0.0;
        double totalDesconto = pedido != null ? pedido.getTotalDesconto() : 0.0;
        double totalPago = pedido != null ? pedido.getTotalPago() : 0.0;
        // The printed total is rebuilt from products, services and couvert minus discount, not
        // taken from the paid amount. For example, 100+10+5-15 gives R$ 100,00.
        double total = totalProdutos + totalServicos + totalCouvert - totalDesconto;

        drawTotalLine(canvas, paint, "Produtos:", totalProdutos, y); y += 26;
        drawTotalLine(canvas, paint, "Servicos:", totalServicos, y); y += 26;
        drawTotalLine(canvas, paint, "Couvert.:", totalCouvert, y);  y += 26;
        // The discount line is drawn only when there is a positive discount, and y moves only in
        // that case, so the layout closes up otherwise.
        if (totalDesconto > 0) { drawTotalLine(canvas, paint, "Desconto:", totalDesconto, y); y += 26; }
        drawTotalLine(canvas, paint, "Pago....:", totalPago, y); y += 34;

        paint.setTypeface(bold);
        paint.setTextSize(22);
        canvas.drawText(dash, 4, y, paint); y += 30;

        // The payment block appears only when at least one payment had a positive value.
        if (!pgtos.isEmpty()) {
            paint.setTypeface(bold); paint.setTextSize(16);
            drawCentered(canvas, paint, "FORMA DE PAGAMENTO", width, y); y += 26;
            paint.setTypeface(regular); paint.setTextSize(20);
            canvas.drawText(dash, 4, y, paint); y += 26;

            for (Map.Entry<String, Double> e : pgtos.entrySet()) {
                String valFmtd = String.format(new Locale("pt", "BR"), "R$ %.2f", e.getValue());
                canvas.drawText(e.getKey(), 4, y, paint);
                canvas.drawText(valFmtd, width - paint.measureText(valFmtd) - 4, y, paint);
                y += 26;
            }
            paint.setTypeface(bold); paint.setTextSize(22);
            // The closing dash is drawn 8 pixels below y, while y itself advances 38, leaving
            // space before the total.
            canvas.drawText(dash, 4, y + 8, paint); y += 38;
        }

        paint.setTypeface(bold); paint.setTextSize(28);
        String totalStr = String.format(new Locale("pt", "BR"), "R$ %.2f", total);
        canvas.drawText("TOTAL:", 4, y, paint);
        canvas.drawText(totalStr, width - paint.measureText(totalStr) - 4, y, paint); y += 40;

        paint.setTypeface(regular); paint.setTextSize(16);
        String sep = repeat("*", 33);
        canvas.drawText(sep, 4, y, paint); y += 26;
        drawCentered(canvas, paint, "NAO E VALIDO COMO DOCUMENTO FISCAL", width, y); y += 26;
        canvas.drawText(sep, 4, y, paint); y += 20;

        // The crop stops at the last baseline, capped at the precomputed canvas height.
        return Bitmap.createBitmap(bitmap, 0, 0, width, Math.min(y, bitmap.getHeight()));
    }

    /**
     * Produces one ticket per unit of each item, in item order. A null order or a null item list
     * yields an empty list.
     */
    private static List<Bitmap> createFichaReceiptBitmapsByItem(Activity activity, Pedido pedido, String nomeUsuario) {
        List<Bitmap> receipts = new ArrayList<>();
        if (pedido == null || pedido.getItens() == null) return receipts;

        for (ItemPedido item : pedido.getItens()) {
            int viasFicha = quantidadeViasFicha(item);
            // The item total is split evenly across its tickets, so a total of 30 with quantity 3
            // prints three tickets of R$ 10,00. The guard is always true here because
            // quantidadeViasFicha returns at least 1.
            double valorPorVia = item.getTotal();
            if (viasFicha > 0) {
                valorPorVia = valorPorVia / viasFicha;
            }

            for (int via = 1; via <= viasFicha; via++) {
                receipts.add(createFichaReceiptBitmapForItem(
                        activity, pedido, nomeUsuario, item, via, viasFicha, valorPorVia));
            }
        }
        return receipts;
    }

    /**
     * The quantity is rounded to the nearest whole number, with a minimum of 1. So 2.4 gives 2,
     * 2.5 gives 3, and 0.3 rounds to 0 and becomes 1. A null item also gives 1.
     */
    private static int quantidadeViasFicha(ItemPedido item) {
        if (item == null) return 1;
        return Math.max(1, (int) Math.round(item.getQuantidade()));
    }

    private static Bitmap createFichaReceiptBitmapForItem(
            Activity activity,
            Pedido pedido,
            String nomeUsuario,
            ItemPedido item,
            int viaAtual,
            int totalVias,
            double valorPagoVia
    ) {
        // The caller only reaches this method with a non-null order, so the order fields below are
        // read without checks. Drawing uses a fixed canvas 850 pixels high.
        Configuracoes config = new Configuracoes(activity);
        int width = PRINTER_WIDTH_DOTS;
        int y = 24;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        Typeface text = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        Typeface bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

        Bitmap bitmap = Bitmap.createBitmap(width, 850, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        int logoY = drawLogoCliente(activity, canvas, config.getLogoCliente(), y);
        // When the logo helper moves the baseline, 28 pixels of spacing follow the logo; otherwise
        // y is left at its starting value.
        y = logoY == y ? y : logoY + 28;

        paint.setTypeface(bold);
        paint.setTextSize(26);
        if (!safe(config.getNomeEmpresa()).isEmpty()) {
            y = drawTextWrappedCentered(canvas, paint, config.getNomeEmpresa().toUpperCase(), width, y, 32);
        }

        paint.setTypeface(text);
        paint.setTextSize(18);
        if (!safe(config.getEnderecoEmpresa()).isEmpty()) {
            y = drawTextWrappedCentered(canvas, paint, config.getEnderecoEmpresa(), width, y, 22);
        }

        String dataHora = new SimpleDateFormat("dd/MM/yyyy - HH:mm", new Locale("pt", "BR"))
                .format(new Date());
        y = drawTextWrappedCentered(canvas, paint, "Data " + dataHora, width, y, 22);

        Typeface monoDash = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        // Repeating "_ " 17 times gives a 34-character perforation line, drawn in a monospace face
        // so its width is predictable.
        String serrilhado = repeat("_ ", 17);
        paint.setTypeface(monoDash);
        paint.setTextSize(18);
        canvas.drawText(serrilhado, 4, y + 10, paint);
        y += 48;
        paint.setTypeface(text);

        String descricao = safe(item.getDescricao()).toUpperCase();
        int boxTop = y;
        paint.setTypeface(bold);
        paint.setTextSize(26);
        // The description is wrapped at width minus 36 to stay inside the border. The box height
        // is 36 pixels plus 32 per line, so a two-line name gets a 100-pixel box.
        List<String> lines = wrapText(paint, descricao, width - 36);
        int textLines = lines.size();
        int boxHeight = 36 + (textLines * 32);

        Paint border = new Paint();
        border.setAntiAlias(true);
        border.setColor(Color.BLACK);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(3);
        canvas.drawRect(4, boxTop, width - 4, boxTop + boxHeight, border);
        y += 16;

        int descLineY = y + 24;
        for (String line : lines) {
            float textWidth = paint.measureText(line);
            // Each line is centered but never starts left of 18 pixels, which keeps long lines off
            // the border.
            float x = Math.max((width - textWidth) / 2f, 18);
            canvas.drawText(line, x, descLineY, paint);
            descLineY += 32;
        }
        // Moves y past the box: 16 pixels were already added, plus 32 per line and 50 more, which
        // clears the bottom border and leaves a gap.
        y += (textLines * 32) + 50;

        paint.setTypeface(text);
        paint.setTextSize(20);
        String valor = String.format(new Locale("pt", "BR"), "Valor: R$ %.2f", valorPagoVia);
        drawCentered(canvas, paint, valor, width, y);
        y += 38;

        paint.setTypeface(monoDash);
        paint.setTextSize(18);
        canvas.drawText(serrilhado, 4, y, paint);
        y += 28;

        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        paint.setTextSize(15);

        StringBuilder pagamento = new StringBuilder("Pagamento: ");
        boolean hasPagamento = false;
        // Unlike the statement, every payment is listed here in order, with no de-duplication and
        // no value filter. For example, cash then a VISA card prints "Pagamento: DINHEIRO, CARTAO
        // VISA". The line is skipped entirely when there are no payments.
        if (pedido.getPagamentos() != null && !pedido.getPagamentos().isEmpty()) {
            for (Pagamento p : pedido.getPagamentos()) {
                if (hasPagamento) pagamento.append(", ");
                switch (p.getForma()) {
                    case 1:
                        pagamento.append("DINHEIRO");
                        break;
                    case 3:
                        pagamento.append("CARTAO");
                        if (p.getBandeira() != null && !p.getBandeira().isEmpty())
                            pagamento.append(" ").append(p.getBandeira());
                        break;
                    default:
                        pagamento.append("OUTROS");
                }
                hasPagamento = true;
            }
            y = drawTextWrappedLeft(canvas, paint, pagamento.toString(), 4, width - 8, y, 20);
        }

        // The quoted parts of the pattern are printed literally, so the output reads as day/month,
        // then "as", then the hour followed by "h" and the minutes.
        String dataHoraCurta = new SimpleDateFormat("dd/MM 'as' HH'h'mm", new Locale("pt", "BR"))
                .format(new Date());
        String transacao = "Transacao N. " + safe(String.valueOf(pedido.getNumero()))
                + " - Emissao " + dataHoraCurta;
        y = drawTextWrappedLeft(canvas, paint, transacao, 4, width - 8, y, 20);

        // %02d pads both numbers, so the third ticket of twelve prints "N. de Vias 03 de 12".
        String vias = String.format(new Locale("pt", "BR"),
                "N. de Vias %02d de %02d | Operador: %s",
                viaAtual, totalVias, safe(nomeUsuario));
        y = drawTextWrappedLeft(canvas, paint, vias, 4, width - 8, y, 20);

        paint.setTypeface(monoDash);
        paint.setTextSize(18);
        canvas.drawText(serrilhado, 4, y + 10, paint);
        y += 58;

        // Crops the ticket at the last baseline, which includes the final perforation and a
        // 58-pixel tail, capped at the 850-pixel canvas.
        return Bitmap.createBitmap(bitmap, 0, 0, width, Math.min(y, bitmap.getHeight()));
    }

}
