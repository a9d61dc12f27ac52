package com.beltato.foods;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe base para impressoras: helpers comuns - desenho em canvas, quebra de
 * texto, conversao pra Base64, logo do cliente, e o envio de imagens pro app de
 * impressao Stone via Intent.
 */
public abstract class BasePrinter {

    /**
     * Canvas width used for centering and right-aligning. X_OFFSET is the blank margin kept on
     * each side by the draw helpers.
     */
    protected static final int PRINTER_WIDTH_DOTS = 384;
    protected static final int X_OFFSET = 4;

    protected static void sendToStonePrinter(Activity caller, Bitmap image, String schemeReturn) throws Exception {
        List<Bitmap> imagens = new ArrayList<>();
        imagens.add(image);
        sendToStonePrinter(caller, imagens, schemeReturn);
    }

    /**
     * All images go into a single Intent at JPEG quality 75, with no size split. A null or empty
     * list throws before anything is encoded.
     */
    protected static void sendToStonePrinter(Activity caller, List<Bitmap> imagens, String schemeReturn) throws Exception {
        if (imagens == null || imagens.isEmpty()) {
            throw new Exception("Nenhum conteudo para impressao.");
        }

        List<String> imagensBase64 = new ArrayList<>();
        for (Bitmap image : imagens) {
            imagensBase64.add(bitmapToBase64Jpeg(image, 75));
        }
        enviarLoteBase64(caller, imagensBase64, schemeReturn);
    }

    protected static void enviarLoteBase64(Activity caller, List<String> imagensBase64, String schemeReturn) throws Exception {
        enviarLoteBase64(caller, imagensBase64, schemeReturn, true);
    }

    /**
     * Each image travels as Base64 inside the "imagePath" field of the JSON placed in the
     * PRINTABLE_CONTENT query parameter. The field holds the data itself, not a file path.
     */
    protected static void enviarLoteBase64(Activity caller, List<String> imagensBase64, String schemeReturn,
            boolean showFeedbackScreen) throws Exception {
        if (imagensBase64 == null || imagensBase64.isEmpty()) {
            throw new Exception("Nenhum conteudo para impressao.");
        }

        JSONArray content = new JSONArray();
        for (String imageBase64 : imagensBase64) {
            content.put(new JSONObject()
                    .put("type", "image")
                    .put("imagePath", imageBase64));
        }

        Uri uri = new Uri.Builder()
                .scheme("printer-app")
                .authority("print")
                .appendQueryParameter("SHOW_FEEDBACK_SCREEN", String.valueOf(showFeedbackScreen))
                .appendQueryParameter("SCHEME_RETURN", schemeReturn)
                .appendQueryParameter("PRINTABLE_CONTENT", content.toString())
                .build();

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Checking resolution first turns a missing printer app into this exception rather than a
        // failure inside startActivity.
        if (intent.resolveActivity(caller.getPackageManager()) == null) {
            throw new Exception("App de impressao Stone nao encontrado.");
        }
        caller.startActivity(intent);
    }

    /**
     * Greedy batching by Base64 length. A new batch starts when the next image would push the
     * running total past LIMITE_BASE64_POR_INTENT. A single oversized image still gets its own
     * batch. Example: 250k, 200k and 500k chars give [250k], [200k], [500k]. A null or empty list
     * gives no batches.
     */
    protected static List<List<String>> dividirBase64EmLotes(List<Bitmap> imagens) {
        List<List<String>> lotes = new ArrayList<>();
        if (imagens == null) return lotes;

        List<String> atual = new ArrayList<>();
        int tamanhoAtual = 0;
        for (Bitmap image : imagens) {
            String base64 = bitmapToBase64Jpeg(image, 75);
            if (!atual.isEmpty() && tamanhoAtual + base64.length() > LIMITE_BASE64_POR_INTENT) {
                lotes.add(atual);
                atual = new ArrayList<>();
                tamanhoAtual = 0;
            }
            atual.add(base64);
            tamanhoAtual += base64.length();
        }
        if (!atual.isEmpty()) {
            lotes.add(atual);
        }
        return lotes;
    }

    protected static String bitmapToBase64Jpeg(Bitmap image, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] bytes = stream.toByteArray();
        // NO_WRAP keeps the output on one line, with no newlines to carry into the JSON or the
        // URI.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Versao PNG monocromatica (preto e branco puro) da imagem, evitando o borrado
     * acinzentado que a compressao JPEG deixa nos contornos.
     */
    protected static String bitmapToBase64PngMonocromatico(Bitmap image) {
        Bitmap binarizada = binarize(image);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        binarizada.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // Only the intermediate bitmap is recycled. The caller's bitmap is left untouched.
        if (binarizada != image) {
            binarizada.recycle();
        }
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Limite de tamanho de cada lote de imagens em Base64 enviado numa unica Intent
     * pra impressora Stone.
     */
    protected static final int LIMITE_BASE64_POR_INTENT = 400_000;

    /** Largura/altura maxima da logo do cliente no ticket termico. */
    protected static final int LOGO_MAX_WIDTH = 320;
    protected static final int LOGO_MAX_HEIGHT = 220;

    /** Cache em memoria da logo ja processada (binarizada), pra nao reprocessar a cada impressao. */
    private static final Object LOGO_LOCK = new Object();
    /**
     * The single memory slot is read and written only while holding LOGO_LOCK. memLogoKey says
     * which logo memLogo holds.
     */
    private static Bitmap memLogo;
    private static String memLogoKey;
    /** Versao do processamento da logo, incluida no nome do arquivo de cache: incrementar faz o app
     * nao encontrar mais o arquivo antigo e reconstruir a logo na proxima impressao. */
    private static final int LOGO_CACHE_VERSION = 2;
    private static final String LOGO_CACHE_PREFIX = "logo_cliente_thermal_";

    /** Processa a logo e grava o resultado em cache na memoria + arquivo do app, pra ja preparar a logo que sera usada
     * depois. Se o arquivo de cache ja existe pra esse logo_cliente, retorna sem reprocessar nada. */
    public static void prebakeLogoCliente(Context context, String logoClienteBase64) {
        if (context == null || logoClienteBase64 == null || logoClienteBase64.trim().isEmpty()) return;
        synchronized (LOGO_LOCK) {
            String chave = logoKey(logoClienteBase64);
            File cacheFile = logoCacheFile(context, chave);
            // When the file already exists, the memory slot is left as it was.
            // obterLogoClienteTermica loads the file on first use.
            if (cacheFile.exists()) return;

            Bitmap processada = construirLogoTermica(logoClienteBase64);
            if (processada != null) {
                salvaLogoCache(cacheFile, processada);
                memLogo = processada;
                memLogoKey = chave;
            }
        }
    }

    /** Desenha a logo do cliente centralizada no ticket (so se houver logo valida) e retorna o proximo y. */
    protected static int drawLogoCliente(Context context, Canvas canvas, String logoClienteBase64, int y) {
        Bitmap logo = obterLogoClienteTermica(context, logoClienteBase64);
        if (logo == null) return y;

        // The logo is at most LOGO_MAX_WIDTH wide, so it is normally centered, e.g. (384 - 320) /
        // 2 = 32. The clamp to 0 covers anything wider than the paper. The extra 12 dots leave
        // space before the next line.
        int x = Math.max((PRINTER_WIDTH_DOTS - logo.getWidth()) / 2, 0);
        canvas.drawBitmap(logo, x, y, null);
        return y + logo.getHeight() + 12;
    }

    /** Mantem a logo ja processada em memoria (um unico "slot" -- troca se o logo_cliente mudar) e, entre execucoes do app, tambem no
     * arquivo de cache em filesDir. Se o arquivo nao puder ser lido, a logo e reconstruida. */
    private static Bitmap obterLogoClienteTermica(Context context, String logoClienteBase64) {
        if (context == null || logoClienteBase64 == null || logoClienteBase64.trim().isEmpty()) return null;
        synchronized (LOGO_LOCK) {
            String chave = logoKey(logoClienteBase64);
            // Every caller gets the same cached instance, so a returned bitmap must not be
            // recycled.
            if (memLogo != null && chave.equals(memLogoKey)) return memLogo;

            File cacheFile = logoCacheFile(context, chave);
            Bitmap processada = null;
            if (cacheFile.exists()) {
                processada = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            }
            // A missing or undecodable cache file falls through to a rebuild, which rewrites the
            // file.
            if (processada == null) {
                processada = construirLogoTermica(logoClienteBase64);
                if (processada != null) {
                    salvaLogoCache(cacheFile, processada);
                }
            }
            if (processada != null) {
                memLogo = processada;
                memLogoKey = chave;
            }
            return processada;
        }
    }

    /**
     * Order: sampled decode, crop the empty margin, fit to the maximum box, then binarize. The
     * identity checks avoid recycling one object twice when crop or scale hands back its input.
     */
    private static Bitmap construirLogoTermica(String logoClienteBase64) {
        Bitmap original = decodeScaledLogo(logoClienteBase64, LOGO_MAX_WIDTH, LOGO_MAX_HEIGHT);
        if (original == null) return null;
        Bitmap recortada = cropToContent(original);
        if (recortada == null) {
            original.recycle();
            return null;
        }
        Bitmap escalada = scaleToFit(recortada, LOGO_MAX_WIDTH, LOGO_MAX_HEIGHT);
        Bitmap binarizada = binarize(escalada);
        if (escalada != recortada) escalada.recycle();
        if (recortada != original) recortada.recycle();
        original.recycle();
        return binarizada;
    }

    private static byte[] logoBytes(String logoClienteBase64) {
        String puro = logoClienteBase64.trim();
        int comma = puro.indexOf(',');
        // Strips a data URL prefix such as "data:image/png;base64," up to the first comma.
        if (puro.startsWith("data:image") && comma >= 0) {
            puro = puro.substring(comma + 1);
        }
        try {
            return Base64.decode(puro, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w("STONE_PRINT", "Logo do cliente recebida em formato invalido.");
            return null;
        }
    }

    /** Decodifica a logo ja com amostragem (inSampleSize) pra nao gastar memoria/CPU decodificando uma imagem de dimensoes muito
     * maiores que o tamanho de destino maximo. */
    private static Bitmap decodeScaledLogo(String logoClienteBase64, int reqW, int reqH) {
        byte[] data = logoBytes(logoClienteBase64);
        if (data == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, with no pixel allocation. If it fails,
        // outWidth and outHeight stay non-positive, the sample size stays 1, and the real decode
        // decides.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = computeInSampleSize(options, reqW, reqH);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IllegalArgumentException e) {
            Log.w("STONE_PRINT", "Logo do cliente recebida em formato invalido.");
            return null;
        }
    }

    /**
     * Largest power of two that keeps both halved dimensions at or above the request. Example:
     * 1600x1200 with 320x220 gives 1 -> 2 -> 4, because at 4 the height check fails (600/4 = 150 <
     * 220). The result decodes at 400x300.
     */
    private static int computeInSampleSize(BitmapFactory.Options options, int reqW, int reqH) {
        int inSampleSize = 1;
        if (reqW <= 0 || reqH <= 0) return inSampleSize;

        int h = options.outHeight;
        int w = options.outWidth;
        if (h > reqH || w > reqW) {
            int halfH = h / 2;
            int halfW = w / 2;
            while ((halfH / inSampleSize) >= reqH && (halfW / inSampleSize) >= reqW) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** Redimensiona o Bitmap pra caber em maxW x maxH mantendo a proporcao. So reduz, nunca
     * amplia -- imagens que ja cabem nao ganham tamanho artificial. */
    private static Bitmap scaleToFit(Bitmap source, int maxW, int maxH) {
        int largura = source.getWidth();
        int altura = source.getHeight();
        // Example: 400x300 into 320x220 takes min(0.8, 0.733) and yields 293x220. Math.max(1, ...)
        // keeps very thin images from reaching zero size.
        float escala = Math.min((float) maxW / largura, (float) maxH / altura);
        if (escala >= 1f) return source;
        int novaW = Math.max(1, Math.round(largura * escala));
        int novaH = Math.max(1, Math.round(altura * escala));
        return Bitmap.createScaledBitmap(source, novaW, novaH, true);
    }

    /** Recorta a margem vazia (transparente ou quase branca) ao redor do desenho; null se nao houver conteudo. */
    private static Bitmap cropToContent(Bitmap source) {
        int largura = source.getWidth();
        int altura = source.getHeight();
        int[] pixels = new int[largura * altura];
        source.getPixels(pixels, 0, largura, 0, 0, largura, altura);

        int minX = largura;
        int minY = altura;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                int color = pixels[(y * largura) + x];
                if (isVisibleInk(color)) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }

        if (maxX < minX || maxY < minY) return null;
        return Bitmap.createBitmap(source, minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /** Binariza pixel a pixel: o que tem opacidade real e luminancia abaixo do limiar vira preto
     * opaco, todo o resto vira branco opaco. */
    private static Bitmap binarize(Bitmap source) {
        int largura = source.getWidth();
        int altura = source.getHeight();
        int[] pixels = new int[largura * altura];
        source.getPixels(pixels, 0, largura, 0, 0, largura, altura);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            pixels[i] = isVisibleInk(color) ? Color.BLACK : Color.WHITE;
        }
        Bitmap binarizada = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        binarizada.setPixels(pixels, 0, largura, 0, 0, largura, altura);
        return binarizada;
    }

    private static boolean isVisibleInk(int color) {
        int alpha = Color.alpha(color);
        // Alpha up to 30 counts as background. Luminance uses 299/587/114 weights summing to 1000,
        // so white (255) is not ink, while grey 200 gives 200 < 245 and is ink.
        if (alpha <= 30) return false;
        int luminancia = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminancia < 245;
    }

    /** Chave do cache: tamanho e um hash simples do conteudo em Base64 -- muito mais barato que
     * hashear a imagem ja decodificada. */
    private static String logoKey(String logoClienteBase64) {
        // Trimmed like in logoBytes, so surrounding whitespace does not change the key.
        String puro = logoClienteBase64.trim();
        return puro.length() + "_" + Integer.toHexString(puro.hashCode());
    }

    /** Nome do arquivo de cache inclui a LOGO_CACHE_VERSION: ao incrementar a versao, o nome antigo
     * deixa de ser consultado (arquivos antigos sao apagados em salvaLogoCache). */
    private static File logoCacheFile(Context context, String chave) {
        // Example name: logo_cliente_thermal_v2_<length>_<hex hash>.png in filesDir.
        return new File(context.getFilesDir(), LOGO_CACHE_PREFIX + "v" + LOGO_CACHE_VERSION + "_" + chave + ".png");
    }

    /** Persistencia da logo processada (PNG) pro proximo uso do app. Apaga os outros arquivos de
     * cache de logo que ainda estiverem no disco. Falha de I/O so e registrada no log. */
    private static void salvaLogoCache(File cacheFile, Bitmap processada) {
        File dir = cacheFile.getParentFile();
        if (dir != null) {
            final String atual = cacheFile.getName();
            // Deletes every other file with the prefix, including other keys and older versions,
            // so at most one logo file stays on disk.
            File[] antigos = dir.listFiles(new FilenameFilter() {
                @Override public boolean accept(File d, String name) {
                    return name.startsWith(LOGO_CACHE_PREFIX) && !name.equals(atual);
                }
            });
            if (antigos != null) {
                for (File f : antigos) {
                    f.delete();
                }
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(cacheFile);
            processada.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // On failure the processed bitmap is still used from memory. Only the next app run
            // rebuilds it.
            Log.w("STONE_PRINT", "Falha ao gravar cache da logo do cliente: " + e.getMessage());
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException ignored) {}
            }
        }
    }

    /** Helpers de desenho do ticket, com margem lateral de X_OFFSET. */
    protected static void drawLine(Canvas canvas, int width, int y) {
        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(1f);
        canvas.drawLine(X_OFFSET, y, width - X_OFFSET, y, linePaint);
    }

    protected static void drawCentered(Canvas canvas, Paint paint, String text, int width, int y) {
        float textWidth = paint.measureText(text);
        // Canvas y is the text baseline. Text wider than the width is clamped to start at 0.
        float x = Math.max((width - textWidth) / 2, 0);
        canvas.drawText(text, x, y, paint);
    }

    /** Quebra texto grande em linhas de no maximo width menos as margens, sem quebrar palavra. */
    protected static int drawTextWrappedCentered(Canvas canvas, Paint paint, String text, int width, int y, int lineHeight) {
        if (text == null || text.isEmpty()) return y;
        // Both side margins are taken off the wrap width. The return value is the y below the last
        // drawn line.
        for (String line : wrapText(paint, text, width - (X_OFFSET * 2))) {
            drawCentered(canvas, paint, line, width, y);
            y += lineHeight;
        }
        return y;
    }

    protected static int drawTextWrappedLeft(Canvas canvas, Paint paint, String text, int x, int width, int y, int lineHeight) {
        if (text == null || text.isEmpty()) return y;
        // Wraps to the given width with no margin subtracted. The caller picks x.
        for (String line : wrapText(paint, text, width)) {
            canvas.drawText(line, x, y, paint);
            y += lineHeight;
        }
        return y;
    }

    protected static List<String> wrapText(Paint paint, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;

        // Splits only on single spaces. A word wider than maxWidth is never broken and ends up
        // alone on an overflowing line.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (paint.measureText(candidate) <= maxWidth) {
                line = new StringBuilder(candidate);
            } else {
                if (line.length() > 0) lines.add(line.toString());
                line = new StringBuilder(word);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    protected static String repeat(String s, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(s);
        return sb.toString();
    }

    protected static String safe(String s) {
        return s == null ? "" : s;
    }

    protected static void drawTotalLine(Canvas canvas, Paint paint, String label, double value, int y) {
        // pt-BR formatting uses a decimal comma, e.g. 12.5 -> "R$ 12,50". The value is
        // right-aligned to PRINTER_WIDTH_DOTS, not to a caller width.
        String formatted = String.format(new Locale("pt", "BR"), "R$ %.2f", value);
        canvas.drawText(label, X_OFFSET, y, paint);
        float valueWidth = paint.measureText(formatted);
        canvas.drawText(formatted, PRINTER_WIDTH_DOTS - valueWidth - X_OFFSET, y, paint);
    }
}
